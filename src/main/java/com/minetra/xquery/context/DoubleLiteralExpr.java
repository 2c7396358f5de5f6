/*
 * Supplies a constant double as a new DoubleValue through computeValue. Rebind returns this same
 * instance because the stored value needs no context.
 */
package com.minetra.xquery.context;

import com.minetra.xDB_10_5_11.DoubleValue;
import com.minetra.xDB_10_5_11.XQueryValue;

public class DoubleLiteralExpr extends LazyValueSequence {
    private final double value;

    public DoubleLiteralExpr(double doubleValue) {
        this.value = doubleValue;
    }

    @Override
    protected XQueryValue computeValue() {
        return new DoubleValue(value);
    }

    @Override
    public ContextSequence rebind(QueryContext2 targetContext) {
        return this;
    }
}
