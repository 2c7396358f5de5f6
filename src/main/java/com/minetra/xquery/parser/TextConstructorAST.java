/*
 * Text node constructor that wraps its content expression as its single operand and dispatches to
 * visitTextConstructor.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class TextConstructorAST extends UnaryAST {
    TextConstructorAST(XQToken payload, Settings.OptionNode settings, XQueryAST expr) {
        super(payload, settings, expr);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitTextConstructor(this, data);
    }

    @Override
    SequenceType getResultType() {
        // At most one text node: an empty content expression builds none.
        return SequenceType.TEXT_ONE.withEmptyAllowed(true);
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof TextConstructorAST) {
            final TextConstructorAST o = (TextConstructorAST) other;
            // Only the content expression is compared, because the node carries no other state.
            return super.exprMatches(o, equivalentVars);
        }
        return false;
    }
}
