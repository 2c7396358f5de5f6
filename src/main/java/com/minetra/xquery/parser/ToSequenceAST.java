/*
 * Binary node whose visitor entry is visitToSequence; its static type is fixed, and matching
 * reduces to comparing both operands through the base class.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Expression to transform some node-sequence to a sequence of
 * xdt:untypedAtomic values.
 */
class ToSequenceAST
    extends BinaryAST {

    ToSequenceAST(XQToken ofType, Settings.OptionNode presv, XQueryAST lefthand, XQueryAST righthand) {
        super(ofType, presv, lefthand, righthand);
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitToSequence(this, data);
    }

    @Override
    SequenceType getResultType() {
        // The type is a constant built from two fixed codes and does not depend on either operand.
        return SequenceType.atomicType((short) 305, (short) 1);
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof ToSequenceAST) {
            ToSequenceAST o = (ToSequenceAST) other;
            return super.sidesMatch(o, equivalentVars);
        }
        return false;
    }

}
