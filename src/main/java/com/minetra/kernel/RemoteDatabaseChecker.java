/*
 * Runs consistency work for one database through a remote session, while the base class holds the
 * database and the report writers.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

public class RemoteDatabaseChecker extends ConsistencyChecker {
    private final RemoteSession session;

    public RemoteDatabaseChecker(DatabaseImpl database, RemoteSession sess) {
        super(database);
        session = sess;
    }

    @Override
    public void corruptSegment(String segmId, Segment.SegmentCorruptionType corruptionType, Object param) {
        session.corruptSegment(getDatabase(), segmId, corruptionType, param);
    }

    @Override
    public boolean isSegmentConsistent(String id) {
        boolean result = session.checkSegmentAdministrationStructures(
                getDatabase(), id,
                writerFor(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES));
        // Flushed before returning so that the report written during the remote check is complete
        // when the caller sees the result.
        flushWriters();
        return result;
    }

}
