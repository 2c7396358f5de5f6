/*
 * Represents a disjunction node with type code 7. It scores an item by trying the left child and
 * then the right. It copies the parent predicate's conjunction conditions into both children, so
 * each branch carries them. For external optimization it offers an EOOr only when both sides can
 * be optimized.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

public class PnodeOr extends PnodeLogicalOperator {

    PnodeOr(Pnode leftChild, Pnode rightChild, boolean isNegated) {
        super((short) 7, leftChild, rightChild, isNegated);
    }

    protected boolean isOrNode() {
        return true;
    }
    
    protected PnodeOr asPnodeOr() {
        return this;
    }
    
    protected String getTypeAsString() {
        return "or";
    }

    protected boolean usesNotOrOr() {
        return true;
    }

    protected void distributeConditionsAcrossOr() {
        // There is nothing to distribute when this or node is itself the parent step's whole
        // predicate.
        if (equals(getParent().getPred())) {
            return;
        }
        // add conjuction only if none of the or-Pnodes is negated
        if (getLeftChild().isNegated() || getRightChild().isNegated()) {
            return;
        }
        // Each parent conjunction condition other than this node is appended to both children's
        // conjunction list and to their redundant-conjunction list.
        List<Pnode> parentCCs = getParent().getPred().getConjunctionConditions();
        for (Pnode cc : parentCCs) {
            // we should not add the Pnode.OR Pnode to its children as conjunction condition, of course
            if (!equals(cc)) {
                getLeftChild().getConjunctionConditions().add(cc);
                getRightChild().getConjunctionConditions().add(cc);
                    
                getLeftChild().getRedundantConjunctionConditions().add(cc);
                getRightChild().getRedundantConjunctionConditions().add(cc);
            }
        }
    }
    
    double predicateMatches(PathExprResult pathExprResult, XQueryValueIf ie, Inode inode, int position) {
        double score;
        // A score of -1 means no match. If the left side matches and scores are required, the
        // right side is also evaluated and added: 1 and 1 give 2, while 1 and -1 give 1. Without
        // required scores the right side is skipped and the result is 1.
        double score1 = pathExprResult.predicateMatches(getLeftChild(), ie, inode, position);
        if (score1 != -1) {
            // we have a match
            if (pathExprResult.getRequiredScore()) {
                double score2 = pathExprResult.predicateMatches(getRightChild(), ie, inode, position);
                score = (score2 == -1) ? score1 : (score1 + score2);
            } else {
                score = 1;
            }
        } else {
            // just check right
            score = pathExprResult.predicateMatches(getRightChild(), ie, inode, position);
        }
        return score;        
    }

    protected ExternallyOptimizableCondition buildExternallyOptimizableConditonCore(XQueryContext xqc, Predicate[] pi,
            boolean debugEnabled) {
        // we gather externally optimizable conditions for both sides of the OR expression. If both have one,
        // we put them together into an EOOr
        
        ExternallyOptimizableCondition leftEOC = getLeftChild().buildExternallyOptimizableConditon(xqc, pi, debugEnabled);
        ExternallyOptimizableCondition rightEOC = getRightChild().buildExternallyOptimizableConditon(xqc, pi, debugEnabled);
        
        String pnodeString = getOptimizerDebugString(debugEnabled);
        
        // One branch that cannot be optimized makes the whole or unoptimizable, so a
        // non-optimizable condition is returned.
        if (leftEOC.isOptimizable() && rightEOC.isOptimizable()) {
            return new ExternallyOptimizableCondition.EOOr(leftEOC, rightEOC, pnodeString);
        } else {
            return ExternallyOptimizableCondition.NonoptimizableEOCondition.getInstance(pnodeString);
        }
    }
}
