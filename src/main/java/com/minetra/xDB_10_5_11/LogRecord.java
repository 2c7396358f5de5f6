package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.TransactionSession;

import java.util.List;

/*
 * This class represents all types of log records and manipulates the common fields within log records.
 * This class also includes a static array of instances of all log records that provide the concrete
 * implementation of redo's and undo's for those records.
 */
public abstract class LogRecord
{
	// Offsets of the common fields in all log records.
	private static final int HEADER_TYPE_OFFSET = 0;
	/**
	 * The header has the type in byte 0, the transaction id in bytes 1-8 and the prev LSN in bytes
	 * 9-16. Page records continue at byte 17.
	 */
	private static final int HEADER_TXN_OFFSET = 1;
	private static final int HEADER_PREV_LSN_OFFSET = 9;

	// All the different types of log records.  Each instance is registered under the type it reports.
	private static final Class<?>[] RECORD_CLASSES =
	{
		PageDeltaLogRecord.class,
		PageLSNLogRecord.class,
		PageOwnerLogRecord.class,
		CommitLogRecord.class,
		PageFreeLogRecord.class,
		ExtentAllocLogRecord.class,
		SegmentAllocLogRecord.class,
		PageAllocLogRecord.class,
		SpaceAllocLog.class,
		PageAllocationLog.class,
		AllocBitmapLog.class,
		PageWriteLogRecord.class,
		PageReleaseLogRecord.class,
		DatafileValueLog.class,
		PrepareLog.class,
		BtreeValueLog.class,
		BtreeLinkLog.class,
		BtreeKeyInsertLog.class,
		BtreeKeyInsertUndoLog.class,
		BtreeKeyDeleteLog.class,
		BtreeKeyDeleteUndoLog.class,
		BtreePageRewriteLog.class,
		BtreeNodeSplitLog.class,
		BtreeRootUpdateLog.class,
		BtreeNodeLinksLog.class,
		SegmentDropLog.class,
		SegmentCreateLog.class,
		BtreeEntryLinkLog.class,
		PageContentsLog.class,
		BtreeNewRootLog.class,
		NodeLinkLog.class,
		PageNodeMoveLog.class,
		SequenceNextIdLog.class,
		PageRangeLogRecord.class,
		SegmentCreateLogRecord.class,
		SegmentLinkLogRecord.class,
		TailAppendLogRecord.class,
		TailTruncateLogRecord.class,
		SwitchTailLogRecord.class,
		HeadInsertLogRecord.class,
		HeadRemoveLogRecord.class,
		HeadLinkLogRecord.class,
		HeadUnlinkLogRecord.class,
		ExtentInsertLogRecord.class,
		ExtentDeleteLogRecord.class,
		PageRangeLogRecord2.class,
		LeafKeyLogRecord.class,
		TreeGrowLogRecord.class,
		NodeSplitLogRecord.class,
		RootFlagLogRecord.class,
		ChildLinkLogRecord.class,
		ReplaceBytesLog.class,
		ClrMarkerLog.class,
		SegmentInitLog.class,
		LibraryCreateLog.class,
	};

	/**
	 * This is built during class initialization. If any record class cannot be instantiated with a
	 * no-arg constructor, LogRecord fails to load.
	 */
	private static final LogRecord[] RECORD_INSTANCES = createRecordInstances();

	// Create and return an array of all instances
	private static LogRecord[] createRecordInstances()
	{
		List<LogRecord> result = Lists.newArrayList();
		for (Class<?> clazz: RECORD_CLASSES)
		{
			Object instance;
			try
			{
				instance = clazz.newInstance();
			}
			catch (Exception e)
			{
				throw new MinetraException(
					MinetraException.INTERNAL_ERROR,
					e,
					"Cannot instantiate log record class " + clazz.getName());
			}
			LogRecord logRecord = (LogRecord)instance;
			int type = logRecord.getType();
			// The list is padded with nulls so the array can be indexed by type. Gaps stay null
			// and are rejected by getRecordByType.
			while (result.size() <= type)
				result.add(null);
			// Types must be unique. Without -ea the assert is skipped and a later class silently
			// replaces an earlier one.
			assert result.get(type) == null;
			result.set(type, logRecord);
		}
		return result.toArray(new LogRecord[result.size()]);
	}

	/*
	 * Compute a buffer size for log records from the page size: one and a half page plus 32 bytes.
	 */
	public static int estimateBufferSize(int pageSize)
	{
		// Integer arithmetic applies, e.g. 4096 -> 6144 + 32 = 6176 and 4097 -> 6145 + 32 = 6177.
		return pageSize * 3 / 2 + 32;
	}

	/*
	 * Methods that use the LogRecord type to dispatch and execute a rollback or a redo
	 */

	public static void rollback(TransactionSession session, byte[] data, long pos, long prevLSN, boolean allowHealing)
	{
		int type = getType(data);
		LogRecord logRecord = getRecordByType(type);
		logRecord.applyRollback(session, data, pos, prevLSN, allowHealing);
	}

	/**
	 * The result comes from the record class. Of the records shown, only a commit returns true.
	 */
	public static boolean redoWithMapper(
		TransactionSession session,
		byte[] data,
		long pos,
		boolean allowHealing,
		MinetraFederationFactoryIf.PathMapper pathMapper)
	{
		int type = getType(data);
		LogRecord logRecord = getRecordByType(type);
		return logRecord.applyRedoWithMapper(session, data, pos, allowHealing, pathMapper);
	}

	/*
	 * Indicate whether this is the last log record in a transaction: a commit record or a prepare
	 * record.
	 */
	public static boolean isTransactionEnd(byte[] data)
	{
		int type = getType(data);
		return type == CommitLogRecord.COMMIT_TYPE
			|| type == PrepareLog.PREPARE_TYPE;
	}

	/*
	 * Undo the log record on a page image for an older page version and return the lsn to give
	 * that image, as determined by the log record type.
	 */
	public static long undoPageImage(byte[] data, byte[] buffer)
	{
		int type = getType(data);
		LogRecord logRecord = getRecordByType(type);
		return logRecord.applyUndoPageImage(data, buffer);
	}

	/*
	 * Methods for executing undo
	 */

	public static void undo(long pos, byte[] data, byte[] buffer)
	{
		int type = getType(data);
		LogRecord logRecord = getRecordByType(type);
		logRecord.applyUndo(pos, data, buffer);
	}

	private static LogRecord getRecordByType(int type)
	{
		// This rejects type bytes with no registered instance, including gaps and values past the
		// last type.
		if (type < 0 || type >= RECORD_INSTANCES.length || RECORD_INSTANCES[type] == null)
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unexpected log record type " + type);
		return RECORD_INSTANCES[type];
	}

	// Type accessors

	public static int getType(byte[] data)
	{
		// The type is read unsigned, so 0-255 are possible and none is negative.
		return Page.unpack1(data, HEADER_TYPE_OFFSET);
	}

	public static void setType(byte[] data, int type)
	{
		Page.writeByte(data, HEADER_TYPE_OFFSET, type);
	}

	// Transaction ID accessors

	public static long getTransactionId(byte[] data)
	{
		return Page.readLong(data, HEADER_TXN_OFFSET);
	}

	public static void setTransactionId(byte[] data, long value)
	{
		Page.writeLong(data, HEADER_TXN_OFFSET, value);
	}

	// Prevlsn accessors

	public static long getPrevLsn(byte[] data)
	{
		return Page.readLong(data, HEADER_PREV_LSN_OFFSET);
	}

	public static void setPrevLsn(byte[] data, long value)
	{
		Page.writeLong(data, HEADER_PREV_LSN_OFFSET, value);
	}

	/*
	 * Methods that are specific for each log record type
	 */

	abstract int getType();

	/**
	 * applyRollback undoes the record when its transaction rolls back; applyRedoWithMapper
	 * replays it. Page records do their page work only in applyRedoWithMapper.
	 */
	abstract void applyRollback(TransactionSession session, byte[] data, long pos, long prevLSN, boolean allowHealing);
	abstract boolean applyRedoWithMapper(
		TransactionSession session,
		byte[] data,
		long pos,
		boolean allowHealing,
		MinetraFederationFactoryIf.PathMapper pathMapper);

	/*
	 * Undo the log record on a page image and return the lsn to give that image.  By default a
	 * log record type does not support this.
	 */
	long applyUndoPageImage(byte[] data, byte[] buffer) {throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unexpected log type " + getType(data));}

	/*
	 * Undo the log record.  By default a log record type does not support this.
	 */
	void applyUndo(long pos, byte[] data, byte[] buffer) {throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unexpected log type " + getType(data) + " at lsn " + Long.toHexString(pos));}
}
