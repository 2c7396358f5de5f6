/*
 * Wraps one operand in a validate node that records strict or lax mode, dispatches visitors to
 * visitValidate and reports a single node as its static type.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Validate expression, in strict or lax mode.
 */
class ValidateAST
    extends UnaryAST {

    /**
     * True for strict mode, false for lax.
     */
    boolean strict;

    ValidateAST(XQToken ofType, Settings.OptionNode presv, XQueryAST expr, boolean strict) {
        super(ofType, presv, expr);
        this.strict = strict;
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitValidate(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.NODE_ONE;
    }    
    
    @Override
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof ValidateAST) {
            ValidateAST o = (ValidateAST) other;
            // A strict and a lax validation never match, even over equal operands.
            return strict == o.strict && super.exprMatches(o, equivalentVars);
        }
        return false;
    }
}
