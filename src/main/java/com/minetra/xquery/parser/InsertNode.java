/*
 * An insert expression made of the two operands held by BinaryExpr plus an insertion type, with an
 * item-star result type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;
import com.minetra.xquery.updates.InsertFn;

import java.util.Map;

class InsertNode extends BinaryExpr {
    /**
     * Package-visible and not final, so it can be changed after construction.
     */
    InsertFn.InsertionType insertionType;  
  
    InsertNode(XQToken payload, Settings.OptionNode settings, AstNode lefthand, AstNode righthand, InsertFn.InsertionType insertionType) {
        super(payload, settings, lefthand, righthand);
        this.insertionType = insertionType;
    }
    
    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }  
        
    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof InsertNode) {
            InsertNode o = (InsertNode)other;
            // The insertion types must be the same constant before the operands are compared by
            // the base class.
            return insertionType == o.insertionType && super.isEquivalent(o, equivalentVars);
        }
        return false;
    }
}
