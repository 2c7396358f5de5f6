package com.minetra.xDB_10_5_11;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.TransactionSession;

/**
 * This extends LogRecord directly but reuses PageLogRecord's page id slot. Its redo therefore
 * skips the creation-LSN check.
 */
public final class PageWriteLogRecord extends LogRecord
{
	// Type identifier
	private static final byte PAGE_WRITE_TYPE = 13;

	// PageWrite log record
	private static final int PAGE_WRITE_SIZE = 24;

	/*
	 * Write a PAGE_WRITE_TYPE log record.
	 */
	public static long logPageWrite(TransactionSession session, long pageId)
	{
		String segId = session.getSegmentRef(pageId).getId();
		// No log record is written for an unlogged segment
		if (session.isNoLoggingSegment(segId))
			return session.getLastLsn();

		// Write the log record
		byte[] data = session.getLogRecordBuffer(PAGE_WRITE_SIZE);
		setType(data, PAGE_WRITE_TYPE);
		setPrevLsn(data, session.getLastLsn());
		// The record is 24 bytes: the 17-byte header plus the 7-byte page id.
		PageLogRecord.setPageId(data, pageId);

		return PageLogRecord.appendRecord(data, PAGE_WRITE_SIZE, session, pageId);
	}

	@Override
	int getType()
	{
		return PAGE_WRITE_TYPE;
	}

	@Override
	void applyRollback(TransactionSession session, byte[] data, long lsn, long prevLSN, boolean allowHealing)
	{
	}

	// Redo this operation by resetting the datafile of the page at the lsn of the log record
	@Override
	boolean applyRedoWithMapper(TransactionSession session, byte[] data, long lsn, boolean allowHealing, MinetraFederationFactoryIf.PathMapper pathMapper)
	{
		long pageId = PageLogRecord.getPageId(data);

		// Look up the DataFile
		DataFile dataFile = session.getServer().getDataFile(pageId);

		try
		{
			// The data file is reset at this record's LSN only when it exists and its segment is
			// usable.
			if (dataFile != null && dataFile.getSegment().isUsable())
			{
				dataFile.reset(session, lsn);
			}
		}
		catch (RuntimeException e)
		{
			if (allowHealing)
				session.getServer().handleDataFileError(dataFile, e, session.getContext());
			else
				throw e;
		}
		// A page write never ends a transaction.
		return false;
	}
}
