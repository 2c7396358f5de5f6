/*
 * Walks the node trees under one or more roots and, when any return-versions setting is present,
 * filters the walk to versions whose dates fall in the selected range. The range comes from the
 * query settings, which are read once at construction. With no such setting, the iterator
 * delegates directly to the plain tree walk. Every iteration call simply forwards to whichever
 * source was chosen.
 */
package com.minetra.xquery;

import com.google.common.collect.Lists;
import com.minetra.core.index.DateRangeMatcher;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.util.ComparableRange;
import com.minetra.xDB_10_5_11.DateTime;
import com.minetra.xDB_10_5_11.VersionedFunction;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Settings;

import java.util.Date;
import java.util.List;

/**
 * Iterates over the given roots, restricted to the versions selected by the
 * return-versions options.
 */
public class VersionedRootsIterator extends ResultSequence {
    private final ResultSequence source;


    public VersionedRootsIterator(ExprInfo exprInfo, QueryContext2 ctx, boolean ordered, boolean returnBlobs, DomBasicLibraryChild contextNode) {
        // A single root is wrapped in a one-element list and handled like any other root list.
        this(exprInfo, ctx, ordered, returnBlobs, Lists.newArrayList(contextNode));
    }

    public VersionedRootsIterator(ExprInfo exprInfo, QueryContext2 ctx, boolean ordered, boolean returnBlobs, List<? extends DomBasicLibraryChild> roots) {
        super(exprInfo, ctx);

        NodeTreeIterator rootsResult = new NodeTreeIterator(exprInfo, ctx, ordered, returnBlobs, roots);

        // Settings are read through the context inherited from ResultSequence, so this step must
        // run after the super call.
        final ComparableRange<Date> restriction = getVersionRestriction(exprInfo);

        if (restriction == null) {
            source = rootsResult;

        } else {
            source = new VersionedFunction.RangeFilteredVersions(exprInfo, ctx, rootsResult, restriction);

        }

    }
    

    /**
     * All-versions excludes every date option, and an at-date excludes before and after; any
     * conflict throws. Before and after combine into one range, and a missing bound comes from the
     * full range; for example, only an after-date gives a range from that date to the full range's
     * end. Returns null when no option is set.
     */
    private ComparableRange<Date> getVersionRestriction(ExprInfo exprInfo) {
        boolean allVersions = exprInfo.getSettings().getBoolean(context, Settings.Type.RETURN_ALL_VERSIONS);
        String atDate = exprInfo.getSettings().getString(context, Settings.Type.RETURN_VERSIONS_AT_DATE);
        String beforeDate = exprInfo.getSettings().getString(context, Settings.Type.RETURN_VERSIONS_BEFORE_DATE);
        String afterDate = exprInfo.getSettings().getString(context, Settings.Type.RETURN_VERSIONS_AFTER_DATE);

        ComparableRange<Date> dateRestriction = null;
        if (allVersions) {
            checkConflicts(new String[] {
                atDate, beforeDate, afterDate 
            }, "Conflicting minetra:return-versions-* options set");
            dateRestriction = DateRangeMatcher.FULL_RANGE;
        } else if (atDate != null) {
            checkConflicts(new String[] {
                beforeDate, afterDate 
            }, "Conflicting minetra:return-versions-* options set");
            Date date = DateTime.toJavaDate(atDate);
            // An at-date becomes a range whose begin and end are the same instant.
            dateRestriction = new ComparableRange<Date>(date, date);
        } else if (beforeDate != null || afterDate != null) {
            Date begin = DateRangeMatcher.FULL_RANGE.getBegin();
            Date end = DateRangeMatcher.FULL_RANGE.getEnd();
            if (beforeDate != null) {
                end = DateTime.toJavaDate(beforeDate);
            }
            if (afterDate != null) {
                begin = DateTime.toJavaDate(afterDate); 
            }
            dateRestriction = new ComparableRange<Date>(begin, end);
        }
        return dateRestriction;
    }


    private void checkConflicts(String[] properties, String message) {
        for (String property : properties) {
            // Any non-null entry counts as a conflict, so the message names no specific option.
            if (property != null) {
                throw new MinetraXQueryErrorException(message);
            }
        } 
    }

    @Override
    public Iterable<? extends XQueryValue> getItemIterable() {
        return source.getItemIterable();
    }

    @Override
    public XQueryValue nextItem() {
        return source.nextItem();
    }

    @Override
    public int getFlags() {
        return source.getFlags();
    }

}
