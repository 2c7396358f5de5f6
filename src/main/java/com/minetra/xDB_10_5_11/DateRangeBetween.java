/*
 * Builds a range between two dateTime arguments for a three-argument call that takes a path, a
 * start and an end. VersionedFunction keeps only the versions under the path whose lifetime
 * overlaps it.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ComparableRange;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import java.util.Date;

public class DateRangeBetween extends VersionedFunction {


    @Override
    public boolean acceptsArgCount(int nargs) {
        // The path, the start and the end are required, and any other count is rejected.
        return nargs == 3;
    }

    @Override
    public SequenceType[] getSignatures(int nargs) {
        return new SequenceType[]{SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING), SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME), SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME)};
    }

    /**
     * The start is evaluated before the end, so a missing start is reported first. Their order
     * relative to each other is not checked here.
     */
    @Override
    public ComparableRange<Date> dateRange(ExprInfo info, QueryContext2 context, XQueryExpr[] args) {
        final AbstractDateTime start = timeArgument(info, context, "starting time", args[1]);
        final AbstractDateTime end = timeArgument(info, context, "ending time", args[2]);

        // Each bound becomes a new Date built from the value's millisecond time, so the range
        // keeps no reference to the argument values.
        return new ComparableRange<Date>(new Date(start.getTime()), new Date(end.getTime()));
    }
}
