/*
 * Wraps one child expression together with a label and a list of variables; its type and
 * equivalence are those of the child.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

/**
 * A labeled block around one expression; its result is that of the enclosed expression.
 */
class LabeledBlockExpr extends SingleChildExpr {

    /**
     * The variables in scope at the block, whose addresses the timer reports, and the block's label.
     */
    List<Variable> variables;
    String label;

    /**
     * This constructor leaves variables and label null.
     */
    LabeledBlockExpr(XQToken payload, Settings.OptionNode settings, AstNode expr) {
        super(payload, settings, expr);
    }

    LabeledBlockExpr(XQToken payload, Settings.OptionNode settings, AstNode expr, List<Variable> variables, String label) {
        super(payload, settings, expr);
        this.variables = variables;
        this.label = label;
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
        // Only the child takes part in the comparison, so two blocks with different labels or
        // variable lists are equivalent when their children are.
        return other instanceof LabeledBlockExpr && isEquivalentChild((LabeledBlockExpr) other, equivalentVars);
    }
}
