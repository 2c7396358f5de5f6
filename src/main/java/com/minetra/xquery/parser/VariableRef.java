/*
 * Represents a leaf node that refers to one variable, reports that variable as its bound set, and
 * prints it after the base description. It has no children, so replacing a child always fails.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A VariableRef is a reference to a variable.
 * <ul>
 * <li>No children.</li>
 * </ul>
 *
 */
class VariableRef extends AstNode implements Marker {
    private final Variable variable;

    VariableRef(XQToken token, Settings.OptionNode settings, Variable variable) {
        super(token, settings);
        this.variable = variable;
    }

    Variable getVariable() {
        return variable;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    Set<Variable> getBoundVars() {
        return Collections.singleton(variable);
    }

    @Override
    public String toString() {
        return super.toString() + ' ' + variable;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        return false; // No children.
    }

    @Override
    SequenceType getResultType() {
        // The same numeric type is returned whatever variable is referenced.
        return SequenceType.NUMERIC_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        // Never equivalent to any node, including a reference to the same variable.
        return false;
    }
}
