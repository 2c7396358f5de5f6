/*
 * Provides a one-argument query function that returns the day field of a duration as an integer.
 * The result type is inherited from DateComponentFunction.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

public class DayFromDuration extends DateComponentFunction {

    private static final SequenceType[] argumentTypes = { SequenceType.atomicType(MinetraXQueryValueIf.DURATION, (short) 3) };

    @Override
    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        DayTimeDuration duration = args[0].toDayTimeDuration();
        // The day is read from normalizeFields applied to the result of copyDayTimeDuration. The
        // hour and minute functions instead read their field straight from the converted argument.
        return IntegerValue.create(duration.copyDayTimeDuration().normalizeFields().getDay());
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return argumentTypes;
    }

}
