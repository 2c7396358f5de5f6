package com.minetra.xDB_10_3_0;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

import java.util.List;

/**
 * Base of all kernel log records. A record starts with the type byte at 0, the transaction id at 1
 * to 8 and the previous LSN at 9 to 16.
 */
public abstract class LogRecord2 {

	private static final Class<?>[] LOG_RECORD_CLASSES = new Class[] {
			PageUpdateLog.class, PageInitLog.class, ZeroRunLogRecord.class,
			CommitRecord.class, SegmentPageRecord.class,
			BitmapAllocRecord.class, SuperAllocRecord.class,
			PageAllocRecord.class, FreePageRecord.class, PageAllocLog.class,
			AllocFreeLog.class, PageChangeRecord.class, PageFlushRecord.class,
			PageWriteRecord.class, XaPrepareLog.class, SegmentCreateRecord.class,
			SegmentDeleteRecord.class, CachedPage.class, BufferFlushRecord.class,
			RemoteNamebase.class, NamebaseUpdateRecord.class,
			NamebaseCreateRecord.class, QueueUpdateRecord.class, QueueSegment.class,
			SegmentRenameRecord.class, SegmentBase.class, Server2.class,
			NamedDatabaseObject.class, ServerStateRecord.class,
			PageSegmentRef.class, DatafileRemoveRecord.class, DatafileAddRecord.class,
			PageDatafileRef.class, PageRangeFreeRecord.class,
			NextLinkLog.class, PageNextLog.class, TailAppendLog.class,
			TailTrimLog.class, TreeTailLog.class, HeadSetLog.class,
			HeadClearLog.class, HeadLinkLog.class, HeadNextLog.class,
			ExtentFreeLog.class, LeafFreeLog.class, TreeSplitLog.class,
			TreeKeyLog.class, TreeNewRootLog.class, PageSplitLog.class,
			TreeRootLinkLog.class, TreeChildLinkLog.class,
			SegmentUpdateLog.class, SegmentClrLog.class,
			SegmentDropLog.class};

	/**
	 * Built once from LOG_RECORD_CLASSES. Each record type has a single instance, and it handles
	 * every record of that type.
	 */
	private static final LogRecord2[] logRecordsByType = createRecordTypeTable();

	private static LogRecord2[] createRecordTypeTable() {
		List<LogRecord2> result = Lists.newArrayList();
		for (Class<?> clazz : LOG_RECORD_CLASSES) {
			Object instance;
			try {
				// Every listed class needs an accessible no-argument constructor, or class
				// initialisation fails with error 2.
				instance = clazz.newInstance();
			} catch (Exception e) {
				throw new MinetraException(2, e,
						"Cannot instantiate log record class " + clazz.getName());
			}
			LogRecord2 lr = (LogRecord2) instance;
			// The array index comes from getType(), so the order of LOG_RECORD_CLASSES does not
			// matter; gaps between types stay null.
			int type = lr.getType();
			while (result.size() <= type) {
				result.add(null);
			}
			// Two classes with the same type code are caught only when assertions are enabled;
			// otherwise the later one wins.
			assert result.get(type) == null;
			result.set(type, lr);
		}
		return result.toArray(new LogRecord2[result.size()]);
	}

	/**
	 * Computes the log record buffer size for given server page size.
	 */
	public static int computeBufferSize(int pageSize) {
		// For example, a page size of 4096 gives 6144 + 32 = 6176 bytes. Multiplying before
		// halving keeps odd sizes from losing a byte.
		return 3*pageSize / 2 + 32;
	}

	public static void redo(TransactionSession session, byte[] record, long lsn,
			long prevLSN, boolean forceRecovery) {
		// Dispatches on the first byte of the record. Unknown or unregistered types fail with
		// error 2.
		int type = getRecordType(record);
		LogRecord2 lr = getRecordByType(type);
		lr.applyRedo(session, record, lsn, prevLSN, forceRecovery);
	}

	/**
	 * Redo the given log record if it needs it.
	 * 
	 * @param session
	 *            the kernel session
	 * @param record
	 *            the log record
	 * @param lsn
	 *            the LSN of the log record
	 * @param forceRecovery
	 *            whether data file failures are passed to the server instead
	 *            of being thrown
	 * @param mapper
	 *            the path mapper
	 * @return true if our page image needs to be refreshed.
	 */
	public static boolean redoIfNeeded(TransactionSession session, byte[] record,
			long lsn, boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper) {
		int type = getRecordType(record);
		LogRecord2 lr = getRecordByType(type);
		return lr.applyRedoIfNeeded(session, record, lsn, forceRecovery, mapper);
	}

	public static long getLsn(byte[] record, byte[] data) {
		int type = getRecordType(record);
		LogRecord2 lr = getRecordByType(type);
		return lr.getRelatedLsn(record, data);
	}

	public static void undo(long lsn, byte[] record, byte[] data) {
		int type = getRecordType(record);
		LogRecord2 lr = getRecordByType(type);
		lr.undoRecord(lsn, record, data);
	}

	private static LogRecord2 getRecordByType(int type) {
		if (type < 0 || type >= logRecordsByType.length
				|| logRecordsByType[type] == null) {
			throw new MinetraException(2,
					"Unexpected log record type " + type);
		}
		return logRecordsByType[type];
	}

	public static int getRecordType(byte[] record) {
		return Page.unpack1(record, 0);
	}

	public static void setRecordType(byte[] record, int type) {
		Page.writeByte(record, 0, type);
	}

	public static long getTransactionId(byte[] record) {
		return Page.readLong(record, 1);
	}

	public static void setTransactionId(byte[] record, long transactionId) {
		Page.writeLong(record, 1, transactionId);
	}

	public static long getPrevLSN(byte[] record) {
		return Page.readLong(record, 9);
	}

	public static void setPrevLSN(byte[] record, long prevLSN) {
		Page.writeLong(record, 9, prevLSN);
	}

	abstract int getType();

	/**
	 * @param lsn
	 *            the lsn of the log record
	 * @param forceRecovery
	 *            whether data file failures are passed to the server instead
	 *            of being thrown
	 */
	abstract void applyRedo(TransactionSession session, byte[] record, long lsn,
			long prevLSN, boolean forceRecovery);

	/**
	 * 
	 * @param session
	 *            the kernel session
	 * @param record
	 *            the log record
	 * @param lsn
	 *            the lsn of the log record
	 * @param forceRecovery
	 *            whether data file failures are passed to the server instead
	 *            of being thrown
	 * @param mapper
	 *            the path mapper
	 * @return true if our page image needs to be refreshed
	 */
	abstract boolean applyRedoIfNeeded(TransactionSession session, byte[] record,
			long lsn, boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper);

	/**
	 * Only record types that override this support LSN lookup; all others fail with error 2.
	 */
	long getRelatedLsn(byte[] record, byte[] data) {
		throw new MinetraException(2, "Unexpected log type "
				+ getRecordType(record));
	}

	/**
	 * Only record types that override this can be undone; all others fail with error 2.
	 */
	void undoRecord(long lsn, byte[] record, byte[] data) {
		throw new MinetraException(2, "Unexpected log type "
				+ getRecordType(record) + " at lsn "
				+ Long.toHexString(lsn));
	}

}
