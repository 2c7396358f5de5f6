/*
 * Builds the range that covers a single instant for a two-argument call that takes a path and then
 * a dateTime. VersionedFunction.evaluate computes this range first, then walks the path and keeps
 * only the versions whose lifetime overlaps it.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ComparableRange;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;

import java.util.Date;

public class DateRangeAt extends VersionedFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public SequenceType[] getSignatures(int nargs) {
        return new SequenceType[]{SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING), SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME)};
    }

    /**
     * Start and end are the same instant, so the range covers only the given time.
     */
    @Override
    public ComparableRange<Date> dateRange(ExprInfo info, QueryContext2 context, XQueryExpr[] args) {
        // Only args[1] is read here, because args[0], the path, is handled by
        // VersionedFunction.evaluate. A missing time raises XPTY0004.
        final AbstractDateTime time = timeArgument(info, context, "time", args[1]);

        return new com.minetra.util.ComparableRange<Date>(new Date(time.getTime()), new Date(time.getTime()));
    }
}
