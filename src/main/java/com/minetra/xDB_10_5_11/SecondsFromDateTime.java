/*
 * Provides a one-argument query function that returns the seconds of a dateTime, fraction
 * included, as a decimal. Whole seconds and nanoseconds are read separately, each turned into a
 * BigDecimal, and then combined.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.math.BigDecimal;

public class SecondsFromDateTime extends EagerArgsFunction {

    private static final SequenceType[] argumentTypes = { SequenceType.atomicType(MinetraXQueryValueIf.DATE_TIME, (short) 3) };

    @Override
    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        DateTime time = args[0].toDateTimeValue();
        // movePointLeft(9) divides the nanosecond count by one billion. For example, 45 seconds
        // and 250000000 nanoseconds give 45 + 0.250000000 = 45.250000000.
        BigDecimal sec = new BigDecimal(time.getSecond());
        BigDecimal nsec = new BigDecimal(time.getNanoSecond());

        // nanoseconds become the fractional part of the seconds
        return new DecimalValue(sec.add(nsec.movePointLeft(9)));
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicType(MinetraXQueryValueIf.DECIMAL, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return argumentTypes;
    }

}
