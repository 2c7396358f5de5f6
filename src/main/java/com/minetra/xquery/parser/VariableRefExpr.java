/*
 * Leaf AST node for a reference to one variable, which it reports as its only referenced variable
 * and prints after the base text in toString.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

class VariableRefExpr extends AstNode2 implements Marker {
    private final Variable variable;

    VariableRefExpr(XQToken payload, Settings.OptionNode settings, Variable variable) {
        super(payload, settings);
        this.variable = variable;
    }

    Variable getVariable() {
        return variable;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    Set<Variable> getReferencedVariables() {
        return Collections.singleton(variable);
    }

    @Override
    public String toString() {
        return super.toString() + " " + variable;
    }

    @Override
    boolean canReplaceChild(AstNode2 oldChild, AstNode2 newChild) {
        // The node has no children, so there is nothing to replace.
        return false;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_ONE;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        // Never equivalent to any node, not even another reference to the same variable or itself.
        return false;
    }
}
