/*
 * Gives every subclass the same evaluation: a BooleanIterator that calls back into
 * effectiveBoolean, and a static type of exactly one boolean.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.QueryContext2;

/**
 * Base of the expressions whose value is one xs:boolean (and, or, castable as, contains text).
 * The value is computed by effectiveBoolean each time getBooleanValue is called on the result.
 */
public abstract class CompoundExpr extends XQueryExpr {
    public CompoundExpr(final ExprInfo info) {
        super(info);
    }

    @Override
    protected abstract boolean effectiveBoolean(QueryContext2 context);

    @Override
    public final ResultSequence evaluate(final QueryContext2 context, final boolean ordered) {
        // Each call builds a new anonymous iterator bound to this expression and the given
        // context; nothing is computed until the iterator is asked for its value.
        return new BooleanIterator(exprInfo, context) {
            @Override
            public boolean getBooleanValue() {
                return CompoundExpr.this.effectiveBoolean(context);
            }
        };
    }

    @Override
    public final SequenceType getSequenceType() {
        return SequenceType.BOOLEAN_ONE;
    }
}
