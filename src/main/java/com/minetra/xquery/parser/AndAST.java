/*
 * Node for an and expression whose result is always one boolean. It matches another tree only when
 * that tree is also an AndAST whose operand sequence matches under the variable map, so an OrAST
 * with the same operands never matches.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

/** AST for <code>and</code>: one flat list of operands, so a and b and c is one node */
class AndAST extends SequenceAST {

    AndAST(XQToken str, Settings.OptionNode settings, List<XQueryAST> operands) {
        super(str, settings, operands);
    }

    /** {@inheritDoc} */
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D arg) {
        return visitor.visitAnd(this, arg);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean matches(XQueryAST ast, Map<Variable, Variable> equivalentVars) {
        if (ast instanceof AndAST) {
            return sequenceMatches((AndAST) ast, equivalentVars);
        }
        return false;
    }
}
