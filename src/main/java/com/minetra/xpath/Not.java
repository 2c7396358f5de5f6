/*
 * Evaluates its single argument under this evaluator's own context, then returns a new boolean
 * result holding the inverse of that argument's boolean value.
 */
package com.minetra.xpath;

/**
 * The XPath function not(): the negation of the boolean value of its argument.
 */
public class Not extends XPathEvaluator {
    private XPathEvaluator expr;

    public Not(XPathEvaluator arg) {
        expr = arg;
    }

    public XPathResult go() {
        expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult result = expr.go();
        return new XPathBooleanResult(!result.getBooleanValue());
    }
}
