/*
 * Implements a concurrent B-tree index kept in buffer-pool pages. It supports inserts, logical
 * deletes, exact-key lookups, key-range iteration, page splits, tree growth, leaf compaction and
 * unlinking of empty leaves, with redo methods that replay each logged change and undo methods for
 * creates, adds and removes. Lookups and changes descend from the root, latching each child before
 * releasing its parent; write latches go only on the pages being changed and, for splits and
 * deletions, on their parent or lowest non-empty ancestor. Read latches are tracked in
 * readLatches, so the finally blocks of most public methods can drop any left behind. Values are
 * deleted by setting a per-slot flag byte and removed later by compaction; key and value iterators
 * remember a page id, key number and page LSN, and search again when that LSN has moved.
 */
package com.minetra.kernel;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.minetra.core.StoredObject;
import com.minetra.core.index.BtreeIndexBase;
import com.minetra.core.index.CompositeIndexFilter;
import com.minetra.core.index.EmptyIterators;
import com.minetra.core.index.FullTextIndexLookup;
import com.minetra.core.index.IndexAdder;
import com.minetra.core.index.IndexValueIterator;
import com.minetra.core.index.OidIterator;
import com.minetra.core.index.OidWithScoreIterator;
import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;
import com.minetra.kernel.LatchTable.Latch;
import com.minetra.kernel.Segment.Extent;
import com.minetra.kernel.logrecords.LrIndexAddtoleaf;
import com.minetra.kernel.logrecords.LrIndexAddtoleafClr;
import com.minetra.kernel.logrecords.LrIndexCompactleaf;
import com.minetra.kernel.logrecords.LrIndexCreate;
import com.minetra.kernel.logrecords.LrIndexCreateClr;
import com.minetra.kernel.logrecords.LrIndexDeletepage;
import com.minetra.kernel.logrecords.LrIndexIncrementdepth;
import com.minetra.kernel.logrecords.LrIndexRemovefromleaf;
import com.minetra.kernel.logrecords.LrIndexRemovefromleafClr;
import com.minetra.kernel.logrecords.LrIndexSetnextid;
import com.minetra.kernel.logrecords.LrIndexSplitpage;
import com.minetra.util.BloomFilter;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * An Index is a special kind of page, a root page of a b-tree. Index leafpages
 * are all interlinked.
 */
public final class LocalConcurrentIndexRef extends ConcurrentIndexRef
{
	/**
	 * Callback used by traverseAllPages. It is called once per page id with the shared input; a
	 * false return makes the traversal's result false but does not stop the walk.
	 */
	private static interface TraverseConcurrentIndexAction<T>
	{
		boolean doAction(long pageid, T input);
	}

	private static final int SIZE_OFFSET = 2;

	/**
	 * Header fields start at byte 27: level (1 byte), key count at 28 (2 bytes) and the options
	 * int at 30, so HEADER_LENGTH_INTERNAL works out to 34.
	 */
	private static final int OFFSET_LEVEL = 27;
	private static final int OFFSET_NKEYS = OFFSET_LEVEL + 1;
	private static final int OFFSET_OPTIONS = OFFSET_NKEYS + 2;

	/**
	 * Internal pages: after these 34 bytes come an 8-byte next-id field when option bit 2 is set,
	 * then the first 7-byte child id, then each key's bytes trailed by the 7-byte id of the child
	 * to its right.
	 */
	private static final int HEADER_LENGTH_INTERNAL = OFFSET_OPTIONS + 4;

	/**
	 * Leaf-only fields reuse byte 34 for the stored slot size, which is one flag byte plus the
	 * value bytes of each slot.
	 */
	private static final int OFFSET_VALUESIZE = HEADER_LENGTH_INTERNAL;

	/**
	 * Byte 35 is nonzero once a slot on the leaf has been flagged deleted since the last
	 * compaction. The 8 bytes from 36 hold the LSN of the latest logged deletion, which
	 * testSpaceReclamation compares with the oldest undo LSN.
	 */
	private static final int OFFSET_DELETION_FLAG = OFFSET_VALUESIZE + 1;
	private static final int OFFSET_DELETION_LSN = OFFSET_DELETION_FLAG + 1;
	// Lsn of the last log record that modified the contents of the leaf
	private static final int OFFSET_MODIFICATION_LSN = OFFSET_DELETION_LSN + 8;

	/**
	 * Back and forward links to the neighbouring leaves are 7-byte page ids at 52 and 59; a zero
	 * link is treated as the end of the chain.
	 */
	private static final int OFFSET_LINKBACK = OFFSET_MODIFICATION_LSN + 8;
	private static final int OFFSET_LINKFORW = OFFSET_LINKBACK + 7;

	/**
	 * Leaf entries start at byte 66. Each entry is a 2-byte key length, the key bytes, then that
	 * key's slots sorted by value, and each slot is a flag byte (0 live, nonzero deleted) followed
	 * by the value.
	 */
	private static final int HEADER_LENGTH_LEAF = OFFSET_LINKFORW + 7;

	private final TransactionSession session;
	private final long rootpage;
	/**
	 * When false, readLockValueAndSkip returns values without locking the objects that own them.
	 */
	private boolean lockData = true;

	/**
	 * Read latches from readLatch and tryReadLatch are recorded here so releaseAllReadLatches, run
	 * in the finally blocks of the public operations, can drop any still held after an exception.
	 * Write latches are never added, except that downgradeLatch adds a latch when it turns back
	 * into a read latch.
	 */
	private final Collection<Latch> readLatches = Sets.newLinkedHashSet();

	public LocalConcurrentIndexRef(TransactionSession session, long rootpage,
		boolean lockData)
	{
		this.session = session;
		this.rootpage = rootpage;
		this.lockData = lockData;
	}

	@Override
	Session getSession()
	{
		return session;
	}

	private LocalServer getLocalServer()
	{
		return session.getServer();
	}

	private LockManager getLockManager()
	{
		return getLocalServer().getLockManager();
	}

	private LatchTable getLatchManager()
	{
		return getLocalServer().getLatchTable();
	}

	private IndexValueWaitersMap getIndexValueWaitersMap()
	{
		return getLocalServer().getIndexValueWaitersMap();
	}

	/**
	 * The latch leaves the tracked set only when release() returns false. Write latches pass
	 * through here too, and removing one that was never recorded has no effect.
	 */
	private void releaseLatch(Latch latch)
	{
		if(!latch.release())
		{
			readLatches.remove(latch);
		}
	}

	/**
	 * After a successful upgrade the latch is a write latch, so it stops being tracked. On failure
	 * the caller still holds the read latch and must release it.
	 */
	private boolean tryUpgradeLatch(Latch latch)
	{
		if(latch.tryUpgrade())
		{
			readLatches.remove(latch);
			return true;
		}
		return false;
	}

	/**
	 * Reverse of tryUpgradeLatch: the latch is a read latch again and is tracked once more.
	 */
	private void downgradeLatch(Latch latch)
	{
		latch.downgrade();
		readLatches.add(latch);
	}

	private void releaseAllReadLatches()
	{
		for(Latch latch : readLatches)
		{
			latch.release();
		}
		readLatches.clear();
	}

	private Latch readLatch(long id)
	{
		Latch latch = getLatchManager().acquireRead(id);
		readLatches.add(latch);
		return latch;
	}

	/**
	 * Returns null when tryAcquireRead grants nothing; only a granted latch is tracked.
	 */
	private Latch tryReadLatch(long id)
	{
		Latch latch = getLatchManager().tryAcquireRead(id);
		if(latch != null)
		{
			readLatches.add(latch);
		}
		return latch;
	}

	private void instantDurationReadLatch(long id)
	{
		getLatchManager().instantDurationReadLatch(id);
	}

	private Latch writeLatch(long id)
	{
		return getLatchManager().acquireWrite(id);
	}

	private Latch tryWriteLatch(long id)
	{
		return getLatchManager().tryAcquireWrite(id);
	}

	private void instantDurationWriteLatch(long id)
	{
		getLatchManager().instantDurationWriteLatch(id);
	}

	private BufferPool getBufferPool()
	{
		return session.getBufferPool();
	}

	private CachedPage findReadOnlyPage(long id)
	{
		return findReadOnlyPage(id, getLocalServer(), session);
	}

	private byte[] findReadOnlyPageData(long id)
	{
		return findReadOnlyPageData(id, getLocalServer(), session);
	}

	private static CachedPage findReadOnlyPage(long id, LocalServer server,
		TransactionSession session)
	{
		return session.getBufferPool().findReadOnlyPage(server, id);
	}

	private static byte[] findReadOnlyPageData(long id, LocalServer server,
		TransactionSession session)
	{
		return findReadOnlyPage(id, server, session).acquireData();
	}

	/**
	 * Leaf reads differ from plain page reads in two ways. A read-only session on a READ_WRITE
	 * segment reads its own index page version instead of the buffer-pool copy. Every other read
	 * also checks whether the leaf should be queued for cleaning.
	 */
	private byte[] findLeafPageData(long id)
	{
		if(session.getReadOnlyMode())
		{
			if(session.getServer().getDataFile(id).getSegment()
				.getState() == MinetraSegmentIf.SegmentState.READ_WRITE)
			{
				// In read-only mode pages of writable segments are read
				// through the session's index page version.
				Page page = session.getPage(id);
				return page.getIndexPageVersion(session);
			}
		}
		byte[] data = findReadOnlyPageData(id);
		checkSpaceReclamation(session, data, id);
		return data;
	}

	private CachedPage findWritablePage(long id, long lsn)
	{
		return getBufferPool().findWritablePage(getLocalServer(), id, lsn);
	}

	private CachedPage findWritablePage(long id)
	{
		return getBufferPool().findWritablePage(getLocalServer(), id);
	}

	private CachedPage createNewPage(long id, long lsn)
	{
		return getBufferPool().createNewPage(getLocalServer(), id, lsn);
	}

	private CachedPage createNewPage(long id)
	{
		return getBufferPool().createNewPage(getLocalServer(), id);
	}

	private static int getLevel(byte[] data)
	{
		return Page.unpack1(data, OFFSET_LEVEL);
	}

	private static void setLevel(byte[] data, int level)
	{
		Page.writeByte(data, OFFSET_LEVEL, level);
	}

	private static int getNKeys(byte[] data)
	{
		return Page.readUnsignedShort(data, OFFSET_NKEYS);
	}

	private static void setNKeys(byte[] data, int nkeys)
	{
		Page.writeShort(data, OFFSET_NKEYS, nkeys);
	}

	/*
	 * option 0x00000002: index has next-id field on rootpage
	 */
	private static int getOptions(byte[] data)
	{
		return Page.readInt(data, OFFSET_OPTIONS);
	}

	private static boolean hasNextIdField(byte[] data)
	{
		if((getOptions(data) & 2) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * With the next-id option, internal data starts 8 bytes later, so the first child id sits at
	 * 42 instead of 34.
	 */
	private static int getHeaderLengthInternal(byte[] data)
	{
		assert getLevel(data) > 0;
		int n = HEADER_LENGTH_INTERNAL;
		// next-id field exists in internal pages right behind header if
		// hasNextIdField
		if(hasNextIdField(data))
		{
			n += 8;
		}
		return n;
	}

	private static void setOptions(byte[] data, int options)
	{
		Page.writeInt(data, OFFSET_OPTIONS, options);
	}

	/**
	 * The returned size includes the flag byte: a leaf created with value size 8 stores 9 here,
	 * and getValue copies 8 bytes.
	 */
	private static int getValuesize(byte[] data)
	{
		checkLeaf(data);
		return Page.unpack1(data, OFFSET_VALUESIZE);
	}

	private static void setValuesize(byte[] data, int valuesize)
	{
		checkLeaf(data);
		Page.writeByte(data, OFFSET_VALUESIZE, valuesize);
	}

	private static boolean getDeletionFlag(byte[] data)
	{
		checkLeaf(data);
		if(Page.unpack1(data, OFFSET_DELETION_FLAG) != 0)
		{
			return true;
		}
		return false;
	}

	private static void setDeletionFlag(byte[] data, boolean flag)
	{
		checkLeaf(data);
		Page.writeByte(data, OFFSET_DELETION_FLAG, flag ? 1 : 0);
	}

	private static long getDeletionLSN(byte[] data)
	{
		checkLeaf(data);
		return Page.readLong(data, OFFSET_DELETION_LSN);
	}

	private static void setDeletionLSN(byte[] data, long lsn)
	{
		checkLeaf(data);
		Page.writeLong(data, OFFSET_DELETION_LSN, lsn);
	}

	static long getModificationLSN(byte[] data)
	{
		checkLeaf(data);
		return Page.readLong(data, OFFSET_MODIFICATION_LSN);
	}

	private static void setModificationLSN(byte[] data, long lsn)
	{
		checkLeaf(data);
		Page.writeLong(data, OFFSET_MODIFICATION_LSN, lsn);
	}

	private static long getLinkBack(byte[] data)
	{
		checkLeaf(data);
		return Page.unpack7(data, OFFSET_LINKBACK);
	}

	private static void setLinkBack(byte[] data, long back)
	{
		checkLeaf(data);
		Page.pack7(data, OFFSET_LINKBACK, back);
	}

	private static long getLinkForw(byte[] data)
	{
		checkLeaf(data);
		return Page.unpack7(data, OFFSET_LINKFORW);
	}

	private static void setLinkForw(byte[] data, long forw)
	{
		checkLeaf(data);
		Page.pack7(data, OFFSET_LINKFORW, forw);
	}

	private static void checkLeaf(byte[] data)
	{
		assert getLevel(data) == 0 : CachedPage.getPageId(data);
	}

	/**
	 * The offset table grows down from the page end, with entry n being the 2-byte word at
	 * data.length - 2*(n+1). Entry n is where key n begins, and entry nkeys marks the end of used
	 * data, so it also serves as the start of free space. On a 4096-byte page, entry 0 is at 4094
	 * and entry 2 at 4090.
	 */
	private static int getStart(byte[] data, int n)
	{
		return Page.readUnsignedShort(data, data.length - 2 * (n + 1));
	}

	private static void setStart(byte[] data, int n, int v)
	{
		Page.writeShort(data, data.length - 2 * (n + 1), v);
	}

	/**
	 * Builds the root as a leaf whose owner is the root itself, with entry 0 pointing at the end
	 * of the leaf header. The stored slot size is one more than requested, leaving room for the
	 * per-slot deletion flag. When lsn is 0 this is a fresh create, so the create record is
	 * written and its LSN is stamped. During redo the given lsn is used and nothing is logged.
	 */
	private static void initializeRootPage(TransactionSession session, long rootpage,
		int valuesize, int options, long lsn, long prevLSN)
	{
		LocalServer server = session.getServer();
		Latch latch = server.getLatchTable().acquireWrite(rootpage);
		CachedPage page = server.getBufferPool().createNewPage(server, rootpage,
			lsn);
		byte[] data = page.acquireData();

		Page.setOwnerId(data, rootpage);
		Page.writePageType(data, 10);

		setOptions(data, options);
		setValuesize(data, valuesize + 1);
		setStart(data, 0, HEADER_LENGTH_LEAF);

		if(lsn == 0)
		{
			lsn = LrIndexCreate.createLogRecordIndexCreate(session, rootpage,
				valuesize, options, prevLSN);
		}
		page.writeLsn(lsn);
		latch.release();
	}

	// Creates a new b tree with an initial depth of 1 (root + leaves) and
	// returns the page id of the root.
	static long createConcurrentIndex(TransactionSession session, Segment segment,
		int valuesize, int options, boolean lockData)
	{
		long prevLSN = session.getLastLsn();
		long rootpage = allocateFreePage(segment, session);
		initializeRootPage(session, rootpage, valuesize, options, 0, prevLSN);
		LocalConcurrentIndexRef index = new LocalConcurrentIndexRef(session,
			rootpage, lockData);
		Latch latch = index.writeLatch(rootpage);
		// incrementDepth moves the new leaf to its own page, so the returned root is already a
		// level-1 internal page with one child. addIfSpace, remove and lookup all read the root as
		// a parent, which this guarantees.
		index.incrementDepth();
		latch.release();
		return rootpage;
	}

	/**
	 * Frees every page of the tree first, then writes the create's compensation record chained to
	 * prevLSN.
	 */
	public void undoCreateConcurrentIndex(long prevLSN)
	{
		releaseAllPages();
		LrIndexCreateClr.createLogRecordIndexCreateCLR(session, rootpage,
			prevLSN);
	}

	/**
	 * Rebuilds only the root; the depth increase that followed the create replays from its own log
	 * record.
	 */
	public static void redoCreateConcurrentIndex(TransactionSession session, long lsn,
		long rootpage, int valuesize, int options)
	{
		initializeRootPage(session, rootpage, valuesize, options, lsn, 0);
	}

	/************************************************************************
	 * IndexPage functions
	 ************************************************************************/
	private static int compareKeys(byte[] first, int firstOffset, int firstLen,
		byte[] second, int secondOffset, int secondLen)
	{
		// Keys are compared byte by byte as unsigned values first and by
		// length second; +-2 means the contents differ, +-1 that one key is a
		// prefix of the other
		int compareLen = Math.min(firstLen, secondLen);
		// Example: "ab" against "abc" gives -1 because it is a prefix, and "ac" against "abc"
		// gives 2 because 'c' > 'b'. Keeping prefix results apart from mismatches lets
		// getChildPageKey choose, through its limit, on which side a prefix falls.
		for(int i = 0; i < compareLen; i++)
		{
			int firstByte = first[firstOffset + i];
			int secondByte = second[secondOffset + i];
			if(firstByte != secondByte)
			{
				// Masking with 255 compares the bytes as unsigned, so 0x80 sorts after 0x7F.
				return (firstByte & 255) < (secondByte & 255) ? -2 : 2;
			}
		}
		if(firstLen == secondLen)
		{
			return 0;
		}
		return firstLen == compareLen ? -1 : 1;
	}

	private static int compareKeys(byte[] searchKey, byte[] a, int offset,
		int keylen)
	{
		return compareKeys(searchKey, 0, searchKey.length, a, offset, keylen);
	}

	static int compareKeys(byte[] key1, byte[] key2)
	{
		return compareKeys(key1, key2, 0, key2.length);
	}

	private static int getChildPageKey(byte[] data, byte[] key, int limit)
	{
		// Returns key number on a page with larger or equal key. In the case of
		// internal page, this is the key number of the page above the searchkey.
		// In the case of a leaf page, it is insertion point in the page for the
		// new node.
		int nkeys = getNKeys(data);
		int low = 0;
		int high = nkeys;
		// On internal pages, key n runs from entry n to 7 bytes before entry n+1, where child
		// n+1's id is stored. The search returns how many keys satisfy compareKeys(key, stored) >=
		// limit. With keys "b" and "d" and limit 0, "c" yields 1 and "d" yields 2. With limit 1,
		// "d" yields 1 because an equal key no longer counts. With limit -1, a search key "d" also
		// counts a stored "da" it is a prefix of.
		while(high > low)
		{
			int mid = (high + low) / 2;
			int offset = getStart(data, mid);
			int end = getStart(data, mid + 1) - 7;
			int cmp = compareKeys(key, data, offset, end - offset);
			if(cmp >= limit)
			{
				low = mid + 1;
			}
			else
			{
				high = mid;
			}
		}
		return low;
	}

	private static int getChildPageKey(byte[] data, byte[] key)
	{
		return getChildPageKey(data, key, 0);
	}

	/**
	 * Child n's 7-byte id lies right before entry n; for n = 0 that is directly after the internal
	 * header, as setNewRootContent lays it out.
	 */
	private static long getChildPageId(byte[] data, int n)
	{
		int offset = getStart(data, n) - 7;
		return Page.unpack7(data, offset);
	}

	private static long getChildPageId(byte[] data, byte[] searchKey, int limit)
	{
		int k = getChildPageKey(data, searchKey, limit);
		return getChildPageId(data, k);
	}

	private static long getChildPageId(byte[] data, byte[] searchKey)
	{
		return getChildPageId(data, searchKey, 0);
	}

	/**
	 * Leaf-only: reads the 2-byte length at the entry start and returns a copy of the key bytes
	 * without their slots.
	 */
	private static byte[] getKey(byte[] data, int n)
	{
		int offset = getStart(data, n);
		int len = Page.readUnsignedShort(data, offset);
		byte[] key = new byte[len];
		System.arraycopy(data, offset + 2, key, 0, len);
		return key;
	}

	/**
	 * offset points at a slot's flag byte, which the copy skips.
	 */
	private static byte[] getValue(byte[] data, int offset)
	{
		int len = getValuesize(data) - 1;
		byte[] value = new byte[len];
		System.arraycopy(data, offset + 1, value, 0, len);
		return value;
	}

	/**
	 * key holds the index key followed by one slot (flag plus value). The length written therefore
	 * covers the key part only, and the whole array is copied after it, giving an entry with
	 * exactly one slot.
	 */
	private static void copyKeyValue(byte[] key, byte[] dest, int offset,
		int valuesize)
	{
		int keylen = key.length - valuesize;
		Page.writeShort(dest, offset, keylen);
		System.arraycopy(key, 0, dest, offset + 2, key.length);
	}

	/**
	 * Sets entries from..to of dest to entries from+shift..to+shift of src plus movelen. This
	 * shifts a page's own table after bytes are inserted or removed, and also builds a new page's
	 * table from a split page's table.
	 */
	private static void copyOffsets(byte[] src, int from, int to, byte[] dest,
		int shift, int movelen)
	{
		for(int i = from; i <= to; i++)
		{
			setStart(dest, i, getStart(src, i + shift) + movelen);
		}
	}

	// Return 0 if there is not enough space, otherwise add the data to the leaf
	// page and return 1 if the data was added and return 2 if the data was
	// already present
	private static int addToLeafData(byte[] data, byte[] searchKey)
	{
		// searchKey is the key bytes followed by one slot, so the key part is searchKey.length -
		// valuesize bytes and the compared value part is its last valuesize-1 bytes.
		int valuesize = getValuesize(data);
		int nkeys = getNKeys(data);
		// freeend is where entry nkeys sits, and the word read there (freespace) is the end of
		// used data; the gap between them is the free space.
		int freeend = data.length - 2 * (nkeys + 1);
		int freespace = Page.readUnsignedShort(data, freeend);
		int low = 0;
		int high = nkeys - 1;
		while(high >= low)
		{
			int mid = (high + low) / 2;
			int offset = getStart(data, mid); // as in lookup
			int keylen = Page.readUnsignedShort(data, offset);
			int cmpKey = compareKeys(searchKey, 0, searchKey.length
				- valuesize, data, offset + 2, keylen);
			if(cmpKey == 0)
			{
				int nodeoffset = offset + 2 + keylen;
				int end = getStart(data, mid + 1);
				int l = 0;
				// Binary search over this key's slots, comparing value bytes only, so a slot
				// flagged deleted still matches. Every stored key keeps at least one slot, so the
				// loop body runs at least once.
				int h = (end - nodeoffset) / valuesize - 1;
				do
				{
					int m = (h + l) / 2;
					int mo = nodeoffset + valuesize * m;
					int cmpValue = compareKeys(searchKey, searchKey.length
						- (valuesize - 1), valuesize - 1, data, mo + 1,
						valuesize - 1);
					if(cmpValue == 0)
					{
						// A matching slot flagged deleted is revived in place by clearing its
						// flag. That needs no space, but it still counts as a change (result 1)
						// and is logged by the caller.
						if(data[mo] == 0)
						{
							// value already found
							return 2;
						}
						data[mo] = 0; // cancel the deletion flag when a value
						// is added
						return 1;
					}
					else if(cmpValue > 0)
					{
						l = m + 1;
					}
					else
					{
						h = m - 1;
					}
				}
				while(h >= l);
				// The new slot goes at position l, the first slot with a larger value. The rest of
				// the page up to freespace moves right by one slot, and every later offset entry
				// grows by valuesize. With valuesize 9, slots at 70 and 79, and a value between
				// them, l is 1: the slot is written at 79 and the old second slot moves to 88.
				if(freeend - freespace < valuesize)
				{
					return 0;
				}
				nodeoffset += valuesize * l;
				System.arraycopy(data, nodeoffset, data, nodeoffset
					+ valuesize, freespace - nodeoffset);
				System.arraycopy(searchKey, searchKey.length - valuesize, data,
					nodeoffset, valuesize);
				copyOffsets(data, mid + 1, nkeys, data, 0, valuesize);
				return 1;
			}
			else if(cmpKey > 0)
			{
				low = mid + 1;
			}
			else
			{
				high = mid - 1;
			}
		}
		// adding a key, node pair as there is no such key above
		if(searchKey.length + 2 + 2 > freeend - freespace)
		{
			return 0;
		}
		// The new entry needs its 2-byte length, the key and one slot, plus a new 2-byte offset
		// entry; searchKey.length already counts the slot.
		int start = getStart(data, low);
		int movelen = searchKey.length + 2;
		System.arraycopy(data, start, data, start + movelen, freespace - start);
		copyKeyValue(searchKey, data, start, valuesize);
		// The table is walked from the new last entry downwards, so each entry is read before it
		// is overwritten. Entries after the insertion point move by movelen, and entry low keeps
		// pointing at the new key.
		for(int i = nkeys + 1; i > low; i--)
		{
			Page.writeShort(data, data.length - 2 * (i + 1), Page.readUnsignedShort(data,
				data.length - 2 * i)
				+ movelen);
		}
		setNKeys(data, nkeys + 1);
		return 1;
	}

	/**
	 * True only when the leaf has flagged deletions and the latest one is older than the server's
	 * globally oldest undo LSN. A newer deletion keeps the flagged slots in place, where undo code
	 * that clears their flag can still find them.
	 */
	private static boolean testSpaceReclamation(TransactionSession session,
		byte[] data)
	{
		if(!getDeletionFlag(data))
		{
			return false;
		}
		long deletionLSN = getDeletionLSN(data);
		assert deletionLSN != 0;
		if(deletionLSN < session.getServer().getGloballyOldestUndoLSN())
		{
			return true;
		}
		return false;
	}

	/**
	 * A leaf without keys counts as empty only if it has a neighbour, so the only leaf of a tree
	 * is never reported empty and never unlinked.
	 */
	private static boolean isEmptyPage(byte[] data)
	{
		if((getNKeys(data) == 0)
			&& ((getLinkForw(data) != 0) || (getLinkBack(data) != 0)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Runs on every leaf read through findLeafPageData. Only pages in READ_WRITE segments are
	 * queued, and IndexCleaner does the actual work later.
	 */
	static void checkSpaceReclamation(TransactionSession session, byte[] data,
		long pageid)
	{
		if(isEmptyPage(data) || testSpaceReclamation(session, data))
		{
			if(session.getServer().getDataFile(pageid).getSegment()
				.getState() == MinetraSegmentIf.SegmentState.READ_WRITE)
			{
				enqueueLeaf(session, pageid);
			}
		}
	}

	private static void enqueueLeaf(TransactionSession session, long pageid)
	{
		// This method should only be called for pages that are read-latched
		assert session.getServer().getLatchTable().isReadLocked(pageid);
		IndexCleaner.enqueueLeaf(session, pageid);
	}

	/**
	 * Compacts in place from left to right. Live slots and their key are copied down to newstart,
	 * which never passes the read position, so nothing unread is overwritten. A key whose slots
	 * are all deleted disappears along with its offset entry. For example, key A with one live and
	 * one deleted slot, followed by key B with only a deleted slot, leaves just A with its live
	 * slot and returns true.
	 */
	private static boolean doSpaceReclamation(byte[] data)
	{
		int valuesize = getValuesize(data);
		boolean found = false;

		int nkeys = getNKeys(data);
		int newnkeys = 0;

		int start = HEADER_LENGTH_LEAF;
		int newstart = HEADER_LENGTH_LEAF;
		for(int i = 0; i < nkeys; i++)
		{
			boolean keycopied = false;
			// nodes are there from start->end
			int end = getStart(data, i + 1);
			int keylen = 2 + Page.readUnsignedShort(data, start);
			int offset = start + keylen;
			while(offset < end)
			{
				if(data[offset] == 0)
				{
					// copy key and data if not there yet
					if(!keycopied)
					{
						if(newstart != start)
						{
							System.arraycopy(data, start, data, newstart, keylen);
						}
						newstart += keylen;
						keycopied = true;
					}
					if(newstart != offset)
					{
						System.arraycopy(data, offset, data, newstart, valuesize);
					}
					newstart += valuesize;
				}
				else
				{
					found = true;
				}
				offset += valuesize;
			}
			// Entry 0 stays at the header end, and entry newnkeys is written as each kept key
			// closes, so the table always ends at the last kept byte.
			if(keycopied)
			{
				newnkeys++;
				// fill the offset tables
				setStart(data, newnkeys, newstart);
			}
			start = end;
		}
		setNKeys(data, newnkeys);
		setDeletionFlag(data, false);
		setDeletionLSN(data, 0);
		return found;
	}

	private boolean reclaimSpaceFromLeaf(byte[] data)
	{
		if(!testSpaceReclamation(session, data))
		{
			return false;
		}
		return doSpaceReclamation(data);
	}

	/**
	 * Runs before every add or remove on a write-latched leaf and from cleanLeafPage. A record is
	 * written only when slots were actually dropped, which is why redoCompactLeaf can assert that
	 * replay drops some too.
	 */
	private void compactLeaf(CachedPage pageImpl)
	{
		byte[] data = pageImpl.acquireData();
		boolean found = reclaimSpaceFromLeaf(data);
		if(found)
		{
			long lsn = LrIndexCompactleaf.createLogRecordIndexCompactLeaf(
				session, pageImpl.getPageId(), rootpage);
			pageImpl.writeLsn(lsn);
		}
	}

	/**
	 * As in the other redo methods, the change is reapplied only when the record's LSN is newer
	 * than the page LSN and the page LSN is nonzero.
	 */
	public void redoCompactLeaf(long pageid, long lsn)
	{
		Latch latch = writeLatch(pageid);
		CachedPage pageImpl = findReadOnlyPage(pageid);
		long pageLSN = pageImpl.getLsn();
		if((lsn > pageLSN) && (pageLSN != 0))
		{
			pageImpl = findWritablePage(pageid, lsn);
			byte[] data = pageImpl.acquireData();
			boolean result = doSpaceReclamation(data);
			assert result;
			pageImpl.writeLsn(lsn);
		}
		releaseLatch(latch);
	}

	// Return true on success, false when leaf has to be split
	private boolean addToLatchedLeaf(long pageid, Latch latch,
		byte[] searchKey)
	{
		// Compacting first may free the bytes the insert needs and spare a split.
		CachedPage pageImpl = findWritablePage(pageid);
		compactLeaf(pageImpl);
		byte[] data = pageImpl.acquireData();
		int result = addToLeafData(data, searchKey);
		// Only result 1 changes the page; result 2 (value already live) writes nothing.
		// prevPageLSN chains the record to the page's previous modification, and the new LSN
		// becomes the page's modification LSN.
		if(result == 1)
		{
			long prevPageLSN = getModificationLSN(data);
			long lsn = LrIndexAddtoleaf.createLogRecordIndexAddToLeaf(session,
				pageid, rootpage, searchKey, prevPageLSN);
			setModificationLSN(data, lsn);
			pageImpl.writeLsn(lsn);
		}
		// The leaf latch is released here in every case, including when the caller must split.
		releaseLatch(latch);
		if(result != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Descends under read latches, latching each child before releasing its parent. Below a
	 * level-1 page the leaf is write latched instead, so an insert write-latches only its target
	 * leaf. Returns false when that leaf had no room.
	 */
	private boolean addIfSpace(byte[] searchKey)
	{
		Latch parentLatch = readLatch(rootpage);
		long parent = rootpage;
		while(true)
		{
			byte[] data = findReadOnlyPageData(parent);
			int level = getLevel(data);
			long child = getChildPageId(data, searchKey);

			if(level == 1) // child is a leaf
			{
				Latch childLatch = writeLatch(child);
				releaseLatch(parentLatch);
				return addToLatchedLeaf(child, childLatch, searchKey);
			}
			Latch childLatch = readLatch(child);
			releaseLatch(parentLatch);
			parent = child;
			parentLatch = childLatch;
		}
	}

	/**
	 * New pages come from the segment that holds the root, one page per extent.
	 */
	private long allocateFreePage()
	{
		Segment segment = session.getServer().getDataFile(rootpage)
			.getSegment();
		return allocateFreePage(segment, session);
	}

	private static long allocateFreePage(Segment segment, TransactionSession session)
	{
		Extent extent = segment.allocateExtent(session, 1, 1);
		assert extent.getNumPages() == 1;
		long pageid = extent.getFirstPage();
		return pageid;
	}

	/**
	 * Turns the page into an internal page one level higher, with zero keys and a single child.
	 * The next-id field is cleared only when a leaf root becomes internal, because leaves have no
	 * such field. A root that was already internal keeps its counter, since only level, key count
	 * and the child id are rewritten.
	 */
	private static void setNewRootContent(byte[] data, long newpageid)
	{
		// create/update root with initial child into newpage
		int oldLevel = getLevel(data);
		setLevel(data, oldLevel + 1);
		setNKeys(data, 0);
		if(oldLevel == 0 && hasNextIdField(data)) // initialize the next-id field
		{
			Page.writeLong(data, HEADER_LENGTH_INTERNAL, 0L);
		}
		int start = getHeaderLengthInternal(data);
		Page.pack7(data, start, newpageid);
		setStart(data, 0, start + 7);
	}

	// Moves the root content to a new page and makes the root its parent
	private void incrementDepth()
	{
		// Callers hold the root write latch, so no concurrent split can interfere. Both pages are
		// stamped with the same depth-increase LSN.
		long prevLSN = session.getLastLsn();
		// no split issues here since root is latched
		long newpageid = allocateFreePage();
		CachedPage rootImpl = findWritablePage(rootpage);
		byte[] rootdata = rootImpl.acquireData();
		Latch newpageLatch = writeLatch(newpageid);
		CachedPage newImpl = createNewPage(newpageid);
		byte[] newdata = newImpl.acquireData();

		Page.setOwnerId(newdata, rootpage);
		// The type byte is 12 for a page receiving leaf content and 11 for one receiving internal
		// content; corruptLeafPageNextLink selects pages by type 12.
		Page.writePageType(newdata, getLevel(rootdata) == 0
			? 12
			// last link for leaves
			: 11);

		// Everything from the level byte on, including the offset table at the page end, is
		// copied, so the new page takes over the root's level, keys, links and next-id bytes
		// before the root is rewritten.
		System.arraycopy(rootdata, OFFSET_LEVEL, newdata, OFFSET_LEVEL,
			newdata.length - OFFSET_LEVEL);

		setNewRootContent(rootdata, newpageid);
		long lsn = LrIndexIncrementdepth.createLogRecordIndexIncrementDepth(
			session, newpageid, rootpage, newdata, prevLSN);
		rootImpl.writeLsn(lsn);
		newImpl.writeLsn(lsn);
		releaseLatch(newpageLatch);
	}

	/**
	 * The new page is recreated unconditionally from the logged image, written from byte 19 on.
	 * The root change is subject to the usual LSN check.
	 */
	public void redoIncrementDepth(long newpageid, byte[] newpagecontents,
		long lsn)
	{
		Latch newpageLatch = writeLatch(newpageid);
		CachedPage newImpl = createNewPage(newpageid, lsn);
		byte[] newdata = newImpl.acquireData();
		System.arraycopy(newpagecontents, 0, newdata,
			19, newpagecontents.length);
		newImpl.writeLsn(lsn);
		releaseLatch(newpageLatch);
		Latch rootLatch = writeLatch(rootpage);
		CachedPage rootImpl = findReadOnlyPage(rootpage);
		long pageLSN = rootImpl.getLsn();
		if(lsn > pageLSN && pageLSN != 0)
		{
			rootImpl = findWritablePage(rootpage, lsn);
			byte[] rootdata = rootImpl.acquireData();
			setNewRootContent(rootdata, newpageid);
			rootImpl.writeLsn(lsn);
		}
		releaseLatch(rootLatch);
	}

	/**
	 * Inserts splitKey and then the new child's id where key parentkeynum began. The old child
	 * stays child parentkeynum and the new page becomes child parentkeynum+1. For example, with
	 * that key at 100 and a 3-byte split key, 10 bytes are inserted at 100 and every later entry
	 * grows by 10. The caller must have checked that there is room; the assert only guards it.
	 */
	private void insertSplitKeyIntoParent(byte[] parentData, int parentkeynum,
		long newchild, byte[] splitKey)
	{
		int parentnkeys = getNKeys(parentData);
		setNKeys(parentData, parentnkeys + 1);

		// add key to the parent
		int start = getStart(parentData, parentkeynum);
		int movelen = splitKey.length + 7;
		int end = start + movelen;
		int freeend = parentData.length - 2 * (parentnkeys + 1);
		int freespace = Page.readUnsignedShort(parentData, freeend);
		int tocopy = freespace - start;
		assert (end + tocopy <= freeend - 2);
		System.arraycopy(parentData, start, parentData, end, tocopy);
		System.arraycopy(splitKey, 0, parentData, start, splitKey.length);
		Page.pack7(parentData, start + splitKey.length, newchild);
		for(int i = parentnkeys; i >= parentkeynum; i--)
		{
			setStart(parentData, i + 1, getStart(parentData, i) + movelen);
		}
	}

	/**
	 * Truncates the old page to the part that stays, using the same split points
	 * splitPageWithParentLatched computes, which redoSplitPage depends on. A single-key leaf keeps
	 * the slots before the split slot by moving entry 1. A multi-key leaf or an internal page
	 * keeps its first splitkeynum keys by lowering the count. Bytes past the new end remain but
	 * are no longer referenced, and a leaf's forward link then names the new page.
	 */
	private void removeKeysFromOldChild(byte[] oldchildData, long newchild)
	{
		int childlevel = getLevel(oldchildData);
		int childnkeys = getNKeys(oldchildData);
		if(childlevel == 0)
		{
			long nextchild = getLinkForw(oldchildData);
			if(childnkeys == 1)
			{
				int keylen = Page.readUnsignedShort(oldchildData, HEADER_LENGTH_LEAF);
				int nodestart = HEADER_LENGTH_LEAF + 2
					+ keylen;
				int nodeend = getStart(oldchildData, 1);
				int valuesize = getValuesize(oldchildData);
				int nodes = (nodeend - nodestart) / valuesize;

				int splitnode = (nextchild == 0) ? (nodes - 1) : (nodes / 2);
				int splitnodestart = nodestart + splitnode * valuesize;
				// Remove the nodes from the split node on from the old page
				setStart(oldchildData, 1, splitnodestart);
			}
			else
			{
				int splitkeynum = (nextchild == 0) ? (childnkeys - 1)
					: (childnkeys / 2);
				setNKeys(oldchildData, splitkeynum);
			}
			setLinkForw(oldchildData, newchild);
		}
		else
		// Internal page
		{
			int splitkeynum = childnkeys / 2;
			setNKeys(oldchildData, splitkeynum);
		}

	}

	/**
	 * Caller holds the parent's write latch. Splits the child covering searchKey into itself and a
	 * new right sibling. Returns 1, with nothing changed, when the parent lacks room for the
	 * separator, and -1 when the split is done or the child cannot be split. Every latch it
	 * received or took is released before it returns.
	 */
	private int splitPageWithParentLatched(long parent, Latch parentLatch,
		byte[] searchKey)
	{
		byte[] parentData = findReadOnlyPageData(parent);
		int parentkeynum = getChildPageKey(parentData, searchKey);
		long oldchild = getChildPageId(parentData, parentkeynum);
		Latch oldchildLatch = writeLatch(oldchild);

		byte[] oldchildData = findReadOnlyPageData(oldchild);
		int childlevel = getLevel(oldchildData);
		int childnkeys = getNKeys(oldchildData);
		long nextchild = 0;
		Latch nextchildLatch = null;
		byte[] splitKey;
		int splitkeynum = 0;
		int splitnodestart = 0;
		if(childlevel == 0)
		{
			nextchild = getLinkForw(oldchildData);
			if(childnkeys == 1)
			{
				int keylen = Page.readUnsignedShort(oldchildData, HEADER_LENGTH_LEAF);
				int nodestart = HEADER_LENGTH_LEAF + 2
					+ keylen;
				int nodeend = getStart(oldchildData, 1);
				int valuesize = getValuesize(oldchildData);
				int nodes = (nodeend - nodestart) / valuesize;
				// A leaf with one key and one slot has nothing to split off.
				if(nodes <= 1)
				{
					releaseLatch(parentLatch);
					releaseLatch(oldchildLatch);
					return -1;
				}

				// On the rightmost leaf (no forward link) only the last slot moves and the old
				// page keeps all the others; elsewhere the slots are halved. With 10 slots, that
				// is slot 9 versus slot 5.
				int splitnode = (nextchild == 0) ? (nodes - 1) : (nodes / 2);
				splitnodestart = nodestart + splitnode * valuesize;
				int prevnodestart = splitnodestart - valuesize;

				// diff starts at 1, skipping the flag byte, and stops at the first value byte that
				// differs from the previous slot: values 00 00 05 and 00 00 07 give diff 3. The
				// separator is the key, a zero byte where a search key holds its flag, and those
				// diff bytes of the split value. A search key for the previous slot compares below
				// it, and one for the split slot has it as a prefix and goes right.
				int diff = 0;
				do
				{
					diff++;
				}
				while(oldchildData[prevnodestart + diff] == oldchildData[splitnodestart
					+ diff]);
				splitKey = new byte[keylen + 1 + diff];
				System.arraycopy(oldchildData, HEADER_LENGTH_LEAF
					+ 2, splitKey, 0, keylen);
				System.arraycopy(oldchildData, splitnodestart + 1, splitKey,
					keylen + 1, diff);
			}
			else
			{
				// split between keys; the last page of the index is split
				// before its last key
				splitkeynum = (nextchild == 0) ? (childnkeys - 1)
					: (childnkeys / 2);
				// shortest prefix of the split key that differs from the key
				// before it
				int leftKey = getStart(oldchildData, splitkeynum - 1);
				// The last page is split before its last key, other pages at the middle key;
				// either way splitkeynum is at least 1, so key splitkeynum-1 exists.
				int firstKeyLen = Page.readUnsignedShort(oldchildData, leftKey);
				leftKey += 2;
				int rightKey = getStart(oldchildData, splitkeynum)
					+ 2;
				// splitlen counts common leading bytes, capped at the left key's length, and then
				// one more byte is taken. "apple" and "apricot" give "apr"; "ap" and "apple" give
				// "app". Internal keys have no length prefix, so the separator is just these
				// bytes.
				int splitlen = 0;
				while((oldchildData[leftKey + splitlen] == oldchildData[rightKey
					+ splitlen])
					&& (++splitlen != firstKeyLen))
				{
				}
				splitlen++;
				splitKey = new byte[splitlen];
				System.arraycopy(oldchildData, rightKey, splitKey, 0, splitlen);
			}
		}
		else
		// Internal page
		{
			if(childnkeys <= 1)
			{
				// Internal page with a single key cannot be split
				releaseLatch(parentLatch);
				releaseLatch(oldchildLatch);
				return -1;
			}
			// The middle key moves up to the parent rather than being copied. With 5 keys, keys 0
			// and 1 stay, key 2 goes up, and keys 3 and 4 move to the new page along with children
			// 3 to 5.
			splitkeynum = childnkeys / 2;
			int start = getStart(oldchildData, splitkeynum);
			int end = getStart(oldchildData, splitkeynum + 1)
				- 7;
			int splitKeyLen = end - start;
			splitKey = new byte[splitKeyLen];
			System.arraycopy(oldchildData, start, splitKey, 0, splitKeyLen);
		}
		int parentnkeys = getNKeys(parentData);
		int freeend = parentData.length - 2 * (parentnkeys + 1);
		int freespace = Page.readUnsignedShort(parentData, freeend);
		// Checks room for the separator, its 7-byte child id and a new offset entry. This is
		// decided before any page is allocated or written.
		if(splitKey.length + 8 + 2 > freeend - freespace)
		{
			releaseLatch(parentLatch);
			releaseLatch(oldchildLatch);
			return 1;
		}

		// From here the parent, old page, new page and right neighbour are changed under write
		// latches and stamped with one split record's LSN; prevLSN is read before the page
		// allocation.
		long prevLSN = session.getLastLsn();
		long newchild = allocateFreePage();
		CachedPage parentImpl = findWritablePage(parent);
		parentData = parentImpl.acquireData();
		insertSplitKeyIntoParent(parentData, parentkeynum, newchild, splitKey);

		CachedPage oldchildImpl = findWritablePage(oldchild);
		oldchildData = oldchildImpl.acquireData();
		Latch newchildLatch = writeLatch(newchild);
		CachedPage newchildImpl = createNewPage(newchild);
		byte[] newchildData = newchildImpl.acquireData();

		Page.setOwnerId(newchildData, rootpage);
		CachedPage nextchildImpl = null;
		// The new leaf starts with a copy of the old header from byte 19 to 66, so it inherits
		// level, slot size, deletion fields and both links. Its back link is then set to the old
		// page, while its forward link remains the old page's former neighbour.
		if(childlevel == 0) // Leaf
		{
			// copy the leaf header
			System.arraycopy(oldchildData, 19, newchildData,
				19, HEADER_LENGTH_LEAF - 19);
			// Single-key leaf: the new page gets the same key followed by the slots from the split
			// slot on.
			if(childnkeys == 1)
			{
				int nodeend = getStart(oldchildData, 1);
				int keylen = Page.readUnsignedShort(oldchildData, HEADER_LENGTH_LEAF);
				System.arraycopy(oldchildData, HEADER_LENGTH_LEAF, newchildData,
					HEADER_LENGTH_LEAF, 2 + keylen);
				int nodestart = HEADER_LENGTH_LEAF + 2
					+ keylen;
				int tocopy = nodeend - splitnodestart;
				System.arraycopy(oldchildData, splitnodestart, newchildData,
					nodestart, tocopy);
				setStart(newchildData, 0, HEADER_LENGTH_LEAF);
				setStart(newchildData, 1, nodestart + tocopy);
			}
			else
			{
				// Multi-key leaf: keys from splitkeynum on, with their offset entries rebased from
				// 'from' to the leaf header end.
				setNKeys(newchildData, childnkeys - splitkeynum);
				int from = getStart(oldchildData, splitkeynum);
				int to = getStart(oldchildData, childnkeys);
				System.arraycopy(oldchildData, from, newchildData,
					HEADER_LENGTH_LEAF, to - from);
				copyOffsets(oldchildData, 0, childnkeys - splitkeynum,
					newchildData, splitkeynum, HEADER_LENGTH_LEAF - from);
			}
			setLinkBack(newchildData, oldchild);
			if(nextchild != 0) // not last page in index
			{
				// The right neighbour is latched last, after parent, old and new pages, and its
				// back link now names the new page.
				nextchildLatch = writeLatch(nextchild);
				nextchildImpl = findWritablePage(nextchild);
				byte[] nextchildData = nextchildImpl.acquireData();
				setLinkBack(nextchildData, newchild);
			}
		}
		else
		{
			// Internal split: the new page gets the header bytes from 19 to the internal header
			// end, then child splitkeynum+1's id as its first child, followed by the keys after
			// the middle one.
			int start = getHeaderLengthInternal(oldchildData);
			System.arraycopy(oldchildData, 19, newchildData,
				19, start - 19);
			setNKeys(newchildData, childnkeys - splitkeynum - 1);
			int from = getStart(oldchildData, splitkeynum + 1)
				- 7;
			int to = getStart(oldchildData, childnkeys);
			System.arraycopy(oldchildData, from, newchildData, start, to
				- from);
			copyOffsets(oldchildData, 0, childnkeys - splitkeynum - 1,
				newchildData, splitkeynum + 1, start - from);
		}

		removeKeysFromOldChild(oldchildData, newchild);

		// The record carries the new page's content so that redoSplitPage can rebuild it without
		// reading the old page.
		long lsn = LrIndexSplitpage.createLogRecordIndexSplitPage(session,
			rootpage, parent, oldchild, newchild, nextchild, parentkeynum,
			splitKey, newchildData, prevLSN);
		parentImpl.writeLsn(lsn);
		oldchildImpl.writeLsn(lsn);
		newchildImpl.writeLsn(lsn);
		if(nextchildImpl != null)
		{
			nextchildImpl.writeLsn(lsn);
		}

		releaseLatch(parentLatch);
		releaseLatch(oldchildLatch);
		releaseLatch(newchildLatch);
		if(nextchildLatch != null)
		{
			releaseLatch(nextchildLatch);
		}
		return -1;
	}

	// Return 0 if root split, 1 if parent has to be considered for split and -1
	// otherwise
	private int splitPage(byte[] searchKey, int level)
	{
		// level is the level of the page to split. If the root is at that level, the tree grows
		// instead and 0 asks the caller to retry the same level, which now has a parent.
		Latch rootLatch = readLatch(rootpage);
		byte[] data = findReadOnlyPageData(rootpage);
		int rootlevel = getLevel(data);
		assert rootlevel >= level;
		if(rootlevel == level)
		{
			// The upgrade fails while other readers hold the root. The read latch is then dropped,
			// a write latch is taken, and the level is re-read because the root may have grown
			// meanwhile. If it did, the write latch is downgraded and the code falls through to
			// the next case.
			if(tryUpgradeLatch(rootLatch))
			{
				incrementDepth();
				releaseLatch(rootLatch);
				return 0;
			}
			releaseLatch(rootLatch);
			rootLatch = writeLatch(rootpage);

			data = findReadOnlyPageData(rootpage);
			rootlevel = getLevel(data);
			if(rootlevel == level)
			{
				incrementDepth();
				releaseLatch(rootLatch);
				return 0;
			}
			downgradeLatch(rootLatch);

		}
		// The root is the parent of the page to split, so the root itself needs the write latch.
		if(rootlevel == level + 1)
		{
			if(tryUpgradeLatch(rootLatch))
			{
				return splitPageWithParentLatched(rootpage, rootLatch,
					searchKey);
			}
			releaseLatch(rootLatch);
			rootLatch = writeLatch(rootpage);

			data = findReadOnlyPageData(rootpage);
			rootlevel = getLevel(data);
			if(rootlevel == level + 1)
			{
				return splitPageWithParentLatched(rootpage, rootLatch,
					searchKey);
			}
			downgradeLatch(rootLatch);
		}
		// Otherwise the descent continues under read latches to the page two levels above the
		// target. Its child, the parent of the page to split, is write latched before this page is
		// released.
		Latch parentLatch = rootLatch;
		int parentlevel = rootlevel;
		while(true)
		{
			long child = getChildPageId(data, searchKey);
			if(parentlevel == level + 2)
			{
				Latch childLatch = writeLatch(child);
				releaseLatch(parentLatch);
				return splitPageWithParentLatched(child, childLatch, searchKey);
			}

			Latch childLatch = readLatch(child);
			releaseLatch(parentLatch);
			parentLatch = childLatch;
			parentlevel--;
			data = findReadOnlyPageData(child);
			assert (getLevel(data) == parentlevel);
		}
	}

	/**
	 * Replays a split. The new page is rebuilt from the logged image unconditionally, while the
	 * parent, old child and next neighbour are each changed only if their LSN is older than the
	 * record. Latches are taken in the order new child, parent, old child, next neighbour.
	 */
	public void redoSplitPage(long parent, long oldchild, long newchild,
		long nextchild, int parentkeynum, byte[] splitKey,
		byte[] newchildContent, long lsn)
	{

		Latch newchildLatch = writeLatch(newchild);
		CachedPage newchildImpl = createNewPage(newchild, lsn);
		byte[] newchildData = newchildImpl.acquireData();
		System.arraycopy(newchildContent, 0, newchildData,
			19, newchildContent.length);
		newchildImpl.writeLsn(lsn);
		releaseLatch(newchildLatch);

		Latch parentLatch = writeLatch(parent);
		CachedPage parentImpl = findReadOnlyPage(parent);
		long parentLSN = parentImpl.getLsn();
		if(lsn > parentLSN && parentLSN != 0)
		{
			parentImpl = findWritablePage(parent, lsn);
			insertSplitKeyIntoParent(parentImpl.acquireData(), parentkeynum,
				newchild, splitKey);
			parentImpl.writeLsn(lsn);
		}

		Latch oldchildLatch = writeLatch(oldchild);
		CachedPage oldchildImpl = findReadOnlyPage(oldchild);
		long oldchildLSN = oldchildImpl.getLsn();
		if(lsn > oldchildLSN && oldchildLSN != 0)
		{
			oldchildImpl = findWritablePage(oldchild, lsn);
			byte[] oldchildData = oldchildImpl.acquireData();
			removeKeysFromOldChild(oldchildData, newchild);
			oldchildImpl.writeLsn(lsn);
		}
		if(nextchild != 0)
		{
			Latch nextchildLatch = writeLatch(nextchild);
			CachedPage nextchildImpl = findReadOnlyPage(nextchild);
			long nextchildLSN = nextchildImpl.getLsn();
			if(lsn > nextchildLSN && nextchildLSN != 0)
			{
				nextchildImpl = findWritablePage(nextchild, lsn);
				setLinkBack(nextchildImpl.acquireData(), newchild);
				nextchildImpl.writeLsn(lsn);
			}
			releaseLatch(nextchildLatch);
		}
		releaseLatch(parentLatch);
		releaseLatch(oldchildLatch);
	}

	@Override
	public void add(byte[] searchKey)
	{
		try
		{
			session.checkWritable();

            // Each failed add runs a split cascade starting at the leaf. splitPage returns 0 (root
            // grew, retry the same level), 1 (parent full, go up) or -1 (done, go down), and the
            // cascade ends once level drops below 0. Example: result 1 moves level 0 to 1, the
            // parent split's -1 moves it back to 0, and the leaf split's -1 ends the cascade.
            // addIfSpace is then tried again.
            while (!addIfSpace(searchKey))
            {
                // incrementDepth will handle the top level
                int level = 0;
                do
                {
                    level += splitPage(searchKey, level);
                }
                while (level >= 0);
            }

            // A new value may be what a session parked in waitForFirstNode is waiting for, so
            // waiters on this root are woken.
            notifyWaitersForFirstNode();
		}
		finally
		{
			releaseAllReadLatches();
		}

	}

	/**
	 * Copies every slot of another index into this one. The walk goes down the other tree through
	 * child 0 to its leftmost leaf, then follows forward links. Each key is inserted once per
	 * slot, with the flag byte as stored, through the same add-and-split loop as add. The source
	 * leaf stays read latched while its slots are added here.
	 */
	@Override
	public void addIndex(long indexToAddRootPage)
	{
		try
		{
			session.checkWritable();

			Latch parentLatch = readLatch(indexToAddRootPage);
			long parent = indexToAddRootPage;
			while (true)
			{
				byte[] data = findReadOnlyPageData(parent);
				int level = getLevel(data);
				if (level == 0)
				{
					while (true)
					{
						byte[] leafData = findReadOnlyPageData(parent);
						int nkeys = getNKeys(leafData);
						int valuesize = getValuesize(leafData);
						int prevKeylen = -1;
						byte[] key = null;

						for (int i = 0; i < nkeys; i++)
						{
							int start = getStart(leafData, i);
							int end = getStart(leafData, i + 1);
							int keylen = Page.readUnsignedShort(leafData, start);
							// The key buffer (key bytes followed by one slot) is reused for
							// consecutive keys of equal length; only the slot part is rewritten
							// per value.
							if (key == null || prevKeylen != keylen)
							{
								key = new byte[keylen + valuesize];
								prevKeylen = keylen;
							}
							start += 2;
							System.arraycopy(leafData, start, key, 0, keylen);
							int offset = start + keylen;
							while (offset < end)
							{
								System.arraycopy(leafData, offset, key, keylen, valuesize);
								while (!addIfSpace(key))
								{
									// incrementDepth will handle the root level
									int level1 = 0;
									do
									{
										level1 += splitPage(key, level1);
									}
									while (level1 >= 0);
								}
								offset += valuesize;
							}
						}
						long forw = getLinkForw(leafData);
                        if (forw == 0) // end reached
                        {
                            releaseLatch(parentLatch);
                            notifyWaitersForFirstNode();
                            return;
                        }
						Latch forwLatch = readLatch(forw);
						releaseLatch(parentLatch);
						parent = forw;
						parentLatch = forwLatch;

					}
				}

				long child = getChildPageId(data, 0);
				Latch childLatch = readLatch(child);
				releaseLatch(parentLatch);
				parentLatch = childLatch;
				parent = child;
			}
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/**
	 * Undoes an insert by flagging the value deleted on the page the log record names. If that
	 * page does not change, the value is searched for from the root through remove with this
	 * prevLSN, which then writes the same add-to-leaf compensation record.
	 */
	public void undoAddToLeaf(long pageid, byte[] searchKey, long prevLSN)
	{
		try
		{
			Latch latch = writeLatch(pageid);
			CachedPage pageImpl = findWritablePage(pageid);
			byte[] data = pageImpl.acquireData();
			boolean result = removeFromLeafData(data, searchKey, false, this);
			if(result)
			{
				long prevPageLSN = getModificationLSN(data);
				long lsn = LrIndexAddtoleafClr.createLogRecordIndexAddToLeafCLR(session,
					pageid, rootpage, searchKey, prevLSN, prevPageLSN);
				// The compensation record is itself a deletion, so it becomes the page's deletion
				// LSN as well and holds back compaction of the page like any other delete.
				setDeletionLSN(data, lsn);
				setModificationLSN(data, lsn);
				pageImpl.writeLsn(lsn);
			}
			releaseLatch(latch);

			if(!result)
			{
				remove(searchKey, false, prevLSN);
			}
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/**
	 * Asserts result 1: the logged insert changed the page when it ran, so replaying it on an
	 * older image must change it too.
	 */
	public void redoAddToLeaf(long pageid, byte[] searchKey, long lsn)
	{
		Latch latch = writeLatch(pageid);
		CachedPage pageImpl = findReadOnlyPage(pageid);
		long pageLSN = pageImpl.getLsn();
		if((lsn > pageLSN) && (pageLSN != 0))
		{
			pageImpl = findWritablePage(pageid, lsn);
			byte[] data = pageImpl.acquireData();
			int result = addToLeafData(data, searchKey);
			assert result == 1;
			setModificationLSN(data, lsn);
			pageImpl.writeLsn(lsn);
		}
		releaseLatch(latch);
	}

	public void redoAddToLeafCLR(long pageid, byte[] searchKey, long lsn)
	{
		Latch latch = writeLatch(pageid);
		CachedPage pageImpl = findReadOnlyPage(pageid);
		long pageLSN = pageImpl.getLsn();
		if((lsn > pageLSN) && (pageLSN != 0))
		{
			pageImpl = findWritablePage(pageid, lsn);
			byte[] data = pageImpl.acquireData();
			boolean result = removeFromLeafData(data, searchKey, false, null);
			assert result;
			setDeletionLSN(data, lsn);
			setModificationLSN(data, lsn);
			pageImpl.writeLsn(lsn);
		}
		releaseLatch(latch);
	}

	/************************************************************************
	 * End Indexpage functions
	 ************************************************************************/
	/************************************************************************
	 * START Index functions
	 ************************************************************************/
	public static boolean removeFromLeafData(byte[] data, byte[] searchKey,
		boolean undo, LocalConcurrentIndexRef notifier)
	{
		// Flips the matching slot's flag byte. With undo false the slot is marked deleted (1) and
		// the page's deletion flag is raised; with undo true the flag is cleared. Returns false
		// when the key or value is missing or the slot already has the target flag, so callers log
		// only real changes. notifier, when given, wakes index-value waiters for this key and
		// value.
		int valuesize = getValuesize(data);
		int nkeys = getNKeys(data);
		int low = 0;
		int high = nkeys - 1;
		while(high >= low)
		{
			int mid = (high + low) / 2;
			int offset = getStart(data, mid); // as in lookup
			int keylen = Page.readUnsignedShort(data, offset);
			int cmpKey = compareKeys(searchKey, 0, searchKey.length
				- valuesize, data, offset + 2, keylen);
			if(cmpKey == 0)
			{
				// after addkeyvalue, nodes of key should be ordered
				int nodeoffset = offset + 2 + keylen;
				int end = getStart(data, mid + 1);
				int l = 0;
				int h = (end - nodeoffset) / valuesize - 1;
				do
				{
					int m = (h + l) / 2;
					int mo = nodeoffset + valuesize * m;
					int cmpValue = compareKeys(searchKey, searchKey.length
						- (valuesize - 1), valuesize - 1, data, mo + 1,
						valuesize - 1);
					if(cmpValue == 0)
					{
						byte flag = 0;
						if(!undo)
						{
							flag = 1;
							setDeletionFlag(data, true);
						}
						if(data[mo] == flag)
						{
							return false;
						}
						else
						{
							data[mo] = flag;
							if(notifier != null)
							{
								notifier.notifyIndexValueWaiters(searchKey, valuesize);
							}
							return true;
						}
					}
					else if(cmpValue > 0)
					{
						l = m + 1;
					}
					else
					{
						h = m - 1;
					}
				}
				while(h >= l);
				return false;
			}
			else if(cmpKey > 0)
			{
				low = mid + 1;
			}
			else
			{
				high = mid - 1;
			}
		}
		return false;
	}

	private void notifyIndexValueWaiters(byte[] searchKey, int valuesize)
	{
		IndexValueWaitersMap.Key key = IndexValueWaitersMap.create(rootpage, searchKey,
			valuesize);
		getIndexValueWaitersMap().notifyWaiters(key, session);
	}

	/**
	 * Unlike addToLatchedLeaf, this leaves the leaf latch to its caller. Undo writes a
	 * remove-from-leaf compensation record. A plain remove (prevLSN 0) writes a remove-from-leaf
	 * record, and a remove with prevLSN is the fallback of undoAddToLeaf and writes an add-to-leaf
	 * compensation record.
	 */
	private boolean removeFromLatchedLeaf(long pageid, byte[] searchKey,
		boolean undo, long prevLSN)
	{
		CachedPage pageImpl = findWritablePage(pageid);
		compactLeaf(pageImpl);
		byte[] data = pageImpl.acquireData();
		boolean result = removeFromLeafData(data, searchKey, undo, undo
			? null
			: this);
		if(result)
		{
			long prevPageLSN = getModificationLSN(data);
			long lsn;
			if(undo) // UNDO
			{
				lsn = LrIndexRemovefromleafClr
					.createLogRecordIndexRemoveFromLeafCLR(session, pageid,
						rootpage, searchKey, prevLSN, prevPageLSN);
			}
			else
			{
				// Both non-undo records mark a deletion, so either becomes the page's deletion LSN
				// below.
				if(prevLSN == 0)
				{
					lsn = LrIndexRemovefromleaf.createLogRecordIndexRemoveFromLeaf(
						session, pageid, rootpage, searchKey, prevPageLSN);
				}
				else
				{
					lsn = LrIndexAddtoleafClr.createLogRecordIndexAddToLeafCLR(session,
						pageid, rootpage, searchKey, prevLSN, prevPageLSN);
				}
				setDeletionLSN(data, lsn);
			}
			setModificationLSN(data, lsn);
			pageImpl.writeLsn(lsn);
		}
		else
		{
			// Nothing changed, but an empty leaf found this way is still handed to the cleaner.
			if(isEmptyPage(data))
			{
				enqueueLeaf(session, pageid);
			}
		}
		return result;
	}

	// true if remove was successful
	private boolean remove(byte[] searchKey, boolean undo, long prevLSN)
	{
		// Same descent as addIfSpace. The leaf write latch is released in finally, whether the
		// removal returns or throws.
		Latch parentLatch = readLatch(rootpage);
		long parent = rootpage;
		Latch childLatch;
		while(true)
		{
			byte[] data = findReadOnlyPageData(parent);
			int level = getLevel(data);
			long child = getChildPageId(data, searchKey);

			if(level == 1) // child is a leaf
			{
				childLatch = writeLatch(child);
				try
				{
					releaseLatch(parentLatch);
					return removeFromLatchedLeaf(child, searchKey, undo,
						prevLSN);
				}
				finally
				{
					releaseLatch(childLatch);
				}
			}
			childLatch = readLatch(child);
			releaseLatch(parentLatch);
			parent = child;
			parentLatch = childLatch;
		}
	}

	/**
	 * Only flags the value deleted; its bytes are reclaimed later by compaction.
	 */
	@Override
	public boolean remove(byte[] searchKey)
	{
		try
		{
			session.checkWritable();
			return remove(searchKey, false, 0);
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/**
	 * Undoes a remove by clearing the value's flag on the logged page. If that page does not
	 * change, the value is searched for from the root with undo set. First-node waiters are woken
	 * afterwards because a value may be visible again.
	 */
	public void undoRemoveFromLeaf(long pageid, byte[] searchKey, long prevLSN)
	{
		try
		{
			Latch latch = writeLatch(pageid);
			CachedPage pageImpl = findWritablePage(pageid);
			byte[] data = pageImpl.acquireData();
			boolean result = removeFromLeafData(data, searchKey, true,
				null);
			if(result)
			{
				long prevPageLSN = getModificationLSN(data);
				long lsn = LrIndexRemovefromleafClr
					.createLogRecordIndexRemoveFromLeafCLR(session, pageid,
						rootpage, searchKey, prevLSN, prevPageLSN);
				setModificationLSN(data, lsn);
				pageImpl.writeLsn(lsn);
			}
			releaseLatch(latch);
			if(!result)
			{
				remove(searchKey, true, prevLSN);
			}
			notifyWaitersForFirstNode();
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	public void redoRemoveFromLeaf(long pageid, byte[] searchKey, long lsn)
	{
		Latch latch = writeLatch(pageid);
		CachedPage pageImpl = findReadOnlyPage(pageid);
		long pageLSN = pageImpl.getLsn();
		if((lsn > pageLSN) && (pageLSN != 0))
		{
			pageImpl = findWritablePage(pageid, lsn);
			byte[] data = pageImpl.acquireData();
			boolean result = removeFromLeafData(data, searchKey, false,
				null);
			assert result;
			setDeletionLSN(data, lsn);
			setModificationLSN(data, lsn);
			pageImpl.writeLsn(lsn);
		}
		releaseLatch(latch);
	}

	public void redoRemoveFromLeafCLR(long pageid, byte[] searchKey, long lsn)
	{
		Latch latch = writeLatch(pageid);
		CachedPage pageImpl = findReadOnlyPage(pageid);
		long pageLSN = pageImpl.getLsn();
		if((lsn > pageLSN) && (pageLSN != 0))
		{
			pageImpl = findWritablePage(pageid, lsn);
			byte[] data = pageImpl.acquireData();
			boolean result = removeFromLeafData(data, searchKey, true,
				null);
			assert result;
			setModificationLSN(data, lsn);
			pageImpl.writeLsn(lsn);
		}
		releaseLatch(latch);
	}

	/**
	 * Removes child keynum's id together with one adjacent key: for keynum 0, the first child id
	 * and key 0, so child 1 becomes the first child; otherwise, key keynum-1 and the id after it.
	 * Example: first child id at 34, key 0 of 3 bytes at 41, child 1's id at 44 and key 1 at 51.
	 * Removing keynum 0 drops 10 bytes, so child 1's id moves to 34 and key 1 to 41.
	 */
	private void removeKeyFromInternalPage(byte[] data, int keynum)
	{
		int nkeys = getNKeys(data);
		assert nkeys > 0;
		assert (keynum <= nkeys);
		int start;
		int end;
		if(keynum == 0)
		{
			start = getHeaderLengthInternal(data);
			end = getStart(data, 1) - 7;
		}
		else
		{
			start = getStart(data, keynum - 1);
			end = getStart(data, keynum);
		}
		int freespace = getStart(data, nkeys);
		System.arraycopy(data, end, data, start, freespace - end);
		copyOffsets(data, keynum, nkeys - 1, data, 1, start - end);
		setNKeys(data, nkeys - 1);
	}

	private void releaseReadLatches(List<Latch> internals)
	{
		if(internals != null)
		{
			for(Latch latch : internals)
			{
				releaseLatch(latch);
			}
		}
		else
		{
			return;
		}
	}

	// Removes an empty leaf from its ancestor and unlinks it from its
	// neighbours. Returns false when the left neighbour could not be latched
	// and the deletion has to be retried.
	private boolean deletePageFromParent(long ancestor, Latch ancestorLatch,
		byte[] parentdata, byte[] key, List<Long> internals,
		List<Latch> internalsLatch)
	{
		// ancestor is write latched by the caller. internals lists empty internal pages between
		// ancestor and the leaf, read latched, and they are freed with it. The leaf itself is only
		// read latched.
		long child = getChildPageId(parentdata, key);
		Latch childLatch = readLatch(child);
		byte[] childdata = findReadOnlyPageData(child);
		if(!isEmptyPage(childdata)) // someone re-added a value
		{
			releaseLatch(ancestorLatch);
			releaseReadLatches(internalsLatch);
			releaseLatch(childLatch);
			return true;
		}
		long back = getLinkBack(childdata);
		Latch backLatch = null;
		CachedPage backImpl = null;
		byte[] backdata = null;
		if(back != 0)
		{
			// The left neighbour is only tried, never waited on while other latches are held. On
			// failure everything is released, an instant-duration write latch waits for the
			// neighbour, and false makes deletePageFromBtree start over.
			backLatch = tryWriteLatch(back);
			if(backLatch == null)
			{
				releaseLatch(ancestorLatch);
				releaseReadLatches(internalsLatch);
				releaseLatch(childLatch);
				// wait until the left neighbour is free before retrying
				instantDurationWriteLatch(back);
				return false;
			}
			backImpl = findWritablePage(back);
			backdata = backImpl.acquireData();
		}
		long forw = getLinkForw(childdata);
		Latch forwLatch = null;
		CachedPage forwImpl = null;
		byte[] forwdata = null;
		if(forw != 0)
		{
			// The right neighbour is waited on normally.
			forwLatch = writeLatch(forw);
			forwImpl = findWritablePage(forw);
			forwdata = forwImpl.acquireData();
		}
		// The leaf is unlinked only if both neighbours still point at it. Otherwise nothing
		// changes, and the true return ends the deletion attempt.
		if(((backdata == null) || (getLinkForw(backdata) == child))
			&& ((forwdata == null) || (getLinkBack(forwdata) == child)))
		{
			// The leaf and the empty internal pages are released first; then the ancestor loses
			// its key and the neighbour links skip the leaf. One delete-page record is stamped on
			// the ancestor and on both neighbours.
			long prevLSN = session.getLastLsn();
			// Deallocate empty intermediate pages
			if(internals != null)
			{
				for(long id : internals)
				{
					releasePageImmediately(id);
				}
			}
			releasePageImmediately(child);

			CachedPage ancestorImpl = findWritablePage(ancestor);
			byte[] ancestordata = ancestorImpl.acquireData();
			int keynum = getChildPageKey(ancestordata, key);
			removeKeyFromInternalPage(ancestordata, keynum);
			if(backdata != null)
			{
				setLinkForw(backdata, forw);
			}
			if(forwdata != null)
			{
				setLinkBack(forwdata, back);
			}
			long lsn = LrIndexDeletepage.createLogRecordIndexDeletePage(session,
				rootpage, ancestor, keynum, back, forw, prevLSN);
			ancestorImpl.writeLsn(lsn);
			if(backImpl != null)
			{
				backImpl.writeLsn(lsn);
			}
			if(forwImpl != null)
			{
				forwImpl.writeLsn(lsn);
			}
		}
		releaseLatch(ancestorLatch);
		releaseReadLatches(internalsLatch);
		if(back != 0)
		{
			releaseLatch(backLatch);
		}
		if(forw != 0)
		{
			releaseLatch(forwLatch);
		}
		releaseLatch(childLatch);
		return true;
	}

	private void releasePageImmediately(long id)
	{
		Segment segment = getLocalServer().getDataFile(id).getSegment();
		segment.releaseExtent(session, id, 1);
	}

	/**
	 * Deletes the leaf that key routes to. A level-1 root is its own ancestor and needs the root
	 * write latch, taken the same way splitPage does. The search restarts when
	 * deletePageFromParent returns false or the ancestor latch cannot be upgraded; in the latter
	 * case, everything is released and an instant-duration write latch waits for the ancestor
	 * first.
	 */
	private void deletePageFromBtree(byte[] key)
	{
		try
		{
			while(true)
			{
				Latch rootLatch = readLatch(rootpage);
				byte[] rootdata = findReadOnlyPageData(rootpage);
				int rootlevel = getLevel(rootdata);
				if(rootlevel == 1)
				{
					if(tryUpgradeLatch(rootLatch))
					{
						if(deletePageFromParent(rootpage, rootLatch, rootdata,
							key, null, null))
						{
							return;
						}
						continue;
					}

					releaseLatch(rootLatch);
					rootLatch = writeLatch(rootpage);

					rootdata = findReadOnlyPageData(rootpage);
					rootlevel = getLevel(rootdata);
					if(rootlevel == 1)
					{
						if(deletePageFromParent(rootpage, rootLatch, rootdata,
							key, null, null))
						{
							return;
						}
						continue;
					}
					downgradeLatch(rootLatch);
				}

				long ancestor = rootpage;
				Latch ancestorLatch = rootLatch;
				List<Long> internals = null;
				List<Latch> internalsLatch = null;

				byte[] data = rootdata;
				// Walks down to the level-1 parent of the leaf. A page without keys has a single
				// child and is collected in internals. A page with keys becomes the new ancestor,
				// and every collected page is dropped with its latch.
				do
				{
					long child = getChildPageId(data, key);
					Latch childLatch = readLatch(child);
					data = findReadOnlyPageData(child);
					if(getNKeys(data) == 0) // keep path of empty pages
					{
						if(internals == null)
						{
							internals = new ArrayListLong();
							internalsLatch = new ArrayList<Latch>();
						}
						internals.add(child);
						internalsLatch.add(childLatch);
					}
					else
					{
						releaseLatch(ancestorLatch);
						releaseReadLatches(internalsLatch);
						internals = null;
						internalsLatch = null;
						ancestor = child;
						ancestorLatch = childLatch;
					}
				}
				while(getLevel(data) > 1);

				if(tryUpgradeLatch(ancestorLatch))
				{
					if(deletePageFromParent(ancestor, ancestorLatch, data, key,
						internals, internalsLatch))
					{
						return;
					}
				}
				else
				{
					releaseLatch(ancestorLatch);
					releaseReadLatches(internalsLatch);
					instantDurationWriteLatch(ancestor);
				}
			}
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	// Search key made of the first key on the leaf and a non-deleted value
	// flag
	private static byte[] getSearchKey(byte[] data)
	{
		// Copies the key bytes and the first slot, then zeroes the flag byte, giving a search key
		// that routes through internal pages to this leaf.
		int keylen = Page.readUnsignedShort(data, HEADER_LENGTH_LEAF);
		int valuesize = getValuesize(data);
		int len = keylen + valuesize;
		byte[] key = new byte[len];
		System.arraycopy(data, HEADER_LENGTH_LEAF + 2, key, 0, len);
		key[keylen] = 0;
		return key;
	}

	/**
	 * Cleaner entry point. The root comes from the page owner id, which every page this code
	 * creates carries. Under a read latch it decides: an empty leaf is unlinked at once, and a
	 * leaf with nothing reclaimable is left alone. Otherwise the leaf is compacted under a write
	 * latch and unlinked if that emptied it. Segments that are not READ_WRITE are skipped.
	 */
	static void cleanLeafPage(TransactionSession session, long pageid)
	{
		LocalServer server = session.getServer();
		if(server.getDataFile(pageid).getSegment().getState() != MinetraSegmentIf.SegmentState.READ_WRITE)
		{
			return;
		}
		LatchTable latchManager = server.getLatchTable();
		BufferPool bufferPool = server.getBufferPool();
		Latch latch = latchManager.acquireRead(pageid);
		boolean empty = false;
		long rootpage = 0;
		byte[] key = null;
		try
		{
			CachedPage pageImpl = bufferPool.findReadOnlyPage(server, pageid);
			byte[] data = pageImpl.acquireData();
			if(isEmptyPage(data))
			{
				key = getSearchKey(data);
				empty = true;
			}
			else if(!testSpaceReclamation(session, data))
			{
				return;
			}
			rootpage = Page.getOwnerId(data);
		}
		finally
		{
			latch.release();
		}
		// The read latch is already released here; deletePageFromBtree takes its own latches from
		// the root down.
		if(empty)
		{
			new LocalConcurrentIndexRef(session, rootpage, true).deletePageFromBtree(key);
			return;
		}
		LocalConcurrentIndexRef index = new LocalConcurrentIndexRef(session, rootpage, true);
		latch = latchManager.acquireWrite(pageid);
		CachedPage pageImpl = bufferPool.findWritablePage(server, pageid);
		index.compactLeaf(pageImpl);
		byte[] data = pageImpl.acquireData();
		empty = isEmptyPage(data);
		key = getSearchKey(data);
		latch.release();
		if(empty)
		{
			index.deletePageFromBtree(key);
		}
	}

	/**
	 * Reapplies the ancestor key removal and both link changes, each page guarded by its own LSN;
	 * the released pages are not touched here.
	 */
	public void redoDeletePage(long ancestor, int keynum, long back,
		long forw, long lsn)
	{
		Latch ancestorLatch = writeLatch(ancestor);
		CachedPage ancestorImpl = findReadOnlyPage(ancestor);
		long ancestorLSN = ancestorImpl.getLsn();
		if((lsn > ancestorLSN) && (ancestorLSN != 0))
		{
			ancestorImpl = findWritablePage(ancestor, lsn);
			removeKeyFromInternalPage(ancestorImpl.acquireData(), keynum);
			ancestorImpl.writeLsn(lsn);
		}
		Latch backLatch = null;
		if(back != 0)
		{
			backLatch = writeLatch(back);
			CachedPage backImpl = findReadOnlyPage(back);
			long backLSN = backImpl.getLsn();
			if((lsn > backLSN) && (backLSN != 0))
			{
				backImpl = findWritablePage(back, lsn);
				setLinkForw(backImpl.acquireData(), forw);
				backImpl.writeLsn(lsn);
			}
		}
		Latch forwLatch = null;
		if(forw != 0)
		{
			forwLatch = writeLatch(forw);
			CachedPage forwImpl = findReadOnlyPage(forw);
			long forwLSN = forwImpl.getLsn();
			if((lsn > forwLSN) && (forwLSN != 0))
			{
				forwImpl = findWritablePage(forw, lsn);
				setLinkBack(forwImpl.acquireData(), back);
				forwImpl.writeLsn(lsn);
			}
		}
		releaseLatch(ancestorLatch);
		if(backLatch != null)
		{
			releaseLatch(backLatch);
		}
		if(forwLatch != null)
		{
			releaseLatch(forwLatch);
		}
	}

	/************************************************************************
	 * Start ConcurrentIndexRef functions
	 ************************************************************************/
	@Override
	public long countNumberOfKeys()
	{
		// exclude deleted keys from the count
		return getStatistics()[0];

	}

	/**
	 * Positions iterator on the first key, or the last when reversed, by following child 0 (or
	 * child nkeys) to a leaf and skipping empty leaves. Key, page id, key number and page LSN are
	 * stored so nextKey can continue from here or notice the page changed. If all leaves are
	 * empty, the iterator is left without a key.
	 */
	private void getKeys(ConcurrentIndexRefKeyIterator iterator,
		boolean reversed)
	{
		keysloop: while(true)
		{
			Latch latch = readLatch(rootpage);
			long page = rootpage;
			byte[] data;
			while(true)
			{
				data = findReadOnlyPageData(page);
				int level = getLevel(data);
				if(level == 0)
				{
					break;
				}
				long child = getChildPageId(data, reversed ? getNKeys(data) : 0);
				Latch childLatch = readLatch(child);
				releaseLatch(latch);
				page = child;
				latch = childLatch;
			}

			int nkeys;
			while((nkeys = getNKeys(data)) == 0)
			{
				if(reversed)
				{
					long back = getLinkBack(data);
					if(back == 0)
					{
						releaseLatch(latch);
						return;
					}
					// Leftward moves only try the latch. On failure the current latch is released,
					// an instant-duration read latch waits for the left page, and the whole
					// descent starts over.
					Latch backLatch = tryReadLatch(back);
					if(backLatch != null)
					{
						releaseLatch(latch);
						page = back;
						latch = backLatch;
						data = findReadOnlyPageData(page);
					}
					else
					{
						releaseLatch(latch);
						instantDurationReadLatch(back);
						continue keysloop;
					}
				}
				else
				{
					long forw = getLinkForw(data);
					if(forw == 0)
					{
						releaseLatch(latch);
						return;
					}
					Latch forwLatch = readLatch(forw);
					releaseLatch(latch);
					page = forw;
					latch = forwLatch;
					data = findReadOnlyPageData(page);
				}
			}

			int keynum = reversed
				? nkeys - 1
				: 0;
			iterator.nextKey = getKey(data, keynum);
			iterator.pageLSN = CachedPage.readLsn(data);
			iterator.pageid = page;
			iterator.pagekeynum = keynum;
			releaseLatch(latch);
			iterator.nextKeyIsWithinRange();
			return;
		}
	}

	private void getKeysFrom(ConcurrentIndexRefKeyIterator iterator,
		byte[] start, boolean startPrefix, boolean startExclusive,
		boolean descending)
	{
		// if startExclusive and descending then ret page key strictly less than
		// if startExclusive and straight then ret page key strictly great.
		// if descending and prefix then ret first key less or equal
		// if straight and prefix then ret first key greater or equal
		int limit = ((startExclusive == descending) ? 1
			: (startPrefix ? -1
				: 0));
		// The limit chooses the child when a separator touches start. Ascending inclusive and
		// descending exclusive use 1, so an equal separator steers left. The other two use 0, so
		// it steers right; with startPrefix they use -1, which also steers right past separators
		// that start with start.
		keysloop: while(true)
		{
			Latch latch = readLatch(rootpage);
			long page = rootpage;
			byte[] data;
			while(true)
			{
				data = findReadOnlyPageData(page);
				int level = getLevel(data);
				if(level == 0)
				{
					break;
				}
				long child = getChildPageId(data, start, limit);
				Latch childLatch = readLatch(child);
				releaseLatch(latch);
				page = child;
				latch = childLatch;
			}

			int nkeys;
			while((nkeys = getNKeys(data)) == 0)
			{
				if(descending)
				{
					long back = getLinkBack(data);
					if(back == 0)
					{
						releaseLatch(latch);
						return;
					}
					Latch backLatch = tryReadLatch(back);
					if(backLatch != null)
					{
						releaseLatch(latch);
						page = back;
						latch = backLatch;
						data = findReadOnlyPageData(page);
					}
					else
					{
						releaseLatch(latch);
						instantDurationReadLatch(back);
						continue keysloop;
					}
				}
				else // straight
				{
					long forw = getLinkForw(data);
					if(forw == 0)
					{
						releaseLatch(latch);
						return;
					}
					Latch forwLatch = readLatch(forw);
					releaseLatch(latch);
					page = forw;
					latch = forwLatch;
					data = findReadOnlyPageData(page);
				}
			}

			int keynum;
			int low = 0;
			boolean useNext = false;
			// On the leaf an exact match wins unless start is a prefix bound, and an exact match
			// with start exclusive sets useNext. Otherwise ascending takes low, the first key
			// beyond start; if all keys are below, the last key is taken with useNext. Descending
			// takes high, the last key before start; if all keys are above, key 0 is taken with
			// useNext.
			for(int high = nkeys - 1; true;)
			{
				int mid = (high + low) / 2;
				int offset = getStart(data, mid);
				int keylen = Page.readUnsignedShort(data, offset);
				int cmp = compareKeys(start, data, offset + 2, keylen);
				if(cmp == 0 && !startPrefix)
				{
					keynum = mid;
					useNext = startExclusive;
					break;
				}
				else if(cmp >= limit)
				{
					low = mid + 1;
				}
				else
				{
					high = mid - 1;
				}

				if(high >= low)
				{
					continue;
				}

				if(descending)
				{
					if(high == -1)
					{
						keynum = low;
						useNext = true;
					}
					else
					{
						keynum = high;
					}
				}
				else
				{
					if(low == nkeys)
					{
						keynum = high;
						useNext = true;
					}
					else
					{
						keynum = low;
					}
				}
				break;
			}

			iterator.nextKey = getKey(data, keynum);
			iterator.pageLSN = CachedPage.readLsn(data);
			iterator.pageid = page;
			iterator.pagekeynum = keynum;
			releaseLatch(latch);
			// The step happens only when the chosen key is in range: next() consumes it and
			// hasNext() fetches the key after it.
			if(iterator.nextKeyIsWithinRange() && useNext)
			{
				iterator.next();
				iterator.hasNext(); // iterates to next if we have not already
				// checked the range.
			}
			return;
		}
	}

	@Override
	public ConcurrentIndexRefKeyIterator getKeysInRange(byte[] start,
		byte[] end, boolean startPrefix, boolean endPrefix,
		boolean startExclusive, boolean endExclusive, boolean descending)
	{
		try
		{
			ConcurrentIndexRefKeyIterator iterator = new ConcurrentIndexRefKeyIterator(
				session, rootpage, end, endPrefix, endExclusive, descending,
				lockData);
            // A null start means an open start, so the iterator is placed on the first or last
            // key. The iterator holds no latches once this returns.
            if( start == null)
            {
                getKeys(iterator, descending);
            }
            else
            {
                getKeysFrom(iterator, start, startPrefix, startExclusive, descending);
            }
			return iterator;
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/**
	 * Continues after lastKey. If the page LSN still matches, it steps one key within the page or
	 * follows links, and keeps stepping while the key equals lastKey, since one key's slots may
	 * continue on the next leaf. If the page changed, the position is searched again from lastKey.
	 * When that search lands on lastKey itself, the loop repeats with the fresh LSN, and the
	 * matching path steps past it.
	 */
	@Override
	void nextKey(ConcurrentIndexRefKeyIterator iterator)
	{
		try
		{
			keysloop: while(true)
			{
				assert iterator.nextKey == null;
				if(iterator.lastKey == null)
				{
					return;
				}
				ConcurrentIndexRefKeyIterator itr;
				do
				{
					Latch latch = readLatch(iterator.pageid);
					byte[] data = findReadOnlyPageData(iterator.pageid);
					long lsn = CachedPage.readLsn(data);
					if(lsn == iterator.pageLSN)
					{
						byte[] key;
						do
						{
							if(iterator.descending)
							{
								if(iterator.pagekeynum <= 0)
								{
									// Moving left, pagekeynum becomes -1 on an empty page, so the
									// loop keeps going left. A busy left page makes it release,
									// wait with an instant-duration latch and restart from the
									// stored position.
									do
									{
										long back = getLinkBack(data);
										if(back == 0)
										{
											releaseLatch(latch);
											return;
										}
										Latch backLatch = tryReadLatch(back);
										if(backLatch == null)
										{
											releaseLatch(latch);
											instantDurationReadLatch(back);
											continue keysloop;
										}
										releaseLatch(latch);
										iterator.pageid = back;
										latch = backLatch;
										data = findReadOnlyPageData(iterator.pageid);
										iterator.pageLSN = CachedPage.readLsn(data);
										iterator.pagekeynum = getNKeys(data) - 1;
									}
									while(iterator.pagekeynum == -1);
								}
								else
								{
									iterator.pagekeynum--;
								}
							}
							else
							{
								// Moving right, empty leaves are skipped by the loop condition on
								// their key count.
								if(iterator.pagekeynum >= (getNKeys(data) - 1))
								{
									do
									{
										long forw = getLinkForw(data);
										if(forw == 0)
										{
											releaseLatch(latch);
											return;
										}
										Latch forwLatch = readLatch(forw);
										releaseLatch(latch);
										iterator.pageid = forw;
										latch = forwLatch;

										data = findReadOnlyPageData(iterator.pageid);
										iterator.pageLSN = CachedPage.readLsn(data);
										iterator.pagekeynum = 0;
									}
									while(getNKeys(data) == 0);
								}
								else
								{
									iterator.pagekeynum++;
								}
							}

							key = getKey(data, iterator.pagekeynum);
						}
						while(compareKeys(key, iterator.lastKey) == 0);

						releaseLatch(latch);
						iterator.nextKey = key;
						iterator.nextKeyIsWithinRange();
						return;
					}
					releaseLatch(latch);

					// Page changed, re-search the position of the last key
					itr = getKeysInRange(
						iterator.lastKey, null, false, false, false, false,
						iterator.descending);
					if(itr.nextKey == null)
					{
						return;
					}
					iterator.pageLSN = itr.pageLSN;
					iterator.pageid = itr.pageid;
					iterator.pagekeynum = itr.pagekeynum;
				}
				while(compareKeys(itr.nextKey, iterator.lastKey) == 0);
				iterator.nextKey = itr.nextKey;
				iterator.nextKeyIsWithinRange();
				return;
			}
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/************************************************************************
	 * Start ConcurrentIndexRefBtreeLookupAndInsert functions
	 ************************************************************************/
	private long getValueOwner(byte[] value)
	{
		// A value's first 8 bytes are an object id; the owner is the owner id of the page holding
		// that object.
		long oid = Page.readLong(value, 0);
		return getValueOwnerFromPageAndSlot(oid, getLocalServer(), session);
	}

	/**
	 * Returns 0 when the data file is missing or not accessible. A zero from the owner cache makes
	 * it read the page header instead.
	 */
	static long getValueOwnerFromPageAndSlot(long oid, LocalServer server,
		TransactionSession session)
	{
		long pageid = StoredObject.getPageidFromPS(oid);
		DataFile datafile = server.getDataFile(pageid);
		if(datafile != null && datafile.isAccessible())
		{
			long owner = server.getOwnerCache().get(pageid);
			if(owner == 0)
			{
				byte[] data = findReadOnlyPageData(pageid, server, session);
				owner = Page.getOwnerId(data);
			}
			return owner;
		}
		return 0;
	}

	/**
	 * A value without an owner needs no lock. A ValueDeletedException or a refused lock both send
	 * the caller to the slow path in readLockValueAndSkip.
	 */
	private boolean tryReadLockValue(byte[] value, int lockType)
	{
		long owner = getValueOwner(value);
		if(owner == 0)
		{
			return true;
		}
		try
		{
			getLockManager().lock(session, owner, lockType, 0);
			return true;
		}
		catch(ValueDeletedException e)
		{
			return false;
		}
		catch(MinetraLockNotGrantedException e)
		{
			return false;
		}
	}

	private void readLockValue(byte[] value, int lockType)
	{
		long owner = getValueOwner(value);
		if(owner != 0)
		{
			session.lock(owner, lockType);
		}
	}

	// precondition data == latch.getDataRef
	// postcondition iterator at exact same position
	private Pair<Latch, byte[]> resyncIterator(ConcurrentIndexRefNodeIterator iterator,
		Latch latch, byte[] data, byte[] value)
	{
		// Finds the slot of iterator.key and value again after the page changed. If the key sorts
		// below the page's last key, it must be on this page. If it equals the last key, the page
		// holds the value unless the value sorts after the last slot. Otherwise the search moves
		// to the forward neighbour. Once the key is found, a missing value throws.
		while(true)
		{
			int nkeys = getNKeys(data);
			nextpage:
			{
				if(nkeys > 0)
				{
					int keynum;
					int offset = getStart(data, nkeys - 1);
					int keylen = Page.readUnsignedShort(data, offset);
					int cmp = compareKeys(iterator.key, data, offset + 2, keylen);
					if(cmp < 0)
					{
						int low = 0;
						for(int high = nkeys - 2; true;)
						{
							if(high < low)
							{
								throw new MinetraException(2,
									"Key disappeared from concurrent index");
							}
							int mid = (high + low) / 2;
							offset = getStart(data, mid);
							keylen = Page.readUnsignedShort(data, offset);
							int cmpKey = compareKeys(iterator.key, data, offset
								+ 2, keylen);
							if(cmpKey == 0)
							{
								keynum = mid;
								break;
							}
							else if(cmpKey > 0)
							{
								low = mid + 1;
							}
							else
							{
								high = mid - 1;
							}
						}
					}
					else
					{
						if(cmp != 0)
						{
							// key is beyond this page
							break nextpage;
						}
						int valuesize = getValuesize(data);
						int nodeoffset = getStart(data, nkeys) - valuesize;
						cmp = compareKeys(value, data, nodeoffset + 1,
							valuesize - 1);
						if(cmp > 0)
						{
							// value is beyond this page
							break nextpage;
						}
						keynum = nkeys - 1;
					}
					int valuesize = getValuesize(data);
					int nodeoffset = offset + 2 + keylen;
					int end = getStart(data, keynum + 1);

					int l = 0;
					int h = (end - nodeoffset) / valuesize - 1;
					do
					{
						int m = (h + l) / 2;
						int mo = nodeoffset + valuesize * m;
						int cmpValue = compareKeys(value, data, mo + 1,
							valuesize - 1);
						if(cmpValue == 0)
						{
							iterator.pageLSN = CachedPage.readLsn(data);
							iterator.keynum = keynum;
							iterator.pageoffset = mo;
							return Pair.of(latch, data);
						}
						else if(cmpValue > 0)
						{
							l = m + 1;
						}
						else
						{
							h = m - 1;
						}
					}
					while(h >= l);

					throw new MinetraException(2,
						"Value disappeared from concurrent index");
				}
			}
			long forw = getLinkForw(data);
			if(forw == 0)
			{
				throw new MinetraException(2,
					"Key disappeared from concurrent index");
			}
			Latch forwLatch = readLatch(forw);
			releaseLatch(latch);
			iterator.pageid = forw;
			latch = forwLatch;

			data = findLeafPageData(iterator.pageid);
		}
	}

	// postcondition either found non-deleted value or pageoffset beyond end of
	// node
	// return found value
	private Pair<Latch, byte[]> skipToNextValidValue(
		ConcurrentIndexRefNodeIterator iterator, Latch latch, byte[] data)
	{
		// endoffset is the end of the current key's slots. Past it, a later key on the same page
		// means this key has no more values. On the page's last key the walk continues over
		// following non-empty leaves, but only while their first key is the same key, because one
		// key's slots can run across pages.
		int valuesize = getValuesize(data);
		int endoffset = getStart(data, iterator.keynum + 1);

		// skip all deleted values.
		while(true)
		{
			iterator.pageoffset += valuesize;
			if(iterator.pageoffset >= endoffset)
			{
				// reached end of key, try to read next page
				if(iterator.keynum < getNKeys(data) - 1)
				{
					return Pair.of(latch, null);
				}
				while(true)
				{
					long forw = getLinkForw(data);
					if(forw == 0)
					{
						return Pair.of(latch, null);
					}

					Latch forwLatch = readLatch(forw);
					releaseLatch(latch);
					iterator.pageid = forw;
					latch = forwLatch;
					data = findLeafPageData(iterator.pageid);

					if(getNKeys(data) != 0)
					{
						break;
					}
				}

				int keylen = Page.readUnsignedShort(data, HEADER_LENGTH_LEAF);
				if(compareKeys(iterator.key, data, HEADER_LENGTH_LEAF
					+ 2, keylen) != 0)
				{
					return Pair.of(latch, null);
				}
				iterator.pageLSN = CachedPage.readLsn(data);
				iterator.keynum = 0;
				iterator.pageoffset = HEADER_LENGTH_LEAF
					+ 2 + keylen;
				endoffset = getStart(data, 1);
			}
			if(data[iterator.pageoffset] == 0) // not deleted
			{
				break;
			}
		}
		byte[] value = getValue(data, iterator.pageoffset);
		return Pair.of(latch, value);
	}

	/**
	 * Locks the owner of value and moves on when a value turns out deleted; a null value ends the
	 * search. A try-lock is attempted first while the latch is held. Otherwise the session
	 * registers as a waiter for this key and value and drops the leaf latch before readLockValue
	 * runs. The waiter entry and the session's value-deleted mark are cleared in finally.
	 */
	private Pair<Latch, byte[]> readLockValueAndSkip(
		ConcurrentIndexRefNodeIterator iterator, Latch latch, byte[] value,
		int lockType)
	{
		if(session.getReadOnlyMode() || !lockData)
		{
			return Pair.of(latch, value);
		}
		while(true)
		{
			if(value == null)
			{
				return Pair.of(latch, value);
			}
			if(tryReadLockValue(value, lockType))
			{
				return Pair.of(latch, value);
			}
			IndexValueWaitersMap.Key key = IndexValueWaitersMap.create(rootpage, iterator.key,
				value);
			IndexValueWaitersMap indexValueWaitersMap = getIndexValueWaitersMap();
			indexValueWaitersMap.add(key, session);
			releaseLatch(latch);
			boolean lockWasGranted = true;
			try
			{
				readLockValue(value, lockType);
			}
			catch(ValueDeletedException e)
			{
				lockWasGranted = false;
			}
			finally
			{
				indexValueWaitersMap.remove(key, session);
				getLockManager().clearValueDeleted(session);
			}
			// After relatching, an unchanged page and a granted lock return the value, and a
			// refused lock retries the same value. A changed page is resynced first, and a slot
			// now flagged deleted moves the search to the next live value, which is locked in
			// turn.
			latch = readLatch(iterator.pageid);
			byte[] data = findReadOnlyPageData(iterator.pageid);
			if(CachedPage.readLsn(data) == iterator.pageLSN)
			{
				if(lockWasGranted)
				{
					return Pair.of(latch, value);
				}
				continue; // try again to lock the same value
			}
			Pair<Latch, byte[]> pair = resyncIterator(iterator, latch, data,
				value);
			latch = pair.first;
			data = pair.second;
			if(data[iterator.pageoffset] != 0)
			{
				pair = skipToNextValidValue(iterator, latch, data);
				latch = pair.first;
				value = pair.second;
				continue;
			}
			if(lockWasGranted)
			{
				return Pair.of(latch, value);
			}
		}
	}

	/**
	 * Descends with read latches to the leaf covering searchKey; the leaf is read through
	 * findLeafPageData. Empty leaves are skipped through forward links. Only an exact key match
	 * yields an iterator, set on the key's first slot and carrying the first live, locked value; a
	 * missing key gives the shared empty iterator.
	 */
	@Override
	public IndexValueIterator lookup(byte[] searchKey, int lockType)
	{
		try
		{
			Latch latch = readLatch(rootpage);
			long page = rootpage;
			byte[] data;
			while(true)
			{
				data = findReadOnlyPageData(page);
				int level = getLevel(data);
				long child = getChildPageId(data, searchKey);
				Latch childLatch = readLatch(child);
				releaseLatch(latch);

				page = child;
				latch = childLatch;
				if(level <= 1)
				{
					break;
				}
			}
			while(true)
			{
				data = findLeafPageData(page);
				int nkeys = getNKeys(data);
				if(nkeys != 0)
				{
					for(int low = 0, high = nkeys - 1; high >= low;)
					{
						int mid = (high + low) / 2;
						int offset = getStart(data, mid);
						int keylen = Page.readUnsignedShort(data, offset);
						int cmp = compareKeys(searchKey, data, offset + 2,
							keylen);
						if(cmp == 0)
						{
							int keynum = mid;
							int pageoffset = offset + 2 + keylen;
							ConcurrentIndexRefNodeIterator iterator = new ConcurrentIndexRefNodeIterator(
								this, searchKey, lockType, CachedPage
									.readLsn(data), page, keynum, pageoffset,
								getOptions(data));
							byte[] value;
							if(data[pageoffset] == 0) // not
							// deleted
							{
								value = getValue(data,
									iterator.pageoffset);
							}
							else
							{
								Pair<Latch, byte[]> pair = skipToNextValidValue(
									iterator, latch, data);
								latch = pair.first;
								value = pair.second;
							}
							Pair<Latch, byte[]> pair = readLockValueAndSkip(
								iterator, latch, value, lockType);
							latch = pair.first;
							value = pair.second;
							releaseLatch(latch);
							iterator.nextValue = value;
							return iterator;
						}
						else if(cmp > 0)
						{
							low = mid + 1;
						}
						else
						{
							high = mid - 1;
						}
					}
					releaseLatch(latch);
					return EmptyIterators.EMPTY_INDEX_VALUE_ITERATOR;
				}
				// Runs once: it moves to the forward neighbour, and the outer loop reads that
				// leaf.
				while(true)
				{
					long forw = getLinkForw(data);
					if(forw == 0)
					{
						releaseLatch(latch);
						return EmptyIterators.EMPTY_INDEX_VALUE_ITERATOR;
					}
					Latch forwLatch = readLatch(forw);
					releaseLatch(latch);
					page = forw;
					latch = forwLatch;
					break;
				}
			}
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/**
	 * needLength is not used; the result equals lookup.
	 */
	@Override
	public IndexValueIterator lookupWithTextLength(byte[] searchKey,
		boolean needLength, int lockType)
	{
		return lookup(searchKey, lockType);
	}

	/**
	 * Continues from the slot at iterator.pageoffset, with lastValue as the anchor. A changed page
	 * LSN means the leaf was modified, so resyncIterator recovers the position; read-only sessions
	 * first take invalidateIndexPageVersion's page image. The next live value is then locked as in
	 * lookup.
	 */
	void nextValue(ConcurrentIndexRefNodeIterator iterator, int lockType)
	{
		try
		{
			assert iterator.nextValue == null;
			if(iterator.lastValue == null)
			{
				return;
			}

			Latch latch = readLatch(iterator.pageid);
			byte[] data = findLeafPageData(iterator.pageid);
			if(CachedPage.readLsn(data) != iterator.pageLSN)
			{
				// Read invalid page version instead of committed version
				if(session.getReadOnlyMode())
				{
					data = session.getPage(iterator.pageid)
						.invalidateIndexPageVersion(session);
				}
				Pair<Latch, byte[]> pair = resyncIterator(iterator, latch,
					data, iterator.lastValue);
				latch = pair.first;
				data = pair.second;
			}
			Pair<Latch, byte[]> pair = skipToNextValidValue(iterator, latch,
				data);
			latch = pair.first;
			byte[] value = pair.second;
			pair = readLockValueAndSkip(iterator, latch, value, lockType);
			latch = pair.first;
			value = pair.second;
			releaseLatch(latch);
			iterator.nextValue = value;
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/************************************************************************
	 * Start ConcurrentIndexRefFullText functions
	 ************************************************************************/

	@Override
	public OidWithScoreIterator fullTextSearch(List<Integer> keyTypeList,
		FullTextQuery query, List<?> fixedKeys, int ftiIndex,
		Predicate<Object> filter, long numberOfIndexedValues)
	{
		FullTextIndexLookup lookup;
		// ftiIndex -1 selects a direct full-text lookup on this index. Any other value wraps a
		// proxy in CompositeIndexFilter together with the fixed keys, that position and the
		// filter.
		if(ftiIndex == -1)
		{
			lookup = new ConcurrentFullTextIndex(this, numberOfIndexedValues);
		}
		else
		{
			lookup = new CompositeIndexFilter(
				new ConcurrentFullTextIndexProxy(this, keyTypeList,
					numberOfIndexedValues), fixedKeys, ftiIndex, filter);
		}
		return query.getOidIterator(lookup);
	}

	/**
	 * Registers on the root's waiter list, then polls. timeout -1 polls once. 0 parks until woken
	 * and polls again, with no limit. A positive timeout parks for the remaining milliseconds and
	 * returns 0 once parkMillis reports none left. The registration is removed in finally.
	 */
	@Override
	public long waitForFirstNode(int lockType, long timeout)
	{
		IndexValueWaitersMap indexValueWaitersMap = getIndexValueWaitersMap();
		indexValueWaitersMap.add(rootpage, session);

		try
		{
			while(true)
			{
				session.resetPermit();
				long value = pollFirstNode(lockType);
				if(value != 0)
				{
					return value;
				}

				if(timeout == -1)
				{
					return 0;
				}
				else if(timeout == 0)
				{
					session.park();
				}
				else
				{
					timeout = session.parkMillis(timeout);
					if(timeout <= 0)
					{
						return 0;
					}
				}
			}
		}
		finally
		{
			indexValueWaitersMap.remove(rootpage, session);
		}
	}

	/**
	 * Scans keys in ascending order and returns the first value any key yields through its value
	 * iterator, whose nextValue locks it; returns 0 when none does.
	 */
	private long pollFirstNode(int lockType)
	{
		ConcurrentIndexRefKeyIterator keyIterator = getKeysInRange(null, null, false, false, false,
			false, false);
		while(keyIterator.hasNext())
		{
			keyIterator.next();
			OidIterator nodeIterator = keyIterator.getValues(lockType);
			if(nodeIterator == null)
			{
				continue;
			}
			if(nodeIterator.hasNextValue())
			{
				return nodeIterator.nextValue(); // Tries to lock
			}
		}
		return 0;
	}

	/**
	 * Called after add, addIndex and undoRemoveFromLeaf, the operations that can make a value
	 * visible.
	 */
	private void notifyWaitersForFirstNode()
	{
		getIndexValueWaitersMap().unparkWaiters(rootpage);
	}

	/**
	 * Returns {keys with live slots, live slots, distinct live values}, reading each value's first
	 * 8 bytes as a long. A key whose slots continue on the next leaf is counted once:
	 * lastKeyWithNodes holds the previous leaf's last key if it had live slots. Distinct values go
	 * through a Bloom filter of sizeBits bits at a 0.01 rate. On OutOfMemoryError the size is
	 * halved and the walk restarts, giving up below 10 bits.
	 */
	@Override
	public long[] getStatistics()
	{
		try
		{
			long page = rootpage;

			// Four bits per byte of the default cache size, capped at Integer.MAX_VALUE: 64 MiB
			// gives 268,435,456 bits.
			long availableMemoryBits = IndexAdder.getDefaultMaxCacheBytes(
				session) * 4;
			int sizeBits = (int) (Math.min(availableMemoryBits, Integer.MAX_VALUE));
            assert sizeBits > 0;

			while(true)
			{
				BloomFilter filter;
				try
				{
					filter = new BloomFilter(sizeBits, 0.01);
				}
				catch(OutOfMemoryError e)
				{
					sizeBits /= 2;
					if(sizeBits < 10)
					{
						throw e;
					}
					continue;
				}

				long numberOfDistinctNodes = 0;
				boolean assumeUniqueIndex = false;
				Latch latch = readLatch(page);
				byte[] lastKeyWithNodes = null;
				long numberOfKeys = 0;
				long numberOfNodes = 0;

				while(true)
				{
					byte[] data = findReadOnlyPageData(page);
					int level = getLevel(data);
					if(level == 0)
					{
						break;
					}
					long child = getChildPageId(data, 0);
					Latch childLatch = readLatch(child);
					releaseLatch(latch);
					page = child;
					latch = childLatch;
				}

				// We are on a leaf
				keysloop: while(true)
				{
					byte[] data = findReadOnlyPageData(page);
					int nkeys = getNKeys(data);
					int valuesize = getValuesize(data);
					int i = 0;
					while(i < nkeys)
					{
						int offset = getStart(data, i);
						int keylen = Page.readUnsignedShort(data, offset);
						offset += 2;
						// Only a leaf's first key can continue the previous leaf's last key, so
						// the check is limited to i == 0.
						boolean equalToLast = (i == 0)
							&& lastKeyWithNodes != null
							&& (lastKeyWithNodes.length == keylen)
							&& (compareKeys(lastKeyWithNodes, data, offset,
								keylen) == 0);
						boolean found = false;
						int nodeoffset = offset + keylen;
						int end = getStart(data, i + 1);
						int nvalues = (end - nodeoffset) / valuesize;
						for(int j = 0; j < nvalues; j++)
						{
							if(data[nodeoffset] == 0)
							{
								numberOfNodes++;
								found = true;
								long nodeId = Page.readLong(data, nodeoffset + 1);
								// A value counts as new when filter.add returns true. Once new
								// values exceed what the filter supports and make up more than
								// 1/1.02 (about 98%) of live values, the filter is no longer used
								// and the distinct count later equals the live count. With
								// 1,000,000 live values, 980,393 distinct ones pass.
								if(!assumeUniqueIndex && filter.add(nodeId))
								{
									numberOfDistinctNodes++;
									if(numberOfDistinctNodes > filter
										.getSupportedAdditions()
										&& numberOfDistinctNodes > numberOfNodes / 1.02)
									{
										assumeUniqueIndex = true;
									}
								}
							}
							nodeoffset += valuesize;
						}
						if(!equalToLast)
						{
							lastKeyWithNodes = null;
							if(found)
							{
								numberOfKeys++;
								if(i == nkeys - 1)
								{
									lastKeyWithNodes = new byte[keylen];
									System.arraycopy(data, offset,
										lastKeyWithNodes, 0, keylen);
								}
							}
						}
						i++;
					}

					long forw = getLinkForw(data);
					if(forw == 0)
					{
						break keysloop;
					}
					Latch forwLatch = readLatch(forw);
					releaseLatch(latch);
					page = forw;
					latch = forwLatch;
				}
				releaseLatch(latch);

				if(assumeUniqueIndex)
				{
					numberOfDistinctNodes = numberOfNodes;
				}
				return new long[]
				{numberOfKeys, numberOfNodes, numberOfDistinctNodes};
			}
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	@Override
	public long getStoragePages()
	{
		try
		{
			return countStoragePages(rootpage);
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/**
	 * Counts the page and recurses into internal children. A level-1 page adds its nkeys+1 leaves
	 * without reading them, so a level-1 root with 3 keys counts 5.
	 */
	private long countStoragePages(long page)
	{
		long total = 1;
		Latch latch = readLatch(page);
		byte[] data = findReadOnlyPageData(page);
		int level = getLevel(data);
		assert level > 0;
		int nkeys = getNKeys(data);
		if(level > 1)
		{
			for(int i = 0; i <= nkeys; i++)
			{
				long child = getChildPageId(data, i);
				total += countStoragePages(child);
			}
		}
		else
		{
			total += (nkeys + 1);
		}
		releaseLatch(latch);
		return total;
	}

	private void releasePage(long page)
	{
		session.doReleasePage(page);
	}

	/**
	 * Releases every page below page. Each leaf is dequeued from IndexCleaner before it is
	 * released, and children are released while this page's read latch is held.
	 */
	private void releaseDescendants(long page)
	{
		Latch latch = readLatch(page);
		byte[] data = findReadOnlyPageData(page);
		int level = getLevel(data);
		if(level > 0)
		{
			int nkeys = getNKeys(data);
			for(int i = 0; i <= nkeys; i++)
			{
				long child = getChildPageId(data, i);
				if(level > 1)
				{
					releaseDescendants(child);
				}
				else
				{
					IndexCleaner.dequeueLeaf(session, child);
				}
				releasePage(child);
			}
		}
		releaseLatch(latch);
	}

	/**
	 * The cleaner is suspended while the tree is freed, and the root is released last.
	 */
	@Override
	public void releaseAllPages()
	{
		try
		{
			session.checkWritable();
			IndexCleaner cleaner = session.getServer().getCleaner();
			cleaner.suspend();
			releaseDescendants(rootpage);
			releasePage(rootpage);
			cleaner.resume();
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/**
	 * Traverse ConcurrentIndex Btree and execute the specified action on each page.
	 *
	 * @param input Input parameter presented to {@link TraverseConcurrentIndexAction#doAction(long, Object)}.
	 * @param action The action to perform on each page.
	 * @param read Read lock if true, write lock if false.
	 * @param <T> The input parameter type.
	 * @return True if the action returned true for all pages of the Concurrent Index.
	 */
	private <T> boolean traverseConcurrentIndex(T input, TraverseConcurrentIndexAction<T> action, boolean read)
	{
		try
		{
			// Only the root latch is taken here; traverseAllPages latches the internal pages below
			// it.
			Latch latch = (read ? readLatch(rootpage) : writeLatch(rootpage));
			boolean result = traverseAllPages(rootpage, input, action, read);
			releaseLatch(latch);
			return result;
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/**
	 * Post-order walk. Each internal child is latched (read or write, as read asks) and visited
	 * recursively. Leaves are handed to the action without a latch of their own, and the page
	 * itself comes last. A false result is remembered but the walk continues, so every page is
	 * visited.
	 */
	private <T> boolean traverseAllPages(long pageid, T input, TraverseConcurrentIndexAction<T> action, boolean read)
	{
		byte[] data = findReadOnlyPageData(pageid);
		int level = getLevel(data);
        boolean result = true;
		if(level > 0) // Non-leaf page
		{
			int nkeys = getNKeys(data);
			for(int i = 0; i <= nkeys; i++)
			{
				long child = getChildPageId(data, i);
				if(level > 1) // children are internal pages.
                {
                    Latch latch = (read ? readLatch(child) : writeLatch(child));
                    result = (traverseAllPages(child, input, action, read) ? result : false);
                    releaseLatch(latch);
				}
				else // Leaf page
                {
                    result = (action.doAction(child, input) ? result : false);
				}
			}
		}
		result = (action.doAction(pageid, input) ? result : false);
        return result;
	}

	/**
	 * Page ids in post-order: leaves before their parent and the root last.
	 */
	@Override
	public List<Long> getAllPages()
	{
		final List<Long> pages = new ArrayListLong();
		traverseConcurrentIndex(pages, new TraverseConcurrentIndexAction<List<Long>>()
        {
            @Override
            public boolean doAction(long pageid, List<Long> input)
			{
				input.add(pageid);
                return true;
			}
		}, true);
		return pages;
	}

	/**
	 * Each page is checked with the root as its expected owner.
	 */
	@Override
    public boolean checkPagesOwner(final ReportPrinter pw, final String ownerName)
	{
		return traverseConcurrentIndex(new Pair<Long, ReportPrinter>(rootpage, pw),
			new TraverseConcurrentIndexAction<Pair<Long, ReportPrinter>>()
        {
            @Override
			public boolean doAction(long pageid, Pair<Long, ReportPrinter> input)
            {
				byte[] data = findReadOnlyPageData(pageid);
                return session.checkPageOwner(input.first, data, pageid,
                    input.second, true, ownerName);
            }
		}, true);
	}

	/**
	 * Returns the current counter and stores counter+1 in the root at byte 34, the field
	 * setNewRootContent creates right after the internal header, then logs the new value. A stored
	 * 41 returns 41 and leaves 42. The write latch is not tracked, so each throw below releases it
	 * first.
	 */
	@Override
	public long getNextId()
	{
		session.checkWritable();
		getLocalServer().getDataFile(rootpage).getSegment()
			.checkWritable(true);
		Latch latch = writeLatch(rootpage);
		CachedPage rootImpl = findWritablePage(rootpage);
		byte[] rootdata = rootImpl.acquireData();
		if(getLevel(rootdata) == 0)
		{
			releaseLatch(latch);
			throw new MinetraException(2,
				"Trying to get next id from leaf page");
		}
		if(!hasNextIdField(rootdata))
		{
			releaseLatch(latch);
			throw new MinetraException(2,
				"Trying to get next id from incompatible index");
		}
		// Byte 34 equals HEADER_LENGTH_INTERNAL, where the next-id field starts.
		long id = Page.readLong(rootdata, 34);
		long nextId = id + 1;
		Page.writeLong(rootdata, 34, nextId);
		long lsn = LrIndexSetnextid.createLogRecordIndexSetNextId(session,
			rootpage, nextId);
		rootImpl.writeLsn(lsn);
		releaseLatch(latch);
		return id;
	}

	/**
	 * Throws without releasing because the root latch is a tracked read latch, which the finally
	 * block drops.
	 */
	@Override
	public long peekNextId()
	{
		try
		{
			Latch latch = readLatch(rootpage);
			byte[] rootdata = findReadOnlyPageData(rootpage);
			if(getLevel(rootdata) == 0)
			{
				throw new MinetraException(2,
					"Trying to get next id from leaf page");
			}
			if(!hasNextIdField(rootdata))
			{
				throw new MinetraException(2,
					"Trying to get next id from incompatible index");
			}
			long id = Page.readLong(rootdata, 34);
			releaseLatch(latch);
			return id;
		}
		finally
		{
			releaseAllReadLatches();
		}
	}

	/**
	 * Overwrites the counter, so the next getNextId returns id.
	 */
	@Override
	public void pokeNextId(long id)
	{
		session.checkWritable();
		Latch latch = writeLatch(rootpage);
		CachedPage rootImpl = findWritablePage(rootpage);
		byte[] rootdata = rootImpl.acquireData();
		if(getLevel(rootdata) == 0)
		{
			releaseLatch(latch);
			throw new MinetraException(2,
				"Trying to get next id from leaf page");
		}
		if(!hasNextIdField(rootdata))
		{
			releaseLatch(latch);
			throw new MinetraException(2,
				"Trying to get next id from incompatible index");
		}
		Page.writeLong(rootdata, 34, id);
		long lsn = LrIndexSetnextid.createLogRecordIndexSetNextId(session,
			rootpage, id);
		rootImpl.writeLsn(lsn);
		releaseLatch(latch);
	}

	public void redoSetNextId(long nextId, long lsn)
	{
		Latch latch = writeLatch(rootpage);
		CachedPage rootImpl = findReadOnlyPage(rootpage);
		long pageLSN = rootImpl.getLsn();
		if(lsn > pageLSN && pageLSN != 0)
		{
			rootImpl = findWritablePage(rootpage, lsn);
			byte[] rootdata = rootImpl.acquireData();
			Page.writeLong(rootdata, 34, nextId);
			rootImpl.writeLsn(lsn);
		}
		releaseLatch(latch);
	}

	/**
	 * Walks all keys ascending, checking each key against the previous one and its values through
	 * BtreeIndexBase. It then compares a descending walk with the ascending key count. Any failure
	 * turns the result false without stopping the checks.
	 */
	@Override
	public Pair<Boolean, List<Long>> checkIndexConsistency(Set<Integer> acceptedNodeTypes,
		ReportPrinter pw, String indexName, int indexOptions, boolean checkIndexNodeidValues)
    {
        boolean result = true;
		Object prevKey = null;
		Object key = null;
        int forwardNumKeys = 0;
		List<Long> nodeids = new ArrayListLong();
		ConcurrentIndexRefKeyIterator iter = getKeysInRange(null, null, false, false, false, false, false);
		while(iter.hasNext())
		{
			prevKey = key;
			key = iter.next();
			forwardNumKeys++;
            Pair<Boolean, List<Long>> ret = BtreeIndexBase.checkKeysOrderAndIndexValues(acceptedNodeTypes, pw, indexName,
                prevKey, key, iter.getFullTextValues(), getSession(), indexOptions, checkIndexNodeidValues);
            result = (ret.first ? result : false);
            // Node ids are gathered only when checkIndexNodeidValues is false.
            if (checkIndexNodeidValues == false)
            {
				nodeids.addAll(ret.second);
            }
        }
        result = (BtreeIndexBase.checkBackwardIndexTraversal(pw, indexName,
            getKeysInRange(null, null, false, false, false, false, true), forwardNumKeys)
            ? result : false);
        return new Pair<Boolean, List<Long>>(result, nodeids);
	}

	/**
	 * Writes 999999999 into the forward link, or into the back link when checkNextLink is false,
	 * of every visited page of type 12. The traversal write-latches the internal pages.
	 */
	@Override
	public void corruptLeafPageNextLink(final boolean checkNextLink)
	{
		traverseConcurrentIndex(null, new TraverseConcurrentIndexAction<Void>()
        {
            @Override
			public boolean doAction(long pageid, Void input)
            {
				CachedPage pageImpl = findWritablePage(pageid);
				byte[] data = pageImpl.acquireData();
				if (Page.readPageType(data) == 12)
				{
					Page.pack7(data, (checkNextLink ? OFFSET_LINKFORW : OFFSET_LINKBACK), 999999999L);
				}
				return true;
			}
		}, false);
	}

}
