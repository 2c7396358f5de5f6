/*
 * Represents a full-text selection minus one or more excluded selections. The main selection and
 * the excluded list are both made children of this node. replaceChild tries the main selection,
 * then the excluded list, then the shared base parts. Equivalence needs the main selection, the
 * excluded selections in order, and the base state to all match.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Except selection expressions in FTS.  '<fts> not in <fts>+'
 */
class ExceptSelectionExpr extends BaseSelection {
    private BaseSelection selection;
    private List<BaseSelection> notInSelections;

    ExceptSelectionExpr(XQToken payload, Settings.OptionNode settings, BaseSelection selection, List<BaseSelection> notInSels) {
        super(payload, settings);
        this.setSelection(selection);
        this.setNotInSelections(notInSels);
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

    void setNotInSelections(List<BaseSelection> notInSels) {
        // The list is kept by reference, and getNotInSelections wraps it in a read-only view.
        this.notInSelections = notInSels;
        adoptChildren(notInSels);
    }

    List<BaseSelection> getNotInSelections() {
        return Collections.unmodifiableList(this.notInSelections);
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        if (this.selection == oldChild) {
            // The replacement must be a BaseSelection, or the cast throws ClassCastException.
            this.setSelection((BaseSelection) newChild);
            return true;
        }
        if (replaceChild(this.notInSelections, oldChild, newChild)) {
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ExceptSelectionExpr) {
            final ExceptSelectionExpr o = (ExceptSelectionExpr) other;
            // The checks short-circuit, so the costlier base comparison runs only after both
            // selection parts match.
            return this.selection.isEquivalent(o.selection, equivalentVars)
                && equivalentLists(this.notInSelections, o.notInSelections, equivalentVars)
                && super.isSameAs(o, equivalentVars);
        }
        return false;
    }
}
