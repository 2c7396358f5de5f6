/*
 * Binds one Variable to a child expression, with a score flag. It reports that variable as the
 * only one it binds, and its result type is the child's result type. Equivalence pairs this
 * variable with the other node's variable in the shared map, then requires equal score flags and
 * equivalent children.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the association between a variable name and an expression
 */
class VariableRef2 extends SingleChildExpr implements BindingClause {
    private final Variable variable;
    private final boolean score;

    VariableRef2(XQToken t, Settings.OptionNode optionNode, boolean score, Variable variable, AstNode expr) {
        super(t, optionNode, expr);
        this.score = score;
        this.variable = variable;
    }

    Variable getVariable() {
        return variable;
    }

    boolean getScore() {
        return score;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> v, D data) {
        return v.visit(this, data);
    }

    @Override
    Set<Variable> getBoundVars() {
        // The singleton set holds exactly this one variable and cannot be modified.
        return Collections.singleton(variable);
    }

    @Override
    public String toString() {
        return super.toString() + " " + variable;
    }

    @Override
    SequenceType getResultType() {
        return getChild().getResultType();
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof VariableRef2) {
            VariableRef2 o = (VariableRef2) other;
            // The pairing is written before the score and child checks run, so it is left in the
            // map even when those checks fail.
            equivalentVars.put(variable, o.variable);
            return this.score == o.score && isEquivalentChild(o, equivalentVars);
        }
        return false;
    }
}
