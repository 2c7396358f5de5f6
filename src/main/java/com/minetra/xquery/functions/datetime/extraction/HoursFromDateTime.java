/*
 * Defines a one-argument function returning the hour of a date-time as an integer, with its result
 * type inherited from DatetimeExtractionFunction.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class HoursFromDateTime extends DatetimeExtractionFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 337, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // asDateTime narrows the argument; args[0] is not checked for null first.
        XQueryDateTimeValue dateTime = args[0].asDateTime();
        // The stored hour is wrapped unchanged, with no time-zone adjustment applied here.
        return XQueryIntegerValue.create(dateTime.getHour());
    }

    /**
     * Same one-entry array for any argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
