/*
 * Evaluates the wrapped expression in this evaluator's own context and converts its result to a
 * boolean through getBooleanValue.
 */
package com.minetra.xpath;

public class BooleanVal extends XPathEvaluator {
    private XPathEvaluator expr;

    public BooleanVal(XPathEvaluator arg) {
        expr = arg;
    }

    public XPathResult go() {
        expr.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        XPathResult result = expr.go();
        return new XPathBooleanResult(result.getBooleanValue());
    }
}
