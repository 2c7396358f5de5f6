/*
 * Node for a binary boolean operator whose result is always a single boolean; visitors reach it
 * through the ExprVisitor overload for this type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * A binary boolean operator (the token type tells which); both operands are visited and the
 * result is one boolean.
 */
class BinaryBoolExpr extends BinaryExpr {

    BinaryBoolExpr(XQToken payload, Settings.OptionNode settings, AstNode lefthand, AstNode righthand) {
        super(payload, settings, lefthand, righthand);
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
        // The token types must be equal, so two different operators never match even with
        // identical operands; only then does BinaryExpr compare the operands under the variable
        // map.
        return other instanceof BinaryBoolExpr && other.getType() == getType()
                && super.isEquivalent((BinaryExpr) other, equivalentVars);
    }
}
