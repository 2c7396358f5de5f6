package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Unordered expression. Its result type is that of the wrapped
 * expression.
 */
class UnorderedAST
    extends UnaryAST {

    UnorderedAST(XQToken ofType, Settings.Setting presv, XQueryAST expr) {
        super(ofType, presv, expr);
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitUnordered(this, data);
    }

    @Override
    SequenceType getResultType() {
        return getExpr().getResultType();
    }    

    @Override
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof UnorderedAST) {
            UnorderedAST o = (UnorderedAST) other;
            return super.exprMatches(o, equivalentVars);
        }
        return false;
    }
}
