/*
 * Node that carries the variables of a group or order-by tuple. Its array is set at construction
 * and replaced through setVariables, and any two such nodes count as equivalent.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Virtual node used during rewriting for the group/order-by clause.
 */
class VariableTupleExpr
    extends NonReplaceableNode  {

    /**
     * The array is stored by reference. AbstractFlworExpr.onClausesChanged replaces it with
     * the same array it keeps itself.
     */
    private Variable[] variables;

    VariableTupleExpr(XQToken token, Settings.OptionNode setting, Variable[] variables) {
        super(token, setting);
        this.variables = variables;
    }

    Variable[] getTupleVariables() {
        return variables;
    }

    void setVariables(Variable[] variables) {
        this.variables = variables;
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable,Variable> equivalentVars) {
        // The variable arrays are not compared, so every VariableTupleExpr is equivalent to every
        // other.
        return other instanceof VariableTupleExpr;
    }

}
