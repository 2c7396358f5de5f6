/*
 * Type 6 record: plain redo removes its page, and conditional redo updates the segment file header
 * for that page.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.SegmentFile;

final class SegmentPageRecord extends PageRemoveRecord {

	@Override
	int getType() {
		return 6;
	}

	@Override
	void redoPage(TransactionSession session, byte[] record, long lsn, long pageid) {
		SegmentFile.updateHeaderForPage(session, lsn, pageid);
	}

}
