/*
 * Defines a one-argument function returning the day of a date-time as an integer value. Because it
 * extends SimpleFunction instead of DatetimeExtractionFunction, it states getResultType itself,
 * with the same codes that base class uses.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class DayFromDateTime extends SimpleFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 337, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // The single argument is narrowed with asDateTime; there is no null check before this
        // call.
        XQueryDateTimeValue dateTime = args[0].asDateTime();
        // The stored day is wrapped as is, with no adjustment for the value's time zone.
        return XQueryIntegerValue.create(dateTime.getDay());
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 305, (short) 3);
    }

    /**
     * Same one-entry array for any argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
