package com.minetra.xDB_10_5_11;

import com.minetra.kernel.DataFile;
import com.minetra.kernel.LocalServer;
import com.minetra.kernel.TransactionSession;

/*
 * This class is the superclass to represent page deallocation records.
 * The first field in the log record is a 7-byte pageId on which the change was made.
 */
public abstract class PageDeallocLogRecord extends PageLogRecord
{
	/*
	 * Remove the page from the page accessor and mark the page as allocated on the segment
	 * of its datafile.
	 */
	@Override
	final void applyRollback(TransactionSession session, byte[] buffer, long pos, long prevLSN, boolean allowHealing)
	{
		LocalServer server = session.getServer();
		long pageId = getPageId(buffer);
		DataFile dataFile = server.getDataFile(pageId);

		// The page leaves the accessor even when the data file is missing or unusable.
		server.getPageAccessor().remove(pageId);

		try
		{
			// The prev LSN from the record is passed on to the segment.
			if (dataFile != null && dataFile.getSegment().isUsable())
				dataFile.getSegment().logPagesAllocated(session, pageId, 1, prevLSN);
		}
		catch (RuntimeException e)
		{
			if (allowHealing)
				session.getServer().handleDataFileError(dataFile, e, session.getContext());
			else
				throw e;
		}
	}
}
