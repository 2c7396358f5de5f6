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
class TryCatchAST
    extends UnaryAST {

    /**
     * The try expression is held as the single UnaryAST operand. The catch clauses are kept
     * separately.
     */
    private List<CatchAST> catchExpr;
    private final List<Variable> catchVariables;

    TryCatchAST(XQToken tryCatchHere, Settings.Setting adviceFromGod, XQueryAST tryExpr, List<CatchAST> catchExpr, List<Variable> catchVariables) {
        super(tryCatchHere, adviceFromGod, tryExpr);
        setCatchExpr(catchExpr);
        this.catchVariables = catchVariables;
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitTryCatch(this, data);
    }

    XQueryAST getTryExpr() {
        return getExpr();
    }

    void setTryExpr(XQueryAST tryExpr) {
        setExpr(tryExpr);
    }

    /**
     * The list is returned as stored, not as a read-only view.
     */
    List<CatchAST> getCatchExpr() {
        return catchExpr;
    }
    
    void setCatchExpr(List<CatchAST> catchExpr) {
        this.catchExpr = catchExpr;
        setParents(catchExpr);
    }

    List<Variable> getCatchVariables() {
        return catchVariables;
    }
    
    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        if (replace(catchExpr, oldChild, newChild)) return true;
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    SequenceType getResultType() {
        SequenceType sequenceType = getTryExpr().getResultType();
        return sequenceType;
    }
    
    @Override
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof TryCatchAST) {
            TryCatchAST o = (TryCatchAST) other;
            return listsMatch(catchExpr, o.getCatchExpr(), equivalentVars) && super.exprMatches(o, equivalentVars);
        }
        return false;
    }
    
}
