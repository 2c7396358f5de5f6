/*
 * Compensation form of the superblock change record. It shares that record's layout and is made by
 * retyping an existing record buffer in place. Redo writes the old image at
 * OFFSET_SUPERBLOCK_OLDDATA back into the superblock, repeating the undo. Undo is empty, so a
 * compensation is never itself reversed.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;

public class LrSegmentModifySuperblockClr extends LogRecordWithPageid {
	private static final int LOGTYPE_SEGMENT_MODIFY_SUPERBLOCK_CLR = 0x37;

	static void modifyToSuperblockClrRecord(byte[] lr) {
		// Only the type changes; the offset, the length and both images stay where the original
		// record placed them.
		setType(lr, LOGTYPE_SEGMENT_MODIFY_SUPERBLOCK_CLR);
	}

	int getType() {
		return LOGTYPE_SEGMENT_MODIFY_SUPERBLOCK_CLR;
	}

	void redoWithPageid(TransactionSession session, byte[] lrdata, long lsn, long pageid) {
		LocalServer server = session.getServer();
		Segment segment = server.getDataFile(pageid).getSegment();

		int offset = Page.readInt(lrdata, LrSegmentModifySuperblock.OFFSET_SUPERBLOCK_OFFSET);
		int datalength = Page.readInt(lrdata, LrSegmentModifySuperblock.OFFSET_SUPERBLOCK_DATACHANGE_LENGTH);
		segment.modifySuperblock(session, offset, lrdata, LrSegmentModifySuperblock.OFFSET_SUPERBLOCK_OLDDATA, datalength, lsn, true);
	}

	void undo(TransactionSession session, byte[] lrdata, long lsn, long prevLSN, boolean isRecovery) {
	}

}
