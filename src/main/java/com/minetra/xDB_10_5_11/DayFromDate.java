/*
 * Provides a one-argument query function that returns the day of a date as an integer. The
 * argument is converted with toDateValue and its day is read directly, with no null check. The
 * class extends EagerArgsFunction directly, so it declares its own result type.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class DayFromDate extends EagerArgsFunction {

    private static final SequenceType[] argumentTypes = { SequenceType.atomicType(MinetraXQueryValueIf.DATE, (short) 3) };

    @Override
    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        DateValue date = args[0].toDateValue();
        return IntegerValue.create(date.getDay());
    }

    @Override
    public SequenceType getResultType() {
        // This is the same INTEGER result type with code 3 that DateComponentFunction supplies to
        // its subclasses.
        return SequenceType.atomicType(MinetraXQueryValueIf.INTEGER, (short) 3);
    }

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return argumentTypes;
    }
}
