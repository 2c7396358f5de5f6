/*
 * Holds a conditional expression as three subtrees, each made a child of this node through its
 * setter, both at construction and when replaceChild swaps one out. The result type combines the
 * types of the then and else branches. Structural matching requires all three subtrees to match
 * pairwise.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class IfThenElseAST extends XQueryAST {
    private XQueryAST condition;
    private XQueryAST thenClause;
    private XQueryAST elseClause;

    IfThenElseAST(XQToken token, Settings.OptionNode settings, XQueryAST condition, XQueryAST thenClause, XQueryAST elseClause) {
        super(token, settings);
        setCondition(condition);
        setThenClause(thenClause);
        setElseClause(elseClause);
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitIfThenElse(this, data);
    }

    void setCondition(XQueryAST condition) {
        this.condition = condition;
        // setParent is called on the argument directly, so a null condition fails here; both
        // branch setters behave the same way.
        condition.setParent(this);
    }

    XQueryAST getCondition() {
        return condition;
    }

    void setThenClause(XQueryAST thenClause) {
        this.thenClause = thenClause;
        thenClause.setParent(this);
    }

    XQueryAST getThenClause() {
        return thenClause;
    }

    void setElseClause(XQueryAST elseClause) {
        this.elseClause = elseClause;
        elseClause.setParent(this);
    }

    XQueryAST getElseClause() {
        return elseClause;
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        // Uses identity comparison in the order condition, then, else, and replaces only the first
        // field that is oldChild; if none is, it returns false and the node is left unchanged.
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
        SequenceType thenExp = thenClause.getResultType();
        SequenceType elseExp = elseClause.getResultType();
        // Starts from the then type, applies the else branch's schema type through withSchemaType,
        // and then merges in the else cardinality.
        thenExp = thenExp.withSchemaType(elseExp.getSchemaType());
        thenExp = thenExp.withCardinalityMerged(elseExp.getCardinality());
        return thenExp;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof IfThenElseAST) {
            IfThenElseAST o = (IfThenElseAST) other;
            // Stops at the first mismatch, so variable pairings in the later subtrees are not
            // recorded.
            return condition.matches(o.condition, equivalentVars) &&
                    thenClause.matches(o.thenClause, equivalentVars) &&
                    elseClause.matches(o.elseClause, equivalentVars);
        }
        return false;
    }

}
