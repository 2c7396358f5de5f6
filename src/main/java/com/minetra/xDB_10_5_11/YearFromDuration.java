/*
 * Provides a one-argument query function that returns the year field of a duration as an integer.
 * The result type comes from DateComponentFunction.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

public class YearFromDuration extends DateComponentFunction {
    private static final SequenceType[] argumentTypes = { SequenceType.atomicType(MinetraXQueryValueIf.DURATION, (short) 3) };

    @Override
    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // The argument is declared as DURATION, but it is read through toYearMonthDurationValue,
        // so the year comes from the year-month form.
        YearMonthDurationValue duration = args[0].toYearMonthDurationValue();
        return IntegerValue.create(duration.getYear());
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return argumentTypes;
    }

}
