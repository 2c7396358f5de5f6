/*
 * Implements left and right folds over a sequence with an accumulator, the direction being fixed
 * by the foldLeft flag given at construction. evaluate resolves the two-parameter function from
 * the third argument and builds a FoldIterator. The iterator computes the whole fold eagerly in
 * its constructor and then hands out the final accumulator item by item. For a right fold the
 * input is reversed first and the accumulator is passed as the second argument instead of the
 * first, so one loop serves both directions.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.MultipleValuesExpr;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleValueExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.FunctionCallSequence;
import com.minetra.xquery.functions.seq.ReverseFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Fold extends HigherOrderFunction
{
    /**
     * Chooses the parameter order of the function signature and of each call, and whether the
     * input is reversed.
     */
    private final boolean foldLeft;

    public Fold(final boolean foldLeft) {
        // The call takes three arguments (sequence, initial value, function), and the function
        // must declare two parameters.
        super(3, 2);
        this.foldLeft = foldLeft;
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        // A left-fold function takes (accumulator as item()*, one item), and a right fold swaps
        // the two.
        final SequenceType[] functionSignature = this.foldLeft ? new SequenceType[] { SequenceType.ITEM_STAR, SequenceType.ITEM_ONE } : new SequenceType[] { SequenceType.ITEM_ONE, SequenceType.ITEM_STAR };
        final SequenceType functionType = SequenceType.functionType(functionSignature, SequenceType.ITEM_STAR, (short)0);
        return new SequenceType[] { SequenceType.ITEM_STAR, SequenceType.ITEM_STAR, functionType };
    }

    @Override
    public ResultSequence evaluate(final ExprInfo info, final QueryContext2 context, final boolean ordered, final XQueryExpr[] args) {
        final FunctionItem function = this.resolveFunctionArgument(info, context, args, 2);
        // The argument order is swapped here: args[1], the initial value, becomes the iterator's
        // first expression, and args[0], the sequence, becomes its second.
        return new FoldIterator(info, context, ordered, function, args[1], args[0]);
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    public boolean isSideEffecting() {
        return false;
    }

    private class FoldIterator extends ResultSequence
    {
        private final Iterator<XQueryValue> resultIterator;
        private final ResultSequence initialValues;
        private final ResultSequence sequence;
        private final FunctionItem function;
        private final boolean ordered;
        private boolean atEnd;

        public FoldIterator(final ExprInfo info, final QueryContext2 context, final boolean ordered, final FunctionItem function, final XQueryExpr argsExpr1, final XQueryExpr argsExpr2) {
            super(info, context);
            this.function = function;
            this.ordered = ordered;
            this.initialValues = argsExpr1.evaluate(context, ordered);
            // A right fold walks the input sequence in reverse order
            this.sequence = (Fold.this.foldLeft ? argsExpr2.evaluate(context, ordered) : new ReverseFunction().evaluate(info, context, ordered, new XQueryExpr[] { argsExpr2 }));
            // The full fold runs at construction, so every function call and any error it raises
            // happen before the first nextItem.
            this.resultIterator = this.foldAll().iterator();
        }

        @Override
        public XQueryValue nextItem() {
            if (!this.atEnd) {
                if (this.resultIterator.hasNext()) {
                    return this.resultIterator.next();
                }
                this.atEnd = true;
            }
            return null;
        }

        /**
         * The accumulator starts as all items of the initial value. For each input item the
         * function is called, and the accumulator is replaced by the call's full result. Example:
         * a left fold of (1,2,3) from () with a function returning ($acc, $x) goes () → (1) →
         * (1,2) → (1,2,3). An empty input returns the initial value unchanged.
         */
        private List<XQueryValue> foldAll() {
            List<XQueryValue> result = new ArrayList<XQueryValue>();
            XQueryValue value = this.initialValues.nextItem();
            while (value != null) {
                result.add(value);
                value = this.initialValues.nextItem();
            }
            XQueryValue param = this.sequence.nextItem();
            while (param != null) {
                final XQueryExpr paramExpr = new SingleValueExpr(this.getExprInfo(), param);
                // The accumulator list is wrapped as one multi-item expression, so the function
                // receives it as a single sequence argument.
                final XQueryExpr accumulatedExpr = new MultipleValuesExpr(this.getExprInfo(), result);
                final XQueryExpr[] params = Fold.this.foldLeft ? new XQueryExpr[] { accumulatedExpr, paramExpr } : new XQueryExpr[] { paramExpr, accumulatedExpr };
                final ResultSequence intermediateResult = new FunctionCallSequence(this.getExprInfo(), this.context, params, this.function, this.ordered, false);
                // The next accumulator goes into a new list, and the previous list stays as it was
                // passed to this call.
                result = new ArrayList<XQueryValue>();
                // Draining the call result turns the new accumulator into a list before the next
                // input item is fed in.
                for (value = intermediateResult.nextItem(); value != null; value = intermediateResult.nextItem()) {
                    result.add(value);
                }
                param = this.sequence.nextItem();
            }
            return result;
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }
}
