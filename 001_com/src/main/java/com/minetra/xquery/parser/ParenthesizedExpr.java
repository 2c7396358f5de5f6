/*
 * AST node for a parenthesized expression that wraps a single child. It dispatches itself to
 * visitors and reports a fixed parenthesized result type. It is equivalent only to another
 * parenthesized node whose child is equivalent.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class ParenthesizedExpr extends SingleChildExpr {
    ParenthesizedExpr(XQToken payload, Settings.OptionNode settings, AstNode2 expr) {
        super(payload, settings, expr);
    }

    @Override
    public <R,D> R accept(NodeVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.PARENTHESIZED_RESULT;
    }


    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ParenthesizedExpr) {
            ParenthesizedExpr o = (ParenthesizedExpr)other;
            // Once the class matches, the child comparison is left to SingleChildExpr.
            return super.isEquivalent(o, equivalentVars);
        } else {
            return false;
        }
    }
}
