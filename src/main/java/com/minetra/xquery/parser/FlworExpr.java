/*
 * FLWOR AST node that keeps a mutable, ordered list of clause nodes and one return expression, and
 * parents both to itself. The mutators that add, replace or remove clauses reparent any new node
 * and then call onClausesChanged, an empty hook here that subclasses can override; moveClause
 * neither reparents nor calls it. getClauses returns a read-only view, but getClause and
 * clauseIterator reach the live list, so removing through the iterator changes the clauses
 * directly. Equivalence compares the clause lists and then the return expressions under one shared
 * variable mapping.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class FlworExpr extends AstNode {

    private List<AstNode> clauses;
    private AstNode returnExpr;

    FlworExpr(XQToken token, Settings.OptionNode setting, List<AstNode> flworClauseASTs, AstNode returnClause) {
        super(token, setting);
        // The caller's list is kept by reference, so later edits through this node also change
        // that list.
        this.clauses = flworClauseASTs;
        adoptChildren(clauses);
        // A null return clause is allowed here, but getResultType and isEquivalent dereference it,
        // so it must be set before they run.
        if (returnClause != null)
            setReturnClause(returnClause);
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    void setClauses(ArrayList<AstNode> clauses) {
        assert clauses.size() > 0;
        this.clauses = clauses;
        adoptChildren(clauses);
        onClausesChanged();
    }

    List<AstNode> getClauses() {
        return Collections.unmodifiableList(clauses);
    }

    AstNode getClause(int index) {
        return clauses.get(index);
    }

    void setReturnClause(AstNode returnClause) {
        returnExpr = returnClause;
        returnClause.setParent(this);
    }

    AstNode getReturnClause() {
        return returnExpr;
    }

    void insertClauseBefore(AstNode newClause, AstNode reference) {
        // The reference must be a current clause; otherwise indexOf gives -1 and add throws
        // IndexOutOfBoundsException.
        int index = clauses.indexOf(reference);
        clauses.add(index, newClause);
        newClause.setParent(this);
        onClausesChanged();
    }
    
    void addClauses(List<AstNode> list) {
        for (AstNode clause : list) {
            clauses.add(clause);
            clause.setParent(this);
        }
        onClausesChanged();
    }

    void moveClause(int from, int to) {
        // Only backward moves are allowed: from 3 to 1 turns [a,b,c,d] into [a,d,b,c].
        assert from > to;
        clauses.add(to, clauses.remove(from));
    }
    
    Iterator<AstNode> clauseIterator() {
        return clauses.iterator();
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        if (returnExpr == oldChild) {
            setReturnClause(newChild);
            return true;
        }
        if (replaceChild(clauses, oldChild, newChild)) {
            onClausesChanged();
            return true;
        }
        return false;
    }

    /**
     * Removes the clauses from index {@code from} (inclusive) to index {@code to} (exclusive).
     *
     * @param from from
     * @param to   to
     */
    void removeClauses(int from, int to) {
        // The same index is removed each time because later elements shift down: from 1 to 3 on
        // [a,b,c,d] removes b, then c, leaving [a,d].
        for (int i = from; i < to; i++) {
            clauses.remove(from);
        }
        onClausesChanged();
    }

    void onClausesChanged() {
    }

    @Override
    SequenceType getResultType() {
        return returnExpr.getResultType().withCardinality((short) 1);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof FlworExpr) {
            FlworExpr o = (FlworExpr) other;
            return equivalentLists(clauses, o.clauses, equivalentVars)
                    && returnExpr.isEquivalent(o.returnExpr, equivalentVars);
        }
        return false;
    }

}
