/*
 * Base of the log record types. Each record is a byte array whose byte 0 holds the type, bytes 1
 * to 8 the transaction id and bytes 9 to 16 the LSN of the previous record. The static undoRecord,
 * redoRecord and page-version methods read the type byte and forward to the single instance kept
 * for that type. That instance is built once from CLASSES when the class is loaded. Subclasses
 * supply getType, undo and redo, and may override the two page-version hooks, which otherwise
 * throw.
 */
package com.minetra.kernel.logrecords;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.Page;

import java.util.List;

public abstract class LogRecord
{
    /**
     * The offsets are spaced by field width: a one-byte type, then two 8-byte longs ending before
     * offset 17, where LogRecordWithPageid places its page id.
     */
    private static final int LOGOFFSET_TYPE = 0;
    private static final int LOGOFFSET_TRANSID = 1;
    private static final int LOGOFFSET_PREVLSN = 9;

    /**
     * The order of this list does not decide the slot; each instance's getType does.
     */
    @SuppressWarnings("unchecked")
    private static final  Class[] CLASSES =
    {
            LrUpdate.class, LrUpdateClr.class, LrWrite.class, LrEnd.class,
            LrAllocExtend.class, LrAllocFreelist.class, LrAllocAllocpage.class, LrAllocClr.class,
            LrLastpage.class, LrRelease.class, LrReleaseClr.class, LrCreateFileheader.class,
            LrCreateSegmentheader.class, LrMaxfilesize.class, LrPrepare.class, LrIndexCreate.class,
            LrIndexCreateClr.class, LrIndexAddtoleaf.class, LrIndexAddtoleafClr.class,
            LrIndexRemovefromleaf.class, LrIndexRemovefromleafClr.class, LrIndexIncrementdepth.class,
            LrIndexSplitpage.class, LrIndexCompactleaf.class, LrIndexDeletepage.class,
            LrNamebaseCreate.class, LrNamebaseCreateClr.class, LrNamebaseAddentry.class,
            LrNamebaseIncrementdepth.class, LrNamebaseAddpage.class, LrNamebaseSplit.class, LrNamebaseRotate.class,
            LrIndexSetnextid.class,
            LrAllocExtendMultiple.class,
            
            LrTreeSegmentStackAlloc.class, LrTreeSegmentStackRelease.class,
            LrTreeSegmentQueueRelease.class, LrTreeSegmentQueueReleaseCLR.class,
            LrTreeSegmentAddQueueTailPage.class, LrTreeSegmentQueueRemove.class, LrTreeSegmentQueueRemoveCLR.class,
            LrTreeSegmentRemoveQueueHeadPage.class, LrTreeSegmentRemoveQueueHeadPageCLR.class,
            LrTreeSegmentBtreeRemoveFromLeaf.class, LrTreeSegmentBtreeRemoveFromLeafCLR.class,
            LrTreeSegmentBtreeAddToLeaf.class, LrTreeSegmentBtreeAddToLeafCLR.class,
            LrTreeSegmentBtreeIncrementDepth.class, LrTreeSegmentBtreeSplitPage.class,
            LrTreeSegmentBtreeDeleteRoot.class, LrTreeSegmentBtreeDeletePage.class,
            LrSegmentModifySuperblock.class, LrSegmentModifySuperblockClr.class, 
			LrReconstructSegment.class
    };
    /**
     * Filled during class initialisation, so a failure in createInstances stops LogRecord from
     * loading at all.
     */
    private static final LogRecord INSTANCES[] = createInstances();

    @SuppressWarnings("unchecked")
    private static LogRecord[] createInstances()
    {
        final List<LogRecord> result = Lists.newArrayList();
        for (Class<?> clazz : CLASSES)
        {
            final Object instance;
            try
            {
                // Each listed class needs an accessible no-argument constructor; any failure is
                // wrapped in a MinetraException naming the class.
                instance = clazz.newInstance();
            }
            catch (Exception e)
            {
                throw new MinetraException(2, e,
                        "Cannot instantiate log record class " + clazz.getName());
            }
            final LogRecord lr = (LogRecord) instance;
            final int type = lr.getType();
            // Pads with nulls up to the type index. For example, if the first instance reports
            // type 3, the list becomes null, null, null, instance. Unused type numbers stay as
            // null gaps.
            while (result.size() <= type)
                result.add(null);
            // Two classes reporting the same type are caught only when assertions are enabled;
            // otherwise the later class in CLASSES takes the slot.
            assert result.get(type) == null;
            result.set(type, lr);
        }
        return result.toArray(new LogRecord[result.size()]);
    }

    public static int maxLogRecordSize(int pageSize)
    {
        // Integer arithmetic with the multiply done first. For example, 4096 gives 6144 + 32 =
        // 6176, and 4097 gives 12291 / 2 = 6145, plus 32 = 6177.
        return pageSize * 3 / 2 + 32;
    }

    public static void undoRecord(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery)
    {
        final int type = getType(record);
        final LogRecord lr = getRecord(type);
        lr.undo(session, record, lsn, prevLSN, forceRecovery);
    }

    public static boolean redoRecord(TransactionSession session, byte[] record, long lsn, boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper)
    {
        final int type = LogRecord.getType(record);
        final LogRecord lr = getRecord(type);
        return lr.redo(session, record, lsn, forceRecovery, mapper);
    }

    public static long modifyPageVersionRecord(byte[] record, byte[] data)
    {
        final int type = LogRecord.getType(record);
        final LogRecord lr = getRecord(type);
        return lr.modifyPageVersion(record, data);
    }

    public static void modifyIndexPageVersionRecord(long lsn, byte[] record, byte[] data)
    {
        final int type = LogRecord.getType(record);
        final LogRecord lr = getRecord(type);
        lr.modifyIndexPageVersion(lsn, record, data);
    }

    private static LogRecord getRecord(int type)
    {
        // A type beyond the table and a null gap both fall through to the same exception.
        if (type >= 0
                && type < INSTANCES.length)
        {
            final LogRecord lr = INSTANCES[type];
            if (lr != null)
                return lr;
        }
        throw new MinetraException(2, "Unexpected log record type " + type);
    }

    abstract int getType();

    abstract void undo(TransactionSession session, byte[] record, long lsn, long prevLSN, boolean forceRecovery);

    abstract boolean redo(TransactionSession session, byte[] record, long lsn, boolean forceRecovery, MinetraFederationFactoryIf.PathMapper mapper);

    /**
     * Only record types that override this support page-version changes; for all others, reaching
     * it means the record type was unexpected.
     */
    long modifyPageVersion(byte[] record, byte[] data)
    {
        throw new MinetraException(2, "Unexpected log type " + LogRecord.getType(record));
    }

    void modifyIndexPageVersion(long logRecordLSN, byte[] record, byte[] data)
    {
        throw new MinetraException(2, "Unexpected log type " + LogRecord.getType(record) +
                " at lsn " + Long.toHexString(logRecordLSN));
    }

    public static int getType(final byte[] record)
    {
        // The type is read as one byte, so every type number returned by getType must fit in that
        // byte.
        return Page.unpack1(record, LOGOFFSET_TYPE);
    }

    public static void setType(final byte[] record, int type)
    {
        Page.writeByte(record, LOGOFFSET_TYPE, type);
    }

    public static long getTransId(final byte[] record)
    {
        return Page.readLong(record, LOGOFFSET_TRANSID);    	
    }

    public static void setTransId(final byte[] record, long transactionId)
    {
        Page.writeLong(record, LOGOFFSET_TRANSID, transactionId);
    }

    public static long getPrevLSN(final byte[] record)
    {
        return Page.readLong(record, LOGOFFSET_PREVLSN);
    }

    public static void setPrevLSN(byte[] record, long prevLSN)
    {
        Page.writeLong(record, LOGOFFSET_PREVLSN, prevLSN);
    }
}
