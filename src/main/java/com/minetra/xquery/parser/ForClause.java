/*
 * Holds a for clause's variables and two flags as fixed data, and only the count variable can be
 * set after construction. getBoundVars reports the variables the clause introduces. getResultType
 * is derived from the child's type. isEquivalent stores variable pairings in the caller's map and
 * then compares the flags and the child.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Binds an item variable, and optionally position, size and score variables, for each item of its
 * child.
 */
class ForClause extends SingleChildExpr implements BindingClause {

    private final Variable itemVariable;
    private final Variable positionVariable;
    private final Variable sizeVariable;
    private final Variable scoreVariable;
    private final boolean allowingEmpty;
    private final boolean pathExpr;
    /**
     * This is not final and the constructor does not set it, so it stays null until
     * setCountVariable is called; getBoundVars and isEquivalent both ignore it.
     */
    private Variable countVariable;

    ForClause(XQToken token, Settings.OptionNode setting, Variable itemVariable, Variable positionVariable, Variable sizeVariable, Variable scoreVariable, boolean isPathExpr, boolean isAllowingEmpty, AstNode expr) {
        super(token, setting, expr);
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

    void setCountVariable(Variable countVariable) {
        this.countVariable = countVariable;
    }

    Variable getCountVariable() {
        return countVariable;
    }

    boolean isPathExpr() {
        return pathExpr;
    }

    boolean isAllowingEmpty() {
        return allowingEmpty;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    Set<Variable> getBoundVars() {
        // The item variable is added without a null check, while the other three are added only
        // when non-null, so the set holds one to four entries.
        HashSet<Variable> set = Sets.newHashSetWithExpectedSize(3);
        set.add(itemVariable);
        if (positionVariable != null)
            set.add(positionVariable);
        if (scoreVariable != null)
            set.add(scoreVariable);
        if (sizeVariable != null)
            set.add(sizeVariable);
        return set;
    }

    @Override
    SequenceType getResultType() {
        // Keeps the child's item type but replaces its cardinality with code 0, whatever the
        // child's cardinality was.
        return getChild().getResultType().withCardinality((short) 0);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ForClause) {
            ForClause o = (ForClause) other;
            // The variable pairs are recorded in the caller's map before the comparison and stay
            // there even when false is returned; null variables map null to null.
            equivalentVars.put(itemVariable, o.getItemVariable());
            equivalentVars.put(positionVariable, o.getPositionVariable());
            equivalentVars.put(sizeVariable, o.getSizeVariable());
            equivalentVars.put(scoreVariable, o.getScoreVariable());
            // The flags are checked first, so isEquivalentChild runs only when both flags match;
            // the count variable takes no part in the comparison.
            return pathExpr == o.isPathExpr() && allowingEmpty == o.isAllowingEmpty()
                    && isEquivalentChild(o, equivalentVars);
        }
        return false;
    }

}
