/*
 * Returns the string value of its argument, or of the context node when it is built without one.
 */
package com.minetra.xpath;

public class StringVal extends XPathEvaluator {
    private XPathEvaluator expr;

    public StringVal(XPathEvaluator anExpr) {
        expr = anExpr;
    }

    public XPathResult go() {
        // A null argument means the function was called with no arguments.
        if (expr == null) {
            return new XPathStringResult(contextNode.getStringValue());
        }
        expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult res = expr.go();
        return new XPathStringResult(res.getStringValue());
    }
}
