/*
 * Records a byte-range change to a segment superblock as a before image and an after image. The
 * record holds the header, the start offset at 24 and the length at 28, then length old bytes at
 * 32 followed by length new bytes. Redo copies the new image into the superblock. Undo turns the
 * same buffer into a compensation record, logs it, and writes the old image back under the LSN
 * that record receives.
 */
package com.minetra.kernel.logrecords;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;
import com.minetra.kernel.Segment;

public class LrSegmentModifySuperblock extends LogRecordWithPageid {
	private static final int LOGTYPE_SEGMENT_MODIFY_SUPERBLOCK = 0x36;
	static final int OFFSET_SUPERBLOCK_OFFSET = 24;
	static final int OFFSET_SUPERBLOCK_DATACHANGE_LENGTH = OFFSET_SUPERBLOCK_OFFSET + 4;
	static final int OFFSET_SUPERBLOCK_OLDDATA = OFFSET_SUPERBLOCK_DATACHANGE_LENGTH + 4;

	public static long createSegmentChangeSuperblock(TransactionSession session, long superid, int offset, byte[] data, int length, byte[] oldData) {
		// Both images are stored, so the size grows by twice the length: changing 10 bytes gives
		// 32 + 20 = 52 bytes, with the new data starting at 42.
		int size = OFFSET_SUPERBLOCK_OLDDATA + 2 * length;
		byte[] lr = session.getLogRecordBuffer(size);
		setType(lr, LOGTYPE_SEGMENT_MODIFY_SUPERBLOCK);
		// The previous-LSN link comes from the session's last LSN, not from the caller.
		setPrevLSN(lr, session.getLastLsn());
		setPageId(lr, superid);
		Page.writeInt(lr, OFFSET_SUPERBLOCK_OFFSET, offset);
		Page.writeInt(lr, OFFSET_SUPERBLOCK_DATACHANGE_LENGTH, length);
		System.arraycopy(oldData, 0, lr, OFFSET_SUPERBLOCK_OLDDATA, length);
		System.arraycopy(data, 0, lr, OFFSET_SUPERBLOCK_OLDDATA + length, length);
		return addLogRecord(lr, size, session, superid);
	}

	int getType() {
		return LOGTYPE_SEGMENT_MODIFY_SUPERBLOCK;
	}

	void redoWithPageid(TransactionSession session, byte[] lrdata, long lsn, long pageid) {
		LocalServer server = session.getServer();
		Segment segment = server.getDataFile(pageid).getSegment();
		int offset = Page.readInt(lrdata, OFFSET_SUPERBLOCK_OFFSET);
		int datalength = Page.readInt(lrdata, OFFSET_SUPERBLOCK_DATACHANGE_LENGTH);
		// Reading starts at the second image, OLDDATA + datalength, so redo reapplies the new
		// bytes.
		segment.redoModifySuperblock(session, offset, lrdata, OFFSET_SUPERBLOCK_OLDDATA + datalength, datalength, lsn);
	}

	void undo(TransactionSession session, byte[] lrdata, long lsn, long prevLSN, boolean isRecovery) {
		LocalServer server = session.getServer();
		long pageid = getPageId(lrdata);
		DataFile datafile = server.getDataFile(pageid);
		try {
		if (datafile != null && datafile.getSegment().isUsable()) {
			Segment segment = datafile.getSegment();
			int offset = Page.readInt(lrdata, OFFSET_SUPERBLOCK_OFFSET);
			int datalength = Page.readInt(lrdata, OFFSET_SUPERBLOCK_DATACHANGE_LENGTH);
			// Retyping must come before addLogRecord so that the appended record replays as a
			// compensation record, which rewrites the old image instead of the new one.
			LrSegmentModifySuperblockClr.modifyToSuperblockClrRecord(lrdata);
			// The whole buffer length is used as the record size, and the returned LSN replaces
			// lsn so the superblock is stamped with the compensation record's LSN.
			lsn = addLogRecord(lrdata, lrdata.length, session, pageid);
			// Reading starts at OLDDATA, so the old image is written back.
			segment.modifySuperblock(session, offset, lrdata, OFFSET_SUPERBLOCK_OLDDATA, datalength, lsn, true);
		}
		} catch(RuntimeException x) {
			// Outside recovery the exception reaches the caller; during recovery it is reported to
			// the server's data-file error handler instead.
			if (!isRecovery)
				throw x;
			session.getServer().handleDataFileError(datafile, x, session.getContext());
		}
	}

}
