/*
 * Provides a one-argument query function that returns a dateTime's timezone offset as a day-time
 * duration, or null when the dateTime has no timezone. The offset is split into whole hours and
 * leftover minutes by integer division and remainder by 60.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class TimezoneFromDateTime extends EagerArgsFunction {

    private static final SequenceType[] argumentTypes = { SequenceType.atomicType(MinetraXQueryValueIf.DATE_TIME, (short) 3) };

    @Override
    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        DateTime date = args[0].toDateTimeValue();
        // Java division truncates toward zero, so a negative offset keeps its sign in both parts.
        // For example, -330 gives -5 and -30, while 90 gives 1 and 30.
        if (date.isTimeZoneSpecified()) {
            // the offset is held in minutes
            return new DayTimeDuration(0, date.getTimeZoneOffset() / 60, date.getTimeZoneOffset() % 60, 0, 0);
        }
        // Null is the result whenever isTimeZoneSpecified is false.
        return null;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.DAY_TIME_DURATION, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return argumentTypes;
    }

}
