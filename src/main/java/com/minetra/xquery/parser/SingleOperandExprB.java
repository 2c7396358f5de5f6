/*
 * Single-child node typed as exactly one boolean. It uses its own visitor overload and treats as
 * equivalent only a SingleOperandExprB whose child isEquivalentChild matches, with variables
 * related through the given mapping.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class SingleOperandExprB extends SingleChildExpr {

    SingleOperandExprB(XQToken token, Settings.OptionNode setting, AstNode expr) {
        super(token, setting, expr);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        // The class test is what keeps a SingleOperandExprA with the same child from matching,
        // since neither class extends the other.
        if (other instanceof SingleOperandExprB) {
            SingleOperandExprB o = (SingleOperandExprB) other;
            return isEquivalentChild(o, equivalentVars);
        }
        return false;
    }
}
