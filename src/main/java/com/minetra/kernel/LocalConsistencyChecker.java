/*
 * Runs segment checks and corruptions through the session given at construction, looking segments
 * up in the database by id.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

/**
 * Consistency checker for a database accessed through a local session.
 */
class LocalConsistencyChecker extends ConsistencyChecker {
    /**
     * All segment checks and corruptions run through this local session.
     */
    private final TransactionSession session;

    LocalConsistencyChecker(DatabaseImpl db, TransactionSession ses) {
        super(db);
        session = ses;
    }

    @Override
    public void corruptSegment(String id, Segment.SegmentCorruptionType corruptionType, Object param) {
        // Delegates to the segment itself, passing the corruption type and param unchanged.
        getDatabase().getExistingSegment(id).getSegment().corrupt(session, corruptionType, param);
    }

    @Override
    public boolean isSegmentConsistent(String id) {
        // The check writes its report to the writer for the segment administration structures
        // option.
        boolean result = getDatabase().getExistingSegment(id).getSegment().accept(session,
                writerFor(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES));
        // Flushed before returning, so the report has been written out by the time the caller gets
        // the result.
        flushWriters();
        return result;
    }
}
