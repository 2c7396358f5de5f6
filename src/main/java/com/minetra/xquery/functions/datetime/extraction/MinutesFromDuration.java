/*
 * Defines a one-argument function returning the minute field of a duration as an integer, with its
 * result type inherited from DatetimeExtractionFunction.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class MinutesFromDuration extends DatetimeExtractionFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 336, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // The argument is narrowed with asDayTimeDuration, with no null check first.
        XQueryDayTimeDurationValue duration = args[0].asDayTimeDuration();
        // getMinute is read without the normalize step that DaysFromDuration applies, so the
        // stored minute field is returned as is.
        return XQueryIntegerValue.create(duration.getMinute());
    }

    /**
     * Same shared array for any argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
