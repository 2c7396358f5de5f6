/*
 * Page deallocation record whose redo extends the page's datafile by that page at the record's
 * LSN. Its rollback comes from PageDeallocLogRecord.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.TransactionSession;

final class PageFreeLogRecord extends PageDeallocLogRecord
{
	// Type identifier
	private static final byte PAGE_FREE_TYPE = 6;

	@Override
	int getType()
	{
		return PAGE_FREE_TYPE;
	}

	@Override
	void redoPage(TransactionSession session, byte[] data, long lsn, long pageId)
	{
		DataFile.extendByPage(session, lsn, pageId);
	}

}
