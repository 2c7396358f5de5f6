/*
 * Defines a one-argument function returning the day component of a duration as an integer, with
 * its result type inherited from DatetimeExtractionFunction. Unlike the hour and minute extractors
 * beside it, it normalizes before reading the field.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class DaysFromDuration extends DatetimeExtractionFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 336, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        XQueryDayTimeDurationValue duration = args[0].asDayTimeDuration();
        // The day field is read after copy().normalize(), not from the raw value, so the day count
        // reflects the normalized form; the hour and minute extractors read their fields directly.
        return XQueryIntegerValue.create(duration.copy().normalize().getDay());
    }

    /**
     * One shared array regardless of argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
