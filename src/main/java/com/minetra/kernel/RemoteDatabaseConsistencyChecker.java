/*
 * Runs segment consistency checks and segment corruption through a RemoteSession while inheriting
 * the rest of the checking from BasicDatabaseConsistencyChecker.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

public class RemoteDatabaseConsistencyChecker extends BasicDatabaseConsistencyChecker {

    private final RemoteSession session;

    /**
     * Creates checker for database.
     *
     * @param database - for which to perform checks
     */
    public RemoteDatabaseConsistencyChecker( DatabaseImpl database, RemoteSession sess)
    {
        super( database);
        session = sess;
    }

    @Override
    public void corruptSegment(String segmId, Segment.SegmentCorruptionType corruptionType, Object param)
    {
        session.corruptSegment( db, segmId, corruptionType, param);

    }

    @Override
    public boolean checkSegmentAdministrationStructuresConsistency(String id) {

        // Writes the check's report to the writer registered for the segment-administration
        // option. The writers are flushed before the result is returned, so the report is out when
        // the caller sees the result.
        boolean result = session.checkSegmentAdministrationStructures( db, id, getPrintWriter(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES) );
        flushPrintWriters();

        return result;
    }
}
