/*
 * Defines a one-argument function returning the seconds field of a duration as a decimal that
 * includes the fractional part. It extends SimpleFunction directly so that it can declare a
 * decimal result type instead of the integer type from DatetimeExtractionFunction.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryDecimalValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.math.BigDecimal;

public class SecondsFromDuration extends SimpleFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 336, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // The argument is narrowed with asDayTimeDuration; it is not null-checked, and unlike
        // DaysFromDuration nothing is normalized first.
        XQueryDayTimeDurationValue duration = args[0].asDayTimeDuration();
        BigDecimal second = new BigDecimal(duration.getSecond());
        // The nanoseconds are held as an exact BigDecimal so that the scaling below loses no
        // digits.
        BigDecimal nanoSecond = new BigDecimal(duration.getNanoSecond());
        // Shifting nine places converts nanoseconds to seconds: second 30 with nanoSecond
        // 500000000 gives 30 + 0.500000000 = 30.500000000, and the scale of 9 stays in the result.
        return new XQueryDecimalValue(second.add(nanoSecond.movePointLeft(9)));
    }

    /**
     * This decimal type code matches the XQueryDecimalValue that call returns.
     */
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 304, (short) 3);
    }

    /**
     * Same shared array whatever argc is.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
