/*
 * Holds a copy-modify expression as copy clauses, a modification and a return expression, each
 * made a child of this node when set. Visitors reach it through accept, replaceChild swaps any one
 * part by reference, equivalence compares all three parts in turn, and the static type is the
 * return expression's.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The AST classes are mostly skeletons used to preserve structure.
 *
 * This particular class implements utility methods to provide access to
 * its subcomponents.
 */
class CopyModifyExpr
    extends AstNode {

    private List<VariableBinding> copyClauses;
    private AstNode modification;
    private AstNode returnExpr;

    /**
     * Goes through the setters rather than plain assignment so every part gets its parent link; a
     * null modification or return node fails at setParent.
     */
    CopyModifyExpr(XQToken token, Settings.OptionNode setting, List<VariableBinding> copyClauses, AstNode modification, AstNode returnAST) {
        super(token, setting);
        setCopyClauses(copyClauses);
        setModification(modification);
        setReturnExpr(returnAST);
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    void setCopyClauses(List<VariableBinding> copyClauses) {
        this.copyClauses = copyClauses;
        adoptChildren(copyClauses);
    }

    /**
     * Wraps the list in a read-only view, so callers cannot change the clauses, yet later changes
     * to the stored list still show through.
     */
    List<VariableBinding> getCopyClauses() {
        return Collections.unmodifiableList(copyClauses);
    }

    void setModification(AstNode modification) {
        this.modification = modification;
        modification.setParent(this);
    }

    AstNode getModification() {
        return modification;
    }

    void setReturnExpr(AstNode ret) {
        this.returnExpr = ret;
        ret.setParent(this);
    }

    AstNode getReturnExpr() {
        return returnExpr;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        // The copy clauses are searched first; the empty branch means the list helper already made
        // the swap, and control then reaches the return of true below.
        if (replaceChild(copyClauses, oldChild, newChild)) {}
        else if (modification == oldChild) setModification(newChild);
        else if (returnExpr == oldChild) setReturnExpr(newChild);
        else return false;
        return true;
    }

    @Override
    SequenceType getResultType() {
        return returnExpr.getResultType();
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof CopyModifyExpr) {
            CopyModifyExpr o = (CopyModifyExpr) other;
            return equivalentLists(copyClauses, o.copyClauses, equivalentVars)
              && modification.isEquivalent(o.modification, equivalentVars)
              && returnExpr.isEquivalent(o.returnExpr, equivalentVars);
        }
        return false;
    }


}
