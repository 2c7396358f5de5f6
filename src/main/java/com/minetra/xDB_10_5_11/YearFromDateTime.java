/*
 * Provides a one-argument query function that converts its argument with toDateTimeValue and
 * returns its year as an integer. The result type comes from DateComponentFunction, and the single
 * argument type comes from the shared static array.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

public class YearFromDateTime extends DateComponentFunction {
    private static final SequenceType[] argumentTypes = { SequenceType.atomicType(MinetraXQueryValueIf.DATE_TIME, (short) 3) };

    @Override
    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        DateTime date = args[0].toDateTimeValue();
        return IntegerValue.create(date.getYear());
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return argumentTypes;
    }
}
