/*
 * Pairs an index plan with the path step it is walked from, and snapshots an OrderInfoHolder's
 * order width and index so restoreOrderInfo can later write those values back. Plan visitors see
 * the walk root's child as an attribute and the index plan as the only child.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.PlanVisitable;
import com.minetra.xquery.PlanVisitor;

/**
 * Query plan node holding an index plan and the path step from which it is walked.
 */
public final class IndexPlanStep implements PlanVisitable {
    private final AbstractPathStep indexPlan;
    private final PathStepNode walkRoot;
    /**
     * These are copies taken at construction, so later changes to the holder do not affect them.
     */
    private final int orderWidth;
    private final int orderIndex;

    IndexPlanStep(AbstractPathStep indexPlan, OrderInfoHolder oi, PathStepNode walkRoot) {
        this.indexPlan = indexPlan;
        this.walkRoot = walkRoot;
        // Without order info, width and index are stored as 0.
        if (oi != null) {
            this.orderWidth = oi.getOrderWidth();
            this.orderIndex = oi.getIndex();
        } else {
            this.orderWidth = 0;
            this.orderIndex = 0;
        }
    }

    AbstractPathStep getIndexPlan() {
        return indexPlan;
    }

    PathStepNode getWalkRoot() {
        return walkRoot;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("indexPlan: ").append(indexPlan).append("\n");
        sb.append("walkRoot: ").append(walkRoot).append("\n");
        return sb.toString();
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink) {
        // The attribute is the child of the walk root's path step, not the walk root itself.
        Pnode path = walkRoot.asPathStep().getChild();
        sink.setAttribute("walkpath", path);
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        visitor.visit(indexPlan);
    }

    @Override
    public String getElementName() {
        return "indexplan";
    }

    /**
     * Overwrites the holder's width and index with the saved values, which are both 0 if no holder
     * was given at construction; a null holder is ignored.
     */
    public void restoreOrderInfo(OrderInfoHolder oi) {
        if (oi != null) {
            oi.setOrderWidth(orderWidth);
            oi.setIndex(orderIndex);
        }
    }
}
