/*
 * Pairs a left-hand expression, held as the single child of the base class, with a full-text
 * selection. The node's result type is one boolean. replaceChild tries the selection before the
 * inherited child, and equivalence compares the selection and then the left-hand child.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

/**
 * Selection expression.  '<sequence> ftcontains <fts>'
 */
class SelectionExpr extends SingleChildExpr {

    /**
     * Not part of the inherited single child, so ChildrenVisitor, which reports only that child,
     * leaves this selection out.
     */
    private BaseSelection selection;

    SelectionExpr(XQToken payload, Settings.OptionNode settings, AstNode lefthand, BaseSelection selection) {
        super(payload, settings, lefthand);
        this.setSelection(selection);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    void setSelection(BaseSelection selection) {
        this.selection = selection;
        // The selection must not be null, because setParent is called on it without a check.
        selection.setParent(this);
    }

    BaseSelection getSelection() {
        return this.selection;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        if (oldChild == this.selection) {
            // The replacement must be a BaseSelection, or the cast throws ClassCastException.
            this.setSelection((BaseSelection) newChild);
            return true;
        }
        if (super.replaceChild(oldChild, newChild)) {
            return true;
        }
        return false;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;

    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof SelectionExpr) {
            final SelectionExpr o = (SelectionExpr) other;
            // Both the selection and the left-hand child must be equivalent; the shared selection
            // state is checked only inside the selection's own comparison.
            return this.selection.isEquivalent(o.selection, equivalentVars)
                && super.isEquivalentChild(o, equivalentVars);
        }
        return false;
    }
}
