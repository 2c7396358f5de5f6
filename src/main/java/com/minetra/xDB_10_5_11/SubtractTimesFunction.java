/*
 * Implements a query function that subtracts the second xs:time from the first and returns an
 * xs:dayTimeDuration. A fixed static signature lists two times, and evaluate hands the work to the
 * first value's subtract method.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * xs:time, xs:time  xs:dayTimeDuration<br>
 * Subtracts one time from another.
 */
public class SubtractTimesFunction extends EagerArgsFunction {

    /**
     * The single array instance is returned for every call and must not be changed; both slots are
     * single xs:time values.
     */
    private static final SequenceType[] argTypes = {
            SequenceType.atomicSingleType(MinetraXQueryValueIf.TIME),
            SequenceType.atomicSingleType(MinetraXQueryValueIf.TIME)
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
        XQueryValue date1 = args[0];
        XQueryValue date2 = args[1];

        // Unlike the other difference functions, the arguments are not converted first; subtract
        // is called directly on the first value with the second.
        return date1.subtract(exprInfo, date2);
    }
}
