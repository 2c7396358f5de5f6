/*
 * Wraps one child expression and introduces a single variable, with a scoring flag, for that
 * child. It takes its type from the child and is compared through the child.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Expression that binds a variable and passes it to the child expression
 */
class BoundVariableExpr extends SingleChildExpr implements Marker {

    private final Variable variable;

    private final boolean scoring;

    BoundVariableExpr(XQToken token, Settings.OptionNode setting, boolean score, Variable variable, AstNode2 expr) {
        super(token, setting, expr);
        this.scoring = score;
        this.variable = variable;
    }

    Variable getVariable() {
        return variable;
    }

    boolean isScoring() {
        return scoring;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visitBoundVariable(this, data);
    }

    @Override
    Set<Variable> getBoundVariables() {
        // Exactly one variable is reported as bound, as an immutable singleton set.
        return Collections.singleton(variable);
    }

    @Override
    public String toString() {
        return super.toString() + " " + variable;
    }

    @Override
    SequenceType getResultType() {
        return getExpr().getResultType();
    }

    @Override
    boolean isEquivalentTo(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof BoundVariableExpr) {
            BoundVariableExpr o = (BoundVariableExpr) other;
            // The mapping is recorded before the child is compared, so references to this variable
            // inside the child match references to the other node's variable. It stays in the map
            // even when the result is false.
            equivalentVars.put(this.variable, o.variable);
            return this.scoring == o.scoring && super.isEquivalentTo(o, equivalentVars);
        } else {
            return false;
        }

    }
}
