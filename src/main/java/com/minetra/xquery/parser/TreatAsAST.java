/*
 * Unary node carrying a target sequence type and a flag, and reporting that target as its static
 * type instead of the operand's.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Type assertion. This expression returns all items in the result of the
 * expression, or error.
 */
class TreatAsAST
    extends UnaryAST {

    SequenceType sequenceType;
    boolean typeAssertion;

    TreatAsAST(XQToken ofType, Settings.OptionNode presv, SequenceType sequenceType, XQueryAST expr, boolean typeAssertion) {
        super(ofType, presv, expr);
        this.sequenceType = sequenceType;
        this.typeAssertion = typeAssertion;
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitTreatAs(this, data);
    }

    @Override
    SequenceType getResultType() {
        return sequenceType;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof TreatAsAST) {
            TreatAsAST o = (TreatAsAST) other;
            // Two nodes match only when the target types are equal, the flags agree and the
            // operands match under the same variable map; the cheaper checks run first, so the
            // operand comparison is skipped when either differs.
            return sequenceType.equals(o.sequenceType) && typeAssertion ==  o.typeAssertion && super.exprMatches(o, equivalentVars);
        }
        return false;
    }
    
}
