package com.minetra.xquery;

import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;

/**
 * Result sequence holding exactly one item.
 */
public final class ConstantResult extends BaseIterator {

    /**
     * Factory method for constructing a new ConstantResult.
     *
     * @return ConstantResult(info, context, value) unless the value is null, in which case an
     *         empty result is returned.
     */
    public static ResultSequence ofValue(ExprInfo info, XQueryContext context, Item value) {
        // A null value gives an empty sequence, so callers may pass a possibly missing item
        // straight in.
        if (value == null) {
            return new EmptySequenceExpr2(info, context);
        }
        else {
            return new ConstantResult(info, context, value);
        }
    }

    private Item value;

    /**
     * The constructor is private, so every instance holds a non-null value, and the count of 1
     * always holds.
     */
    private ConstantResult(ExprInfo info, XQueryContext context, Item value) {
        super(info, context);
        assert value != null;
        this.value = value;
    }

    @Override
    public Item getValue() {
        return value;
    }

    @Override
    public long getCount() {
        return 1;
    }

    @Override
    public String toString() {
        return "ConstantResult [" + value.toString() + "]";
    }

    @Override
    public int getQueryResultSizeEstimation() {
        return 1;
    }
}
