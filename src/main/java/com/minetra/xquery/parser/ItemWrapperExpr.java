package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * A wrapper AstNode
 * <ul>
 * <li>Child 0: the wrapped expression.</li>
 * </ul>
 *
 */
class ItemWrapperExpr extends SingleChildExpr {

    /**
     * Create a wrapper of an expression with particular settings.
     *
     * @param payload  the token where this node was created on
     * @param settings the settings
     * @param expr     the inner expression
     */
    ItemWrapperExpr(XQToken payload, Settings.OptionNode settings, AstNode expr) {
        super(payload, settings, expr);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        // The result is item()* whatever the wrapped expression yields.
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        // Only another ItemWrapperExpr can match, and then equivalence depends on comparing the
        // wrapped child.
        if (other instanceof ItemWrapperExpr) {
            ItemWrapperExpr o = (ItemWrapperExpr) other;
            return isEquivalentChild(o, equivalentVars);
        } else {
            return false;
        }
    }
}
