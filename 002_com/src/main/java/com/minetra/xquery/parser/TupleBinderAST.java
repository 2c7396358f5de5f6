package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Virtual node used during rewriting for the group/order-by clause.
 */
class TupleBinderAST
    extends LeafAST  {

    /**
     * The array is stored by reference. TupleBinderClauseAST.refreshBinderVars replaces it with
     * the same array it keeps itself.
     */
    private Variable[] variables;

    TupleBinderAST(XQToken ofType, Settings.Setting presv, Variable[] variables) {
        super(ofType, presv);
        this.variables = variables;
    }

    Variable[] getVariables() {
        return variables;
    }

    void setVariables(Variable[] variables) {
        this.variables = variables;
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitTupleBinder(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        return other instanceof TupleBinderAST;
    }

}
