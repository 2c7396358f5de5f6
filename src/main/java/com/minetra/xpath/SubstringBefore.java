/*
 * Returns the part of the first argument's string before the first occurrence of the second
 * argument's string, or an empty string when it does not occur.
 */
package com.minetra.xpath;

public class SubstringBefore extends XPathEvaluator {
    XPathEvaluator expr1;
    XPathEvaluator expr2;

    public SubstringBefore(XPathEvaluator anExpr1, XPathEvaluator anExpr2) {
        expr1 = anExpr1;
        expr2 = anExpr2;
    }

    public XPathResult go() {
        expr1.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot );
        expr2.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot );
        XPathResult res1 = expr1.go();
        XPathResult res2 = expr2.go();
        String source = res1.getStringValue();
        String search = res2.getStringValue();
        // An empty search string is found at index 0 and gives an empty result.
        int i = source.indexOf(search);
        if (i == -1) {
            return new XPathStringResult("");
        }
        // A failing substring call is reported as XPathException code 3, not as an empty string.
        try {
            String before = source.substring(0, i);
            return new XPathStringResult(before);
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            throw new XPathException(3, "ERROR IN FUNCTION SUBSTRING");
        }
    }
}
