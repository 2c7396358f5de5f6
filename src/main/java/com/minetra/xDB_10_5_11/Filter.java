/*
 * Implements a filter higher-order function that keeps the input items for which a one-parameter
 * predicate returns true. evaluate resolves the predicate from the second argument and returns a
 * lazy FilterIterator over the first argument. Each nextItem call pulls input items and calls the
 * predicate on each through a FunctionCallSequence. checkPredicateResult and a second read of the
 * call result check what the predicate returned, and the first item whose predicate is true is
 * returned. Once the input is exhausted the iterator latches atEnd and keeps returning null.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleValueExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.FunctionCallSequence;

public class Filter extends HigherOrderFunction
{
    public Filter() {
        // The call takes two arguments, and the predicate must declare exactly one parameter;
        // resolveFunctionArgument enforces both counts.
        super(2, 1);
    }

    @Override
    public ResultSequence evaluate(final ExprInfo info, final QueryContext2 context, final boolean ordered, final XQueryExpr[] args) {
        // The predicate is resolved here, before any input item is read, so a missing,
        // non-function, wrong-arity or multi-item second argument fails at once.
        final FunctionItem function = this.resolveFunctionArgument(info, context, args, 1);
        return new FilterIterator(info, context, ordered, function, args[0]);
    }

    @Override
    public SequenceType[] getSignatures(final int argc) {
        final SequenceType[] functionSignature = { SequenceType.ITEM_STAR };
        // The predicate takes item()* and must return exactly one boolean; the call itself takes
        // item()* plus that function type.
        final SequenceType functionType = SequenceType.functionType(functionSignature, SequenceType.BOOLEAN_ONE, (short)0);
        return new SequenceType[] { SequenceType.ITEM_STAR, functionType };
    }

    private static class FilterIterator extends ResultSequence
    {
        private final ResultSequence input;
        private final FunctionItem function;
        private final boolean ordered;
        private boolean atEnd;

        public FilterIterator(final ExprInfo info, final QueryContext2 context, final boolean ordered, final FunctionItem function, final XQueryExpr argsExpr) {
            super(info, context);
            this.function = function;
            this.ordered = ordered;
            // The input is evaluated once in the constructor, and its items are pulled lazily in
            // nextItem.
            this.input = argsExpr.evaluate(context, ordered);
        }

        @Override
        public XQueryValue nextItem() {
            if (!this.atEnd) {
                XQueryValue argValue;
                // Items whose predicate is false are skipped inside this loop, so one nextItem
                // call may consume many input items before it returns.
                while ((argValue = this.input.nextItem()) != null) {
                    final XQueryExpr valueExpr = new SingleValueExpr(this.getExprInfo(), argValue);
                    final ResultSequence funcResult = new FunctionCallSequence(this.getExprInfo(), this.context, new XQueryExpr[] { valueExpr }, this.function, this.ordered, false);
                    final XQueryValue funcValue = funcResult.nextItem();
                    checkPredicateResult(funcValue, this.getExprInfo());
                    // Only the first result item has been read so far, so a second read enforces a
                    // singleton; e.g. a predicate returning (true(), true()) raises XPTY0004 here.
                    if (funcResult.nextItem() != null) {
                        throw new MinetraXQueryErrorException(this.getExprInfo(), "XPTY0004", "Filter function returns non-singleton sequence");
                    }
                    if (funcValue.asBoolean()) {
                        return argValue;
                    }
                }
                // Latching atEnd stops later calls from reading the exhausted input again.
                this.atEnd = true;
            }
            return null;
        }

        @Override
        public int getFlags() {
            return 0;
        }
    }

    // The predicate must yield exactly one boolean (node type 301)
    private static void checkPredicateResult(final XQueryValue value, final ExprInfo info) {
        if (value == null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Filter function returned an empty sequence");
        }
        if (value.getNodeType() != MinetraXQueryValueIf.BOOLEAN) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Filter function returned a non-boolean value: " + value.asString());
        }
    }
}
