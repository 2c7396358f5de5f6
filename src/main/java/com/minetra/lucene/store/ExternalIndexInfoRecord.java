package com.minetra.lucene.store;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.minetra.core.Loggers;
import com.minetra.core.index.ConcurrentIndex;
import com.minetra.core.index.IndexBase;
import com.minetra.core.index.ValueIterator;
import com.minetra.error.MinetraException;
import com.minetra.kernel.AbstractIndex;
import com.minetra.kernel.ConcurrentKeyIterator;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.lucene.executor.FileBasedLuceneIndexEntry;
import com.minetra.lucene.executor.LuceneIndexEntry;
import com.minetra.lucene.executor.LuceneIndexEntry.MergeState;
import com.minetra.lucene.executor.SegmentBasedLuceneIndexEntry;
import com.minetra.util.BaseIterator;
import com.minetra.util.IteratorView;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;
import com.minetra.util.interfaces.IterableIterator;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A db index that stores the information about external index merge status, that
 * include the following for index merge
 * 1) the list of external entry names that is accessed by merge process
 * 2) the min LSN of the entry
 * 3) the max LSN of the entry
 * 4) the final flag of the entry
 * 5) the merge flag of the entry
 * 6) the lastMergeTime of the entry
 */
public final class ExternalIndexInfoRecord {

	/**
	 * Shared by every instance. Used for trace output when entries are added.
	 */
	static final Logger LOGGER = Loggers.getMergingLogger ();

	/**
	 * Field types of the packed key, in the order buildSearchKey packs them: name, file path, min
	 * LSN, max LSN, flag bits, directory object id, last merge time. unpackKey relies on this
	 * order, so both lists must change together.
	 */
	private final static List<Short> KEY_NODE_TYPES = Lists.newArrayList ();

	static {
		KEY_NODE_TYPES.add (Short.valueOf ( (short) 0));
		KEY_NODE_TYPES.add (Short.valueOf ( (short) 0));
		KEY_NODE_TYPES.add (Short.valueOf ( (short) 2));
		KEY_NODE_TYPES.add (Short.valueOf ( (short) 2));
		KEY_NODE_TYPES.add (Short.valueOf ( (short) 1));
		KEY_NODE_TYPES.add (Short.valueOf ( (short) 2));
		KEY_NODE_TYPES.add (Short.valueOf ( (short) 2));
	}
	private final static int VALUE_LENGTH = 8;
	private final AbstractIndex index;
	private final Session session;

	private static final long NOT_MERGED_VALUE = 1L;
	private static final long MERGED_VALUE = 2L;

	public static final long NOT_MERGED_SUBINDEX = NOT_MERGED_VALUE;
	public static final long MERGED_SUBINDEX = MERGED_VALUE;
	public static final String PREFIX_SUFFIX_LOW = "0";
	public static final String PREFIX_SUFFIX_HIGH = "1";

	private static final int FINAL_FLAG = 1;
	private static final int NOT_OPTIMIZED_FLAG = 1<<1;

	static enum RecordType {
		ALL_RECORDS, MERGED_RECORDS, NOT_MERGED_RECORDS;
	}

	/**
	 * create external index info page
	 *
	 * @param segment the segment in which to create the index
	 * @return the root page of the new index
	 */
	public static long createIndex(SegmentBase segment) {
		Session session = segment.getSession ();
		// Each key carries an 8-byte value (VALUE_LENGTH) that holds the merge state.
		return session.createConcurrentIndex (segment, VALUE_LENGTH, 16, false);
	}

	/**
	 * open the external index info record using the rootpage
	 *
	 * @param session
	 * @param rootpage
	 */
	public ExternalIndexInfoRecord(Session session, long rootpage) {
		index = session.getConcurrentIndex (rootpage, false);
		this.session = session;
	}

	/**
	 * add entry to the list, and set the following initial status for the entry
	 * 1) merged state: NOT_MERGED
	 *
	 * @param entry
	 */
	public void addEntry(LuceneIndexEntry entry) {
		long dirObjNodeid = SegmentBasedLuceneIndexEntry.toDirObjNodeid (entry);
		String filePath = FileBasedLuceneIndexEntry.toStorageKey (entry);
		// New entries always start as NOT_MERGED.
		byte[] searchKey = buildSearchKey (entry.getEntryName (), entry.getMinLSN (), entry.getMaxLSN (), entry.isFinalIndex (), entry.isCommitted (), dirObjNodeid, entry.getLastMergeTime (), filePath, NOT_MERGED_SUBINDEX);
		index.putKeyBytes (searchKey, VALUE_LENGTH);
		LOGGER.trace ("add new entry: '{}'", entry);
	}

	/**
	 * remove (but does not drop) the external index entry from the external index info page
	 *
	 * @param entryName
	 */
	public void removeEntry(String entryName) {
		// An unknown name is ignored here, while updateMergeState throws for one.
		byte[] key = findSearchKey (entryName);
		if (key != null) {
			index.remove (key);
		}
	}

	/**
	 * Remove (but does not drop) several external index entries from the external index info record.
	 *
	 * @param entries
	 */
	public void removeEntries(List<LuceneIndexEntry> entries) {
		for (LuceneIndexEntry entry : entries) {
			removeEntry (entry.getEntryName ());
		}
	}

	/**
	 * Change an entry's merged state to a new state
	 *
	 * @param entryName the entry name from which to find the key associated with the entry
	 * @param state the new state to issue to the entry
	 */
	public void updateMergeState(String entryName, MergeState state) {
		byte[] key = findSearchKey (entryName);
		if (key == null) {
			// The entry name is the only lookup handle, so a missing name is an error.
			throw new MinetraException (MinetraException.INTERNAL_ERROR, "there is no entry with name: " + entryName);
		}
		rewriteKeyState (key, state);
	}

	/**
	 * Given a searchKey for an entry, change the state of the entry to the new state issued
	 *
	 * @param key the key representing the entry to access
	 * @param state the new state to issue to the entry
	 */
	private void rewriteKeyState(byte[] key, final MergeState state) {
		assert key != null;
		byte[] newKey = new byte[key.length];
		if (!index.remove (key)) {
			throw new MinetraException (MinetraException.INTERNAL_ERROR, "key does not exist in the indexRecord");
		}
		// Any state other than MERGED is stored as NOT_MERGED (1).
		long value = toStateValue (state); // Turn the state into an appropriate long notation for putting into the indexRecord
		// Copies the packed fields plus the separator byte, so only the trailing 8-byte state
		// changes. For a 49-byte key, bytes 0..40 are copied and 41..48 receive the new value.
		System.arraycopy (key, 0, newKey, 0, key.length - VALUE_LENGTH);
		Page.writeLong (newKey, key.length - VALUE_LENGTH, value);
		index.putKeyBytes (newKey, VALUE_LENGTH); // Store the key again with the new state value
	}

	/**
	 * Set the given entries to MERGED state.
	 *
	 * @param entries the list of entries to be updated to MERGED status
	 */
	public void markMerged(List<LuceneIndexEntry> entries) {
		for (LuceneIndexEntry entry : entries) {
			updateMergeState (entry.getEntryName (), MergeState.MERGED);
		}
	}

	/**
	 * Change all entries with NOT_MERGED state to MERGED.
	 */
	public void markNotMergedAsMerged() {
		// The keys are collected into a list before any are rewritten, so the range iterator does
		// not walk an index it is changing.
		for (byte[] key : listKeys (RecordType.NOT_MERGED_RECORDS)) {
			rewriteKeyState (key, MergeState.MERGED);
		}
	}

	/**
	 * remove (but does not drop) all the external index entries from the external index info page
	 */
	public void removeAll() {
		// The keys are listed up front for the same reason as in markNotMergedAsMerged.
		for (byte[] key : listKeys (RecordType.ALL_RECORDS)) {
			index.remove (key);
		}
	}

	/**
	 * an iterator over the not merged external index entries in the ext index info page
	 */
	public IterableIterator<LuceneIndexEntry> iterateNotMerged() {
		return iterateEntries (RecordType.NOT_MERGED_RECORDS, Long.MAX_VALUE);
	}

	/**
	 * List entries from the indexRecord for all entries with NOT_MERGED state
	 */
	public List<LuceneIndexEntry> listNotMerged() {
		return listEntries (RecordType.NOT_MERGED_RECORDS, Long.MAX_VALUE);
	}

	/**
	 * List entries from the indexRecord for all entries with NOT_MERGED state and are older than indexOldestUndoLSN.
	 *
	 * @param indexOldestUndoLSN only entries whose max LSN is below this value are listed
	 */
	public List<LuceneIndexEntry> listNotMergedBefore(final long indexOldestUndoLSN) {
		// The bound is strict: an entry whose max LSN equals indexOldestUndoLSN is left out.
		return listEntries (RecordType.NOT_MERGED_RECORDS, indexOldestUndoLSN);
	}

	/**
	 * an iterator over all the external index entries in the ext index info page
	 */
	public IterableIterator<LuceneIndexEntry> iterateAll() {
		return iterateEntries (RecordType.ALL_RECORDS, Long.MAX_VALUE);
	}

	/**
	 * Get a list of all entries from the indexRecord (regardless of state)
	 */
	public List<LuceneIndexEntry> listAll() {
		return listEntries (RecordType.ALL_RECORDS, Long.MAX_VALUE);
	}

	private List<LuceneIndexEntry> listEntries(RecordType type, long indexOldestUndoLSN) {
		IterableIterator<LuceneIndexEntry> iter = iterateEntries (type, indexOldestUndoLSN);
		List<LuceneIndexEntry> list = Lists.newArrayList ();
		while (iter.hasNext ()) {
			list.add (iter.next ());
		}
		return list;
	}

	/**
	 * Iterates over the not merged external index entries in the ext index info page,
	 * keeping only the entries whose names are in the subIndexNames set
	 */
	public IterableIterator<LuceneIndexEntry> iterateNotMergedNamed(final Set<String> subIndexNames) {
		// Filters by exact entry name on top of the NOT_MERGED iteration. An empty set yields no
		// entries.
		return IteratorView.filter (iterateNotMerged (), new Predicate<LuceneIndexEntry> () {
			@Override
			public boolean apply(LuceneIndexEntry entry) {
				return subIndexNames.contains (entry.getEntryName ());
			}
		});
	}

	private IterableIterator<LuceneIndexEntry> iterateEntries(RecordType type, final long indexOldestUndoLSN) {

		return IteratorView.transform (iterateKeys (type, indexOldestUndoLSN), new Function<byte[], LuceneIndexEntry> () {

			@Override
			public LuceneIndexEntry apply(byte[] key) {
				// The key is laid out as packed fields, one separator byte, then the 8-byte state.
				// entryKeyLength strips the last 9 bytes, so the state starts at keyLength + 1.
				int keyLength = entryKeyLength (key.length);
				EntryKey record = new EntryKey (unpackKey (key, 0, keyLength, KEY_NODE_TYPES, session));
				long value = Page.readLong (key, keyLength + 1);
				MergeState state = toMergeState (value);
				String entryName = record.getEntryName ();
				String filePath = FileBasedLuceneIndexEntry.fromStorageKey (record.getFilePath ());
				LuceneIndexEntry entry;
				// An empty stored path marks a segment-based entry. Otherwise it is file-based.
				if (filePath.isEmpty ()) {
					entry = new SegmentBasedLuceneIndexEntry (entryName, record.getDirObjId ());
				} else {
					entry = new FileBasedLuceneIndexEntry (entryName, filePath);
				}
				entry.setFinalIndex (record.isFinal ());
				// The committed flag is kept in the NOT_OPTIMIZED bit of the packed flags.
				entry.setCommitted (record.isNotOptimized ());
				entry.setMinLSN (record.getMinLSN ());
				entry.setMaxLSN (record.getMaxLSN ());
				entry.setMergeState (state);
				// If the lastMergeTime has never been set, set it to the current system time
				if (record.getLastMergeTime () == 0L) {
					// A stored time of 0 means never set, so such entries report the time at which
					// they were read.
					entry.setLastMergeTime (System.currentTimeMillis ());
				} else {
					entry.setLastMergeTime (record.getLastMergeTime ());
				}
				return entry;
			}
		});

	}

	private MergeState toMergeState(long value) {
		if (value == MERGED_VALUE) {
			return MergeState.MERGED;
		} else if (value == NOT_MERGED_VALUE) {
			return MergeState.NONE;
		}
		// Only 1 and 2 are written, so any other value means the stored key cannot be decoded.
		throw new MinetraException (MinetraException.INTERNAL_ERROR, "unknow subIndex type: " + value);
	}

	private long toStateValue(MergeState state) {
		if (state == MergeState.MERGED) {
			return MERGED_VALUE;
		}
		return NOT_MERGED_VALUE;
	}

	private int entryKeyLength(int length) {
		// Example: a 49-byte search key gives 49 - 8 - 1 = 40 bytes of packed fields.
		return length - VALUE_LENGTH - 1;
	}

	private List<byte[]> listKeys(RecordType type) {
		IterableIterator<byte[]> keysIter = iterateKeys (type, Long.MAX_VALUE);
		List<byte[]> list = Lists.newArrayList ();
		for (byte[] key : keysIter) {
			list.add (key);
		}
		return list;
	}

	private IterableIterator<byte[]> iterateKeys(RecordType type, final long indexOldestUndoLSN) {
		// Opens an unbounded range over the whole index.
		final ConcurrentKeyIterator iter = index.openRangeIterator (null, null, false, false, false, false, false, null);
		return new BaseIterator<byte[]> () {

			private ValueIterator valueIter;
			private byte[] currentKey;
			private byte[] resultKey;

			@Override
			public boolean hasNext() {
				// Every value under a key becomes one result, and results are rebuilt from the
				// unpacked fields plus that value. Once a key's values run out, the loop advances
				// to the next key. It stops when the range iterator is exhausted.
				while (true) {
					if ( (valueIter != null) && valueIter.hasNextValue ()) {
						long value = valueIter.nextValue ();
						assert currentKey != null;
						List<Object> list = unpackKey (currentKey, 0, currentKey.length, KEY_NODE_TYPES, session);
						EntryKey compKey = new EntryKey (list);
						if (matchesType (value, compKey.getMaxLSN ())) {
							resultKey = buildSearchKey (compKey.getEntryName (), compKey.getMinLSN (), compKey.getMaxLSN (), compKey.isFinal (), compKey.isNotOptimized (), compKey.getDirObjId (), compKey.getLastMergeTime (), compKey.getFilePath (), value);
							return true;
						}
					} else if (iter.hasNext ()) {
						currentKey = iter.advance ();
						valueIter = iter.getValues ();
					} else {
						currentKey = null;
						valueIter = null;
					}
					if (currentKey == null) {
						resultKey = null;
						return false;
					}
				}
			}

			public byte[] currentResult() {
				if (resultKey == null) {
					// resultKey is null before the first hasNext and after hasNext returns false.
					throw new MinetraException (MinetraException.INTERNAL_ERROR, "hasNext() should be called first");
				}
				return resultKey;
			}

			private boolean matchesType(long value, long maxLSN) {
				boolean typeCheck = (type == RecordType.ALL_RECORDS) || ( (type == RecordType.NOT_MERGED_RECORDS) && (value == NOT_MERGED_VALUE)) || ( (type == RecordType.MERGED_RECORDS) && (value == MERGED_VALUE));
				// The entry must match the requested state and have a max LSN strictly below the
				// bound.
				return typeCheck && (maxLSN < indexOldestUndoLSN);
			}

			@Override
			public byte[] next() {
				return currentResult ();
			}

		};
	}

	byte[] findSearchKey(String entryName) {
		// The range starts at the packed name and ends at the name with "0" appended. The name
		// check below drops any other names that fall inside that range.
		byte[] prefixStart = buildPrefixKey (entryName);
		byte[] prefixEnd = buildPrefixKey (entryName + PREFIX_SUFFIX_LOW);
		final ConcurrentKeyIterator iter = index.openRangeIterator (prefixStart, prefixEnd, false, false, false, false, false, null);
		while (iter.hasNext ()) {
			byte[] key = iter.advance ();
			ValueIterator values = iter.getValues ();
			if ( (values != null) && values.hasNextValue ()) {
				long value = values.nextValue ();
				// This is a fresh copy of the KEY_NODE_TYPES layout, so the shared static list is
				// not exposed here.
				List<Object> list = unpackKey (key, 0, key.length, newKeyNodeTypes (), session);
				EntryKey compKey = new EntryKey (list);
				String keyEntryName = compKey.getEntryName ();
				byte[] searchKey = buildSearchKey (compKey.getEntryName (), compKey.getMinLSN (), compKey.getMaxLSN (), compKey.isFinal (), compKey.isNotOptimized (), compKey.getDirObjId (), compKey.getLastMergeTime (), compKey.getFilePath (), value);

				if (keyEntryName.equals (entryName)) {
					return searchKey;
				}
			}
		}
		return null;
	}

	private List<Short> newKeyNodeTypes() {
		List<Short> list = Lists.newArrayList ();
		list.add (Short.valueOf ( (short) 0));
		list.add (Short.valueOf ( (short) 0));
		list.add (Short.valueOf ( (short) 2));
		list.add (Short.valueOf ( (short) 2));
		list.add (Short.valueOf ( (short) 1));
		list.add (Short.valueOf ( (short) 2));
		list.add (Short.valueOf ( (short) 2));
		return list;
	}

	/**
	 * entryName: the external index file name
	 * min entry LSN
	 * max entry LSN
	 * 8 bytes for entry's state:
	 * '1' means NOT merged;
	 * '2' means Merged
	 */
	private byte[] buildSearchKey(String entryName, long minLSN, long maxLSN, boolean isFinal, boolean notOptimized, long dirObjId, long lastMergeTime, String subIndexFilePath, long value) {
		List<Pair<Object, Short>> list = Lists.newArrayList ();
		// Flag bits: FINAL_FLAG = 1, NOT_OPTIMIZED_FLAG = 2. A final, committed entry is stored as
		// 3.
		int encodedFinalOptimized = isFinal ? FINAL_FLAG : 0;
		if (notOptimized) {
			encodedFinalOptimized |= NOT_OPTIMIZED_FLAG;
		}
		list.add (new Pair<Object, Short> (entryName, Short.valueOf ( (short) 0)));
		list.add (new Pair<Object, Short> (subIndexFilePath, Short.valueOf ( (short) 0)));
		list.add (new Pair<Object, Short> (minLSN, Short.valueOf ( (short) 2)));
		list.add (new Pair<Object, Short> (maxLSN, Short.valueOf ( (short) 2)));
		list.add (new Pair<Object, Short> (encodedFinalOptimized, Short.valueOf ( (short) 1)));
		list.add (new Pair<Object, Short> (dirObjId, Short.valueOf ( (short) 2)));
		list.add (new Pair<Object, Short> (lastMergeTime, Short.valueOf ( (short) 2)));
		int keylen = packedKeyLength (list);
		// One extra byte sits between the packed fields and the state value. It is left as 0.
		int total = keylen + VALUE_LENGTH + 1;
		int keyMaxLength = ConcurrentIndex.maxKeyLength (session.getPageSize ());
		// Long names or file paths can exceed the maximum key length allowed for the session's
		// page size. In that case this check fails before anything is written.
		IndexBase.checkKeySizeInternal (total, list, keyMaxLength);
		byte[] searchKey = new byte[total];
		packKey (searchKey, 0, list);
		// The state goes at keylen + 1, after the separator byte, so it always fills the last 8
		// bytes.
		Page.writeLong (searchKey, keylen + 1, value);
		return searchKey;
	}

	private byte[] buildPrefixKey(String entryName) {
		List<Pair<Object, Short>> list = Lists.newArrayList ();
		list.add (new Pair<Object, Short> (entryName, Short.valueOf ( (short) 0)));
		int keylen = packedKeyLength (list);
		byte[] searchKey = new byte[keylen];
		packKey (searchKey, 0, list);
		return searchKey;
	}

	public static int packedKeyLength(List<Pair<Object, Short>> list) {
		int total = 0;
		for (Pair<Object, Short> pair : list) {
			Object nodekey = pair.first;
			int nodekeytype = pair.second.shortValue ();
			total += IndexBase.packedKeyLengthOfObject (nodekey, nodekeytype);
			// Variable-length fields take one extra terminator byte. packKey writes that byte as
			// 0, so the two methods must agree.
			if (IndexBase.isVariableLengthKey (nodekeytype)) {
				total++;
			}
		}
		return total;
	}

	public static void packKey(byte a[], int offset, List<Pair<Object, Short>> list) {
		for (Pair<Object, Short> pair : list) {
			Object nodekey = pair.first;
			int nodekeytype = pair.second.shortValue ();
			IndexBase.packKeyOfObject (a, offset, nodekey, nodekeytype);
			offset += IndexBase.packedKeyLengthOfObject (nodekey, nodekeytype);
			if (IndexBase.isVariableLengthKey (nodekeytype)) {
				a[offset++] = 0;
			}
		}
	}

	/**
	 * Non-final fields are decoded in sequence, each advancing the offset. The last field takes
	 * whatever bytes remain up to offset + length.
	 */
	public static List<Object> unpackKey(final byte a[], int offset, int length, final List<Short> nodetypes, final Session session) {
		int end = offset + length;
		List<Object> list = Lists.newArrayList ();
		for (int i = 0; i < nodetypes.size (); i++) {
			int nodekeytype = nodetypes.get (i).shortValue ();
			if (i == nodetypes.size () - 1) {
				list.add (IndexBase.unpackKeyOfObject (a, offset, end - offset, nodekeytype, session));
				break;
			}
			offset = IndexBase.unpackNonFinalObject (a, offset, nodekeytype, session, list);
		}
		return list;
	}

	public static class EntryKey {

		private final long minLSN;
		private final long maxLSN;
		private final long dirObjId;
		private final boolean isFinal;
		private final boolean notOptimized;
		private final String entryName;
		private final String filePath;
		private final long lastMergeTime;

		/**
		 * Positions follow KEY_NODE_TYPES. Field 4 is the packed flag bits and is read as an
		 * Integer.
		 */
		public EntryKey(List<Object> list) {
			entryName = (String) list.get (0);
			filePath = (String) list.get (1);
			minLSN = (Long) list.get (2);
			maxLSN = (Long) list.get (3);
			int encodedField = ((Integer) list.get (4)).intValue ();
			isFinal = ( (encodedField & FINAL_FLAG) != 0);
			notOptimized = ( (encodedField & NOT_OPTIMIZED_FLAG) != 0);
			dirObjId = (Long) list.get (5);
			lastMergeTime = (Long) list.get (6);
		}

		public String getEntryName() {
			return entryName;
		}

		public boolean isFinal() {
			return isFinal;
		}

		public boolean isNotOptimized() {
			return notOptimized;
		}

		public long getMinLSN() {
			return minLSN;
		}

		public long getMaxLSN() {
			return maxLSN;
		}

		public String getFilePath() {
			return filePath;
		}

		public long getLastMergeTime() {
			return lastMergeTime;
		}

		@Override
		public String toString() {
			return new StringBuilder ().append ("entryName=").append (getEntryName ()).append (", ").append ("minLSN=").append (getMinLSN ()).append (", ").append ("maxLSN=").append (getMaxLSN ()).append (", ").append ("lastMergeTime=").append (getLastMergeTime ()).append (", ").append ("isFinalIndex=").append (isFinal ()).toString ();
		}

		public long getDirObjId() {
			return dirObjId;
		}
	}

	public List<Long> listPages() {
		return index.getPageIds ();
	}

	public void releaseAllPages() {
		index.releaseAllPages ();
	}

	/**
	 * Releases every page of the info record; it is not usable afterwards.
	 */
	public void destroy() {
		for (Long pageid : index.getPageIds ()) {
			session.releasePage (pageid);
		}
	}

	public boolean checkConsistency(ReportPrinter printer, Set<Integer> acceptedNodeTypes) {
		return index.verifyIndex (acceptedNodeTypes, printer, "indexRecord", 0, false, false);
	}

	public Session getSession() {
		return this.session;
	}

}
