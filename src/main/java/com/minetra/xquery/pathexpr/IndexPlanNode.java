package com.minetra.xquery.pathexpr;

import com.minetra.xquery.ExprVisitor;
import com.minetra.xquery.Visitable;

/**
 * plan node holding the chosen index plan and its walk root
 */
public final class IndexPlanNode implements Visitable {

    private final ConditionalPathStep indexPlan;
    private final PathStep2 walkRoot;

    /**
     * Order width recorded from the comparator; 0 when none was given.
     */
    private final int orderInfoFirst;
    /**
     * Current index recorded from the comparator; 0 when none was given.
     */
    private final int orderInfoSecond;

    /**
     * @param indexPlan chosen index plan
     * @param firstOrder comparator whose order info is recorded, may be null
     * @param walkRoot the walkRoot of the plan
     */
    IndexPlanNode(ConditionalPathStep indexPlan, SortKeyComparator firstOrder, PathStep2 walkRoot) {
        this.indexPlan = indexPlan; this.walkRoot = walkRoot;

        // remember the order info so that applyOrderInfo can restore it
        if (firstOrder != null) {
            orderInfoFirst = firstOrder.getOrderWidth();
            orderInfoSecond = firstOrder.getCurrentIndex();
        } else {
            orderInfoFirst = 0;
            orderInfoSecond = 0;
        }
    }

    /**
     * @return the previously chosen indexPlan
     */
    ConditionalPathStep getIndexPlan() {
        return indexPlan;
    }


    /**
     * @return the walkRoot of the chosen indexPlan
     */
    PathStep2 getWalkRoot() {
        return walkRoot;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("indexPlan: ").append(indexPlan).append("\n");
        sb.append("walkRoot: ").append(walkRoot).append("\n");
        return sb.toString();
    }

    /**
     * @see Visitable#accept(com.minetra.xquery.ExprVisitor.AttributeWriter)
     */
    @Override
    public void accept(ExprVisitor.AttributeWriter visitor) {
        // The walk root is written as a node-condition term under the "walkpath" attribute.
        Pnode walkterm = walkRoot.asNodeCondition().toPnode();
        visitor.writeAttribute("walkpath", walkterm);
    }

    /**
     * @see Visitable#accept(com.minetra.xquery.ExprVisitor)
     */
    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(indexPlan);
    }

    /**
     * @see Visitable#getElementName()
     */
    @Override
    public String getElementName() {
        return "indexplan";
    }

    /**
     *  restores the order info recorded at construction on the given comparator
     *  @param comparator comparator for sorting key sets
     */
    public void applyOrderInfo(SortKeyComparator comparator) {
        // A null comparator is ignored. When no comparator was given at construction, both values
        // are set to 0.
        if (comparator != null) {
            comparator.setOrderWidth(orderInfoFirst);
            comparator.setCurrentIndex(orderInfoSecond);
        }
    }
}
