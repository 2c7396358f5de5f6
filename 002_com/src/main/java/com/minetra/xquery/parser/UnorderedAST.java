package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * unordered { expr }: the operand's result, in an order the implementation may choose.
 */
class UnorderedAST extends UnaryAST {

    UnorderedAST(XQToken token, Settings.OptionNode settings, XQueryAST expr) {
        super(token, settings, expr);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitUnordered(this, data);
    }

    @Override
    SequenceType getResultType() {
        return getExpr().getResultType();
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof UnorderedAST) {
            return exprMatches((UnorderedAST) other, equivalentVars);
        }
        return false;
    }
}
