/*
 * Wraps an XQuery expression so that evaluating it records execution statistics, while the type,
 * size estimate, element name and description are delegated to the wrapped operand. open returns
 * an iterator that charges the operand's open as one call and times every value fetch, counting
 * the fetches that produced an item. The statistics record is looked up from the static context
 * for the operand. Sequences derived by skip or slice share the original iterator's statistics, so
 * their work adds to the same counters.
 */
package com.minetra.xDB_10_5_13;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.ExprContext;

/**
 * A Statistics Expression which keeps execution statistics for any given Expression.
 */
public class StatisticsExpr extends UnaryExpr {

    public StatisticsExpr(XQueryExpr e1) {
        super(e1.getExprInfo(), e1);
    }

    @Override
    public ResultSequence open(ExprContext context, boolean ordered) {
        return new StatisticsIterator(this.exprInfo, context, ordered);
    }

    private final class StatisticsIterator extends ResultSequence {
        private final ExecutionStatistics statistics;
        private final ResultSequence inner;

        public StatisticsIterator(ExprInfo info, ExprContext context, boolean ordered) {
            super(info, context);
            this.statistics = context.getStaticContext()
                    .getStatistics(operand);
            // Only the open counts as a call, so the call count records how often the operand was
            // opened, not how many values were fetched.
            ExecutionStatistics.TimingState state = statistics.beginCall();
            inner = operand.open(context, ordered);
            statistics.endCall(state);
        }

        /**
         * Used for skip and slice results: it reuses the original statistics without counting
         * another call, so reads from the derived sequence add to the same totals.
         */
        public StatisticsIterator(StatisticsIterator original, ResultSequence inner) {
            super(original.getInfo(), original.context);
            this.statistics = original.statistics;
            this.inner = inner;
        }

        @Override
        public ItemValue nextValue() {
            // Time and pages read are added on every fetch, but values grows only when an item is
            // returned. The final null fetch at the end of the sequence still adds time.
            ExecutionStatistics.TimingState state = statistics.beginTimer();
            ItemValue value = inner.nextValue();
            statistics.endCallWithResult(state, value != null);
            return value;
        }

        @Override
        public ItemValue getNthValue(long n) {
            ExecutionStatistics.TimingState state = statistics.beginTimer();
            ItemValue value = inner.getNthValue(n);
            statistics.endCallWithResult(state, value != null);
            return value;
        }

        @Override
        public ResultSequence skip(long start) {
            return new StatisticsIterator(this, inner.skip(start));
        }

        @Override
        public ResultSequence slice(long start, long length) {
            return new StatisticsIterator(this, inner.slice(start, length));
        }

        @Override
        public Iterable<? extends ItemValue> getAllValues() {
            ExecutionStatistics.TimingState state = statistics.beginTimer();
            Iterable<? extends ItemValue> libraryValue = inner.getAllValues();
            // Passing false adds time and pages but no values, and the caller's later iteration
            // over the returned values is not timed.
            statistics.endCallWithResult(state, false);
            return libraryValue;
        }

        @Override
        public int getQueryResultSizeEstimation() {
            // Size estimation, counting and the single-value check bypass the statistics entirely.
            return inner.getQueryResultSizeEstimation();
        }

        @Override
        public int countValues() {
            return inner.countValues();
        }

        @Override
        public boolean isSingleValue() {
            return inner.isSingleValue();
        }

    }

    @Override
    public SequenceType getSequenceType() {
        // The static properties are the operand's, so the wrapper reports the same type, size
        // estimate and names as the expression it wraps.
        return operand.getSequenceType();
    }

    @Override
    public long estimateResultSize(ExprContext context) {
        return operand.estimateResultSize(context);
    }

    @Override
    public String getElementName() {
        return operand.getElementName();
    }

    @Override
    public String getDescription() {
        return operand.getDescription();
    }

    @Override
    public String toString() {
        return operand.toString();
    }

    public XQueryExpr getInnerExpr() {
        return operand;
    }
}
