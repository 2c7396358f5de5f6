package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

/**
 * try { expr } catch ... { expr }: the try expression is the UnaryAST operand, the catch clauses
 * are kept beside it.
 */
class TryCatchAST extends UnaryAST {

    private List<CatchAST> catchExpr;
    private final List<Variable> catchVariables;

    TryCatchAST(XQToken token, Settings.OptionNode settings, XQueryAST tryExpr, List<CatchAST> catchExpr, List<Variable> catchVariables) {
        super(token, settings, tryExpr);
        setCatchExpr(catchExpr);
        this.catchVariables = catchVariables;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitTryCatch(this, data);
    }

    void setCatchExpr(List<CatchAST> catchExpr) {
        this.catchExpr = catchExpr;
        setParents(catchExpr);
    }

    /**
     * The list is returned as stored, not as a read-only view.
     */
    List<CatchAST> getCatchExpr() {
        return catchExpr;
    }

    /**
     * The variables bound in the catch clauses; the list is returned as stored, so callers may
     * remove the unused ones.
     */
    List<Variable> getCatchVariables() {
        return catchVariables;
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        if (replace(catchExpr, oldChild, newChild)) {
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    SequenceType getResultType() {
        return getExpr().getResultType();
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof TryCatchAST) {
            TryCatchAST o = (TryCatchAST) other;
            return listsMatch(catchExpr, o.catchExpr, equivalentVars) && exprMatches(o, equivalentVars);
        }
        return false;
    }
}
