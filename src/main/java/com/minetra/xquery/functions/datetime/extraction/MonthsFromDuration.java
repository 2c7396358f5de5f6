/*
 * Defines a one-argument function returning the month field of a duration as an integer, with its
 * result type inherited from DatetimeExtractionFunction.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryYearMonthDurationValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

public class MonthsFromDuration extends DatetimeExtractionFunction {
    /**
     * This is the same parameter type code the day-time duration extractors declare.
     */
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 336, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // The argument is narrowed with asYearMonthDuration, with no null check first.
        XQueryYearMonthDurationValue duration = args[0].asYearMonthDuration();
        // getMonth is read directly, with no normalize step, and wrapped as an integer value.
        return XQueryIntegerValue.create(duration.getMonth());
    }

    /**
     * Same shared array for any argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
