/*
 * Builds the node set for an expression with a predicate. It evaluates predicateExpr against the
 * current context, turns the result into a node set, and wraps that node set together with
 * primaryExpr in a filter chosen from predicateType and predicateConstant. The filter gets the
 * same context and is returned inside a NodeSetResult.
 */
package com.minetra.xpath;

/**
 * Evaluation of an expression filtered by a predicate. The filter used depends
 * on the predicate type and on whether the predicate is constant.
 */
public class PredicatedExpression extends XPathExpressionBase {

    private short predicateType;
    private XPathExpressionBase primaryExpr;
    private XPathExpressionBase predicateExpr;
    private boolean predicateConstant;

    public PredicatedExpression(XPathExpressionBase primaryExpr, XPathExpressionBase predicateExpr, short predicateType, boolean predicateConstant) {
        this.primaryExpr = primaryExpr;
        this.predicateExpr = predicateExpr;
        this.predicateType = predicateType;
        this.predicateConstant = predicateConstant;
    }

    /** {@inheritDoc} */
    @Override
    public XPathObject evaluate() {

        predicateExpr.setContext(context,contextNode,contextPosition,contextNodeSet,rootNode);
        XPathObject nodeSetResult = predicateExpr.evaluate();
        NodeSet nodeSet = nodeSetResult.toNodeSet();

        NodeSet resultNodeSet;

        // Branches are tested in order: type 4 splits on constancy, then any other constant
        // predicate goes to ValueFilter, so a constant predicate of type 5 gets ValueFilter, not
        // NumericFilter.
        if (predicateType == 4 && predicateConstant) {
            resultNodeSet = new PositionFilter(primaryExpr,nodeSet);
        }
        else
        if (predicateType == 4 && !predicateConstant) {
            resultNodeSet = new LibraryMergePathExpr(primaryExpr,nodeSet);
        }
        else
        if (predicateType != 4 && predicateConstant){
            // predicateConstant is always true here and always false in the LatchManager branch.
            resultNodeSet = new ValueFilter(primaryExpr,nodeSet,predicateConstant);
        }
        else
        if (predicateType == 5) {
            resultNodeSet = new NumericFilter(primaryExpr,nodeSet);
        }
        else {
            resultNodeSet = new LatchManager(primaryExpr,nodeSet,predicateConstant);
        }

        // The filter receives the same context that the predicate was evaluated with.
        resultNodeSet.setContext(context,contextNode,contextPosition,contextNodeSet,rootNode);

        return new NodeSetResult(resultNodeSet);
    }

}
