/*
 * Node for an or expression whose result is always one boolean. It matches another tree only when
 * that tree is also an OrAST whose operand sequence matches under the variable map, so an AndAST
 * with the same operands never matches.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

/** AST for <code>or</code>: one flat list of operands, so a or b or c is one node */
class OrAST extends SequenceAST {

    OrAST(XQToken str, Settings.OptionNode settings, List<XQueryAST> operands) {
        super(str, settings, operands);
    }

    /** {@inheritDoc} */
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D arg) {
        return visitor.visitOr(this, arg);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean matches(XQueryAST ast, Map<Variable, Variable> equivalentVars) {
        if (ast instanceof OrAST) {
            return sequenceMatches((OrAST) ast, equivalentVars);
        }
        return false;
    }
}
