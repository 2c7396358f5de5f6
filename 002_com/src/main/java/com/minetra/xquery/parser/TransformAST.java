package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * copy $v := expr ... modify expr return expr. Each setter makes this node the parent of what it
 * is given.
 */
class TransformAST extends XQueryAST {

    private List<CopyClauseAST> copyClauses;
    private XQueryAST modification;
    private XQueryAST returnExpr;

    TransformAST(XQToken token, Settings.OptionNode settings, List<CopyClauseAST> copyClauses, XQueryAST modification, XQueryAST returnExpr) {
        super(token, settings);
        setCopyClauses(copyClauses);
        setModification(modification);
        setReturnExpr(returnExpr);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitTransform(this, data);
    }

    void setCopyClauses(List<CopyClauseAST> copyClauses) {
        this.copyClauses = copyClauses;
        setParents(copyClauses);
    }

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

    void setReturnExpr(XQueryAST returnExpr) {
        this.returnExpr = returnExpr;
        returnExpr.setParent(this);
    }

    XQueryAST getReturnExpr() {
        return returnExpr;
    }

    /**
     * The copy clauses are searched first, then the modification, then the return expression.
     */
    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        if (replace(copyClauses, oldChild, newChild)) {
            return true;
        }
        if (modification == oldChild) {
            setModification(newChild);
            return true;
        }
        if (returnExpr == oldChild) {
            setReturnExpr(newChild);
            return true;
        }
        return false;
    }

    @Override
    SequenceType getResultType() {
        return returnExpr.getResultType();
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof TransformAST) {
            TransformAST o = (TransformAST) other;
            return listsMatch(copyClauses, o.copyClauses, equivalentVars)
                    && modification.matches(o.modification, equivalentVars)
                    && returnExpr.matches(o.returnExpr, equivalentVars);
        }
        return false;
    }
}
