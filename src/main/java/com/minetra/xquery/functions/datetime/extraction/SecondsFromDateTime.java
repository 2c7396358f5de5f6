/*
 * Defines a one-argument function returning the seconds of a date-time as a decimal that includes
 * the fractional part. It extends SimpleFunction directly and declares its own decimal result type
 * instead of the integer type DatetimeExtractionFunction provides.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryDecimalValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.math.BigDecimal;

public class SecondsFromDateTime extends SimpleFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 337, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // asDateTime narrows the argument; a null args[0] is not checked for here.
        XQueryDateTimeValue dateTime = args[0].asDateTime();
        BigDecimal second = new BigDecimal(dateTime.getSecond());
        // The nanosecond count becomes a separate BigDecimal so it can be scaled without rounding.
        BigDecimal nanoSecond = new BigDecimal(dateTime.getNanoSecond());
        // movePointLeft(9) turns nanoseconds into a fraction of a second: second 5 with nanoSecond
        // 250000000 gives 5 + 0.250000000 = 5.250000000, and the scale of 9 is kept in the sum.
        return new XQueryDecimalValue(second.add(nanoSecond.movePointLeft(9)));
    }

    /**
     * Uses a different code from the integer result of the other extractors, matching the decimal
     * value call builds.
     */
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 304, (short) 3);
    }

    /**
     * Same one-entry array for every argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
