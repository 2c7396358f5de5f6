/*
 * An order-by clause of a FLWOR expression: on top of FlworBase it stores a stable flag, the order
 * spec expressions, a boolean flag matrix and optional flag expressions. Both expression lists are
 * attached as children in the constructor and exposed only as read-only views. replaceChild
 * searches them before the base clauses, and isEquivalent compares them together with the flags.
 */
package com.minetra.xquery.parser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class OrderByExpr extends FlworBase {

    private final boolean stable;
    private List<AstNode2> orderSpecs;
    private final boolean[][] orderFlags;
    private List<AstNode2> orderFlagExprs;

    public OrderByExpr(XQToken t, Settings.OptionNode options, List<AstNode2> clauses, FlworBase lastForLet, TupleBinder tupleBinder,
            AstNode2 returnExpr, boolean stable, List<AstNode2> orderSpecs, boolean[][] orderFlags, List<AstNode2> orderFlagExprs,
            Variable[] groupByVariables, String[] collations) {
        super(t, options, clauses, lastForLet, returnExpr, groupByVariables, tupleBinder, collations);
        this.stable = stable;
        this.orderFlags = orderFlags;
        // orderFlagExprs must be non-null because its setter iterates it, though entries in it may
        // be null.
        setOrderFlagExprs(orderFlagExprs);
        setOrderSpecs(orderSpecs);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D visitDetails) {
        return visitor.visit(this, visitDetails);
    }

    boolean isStable() {
        return stable;
    }

    void setOrderSpecs(List<AstNode2> specs) {
        this.orderSpecs = specs;
        setParents(specs);
    }

    List<AstNode2> getOrderSpecs() {
        // A read-only view: edits go through setOrderSpecs or replaceChild so that parent links
        // stay correct.
        return Collections.unmodifiableList(orderSpecs);
    }

    boolean[][] getOrderFlags() {
        return orderFlags;
    }

    void setOrderFlagExprs(List<AstNode2> exprs) {
        this.orderFlagExprs = exprs;
        for (AstNode2 expr : exprs) {
            if (expr != null)
                expr.setParent(this);
        }
    }

    List<AstNode2> getOrderFlagExprs() {
        return Collections.unmodifiableList(orderFlagExprs);
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        if (replaceInList(orderSpecs, oldChild, newChild)) {
            return true;
        } else if (replaceInList(orderFlagExprs, oldChild, newChild))
            return true;
        return super.replaceChild(oldChild, newChild);
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof OrderByExpr) {
            OrderByExpr o = (OrderByExpr) other;
            // Each check uses &= rather than &&, so every list is compared and equivalentVars is
            // filled even after a mismatch; deepEquals compares the flag rows by content.
            boolean res = super.isEquivalent(other, equivalentVars);
            res &= listsEquivalent(orderSpecs, o.orderSpecs, equivalentVars);
            res &= Arrays.deepEquals(orderFlags, o.orderFlags);
            res &= stable == o.stable;
            res &= listsEquivalent(orderFlagExprs, o.orderFlagExprs, equivalentVars);
            return res;
        } else {
            return false;
        }
    }

}
