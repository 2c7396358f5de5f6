/*
 * Provides a two-argument query function over a dateTime and a year-month duration, declared to
 * return a single dateTime. The arguments arrive already evaluated, and the result comes entirely
 * from the dateTime value's own subtract operation applied to the duration, with the expression
 * info passed along.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class AddDateTimeDuration extends EagerArgsFunction {

    /**
     * One static array serves every instance, and getSignatures returns it whatever count is asked
     * for.
     */
    private static final SequenceType[] argumentTypes = {
            SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME),
            SequenceType.atomicSingleType(MinetraXQueryValueIf.YEAR_MONTH_DURATION)
     };

    @Override
    public boolean acceptsArgCount(int argCount) {
        return argCount == 2;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        return args[0].subtract(info, args[1]);
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME);
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return argumentTypes;
    }
}
