package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.pathexpr.PredicateExpr;

import java.util.Map;
import java.util.Set;

class PathPredicateAST extends PathPartAST {

    private XQueryAST expr;
    private final Variable itemVariable;
    private final Variable positionVariable;
    private final Variable sizeVariable;
    private PredicateExpr.PredicateType predicateType = PredicateExpr.PredicateType.NORMAL;
    private boolean alwaysBoolean;

    /**
     * The constructor routes the expression through setExpr so that its parent link points at this
     * predicate from the start.
     */
    PathPredicateAST(XQToken payload, Settings.OptionNode settings, Variable itemVariable, Variable positionVariable, Variable sizeVariable, XQueryAST expr) {
        super(payload, settings);
        this.itemVariable = itemVariable;
        this.positionVariable = positionVariable;
        this.sizeVariable = sizeVariable;
        setExpr(expr);
        // Expressions of these two token types are marked as always boolean. Any other type starts
        // as false and can change only through setAlwaysBoolean.
        if (expr.getType() == 9 || expr.getType() == 195) {
            alwaysBoolean = true;
        }
    }

    @Override
    boolean isPredicate() {
        return true;
    }

    /**
     * @return the variable to which the node that is to be tested should be bound in the expression returned by {@link #getExpr()}.
     */
    Variable getItemVariable() {
        return itemVariable;
    }

    /**
     * @return the variable to which the position of the node that is to be tested in the resulting sequence should be bound in the
     *         expression returned by {@link #getExpr()}.
     */
    Variable getPositionVariable() {
        return positionVariable;
    }

    /**
     * @return the variable to which the size of the sequence that is to be tested should be bound in the expression returned by
     *         {@link #getExpr()}.
     */
    Variable getSizeVariable() {
        return sizeVariable;
    }

    /**
     * @return the {@link PredicateExpr.PredicateType} describing what type of predicate this is
     */
    PredicateExpr.PredicateType getPredicateType() {
        return predicateType;
    }

    /**
     * Invoked by the {@link com.minetra.xquery.parser.PathSimplifier}.
     * 
     * @param predicateType
     *            the new predicate type to use by this predicate
     */
    void setPredicateType(PredicateExpr.PredicateType predicateType) {
        this.predicateType = predicateType;
    }

    /**
     * @return true when the expression that is returned by {@link #getExpr()} returns a boolean value
     */
    boolean isAlwaysBoolean() {
        return alwaysBoolean;
    }

    /**
     * This flag is part of matches(), so changing it affects whether two predicates count as
     * equivalent.
     */
    void setAlwaysBoolean(boolean alwaysBoolean) {
        this.alwaysBoolean = alwaysBoolean;
    }

    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitPathPredicate(this, data);
    }

    /**
     * A variable passed for more than one role appears only once in the returned set.
     */
    @Override
    Set<Variable> getDefinedVariables() {
        return Sets.newHashSet(itemVariable, positionVariable, sizeVariable);
    }

    /**
     * Every replacement of the expression goes through here, so the new expression always gets
     * this node as its parent.
     */
    void setExpr(XQueryAST expr) {
        this.expr = expr;
        expr.setParent(this);
    }

    XQueryAST getExpr() {
        return expr;
    }
    
    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        // The child is compared by identity, not equals. An equal but distinct node is not
        // replaced, and false is returned.
        if (expr == oldChild) {
            setExpr(newChild);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * This is fixed to a single boolean, whatever type the wrapped expression yields.
     */
    @Override
    SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof PathPredicateAST) {
            PathPredicateAST o = (PathPredicateAST) other;
            // The three variable pairs are recorded before the expressions are compared. That way,
            // references inside expr can be matched against the other predicate's variables. The
            // pairs stay in the map even when the match fails.
            equivalentVars.put(itemVariable, o.itemVariable);
            equivalentVars.put(positionVariable, o.positionVariable);
            equivalentVars.put(sizeVariable, o.sizeVariable);
            return (predicateType == o.predicateType && alwaysBoolean == o.alwaysBoolean && expr.matches(o.expr, equivalentVars));
        } else {
            return false;
        }
    }
}
