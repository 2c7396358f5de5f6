/*
 * Adapts boolean-valued expressions to the sequence interface: evaluate returns a BooleanValue
 * that calls evaluateBoolean with that value's own context whenever its boolean is requested, and
 * the static type is always exactly one boolean.
 */
package com.minetra.xquery;

import com.minetra.xquery.context.XQueryContext;

public abstract class BooleanExpr extends XQueryExpr {
    public BooleanExpr(ExprInfo info) {
        super(info);
    }

    @Override
    public final ResultSequence evaluate(final XQueryContext context, boolean ordered) {
        return new BooleanValue(info, context) {
            @Override
            public boolean getBooleanValue() {
                return BooleanExpr.this.evaluateBoolean(this.context);
            }
        };
    }

    @Override
    public final SequenceType getStaticType() {
        return SequenceType.BOOLEAN_ONE;
    }
}
