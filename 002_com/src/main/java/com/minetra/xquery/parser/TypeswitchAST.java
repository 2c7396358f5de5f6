package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * typeswitch: the operand is the UnaryAST expression; the case clauses and the default clause are
 * children too.
 */
class TypeswitchAST extends UnaryAST {

    private List<CaseClauseAST> cases;
    private CaseClauseAST defaultClause;

    TypeswitchAST(XQToken token, Settings.OptionNode settings, XQueryAST in, CaseClauseAST defaultClause, List<CaseClauseAST> cases) {
        super(token, settings, in);
        setCases(cases);
        setDefaultClause(defaultClause);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitTypeswitch(this, data);
    }

    void setCases(List<CaseClauseAST> cases) {
        this.cases = cases;
        setParents(cases);
    }

    List<CaseClauseAST> getCases() {
        return Collections.unmodifiableList(cases);
    }

    void setDefaultClause(CaseClauseAST defaultClause) {
        this.defaultClause = defaultClause;
        defaultClause.setParent(this);
    }

    CaseClauseAST getDefaultClause() {
        return defaultClause;
    }

    /**
     * Order of lookup: default clause, then case clauses, then the operand via UnaryAST.
     */
    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        if (defaultClause == oldChild) {
            setDefaultClause((CaseClauseAST) newChild);
            return true;
        }
        if (replace(cases, oldChild, newChild)) {
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof TypeswitchAST) {
            TypeswitchAST o = (TypeswitchAST) other;
            return listsMatch(cases, o.cases, equivalentVars)
                    && defaultClause.matches(o.defaultClause, equivalentVars)
                    && exprMatches(o, equivalentVars);
        }
        return false;
    }
}
