/*
 * Pairs a left and a right operand from the binary base class with three variables, exposed
 * through getters, for an item, a position and a size. Its result type is the right operand's.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class SimpleMapExpr extends BinaryExpr {
    private final Variable itemVariable;
    private final Variable positionVariable;
    private final Variable sizeVariable;

    public SimpleMapExpr(XQToken payload, Settings.OptionNode settings, Variable itemVariable, Variable positionVariable, Variable sizeVariable, AstNode lefthand, AstNode righthand) {
        super(payload, settings, lefthand, righthand);
        this.itemVariable = itemVariable;
        this.positionVariable = positionVariable;
        this.sizeVariable = sizeVariable;
    }

    Variable getItemVariable(){
        return itemVariable;
    }

    Variable getPositionVariable(){
        return positionVariable;
    }

    Variable getSizeVariable(){
        return sizeVariable;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType(){
        return getRightOperand().getResultType();
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars){
        // The three variables are neither compared nor paired here; only the left and then the
        // right operand decide, each with the shared variable map.
        if(!(other instanceof SimpleMapExpr))
            return false;
        SimpleMapExpr otherSimpleMap = (SimpleMapExpr)other;
        if(!(getLeftOperand().isEquivalent(otherSimpleMap.getLeftOperand(), equivalentVars)))
            return false;
        if(!(getRightOperand().isEquivalent(otherSimpleMap.getRightOperand(), equivalentVars)))
            return false;
        return true;
    }
}
