/*
 * Models a union of two operand expressions as a binary node, dispatches visitors to visitUnion
 * and reports the general item sequence as its static type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * A union operator, '|' or 'union'.
 */
class UnionAST
    extends BinaryAST {

    UnionAST(XQToken ofType, Settings.OptionNode presv, XQueryAST lefthand, XQueryAST righthand) {
        super(ofType, presv, lefthand, righthand);
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitUnion(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }    

    @Override
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof UnionAST) {
            UnionAST o = (UnionAST) other;
            // Two unions match when both operands pair up under the variable equivalence map.
            return super.sidesMatch(o, equivalentVars);
        }
        return false;
    }
}
