package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Node standing for the tuple of variables an order by or group by clause binds. It has no
 * children.
 */
class TupleBinderAST extends LeafAST {

    /**
     * Stored by reference; TupleBinderClauseAST.refreshBinderVars replaces it with the array it
     * keeps itself.
     */
    private Variable[] variables;

    TupleBinderAST(XQToken token, Settings.OptionNode settings, Variable[] variables) {
        super(token, settings);
        this.variables = variables;
    }

    Variable[] getVariables() {
        return variables;
    }

    void setVariables(Variable[] variables) {
        this.variables = variables;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitTupleBinder(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        return other instanceof TupleBinderAST;
    }
}
