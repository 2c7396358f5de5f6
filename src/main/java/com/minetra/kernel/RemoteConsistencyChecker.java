/*
 * Runs consistency checks for a database through a remote session. Corruption reports and segment
 * checks are forwarded to the session, and the check output goes to the writer for the segment
 * administration structures option.
 */
package com.minetra.kernel;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;

public class RemoteConsistencyChecker extends CheckableDatabase {

	private final RemoteSession session;

	public RemoteConsistencyChecker(DatabaseImpl database, RemoteSession sess) {
		super(database);
		session = sess;
	}

	@Override
    public void reportCorruption(String segmId, Segment.SegmentCorruptionType corruptionType, Object param) {
		session.corruptSegment(database, segmId, corruptionType, param);
	}


	@Override
    public boolean checkSegmentById(String id) {
		boolean result = session.checkSegmentAdministrationStructures(database, id,
		        getWriter(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES));
		// Flushes the writers so the report text is written out before the result is returned.
		flushWriters();
		return result;
	}

}
