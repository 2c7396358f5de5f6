/*
 * Node with one child expression and one full-text selection node, whose type is always
 * BOOLEAN_ONE; both children take part in replacement and equivalence.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class SelectionExpr extends SingleChildExpr {
    private FtSelectionNode selection;

    SelectionExpr(XQToken p,
                  Settings.OptionNode s,
                  AstNode2 x,
                  FtSelectionNode sel) {
        super(p, s, x);
        setSelection(sel);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) { return visitor.visitSelection(this, data); }

    void setSelection(FtSelectionNode sel) {
        selection = sel;
        // Links the selection back to this node; a null selection throws here, so the constructor
        // requires one.
        sel.setParent(this);
    }

    FtSelectionNode getSelection() {
        return selection;
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        if (oldChild == selection) {
            // newChild must be an FtSelectionNode when it replaces the selection, or this cast
            // throws ClassCastException.
            setSelection((FtSelectionNode)newChild);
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
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof SelectionExpr) {
            SelectionExpr o = (SelectionExpr)other;
            return (selection.isEquivalent(o.selection, equivalentVars) && super.isEquivalent(o, equivalentVars));
        }
        return false;
    }
}
