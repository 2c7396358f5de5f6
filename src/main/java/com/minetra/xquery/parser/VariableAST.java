/*
 * Refers to a Variable object shared with its declaration and with other references, so object
 * identity rather than name equality decides whether two references denote the same variable.
 * Visitors are dispatched to visitVariable, and the static type is the general item sequence.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Reference to a variable.
 */
class VariableAST
    extends LeafAST {

    private Variable variable;

    VariableAST(XQToken ofType, Settings.OptionNode presv, Variable variable) {
        super(ofType, presv);
        this.variable = variable;
    }

    Variable getVariable() {
        return variable;
    }

    /**
     * Rebinds this reference to another Variable, so later matches and toString follow the new
     * object.
     */
    void setVariable(Variable variable) {
        this.variable = variable;
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitVariable(this, data);
    }

    @Override
    public String toString() {
        // Appends the variable's name and address, and the address reads -1 while the variable is
        // unbound.
        return super.toString() + " " + variable;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof VariableAST) {
            // The equivalence map may pair the variables in either direction, so both lookups are
            // tried alongside plain identity.
            VariableAST o = (VariableAST) other;
            return variable == o.variable || equivalentVars.get(variable) == o.variable || variable == equivalentVars.get(o.variable);
        }
        return false;
        
    }
}
