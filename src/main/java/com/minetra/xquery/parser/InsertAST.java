/*
 * Represents an insert expression as a binary node whose two operands come from BinaryAST, plus an
 * insertion type. Visitors reach it through visitInsert, its result type is fixed regardless of
 * the operands, and two inserts match only when their insertion types are equal and both sides
 * match.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.updates.InsertFn;

import java.util.Map;

class InsertAST extends BinaryAST {
    /**
     * Compared in matches: inserts with equal operands but different insertion types do not match.
     */
    InsertFn.InsertionType insertionType;

    InsertAST(XQToken token, Settings.OptionNode settings, XQueryAST lefthand, XQueryAST righthand, InsertFn.InsertionType type) {
        super(token, settings, lefthand, righthand);
        this.insertionType = type;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitInsert(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof InsertAST) {
            InsertAST o = (InsertAST) other;
            // The insertion types are compared first, so the operands are compared only when those
            // types agree.
            return insertionType == o.insertionType && super.sidesMatch(o, equivalentVars);
        }
        return false;
    }

}
