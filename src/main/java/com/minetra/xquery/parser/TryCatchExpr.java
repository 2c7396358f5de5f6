/*
 * Keeps the try expression as the single inherited child, plus a list of catch clauses adopted as
 * further children and a list of catch variables that is stored but not adopted. replaceChild
 * looks in the catch clauses before passing the request to the superclass, and the static type
 * comes from the try expression alone.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

/**
 * Try-catch expression, e.g.
 *    try { expr1 } catch * { expr2 }
 * with the nested expressions 'expr1' (the try expression) and
 * 'expr2' (a catch clause).
 */
class TryCatchExpr
    extends SingleChildExpr {

    private List<NameTestListExpr> catchExpr;
    private final List<Variable> catchVariables;

    TryCatchExpr(XQToken token, Settings.OptionNode setting, AstNode tryExpr, List<NameTestListExpr> catchExpr, List<Variable> catchVariables) {
        super(token, setting, tryExpr);
        setCatchExpr(catchExpr);
        this.catchVariables = catchVariables;
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    AstNode getTryExpr() {
        return getChild();
    }

    void setTryExpr(AstNode tryExpr) {
        setChild(tryExpr);
    }

    /**
     * Returns the stored list itself, so changes a caller makes alter this node's clauses.
     */
    List<NameTestListExpr> getCatchClauses() {
        return catchExpr;
    }
    
    void setCatchExpr(List<NameTestListExpr> catchExpr) {
        this.catchExpr = catchExpr;
        adoptChildren(catchExpr);
    }

    List<Variable> getCatchVariables() {
        return catchVariables;
    }
    
    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        if (replaceChild(catchExpr, oldChild, newChild)) return true;
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    SequenceType getResultType() {
        return getTryExpr().getResultType();
    }
    
    @Override
    boolean isEquivalent(AstNode other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof TryCatchExpr) {
            TryCatchExpr o = (TryCatchExpr) other;
            // Equivalence compares the catch clauses and the try child; the catch variables take
            // no part in it.
            return equivalentLists(catchExpr, o.getCatchClauses(), equivalentVars) && isEquivalentChild(o, equivalentVars);
        }
        return false;
    }
    
}
