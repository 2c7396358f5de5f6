/*
 * Defines a one-argument function returning the seconds of a time value as a decimal that includes
 * the fractional part. It extends SimpleFunction directly so that it can declare a decimal result
 * type instead of DatetimeExtractionFunction's integer type.
 */
package com.minetra.xquery.functions.datetime.extraction;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.datetime.XQueryTimeValue;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryDecimalValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.math.BigDecimal;

public class SecondsFromTime extends SimpleFunction {
    private static final SequenceType[] SIGNATURE = {SequenceType.atomicType((short) 338, (short) 3)};

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    public XQueryValueIf call(ExprInfo info, XQueryContext xqc, XQueryValueIf[] args) {
        // asTime narrows the argument, with no null check beforehand.
        XQueryTimeValue time = args[0].asTime();
        BigDecimal second = new BigDecimal(time.getSecond());
        // The nanoseconds become an exact BigDecimal, so no binary rounding occurs when they are
        // scaled.
        BigDecimal nanoSecond = new BigDecimal(time.getNanoSecond());
        // movePointLeft(9) makes the fraction: second 59 with nanoSecond 1 gives 59.000000001, and
        // the sum keeps a scale of 9.
        return new XQueryDecimalValue(second.add(nanoSecond.movePointLeft(9)));
    }

    /**
     * A decimal type code, paired with the XQueryDecimalValue that call builds.
     */
    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 304, (short) 3);
    }

    /**
     * Returns one shared array for every argc.
     */
    public SequenceType[] getTypes(int argc) {
        return SIGNATURE;
    }
}
