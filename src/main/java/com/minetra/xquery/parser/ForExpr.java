/*
 * Models an expression that binds one variable over an input and an output operand held by the
 * binary base class. It reports that variable as its only bound variable, always gives the fixed
 * BOOLEAN_ONE result type, and pairs its variable with the other node's before comparing operands.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

class ForExpr extends BinaryExpr {
    private final Variable variable;

    ForExpr(XQToken payload, Settings.OptionNode settings, Variable variable, AstNode in, AstNode out) {
        super(payload, settings, in, out);
        this.variable = variable;
    }

    Variable getVariable(){
        return variable;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    Set<Variable> getBoundVars(){
        return Collections.singleton(variable);
    }

    @Override
    SequenceType getResultType(){
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars){
        if(!(other instanceof ForExpr))
            return false;
        ForExpr o = (ForExpr)other;
        // The pairing is recorded before the operand comparison so uses of the variable inside the
        // operands can be matched.
        equivalentVars.put(variable, o.variable);
        if(o.getType() != getType())
            return false;
        return super.isEquivalent(o, equivalentVars);
    }
}
