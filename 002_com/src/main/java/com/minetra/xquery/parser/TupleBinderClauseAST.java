package com.minetra.xquery.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * FLWOR part whose clause variables are bound through a tuple binder, as used for the order by and
 * group by clauses.
 */
abstract class TupleBinderClauseAST extends FlworAST {

    /**
     * Kept in step with the tuple binder's variables only through refreshBinderVars.
     */
    private Variable[] binderVariables;
    private TupleBinderAST tupleBinder;
    private TupleBinderClauseAST tupleBinderClause;
    private final String[] collators;

    TupleBinderClauseAST(XQToken token, Settings.OptionNode settings, List<XQueryAST> clauses, TupleBinderClauseAST tupleBinderClause,
            XQueryAST returnClause, Variable[] binderVariables, TupleBinderAST tupleBinder, String[] collators) {
        super(token, settings, clauses, returnClause);
        this.binderVariables = binderVariables;
        setTupleBinderClause(tupleBinderClause);
        setTupleBinder(tupleBinder);
        this.collators = collators;
    }

    Variable[] getBinderVariables() {
        return binderVariables;
    }

    TupleBinderAST getTupleBinder() {
        return tupleBinder;
    }

    void setTupleBinder(TupleBinderAST tupleBinder) {
        this.tupleBinder = tupleBinder;
        if (tupleBinder != null) {
            tupleBinder.setParent(this);
        }
    }

    TupleBinderClauseAST getTupleBinderClause() {
        return tupleBinderClause;
    }

    void setTupleBinderClause(TupleBinderClauseAST tupleBinderClause) {
        this.tupleBinderClause = tupleBinderClause;
        if (tupleBinderClause != null) {
            tupleBinderClause.setParent(this);
        }
    }

    String[] getCollators() {
        return collators;
    }

    abstract boolean isStable();

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild) {
        if (tupleBinder == oldChild) {
            setTupleBinder((TupleBinderAST) newChild);
            return true;
        }
        if (tupleBinderClause == oldChild) {
            setTupleBinderClause((TupleBinderClauseAST) newChild);
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    /**
     * The binder variables become those the clauses define; the node and its tuple binder share
     * one array.
     */
    @Override
    void refreshBinderVars() {
        List<Variable> binderVars = Lists.newArrayList();
        for (XQueryAST clause : getClauses()) {
            binderVars.addAll(clause.getDefinedVariables());
        }
        Variable[] binders = binderVars.toArray(new Variable[binderVars.size()]);
        binderVariables = binders;
        tupleBinder.setVariables(binders);
    }

    @Override
    Set<Variable> getDefinedVariables() {
        return Sets.newHashSet(binderVariables);
    }
}
