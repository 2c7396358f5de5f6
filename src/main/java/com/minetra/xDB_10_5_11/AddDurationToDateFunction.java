/*
 * Implements a two-argument query function that adds an xs:dayTimeDuration to an xs:date and
 * returns an xs:date. The fixed signature tells callers what to supply, and evaluate hands the
 * actual arithmetic to the date value's own add method.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

/**
 * xs:date, xs:dayTimeDuration [xs:date]<br>
 * Adds a dayTimeDuration to a date.
 */
public class AddDurationToDateFunction extends EagerArgsFunction {

    /**
     * Shared by every call to getSignatures, so it must not be modified; index 0 is the date and
     * index 1 the duration, matching the order evaluate reads args.
     */
    private static final SequenceType[] argTypes = {
            SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE),
            SequenceType.atomicSingleType(MinetraXQueryValueIf.DAY_TIME_DURATION)
    };

    @Override
    public boolean acceptsArgCount(int nArgs) {
        return nArgs == 2;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE);
    }

    @Override
    public SequenceType[] getSignatures(int nArgs) {
        return argTypes;
    }

    @Override
    public XQueryValue evaluate(ExprInfo exprInfo, QueryContext2 context, XQueryValue[] args) {
        XQueryValue date = args[0];
        XQueryValue duration = args[1];

        // The calendar arithmetic and any error for bad input happen inside add, which also
        // receives exprInfo.
        return date.add(exprInfo, duration);
    }
}
