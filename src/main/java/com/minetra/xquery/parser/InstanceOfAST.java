/*
 * Represents an instance-of test of its single child expression against a sequence type; the
 * result type is always BOOLEAN_ONE.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * ast for instanceof
 */
class InstanceOfAST extends UnaryAST {
    /**
     * Package-visible and not final, so other parser classes can read or reassign it.
     */
    SequenceType sequenceType;

    InstanceOfAST(XQToken token, Settings.OptionNode settings, SequenceType type, XQueryAST expr) {
        super(token, settings, expr);
        sequenceType = type;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitInstanceOf(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof InstanceOfAST) {
            InstanceOfAST o = (InstanceOfAST) other;
            // When this side's type is null, the types are not compared and only the child
            // expressions decide the match.
            return (sequenceType == null || sequenceType.equals(o.sequenceType))
                    && super.exprMatches(o, equivalentVars);
        }
        return false;
    }
}
