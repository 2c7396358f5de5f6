/*
 * Returns the part of the first argument's string that follows the first occurrence of the second
 * argument's string, or an empty string when it does not occur.
 */
package com.minetra.xpath;

public class SubstringAfter extends XPathEvaluator {
    XPathEvaluator expr1;
    XPathEvaluator expr2;

    public SubstringAfter(XPathEvaluator anExpr1, XPathEvaluator anExpr2) {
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
        // An empty search string is found at index 0, so the whole source is returned.
        int i = source.indexOf(search);
        if (i == -1) {
            return new XPathStringResult("");
        }
        // An out-of-bounds substring call also gives an empty string.
        try {
            String after = source.substring(i + search.length());
            return new XPathStringResult(after);
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            return new XPathStringResult("");
        }
    }
}
