package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The switch operand is the UnaryAST expression. Case clauses and a default clause are children
 * too.
 */
class TypeSwitchExpr extends SingleChildExpr {

    private List<VariableBindingExpr> clauses;
    private AstNode defaultClause;

    TypeSwitchExpr(XQToken payload, Settings.OptionNode settings, AstNode in, AstNode defaultClause, List<VariableBindingExpr> clauses) {
        super(payload, settings, in);
        setDefaultClause(defaultClause);
        setClauses(clauses);
    }

    private void setClauses(List<VariableBindingExpr> clauses) {
        this.clauses = clauses;
        adoptChildren(clauses);        
    }

    private void setDefaultClause(AstNode defaultClause) {
        this.defaultClause = defaultClause;
        // The default clause must be non-null, since it is given this node as parent.
        defaultClause.setParent(this);        
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        // Order of lookup: default clause, then case clauses, then the operand via UnaryAST.
        if (defaultClause == oldChild) {
            setDefaultClause(newChild);
            return true;
        }
        if(replaceChild(clauses, oldChild, newChild)) {
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if(other instanceof TypeSwitchExpr) {
            TypeSwitchExpr o = (TypeSwitchExpr) other;
            // Clauses are compared pairwise in order, then the default clauses.
            return equivalentLists(this.clauses, o.clauses, equivalentVars) &&
                    this.defaultClause.isEquivalent(o.defaultClause, equivalentVars);
        }
        return false;
    }

    List<VariableBindingExpr> getCases() {
        return Collections.unmodifiableList(clauses);
    }

    AstNode getDefaultCase() {
        return defaultClause;
    }
}
