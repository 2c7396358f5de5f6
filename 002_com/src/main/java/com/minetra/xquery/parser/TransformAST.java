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
class TransformAST
    extends XQueryAST {

    private List<CopyClauseAST> copyClauses;
    private XQueryAST modification;
    private XQueryAST returnExpr;

    /**
     * Each setter also makes this node the parent of the child or children it is given.
     */
    TransformAST(XQToken ofType, Settings.Setting presv, List<CopyClauseAST> copyClauses, XQueryAST modification, XQueryAST returnAST) {
        super(ofType, presv);
        setCopyClauses(copyClauses);
        setModification(modification);
        setReturnExpr(returnAST);
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitTransform(this, data);
    }

    /**
     * The list is kept by reference, so later changes made through it show up in this node.
     */
    void setCopyClauses(List<CopyClauseAST> copyClauses) {
        this.copyClauses = copyClauses;
        setParents(copyClauses);
    }

    /**
     * Callers get a read-only view, so edits must go through setCopyClauses or replaceChild.
     */
    List<CopyClauseAST> getCopyClauses() {
        return Collections.unmodifiableList(copyClauses);
    }

    void setModification(XQueryAST modification) {
        this.modification = modification;
        modification.setParent(this);
    }

    XQueryAST getModification() {
        return modification;
    }

    void setReturnExpr(XQueryAST ret) {
        this.returnExpr = ret;
        ret.setParent(this);
    }

    XQueryAST getReturnExpr() {
        return returnExpr;
    }

    /**
     * The copy clauses are searched first, then the modification, then the return expression. The
     * setter re-parents the new child. Returns false if oldChild is not a direct child.
     */
    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        if (replace(copyClauses, oldChild, newChild)) {}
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
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof TransformAST) {
            TransformAST o = (TransformAST) other;
            return listsMatch(copyClauses, o.copyClauses, equivalentVars)
              && modification.matches(o.modification, equivalentVars)
              && returnExpr.matches(o.returnExpr, equivalentVars);
        }
        return false;
    }


}
