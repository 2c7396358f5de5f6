/*
 * Wraps its list of expressions in a UnionNodeSet that carries the current context and returns it
 * as a NodeSetResult.
 */
package com.minetra.xpath;

/**
 * expression rule for unions of NodeSets.
 */
public class UnionExpression extends XPathExpressionBase {

    private SList expressions;

    /** 
     * Constructor for UnionExpression.
     */
    public UnionExpression(SList aList) {
        expressions = aList;
    }

    @Override
    public XPathObject evaluate() {
        UnionNodeSet union;
        // The member expressions are not evaluated here; the UnionNodeSet evaluates them as
        // iteration reaches them.
        union = new UnionNodeSet(expressions);
        union.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        return new NodeSetResult(union);
    }

}
