/*
 * Provides a one-argument query function that converts its argument with toDateTimeValue and
 * returns its minute as an integer. The result type comes from DateComponentFunction.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;

public class MinutesFromDateTime extends DateComponentFunction {

    @Override
    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }

    @Override
    public XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // A null argument gives a null result rather than reaching toDateTimeValue. Among the
        // functions shown, this is the only one with that check.
        if (args[0] == null) {
            return null;
        }

        DateTime time = args[0].toDateTimeValue();
        return IntegerValue.create(time.getMinute());
    }

    private static final SequenceType[] argumentTypes = { SequenceType.atomicType(MinetraXQueryValueIf.DATE_TIME, (short) 3) };

    @Override
    public SequenceType[] getSignatures(int argCount) {
        return argumentTypes;
    }
}
