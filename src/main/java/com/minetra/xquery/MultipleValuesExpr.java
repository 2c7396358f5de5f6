/*
 * Wraps an already computed collection of values as an expression, so it can stand where a query
 * expression is expected. Each evaluate call returns a lazy ResultSequence that steps through the
 * collection, while getItemIterable hands out the whole collection no matter how far nextItem has
 * read.
 */
package com.minetra.xquery;

import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.util.Iterator;

/**
 * Expression whose value is a sequence already computed, given as the values in iteration order.
 */
public class MultipleValuesExpr extends XQueryExpr {

    /**
     * Kept as given and iterated again on every evaluation, so it must allow more than one pass.
     */
    private final Iterable<? extends XQueryValue> values;

    public MultipleValuesExpr(ExprInfo exprInfo, Iterable<? extends XQueryValue> values) {
        super(exprInfo);
        this.values = values;
    }

    @Override
    public String getElementName() {
        return "multiple-values";
    }

    @Override
    public ResultSequence evaluate(QueryContext2 context, boolean ordered) {
        // A fresh iterator per evaluation, so each evaluation yields all the values again.
        final Iterator<? extends XQueryValue> items = values.iterator();
        return new ResultSequence(exprInfo, context) {
            @Override
            public XQueryValue nextItem() {
                return items.hasNext() ? items.next() : null;
            }

            @Override
            public Iterable<? extends XQueryValue> getItemIterable() {
                return values;
            }

            @Override
            public int getFlags() {
                // No flag bits are claimed, so SortedResult.create still removes duplicates from
                // this result and sorts it.
                return 0;
            }
        };
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.ITEM_STAR;
    }
}
