/*
 * Binary node for an insert expression that carries an InsertFn insertion type. It produces no
 * items, so its type is the empty sequence.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.updates.InsertFn;

import java.util.Map;

class InsertExpr extends BinaryExpr {

    InsertFn.InsertionType insertionType;

    InsertExpr(XQToken payload, Settings.OptionNode settings, AstNode2 lefthand, AstNode2 righthand, InsertFn.InsertionType insertionType) {
        super(payload, settings, lefthand, righthand);
        this.insertionType = insertionType;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visitInsert(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.EMPTY_SEQUENCE;
    }

    @Override
    boolean isEquivalentTo(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof InsertExpr) {
            InsertExpr o = (InsertExpr) other;
            // Two inserts are equivalent only if they have the same insertion type and equivalent
            // operands under the same variable mapping.
            return this.insertionType == o.insertionType && super.isEquivalentTo(o, equivalentVars);
        }
        return false;
    }
}
