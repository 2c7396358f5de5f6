package com.minetra.xDB_10_5_11;

import com.minetra.kernel.TransactionSession;

/*
 * This class represents all those types of page log records whose applyRollback takes no action.
 */
abstract class NoRedoPageLogRecord extends PageLogRecord
{
	/**
	 * This is final, so subclasses cannot add work here. Their changes are applied only through
	 * redoPage.
	 */
	@Override
	final void applyRollback(TransactionSession session, byte[] data, long lsn, long prevLSN, boolean allowHealing)
	{
	}
}
