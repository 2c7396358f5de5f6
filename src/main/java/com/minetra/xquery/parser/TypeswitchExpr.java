/*
 * Represents a typeswitch: an operand held by the single-child base, a list of case clauses and a
 * default expression, all parented to this node. The result type is always ITEM_STAR, and
 * replacement and equivalence walk the default, the clauses and the operand.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class TypeswitchExpr extends SingleChildExpr {
    private List<CaseClause> clauses;
    private AstNode defaultExpr;

    TypeswitchExpr(XQToken payload, Settings.OptionNode settings, AstNode in, AstNode defaultClause, List<CaseClause> clauses){
        super(payload, settings, in);
        // The default is required: setDefaultClause calls setParent on it, so a null value here
        // throws.
        setDefaultClause(defaultClause);
        setClauses(clauses);
    }

    private void setClauses(List<CaseClause> clauses){
        this.clauses = clauses;
        adoptChildren(clauses);
    }

    private void setDefaultClause(AstNode defaultClause){
        this.defaultExpr = defaultClause;
        defaultClause.setParent(this);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType(){
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        // Lookup order is default, then clauses, then the operand, and the default is matched by
        // identity.
        if(defaultExpr == oldChild){
            setDefaultClause(newChild);
            return true;
        }
        if(replaceChild(clauses, oldChild, newChild)){
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars){
        if(!(other instanceof TypeswitchExpr))
            return false;
        TypeswitchExpr o = (TypeswitchExpr)other;
        if(!equivalentLists(clauses, o.clauses, equivalentVars))
            return false;
        // Clauses must match pairwise in order before the default and the operand are compared.
        return defaultExpr.isEquivalent(o.defaultExpr, equivalentVars) && isEquivalentChild(o, equivalentVars);
    }

    List<CaseClause> getClauses(){
        return Collections.unmodifiableList(clauses);
    }

    AstNode getDefaultClause(){
        return defaultExpr;
    }
}
