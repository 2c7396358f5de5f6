/*
 * Implements zip-with: the items of two sequences are paired by position, a two-parameter function
 * is called on each pair, and the results are streamed in order. evaluate resolves the function
 * from the third argument and returns a lazy ZipWithIterator holding both evaluated inputs. Its
 * nextItem drains the current call's result before it pulls the next pair.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleValueExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.FunctionCallSequence;

public class ZipWith extends HigherOrderFunction
{
    public ZipWith() {
        // The call takes three arguments, and the function must declare two parameters.
        super(3, 2);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        // Each function parameter is exactly one item, one taken from each sequence.
        final SequenceType[] functionSignature = { SequenceType.ITEM_ONE, SequenceType.ITEM_ONE };
        final SequenceType functionType = SequenceType.functionType(functionSignature, SequenceType.ITEM_STAR, (short)0);
        return new SequenceType[] { SequenceType.ITEM_STAR, SequenceType.ITEM_STAR, functionType };
    }

    @Override
    public ResultSequence evaluate(final ExprInfo info, final QueryContext2 context, final boolean ordered, final XQueryExpr[] args) {
        final FunctionItem function = this.resolveFunctionArgument(info, context, args, 2);
        return new ZipWithIterator(info, context, ordered, function, args[0], args[1]);
    }

    private static class ZipWithIterator extends ResultSequence
    {
        private final ResultSequence first;
        private final ResultSequence second;
        private final FunctionItem function;
        /**
         * Holds the call result for the latest pair; it is null before the first pair.
         */
        private ResultSequence current;
        private final boolean ordered;
        private boolean atEnd;

        public ZipWithIterator(final ExprInfo info, final QueryContext2 context, final boolean ordered, final FunctionItem function, final XQueryExpr argsExpr1, final XQueryExpr argsExpr2) {
            super(info, context);
            this.function = function;
            this.ordered = ordered;
            this.first = argsExpr1.evaluate(context, ordered);
            this.second = argsExpr2.evaluate(context, ordered);
        }

        @Override
        public XQueryValue nextItem() {
            while (!this.atEnd) {
                if (this.current != null) {
                    final XQueryValue nextValue = this.current.nextItem();
                    if (nextValue != null) {
                        return nextValue;
                    }
                }
                // Both inputs advance together once per pair, so the second input is still read
                // once even when the first is already exhausted.
                final XQueryValue arg1 = this.first.nextItem();
                final XQueryValue arg2 = this.second.nextItem();
                // Pairing stops as soon as either input is exhausted. Remaining items of the
                // longer input are ignored. Example: (1,2,3) with (a) gives the single call
                // (1,a).
                if (arg1 != null && arg2 != null) {
                    this.current = new FunctionCallSequence(this.getExprInfo(), this.context, new XQueryExpr[] { new SingleValueExpr(this.getExprInfo(), arg1), new SingleValueExpr(this.getExprInfo(), arg2) }, this.function, this.ordered, false);
                    // An empty call result moves on to the next pair through the loop.
                    continue;
                }
                // Once atEnd is latched, neither input is read again after the shorter one runs
                // out.
                this.atEnd = true;
            }
            return null;
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }
}
