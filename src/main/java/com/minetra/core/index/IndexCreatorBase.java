package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.util.ComparableRange;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Builds an index by external merge sort. Keys are cached in memory, written out as sorted,
 * de-duplicated chunks of linked pages, then merged in groups of at most chunkSize until one final
 * merge feeds the tree.
 */
abstract class IndexCreatorBase extends IndexCreator implements IndexEntryUpdater {
	static final int INDEX_VERSION = 2;

	/**
	 * Chunk page layout: a 7-byte next-page link at 27, the chunk number at 34, and from 38
	 * records of a 2-byte length plus key bytes. A zero length ends the page.
	 */
	private static final int INDEX_NEXT_PAGE_OFFSET = 27;
	private static final int INDEX_CHUNK_OFFSET = 34;
	private static final int INDEX_NODE_OFFSET = 38;

	private final IndexBase	index;
	private final int		chunkSize;
	private final long		firstPage;
	private final boolean	ownsFirstPage;	// if true, this page is specifically allocated for indexing, must be released manually

	// keys of the postings that are presently in the cache
	private int			keyCount;
	private byte[][]	keys = new byte[1][];

	// pages in which posting chunks are stored
	private int			chunkCount;
	private long[]		chunkPages = new long[1];

	// buffer to hold the information during merging of chunks
	private int			outChunkCount;
	private long[]		outChunkPages;

	private boolean		dirty;

	// number of composite posting trees that were applied
	protected long postingCount;

	IndexCreatorBase(final IndexCache cache, final IndexBase index) {
		super(cache);
		this.index = index;
		final int cachesize = index.getSession().getCacheMaximumPages();
		// Merge fan-in is half the cache pages, but never below 2, so that every merge pass
		// reduces the chunk count. E.g. 100 cache pages merge 50 chunks at a time.
		if (cachesize > 5) {
			this.chunkSize = cachesize / 2;
		} else {
			this.chunkSize = 2;
		}
		final Page page = allocateTemporaryPage();
		// firstPage is the allocation hint for all chunk pages. Without a temporary segment, the
		// index owner id from getTemporaryPageOwner is used and nothing is owned.
		this.firstPage = page == null ? getTemporaryPageOwner() : page.getPageId();
		this.ownsFirstPage = page != null;
	}

	private Page allocateTemporaryPage() {
		final Session session = index.getSession();
		final SegmentBase temporarySegment = session.getDatabaseInternal().getDataSegment();
		if (temporarySegment == null) {
			return null;
		}
		return session.getFreePage(temporarySegment, Session.PAGETYPE_TEMPORARY);
	}

	@Override
	final IndexBase getIndex() {
		return index;
	}

	@Override
	final Session getSession() {
		return index.getSession();
	}

	@Override
	final void addIndex(final BaseIndex2 indexToAdd) {
		super.addIndex(indexToAdd);
		// dirty makes resetAfterFlush update the index statistics.
		dirty = true; // mark the changed indexes to be able to update the inde statistics
	}

	abstract long getTemporaryPageOwner();

	private Page allocateChunkPage() {
		return index.getSession().getFreePage(firstPage, Session.PAGETYPE_TEMPORARY);
	}

	@Override
	final void flushCache() {
		// An empty cache writes no chunk, so every chunk holds at least one key.
		if (keyCount == 0) {
			return;
		}
		// sort the cache
		Arrays.sort(keys, 0, keyCount, new Comparator<byte[]>() {
			@Override
			public int compare(final byte[] left, final byte[] right) {
				return IndexBase.compareKeys(left, right);
			}
		});
		// start a new chunk
		Page page = allocateChunkPage();
		if (chunkCount == chunkPages.length) {
			final long[] newchunks = new long[chunkCount * 2];
			System.arraycopy(chunkPages, 0, newchunks, 0, chunkCount);
			chunkPages = newchunks;
		}
		final int chunk = chunkCount++;
		chunkPages[chunk] = page.getPageId();
		byte[] pageData = page.getDataReadWrite();
		Page.pack7(pageData, INDEX_NEXT_PAGE_OFFSET, 0L);
		// The chunk number is stored on every page so that advanceHeapEntry can move
		// chunkPages[chunk] to the next page.
		Page.writeInt(pageData, INDEX_CHUNK_OFFSET, chunk);
		int offset = INDEX_NODE_OFFSET;
		// write the sorted keys from the cache to the chunk
		for (int i = 0; i < keyCount; i++) {
			final byte[] key = keys[i];
			// only write a key if it is not identical to the key before itself
			if (i > 0 && IndexBase.compareKeys(keys[i - 1], key, 0, key.length) == 0) {
				continue;
			}
			// check if page fits, otherwise allocate a new page
			if (offset + 2 + key.length + 2 > pageData.length) {
				Page.writeShort(pageData, offset, 0);
				final Page newpage = allocateChunkPage();
				pageData = page.getDataReadWrite();
				Page.pack7(pageData, INDEX_NEXT_PAGE_OFFSET, newpage.getPageId());
				page = newpage;
				pageData = page.getDataReadWrite();
				Page.pack7(pageData, INDEX_NEXT_PAGE_OFFSET, 0L);
				Page.writeInt(pageData, INDEX_CHUNK_OFFSET, chunk);
				offset = INDEX_NODE_OFFSET;
			}
			Page.writeShort(pageData, offset, key.length);
			offset += 2;
			System.arraycopy(key, 0, pageData, offset, key.length);
			offset += key.length;
		}
		// terminate the list
		Page.writeShort(pageData, offset, 0);
		// clear the cache
		Arrays.fill(keys, 0, keyCount, null);
		keyCount = 0;
	}

	@Override
	final void insertKeyWithLengthAndDate(final CompositePostingInternal tree, final long value, final int textLength, final ComparableRange<Date> dateRange) {
		final CompositePostingWalker walker = new CompositePostingWalker();
		if (walker.applyPostings(this, tree, value, false, textLength, true, dateRange)) {
			++postingCount;
		}
	}

	@Override
	public void add(final Object key, final long nodeID, final int textLength, final int position, final ComparableRange<Date> dateRange, final boolean unique) {
		final byte[] searchKey = createKey(key, nodeID, position, textLength, dateRange);
		if (keyCount == keys.length) { // enlarge the cache
			final byte[][] newkeys = new byte[keyCount * 2][];
			System.arraycopy(keys, 0, newkeys, 0, keyCount);
			keys = newkeys;
		}
		keys[keyCount++] = searchKey;
		// The key's size is reported to the cache.
		getCache().addBytes(searchKey.length);
	}

	@Override
	public boolean remove(final Object key, final long nodeID, final int textLength, final int position, final ComparableRange<Date> dateRange) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "this is an Index CREATOR. Remove should never be called");
	}

	abstract byte[] createKey(final Object key, final long nodeID, final int position, final int textLength, final ComparableRange<Date> dateRange);

	/**
	 * Skips the current record. At a page's zero terminator it moves chunkPages[chunk] to the next
	 * page and releases the old one. A null entry marks an exhausted chunk. The heap is then
	 * restored from heapIndex.
	 */
	final void advanceHeapEntry(final byte[][] dataheap, final int[] offsetheap, final int heapIndex) {
		int keylen = Page.readUnsignedShort(dataheap[heapIndex], offsetheap[heapIndex]);
		offsetheap[heapIndex] += 2 + keylen;
		keylen = Page.readUnsignedShort(dataheap[heapIndex], offsetheap[heapIndex]);
		if (keylen == 0) {
			final long nextpagenumber = Page.readLong7(dataheap[heapIndex], INDEX_NEXT_PAGE_OFFSET);
			// page is handled, switch to next page (if this chunk has one)
			final int chunk = Page.readInt(dataheap[heapIndex], INDEX_CHUNK_OFFSET);
			final long oldpagenumber = chunkPages[chunk];
			chunkPages[chunk] = nextpagenumber;
			index.getSession().releasePage(oldpagenumber);
			if (nextpagenumber == 0L) {
				dataheap[heapIndex] = null;
			} else {
				dataheap[heapIndex] = index.getSession().getPage(nextpagenumber).getDataReadOnly();
				offsetheap[heapIndex] = INDEX_NODE_OFFSET;
			}
		}
		siftDown(dataheap, offsetheap, heapIndex);
	}

	/**
	 * Null (exhausted) sorts after every key. On equal keys the entry at heapIndex is advanced
	 * past the duplicate and compared again, so each key leaves the merge once. The comparison
	 * therefore changes the heap.
	 */
	private int compareHeapEntry(final byte[][] dataheap, final int[] offsetheap, final int heapIndex, final byte[] data, final int offset) {
		while (true) {
			final byte[] dataj = dataheap[heapIndex];
			if (dataj == null) {
				return data == null ? 0 : 1;
			}
			if (data == null) {
				return -1;
			}
			final int offsetj = offsetheap[heapIndex];
			final int keylenj = Page.readUnsignedShort(dataj, offsetj);
			final int keylen = Page.readUnsignedShort(data, offset);
			final int cmp = IndexBase.compareKeys(dataj, offsetj + 2, keylenj, data, offset + 2, keylen);
			if (cmp != 0) {
				return cmp;
			}
			advanceHeapEntry(dataheap, offsetheap, heapIndex);
		}
	}

	/**
	 * Min-heap on the current record of each chunk: child = 2 * parent + 1.
	 */
	private void siftDown(final byte[][] dataheap, final int[] offsetheap, int parent) {
		final byte[] data = dataheap[parent];
		final int offset = offsetheap[parent];
		int child;
		while ((child = parent + parent + 1) < dataheap.length) {
			if (child + 1 < dataheap.length && compareHeapEntry(dataheap, offsetheap, child, dataheap[child + 1], offsetheap[child + 1]) > 0) {
				++child;
			}
			if (compareHeapEntry(dataheap, offsetheap, child, data, offset) >= 0) {
				break;
			}
			dataheap[parent] = dataheap[child];
			offsetheap[parent] = offsetheap[child];
			parent = child;
		}
		dataheap[parent] = data;
		offsetheap[parent] = offset;
	}

	abstract void insertMergedKeys(byte[][] dataheap, int[] offsetheap);

	/**
	 * Drains the heap into a new output chunk until the root is exhausted. The do-while needs a
	 * non-null root on entry.
	 */
	private void writeChunk(final byte[][] dataheap, final int[] offsetheap) {
		Page outpage = allocateChunkPage();
		final int outchunk = outChunkCount++;
		outChunkPages[outchunk] = outpage.getPageId();
		byte[] outData = outpage.getDataReadWrite();
		Page.pack7(outData, INDEX_NEXT_PAGE_OFFSET, 0L);
		Page.writeInt(outData, INDEX_CHUNK_OFFSET, outchunk);
		int outoffset = INDEX_NODE_OFFSET;
		do {
			final int keylen = Page.readUnsignedShort(dataheap[0], offsetheap[0]);
			outData = outpage.getDataReadWrite();
			if (outoffset + 2 + keylen + 2 > outData.length) {
				Page.writeShort(outData, outoffset, 0);
				final Page newpage = allocateChunkPage();
				outData = outpage.getDataReadWrite();
				Page.pack7(outData, INDEX_NEXT_PAGE_OFFSET, newpage.getPageId());
				outpage = newpage;
				outData = outpage.getDataReadWrite();
				Page.pack7(outData, INDEX_NEXT_PAGE_OFFSET, 0L);
				Page.writeInt(outData, INDEX_CHUNK_OFFSET, outchunk);
				outoffset = INDEX_NODE_OFFSET;
			}
			// The 2-byte length prefix is copied along with the key.
			System.arraycopy(dataheap[0], offsetheap[0], outData, outoffset, 2 + keylen);
			outoffset += 2 + keylen;
			advanceHeapEntry(dataheap, offsetheap, 0);
		} while (dataheap[0] != null);
		// terminate the list
		outData = outpage.getDataReadWrite();
		Page.writeShort(outData, outoffset, 0);
	}

	/**
	 * Merges chunks [from, to), building the heap bottom-up from the last parent.
	 */
	private void mergeChunks(final int from, final int to, final boolean intoTree) {
		final int len = to - from;

		// initialize heap of pages
		final byte[][] dataheap = new byte[len][];
		for (int i = 0; i < len; i++) {
			dataheap[i] = index.getSession().getPage(chunkPages[from + i]).getDataReadOnly();
		}

		// build heap
		final int[] offsetheap = new int[len];
		Arrays.fill(offsetheap, INDEX_NODE_OFFSET);
		for (int i = len / 2 - 1; i >= 0; i--) {
			siftDown(dataheap, offsetheap, i);
		}

		// handle all data in the heap
		if (intoTree) {
			insertMergedKeys(dataheap, offsetheap);
		} else {
			writeChunk(dataheap, offsetheap);
		}
	}

	@Override
	final void finishCreation() {
		// the keys are no-longer needed
		keys = null;

		// does this index have any data?
		if (chunkCount != 0) {
			dirty = true;
			// check if merging is needed
			while (chunkCount > chunkSize) {
				// One output chunk per group, i.e. ceil(chunkCount / chunkSize). E.g. 7 chunks
				// with chunkSize 3 give (7 - 1) / 3 + 1 = 3.
				outChunkPages = new long[(chunkCount - 1) / chunkSize + 1];
				outChunkCount = 0;
				// merge all chunks
				for (int from = 0; from < chunkCount; from += chunkSize) {
					final int to = Math.min(from + chunkSize, chunkCount);
					// shift chunks, write data to new pages
					mergeChunks(from, to, false);
				}
				// Input pages were already released as advanceHeapEntry consumed them.
				chunkPages = outChunkPages;
				chunkCount = outChunkCount;
			}
			// no more merging: insert into tree
			outChunkPages = null;
			outChunkCount = 0;
			mergeChunks(0, chunkCount, true);
		}
		// Add pending indexes
		addPendingIndexes();

		releaseFirstPage();
	}
	/**
	 * Updates the index statistics if this creator has changed any index.
	 */
	@Override
	void resetAfterFlush() {
		if (dirty) {
			getIndex().updateStatistics();
		}
	}

	private void releaseFirstPage() {
		if (ownsFirstPage) {
			index.getSession().releasePage(firstPage);
		}
	}
}
