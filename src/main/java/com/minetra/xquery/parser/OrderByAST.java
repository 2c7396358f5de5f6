/*
 * AST node for an order by clause in a tuple-binding chain. It holds the order spec expressions, a
 * list of order flag expressions whose entries may be null, and a raw boolean flag table. It makes
 * itself the parent of every non-null child expression it stores, so that child replacement and
 * matching cover them.
 */
package com.minetra.xquery.parser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class OrderByAST extends TupleBinderClauseAST {
    private final boolean   stable;
    private final boolean[][] orderFlags;
    private List<XQueryAST> orderFlagExprs;
    private List<XQueryAST> orderSpecs;

    public OrderByAST(XQToken payload, Settings.OptionNode settings, List<XQueryAST> clauses, TupleBinderClauseAST right,
            TupleBinderAST binder, XQueryAST expr, boolean stable, List<XQueryAST> orderSpecs, boolean[][] orderFlags,
            List<XQueryAST> orderFlagExprs, Variable[] declaredVars, String[] collations) {
        super(payload, settings, clauses, right, expr, declaredVars, binder, collations);
        this.stable = stable;
        this.orderFlags = orderFlags;
        setOrderFlagExprs(orderFlagExprs);
        setOrderSpecs(orderSpecs);
    }

    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitOrderBy(this, data);
    }

    boolean isStable() {
        return stable;
    }

    void setOrderSpecs(List<XQueryAST> specs) {
        this.orderSpecs = specs;
        setParents(specs);
    }

    List<XQueryAST> getOrderSpecs() {
        // Callers get read-only views, so changes must go through the setters or replaceChild,
        // which keep the parent links right.
        return Collections.unmodifiableList(orderSpecs);
    }

    boolean[][] getOrderFlags() {
        // The array itself is handed out, so a caller's changes reach this node.
        return orderFlags; // not part of AST tree
    }

    void setOrderFlagExprs(List<XQueryAST> orderFlagExprs) {
        this.orderFlagExprs = orderFlagExprs;
        // Null entries are kept in the list to hold their place but get no parent.
        for (XQueryAST orderFlag : orderFlagExprs)
            if (orderFlag != null) // entries may be absent
                orderFlag.setParent(this);
    }

    List<XQueryAST> getOrderFlagExprs() {
        return Collections.unmodifiableList(orderFlagExprs);
    }

    /**
     * Tries the order specs first, then the flag expressions, and only then the superclass
     * children; the first list that holds oldChild wins.
     */
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        if (replace(orderSpecs, oldChild, newChild))
            return true;
        if (replace(orderFlagExprs, oldChild, newChild))
            return true;
        return super.replaceChild(oldChild, newChild);
    }

    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof OrderByAST) {
            OrderByAST o = (OrderByAST) other;
            // The &= chain does not short-circuit, so every comparison runs even after one fails;
            // deepEquals compares the flag table row by row.
            boolean res = super.matches(other, equivalentVars);
            res &= listsMatch(orderSpecs, o.orderSpecs, equivalentVars);
            res &= Arrays.deepEquals(orderFlags, o.orderFlags);
            res &= stable == o.stable;
            res &= listsMatch(orderFlagExprs, o.orderFlagExprs, equivalentVars);
            return res;
        } else
            return false;
    }
}
