/*
 * Binds one variable to the result of its single child expression and reports that variable as the
 * node's bound set. Its result type is whatever the child yields, and the equivalence test pairs
 * the two bound variables before comparing the children.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A VariableBinding declares a variable in an expression.
 * <ul>
 * <li>This node has a single child.</li>
 * </ul>
 *
 */
class VariableBinding extends SingleChildExpr {
    Variable variable;

    VariableBinding(XQToken token, Settings.OptionNode settings, Variable variable, AstNode expr) {
        super(token, settings, expr);
        this.variable = variable;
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
    SequenceType getResultType() {
        return getChild().getResultType();
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof VariableBinding) {
            VariableBinding o = (VariableBinding) other;
            // The pairing is stored before the child check so references to the two variables
            // inside the children can be matched; it stays in the map even when the check fails.
            equivalentVars.put(variable, o.variable);
            return isEquivalentChild(o, equivalentVars);
        } else {
            return false;
        }
    }
}
