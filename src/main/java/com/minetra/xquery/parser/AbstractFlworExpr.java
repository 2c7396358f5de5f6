/*
 * Base for FLWOR nodes whose clause variables are also carried by a VariableTupleExpr, the tuple
 * binder. When the clause list changes, onClausesChanged gathers the variables bound by every
 * clause, in clause order. It hands the same array to both this node and the binder, so the two
 * stay in step. replaceChild fills the binder and binder-clause slots itself before deferring to
 * FlworExpr, and getBoundVars reports the gathered variables as a set.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Flwor expression whose clause variables are bound through a tuple
 * binder, as used for the OrderBy and GroupBy clauses.
 */
abstract class AbstractFlworExpr
    extends FlworExpr {

    /**
     * This stays in step with the tuple binder's variables only through onClausesChanged.
     */
    private Variable[] binderVariables;
    /**
     * Must be non-null by the time onClausesChanged runs, which calls into it without a check.
     */
    private VariableTupleExpr tupleBinder;
    private AbstractFlworExpr tupleBinderClause;
    private final String[] collators;

    public AbstractFlworExpr(XQToken token, Settings.OptionNode setting,  List<AstNode> flworClauseASTs, AbstractFlworExpr tupleBinderClause, AstNode returnClause, Variable[] binderVariables, VariableTupleExpr tupleBinder, String[] collators) {
        super(token, setting, flworClauseASTs, returnClause);
        this.binderVariables = binderVariables;
        this.tupleBinderClause = tupleBinderClause;
        setTupleBinder(tupleBinder);
        this.collators = collators;
    }

    Variable[] getBinderVariables() {
        return binderVariables;
    }

    void setBinderVariables(Variable[] binderVariables) {
        this.binderVariables = binderVariables;
    }

    VariableTupleExpr getTupleBinder() {
        return tupleBinder;
    }

    void setTupleBinder(VariableTupleExpr tupleBinder) {
        this.tupleBinder = tupleBinder;
    }

    void setTupleBinderClause(AbstractFlworExpr tupleBinderClause) {
        this.tupleBinderClause = tupleBinderClause;
    }

    AbstractFlworExpr getTupleBinderClause() {
        return tupleBinderClause;
    }

    String[] getCollators() {
        return collators;
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        // The new child is cast to the slot's type, so a node of another kind fails here with a
        // ClassCastException. True is returned when either of the two own slots held oldChild.
        if (tupleBinder == oldChild) setTupleBinder((VariableTupleExpr) newChild);
        else if (tupleBinderClause == oldChild) setTupleBinderClause((AbstractFlworExpr) newChild);
        else return super.replaceChild(oldChild, newChild);
        return true;
    }

    @Override
    void onClausesChanged() {
        List<Variable> binderVars = Lists.newArrayList();

        // Example: clauses binding $a and then $b, $c give the array [$a, $b, $c]. A variable
        // bound by two clauses appears twice in the array but only once in getBoundVars.
        for (AstNode clause : getClauses()) {
            binderVars.addAll(clause.getBoundVars());
        }
        Variable[] binders = binderVars.toArray(new Variable[binderVars.size()]);
        // The node and its tuple binder share one array instance.
        binderVariables = binders;
        tupleBinder.setVariables(binders);
    }
    
    abstract boolean isStable();

    @Override
    Set<Variable> getBoundVars() {
        return Sets.newHashSet(binderVariables);
    }
}
