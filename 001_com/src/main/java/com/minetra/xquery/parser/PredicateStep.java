/*
 * A filter step in a path: it owns one predicate expression and three variables for the context
 * item, position and size that the expression may refer to. The predicate type starts as NORMAL
 * and can be narrowed by later passes such as PredicateOptimizer. alwaysBoolean starts true for
 * two expression types and can be set later. Child replacement and equivalence both act on the
 * single expression.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.pathexpr.PredicateExpr;

import java.util.Map;
import java.util.Set;

class PredicateStep extends PathStep2 {

    private final Variable itemVariable;
    private final Variable positionVariable;
    private final Variable sizeVariable;
    private PredicateExpr.PredicateType predicateType = PredicateExpr.PredicateType.NORMAL;
    private AstNode2 expr;
    private boolean alwaysBoolean;

    PredicateStep(XQToken t, Settings.OptionNode options, Variable contextItem, Variable position, Variable size, AstNode2 expr) {
        super(t, options);
        this.itemVariable = contextItem;
        this.positionVariable = position;
        this.sizeVariable = size;
        setExpr(expr);
        // Only the expression's token type decides the initial flag; any other type leaves it
        // false until setAlwaysBoolean is called.
        if (expr.getType() == 9 || expr.getType() == 195) {
            alwaysBoolean = true;
        }
    }

    @Override
    boolean isPredicate() {
        return true;
    }

    Variable getItemVariable() {
        return itemVariable;
    }

    Variable getPositionVariable() {
        return positionVariable;
    }

    Variable getSizeVariable() {
        return sizeVariable;
    }

    PredicateExpr.PredicateType getPredicateType() {
        return predicateType;
    }

    void setPredicateType(PredicateExpr.PredicateType t) {
        this.predicateType = t;
    }

    boolean isAlwaysBoolean() {
        return alwaysBoolean;
    }

    void setAlwaysBoolean(boolean alwaysBoolean) {
        this.alwaysBoolean = alwaysBoolean;
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D visitDetails) {
        return visitor.visit(this, visitDetails);
    }

    @Override
    Set<Variable> getBoundVariables() {
        // A new set is built on each call, so callers may change it without affecting this node.
        return Sets.newHashSet(itemVariable, positionVariable, sizeVariable);
    }

    void setExpr(AstNode2 expr) {
        // Setting the parent keeps the tree links consistent when the expression is replaced.
        this.expr = expr;
        expr.setParent(this);
    }

    AstNode2 getExpr() {
        return expr;
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        if (expr == oldChild) {
            setExpr(newChild);
            return true;
        } else {
            return false;
        }
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof PredicateStep) {
            PredicateStep o = (PredicateStep) other;
            // The three variable pairs are recorded before comparing expr, so references inside it
            // to one side's variables can be matched with the other's; these entries stay in the
            // map even when the result is false.
            equivalentVars.put(itemVariable, o.itemVariable);
            equivalentVars.put(positionVariable, o.positionVariable);
            equivalentVars.put(sizeVariable, o.sizeVariable);
            return predicateType == o.predicateType && alwaysBoolean == o.alwaysBoolean && expr.isEquivalent(o.expr, equivalentVars);
        } else {
            return false;
        }
    }

}
