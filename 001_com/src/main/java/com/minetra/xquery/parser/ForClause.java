/*
 * Represents a for clause: one child expression, an item variable, optional position, size and
 * score variables and two flags, all fixed at construction. FlworOptimizer reads these to decide
 * its rewrites, for instance skipping a where merge or an order-by push when the position variable
 * has a nonzero use count. It implements Marker, an interface with no members.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ForClause extends SingleChildExpr implements Marker {
    private final Variable itemVariable;
    private final Variable positionVariable;
    private final Variable sizeVariable;
    private final Variable scoreVariable;
    private final boolean allowingEmpty;
    private final boolean pathExpr;

    ForClause(XQToken payload,
              Settings.OptionNode settings,
              Variable itemVariable,
              Variable positionVariable,
              Variable sizeVariable,
              Variable scoreVariable,
              boolean isPathExpr,
              boolean isAllowingEmpty,
              AstNode2 expr) {
        super(payload, settings, expr);
        this.itemVariable = itemVariable;
        this.positionVariable = positionVariable;
        this.sizeVariable = sizeVariable;
        this.scoreVariable = scoreVariable;
        this.pathExpr = isPathExpr;
        this.allowingEmpty = isAllowingEmpty;
    }

    Variable getItemVariable() {
        return itemVariable;
    }

    Variable getPositionVariable() {
        return positionVariable;
    }

    Variable getSizeVariable() {
        return sizeVariable;
    }

    Variable getScoreVariable() {
        return scoreVariable;
    }

    boolean isPathExpr() {
        return pathExpr;
    }

    boolean isAllowingEmpty() {
        return allowingEmpty;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) { return visitor.visitFor(this, data); }

    @Override
    Set<Variable> getDeclaredVariables() {
        // The item variable is always added; position, score and size variables only when
        // non-null, so the set holds at most four variables.
        HashSet<Variable> set = Sets.newHashSetWithExpectedSize(3);
        set.add(itemVariable);
        if (positionVariable != null) set.add(positionVariable);
        if (scoreVariable != null) set.add(scoreVariable);
        if (sizeVariable != null) set.add(sizeVariable);
        return set;
    }

    @Override
    SequenceType getResultType() {
        // Taken from the child expression's type with only its occurrence replaced.
        return getExpr().getResultType().withOccurrence((short) 0);
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ForClause) {
            ForClause o = (ForClause)other;
            // map this clause's variables to the other clause's variables
            equivalentVars.put(itemVariable, o.getItemVariable());
            // All four variable pairs are recorded before the flags are checked, so the map keeps
            // them even when this method returns false; null variables are put as well.
            equivalentVars.put(positionVariable, o.getPositionVariable());
            equivalentVars.put(sizeVariable, o.getSizeVariable());
            equivalentVars.put(scoreVariable, o.getScoreVariable());
            return pathExpr == o.isPathExpr() &&
                    allowingEmpty == o.isAllowingEmpty() &&
                    super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
