/*
 * Forms the head of a linked chain of path steps. The constructor marks every step in the chain as
 * part of the main path, clears the root's parent and then finishes initialization. Step-specific
 * queries such as index value type, path step type, condition type and axis printing have no
 * meaning for the root and throw. QName collection, plan printing and order info pass through to
 * the root predicate and the child chain.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.List;

import javax.xml.namespace.QName;

public class RootPathStep extends PathStepNode {

    public RootPathStep(PathStepNode child, Pnode pred, XQueryExpr expr) {
        super((short) 0, child, pred, false);
        operand = expr;
        for (PathStepNode n = this; n != null; n = n.getChild()) {
            n.setMainPath(true);
        }
        setParent(null);
        finishInit();
    }

    /**
     * True only for a root with no child whose predicate is a constant, non-negated numeric
     * predicate. Without a child, the predicate must be non-null, or the isNumericPredicate call
     * throws.
     */
    boolean hasOnlyPositionalPredicate() {
        if (hasChild())
            return false;
        Pnode pred = getPred();
        return pred.isNumericPredicate() && !pred.isNegated() && pred.isExprConstant();
    }

    @Override
    boolean evaluate(QueryContext2 ctx, PredicateHolder[] preds) {
        boolean retval = super.evaluate(ctx, preds);

        return retval;
    }

    @Override
    short getIndexValueType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InodePathStep.Type getPathStepType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InodePathStepCondition.Type getConditionType() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected RootPathStep getRoot() {
        return this;
    }

    @Override
    protected boolean isRoot() {
        return true;
    }

    @Override
    protected boolean isPositional2() {
        return false;
    }

    @Override
    protected void collectQNames(List<QName> qnames) {
        if (hasChild()) {
            getChild().collectQNames(qnames);
        }
        if (getPred() != null) {
            getPred().collectQNames(qnames);
        }
    }

    @Override
    protected void reset() {
        super.reset();
        clearCaches();
    }

    @Override
    PathStep.PathNodeType getPathNodeType() {
        throw new MinetraXQueryInternalException("Not expected to be called for root");
    }

    @Override
    protected String getRootName() {
        return "root";
    }

    @Override
    protected void printAxisStep(PrintWriter out, String axis, boolean fromStep) {
        // Won't be called...
        throw new MinetraXQueryInternalException("unexpected call");
    }

    @Override
    protected void printPlan(PrintWriter printStream, boolean fromStep) {
        // The root prints as ... followed by its predicate, then hands the rest of the path to the
        // child chain.
        printStream.print("...");
        printPredicate(printStream);
        if (hasChild()) {
            getChild().printStep(printStream, true);
        }
    }

    @Override
    protected void describe(PlanVisitor.AttributeSink attributes) {
        attributes.setAttribute("exprId", getExprId());
        attributes.setAttribute("exprIsConstant", isExprConstant());
        attributes.setAttribute("child", getChild());
        attributes.setAttribute("pred", getPred());
    }

    public void applyOrderInfos(List<OrderInfoHolder.OrderInfo> orderInfos) {
        if ( orderInfos.isEmpty() ) {
            return;
        }
        // Order infos go to two predicates only: the root's own and that of the last step in the
        // chain. Example: for root, a, b they are set on the root predicate and on b's. With only
        // a child a, they go on a's. With no child, the second call receives null and does
        // nothing.
        Pnode pred = getPred();
        PathStepNode current = getChild();
        addOrderInfos(orderInfos, pred);
        pred = null;
        if ( current != null ) {
            pred = current.getPred();
        }
        while ( current != null && current.getChild() != null ) {
            current = current.getChild();
            pred = current.getPred();
        }
        
        addOrderInfos(orderInfos, pred);
        // markOrdered runs even when both predicates are null, but not for an empty list.
        markOrdered();
    }

    private void addOrderInfos( List<OrderInfoHolder.OrderInfo> orderInfos, Pnode pred ) {
        if ( pred != null ) {
            for ( OrderInfoHolder.OrderInfo info : orderInfos ) {
                pred.setOrderInfo(info, info.getOrderIndex());
            }
        }
    }
        
}
