/*
 * Wraps the expression list in a new Union bound to the current context and returns it as a
 * node-set result; the member expressions are evaluated only when that set is iterated.
 */
package com.minetra.xpath;

/**
 * XPath UnionExpr class UnionExpr.
 *
 */
public class UnionExpr extends XPathEvaluator {
    private SList unionList;

    public UnionExpr(SList anUnionList) {
        unionList = anUnionList;
    }

    public XPathResult go() {
        Union union = new Union(unionList);
        union.setContextNode(context, contextNode, contextPosition, contextNodeSet, absoluteRoot);
        return new XPathNodeSetResult(union);
    }
}
