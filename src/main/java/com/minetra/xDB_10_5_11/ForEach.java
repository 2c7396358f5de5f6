/*
 * Implements for-each: a one-parameter function is applied to each item of the input. evaluate
 * resolves the function from the second argument and then takes one of two paths. When
 * isParallelEnabled holds for the fn:for-each executor, it returns a ParallelForEach, which hands
 * lists of input values to sub-jobs that build the calls in their own session context. Otherwise
 * it returns the lazy ForEachIterator, which calls the function on one item at a time and streams
 * each call's results before moving on.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultIterator;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleValueExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.FunctionCallSequence;
import com.minetra.xquery.parser.Settings;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

public class ForEach extends HigherOrderFunction
{
    public ForEach() {
        super(2, 1);
    }

    @Override
    public ResultSequence evaluate(final ExprInfo info, final QueryContext2 context, final boolean ordered, final XQueryExpr[] args) {
        final XQueryExpr functionExpr = args[1];
        // The function is resolved on both paths, so the argument count and the function's arity
        // are checked before the path is chosen; the parallel path then passes on the raw
        // expression and the function's text.
        final FunctionItem function = this.resolveFunctionArgument(info, context, args, 1);
        // The executor is looked up under the fn:for-each name, and the same name is handed to the
        // parallel expression.
        final QName executorType = new QName("http://www.w3.org/2005/xpath-functions", "for-each", "fn");
        if (this.isParallelEnabled(info, context, executorType)) {
            // The debug writer may be null, in which case nothing is logged.
            final PrintWriter queryPlanDebug = info.getSettings().getDebugWriter(context, Settings.Type.QUERYPLAN_DEBUG);
            if (queryPlanDebug != null) {
                queryPlanDebug.println("Parallelizing evaluation function " + executorType);
            }
            // The input is evaluated here and wrapped as an iterator of values for the parallel
            // expression to consume.
            return new ParallelForEach(info, args, context, new ResultIterator(args[0].evaluate(context, ordered)), ordered, queryPlanDebug, functionExpr, function.toString(), executorType);
        }
        return new ForEachIterator(info, context, ordered, function, args[0]);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        final SequenceType[] functionSignature = { SequenceType.ITEM_ONE };
        final SequenceType functionType = SequenceType.functionType(functionSignature, SequenceType.ITEM_STAR, (short)0);
        return new SequenceType[] { SequenceType.ITEM_STAR, functionType };
    }

    private static class ForEachIterator extends ResultSequence
    {
        private final ResultSequence input;
        /**
         * Holds the call result for the most recent input item; it is null until the first item is
         * read.
         */
        private ResultSequence current;
        private final FunctionItem function;
        private final boolean ordered;
        private boolean atEnd;

        public ForEachIterator(final ExprInfo info, final QueryContext2 context, final boolean ordered, final FunctionItem function, final XQueryExpr argsExpr) {
            super(info, context);
            this.function = function;
            this.ordered = ordered;
            this.input = argsExpr.evaluate(context, ordered);
        }

        @Override
        public XQueryValue nextItem() {
            // The current call result is drained before the next input item is pulled, so the
            // output keeps input order; e.g. a function returning ($x, $x) on input (1,2) gives
            // (1,1,2,2).
            while (!this.atEnd) {
                if (this.current != null) {
                    final XQueryValue value = this.current.nextItem();
                    if (value != null) {
                        return value;
                    }
                }
                // A call with an empty result moves on to the next item through the loop.
                final XQueryValue argValue = this.input.nextItem();
                if (argValue != null) {
                    final XQueryExpr valueExpr = new SingleValueExpr(this.getExprInfo(), argValue);
                    this.current = new FunctionCallSequence(this.getExprInfo(), this.context, new XQueryExpr[] { valueExpr }, this.function, this.ordered, false);
                    continue;
                }
                // Set only once the input is exhausted; later calls return null at once.
                this.atEnd = true;
            }
            return null;
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }

    /**
     * Parallel form, whose sub-result jobs each receive a list of input values and evaluate the
     * function on them.
     */
    static class ParallelForEach extends ParallelExpr
    {
        ParallelForEach(final ExprInfo exprInfo, final XQueryExpr[] expressions, final QueryContext2 context, final Iterator<? extends XQueryValue> values, final boolean ordered, final PrintWriter queryPlanDebug, final XQueryExpr functionExpr, final String functionExprStr, final QName executorType) {
            super(exprInfo, expressions, context, values, ordered, queryPlanDebug, functionExpr, functionExprStr, executorType);
        }

        @Override
        protected ParallelExpr2.SubQueryJob createSubResult(final List<XQueryValue> subValues, final Executor exec, final int maxQueueSize, final boolean count, final int numSubResult) {
            // The anonymous FunctionSubResult builds, from the value and function it supplies, the
            // same single-argument call that the sequential path builds.
            return new FunctionSubResult(subValues, exec, maxQueueSize, numSubResult) {
                @Override
                protected ResultSequence createExpression() {
                    final XQueryValue importedValue = this.getResultValue();
                    final FunctionItem importedFunction = this.getFunctionResult();
                    final XQueryExpr valueExpr = new SingleValueExpr(ParallelForEach.this.getExprInfo(), importedValue);
                    // The call runs in the job's own session context rather than in the context
                    // passed to evaluate.
                    return new FunctionCallSequence(ParallelForEach.this.getExprInfo(), this.getSessionInfo().getContext(), new XQueryExpr[] { valueExpr }, importedFunction, ParallelForEach.this.isOrdered(), false);
                }
            };
        }
    }
}
