/*
 * Builds an index in bulk by external sorting. Each add turns an entry into a byte search key and
 * buffers it, and flushCache sorts the buffer and writes it, without adjacent duplicates, as a
 * chunk of linked temporary pages. flushCreator then merges the chunks through a min-heap of page
 * cursors, in passes of at most pages chunks, until one last merge feeds doMergeIntoTree. Pages
 * are released as the merge reads past them. Subclasses supply the key encoding, the final tree
 * insertion and a fallback owner for temporary pages.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.util.Arrays;
import java.util.Comparator;

abstract class SortedIndexCreator extends IndexCreator implements
		NativeIndexModifier {

	static final int SIZE_KEYLEN = 2;
	/**
	 * Chunk page layout: from HEADER_LENGTH on come entries of a two-byte length plus key bytes,
	 * ended by a zero length; OFFSET_LINK holds the packed id of the chunk's next page, 0 on its
	 * last page, and OFFSET_CHUNK holds the chunk number.
	 */
	private static final int OFFSET_LINK = 27;
	private static final int OFFSET_CHUNK = 34;
	private static final int HEADER_LENGTH = 38;

	private final IndexBase index;
	private final int pages;
	private final long temporaryPageOwner;
	private final boolean inTempSegment;

	private int nkeys;
	private byte[][] keys = new byte[1][];

	private int nchunks;
	/**
	 * Id of the first unread page of each chunk; next moves an entry forward as pages are used up.
	 */
	private long[] chunks = new long[1];

	private int noutchunks;
	/**
	 * Output chunks of the current merge pass, sized before the pass starts.
	 */
	private long[] outchunks;

	private boolean dirty;
	protected long numberOfIndexedNodes;

	SortedIndexCreator(IndexCreatorCache cache, IndexBase index) {
		super(cache);
		this.index = index;
		final int cachesize = index.getSession().getCacheMaximumPages();
		// number of chunks merged at once: half the cache, at least two
		if (cachesize > 5)
			pages = cachesize / 2;
		else
			pages = 2;
		Page page = getDbTemporaryPage();
		// With a temporary data segment, a page taken from it owns all chunk pages and is released
		// by releaseTempPageOwner; otherwise the subclass owner is used and nothing is released
		// here.
		temporaryPageOwner = (page == null ? getTemporaryPageOwner() : page
				.getPageId());
		inTempSegment = (page != null);
	}

	private Page getDbTemporaryPage() {
		final Session session = index.getSession();
		final SegmentBase temporarySegment = session.getDatabaseInternal()
				.getTemporaryDataSegmentRef();
		if (temporarySegment == null)
			return null;
		return session.getFreePage(temporarySegment, 1);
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
	final void addIndex(MinetraIndexBase indexToAdd) {
		super.addIndex(indexToAdd);
		dirty = true;
	}

	abstract long getTemporaryPageOwner();

	//
	// create intermediate chunk
	//

	private Page getFreePage() {
		return index.getSession().getFreePage(temporaryPageOwner, 1);
	}

	@Override
	final void flushCache() {
		// An empty buffer writes no chunk, so every chunk holds at least one key, which the merge
		// loops rely on.
		if (nkeys == 0)
			return;
		Arrays.sort(keys, 0, nkeys, new Comparator<byte[]>() {
			public int compare(byte[] a, byte[] b) {
				return IndexBase.compareKeys(a, b);
			}
		});
		Page page = getFreePage();
		// create new chunk
		if (nchunks == chunks.length) {
			// Doubles the chunk table, e.g. 1 to 2 to 4 slots.
			long[] newchunks = new long[nchunks * 2];
			System.arraycopy(chunks, 0, newchunks, 0, nchunks);
			chunks = newchunks;
		}
		int chunk = nchunks++;
		chunks[chunk] = page.getPageId();
		byte[] a = page.getDataReadWrite();
		Page.pack7(a, OFFSET_LINK, 0);
		Page.writeInt(a, OFFSET_CHUNK, chunk);
		// fill pages
		int offset = HEADER_LENGTH;
		for (int i = 0; i < nkeys; i++) {
			byte[] key = keys[i];
			// skip duplicates
			if (i > 0
					&& IndexBase
							.compareKeys(keys[i - 1], key, 0, key.length) == 0)
				continue;
			// create new page
			if (offset + SIZE_KEYLEN + key.length + SIZE_KEYLEN > a.length) {
				// The second SIZE_KEYLEN in the test above keeps room for this zero end marker, so
				// a page is always closable.
				Page.writeShort(a, offset, 0); // end marker
				final Page newpage = getFreePage();
				a = page.getDataReadWrite();
				// Links the full page to the new one before switching, so the chunk reads as one
				// chain from its first page.
				Page.pack7(a, OFFSET_LINK, newpage.getPageId());
				page = newpage;
				a = page.getDataReadWrite();
				Page.pack7(a, OFFSET_LINK, 0);
				Page.writeInt(a, OFFSET_CHUNK, chunk);
				offset = HEADER_LENGTH;
			}
			Page.writeShort(a, offset, key.length);
			offset += SIZE_KEYLEN;
			System.arraycopy(key, 0, a, offset, key.length);
			offset += key.length;
		}
		Page.writeShort(a, offset, 0); // end marker
		// Drops the flushed key references; the array keeps its grown size.
		Arrays.fill(keys, 0, nkeys, null);
		nkeys = 0;
	}

	/*
	 * NativeIndexModifier methods
	 */

	@Override
	final void add(CompositePostingInternal tree, long value, int textLength) {
		final CompositePostingWalker walker = new CompositePostingWalker();
		// Counts a node as indexed only when updater returns true.
		if (walker.updater(this, tree, value, false, textLength, true))
			++numberOfIndexedNodes;
	}

	public void add(Object key, long nodeID, int textLength, int position,
			boolean unique) {
		final byte[] searchKey = createSearchKey(key, nodeID, position,
				textLength);
		if (nkeys == keys.length) {
			final byte[][] newkeys = new byte[nkeys * 2][];
			System.arraycopy(keys, 0, newkeys, 0, nkeys);
			keys = newkeys;
		}
		keys[nkeys++] = searchKey;
		// Reports each buffered key's length to the creator cache.
		getCache().addedEntry(searchKey.length);
	}

	public void remove(Object key, long nodeID, int textLength, int position) {
		throw new MinetraException(2,
				"this is an Index CREATOR. Remove should never be called");
	}

	/*
	 * other abstract methods
	 */

	abstract byte[] createSearchKey(Object key, long nodeID, int position,
			int textLength);

	//
	// merge chunks into one final chunk
	//

	final void next(final byte[][] dataheap, final int[] offsetheap, int i) {
		// Skips the current entry of cursor i; on a zero length it follows the page link, records
		// the new first page in chunks, releases the finished page and sets the cursor null at
		// chunk end, then sifts the cursor down to restore heap order.
		int keylen = Page.readUnsignedShort(dataheap[i], offsetheap[i]);
		offsetheap[i] += SIZE_KEYLEN + keylen;
		keylen = Page.readUnsignedShort(dataheap[i], offsetheap[i]);
		if (keylen == 0) {
			final long nextpagenumber = Page.unpack7(dataheap[i], OFFSET_LINK);
			final int chunk = Page.readInt(dataheap[i], OFFSET_CHUNK);
			final long oldpagenumber = chunks[chunk];
			chunks[chunk] = nextpagenumber;
			index.getSession().releasePage(oldpagenumber);
			if (nextpagenumber == 0)
				dataheap[i] = null;
			else {
				dataheap[i] = index.getSession().getPage(nextpagenumber)
						.getDataReadOnly();
				offsetheap[i] = HEADER_LENGTH;
			}
		}
		downHeap(dataheap, offsetheap, i);
	}

	private int compare(final byte[][] dataheap, final int[] offsetheap, int j,
			final byte[] data, final int offset) {
		while (true) {
			final byte[] dataj = dataheap[j];
			// An exhausted (null) cursor sorts after every live one, so finished chunks sink and
			// the root is null only when all chunks are done.
			if (dataj == null)
				return (data == null ? 0 : 1);
			if (data == null)
				return -1;
			final int offsetj = offsetheap[j];
			final int keylenj = Page.readUnsignedShort(dataj, offsetj);
			final int keylen = Page.readUnsignedShort(data, offset);
			final int cmp = IndexBase.compareKeys(dataj, offsetj
					+ SIZE_KEYLEN, keylenj, data, offset + SIZE_KEYLEN, keylen);
			if (cmp != 0)
				return cmp;
			// Equal keys: cursor j's entry duplicates another chunk's, so it is skipped and the
			// comparison retried with j's next key, removing duplicates across chunks.
			next(dataheap, offsetheap, j);
		}
	}

	private void downHeap(final byte[][] dataheap, final int[] offsetheap,
			final int _i) {
		final byte[] data = dataheap[_i];
		final int offset = offsetheap[_i];
		int i = _i;
		int j;
		// Compare to subtrees
		while ((j = i + i + 1) < dataheap.length) {
			// Children of i sit at 2i+1 and 2i+2 and the smaller is chosen, e.g. i=1 checks 3 and
			// 4.
			if ((j + 1 < dataheap.length)
					&& compare(dataheap, offsetheap, j, dataheap[j + 1],
							offsetheap[j + 1]) > 0)
				++j;
			// compare returns 0 only when both cursors are exhausted, so this stops once the
			// smaller child is not below the moving entry.
			if (compare(dataheap, offsetheap, j, data, offset) >= 0)
				break;
			dataheap[i] = dataheap[j];
			offsetheap[i] = offsetheap[j];
			i = j;
		}
		dataheap[i] = data;
		offsetheap[i] = offset;
	}

	/**
	 * Merges the sorted chunks on the heap into the final tree.
	 * @param dataheap
	 * @param offsetheap
	 */
	abstract void doMergeIntoTree(byte[][] dataheap, int[] offsetheap);

	private void doMergeIntoChunks(byte[][] dataheap, int[] offsetheap) {
		Page outpage = getFreePage();
		int outchunk = noutchunks++;
		outchunks[outchunk] = outpage.getPageId();
		byte[] outa = outpage.getDataReadWrite();
		Page.pack7(outa, OFFSET_LINK, 0);
		Page.writeInt(outa, OFFSET_CHUNK, outchunk);
		int outoffset = HEADER_LENGTH;
		do {
			// The root must be live on entry, which holds as every chunk has a key; each round
			// copies the smallest entry with its length until the root is null.
			int keylen = Page.readUnsignedShort(dataheap[0], offsetheap[0]);
			// store in index
			outa = outpage.getDataReadWrite();
			if (outoffset + SIZE_KEYLEN + keylen + SIZE_KEYLEN > outa.length) {
				// create new page
				Page.writeShort(outa, outoffset, 0); // end marker
				final Page newpage = getFreePage();
				outa = outpage.getDataReadWrite();
				Page.pack7(outa, OFFSET_LINK, newpage.getPageId());
				outpage = newpage;
				outa = outpage.getDataReadWrite();
				Page.pack7(outa, OFFSET_LINK, 0);
				Page.writeInt(outa, OFFSET_CHUNK, outchunk);
				outoffset = HEADER_LENGTH;
			}
			System.arraycopy(dataheap[0], offsetheap[0], outa, outoffset,
					SIZE_KEYLEN + keylen);
			outoffset += SIZE_KEYLEN + keylen;
			next(dataheap, offsetheap, 0);
		} while (dataheap[0] != null);
		outa = outpage.getDataReadWrite();
		Page.writeShort(outa, outoffset, 0); // end marker
	}

	// does an n-way merge, with n = to - from
	private void merge(final int from, final int to, final boolean intoTree) {
		final int len = to - from;
		final byte[][] dataheap = new byte[len][];
		for (int i = 0; i < len; i++)
			dataheap[i] = index.getSession().getPage(chunks[from + i])
					.getDataReadOnly();
		final int[] offsetheap = new int[len];
		Arrays.fill(offsetheap, HEADER_LENGTH);

		// Create Heap
		for (int i = (len / 2) - 1; i >= 0; i--)
			downHeap(dataheap, offsetheap, i);

		// The heapify loop above sifts from (len/2)-1 down to 0, e.g. len 5 sifts 1 then 0,
		// leaving the smallest key at dataheap[0].
		if (intoTree)
			doMergeIntoTree(dataheap, offsetheap);
		else
			doMergeIntoChunks(dataheap, offsetheap);
	}

	@Override
	final void flushCreator() {
		// Drops the key buffer, so entries must be written by flushCache before this call to be
		// merged.
		keys = null;
		if (nchunks != 0) {
			dirty = true;
			while (nchunks > pages) {
				// Each pass turns every group of pages chunks into one output chunk; e.g. pages 4
				// and 10 chunks give (10-1)/4+1 = 3 outputs (0-4, 4-8, 8-10), and 3 ≤ 4 allows the
				// final merge into the tree.
				outchunks = new long[(nchunks - 1) / pages + 1];
				noutchunks = 0;
				for (int from = 0; from < nchunks; from += pages) {
					final int to = Math.min(from + pages, nchunks);
					merge(from, to, false);
				}
				chunks = outchunks;
				nchunks = noutchunks;
			}
			outchunks = null;
			noutchunks = 0;
			merge(0, nchunks, true);
		}
		flushIndexAdditions();
		// Runs after the tree merge has read all chunk pages.
		releaseTempPageOwner();
	}

	void updateIndexStatistics() {
		// Statistics are refreshed only when an index was added or chunks were merged.
		if (dirty)
			getIndex().updateStatistics();
	}

	private void releaseTempPageOwner() {
		if (inTempSegment)
			index.getSession().releasePage(temporaryPageOwner);
	}

}
