/*
 * Node for a negated condition whose result is always a single boolean. It matches another tree
 * only when that tree is a NotAST and their operands match under the variable map.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/** AST for a negated condition */
class NotAST extends UnaryAST {

    NotAST(XQToken str, Settings.OptionNode settings, XQueryAST expression) {
        super(str, settings, expression);
    }

    /** {@inheritDoc} */
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D arg) {
        return visitor.visitNot(this, arg);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean matches(XQueryAST ast, Map<Variable, Variable> equivalentVars) {
        if (ast instanceof NotAST) {
            return super.exprMatches((NotAST) ast, equivalentVars);
        }
        return false;
    }
}
