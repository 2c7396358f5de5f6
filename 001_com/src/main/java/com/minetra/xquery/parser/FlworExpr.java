/*
 * Holds a FLWOR node as a mutable, ordered list of clause nodes plus one return clause, and calls
 * setParent or adoptChildren on the children it takes. FlworOptimizer rewrites it in place:
 * addClauses and setReturnClause absorb a nested FLWOR, removeClauses and moveClause drop and
 * reorder clauses, and the live clauseIterator deletes merged where clauses.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A FLWOR expression: a list of clauses followed by a return clause.
 */
class FlworExpr extends AstNode2 {
    private List<AstNode2> clauses;
    private AstNode2 returnClause;

    FlworExpr(XQToken p,
              Settings.OptionNode s,
              List<AstNode2> cs,
              AstNode2 ret) {
        super(p, s);
        clauses = cs;
        adoptChildren(clauses);

        if (ret != null)
            setReturnClause(ret);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D data) { return visitor.visitFlwor(this, data); }

    void setClauses(ArrayList<AstNode2> cs) {
        assert(cs.size()>0);
        clauses = cs;
        adoptChildren(clauses);
        onClausesChanged();
    }

    List<AstNode2> getClauses() {
        return Collections.unmodifiableList(clauses);
    }

    AstNode2 getClause(int i) {
        return clauses.get(i);
    }

    void setReturnClause(AstNode2 ret) {
        returnClause = ret;
        returnClause.setParent(this);
    }

    AstNode2 getReturnClause() {
        return returnClause;
    }


    void insertClauseBefore(AstNode2 clause, AstNode2 referenceClause) {
        // referenceClause must be in the list: indexOf returns -1 otherwise, and add then throws
        // IndexOutOfBoundsException.
        int i = clauses.indexOf(referenceClause);
        clauses.add(i, clause);
        clause.setParent(this);
        onClausesChanged();
    }

    void addClauses(List<AstNode2> list) {
        for(AstNode2 clause : list) {
            clauses.add(clause);
            clause.setParent(this);
        }
        onClausesChanged();
    }

    void moveClause(int from, int to) {
        // Example: moveClause(3, 1) on [A, B, C, D] removes D, then inserts it at index 1, giving
        // [A, D, B, C]; because from exceeds to, the removal does not shift the target index.
        assert(from>to);
        clauses.add(to, clauses.remove(from));
    }

    Iterator<AstNode2> clauseIterator() {
        return clauses.iterator();
    }

    @Override
    boolean replaceChild(AstNode2 oldAst, AstNode2 newAst) {
        if (returnClause == oldAst) {
            setReturnClause(newAst);
            return true;
        }
        if (replaceInList(clauses, oldAst, newAst)) {
            onClausesChanged();
            return true;
        }
        return false;
    }

    void removeClauses(int i, int i1) {
        // Deletes index i repeatedly because each removal shifts the next clause down;
        // removeClauses(1, 3) on [A, B, C, D] deletes B then C, leaving [A, D].
        for(int j=i; j<i1; j++)
            clauses.remove(i);
        onClausesChanged();
    }

    /** Called after the list of clauses has changed. */
    void onClausesChanged() {

    }

    @Override
    SequenceType getResultType() {
        return returnClause.getResultType().withOccurrence((short) 1);
    }


    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof FlworExpr) {
            FlworExpr o = (FlworExpr)other;
            // Clauses are compared first, so the variable pairs that ForClause.isEquivalent
            // records are already in the map when the return clause is compared.
            return (areEquivalent(clauses, o.clauses, equivalentVars) &&
                    returnClause.isEquivalent(o.returnClause, equivalentVars));
        }
        return false;
    }
}
