/*
 * Conditional node with three required children: condition, then branch and else branch. Each
 * setter stores its child and makes this node the child's parent. replaceChild routes through
 * those setters so parent links stay correct after rewrites.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class IfExpr extends AstNode2 {

    private AstNode2 condition;

    private AstNode2 thenClause;

    private AstNode2 elseClause;

    IfExpr(XQToken payload, Settings.OptionNode settings, AstNode2 condition, AstNode2 thenClause, AstNode2 elseClause) {
        super(payload, settings);
        setCondition(condition);
        setThenClause(thenClause);
        setElseClause(elseClause);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) {
        return visitor.visitIf(this, data);
    }

    void setCondition(AstNode2 condition) {
        this.condition = condition;
        // A null argument fails here with NullPointerException, so all three branches must be
        // present.
        condition.setParent(this);
    }

    AstNode2 getCondition() {
        return condition;
    }

    void setThenClause(AstNode2 thenClause) {
        this.thenClause = thenClause;
        thenClause.setParent(this);
    }

    AstNode2 getThenClause() {
        return thenClause;
    }

    void setElseClause(AstNode2 elseClause) {
        this.elseClause = elseClause;
        elseClause.setParent(this);
    }

    AstNode2 getElseClause() {
        return elseClause;
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        // Slots are matched by identity in the order condition, then, else. The first match is
        // replaced and true is returned; false means the node is not a child here.
        if (condition == oldChild) {
            setCondition(newChild);
        } else if (thenClause == oldChild) {
            setThenClause(newChild);
        } else if (elseClause == oldChild) {
            setElseClause(newChild);
        } else {
            return false;
        }
        return true;
    }

    @Override
    SequenceType getResultType() {
        // combine the types of both branches
        SequenceType thenExp = thenClause.getResultType();
        SequenceType elseExp = elseClause.getResultType();
        // The condition plays no part in the result type, and the item types and occurrences of
        // the two branches are merged separately.
        thenExp = thenExp.combineItemType(elseExp.getItemType());
        thenExp = thenExp.combineOccurrence(elseExp.getOccurrence());
        return thenExp;
    }

    @Override
    boolean isEquivalentTo(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof IfExpr) {
            IfExpr o = (IfExpr) other;
            return condition.isEquivalentTo(o.condition, equivalentVars) && thenClause.isEquivalentTo(o.thenClause, equivalentVars)
                    && elseClause.isEquivalentTo(o.elseClause, equivalentVars);
        }
        return false;
    }

}
