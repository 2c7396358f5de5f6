/*
 * Runs segment checks through a local transaction session: each call looks up the segment by id in
 * the database and passes the stored session to it.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

/**
 * Consistency checker for a database accessed through a local session.
 */
class LocalDatabaseConsistencyChecker extends BasicDatabaseConsistencyChecker
{
    private final TransactionSession session;

    public LocalDatabaseConsistencyChecker(DatabaseImpl db, TransactionSession ses) {
        super(db);
        session = ses;
    }

    @Override
    public void corruptSegment(String id, Segment.SegmentCorruptionType corruptionType, Object param) {
        db.getSegment(id).getSegment().corruptSegment(session, corruptionType, param);
    }

    @Override
    public boolean checkSegmentAdministrationStructuresConsistency(String id) {
        // Output goes to the printer for the segment-administration-structures option, and the
        // segment's verdict is returned unchanged.
        boolean result = db.getSegment(id).getSegment().checkSegmentConsistency(session, getPrintWriter(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES));
        return result;
    }
}
