package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.minetra.core.StoredObject;
import com.minetra.core.index.fts.TokenSource2;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.util.ReportPrinter;
import com.minetra.util.Pair;

import java.util.List;
import java.util.Set;

public abstract class BTreeIndexBase extends IndexBase implements IndexAccess {
	BTreeIndexBase(Page page, int slot) {
		super(page, slot);
	}

	public abstract AbstractIndex getContainingIndex();

	/**
	 * Depth counts page levels: 0 is an empty tree, 1 means the root is itself a leaf, and each
	 * growRoot adds one.
	 */
	abstract int getDepth();

	abstract void setDepth(int depth);

	abstract long getRootPage();

	abstract void setRootPage(long rootPage);

	abstract void checkWritable();

	/**
	 * Null keys are ignored. The first add on an empty tree creates a leaf root, and a split that
	 * reaches the root makes growRoot build a new root above it. The root is fetched again on each
	 * pass because growRoot replaces it.
	 */
	@Override
	public final void add(Object key, long value, final int textLength, final int position, final boolean unique) {
		if (key == null)
			return;
		checkWritable();
		SearchKey searchKey = createSearchKey2(key, value, position, textLength, true);
		if (getDepth() == 0)
			createRootPage();
		do {
			Page root = getSession().getPage(getRootPage());
			SplitInfo splitInfo = insertRecursive(root, getDepth(), searchKey, unique);
			if (splitInfo == null)
				return;
			growRoot(splitInfo);
		} while (shouldRetry()); // and repeat the add lateron
	}

	/**
	 * Copies every entry of another B-tree index into this one by walking its keys in ascending
	 * order and re-adding each value once per stored position. It then adds the other index's
	 * indexed-node count to this one.
	 */
	@Override
	public void addIndex(AbstractIndex indexToAdd) {
		assert indexToAdd instanceof MinetraIndex;
		assert ((MinetraIndex) indexToAdd).getIndexBase() instanceof BTreeIndexBase;
		BTreeIndexBase bti = (BTreeIndexBase) ((MinetraIndex) indexToAdd).getIndexBase();
		IndexCursor keysIt = bti.getKeysInRange(null, null, false, false, false, false, false);
		boolean unique = ((MinetraIndex) indexToAdd).isUniqueOption();
		boolean hasPosition = ((MinetraIndex) indexToAdd).hasPosition();
		boolean hasTextLength = ((MinetraIndex) indexToAdd).hasTextLength();
		while (keysIt.hasNext()) {
			Object key = keysIt.next();
			IndexIterator2 it = keysIt.currentNode();
			while (it.hasNextValue()) {
				long value = it.nextValue();
				int textLength = hasTextLength ? it.getTextLength() : 0;
				int position = hasPosition ? it.nextPosition() : 0;
				do {
					add(key, value, textLength, position, unique);
					// When positions are kept, a value with positions 3 and 7 is added twice, once
					// with each. Without positions the position is 0 and -1 ends the loop after
					// one add.
					position = hasPosition && it.hasNextPosition() ? it.nextPosition() : -1;
				} while (position != -1);
			}
		}
		long addedIndexedNodes = indexToAdd.getNumberOfIndexedNodes();
		setNumberOfIndexedNodes(getNumberOfIndexedNodes() + addedIndexedNodes);
	}

	final void throwKeyTooLarge(byte[] key, int off, int len) {
		throw new MinetraException(1822, String.valueOf(unpackKey(key, off, len)));
	}

	/**
	 * A true result makes add and insertRecursive repeat the insertion after a split has been
	 * handled.
	 */
	abstract boolean shouldRetry();

	abstract SearchKey createSearchKey2(Object key, long value, int position, int textLength, boolean add);

	/**
	 * Builds an empty leaf root: no entries, no backward or forward neighbour, and free space
	 * starting at 43, just after the forward link field. Setting depth 1 marks the tree as
	 * non-empty.
	 */
	final void createRootPage() {
		Page rootPage = getSession().getFreePage(getOwnerId(), 5);
		byte[] a = rootPage.getDataReadWrite();
		Page.writeShort(a, 27, 0);
		Page.writeLong(a, 29, 0L);
		Page.writeLong(a, 36, 0L);
		Page.writeShort(a, a.length - 2, 43);
		setRootPage(rootPage.getPageId());
		setDepth(1);
	}

	/**
	 * Returns null when nothing split at this level. Otherwise it returns the separator and the
	 * new page that the caller must link in. A child split that fits here is absorbed, and a split
	 * of this page is passed upward.
	 */
	private SplitInfo insertRecursive(Page page, int level, SearchKey key, boolean unique) {
		if (level == 1)
			return insertIntoLeaf(page, key, unique);
		do {
			int k = findChildIndex(page, key.key, 0);
			long pageNumber = getChildPage(page.getDataReadOnly(), k);
			Page child = getSession().getPage(pageNumber);
			SplitInfo childSplitInfo = insertRecursive(child, level - 1, key, unique);
			if (childSplitInfo == null)
				return null;
			SplitInfo splitInfo = insertChildEntry(page, k, childSplitInfo);
			if (splitInfo != null)
				return splitInfo;
		} while (shouldRetry()); // and insert childsplit again
		return null;
	}

	abstract SplitInfo insertIntoLeaf(Page page, SearchKey key, boolean unique);

	// binary search for the child whose key range contains the given key
	static int findChildIndex(Page page, byte[] key, int limit) {
		byte[] a = page.getDataReadOnly();
		// The loop compares the search key only against the nchildren - 1 separators, so low ends
		// in 0..nchildren-1 and a node with 0 or 1 child always yields 0.
		int nchildren = Page.readUnsignedShort(a, 27);
		int low = 0;
		int high = nchildren - 1;
		while (high > low) {
			int mid = (high + low) / 2;
			int offset = Page.readUnsignedShort(a, a.length - 2 * (mid + 1));
			// The separator between child mid and child mid+1 runs from slot mid to 7 bytes before
			// slot mid+1, where child mid+1's page number begins.
			int end = Page.readUnsignedShort(a, a.length - 2 * (mid + 2)) - 7;
			int cmp = compareKeys(key, a, offset, end - offset);
			// With limit 0 a key equal to the separator goes to the right child. With limit 1 it
			// goes left, and with limit -1 a comparison result of -1 also goes right.
			if (cmp >= limit)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	/**
	 * Creates an empty leaf and links it into the leaf chain directly after oldPage by rewriting
	 * both neighbours' links. The caller moves entries into it.
	 */
	final Page splitPage(Page oldPage) {
		long next = Page.readLong(oldPage.getDataReadOnly(), 36);
		Page newPage = getSession().getFreePage(getOwnerId(), 5);
		byte[] newa = newPage.getDataReadWrite();
		Page.writeShort(newa, 27, 0);
		Page.writeLong(newa, 29, oldPage.getPageId());
		Page.writeLong(newa, 36, next);
		Page.writeShort(newa, newa.length - 2, 43);
		Page.writeLong(oldPage.getDataReadWrite(), 36, newPage.getPageId());
		// A next value of 0 means oldPage was the last leaf, so there is no backward link to
		// update.
		if (next != 0L)
			Page.writeLong(getSession().getPage(next).getDataReadWrite(), 29, newPage.getPageId());
		return newPage;
	}

	/**
	 * Inserts the separator and child page from splitInfo right after child k. Returns null on
	 * success, or the result of splitting this page when the entry does not fit.
	 */
	final SplitInfo insertChildEntry(Page page, int k, SplitInfo splitInfo) {
		byte[] a = page.getDataReadWrite();
		int nchildren = Page.readUnsignedShort(a, 27);
		// A negative k counts from the end, so the bulk loader's -1 selects the last child.
		if (k < 0)
			k += nchildren;
		int freeend = a.length - 2 * nchildren;
		int freespace = Page.readUnsignedShort(a, freeend);
		// The entry needs its key bytes, a 7-byte page number and one new 2-byte offset slot. For
		// a 5-byte key that is 14 bytes between the data end and the slot array.
		if (splitInfo.length + 7 + 2 > freeend - freespace)
			return splitNode(a, k, splitInfo);
		int start = Page.readUnsignedShort(a, a.length - 2 * (k + 1));
		int movelen = splitInfo.length + 7;
		int end = start + movelen;
		// Everything after child k's page number is shifted right by movelen to open a gap for the
		// key and the new page number.
		System.arraycopy(a, start, a, end, freespace - start);
		System.arraycopy(splitInfo.key, splitInfo.offset, a, start, splitInfo.length);
		Page.writeLong(a, end - 7, splitInfo.pageNumber);
		// The slots are walked from the top down so that each slot is read before it is
		// overwritten. Slot i takes the old slot i-1 plus movelen, which gives the new slot k+1
		// the value end.
		for (int i = nchildren; i > k; --i)
			Page.writeShort(a, a.length - 2 * (i + 1), Page.readUnsignedShort(a, a.length - 2 * i) + movelen);
		Page.writeShort(a, 27, nchildren + 1);
		return null;
	}

	/**
	 * Splits exactly at the insertion point. This page keeps children 0..k, and the new inner page
	 * starts with splitInfo's page as its first child, followed by the old children after k. The
	 * separator itself goes up to the parent unchanged, with its page number replaced by the new
	 * inner page.
	 */
	private SplitInfo splitNode(byte[] a, int k, SplitInfo splitInfo) {
		int nchildren = Page.readUnsignedShort(a, 27);
		int freeend = a.length - 2 * nchildren;
		int freespace = Page.readUnsignedShort(a, freeend);
		int start = Page.readUnsignedShort(a, a.length - 2 * (k + 1));
		// Only the count is lowered. The moved bytes stay in this page but lie beyond the entries
		// that the count covers.
		Page.writeShort(a, 27, k + 1);
		Page newpage = getSession().getFreePage(getOwnerId(), 6);
		byte[] newa = newpage.getDataReadWrite();
		Page.writeShort(newa, 27, nchildren - k);
		Page.writeLong(newa, 29, splitInfo.pageNumber);
		System.arraycopy(a, start, newa, 36, freespace - start);
		// Rebases the copied offsets by 36 - start, so the old slot k, which equals start, becomes
		// 36 in the new page.
		copyChildOffsets(a, 1, nchildren, newa, k, 36 - start);
		splitInfo.pageNumber = newpage.getPageId();
		return splitInfo;
	}

	/**
	 * Copies dest slot i-1 from src slot i+shift-1 for i in from..to, adding movelen, which may be
	 * negative when entries move down.
	 */
	static void copyChildOffsets(byte[] src, int from, int to, byte[] dest, int shift, int movelen) {
		for (int i = from; i <= to; i++)
			Page.writeShort(dest, dest.length - 2 * i, Page.readUnsignedShort(src, src.length - 2 * (i + shift)) + movelen);
	}

	/**
	 * Builds a new inner root with two children: the old root at 29, and the split page after the
	 * separator key copied to 36. Depth grows by one.
	 */
	final void growRoot(SplitInfo splitInfo) {
		long oldroot = getRootPage();
		Page root = getSession().getFreePage(getOwnerId(), 6);
		byte[] a = root.getDataReadWrite();
		Page.writeShort(a, 27, 2);
		Page.writeLong(a, 29, oldroot);
		System.arraycopy(splitInfo.key, splitInfo.offset, a, 36, splitInfo.length);
		Page.writeLong(a, 36 + splitInfo.length, splitInfo.pageNumber);
		Page.writeShort(a, a.length - 2, 36);
		// Slot 1 is the free-space start, after the key and its 7-byte page number. For a 10-byte
		// key it is 53.
		Page.writeShort(a, a.length - 2 - 2, 36 + splitInfo.length + 7);
		setRootPage(root.getPageId());
		setDepth(getDepth() + 1);
	}

	/**
	 * Unlike add, writability is checked before the null-key and empty-tree early returns. A root
	 * that reports itself empty is released, and the tree returns to depth 0.
	 */
	@Override
	public final void remove(Object key, long value, int textLength, int position) {
		checkWritable();
		if (key == null)
			return;
		int depth = getDepth();
		if (depth == 0)
			return;
		SearchKey searchKey = createSearchKey2(key, value, position, textLength, false);
		boolean removed = removeRecursive(getSession().getPage(getRootPage()), depth, searchKey);
		if (removed)
			deleteRootPage();
	}

	/**
	 * Returns true when the page at this level became empty. The emptied child is then released,
	 * and its entry is removed from this page, which may in turn empty this page.
	 */
	private boolean removeRecursive(Page page, int level, SearchKey key) {
		if (level == 1)
			return removeFromLeaf(page, key);
		int k = findChildIndex(page, key.key, 0);
		long pageNumber = getChildPage(page.getDataReadOnly(), k);
		Page child = getSession().getPage(pageNumber);
		boolean removed = removeRecursive(child, level - 1, key);
		if (removed) {
			getSession().releasePage(child);
			return removeChildEntry(page, k);
		}
		return removed;
	}

	abstract boolean removeFromLeaf(Page page, SearchKey key);

	/**
	 * Removes a leaf from the sibling chain by pointing each neighbour at the other. A link of 0
	 * means there is no neighbour on that side.
	 */
	final void unlinkPage(byte[] a) {
		long backward = Page.readLong(a, 29);
		long forward = Page.readLong(a, 36);
		if (backward != 0L)
			Page.writeLong(getSession().getPage(backward).getDataReadWrite(), 36, forward);
		if (forward != 0L)
			Page.writeLong(getSession().getPage(forward).getDataReadWrite(), 29, backward);
	}

	/**
	 * Returns true without changing the page when k is its only child, so the caller releases this
	 * page too. The writable data is requested only once an edit is certain.
	 */
	final boolean removeChildEntry(Page page, int k) {
		byte[] a = page.getDataReadOnly();
		int nchildren = Page.readUnsignedShort(a, 27);
		if (nchildren == 1)
			return true;
		int start;
		int end;
		// Removing child 0 deletes its page number and the first separator, so child 1's page
		// number slides down to 29. For k > 0 the bytes between slot k-1 and slot k are removed,
		// which are the separator before child k and child k's page number.
		if (k == 0) {
			start = 29;
			end = Page.readUnsignedShort(a, a.length - 2 - 2) - 7;
		} else {
			start = Page.readUnsignedShort(a, a.length - 2 * k);
			end = Page.readUnsignedShort(a, a.length - 2 * (k + 1));
		}
		int freespace = Page.readUnsignedShort(a, a.length - 2 * nchildren);
		a = page.getDataReadWrite();
		System.arraycopy(a, end, a, start, freespace - end);
		// Each later slot moves down one index and drops by the removed byte count. For k = 0 the
		// new slot 0 becomes 36.
		copyChildOffsets(a, k + 1, nchildren - 1, a, 1, start - end);
		Page.writeShort(a, 27, nchildren - 1);
		return false;
	}

	final void deleteRootPage() {
		getSession().releasePage(getRootPage());
		setRootPage(0L);
		setDepth(0);
	}

	/**
	 * A stored count of -1 means the count is unknown, and then every key is counted by a full
	 * ascending scan.
	 */
	@Override
	final long countNumberOfKeys() {
		long n = getNumberOfKeys();
		if (n != -1)
			return n;
		long i = 0;
		IndexIterator it = getKeysInRange(null, null, false, false, false, false, false);
		while (it.hasNext()) {
			it.next();
			++i;
		}
		return i;
	}

	final void incrementNumberOfKeys() {
		adjustNumberOfKeys(1);
	}

	final void decrementNumberOfKeys() {
		adjustNumberOfKeys(-1);
	}

	abstract void adjustNumberOfKeys(int plus);

	abstract void setNumberOfKeys(long numberOfKeys);

	final void incrementNumberOfPages() {
		adjustNumberOfPages(1);
	}

	final void decrementNumberOfPages() {
		adjustNumberOfPages(-1);
	}

	abstract void adjustNumberOfPages(int plus);

	abstract void setNumberOfPages(long numberOfPages);

	@Override
	final void incrementNumberOfIndexedNodes() {
		adjustNumberOfIndexedNodes(1);
	}

	@Override
	final void decrementNumberOfIndexedNodes() {
		adjustNumberOfIndexedNodes(-1);
	}

	abstract void adjustNumberOfIndexedNodes(int plus);

	abstract void setNumberOfIndexedNodes(long numberOfIndexedNodes);

	/**
	 * Null keys and empty trees give an empty cursor. Otherwise the packed key is followed to its
	 * leaf using limit 0.
	 */
	@Override
	public final IndexIterator2 lookup(Object key, int lockType) {
		if (key == null)
			return EmptyIndexes.EMPTY_POSITIONS;
		if (getDepth() == 0)
			return EmptyIndexes.EMPTY_POSITIONS;
		byte[] searchKey = packKey(key);
		Page page = findLeafPage(searchKey, getDepth(), 0);
		return getLeafValues(page, searchKey);
	}

	/**
	 * A tree of depth d needs d-1 descents from the root to reach a leaf, so depth 1 returns the
	 * root.
	 */
	final Page findLeafPage(byte[] key, int depth, int limit) {
		long root = getRootPage();
		Page page = getSession().getPage(root);
		for (int i = 1; i < depth; i++)
			page = findChildPage(page, key, limit);
		return page;
	}

	private Page findChildPage(Page page, byte[] key, int limit) {
		int k = findChildIndex(page, key, limit);
		long pageNumber = getChildPage(page.getDataReadOnly(), k);
		return getSession().getPage(pageNumber);
	}

	/**
	 * A null start opens at an outer leaf of the tree. Otherwise the start key chooses the leaf,
	 * and the end bound is passed on to the cursor.
	 */
	@Override
	public final IndexCursor getKeysInRange(Object start, Object end, boolean startPrefix, boolean endPrefix,
			boolean startExclusive, boolean endExclusive, boolean descending) {
		final int depth = getDepth();
		if (depth == 0)
			return new EmptyKeyIterator();
		if (start == null)
			return getKeysUpToEnd(end, endPrefix, endExclusive, descending, depth);
		return getKeysInBoundedRange(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending,
				depth);
	}

	private IndexCursor getKeysUpToEnd(final Object end, final boolean endPrefix, final boolean endExclusive,
			final boolean descending, final int depth) {
		Session session = getSession();
		Page page = session.getPage(getRootPage());
		for (int i = 1; i < depth; i++) {
			byte[] a = page.getDataReadOnly();
			// Ascending scans follow the first child at every level and descending scans follow
			// the last child, reaching the leftmost or rightmost leaf.
			int childNum = descending ? (Page.readUnsignedShort(a, 27) - 1) : 0;
			long childPage = getChildPage(a, childNum);
			page = session.getPage(childPage);
		}
		byte[] endSearchKey = packKey(end);
		return createKeysIterator(page, descending, endSearchKey, endPrefix, endExclusive);
	}

	abstract IndexCursor createKeysIterator(Page page, boolean reverse, byte[] endSearchKey, boolean prefix,
			boolean exclusive);

	private IndexCursor getKeysInBoundedRange(final Object start, final Object end, final boolean startPrefix,
			final boolean endPrefix, final boolean startExclusive, final boolean endExclusive, final boolean descending,
			final int depth) {
		byte[] searchKey = packKey(start);
		// Ascending inclusive and descending exclusive use limit 1, so equal keys descend left to
		// the first leaf that may hold them. The other two cases use 0, or -1 for prefixes, so
		// equal keys descend right.
		int limit = (startExclusive == descending) ? 1 : (startPrefix ? -1 : 0);
		Page page = findLeafPage(searchKey, depth, limit);
		// When end is the same object as start, its packed bytes are reused instead of being
		// packed again.
		byte[] endSearchKey = (end == start) ? searchKey : packKey(end);
		return createRangeIterator(page, descending, limit, searchKey, startPrefix, startExclusive, endSearchKey,
				endPrefix, endExclusive);
	}

	abstract IndexCursor createRangeIterator(Page page, boolean reverse, int limit, byte[] searchKey,
			boolean startPrefix, boolean startExclusive, byte[] endSearchKey, boolean endPrefix, boolean endExclusive);

	abstract IndexIterator2 getLeafValues(Page page, byte[] key);

	/**
	 * Without fixed keys, each query token is opened as a range that is a prefix match at both
	 * ends, optionally filtered, and weighted by the indexed-node count. Positional tokens use an
	 * exact lookup. With fixed keys the work goes to FullTextIndex2.
	 */
	@Override
	final FullTextResults fullTextSearch(TokenSource2 query, List<?> fixedKeys, int ftiIndex,
			final Predicate<Object> filter, final List<List<PathStep>> indexPathsValues,
			int resultsWindowSize) {
		IndexIteratorFactory lookup = fixedKeys == null ? (new IndexIteratorFactory() {
			@Override
			public PositionalIterator openIndex(String key) {
				IndexCursor rangeIterator = getKeysInRange(key, key, true, true, false, false, false);
				if (filter != null)
					rangeIterator = new FilteringIterator(rangeIterator, filter);
				return new CountedIterator(rangeIterator, getNumberOfIndexedNodes());
			}

			@Override
			public ScoredIndexIterator openPositionalIndex(String key) {
				IndexIterator2 values = lookup(key, 0);
				return new ScoredIndexIterator(values, getNumberOfIndexedNodes());
			}
		}) : new FullTextIndex2(this, fixedKeys, ftiIndex, filter);
		return query.convert(lookup);
	}

	/**
	 * Allows two keys per page after the header bytes. A 4096-byte page gives (4096 - 27 - 29) / 2
	 * = 2020.
	 */
	@Override
	final int getMaxLength(int pagesize) {
		return (pagesize - 27 - 29) / 2;
	}

	/**
	 * This index type does not support waiting for a first node, so the call always throws.
	 */
	@Override
	final long waitForFirstNode(int lockType, long timeout) {
		throw new MinetraException(2, "Should not be called");
	}

	@Override
	final IndexNode createKeyTypeListNode(int keytype) {
		return LeafIndex.create(this, keytype);
	}

	@Override
	final void setKeyTypeListHeadBase(IndexNode node) {
		setKeyTypeListHead((LeafIndex) node);
	}

	abstract void setKeyTypeListHead(LeafIndex node);

	/**
	 * The id counter operations always throw here, as the message states.
	 */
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

	/**
	 * A rebuild starts by releasing every tree page, which leaves depth 0.
	 */
	@Override
	final void prepareForRebuild(int options) {
		releaseAllPages();
	}

	/**
	 * Depth 0 has no pages and depth 1 has only the root, so the recursion runs only for depth 2
	 * and above.
	 */
	@Override
	final long getStoragePages() {
		int depth = getDepth();
		if (depth < 2)
			return depth;
		long root = getRootPage();
		return countStoragePages(root, depth);
	}

	private long countStoragePages(long pageNumber, int level) {
		assert level >= 2;
		Session context = getSession();
		Page page = context.getPage(pageNumber);
		byte[] a = page.getDataReadOnly();
		int nchildren = Page.readUnsignedShort(a, 27);
		// At level 2 the children are leaves and are counted without reading them. A root with 3
		// leaves gives 4.
		if (level == 2)
			return nchildren + 1;
		long total = 1L;
		for (int i = 0; i < nchildren; i++) {
			long childpage = getChildPage(a, i);
			total += countStoragePages(childpage, level - 1);
		}
		return total;
	}

	/**
	 * The tree pages are released before the owner object is deleted.
	 */
	@Override
	final void deleteIndexBase(AbstractIndex minetraIdx) {
		releaseAllPages();
		deleteOwnerObject();
	}

	@Override
	void markIndexBasePagesList(com.minetra.core.util.BasicPagesList dbPagesList, String ownerName) {
		markIndexPages(dbPagesList);
		markOwnerObjectDataPages(dbPagesList, getIndexDescription());
	}

	@Override
	boolean checkIndexBasePagesOwner(com.minetra.util.ReportPrinter pw, String ownerName) {
		long pageid = this.getPageid();
		boolean result = checkTreePagesOwner(pageid, pw);
		// The ternary evaluates the owner check even after the tree check fails, so every problem
		// is reported.
		result = checkOwnerPagesOwner(pageid, pw, ownerName) ? result : false;
		return result;
	}

	/**
	 * Callback for visitPages. Its result is combined with the results of the other visits, and a
	 * false from any visit makes the whole walk false.
	 */
	private static interface PageVisitor {
		public boolean visit(long pageNumber, Object param1, Object param2);
	}

	private void markIndexPages(com.minetra.core.util.BasicPagesList dbPagesList) {
		int depth = getDepth();
		if (depth > 0)
			markPages(getRootPage(), depth, dbPagesList);
	}

	private boolean checkTreePagesOwner(long ownerid, com.minetra.util.ReportPrinter pw) {
		int depth = getDepth();
		boolean result = true;
		if (depth > 0)
			result = checkPagesOwner(getRootPage(), depth, ownerid, pw);
		return result;
	}

	private void releaseAllPages() {
		checkWritable();
		int depth = getDepth();
		if (depth > 0) {
			releasePages(getRootPage(), depth);
			// Depth 0 makes later operations treat the tree as empty.
			setDepth(0);
		}
	}

	// visits the children of a page before the page itself
	private boolean visitPages(long pageNumber, int level, Object param1, Object param2, PageVisitor action) {
		Session context = getSession();
		Page page = context.getPage(pageNumber);
		boolean result = true;
		if (level > 1) {
			byte[] a = page.getDataReadOnly();
			int nchildren = Page.readUnsignedShort(a, 27);
			for (int i = 0; i < nchildren; i++) {
				long childpage = getChildPage(a, i);
				// Each child is visited even after an earlier failure, and the parent is visited
				// last. This lets releasePages read child numbers from a page before that page is
				// released.
				result = visitPages(childpage, level - 1, param1, param2, action) ? result : false;
			}
		}
		result = action.visit(pageNumber, param1, param2) ? result : false;
		return result;
	}

	private void releasePages(long pageNumber, int level) {
		visitPages(pageNumber, level, null, null, new PageVisitor() {
			@Override
			public boolean visit(long pageNumber, Object outParam1, Object outParam2) {
				Session context = getSession();
				context.releasePage(context.getPage(pageNumber));
				return true;
			}
		});
	}

	private void markPages(long pageNumber, int level, final com.minetra.core.util.BasicPagesList dbPagesList) {
		visitPages(pageNumber, level, dbPagesList, null, new PageVisitor() {
			@Override
			public boolean visit(long pageNumber, Object outParam1, Object outParam2) {
				StoredObject.checkAndSetDbPagesList((com.minetra.core.util.BasicPagesList) outParam1, pageNumber,
						getIndexDescription(), getSession());
				return true;
			}
		});
	}

	private boolean checkPagesOwner(long pageNumber, int level, long ownerid, final com.minetra.util.ReportPrinter pw) {
		return visitPages(pageNumber, level, ownerid, pw, new PageVisitor() {
			@Override
			public boolean visit(long pageNumber, Object outParam1, Object outParam2) {
				byte[] data = getSession().getPage(pageNumber).getDataReadOnly();
				return getSession().checkPageOwner(((Long) outParam1).longValue(), data, pageNumber,
						(com.minetra.util.ReportPrinter) outParam2, true, getIndexDescription());
			}
		});
	}

	/**
	 * Falls back to the name blacklists when there is no containing index.
	 */
	private String getIndexDescription() {
		AbstractIndex containingIndex = getContainingIndex();
		String name = containingIndex != null ? getContainingIndex().getName() : "blacklists";
		return "index name='" + name + "'";
	}

	// the child page number is stored in the 7 bytes preceding the entry's offset
	static long getChildPage(byte[] a, int n) {
		// For child 0, slot 0 holds 36, which points to the first child's page number at 29.
		int offset = Page.readUnsignedShort(a, a.length - 2 * (n + 1)) - 7;
		return Page.readLong(a, offset);
	}

	@Override
	final long getLockingContextId() {
		return getPageid();
	}

	@Override
	final MinetraAuthorityIf getAuthority() {
		return this;
	}

	/**
	 * Builds a tree from entries that arrive in key order by always appending to the rightmost
	 * page at each level, so no descent from the root is needed.
	 */
	abstract class BulkLoader extends IndexCreator {
		int keyCount2;

		int pageCount;

		BulkLoader(MemoryBudgetCache cache, IndexBase index) {
			super(cache, index);
		}

		@Override
		final long allocateRootPage() {
			return getOwnerId();
		}

		/**
		 * last[i] is the current rightmost page at level i, where index 0 is the leaf. The heap
		 * must hold at least one entry, since dataheap[0] is read before the loop test.
		 */
		@Override
		final void insertIntoTree(byte[][] dataheap, int[] offsetheap) {
			createRootPage();
			Page[] last = (new Page[] { getSession().getPage(getRootPage()) });
			do {
				int level = 0;
				// Each heap entry begins with a two-byte length, followed by the key bytes that
				// are passed to appendToLeaf.
				int len = Page.readUnsignedShort(dataheap[0], offsetheap[0]);
				SplitInfo splitInfo = appendToLeaf(last[level], dataheap[0], offsetheap[0] + 2, len);
				while (splitInfo != null) {
					// After a split, the new page becomes the rightmost page of its level, and the
					// split climbs one level.
					last[level++] = getSession().getPage(splitInfo.pageNumber);
					// When the split reaches the top level, a new root is grown and last is
					// enlarged to the new depth, with the new root as its top entry. Continue then
					// ends the inner loop because splitInfo is null.
					if (level == getDepth()) {
						growRoot(splitInfo);
						splitInfo = null;
						Page newlast[] = new Page[getDepth()];
						System.arraycopy(last, 0, newlast, 0, level);
						last = newlast;
						last[level] = getSession().getPage(getRootPage());
						continue;
					}
					// The -1 appends the separator after the last child of the rightmost parent.
					splitInfo = insertChildEntry(last[level], -1, splitInfo);
				}

				advanceSource(dataheap, offsetheap, 0);
			} while (dataheap[0] != null);
			// The counters gathered during loading are written into the index statistics once.
			setNumberOfKeys(keyCount2);
			setNumberOfPages(pageCount);
			setNumberOfIndexedNodes(postingCount);
		}

		abstract SplitInfo appendToLeaf(Page page, byte[] a, int offset, int length);
	}

	/**
	 * A packed key together with the value, position and text length that an add or remove applies
	 * to.
	 */
	static final class SearchKey {
		final byte[] key;

		final int keyLength;

		final long value;

		final int position;

		final int textLength;

		SearchKey(byte[] key, int keylen, long value, int position, int textLength) {
			this.key = key;
			this.keyLength = keylen;
			this.value = value;
			this.position = position;
			this.textLength = textLength;
		}
	}

	/**
	 * A slice of separator key bytes that is passed upward after a split.
	 */
	static final class SplitInfo {
		final byte[] key;

		final int offset;

		final int length;

		/**
		 * The page to the right of the separator. splitNode replaces it with the new inner page
		 * when the split climbs.
		 */
		long pageNumber;

		SplitInfo(byte[] key, int offset, int length) {
			this.key = key;
			this.offset = offset;
			this.length = length;
		}
	}

	/**
	 * Scans forward, checking key order and each key's values, then scans backward. The backward
	 * scan must find the same number of keys in descending order.
	 */
	@Override
	public boolean checkIndexConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pw, String indexName,
			int indexOptions, boolean checkIndexNodeidValuesInOneCall, boolean basicCheck) {
		boolean result = true;
		Object prevKey = null;
		Object key = null;
		int forwardNumKeys = 0;

		IndexCursor iter = getKeysInRange(null, null, false, false, false, false, false);
		while (iter.hasNext()) {
			prevKey = key;
			key = iter.next();
			forwardNumKeys++;

			result = (Boolean) checkKeyEntry(acceptedNodeTypes, pw, indexName, prevKey, key, iter.currentNode(),
					getSession(), indexOptions, true).first ? result : false;
		}
		return checkKeysDescending(pw, indexName, getKeysInRange(null, null, false, false, false, false, true),
				forwardNumKeys) ? result : false;
	}

	/**
	 * A null prevKey marks the first key. When values are not checked one at a time, their node
	 * ids are collected and returned for a later check.
	 */
	public static Pair<Boolean, List<Long>> checkKeyEntry(Set<Integer> acceptedNodeTypes, ReportPrinter pw,
			String indexName, Object prevKey, Object key, IndexIterator2 values, Session session, int indexOptions,
			boolean checkIndexNodeidValues) {
		boolean result = true;
		if (!isOrderedAscending(prevKey, key, pw, indexName)) {
			pw.println("keys : " + prevKey + " , " + key + " of index name=" + "'" + indexName + "'" + " are not "
					+ "ordered ascending");
			result = false;
		}

		List<Long> nodeids = new ArrayListLong();
		while (values != null && values.hasNextValue()) {
			long nodeid = values.nextValue();
			if (checkIndexNodeidValues)
				result = StoredObject.checkIndexValueConsistency(session, nodeid, pw, acceptedNodeTypes, indexName,
						indexOptions) ? result : false;
			else
				nodeids.add(nodeid);

			// When option bit 0x400000 is set, each value's positions must be strictly increasing.
			if ((indexOptions & 0x400000) != 0) {
				result = checkPositionsOrder(pw, values, indexName, key) ? result : false;
			}
		}
		return new Pair<Boolean, List<Long>>(result, nodeids);
	}

	/**
	 * The first position is compared with -1, so a position of -1 or lower fails, and so does any
	 * repeated position.
	 */
	private static boolean checkPositionsOrder(final ReportPrinter pw, IndexIterator2 values, String indexName, Object key) {
		int curPos = -1;
		while (values.hasNextPosition()) {
			int prevPos = curPos;
			curPos = values.nextPosition();
			if (prevPos >= curPos) {
				pw.println("index name=" + "'" + indexName + "'" + ", key=" + "'" + key + "', positions sublist" + " ("
						+ Integer.toString(prevPos) + ", " + Integer.toString(curPos) + ")"
						+ " is not ordered ascending");
				return false; // bad
			}
		}
		return true; // good
	}

	public static boolean checkKeysDescending(ReportPrinter pw, String indexName, IndexIterator backwardIter,
			int forwardNumKeys) {
		boolean result = true;
		Object prevKey = null;
		Object key = null;
		int backNumKeys = 0;
		while (backwardIter.hasNext()) {
			prevKey = key;
			key = backwardIter.next();
			backNumKeys++;

			if (!isOrderedDescending(prevKey, key, pw, indexName)) {
				pw.println("keys : " + prevKey + " , " + key + " of index name'" + indexName + "' are not "
						+ "ordered descending");
				result = false;
			}
		}
		if (backNumKeys != forwardNumKeys) {
			pw.println("index name='" + indexName + "' has " + forwardNumKeys + " keys in ascending order but "
					+ backNumKeys + " keys in descending order");
			result = false;
		}
		return result;
	}

	/**
	 * 2, the result used for unknown or failed comparisons, makes this check fail.
	 */
	public static boolean isOrderedAscending(Object prevKey, Object key, ReportPrinter pw, String indexName) {
		return prevKey == null ? true : compareKeyObjects(prevKey, key, pw, indexName) <= 0;
	}

	public static boolean isOrderedDescending(Object prevKey, Object key, ReportPrinter pw, String indexName) {
		return prevKey == null ? true : compareKeyObjects(prevKey, key, pw, indexName) >= 0;
	}

	/**
	 * The key's type chooses the comparison, and prevKey is cast to the same type. A type
	 * mismatch, a null key or a short list throws, and the catch turns that into a report and the
	 * result 2.
	 */
	private static int compareKeyObjects(Object prevKey, Object key, ReportPrinter pw, String indexName) {
		try {
			if (prevKey == null || key == null) {
				throw new MinetraException(2, "bad keys given : " + "prevKey :" + prevKey
						+ " key : " + key);
			}

			if (key instanceof String) {
				return ((String) prevKey).compareTo((String) key);
			} else if (key instanceof Integer)
				return ((Integer) prevKey).compareTo((Integer) key);
			else if (key instanceof Long)
				return ((Long) prevKey).compareTo((Long) key);
			else if (key instanceof Float)
				return ((Float) prevKey).compareTo((Float) key);
			else if (key instanceof Double)
				return ((Double) prevKey).compareTo((Double) key);
			else if (key instanceof DomDocument) {
				long prevKeyPS = ((DomDocument) prevKey).getPageAndSlot();
				long keyPS = ((DomDocument) key).getPageAndSlot();
				return prevKeyPS < keyPS ? -1 : (prevKeyPS == keyPS ? 0 : 1);
			} else if (key instanceof DocumentIndex.DocumentKey) {
				long psPrevKey = ((DocumentIndex.DocumentKey) prevKey).document.getPageAndSlot();
				long psKey = ((DocumentIndex.DocumentKey) key).document.getPageAndSlot();

				String stringPrevKey = ((DocumentIndex.DocumentKey) prevKey).string;
				String stringKey = ((DocumentIndex.DocumentKey) key).string;
				int stringRes = stringPrevKey.compareTo(stringKey);

				// Orders by page and slot first, then by the string. For example (page-and-slot 5,
				// b) comes after (5, a) and before (6, a).
				if (psPrevKey > psKey || (psPrevKey == psKey && stringRes > 0)) {
					return 1;
				} else if (psPrevKey == psKey && stringRes == 0) {
					return 0;
				} else {
					return -1;
				}
			} else if (key instanceof List) {
				List<?> prevCompositeKey = (List<?>) prevKey;
				List<?> compositeKey = (List<?>) key;
				// Compares element by element over prevKey's length, so [1, a] against [1, b] is
				// decided by the second element.
				for (int i = 0; i < prevCompositeKey.size(); i++) {
					int res = compareKeyObjects(prevCompositeKey.get(i), compositeKey.get(i), pw, indexName);
					if (res != 0) {
						return res;
					}
				}
				return 0;
			} else if (key instanceof byte[]) {
				return compareKeys((byte[]) (byte[]) prevKey, (byte[]) (byte[]) key);
			} else {
				pw.println("the key type of index : name=" + "'" + indexName + "' is unknown. Key=" + key);
				return 2;
			}
		} catch (Throwable t) {
			pw.println("exception happened checking keys ordering of index" + " name=" + "'" + indexName
					+ "', original exception : " + t.getMessage());
			return 2;
		}
	}

	/**
	 * Walks first children down to the leftmost leaf and overwrites its forward link, or its
	 * backward link, with a fixed page number.
	 */
	@Override
	void corruptLeafPageNextLink(boolean checkNextLink) {
		Session session = getSession();
		int depth = getDepth();
		Page page = session.getPage(getRootPage());
		for (int i = 1; i < depth; i++) {
			byte[] a = page.getDataReadOnly();
			long childPage = getChildPage(a, 0);
			page = session.getPage(childPage);
		}
		byte[] data = page.getDataReadWrite();
		Page.writeLong(data, checkNextLink ? 36 : 29, 999999999L);
	}

	/**
	 * Calls skip on the value cursor of every key. The cast requires each cursor to be a
	 * BTreeIndex.ForwardIterator.
	 */
	@Override
	void corruptPositionsInfo() {
		IndexCursor iter = getKeysInRange(null, null, false, false, false, false, false);
		while (iter.hasNext()) {
			iter.next();
			BTreeIndex.ForwardIterator values = (BTreeIndex.ForwardIterator) iter.currentNode();
			values.skip();
		}
	}
}
