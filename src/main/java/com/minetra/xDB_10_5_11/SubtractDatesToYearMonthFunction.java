/*
 * Implements a query function that returns the difference of two xs:dateTime values as an
 * xs:yearMonthDuration. It takes the dayTimeDuration from DateTime.subtract and turns its day
 * count into whole months, treating each month as 31 days and rounding on the leftover days and
 * hours.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

public class SubtractDatesToYearMonthFunction extends EagerArgsFunction {
    private static final SequenceType[] argTypes =
            {
                    SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME),
                    SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME)
            }; // this function takes two dateTimes as input

    @Override
    public boolean acceptsArgCount(int nArgs) {
        return nArgs == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType
                .atomicSingleType(MinetraXQueryValueIf.YEAR_MONTH_DURATION);
    }

    @Override
    public SequenceType[] getSignatures(int nArgs) {
        return argTypes;
    }

    @Override
    public XQueryValue evaluate(ExprInfo exprInfo, QueryContext2 context, XQueryValue[] args) {
        DateTime date1 = args[0].toDateTimeValue();
        DateTime date2 = args[1].toDateTimeValue();

        // make sure we have a dayTimeDuration
        DayTimeDuration tmp = (DayTimeDuration) date1.subtract(exprInfo, date2);
        // Only the day and hour parts of the difference are used; minutes and smaller parts do not
        // affect the result.
        int days = tmp.getDay();
        int hours = tmp.getHour();

        int months = days / 31; // approximate that each month has 31 days
        // For example, 46 days and 12 hours gives 1 month with 15 days left, which rounds up to 2;
        // 75 days gives 2 with 13 left, so it stays at 2.
        int restDays = days % 31;
        // round to the nearest month
        if (restDays == 15 && hours >= 12 || restDays > 15) {
            // Java's / and % truncate toward zero, so for negative differences restDays is never
            // above 15 and the month count is not rounded.
            months++;
        }

        // The whole difference goes into the months argument, with 0 passed as the first
        // constructor argument.
        return new YearMonthDurationValue(0, months);
    }
}
