package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/** AST for empty test sub expressions */
class EmptyTestAST extends UnaryAST {

    /** Create new empty test sub expression
     * @param str string representation of this empty test
     * @param settings current static settings
     * @param expression Expression to check in the emptiness test
     */
    EmptyTestAST(XQToken str, Settings.OptionNode settings, XQueryAST expression) {
        super(str, settings, expression);
    }

    /** {@inheritDoc} */
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D arg) {
        return visitor.visitEmptyTest(this, arg);
    }

    /**
     * The result is always one boolean, even when the operand is empty.
     */
    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean matches(XQueryAST ast, Map<Variable, Variable> equivalentVars) {
        // Only the tested operand is compared; equivalentVars is passed on unchanged.
        if (ast instanceof EmptyTestAST) {
            EmptyTestAST optAST = (EmptyTestAST) ast;
            return super.exprMatches(optAST, equivalentVars);
        }
        return false;
    }

}
