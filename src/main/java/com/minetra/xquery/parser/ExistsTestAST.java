package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/** AST for existence testing sub expressions */
class ExistsTestAST extends UnaryAST {

    /** Create existence testing sub expression
     * @param str string representation of this exists test sub expression
     * @param settings current static settings
     * @param expression The expression to test for existence
     */
    ExistsTestAST(XQToken str, Settings.OptionNode settings, XQueryAST expression) {
        super(str, settings, expression);
    }

    /** {@inheritDoc} */
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D arg) {
        return visitor.visitExistsTest(this, arg);
    }

    /**
     * Always a single boolean, whatever the operand type, including the empty sequence.
     */
    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean matches(XQueryAST ast, Map<Variable, Variable> equivalentVars) {
        // Two existence tests match when their tested operands match.
        if (ast instanceof ExistsTestAST) {
            ExistsTestAST optAST = (ExistsTestAST) ast;
            return super.exprMatches(optAST, equivalentVars);
        }
        return false;
    }

}
