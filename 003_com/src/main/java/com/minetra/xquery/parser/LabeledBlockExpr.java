package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * A labeled block around one expression; its result is that of the enclosed expression.
 */
class LabeledBlockExpr extends SingleChildExpr {

    LabeledBlockExpr(XQToken payload, Settings.OptionNode settings, AstNode expr) {
        super(payload, settings, expr);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return getChild().getResultType();
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        return other instanceof LabeledBlockExpr && isEquivalentChild((LabeledBlockExpr) other, equivalentVars);
    }
}
