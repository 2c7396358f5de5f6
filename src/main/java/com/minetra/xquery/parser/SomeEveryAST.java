/*
 * Quantified expression node that binds one variable. Its first operand supplies the values and
 * its second is the test, and the whole expression yields a single boolean. The bound variable is
 * reported as the node's only defined variable.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

class SomeEveryAST extends BinaryAST {
    private final Variable variable;

    SomeEveryAST(XQToken token, Settings.OptionNode setting, Variable variable, XQueryAST in, XQueryAST out) {
        super(token, setting, in, out);
        this.variable = variable;
    }

    Variable getVariable() {
        return variable;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitSomeEvery(this, data);
    }

    @Override
    Set<Variable> getDefinedVariables() {
        return Collections.singleton(variable);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if(other instanceof SomeEveryAST) {
            SomeEveryAST o = (SomeEveryAST) other;
            // The variable pair is recorded before the sides are compared, so references to it in
            // both bodies count as equivalent. The two nodes' token types must also agree.
            equivalentVars.put(variable, o.variable);
            return o.getType() == getType() && super.sidesMatch(o, equivalentVars);
        }
        return false;
    }
}
