package com.minetra.xDB_10_5_11;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

/*
 * This highest level class to capture log records that relate to a page.  All PageLogRecords
 * have the pageId in the same position and a default redo method that checks the creation LSN
 * of the datafile before allowing the redo of that page.  The redo is only executed when the
 * datafile is usable and was created no later than the log record.  If those conditions are
 * met, the subclass implementation of redoPage is called.
 */
public abstract class PageLogRecord extends LogRecord
{
	// Offset of the page id in a log record that points to a page.
	private static final int PAGE_ID_OFFSET = 17;

	// Public accessor methods for page id
	public static long getPageId(byte[] data)
	{
		// The page id takes 7 bytes, 17-23, so type-specific fields start at byte 24.
		return Page.readLong7(data, PAGE_ID_OFFSET);
	}

	public static void setPageId(byte[] data, long value)
	{
		Page.pack7(data, PAGE_ID_OFFSET, value);
	}

	/*
	 * This method checks to see if a redo is required based on the lsn of the log record
	 * not being earlier than the file creation LSN.  If a redo is required, this method calls
	 * the redoPage method.
	 */
	@Override
	final boolean applyRedoWithMapper(
		TransactionSession session,
		byte[] data,
		long lsn,
		boolean allowHealing,
		MinetraFederationFactoryIf.PathMapper pathMapper)
	{
		long pageId = getPageId(data);
		// The lookup happens outside the try, so a failure here is never handed to healing.
		DataFile dataFile = getDataFile(session, data);
		try
		{
			// With no data file or an unusable segment, the record is skipped without error.
			if (dataFile != null)
			{
				if (dataFile.getSegment().isUsable())
				{
					long fileCreationLSN = dataFile.getCreationLsn();
					// Records logged before the data file's creation LSN are not applied to it.
					if (lsn >= fileCreationLSN)
					{
						redoPage(session, data, lsn, pageId);
					}
				}
			}
		}
		catch (RuntimeException e)
		{
			// With healing on, the failure goes to the server together with the data file.
			// Otherwise it propagates.
			if (allowHealing)
				session.getServer().handleDataFileError(dataFile, e, session.getContext());
			else
				throw e;
		}
		// Page records never end a transaction.
		return false;
	}

	DataFile getDataFile(TransactionSession session, byte[] data)
	{
		return session.getServer().getDataFile(getPageId(data));
	}

	/*
	 * Redo the change in the log record buffer.
	 */
	abstract void redoPage(TransactionSession session, byte[] data, long lsn, long pageId);

	/*
	 * Append a log record buffer and return the LSN for the log record.
	 */
	public static long appendRecord(byte[] data, int length, TransactionSession session, long pageId)
	{
		String segId = session.getSegmentRef(pageId).getId();
		// Callers must check for an unlogged segment before building a record.
		assert !session.isNoLoggingSegment(segId);
		return session.appendLogRecord(data, length);
	}
}
