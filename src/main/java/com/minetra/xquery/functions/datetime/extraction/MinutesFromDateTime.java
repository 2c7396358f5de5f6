/*
 * Defines a one-argument function returning the minute of a date-time as an integer, with its
 * result type inherited from DatetimeExtractionFunction. It is the only extractor here that checks
 * its argument for null.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class MinutesFromDateTime extends DatetimeExtractionFunction {
    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // A null argument yields null rather than a NullPointerException from asDateTime.
        if (args[0] == null) {
            return null;
        }
        XQueryDateTimeValue dateTime = args[0].asDateTime();
        // The stored minute is wrapped unchanged, with no time-zone adjustment.
        return XQueryIntegerValue.create(dateTime.getMinute());
    }
    /**
     * Declared after call, but as a static final it is initialized when the class is initialized,
     * so getTypes never sees it unset.
     */
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 337, (short) 3)};

    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
