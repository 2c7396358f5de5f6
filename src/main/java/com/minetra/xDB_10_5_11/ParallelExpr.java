/*
 * Runs a function argument over a sequence in parallel and hands the results back as one sequence.
 * Every item is accepted, and the items are split into SubQueryJob instances queued in
 * getSubResults. startFirstResult takes the first job's buffer, and nextResult drains the buffers
 * one after another, so results keep job order. startFirstResult must run before nextResult, which
 * otherwise sees a null buffer and ends at once. Each FunctionSubResult evaluates the function
 * expression lazily in its own session, and subclasses decide how each item is applied.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

/**
 * Parallel application of a function argument to the items of a sequence. The items are split
 * into batches, each batch runs in a cloned session with the function evaluated again there, and
 * the results come back in input order, batch after batch.
 */
abstract class ParallelExpr extends ParallelExpr2 {
    private final XQueryExpr functionExpr;
    private final String functionExprStr;
    /**
     * This is the buffer being drained now. It stays null before the first result and when there
     * were no jobs. It becomes null again after the last job runs dry, and from then on nextResult
     * always returns null.
     */
    private ResultBuffer buffer;

    ParallelExpr(final ExprInfo exprInfo, final XQueryExpr[] expressions, final QueryContext2 context, final Iterator<? extends XQueryValue> values, final boolean ordered, final PrintWriter queryPlanDebug, final XQueryExpr functionExpr, final String functionExprStr, final QName executorType) {
        super(exprInfo, expressions, context, values, ordered, executorType, queryPlanDebug);
        this.functionExpr = functionExpr;
        this.functionExprStr = functionExprStr;
    }

    @Override
    protected boolean acceptsValue(final XQueryValue next) {
        // Every item of the sequence is an argument of the function.
        return true;
    }

    @Override
    public int getFlags() {
        // Function results have no known order, distinctness or kind, as in the serial iterator.
        return 0;
    }

    @Override
    protected void startFirstResult() {
        // Only the head job is removed here. Later jobs stay queued so that nextResult can poll
        // them in order.
        final Queue<SubQueryJob> subResults = getSubResults();
        if (!subResults.isEmpty()) {
            buffer = subResults.remove().getResultBuffer();
        }
    }

    @Override
    protected XQueryValue nextResult() {
        if (buffer == null) {
            return null;
        }
        KeyedValue value;
        try {
            // An exhausted buffer moves on to the next job's buffer, so the input order is kept.
            while ((value = buffer.take()) == null) {
                final SubQueryJob next = getSubResults().poll();
                if (next == null) {
                    buffer = null;
                    return null;
                }
                buffer = next.getResultBuffer();
            }
        } catch (final InterruptedException e) {
            return null;
        }
        return value.getValue();
    }

    /**
     * A batch of items; subclasses build the call for the current item.
     */
    protected abstract class FunctionSubResult extends SubQueryJob {
        /**
         * The function item is cached per job, so the function expression is evaluated at most
         * once in each job's session.
         */
        private FunctionItem functionResult;

        protected FunctionSubResult(final List<XQueryValue> subValues, final Executor executor, final int maxQueueSize, final int numSubResult) {
            super(subValues, executor, maxQueueSize, numSubResult);
        }

        /**
         * The function argument, evaluated once in this job's session (the caller has checked it
         * in the parent session).
         */
        protected FunctionItem getFunctionResult() {
            if (functionResult == null) {
                // Only the first item of the evaluated function expression is used. Its asFunction
                // result is cast to FunctionItem.
                final XQueryValue value = functionExpr.evaluate(getSessionInfo().getContext(), true).nextItem();
                functionResult = (FunctionItem) value.asFunction();
            }
            return functionResult;
        }

        @Override
        protected String getExprText() {
            return functionExprStr;
        }

        @Override
        protected void consume(final XQueryValue val) {
        }

        @Override
        protected Object getKey() {
            return null;
        }
    }
}
