package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Typeswitch expression with its case clauses and default clause.
 */
class TypeswitchAST
    extends UnaryAST {

    private List<CaseClauseAST> cases;
    private CaseClauseAST defaultClause;

    TypeswitchAST(XQToken ofType, Settings.Setting presv, XQueryAST in, CaseClauseAST defaultClause, List<CaseClauseAST> cases) {
        super(ofType, presv, in);
        setCases(cases);
        setDefaultClause(defaultClause);
    }

    @Override
    public <R,D> R accept(ASTVisitor<R,D> visitor, D data) {
        return visitor.visitTypeswitch(this, data);
    }

    void setCases(List<CaseClauseAST> cases) {
        // Each case clause gets this node as its parent.
        this.cases = cases;
        setParents(cases);
    }

    /**
     * Callers get a read-only view of the case clauses.
     */
    List<CaseClauseAST> getCases() {
        return Collections.unmodifiableList(cases);
    }

    void setDefaultClause(CaseClauseAST defaultClause) {
        this.defaultClause = defaultClause;
    }

    CaseClauseAST getDefaultClause() {
        return defaultClause;
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        if (defaultClause == oldChild) setDefaultClause((CaseClauseAST)newChild);
        else if (replace(cases, oldChild, newChild)) {}
        else return super.replaceChild(oldChild, newChild);
        return true;
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }    
    
    @Override
    boolean matches(XQueryAST other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof TypeswitchAST) {
            // The case list and the default clause are compared. defaultClause must not be null
            // here.
            TypeswitchAST o = (TypeswitchAST) other;
            return listsMatch(cases, o.cases, equivalentVars)
                    && defaultClause.matches(o.defaultClause, equivalentVars);  
        }
        return false;
    }

}
