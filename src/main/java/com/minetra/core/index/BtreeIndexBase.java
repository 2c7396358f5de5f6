package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.minetra.core.StoredObject;
import com.minetra.core.index.fts.FullTextQuery;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.List;
import java.util.Set;

/**
 * This (abstract) class implements the insert and delete operations on Btrees
 * and defines the page layout.<br>
 * 
 * Leaf pages store the number of keys at offset 27, the link to the previous
 * leaf at 29, the link to the next leaf at 36 and key data from offset 43 on.
 * Internal pages store the number of children at offset 27 and the first
 * child link at 29. The offsets of the entries are stored as 2-byte values at
 * the end of the page.
 */
public abstract class BtreeIndexBase extends IndexBase implements CompositeIndexProxy {

	/** A NULL value when reading or writing a Page-Link to disk. */
	final static long PAGELINK_NONE = 0;

	/** Size of an offset field. */
	final static int SIZE_OFFSET = 2;
	/** Size of a child page link of an Internal page. */
	private final static int SIZE_CHILD = 7;

	/* Offsets of the Header. */
	/** Number of keys stored in the Index. */
	final static int OFFSET_NKEYS = 27;
	/** Number of children of the node. */
	private static final int OFFSET_NCHILDREN = 27;

	/**
	 * link to the previous page, or the first child on an Internal page.
	 */
	final static int OFFSET_LINKBACK = OFFSET_NKEYS + SIZE_OFFSET;
	/**
	 * link to the next page in the chain or 0 if there is none. This page is a
	 * leaf.
	 */
	final static int OFFSET_LINKFORW = OFFSET_LINKBACK + SIZE_CHILD;

	/** Length of the header on a leaf page. */
	final static int LEAFPAGE_HEADER_LENGTH = OFFSET_LINKFORW
			+ SIZE_CHILD;

	/** Length of the header on an internal page. */
	private final static int INTERNAL_PAGE_HEADER_LENGTH = OFFSET_LINKBACK;

	/**
	 * Create an index object with a given pageid and slot numbers.
	 */
	BtreeIndexBase(Page p, int slotno) {
		super(p, slotno);
	}

	static final BtreeIndexBase newBtreeIndexBase(Page page, int slot) {
		return (BtreeIndexBase) newIndexBase(page, slot);
	}

	public abstract MinetraIndexBase getContainingIndex();

	/**
	 * Retuns the depth of the tree, which is the length of the paths from the
	 * root to leaf.
	 */
	abstract int getDepth();

	/** Set the depth of the tree. */
	abstract void setDepth(int depth);

	/** Pageid of the root of the tree. */
	abstract long getRootpage();

	/** Set pageid of the root of the tree. */
	abstract void setRootpage(long rootpage);

	/**
	 * returns the generation of this Index. This is used to keep SimpleImpl
	 * iterators from iterating over a modified tree.
	 */
	abstract int getGeneration();

	/** increments the generation of this Index. */
	abstract void incrementGeneration();

	/**
	 * Add a key to the tree.
	 */
	@Override
	public final void add(Object key, long value, int textLength, int position,
			boolean unique) {
		// Null keys are never indexed and are silently ignored.
		if (key == null) { return; }
		// Bumped before any page changes, so iterators opened earlier see that the tree was
		// modified.
		incrementGeneration();

		final SearchKey searchKey = createBtreeSearchKey(key, value, position,
				textLength, true);

		if (getDepth() == 0) {
			initRootPage();
		}

		do {
			Page root = getSession().getPage(getRootpage());

			SplitInfo splitInfo = addToPage(root, getDepth(), searchKey, unique);

			// Null means no split reached the root, so the key is stored and the tree height is
			// unchanged.
			if (splitInfo == null) {
				// no split below
				return;
			}

			// The root split: a new root holding the old root and the split page raises the depth
			// by one. When retryAfterSplit is true the key is inserted again from the new root.
			initNewRootPage(splitInfo);
		} while (retryAfterSplit());
	}

	@Override
	public void addIndex(MinetraIndexBase indexToAdd) {
		assert indexToAdd instanceof MinetraIndex;
		assert ((MinetraIndex) indexToAdd).getIndexImpl() instanceof BtreeIndexBase;
		BtreeIndexBase bti = (BtreeIndexBase) ((MinetraIndex) indexToAdd).getIndexImpl();

		IndexKeyWithPositionsIterator keysIt = bti.getKeysInRange(null, null, false,
				false, false, false, false);

		boolean unique = ((MinetraIndex) indexToAdd).getUnique();
		boolean hasPosition = ((MinetraIndex) indexToAdd).hasPosition();
		boolean hasTextLength = ((MinetraIndex) indexToAdd).hasTextLength();
		while (keysIt.hasNext()) {
			Object key = keysIt.next();
			IndexValueIterator it = keysIt.getValues();

			while (it.hasNextValue()) {
				long value = it.nextValue();
				int textLength = hasTextLength ? it.getTextLength() : 0;
				int position = hasPosition ? it.nextPosition() : 0;
				// Each position of a value is added as a separate entry; -1 ends the loop. Without
				// positions one add is done with position 0.
				do {
					add(key, value, textLength, position, unique);
					position = hasPosition && it.hasNextPosition() ? it.nextPosition() : -1;
				} while (position != -1);
			}
		}
		// The source's indexed-node count is added on top of this index's count.
		long addedIndexedNodes = indexToAdd.getNumberOfIndexedNodes();
		setNumberOfIndexedNodes(getNumberOfIndexedNodes() + addedIndexedNodes);
	}

	/**
	 * Throw a <code>MinetraException</code> using the current key, which is found
	 * at offset <code>off</code>.
	 */
	final void throwDuplicateKeyException(byte[] key, int off, int len) {
		throw new MinetraException(1822,
				String.valueOf(unpackKey(key, off, len)));
	}

	/**
	 * Denotes whether a split of the top-level page requires another attempt to
	 * insert a new key.
	 */
	abstract boolean retryAfterSplit();

	/**
	 * Returns a SearchKey object that contains the key in binary form to be
	 * searched in the Btree.
	 */
	abstract SearchKey createBtreeSearchKey(Object key, long value, int position, int textLength, boolean forInsert);

	/** Initialize the root page. */
	final void initRootPage() {
		Page rootPage = getSession().getFreePage(getOwnerId(), 5);
		byte[] data = rootPage.getDataReadWrite();
		// no keys yet
		Page.writeShort(data, OFFSET_NKEYS, 0);
		// no linked list
		Page.pack7(data, OFFSET_LINKBACK, PAGELINK_NONE);
		Page.pack7(data, OFFSET_LINKFORW, PAGELINK_NONE);
		// freespace offset
		Page.writeShort(data, data.length - SIZE_OFFSET, LEAFPAGE_HEADER_LENGTH);
		// Set depth and RootPage
		setRootpage(rootPage.getPageId());
		setDepth(1);
	}

	/**
	 * Add a key to a page: on a leaf page the key is added directly, otherwise
	 * it is added to the matching child and a split of that child is added to
	 * this page.
	 * 
	 * @param page
	 *            The current page to add a key to.
	 * @param level
	 *            The level in the tree that the current page is at.
	 * @param skey
	 *            The key to add.
	 * @return A SplitInfo object when page is split and needs to be added to
	 *         its parent page.
	 */
	private SplitInfo addToPage(Page page, int level, SearchKey skey, boolean unique) {
		if (level == 1) { return addToLeaf(page, skey, unique); }
		// After a child split has been absorbed into this page, retryAfterSplit decides whether
		// the key is inserted again starting from this page. If this page split as well, its
		// SplitInfo goes up to the parent.
		do {
			int k = getChildPageKey(page, skey.key, 0);
			long pageNumber = getChildPageNumber(page.getDataReadOnly(), k);
			Page child = getSession().getPage(pageNumber);

			SplitInfo childSplitInfo = addToPage(child, level - 1, skey, unique);
			if (childSplitInfo != null) {
				SplitInfo splitInfo = addSplitInfoToInternalPage(page, k, childSplitInfo);
				if (splitInfo != null) { return splitInfo; }
			} else {
				return null;
			}
		} while (retryAfterSplit());
		return null;
	}

	/** Add key and value to a leaf page, split when needed. */
	abstract SplitInfo addToLeaf(Page page, SearchKey skey, boolean unique);

	/**
	 * Binary search for the index of the child of an internal page that the
	 * packed key leads to.
	 */
	static int getChildPageKey(Page page, byte[] key, int limit) {
		// Binary search over the separators of an internal page. Separator m lies between the link
		// of child m and the link of child m+1, so its bytes run from offset slot m+1 to offset
		// slot m+2 minus SIZE_CHILD. With 3 children the search ends in 0..2.
		byte[] data = page.getDataReadOnly();
		int nchildren = Page.readUnsignedShort(data, OFFSET_NCHILDREN);
		int x = 0;
		int y = nchildren - 1;

		while (y > x) {
			// Keys equal to the separator go to the right child when limit is 0; with limit 1 only
			// keys that compare strictly greater go right, so equal keys go left.
			int m = (y + x) / 2;

			int offsetBeg = Page.readUnsignedShort(data, data.length - SIZE_OFFSET * (m + 1));
			int offsetEnd = Page.readUnsignedShort(data, data.length - SIZE_OFFSET * (m + 2)) - SIZE_CHILD;

			int cmp = compareKeys(key, data, offsetBeg, offsetEnd - offsetBeg);

			if (cmp >= limit) {
				x = m + 1;
			} else {
				y = m;
			}
		}

		return x;
	}

	/** Link in a new page after the given oldPage */
	final Page linkNewPage(Page oldPage) {
		// The new page is linked between oldPage and its old successor. With A<->C, a new B gets
		// back link A and forward link C, A points forward to B and C points back to B.
		long next = Page.unpack7(oldPage.getDataReadOnly(), OFFSET_LINKFORW);
		Page newPage = getSession().getFreePage(getOwnerId(), 5);
		byte[] newData = newPage.getDataReadWrite();
		Page.writeShort(newData, OFFSET_NKEYS, 0);
		Page.pack7(newData, OFFSET_LINKBACK, oldPage.getPageId());
		Page.pack7(newData, OFFSET_LINKFORW, next);
		Page.writeShort(newData, newData.length - SIZE_OFFSET, LEAFPAGE_HEADER_LENGTH);
		// the old page and the next page now link to the new page
		Page.pack7(oldPage.getDataReadWrite(), OFFSET_LINKFORW, newPage.getPageId());
		if (next != PAGELINK_NONE) {
			Page.pack7(getSession().getPage(next).getDataReadWrite(), OFFSET_LINKBACK, newPage.getPageId());
		}
		return newPage;
	}

	/**
	 * Add a SplitInfo object generated by a child of "page" when that child was
	 * split, to the page.
	 * 
	 * @param page
	 *            The page that needs the SplitInfo in a body
	 * @param k
	 *            The position the SplitInfo is to be inserted in the body of
	 *            page.
	 * @param splitInfo
	 *            The SplitInfo object to insert into the page.
	 */
	final SplitInfo addSplitInfoToInternalPage(Page page, int k, SplitInfo splitInfo) {
		byte[] data = page.getDataReadWrite();
		int nchildren = Page.readUnsignedShort(data, OFFSET_NCHILDREN);

		// A negative k counts from the end; -1 means after the last child, which is how the bulk
		// loader always appends.
		if (k < 0) {
			k += nchildren;
		}

		/** Check if all data fits in the available freespace. */
		int freeend = data.length - SIZE_OFFSET * nchildren;
		int freespace = Page.readUnsignedShort(data, freeend);
		// The new entry needs the key bytes, a 7-byte child link and one 2-byte offset slot taken
		// from the free area below the table. For a 10-byte key that is 19 free bytes.
		if (splitInfo.length + SIZE_CHILD + SIZE_OFFSET > freeend - freespace) { return splitInternalPage(data, k,
				splitInfo); }

		// start is the end of child k's link. Everything from there to free space moves right by
		// movelen, and the key and the new child's link go into the gap, so the new child becomes
		// child k+1.
		int start = Page.readUnsignedShort(data, data.length - SIZE_OFFSET * (k + 1));
		int movelen = splitInfo.length + SIZE_CHILD;

		int end = start + movelen;

		System.arraycopy(data, start, data, end, freespace - start);
		System.arraycopy(splitInfo.key, splitInfo.offset, data, start, splitInfo.length);

		Page.pack7(data, end - SIZE_CHILD, splitInfo.pageNumber);

		// Runs downwards so that each slot is read before the slot below it is moved up into its
		// place. Slot k+1 keeps its value, which still ends child k's link, and the new slot k+2
		// ends the new link.
		for (int i = nchildren; i > k; i--) {
			Page.writeShort(data, data.length - SIZE_OFFSET * (i + 1),
					Page.readUnsignedShort(data, data.length - SIZE_OFFSET * i) + movelen);
		}

		Page.writeShort(data, OFFSET_NCHILDREN, nchildren + 1);

		return null;
	}

	/** Split an Internal Page, moving the children after position k to a new page. */
	private SplitInfo splitInternalPage(byte[] data, int k, SplitInfo splitInfo) {
		int nchildren = Page.readUnsignedShort(data,
				OFFSET_NCHILDREN); // nchildren offset

		int freeend = data.length - SIZE_OFFSET * nchildren;

		int freespace = Page.readUnsignedShort(data, freeend);

		int start = Page.readUnsignedShort(data, data.length - SIZE_OFFSET * (k + 1));

		/** Retain first k+1 children. */
		Page.writeShort(data, OFFSET_NCHILDREN, k + 1);

		/** Move the remaining children into new page. */
		Page newpage = getSession().getFreePage(getOwnerId(), 6);
		byte[] newData = newpage.getDataReadWrite();
		// The new page holds the split child as its first link and then the old children
		// k+1..nchildren-1, each still behind its old separator.
		Page.writeShort(newData, OFFSET_NCHILDREN, nchildren - k);
		/**
		 * the split child becomes the first child of the new page.
		 */
		Page.pack7(newData, OFFSET_LINKBACK, splitInfo.pageNumber);

		// The data copied starts with the old separator between child k and child k+1, so every
		// remaining child keeps its separator on the new page.
		System.arraycopy(data, start, newData, OFFSET_LINKBACK + SIZE_CHILD, freespace - start);
		// New slot i takes old slot i+k, rebased from start to 36. The first slot of the new page
		// becomes 36, just past its first link.
		copyOffsets(data, 1, nchildren, newData, k, OFFSET_LINKBACK + SIZE_CHILD - start);

		// the split key is passed on to the parent, now pointing to the new page.
		splitInfo.pageNumber = newpage.getPageId();

		return splitInfo;
	}

	/** offset based array copy with offset amendment */
	static void copyOffsets(byte[] src, int from, int to, byte[] dest, int shift, int movelen) {
		for (int i = from; i <= to; i++) {
			Page.writeShort(dest, dest.length - SIZE_OFFSET * i, Page.readUnsignedShort(src, src.length
					- SIZE_OFFSET * (i + shift))
					+ movelen);
		}
	}

	/** Initialize a new root page. */
	final void initNewRootPage(SplitInfo splitInfo) {
		long oldroot = getRootpage();
		// The new root has two children: the old root first, then the page created by the split,
		// with the split key between them. For a 10-byte key the offset slots hold 36 and 53, and
		// 53 is also where free space starts.
		Page root = getSession().getFreePage(getOwnerId(), 6);
		byte[] data = root.getDataReadWrite();

		// init header
		Page.writeShort(data, OFFSET_NCHILDREN, 2);
		// put in first pointer
		Page.pack7(data, OFFSET_LINKBACK, oldroot);
		// put in middle key
		System.arraycopy(splitInfo.key, splitInfo.offset, data, OFFSET_LINKBACK + SIZE_CHILD, splitInfo.length);
		// put in second pointer
		Page.pack7(data, OFFSET_LINKBACK + SIZE_CHILD + splitInfo.length, splitInfo.pageNumber);

		// offset after the first pointer
		Page.writeShort(data, data.length - SIZE_OFFSET, OFFSET_LINKBACK + SIZE_CHILD);

		// offset after the second pointer
		Page.writeShort(data, data.length - 2 * SIZE_OFFSET, OFFSET_LINKBACK + SIZE_CHILD + splitInfo.length
				+ SIZE_CHILD);

		// Set depth and RootPage
		setRootpage(root.getPageId());
		setDepth(getDepth() + 1);

	}

	// *****************************************************************
	// ** *
	// ** *
	// ** Remove *
	// ** *
	// ** *
	// *****************************************************************

	@Override
	final public void remove(Object key, long value, int textLength, int position) {
		incrementGeneration();

		if (key == null) { return; }

		int depth = getDepth();
		if (depth == 0) {
			// nothing to remove, the btree is empty
			return;
		}

		SearchKey searchKey = createBtreeSearchKey(key, value, position, textLength, false);

		boolean removed = removeFromPage(getSession().getPage(getRootpage()), depth, searchKey);

		// The root became empty, so the whole tree is released and depth 0 again marks it empty.
		if (removed) {
			removeRootPage();
		}
	}

	/**
	 * removes key from page or children of page. Returns true when page is to
	 * be deleted.
	 */
	private boolean removeFromPage(Page page, int level, SearchKey key) {
		if (level == 1) { return removeFromLeaf(page, key); }
		int k = getChildPageKey(page, key.key, 0);
		long pageNumber = getChildPageNumber(page.getDataReadOnly(), k);

		Page child = getSession().getPage(pageNumber);
		boolean removed = removeFromPage(child, level - 1, key);

		// The emptied child is released before its link is removed from this page, and empty pages
		// collapse upwards up to the root.
		if (removed) {
			getSession().releasePage(child);
			return removeChildLinkFromPage(page, k);
		}
		return removed;
	}

	/** Take key out of leaf page. Returns true when the page is to be deleted. */
	abstract boolean removeFromLeaf(Page page, SearchKey skey);

	/** Change back- and forward link in leaf chain to unlink this page. */
	final void unlinkLeafPage(byte[] data) {
		long backward = Page.unpack7(data, OFFSET_LINKBACK);
		long forward = Page.unpack7(data, OFFSET_LINKFORW);

		// Only the neighbours are updated; this page's own links stay as they were.
		if (backward != PAGELINK_NONE) {
			Page.pack7(getSession().getPage(backward).getDataReadWrite(), OFFSET_LINKFORW, forward);
		}
		if (forward != PAGELINK_NONE) {
			Page.pack7(getSession().getPage(forward).getDataReadWrite(), OFFSET_LINKBACK, backward);
		}
	}

	/**
	 * Remove childlink to page <code>k</code> in page. Returns true if it was
	 * the only child, indicating that this page itself is to be removed.
	 */
	final boolean removeChildLinkFromPage(Page page, int k) {
		byte[] data = page.getDataReadOnly();
		int nchildren = Page.readUnsignedShort(data, OFFSET_NCHILDREN);
		// A page that would be left with no child is not edited; the caller removes the whole page
		// instead.
		if (nchildren == 1) { return true; }
		int start;
		int end;

		// Removing child 0 removes the first link at 29 and separator 0, and child 1's link moves
		// to offset 29. Any other child k removes separator k-1 together with its own link.
		if (k == 0) {
			start = OFFSET_LINKBACK;
			end = Page.readUnsignedShort(data, data.length - 2 * SIZE_OFFSET) - SIZE_CHILD;
		} else {
			start = Page.readUnsignedShort(data, data.length - SIZE_OFFSET * k);
			end = Page.readUnsignedShort(data, data.length - SIZE_OFFSET * (k + 1));
		}

		int freespace = Page.readUnsignedShort(data, data.length - SIZE_OFFSET * nchildren);

		data = page.getDataReadWrite();

		System.arraycopy(data, end, data, start, freespace - end);
		// Runs upwards, reading slot i+1 before it is overwritten. With k 0, slot 1 works out to
		// 36 again.
		copyOffsets(data, k + 1, nchildren - 1, data, 1, start - end);
		Page.writeShort(data, OFFSET_NCHILDREN, nchildren - 1);
		return false;
	}

	/** Release the root page and leave the tree empty. */
	final void removeRootPage() {
		getSession().releasePage(getRootpage());
		setRootpage(0);
		setDepth(0);
	}

	// *****************************************************************
	// ** *
	// ** *
	// ** Manipulate Number of Keys/Nodes in the Index *
	// ** *
	// ** *
	// *****************************************************************
	/** returns the current number of keys in the index */
	@Override
	final long countNumberOfKeys() {
		long n = getNumberOfKeys();

		// -1 means the count is not stored; the keys are then counted by a full scan, and that
		// result is not saved.
		if (n != -1) { return n; }

		long count = 0;

		IndexKeyIterator keys = getKeysInRange(null, null, false, false, false, false, false);
		while (keys.hasNext()) {
			keys.next();
			count++;
		}

		return count;
	}

	/** Increment number of keys. */
	final void incrementNumberOfKeys() {
		addToNumberOfKeys(1);
	}

	final void decrementNumberOfKeys() {
		addToNumberOfKeys(-1);
	}

	abstract void addToNumberOfKeys(int x);

	abstract void setNumberOfKeys(long n);

	final void incrementNumberOfNodes() {
		addToNumberOfNodes(1);
	}

	final void decrementNumberOfNodes() {
		addToNumberOfNodes(-1);
	}

	abstract void addToNumberOfNodes(int x);

	abstract void setNumberOfNodes(long n);

	@Override
	final void incrementNumberOfIndexedNodes() {
		addToNumberOfIndexedNodes(1);
	}

	@Override
	final void decrementNumberOfIndexedNodes() {
		addToNumberOfIndexedNodes(-1);
	}

	abstract void addToNumberOfIndexedNodes(int x);

	abstract void setNumberOfIndexedNodes(long n);

	// *****************************************************************
	// ** *
	// ** *
	// ** Lookup *
	// ** *
	// ** *
	// *****************************************************************

	@Override
	final public IndexValueIterator lookup(Object indexKey, int lockTypeMods) {
		// A null key and an empty tree both give an empty iterator.
		if (indexKey == null) { return EmptyIterators.EMPTY_INDEX_VALUE_ITERATOR; }

		if (getDepth() == 0) {
			// index is empty
			return EmptyIterators.EMPTY_INDEX_VALUE_ITERATOR;
		}

		byte[] searchKey = packKey(indexKey);

		Page page = findLeafPage(searchKey, getDepth(), 0);

		return lookupSearchKey(page, searchKey);
	}

	/**
	 * Descend from the root to the leaf page for the given key.
	 */
	final Page findLeafPage(byte[] key, int depth, int limit) {
		long root = getRootpage();

		Page page = getSession().getPage(root);
		// Depth 1 means the root is the leaf, so the loop runs depth-1 times.
		for (int i = 1; i < depth; i++) {
			page = getChildPage(page, key, limit);
		}
		return page;

	}

	/**
	 * Get the child of current <code>page</code> that the key leads to.
	 */
	private Page getChildPage(Page page, byte[] key, int limit) {
		int k = getChildPageKey(page, key, limit);
		long pageNumber = getChildPageNumber(page.getDataReadOnly(), k);
		return getSession().getPage(pageNumber);
	}

	// *****************************************************************
	// ** *
	// ** *
	// ** Ranges *
	// ** *
	// ** *
	// *****************************************************************

	@Override
	final public IndexKeyWithPositionsIterator getKeysInRange(Object start, Object end, boolean startPrefix,
			boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean backwards) {
		int depth = getDepth();

		if (depth == 0) { // empty tree
			return new EmptyFullTextIndexKeyIterator();
		}

		if (start == null) { return getKeysInOpenRange(end, endPrefix, endExclusive, backwards, depth); }

		return getKeysInClosedRange(start, end, startPrefix, endPrefix, startExclusive, endExclusive, backwards,
				depth);

	}

	private IndexKeyWithPositionsIterator getKeysInOpenRange(Object end, boolean endPrefix, boolean endExclusive,
			boolean backwards, int depth) {
		final Session session = getSession();
		Page page = session.getPage(getRootpage());
		for (int i = 1; i < depth; i++) {
			byte[] data = page.getDataReadOnly();
			// Without a start key the descent follows the first child, or the last one when going
			// backwards, to reach the outermost leaf.
			int childNum = (backwards) ? Page.readUnsignedShort(data, OFFSET_NCHILDREN) - 1 : 0;
			long childPage = getChildPageNumber(data, childNum);
			page = session.getPage(childPage);
		}

		byte[] endSearchKey = packKey(end);

		return getKeysFromLeafInOpenRange(page, backwards, endSearchKey, endPrefix, endExclusive);
	}

	abstract IndexKeyWithPositionsIterator getKeysFromLeafInOpenRange(Page page, boolean backwards,
			byte[] endSearchKey, boolean endPrefix, boolean endExclusive);

	private IndexKeyWithPositionsIterator getKeysInClosedRange(Object start, Object end, boolean startPrefix,
			boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean backwards, int depth) {
		byte[] searchKey = packKey(start);

		// Forward inclusive and backward exclusive scans use limit 1, so the descent stops at the
		// leftmost page that may hold the start key. The other cases use 0, or -1 for a prefix
		// start.
		int limit = (startExclusive == backwards) ? 1 : startPrefix ? -1 : 0;

		Page page = findLeafPage(searchKey, depth, limit);

		// Identity comparison: when start and end are the same object, the packed start key is
		// reused instead of packing it again.
		byte[] endSearchKey = (end == start) ? searchKey : packKey(end);

		return getKeysFromLeafInClosedRange(page, backwards, limit, searchKey, startPrefix, startExclusive,
				endSearchKey, endPrefix, endExclusive);
	}

	// complicated part of getKeysInRange()
	abstract IndexKeyWithPositionsIterator getKeysFromLeafInClosedRange(Page page, boolean backwards, int limit,
			byte[] searchKey, boolean startPrefix, boolean startExclusive, byte[] endSearchKey, boolean endPrefix,
			boolean endExclusive);

	// complicated part of lookup()
	abstract IndexValueIterator lookupSearchKey(Page page, byte[] searchKey);

	// *****************************************************************
	// ** *
	// ** *
	// ** Full Text Search *
	// ** *
	// ** *
	// *****************************************************************

	/**
	 * full text search for phrase, wildcards, etc., in the index.
	 * 
	 * @param filter
	 *            a filter which is applied to node ids of nodes matching the
	 *            full text query
	 */
	@Override
	final OidWithScoreIterator fullTextSearch(FullTextQuery query, final List<?> fixedKeyValues, int ftiIndex,
			final Predicate<Object> filter, List<List<PathStep>> indexPathsValues, int resultsWindowSize) {

		/*
		 * first create a strategy to lookup/search values in the index
		 */
		FullTextIndexLookup lookup;

		if (fixedKeyValues == null) {

			lookup = new FullTextIndexLookup() {

				@Override
				public FullTextIndexKeyIterator getKeyIteratorStartingWith(String key) {

					IndexKeyWithPositionsIterator rangeIterator = BtreeIndexBase.this.getKeysInRange(key, key, true,
							true, false, false, false);

					if (filter != null) {
						rangeIterator = new FilteredIndexKeyWithPositionsIterator(rangeIterator, filter);
					}

					return new SimpleFullTextIndexKeyIterator(rangeIterator,
							BtreeIndexBase.this.getNumberOfIndexedNodes());
				}

				@Override
				public FullTextIndexValueIterator lookup(String key) {
					IndexValueIterator values = BtreeIndexBase.this.lookup(key, 0);
					return new FullTextIndexValueIterator(values, BtreeIndexBase.this.getNumberOfIndexedNodes());
				}

			};
		} else {
			lookup = new CompositeIndexFilter(this, fixedKeyValues, ftiIndex, filter);
		}

		/*
		 * The query uses the lookup strategy to run against the index.
		 */
		return query.getOidIterator(lookup);
	}

	// *****************************************************************
	// ** *
	// ** *
	// ** Misc *
	// ** *
	// ** *
	// *****************************************************************

	/**
	 * max key length: half of the page size left after the headers
	 */
	@Override
	final int getMaxLength(int pagesize) {
		// With a 4096-byte page this gives (4096 - 27 - 29) / 2 = 2020 bytes.
		return (pagesize - OFFSET_NKEYS - INTERNAL_PAGE_HEADER_LENGTH) / 2;
	}

	/** This makes no sense for non concurrent index types. */
	@Override
	final long waitForFirstNode(int waitMode, long deviation) {
		// Index types here are not concurrent, so this entry point always throws.
		throw new MinetraException(2, "Should not be called");
	}

	/** create a keyTypeList node */
	@Override
	final KeyTypeListNode createKeyTypeListNode(int keyType) {
		return BtreeKeyTypeListNode.createBtreeKeyTypeListNode(this, keyType);
	};

	@Override
	final void setKeyTypeListHeadBase(KeyTypeListNode keyNode) {
		setKeyTypeListHead((BtreeKeyTypeListNode) keyNode);
	};

	abstract void setKeyTypeListHead(BtreeKeyTypeListNode keyNode);

	@Override
	final long getNextId() {
		throw new MinetraException(2, "Can only get next id from concurrent index");
	}

	@Override
	final long peekNextId() {
		throw new MinetraException(2, "Can only get next id from concurrent index");
	}

	@Override
	final void pokeNextId(long id) {
		throw new MinetraException(2, "Can only get next id from concurrent index");
	}

	// *****************************************************************
	// ** *
	// ** *
	// ** IndexCreator *
	// ** *
	// ** *
	// *****************************************************************

	abstract class BtreeIndexCreator extends SortedIndexCreator {

		int numberOfKeys;
		int numberOfNodes;

		BtreeIndexCreator(IndexCreatorCache cch, IndexBase idx) {
			super(cch, idx);
		}

		@Override
		final long getTemporaryPageOwner() {
			return BtreeIndexBase.this.getOwnerId();
		}

		@Override
		final void doMergeIntoTree(byte[][] dataheap, int[] offsetheap) {
			initRootPage();

			// last[level] is the rightmost page at each level, with the leaf level at index 0.
			// Sorted input only ever appends to the rightmost leaf.
			Page[] last = new Page[]{getSession().getPage(getRootpage())};

			// The do-while reads the first heap entry before any test, so it expects at least one
			// entry; it ends when next leaves dataheap[0] null.
			do {
				int level = 0;

				// The heap entry is a 2-byte length at offsetheap[0], followed by the key bytes.
				int len = Page.readUnsignedShort(dataheap[0], offsetheap[0]);

				SplitInfo splitInfo = addKeyToLeafPage(last[level], dataheap[0], offsetheap[0] + SIZE_OFFSET, len);

				while (splitInfo != null) {
					// A split makes the new page the rightmost at its level, and its key goes to
					// the last child of the rightmost page one level up.
					last[level++] = getSession().getPage(splitInfo.pageNumber);

					// The split reached the root: a new root is built, and last grows by one with
					// the root at the top.
					if (level == getDepth()) {
						initNewRootPage(splitInfo);
						splitInfo = null;

						Page[] newlast = new Page[getDepth()];
						System.arraycopy(last, 0, newlast, 0, level);
						last = newlast;
						last[level] = getSession().getPage(getRootpage());
					} else {
						splitInfo = addSplitInfoToInternalPage(last[level], -1, splitInfo);
					}
				}
				next(dataheap, offsetheap, 0);
			} while (dataheap[0] != null);

			// set the actual number of keys and nodes
			BtreeIndexBase.this.setNumberOfKeys(numberOfKeys);
			BtreeIndexBase.this.setNumberOfNodes(numberOfNodes);
			BtreeIndexBase.this.setNumberOfIndexedNodes(numberOfIndexedNodes);

		}

		/** Adds an entry in the buffer to the appropriate pageNumber. */
		abstract SplitInfo addKeyToLeafPage(Page page, byte[] key, int offset, int len);
	}

	// *****************************************************************
	// ** *
	// ** *
	// ** Get & Check Pages *
	// ** *
	// ** *
	// *****************************************************************

	/** Struct-like class for keyvalue pairs (search for value). */
	final static class SearchKey {
		/** Key bytes. */
		final byte[] key;
		/** Key length within the key bytes. */
		final int keylen;
		/** Value stored with the key. */
		final long value;
		/** Position within the node text where the key lies */
		final int position;
		/** Text length stored with the key. */
		final int textLength;

		SearchKey(byte[] k, int kl, long v, int p, int tl) {
			key = k;
			keylen = kl;
			value = v;
			position = p;
			textLength = tl;
		}
	}

	final static class SplitInfo {
		final byte[] key;
		final int offset;
		final int length;
		long pageNumber;

		SplitInfo(byte[] key, int offset, int length) {
			this.key = key;
			this.offset = offset;
			this.length = length;
		}
	}

	/** Get the pagenumber of child n of the page data. */
	static long getChildPageNumber(byte[] data, int n) {
		// Slot n+1 holds the offset just past child n's link, so the link begins SIZE_CHILD bytes
		// earlier. For child 0 slot 1 holds 36 and the link is at 29.
		int offset = Page.readUnsignedShort(data, data.length - SIZE_OFFSET * (n + 1)) - SIZE_CHILD;
		return Page.unpack7(data, offset);
	}

	// *****************************************************************
	// ** *
	// ** *
	// ** Locking contexts and authority *
	// ** *
	// ** *
	// *****************************************************************
	/** The locking context identifier for page locking */
	@Override
	final long getLockingContextId() {
		return getPageid();
	}

	/** for page locking */
	@Override
	final MinetraAuthorityIf getAuthority() {
		return this;
	}

	@Override
	public boolean checkIndexConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pw, String indexName,
			int indexOptions, boolean checkIndexNodeidValuesInOneCall, boolean basicCheck) {
		boolean result = true;
		Object prevKey = null;
		Object key = null;
		int forwardNumKeys = 0;
		IndexKeyWithPositionsIterator iter = getKeysInRange(null, null, false, false, false, false, false);
		while (iter.hasNext()) {
			prevKey = key;
			key = iter.next();
			forwardNumKeys++;
			// Keys are checked in forward order here and in backward order below.
			result &= checkKeysOrderAndIndexValues(acceptedNodeTypes, pw, indexName, prevKey, key, iter.getValues(),
					getSession(), indexOptions, true).first;
		}

		// check traversal backward of index
		result &= checkBackwardIndexTraversal(pw, indexName, getKeysInRange(null, null, false, false, false, false,
				true), forwardNumKeys);
		return result;
	}

	/**
	 * Method to check if the order of the keys and if the NodeIds of this index
	 * are Alive Node Ids in store
	 * 
	 * @param acceptedNodeTypes
	 *            The Node types accepted by the index
	 * @param pw
	 *            used to print out checking messages
	 * @param indexName
	 *            the name of the index in check
	 * @param prevKey
	 *            the previous key in loop
	 * @param key
	 *            the current key in loop
	 * @param values
	 *            the values of the current key
	 * @param session
	 *            the session used for doing check
	 * @param indexInfo
	 *            the options of the index in check
	 * @param checkIndexNodeidValues
	 *            flag to if the nodeids in values would be checked for Alive
	 *            node ids
	 * @return a Pair object. Pair.first equals Boolean.TRUE if the check could
	 *         pass otherwise Boolean.FALSE. Pair.second is a List consisting of
	 *         all the nodeids of values. If the checkIndexNodeValues equals
	 *         Boolean.TRUE, the List will be empty.
	 * 
	 * @exclude
	 */
	public static Pair<Boolean, List<Long>> checkKeysOrderAndIndexValues(Set<Integer> acceptedNodeTypes,
			ReportPrinter pw, String indexName, Object prevKey, Object key, IndexValueIterator values,
			Session session, int indexInfo, boolean checkIndexNodeidValues) {
		boolean result = true;

		if (!checkAscendingOrdered(prevKey, key, pw, indexName)) {
			pw.println("keys : " + prevKey + " , " + key + " of index name='" + indexName
					+ "' are not ordered ascending");
			result = false;
		}
		// next check all its index values
		List<Long> nodeids = new ArrayListLong();
		while (values != null && values.hasNextValue()) {
			long nodeid = values.nextValue();
			if (checkIndexNodeidValues) {
				result &= StoredObject.checkIndexValueConsistency(session, nodeid, pw, acceptedNodeTypes,
						indexName, indexInfo, false);
			} else {
				// The node ids are collected only when they are not checked here, so the caller
				// can check them later.
				nodeids.add(Long.valueOf(nodeid));
			}
			// Positions are checked only when this bit is set in indexInfo.
			if ((indexInfo & 0x400000) != 0) {
				result &= checkPositionsOrdering(pw, values, indexName, key);
			}
		}
		return new Pair<>(result, nodeids);
	}

	private static boolean checkPositionsOrdering(ReportPrinter pw, IndexValueIterator values, String indexName,
			Object key) {
		// Starting at -1, the first position must be at least 0, and each later one must be
		// strictly greater than the one before it.
		int curPos = -1; // beginning of sub index list
		while (values.hasNextPosition()) {
			int prevPos = curPos;
			curPos = values.nextPosition();
			if (prevPos >= curPos) {
				pw.println("index name='" + indexName + "', key='" + key + "', positions sublist ("
						+ Integer.toString(prevPos) + ", " + Integer.toString(curPos) + ") is not ordered ascending");
				return false;
			}
		}
		return true;
	}

	/**
	 * Traverse backwards along the index and count the key, see if the order is
	 * descending
	 * 
	 * @param pw
	 *            used to print out checking messages
	 * @param indexName
	 *            the name of the index in check
	 * @param backwardIter
	 *            the backwardIter object which iterator over the index
	 *            backwards
	 * @param forwardNumKeys
	 *            number of keys counted by forwardIter
	 * @return true if the check is passed, otherwise false
	 */
	public static boolean checkBackwardIndexTraversal(ReportPrinter pw, String indexName,
			IndexKeyIterator backwardIter, int forwardNumKeys) {
		boolean result = true;
		Object prevKey = null;
		Object key = null;
		int backNumKeys = 0;
		while (backwardIter.hasNext()) {
			prevKey = key;
			key = backwardIter.next();
			backNumKeys++;
			if (!checkDescendingOrdered(prevKey, key, pw, indexName)) {
				pw.println("keys : " + prevKey + " , " + key + " of index name'" + indexName
						+ "' are not ordered descending");
				result = false;
			}
		}
		if (backNumKeys != forwardNumKeys) {
			pw.println("index name='" + indexName + "' has " + forwardNumKeys + " keys forward but "
					+ backNumKeys + " keys backward");
			result = false;
		}
		return result;
	}

	/**
	 * check the ascending ordering. cant get key interface to implement
	 * "compareTo"
	 */
	public static boolean checkAscendingOrdered(Object prevKey, Object key, ReportPrinter pw, String indexName) {
		return prevKey == null ? true : doCheckAscendingOrdered(prevKey, key, pw, indexName) <= 0;
	}

	public static boolean checkDescendingOrdered(Object prevKey, Object key, ReportPrinter pw, String indexName) {
		return prevKey == null ? true : doCheckAscendingOrdered(prevKey, key, pw, indexName) >= 0;
	}

	private static int doCheckAscendingOrdered(Object prevKey, Object key, ReportPrinter pw, String indexName) {
		try {
			if (prevKey == null || key == null) { throw new MinetraException(2,
					"bad keys given : prevKey :" + prevKey + " key : " + key); }
			if (key instanceof String)
				return ((String) prevKey).compareTo(((String) key));
			else if (key instanceof Integer) return ((Integer) prevKey).compareTo(((Integer) key));
			else if (key instanceof Long) return ((Long) prevKey).compareTo(((Long) key));
			else if (key instanceof Float) return ((Float) prevKey).compareTo(((Float) key));
			else if (key instanceof Double) return ((Double) prevKey).compareTo(((Double) key));
			else if (key instanceof DomDocument) {
				long prevKeyPS = ((DomDocument) prevKey).getPageAndSlot();
				long keyPS = ((DomDocument) key).getPageAndSlot();
				return prevKeyPS < keyPS ? -1 : prevKeyPS == keyPS ? 0 : 1;
			} else if (key instanceof MinetraCCIndex.DocumentString) {
				long psPrevKey = ((MinetraCCIndex.DocumentString) prevKey).document.getPageAndSlot();
				long psKey = ((MinetraCCIndex.DocumentString) key).document.getPageAndSlot();
				String stringPrevKey = ((MinetraCCIndex.DocumentString) prevKey).string;
				String stringKey = ((MinetraCCIndex.DocumentString) key).string;
				int stringRes = stringPrevKey.compareTo(stringKey);
				// Ordered first by the document's page-and-slot, then by the string.
				return psPrevKey > psKey || (psPrevKey == psKey && stringRes > 0) ? 1 : psPrevKey == psKey
						&& stringRes == 0 ? 0 : -1;
			} else if (key instanceof List<?>) {
				// handle the composite index key
				List<?> prevCompositeKey = (List<?>) prevKey;
				List<?> compositeKey = (List<?>) key;
				// Composite keys are compared element by element over prevKey's length; the first
				// difference decides.
				for (int i = 0; i < prevCompositeKey.size(); i++) {
					int res = doCheckAscendingOrdered(prevCompositeKey.get(i), compositeKey.get(i), pw, indexName);
					if (res != 0) { return res; }
				}
				return 0;
			} else if (key instanceof byte[]) {
				return compareKeys((byte[]) prevKey, (byte[]) key);
			} else {
				pw.println("the key type of index : name='" + indexName + "' is unknown. Key=" + key);
				// 2 is returned for unknown key types and for any failure during the comparison.
				return 2;
			}
		} catch (Throwable t) {
			pw.println("exception happened checking keys ordering of index name='" + indexName
					+ "', original exception : " + t.getMessage());
			return 2;
		}
	}

	@Override
	void corruptLeafPageNextLink(boolean toNextOrPrev) {
		Session session = getSession();
		int depth = getDepth();

		Page page = session.getPage(getRootpage());
		for (int i = 1; i < depth; i++) {
			byte[] data = page.getDataReadOnly();
			long childPage = getChildPageNumber(data, 0);
			page = session.getPage(childPage);
		}
		byte[] data = page.getDataReadWrite();
		Page.pack7(data, toNextOrPrev ? OFFSET_LINKFORW : OFFSET_LINKBACK, 999999999L);
	}

	@Override
	void corruptPositionsInfo() {
		IndexKeyWithPositionsIterator iter = getKeysInRange(null, null, false, false, false, false, false);
		while (iter.hasNext()) {
			iter.next();
			BtreeIndex.BtreeNodeIterator values = (BtreeIndex.BtreeNodeIterator) iter.getValues();
			values.corruptNextValuePositionsInfo();
		}

	}

	@Override
	final void prepareForRebuild(int blockDim) {
		// remove all the btree pages
		clearContents();
	}

	/*
	 * @see com.minetra.core.index.IndexBase#getStoragePages()
	 */
	@Override
	final long getStoragePages() {
		int depth = getDepth();
		if (depth < 2) {
			// Depth 0 has no pages, and depth 1 has only the root leaf.
			return depth; // 0 or 1 page
		}
		long root = getRootpage();
		return countStoragePages(root, depth);
	}

	private long countStoragePages(long pageNumber, int level) {
		assert (level >= 2);
		final Session context = getSession();
		Page page = context.getPage(pageNumber);
		byte[] data = page.getDataReadOnly();
		int nchildren = Page.readUnsignedShort(data, OFFSET_NCHILDREN);
		if (level == 2) {
			// At level 2 all children are leaves, so the count is this page plus one per child. A
			// depth-3 tree with two internal children of 4 leaves each gives 1 + 5 + 5 = 11.
			return nchildren + 1;
		}

		long total = 1;
		for (int i = 0; i < nchildren; i++) {
			long childpage = getChildPageNumber(data, i);
			total += countStoragePages(childpage, level - 1);
		}
		return total;
	}

	@Override
	final void deleteIndexBase(MinetraIndexBase minetraIdx) {
		clearContents();
		deleteOwnerObject();
	}

	@Override
	void markIndexBasePagesList(BasicPagesList dbPagesList, String ownerName) {
		markContents(dbPagesList);
		markOwnerObjectDataPages(dbPagesList, getOwnerName());
	}

	@Override
	boolean checkIndexBasePagesOwner(ReportPrinter pw, String ownerName) {
		long pageid = getPageid();
		// check all contents pages
		boolean result = checkContentsOwner(pageid, pw);
		// check all the owner object pages
		result = checkOwnerPagesOwner(pageid, pw, ownerName) ? result : false;
		return result;
	}

	public List<Long> getAllPages() {
		List<Long> result = new ArrayListLong();
		result.addAll(getAllContentPages());
		result.addAll(getAllOwnerPages());
		return result;
	}

	private void markContents(BasicPagesList dbPagesList) {
		int depth = getDepth();
		if (depth > 0) {
			markAllPages(getRootpage(), depth, dbPagesList);
		}
	}

	private List<Long> getAllContentPages() {
		int depth = getDepth();
		if (depth > 0) { return getAllContentPagesInternal(getRootpage(), depth); }
		return new ArrayListLong();
	}

	private boolean checkContentsOwner(long ownerid, ReportPrinter pw) {
		int depth = getDepth();
		boolean result = true;
		if (depth > 0) {
			result = checkAllPagesOwner(getRootpage(), depth, ownerid, pw);
		}
		return result;
	}

	private void clearContents() {
		incrementGeneration();
		int depth = getDepth();
		if (depth > 0) {
			releaseAllPages(getRootpage(), depth);
			// Only the depth is reset; depth 0 marks the tree empty in every method here.
			setDepth(0);
		}
	}

	private boolean traverseAllPages(long pageNumber, int level, Object param1, Object param2, TraverseAction action) {
		final Session context = getSession();
		Page page = context.getPage(pageNumber);
		boolean result = true;
		// Children are visited before the page itself, so releaseAllPages reads a page's child
		// links before releasing it. Every page is visited even after a failed action, and the
		// result is false if any action failed.
		if (level > 1) { // internal node
			byte[] data = page.getDataReadOnly();
			int nchildren = Page.readUnsignedShort(data, OFFSET_NCHILDREN);
			for (int i = 0; i < nchildren; i++) {
				long childpage = getChildPageNumber(data, i);
				result = traverseAllPages(childpage, level - 1, param1, param2, action) ?
						result : false;
			}
		}
		// traverse on the current node page
		result = action.performAction(pageNumber, param1, param2) ? result : false;
		return result;
	}

	private void releaseAllPages(long pageNumber, int level) {
		traverseAllPages(pageNumber, level, null, null, new TraverseAction() {

			@Override
			public boolean performAction(long pageNumber, Object outParam1, Object outParam2) {
				Session context = getSession();
				context.releasePage(context.getPage(pageNumber));
				return true;
			}
		});
	}

	private void markAllPages(long pageNumber, int level, BasicPagesList dbPagesList) {
		traverseAllPages(pageNumber, level, dbPagesList, null, new TraverseAction() {

			@Override
			public boolean performAction(long pageNumber, Object outParam1, Object outParam2) {
				StoredObject.checkAndSetDbPagesList((BasicPagesList) outParam1, pageNumber, getOwnerName(),
						getSession());

				return true;
			}
		});
	}

	private List<Long> getAllContentPagesInternal(long pageNumber, int level) {
		List<Long> result = new ArrayListLong();
		traverseAllPages(pageNumber, level, result, null, new TraverseAction() {

			@Override
			public boolean performAction(long pageNumber, Object outParam1, Object outParam2) {
				((List<Long>) outParam1).add(pageNumber);
				return true;
			}
		});
		return result;
	}

	private boolean checkAllPagesOwner(long pageNumber, int level, long ownerid, ReportPrinter pw) {
		return traverseAllPages(pageNumber, level, ownerid, pw, new TraverseAction() {

			@Override
			public boolean performAction(long pageNumber, Object outParam1, Object outParam2) {
				byte[] data = getSession().getPage(pageNumber).getDataReadOnly();
				return getSession().checkPageOwner(((Long) outParam1).longValue(), data, pageNumber,
						(ReportPrinter) outParam2, true, getOwnerName());
			}
		});
	}

	private String getOwnerName() {
		MinetraIndexBase containingIndex = getContainingIndex();
		// Falls back to a fixed name when there is no containing index.
		String name = containingIndex != null ? getContainingIndex().getName() : "blacklists";
		return "index name='" + name + "'";
	}

	private static interface TraverseAction {

		boolean performAction(long pageNumber, Object outParam1, Object outParam2);

	}
}
