/*
 * Binary node for the intersection of two node sequences, dispatched to visitIntersect and matched
 * only against another IntersectAST.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * intersection of two node sequences
 */
class IntersectAST extends BinaryAST {
    IntersectAST(XQToken token, Settings.OptionNode setting, XQueryAST lefthand, XQueryAST righthand) {
        super(token, setting, lefthand, righthand);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitIntersect(this, data);
    }

    @Override
    SequenceType getResultType() {
        // Starts from the left operand's type and applies the right operand's schema type through
        // withSchemaType.
        SequenceType t = getLefthand().getResultType();
        t = t.withSchemaType(getRighthand().getResultType().getSchemaType());
        // The cardinality is set to the value 1 whatever the operands' cardinalities are.
        t = t.withCardinality((short) 1);
        return t;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof IntersectAST) {
            IntersectAST o = (IntersectAST) other;
            // The comparison of the two operands is delegated to BinaryAST.sidesMatch.
            return super.sidesMatch(o, equivalentVars);
        }
        return false;
    }
}
