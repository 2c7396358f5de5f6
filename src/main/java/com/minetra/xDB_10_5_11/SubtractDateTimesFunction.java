/*
 * Implements a query function that subtracts the second xs:dateTime from the first and returns an
 * xs:dayTimeDuration. Both arguments are converted to DateTime, and the difference is computed by
 * DateTime.subtract.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * xs:dateTime, xs:dateTime  xs:DayTimeDuration<br>
 * Subtracts one dateTime from another.
 */
public class SubtractDateTimesFunction extends EagerArgsFunction {

    /**
     * The same array is returned for every call and must not be changed; both slots are single
     * dateTime values.
     */
    private static final SequenceType[] argTypes = {
            SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME),
            SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME)
    };

    @Override
    public boolean acceptsArgCount(int nArgs) {
        return nArgs == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.DAY_TIME_DURATION);
    }

    @Override
    public SequenceType[] getSignatures(int nArgs) {
        return argTypes;
    }

    @Override
    public XQueryValue evaluate(ExprInfo exprInfo, QueryContext2 context, XQueryValue[] args) {
        // Converting both arguments to DateTime selects the dateTime-with-dateTime form of
        // subtract, not the form that takes a duration.
        DateTime date1 = args[0].toDateTimeValue();
        DateTime date2 = args[1].toDateTimeValue();

        // The first argument is the minuend, so a later first argument gives a positive duration.
        return date1.subtract(exprInfo, date2);
    }
}
