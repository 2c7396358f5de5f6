/*
 * Full-text selection node made of one main selection and a list of notInSelections; both parts
 * are parented to this node, replaced in place and compared for equivalence.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class ExceptExpr extends FtSelectionNode {
    private FtSelectionNode selection;
    private List<FtSelectionNode> notInSelections;

    ExceptExpr(XQToken p,
               Settings.OptionNode s,
               FtSelectionNode n,
               List<FtSelectionNode> ins) {
        super(p, s);
        setSelection(n);
        // The list passed in is kept rather than copied, and it is handed to adoptChildren.
        setNotInSelections(ins);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) { return visitor.visitExcept(this, data); }

    void setSelection(FtSelectionNode n) {
        selection = n;
        n.setParent(this);
    }

    FtSelectionNode getSelection() {
        return selection;
    }

    void setNotInSelections(List<FtSelectionNode> ins) {
        notInSelections = ins;
        adoptChildren(ins);
    }

    List<FtSelectionNode> getNotInSelections() {
        // Read-only view over the stored list; changes go through setNotInSelections or
        // replaceChild.
        return Collections.unmodifiableList(notInSelections);
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        // Checks the main selection by identity, then the list, then falls back to the superclass;
        // newChild must be an FtSelectionNode for the main selection or the cast fails.
        if (selection == oldChild) {
            setSelection((FtSelectionNode)newChild);
            return true;
        }
        if (replaceInList(notInSelections, oldChild, newChild)) {
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof ExceptExpr) {
            ExceptExpr o = (ExceptExpr)other;
            return (selection.isEquivalent(o.selection, equivalentVars) &&
                    areEquivalent(notInSelections, o.notInSelections, equivalentVars) &&
                    super.isEquivalent(o, equivalentVars));
        }
        return false;
    }
}
