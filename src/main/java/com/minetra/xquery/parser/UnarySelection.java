/*
 * Wraps exactly one child selection together with the shared base state. The wrapped selection is
 * made a child of this node. Replacement and equivalence handle the wrapped selection first and
 * then defer to BaseSelection for filters, times and options.
 */
package com.minetra.xquery.parser;

import java.util.Map;

class UnarySelection extends BaseSelection {
    private BaseSelection selection;

    UnarySelection(XQToken payload, Settings.OptionNode settings, BaseSelection selection) {
        super(payload, settings);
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
        if (this.selection == oldChild) {
            // The replacement must be a BaseSelection, or the cast throws ClassCastException.
            this.setSelection((BaseSelection) newChild);
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof UnarySelection) {
            final UnarySelection o = (UnarySelection) other;
            // The wrapped selections are compared before the shared base state.
            return this.selection.isEquivalent(o.selection, equivalentVars)
                && super.isSameAs(o, equivalentVars);
        }
        return false;
    }
}
