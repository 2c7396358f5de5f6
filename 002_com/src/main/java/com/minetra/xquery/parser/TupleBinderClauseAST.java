package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Flwor expression whose clause variables are bound through a tuple
 * binder, as used for the OrderBy and GroupBy clauses.
 */
abstract class TupleBinderClauseAST
    extends FlworAST {

    /**
     * This stays in step with the tuple binder's variables only through refreshBinderVars.
     */
    private Variable[] binderVariables;
    private TupleBinderAST tupleBinder;
    private TupleBinderClauseAST tupleBinderClause;
    private final String[] collators;

    public TupleBinderClauseAST(XQToken ofType, Settings.Setting presv,  List<XQueryAST> flworClauseASTs, TupleBinderClauseAST tupleBinderClause, XQueryAST returnClause, Variable[] binderVariables, TupleBinderAST tupleBinder, String[] collators) {
        super(ofType, presv, flworClauseASTs, returnClause);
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

    TupleBinderAST getTupleBinder() {
        return tupleBinder;
    }

    void setTupleBinder(TupleBinderAST tupleBinder) {
        this.tupleBinder = tupleBinder;
    }

    void setTupleBinderClause(TupleBinderClauseAST tupleBinderClause) {
        this.tupleBinderClause = tupleBinderClause;
    }

    TupleBinderClauseAST getTupleBinderClause() {
        return tupleBinderClause;
    }

    String[] getCollators() {
        return collators;
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        if (tupleBinder == oldChild) setTupleBinder((TupleBinderAST) newChild);
        else if (tupleBinderClause == oldChild) setTupleBinderClause((TupleBinderClauseAST) newChild);
        else return super.replaceChild(oldChild, newChild);
        return true;
    }

    @Override
    void refreshBinderVars() {
        List<Variable> binderVars = Lists.newArrayList();

        for (XQueryAST clause : getClauses()) {
            binderVars.addAll(clause.getDefinedVariables());
        }
        Variable[] binders = binderVars.toArray(new Variable[binderVars.size()]);
        // The node and its tuple binder share one array instance.
        binderVariables = binders;
        tupleBinder.setVariables(binders);
    }
    
    abstract boolean isStable();

    @Override
    Set<Variable> getDefinedVariables() {
        return Sets.newHashSet(binderVariables);
    }
}
