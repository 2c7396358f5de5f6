/*
 * Typeswitch node whose single child is the operand being tested, with case clauses and a default
 * clause each held as a variable-binding expression. Setters adopt new clauses as children.
 * replaceChild tries the default, then the case list, then the operand. Equivalence compares the
 * cases, the default and the operand, in that order.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Typeswitch expression with its case clauses and default clause.
 */
class TypeSwitchExpr
    extends SingleChildExpr {

    private List<VariableBindingExpr> cases;
    private VariableBindingExpr defaultClause;

    TypeSwitchExpr(XQToken token, Settings.OptionNode setting, AstNode in, VariableBindingExpr defaultClause, List<VariableBindingExpr> cases) {
        super(token, setting, in);
        setCases(cases);
        // Cases are adopted before the default is set. The default may be null here, since
        // setDefaultClause then skips the parent link.
        setDefaultClause(defaultClause);
    }

    @Override
    public <R,D> R accept(ExprVisitor<R,D> visitor, D data) {
        return visitor.visit(this, data);
    }

    void setCases(List<VariableBindingExpr> cases) {
        this.cases = cases;
        adoptChildren(cases);
    }

    List<VariableBindingExpr> getCases() {
        return Collections.unmodifiableList(cases);
    }

    void setDefaultClause(VariableBindingExpr defaultClause) {
        this.defaultClause = defaultClause;
        if (defaultClause != null)
            defaultClause.setParent(this);
    }

    VariableBindingExpr getDefaultCase() {
        return defaultClause;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        // The replacement for the default is cast to VariableBindingExpr, so any other node type
        // throws ClassCastException. True is returned when the default or a case was replaced;
        // otherwise the operand check decides.
        if (defaultClause == oldChild) setDefaultClause((VariableBindingExpr)newChild);
        else if (replaceChild(cases, oldChild, newChild)) {}
        else return super.replaceChild(oldChild, newChild);
        return true;
    }

    @Override
    SequenceType getResultType() {
        // Typed as any item sequence, whatever the branches yield.
        return SequenceType.ITEM_STAR;
    }    
    
    @Override
    boolean isEquivalent(AstNode other, Map<Variable,Variable> equivalentVars) {
        if (other instanceof TypeSwitchExpr) {
            // The case list, the default clause and the operand are compared. defaultClause must
            // not be null here.
            TypeSwitchExpr o = (TypeSwitchExpr) other;
            return equivalentLists(cases, o.cases, equivalentVars)
                    && defaultClause.isEquivalent(o.defaultClause, equivalentVars)
                    && isEquivalentChild(o, equivalentVars);  
        }
        return false;
    }

}
