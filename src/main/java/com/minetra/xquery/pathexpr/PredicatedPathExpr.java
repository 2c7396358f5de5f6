/*
 * All filtering happens in the constructor. If the top node fails, neither pendingResult nor
 * walker is set, and nextItem returns null at once. Otherwise nextItem hands out the single
 * pending result once, or delegates to the walker for each call.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

/**
 * Evaluates a path from one top node, which must pass matchesCurrent and the step predicate. It then
 * either is the result itself or roots a walk.
 */
final class PredicatedPathExpr extends EvaluationContext {
    private PathStepWalker walker;
    private XQueryValue pendingResult;

    public PredicatedPathExpr(QueryContext2 context, PathExpr2 pathExpr, PredicateHolder[] preds, XQueryValue top,
                              int topPosition) {
        super(context, pathExpr, preds);
        if (!matchesCurrent(top)) return;
        Pnode prednode = pathExpr.getRoot().getPred();
        XQueryValue newTop = top;
        // Node items are replaced by their getDomNode value before scoring, and that value is what
        // is returned or walked.
        if (top.isNode()) newTop = top.getDomNode();
        double score = 1.0;
        // A -1.0 score means the root predicate rejected the top, so the sequence stays empty.
        if (prednode != null && (score = scorePredicate(prednode, newTop, null, topPosition)) == -1.0) {
            return;
        }
        if (pathExpr.getRoot().hasChild()) {
            // With scores required, the walk starts from the top's score times the predicate
            // score, so 0.5 and 0.8 give 0.4. Otherwise it starts from 1.0.
            walker = new PathStepWalker(this, pathExpr.getRoot().getChild(), newTop, context.getRequiredScore() ?
                    newTop.getScore().doubleValue() * score : 1.0D);
        } else {
            pendingResult = newTop.withScore(context.getRequiredScore() ? newTop.getScore().doubleValue() *
                    score : 1.0D);
        }
    }

    @Override
    public XQueryValue nextItem() {
        if (pendingResult != null) {
            XQueryValue returnValue = pendingResult;
            pendingResult = null;
            return returnValue;
        }
        if (walker != null) return walker.nextResult();
        return null;
    }

    @Override
    public int getFlags() {
        int properties = 3;
        if (!getPathExpr().getRoot().hasChild()) properties = 11;
        if (getPathExpr().getRoot().hasOrdering()) properties |= 4;
        return properties;
    }
}
