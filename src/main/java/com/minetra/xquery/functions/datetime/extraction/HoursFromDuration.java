/*
 * Defines a one-argument function returning the hour field of a duration as an integer, with its
 * result type inherited from DatetimeExtractionFunction.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class HoursFromDuration extends DatetimeExtractionFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 336, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // The argument is narrowed with asDayTimeDuration, with no null check first.
        XQueryDayTimeDurationValue duration = args[0].asDayTimeDuration();
        // getHour is read from the value as given; unlike DaysFromDuration, nothing is normalized
        // before reading, so the result is whatever hour field the value stores.
        return XQueryIntegerValue.create(duration.getHour());
    }

    /**
     * Same array for any argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
