/*
 * Evaluates the substring function: it takes a string from the first argument, a 1-based start
 * from the second and an optional length from the third, rounds both numbers, and returns the
 * selected part as a string result. NaN and out-of-range values give an empty string.
 */
package com.minetra.xpath;

public class Substring extends XPathEvaluator {
    XPathEvaluator expr1;
    XPathEvaluator expr2;
    XPathEvaluator expr3;

    public Substring(XPathEvaluator anExpr1, XPathEvaluator anExpr2, XPathEvaluator anExpr3) {
        expr1 = anExpr1;
        expr2 = anExpr2;
        expr3 = anExpr3;
    }

    public XPathResult go() {
        expr1.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        expr2.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult res1 = expr1.go();
        XPathResult res2 = expr2.go();
        String source = res1.getStringValue();
        double startNumber = res2.getNumberValue();
        // A NaN or negative-infinite start gives an empty string before the length is ever
        // evaluated.
        if (Double.isNaN(startNumber)) { //NaN
            return new XPathStringResult("");
        } else if (startNumber == Double.NEGATIVE_INFINITY) {
            return new XPathStringResult("");
        }
        // Math.round rounds halves upward, so 1.5 becomes 2.
        int start = (int) Math.round(startNumber);
        if (start > source.length()) {
            return new XPathStringResult("");
        }
        int length = 0;
        double lengthNumber;
        if (expr3 != null) {
            expr3.setContextNode(context, contextNode, contextPosition, contextNodeSet,
                                 absoluteRoot);
            XPathResult res3 = expr3.go();
            lengthNumber = res3.getNumberValue();
            length = (int) Math.round(lengthNumber);
        } else {
            // Without a third argument the length counts as infinite, so everything from start on
            // is returned.
            lengthNumber = Double.POSITIVE_INFINITY;
        }
        if (Double.isNaN(lengthNumber)) { //NaN
            return new XPathStringResult("");
        } else if (lengthNumber == Double.POSITIVE_INFINITY) {
            if (start <= 1) {
                return new XPathStringResult(source);
            } else {
                return new XPathStringResult(source.substring(start - 1));
            }
        } else {  // length is not Infinity
            if (length < 1) {
                return new XPathStringResult("");
            }
            // Positions before 1 use up part of the length: substring("12345", 0, 3) cuts the
            // length to 2 and returns "12".
            if (start <= 0) {
                length = length + start - 1;
                start = 1;
            }
            if (length < 1) {
                return new XPathStringResult("");
            }
            // Clamp at the end of the string: for "12345", start 2 and length 3 give 3 > 3 false,
            // so substring(1, 4) returns "234".
            if (length > source.length() - start) {
                return new XPathStringResult(source.substring(start - 1));
            } else {
                return new XPathStringResult(source.substring(start - 1, start + length - 1));
            }
        }
    }

}
