/*
 * Computes the effective boolean value of its single argument, returning a BooleanIterator whose
 * value is worked out only when it is asked for.
 */
package com.minetra.xquery.functions.seq;

import com.minetra.xquery.BooleanIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

public class EffectiveBoolean extends LazyArgsFunction {

    @Override
    public boolean acceptsArgCount(int n) {
        return n == 1;
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return new SequenceType[]{SequenceType.ITEM_STAR};
    }


    @Override
    public SequenceType getResultType() {
        return SequenceType.BOOLEAN_ONE;
    }


    @Override
    public boolean isUpdating() {
        return false;
    }

// ACTION

    @Override
    public ResultSequence evaluate(
        ExprInfo info, QueryContext2 qc, boolean evalLastToo, final XQueryExpr[] args) {
        final XQueryExpr arg = args[0];
        return new BooleanIterator(info, qc) {

            @Override
            public boolean getBooleanValue() {
                // The argument is re-evaluated on each call in the iterator's context with
                // evalLastToo false, and the boolean comes from that result's getBooleanValue.
                ResultSequence val = arg.evaluate(context, false);

                return val.getBooleanValue();
            }
        };
    }
}
