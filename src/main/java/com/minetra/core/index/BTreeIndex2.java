/*
 * Shared page-level machinery for B+tree indexes stored in session pages; subclasses supply the
 * leaf layout, key packing, the leaf insert and remove, and the stored counters through abstract
 * methods. An insert descends from the root by binary search over separator keys and hands the
 * leaf work to insertIntoLeaf. Any split comes back up as a SplitInfo, which each parent either
 * absorbs or passes on by splitting, and growRoot adds a new top level. Removal mirrors this:
 * emptied pages are released and their entries deleted from the parent. Range scans, full-text
 * lookup adapters, page counting, ownership checks and consistency checks reuse the same descent
 * and a post-order page visitor.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.minetra.core.StoredObject;
import com.minetra.core.index.fts.FtsIndexAccess;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.util.ArrayListLong;
import com.minetra.core.util.BasicPagesList;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.PathStep;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;
import com.minetra.util.ReportPrinter;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * @exclude Base class of the B+tree indexes, including the blacklists index.
 */
public abstract class BTreeIndex2 extends IndexBase implements KeyIndex
{
	static final long ZERO_KEY = 0;

	/**
	 * Each internal-page entry ends with a 7-byte packed child page number, written with pack7 and
	 * read with readLong7.
	 */
	private static final int ENTRY_TRAILER_SIZE = 7;	//page number
	/**
	 * Slot offsets are unsigned shorts stored downward from the end of the page. Slot i lies at
	 * data.length - SLOT_SIZE * (i + 1).
	 */
	static final int SLOT_SIZE = 2;
	
	/**
	 * Unsigned short holding the number of children (internal pages) or entries (leaves).
	 */
	static final int CHILD_COUNT_OFFSET = 27;		//number of children
	private static final int CHILD_COUNT_HEADER = 27;
	/**
	 * In internal pages these 7 bytes hold child 0's page number instead of a sibling link, and
	 * slot 0 points just past them.
	 */
	static final int BACKWARD_LINK_OFFSET = 29;	//backward page link
	/**
	 * In internal pages the first separator key starts here, directly after child 0's page number.
	 */
	static final int FORWARD_LINK_OFFSET = 36;		//forward page link
	private static final int LINK_HEADER = 29;
	/**
	 * 43 = 36 + 7, the first byte after the forward link. An empty leaf's free-space slot starts
	 * here.
	 */
	static final int FREE_SPACE_OFFSET = 43;
	
	BTreeIndex2(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * The cast holds only if newIndexBase builds a BTreeIndex2 subclass for this page and slot.
	 */
	static final BTreeIndex2 create(Page page, int slot)
	{
		return (BTreeIndex2)newIndexBase(page, slot);
	}
	
	public abstract BaseIndex2 getContainingIndex();

	abstract int getDepth();
	
	abstract void setDepth(int depth);

	abstract long getRootPageNumber();

	abstract void setRootPageNumber(long pageNumber);

	abstract int getGeneration();

	abstract void prepareModification();

	/**
	 * @exclude
	 */
	@Override
	public final void add(Object key, long value, int textLength, int position, ComparableRange<Date> dateRange, boolean unique)
	{
		// Null keys are never stored, so adding one is a silent no-op.
		if (key == null)
			return;	//index does not contain null keys
		
		prepareModification();
		
		final SearchKey searchKey = createSearchKey(key, value, position, textLength, dateRange, true);
		// An empty tree (depth 0) gets a single leaf as its root before the first insert.
		if (getDepth() == 0)
			createRootPage();
		int depth;
		// Each pass starts again at the current root, so after growRoot the next pass descends
		// through the new, taller tree. A pass ends when no split reaches the top, or when
		// needsRetry() reports false after the root has grown.
		do {
			Page root = getSession().getPage(getRootPageNumber());
			depth = getDepth();
			final SplitInfo splitInfo = insertRecursive(root, depth, searchKey, unique);
			if (splitInfo == null)
				return;
			growRoot(splitInfo);
		} while (needsRetry());
	}

	/**
	 * @exclude
	 */
	@Override
	public void addIndex(BaseIndex2 indexToAdd) {
		assert (indexToAdd instanceof MinetraIndex);
		assert (((MinetraIndex) indexToAdd).getIndexBase() instanceof BTreeIndex2);
		
		BTreeIndex2 bti = (BTreeIndex2) ((MinetraIndex) indexToAdd).getIndexBase();
		// For versioned indexes, the source's date restriction is widened to the full span of Date
		// values before its keys are iterated.
		if (indexToAdd.hasVersionInfo())
			bti.setDateRestriction(new ComparableRange<Date>(new Date(0), new Date(Long.MAX_VALUE)));
		
		SortedIndexIterator keysIt = bti.openKeyIterator(null, null, false, false, false, false, false);
		boolean unique = ((MinetraIndex) indexToAdd).isUnique();
		boolean hasPosition = ((MinetraIndex) indexToAdd).hasPosition();
		boolean hasTextLength = ((MinetraIndex) indexToAdd).hasTextLength();
		boolean hasVersionInfo = ((MinetraIndex) indexToAdd).hasVersionInfo();
		
		while (keysIt.hasNext()) {
			Object key = keysIt.next();
			IndexIterator2 it = keysIt.getIndexValues();
			
			// Each stored value is re-added once per position. Without positions the inner
			// do-while runs once with position 0. With positions it repeats until
			// hasNextPosition() is false, which sets position to -1.
			while (it.hasNextValue()) {
				long value = it.nextValue();
				int textLength = hasTextLength ? it.getTextLength() : 0;
				int position = hasPosition ? it.nextPosition() : 0;
				ComparableRange<Date> dateRange = hasVersionInfo ? it.getLastModified() : null;
				
				do {
					add(key, value, textLength, position, dateRange, unique);
					position = hasPosition && it.hasNextPosition() ? it.nextPosition() : -1;
				} while(position != -1);
			}
		}
		
		// The source's indexed-node count is added to this index's count as a whole, not counted
		// per copied value.
		long addedIndexedNodes = indexToAdd.getNumberOfIndexedNodes();
		setNumberOfIndexedNodes(getNumberOfIndexedNodes() + addedIndexedNodes);
	}

	/**
	 * Throws an MinetraException for a key that exceeds the maximum length.
	 */
	final void throwKeyTooLong(byte[] key, int off, int len) {
		// Turns the packed bytes key[off, off+len) back into a key value so the message shows a
		// readable key.
		throw new MinetraException(MinetraException.DUPLICATE_KEY, String.valueOf(unpackKey(key, off, len)));
	}

	abstract boolean needsRetry();

	abstract SearchKey createSearchKey(Object key, long value, int position, int textLength, ComparableRange<Date> dateRange, boolean unique);

	final void createRootPage()
	{
		// A new root is an empty leaf: zero entries, no siblings (link 0), and its only slot marks
		// free space at FREE_SPACE_OFFSET.
		Page rootPage = getSession().getFreePage(getOwnerId(), Session.PAGETYPE_INDEXLEAF);	//leaf page type
		byte[] data = rootPage.getDataReadWrite();
		Page.writeShort(data, CHILD_COUNT_OFFSET, 0);
		Page.pack7(data, BACKWARD_LINK_OFFSET, 0);
		Page.pack7(data, FORWARD_LINK_OFFSET, 0);
		Page.writeShort(data, data.length - SLOT_SIZE, FREE_SPACE_OFFSET);
		
		setRootPageNumber(rootPage.getPageId());
		setDepth(1);
	}

	/**
	 * Returns null when the insert fit below this page. Otherwise it returns the separator and new
	 * right page that this page's caller must place.
	 */
	private SplitInfo insertRecursive(Page page, int level, SearchKey key, boolean unique)
	{
		if (level == 1)
			return insertIntoLeaf(page, key, unique);
			
		while (true) {
			// The child index is recomputed on every pass because a retry may change which child
			// the key belongs under.
			int k = findChildIndex(page, key.key, 0);
			long pageNumber = readChildPage(page.getDataReadOnly(), k);
			Page child = getSession().getPage(pageNumber);
			SplitInfo childSplitInfo = insertRecursive(child, level - 1, key, unique);
			if (childSplitInfo == null)
				return null;

			// The child split is absorbed here by adding an entry after child k. A non-null result
			// means this page also split and the split moves one level up.
			final SplitInfo splitInfo = insertIntoPage(page, k, childSplitInfo);
			if (splitInfo != null)
				return splitInfo;
			// If needsRetry() is true after the split was absorbed, the loop descends from this
			// same page again for the same key.
			if (!needsRetry())
				return null;
		}
	}

	abstract SplitInfo insertIntoLeaf(Page page, SearchKey key, boolean unique);

	/**
	 * @return the child with least value greater than key.
	 * If all keys are smaller than key returns the size.
	 * Child i is right of key i and left of key i+1.
	 */
	static int findChildIndex(Page page, byte[] key, int limit)
	{
		// Compares the search key with separator i+1, the key at the start of entry i+1, which
		// bounds child i on the right. A result cmp >= limit moves right. With limit 0 a key equal
		// to a separator goes right; with limit 1 it goes left; with limit -1 a result of -1 also
		// goes right. Example: 3 children with separators s1 and s2. mid=1 compares with s2; if
		// key >= s2 the answer is child 2. Otherwise high=1, mid=0 compares with s1, and the
		// answer is child 1 or child 0.
		byte[] data = page.getDataReadOnly();

		int nchildren = Page.readUnsignedShort(data, CHILD_COUNT_OFFSET);
		int low = 0, high = nchildren - 1;
		
		while (high > low) {
			int mid = (high + low) / 2;

			// Slot mid marks the end of entry mid, which is where entry mid+1's key starts. Its
			// key ends 7 bytes before slot mid+1.
			int offset = Page.readUnsignedShort(data, data.length - SLOT_SIZE * (mid + 1));
			int end = Page.readUnsignedShort(data, data.length - SLOT_SIZE * (mid + 2)) - ENTRY_TRAILER_SIZE;
			int cmp = compareKeys(key, data, offset, end - offset);
			
			if (cmp >= limit)
				low = mid + 1;
			else
				high = mid;
		}
		
		return low;
	}

	final Page splitLeafPage(Page oldPage)
	{
		// The new leaf goes right after oldPage in the doubly linked leaf chain, so the old
		// forward neighbour is read before the link is overwritten.
		long next = Page.readLong7(oldPage.getDataReadOnly(), FORWARD_LINK_OFFSET);

		Page newPage = getSession().getFreePage(getOwnerId(), Session.PAGETYPE_INDEXLEAF);	//leaf page type
		
		byte[] newData = newPage.getDataReadWrite();
		Page.writeShort(newData, CHILD_COUNT_OFFSET, 0);
		Page.pack7(newData, BACKWARD_LINK_OFFSET, oldPage.getPageId());
		Page.pack7(newData, FORWARD_LINK_OFFSET, next);
		Page.writeShort(newData, newData.length - SLOT_SIZE, FREE_SPACE_OFFSET);

		Page.pack7(oldPage.getDataReadWrite(), FORWARD_LINK_OFFSET, newPage.getPageId());
		// A zero link means oldPage was the last leaf, so there is no neighbour whose back link
		// needs repointing.
		if (next != 0) {
			Page.pack7(getSession().getPage(next).getDataReadWrite(), BACKWARD_LINK_OFFSET, newPage.getPageId());
		}
		
		// The returned page is empty. Moving entries into it and reporting the split upward are
		// left to the caller.
		return newPage;
	}

	final SplitInfo insertIntoPage(Page page, int k, SplitInfo splitInfo)
	{
		byte[] data = page.getDataReadWrite();
		
		int nchildren = Page.readUnsignedShort(data, CHILD_COUNT_OFFSET);
		// A negative k counts from the end, so -1 means after the last child. The bulk loader uses
		// this to append.
		if (k < 0)
			k += nchildren;
		
		// freeend is the address of the last used slot (nchildren-1). Its value is where free
		// bytes begin. The new slot will go at freeend - 2.
		int freeend = data.length - SLOT_SIZE * nchildren;
		int freespace = Page.readUnsignedShort(data, freeend);
		// Room is needed for the key, its 7-byte page number and one more slot. Example: a 10-byte
		// key needs 19 free bytes between freespace and freeend.
		if (splitInfo.length + ENTRY_TRAILER_SIZE + SLOT_SIZE > freeend - freespace) {
			return splitPageAndInsert(data, k, splitInfo);
		}

		// The new entry becomes entry k+1, placed right after entry k. Every byte from there up to
		// freespace shifts up by movelen.
		int start = Page.readUnsignedShort(data, data.length - SLOT_SIZE * (k + 1));
		int movelen = splitInfo.length + ENTRY_TRAILER_SIZE;
		int end = start + movelen;
		System.arraycopy(data, start, data, end, freespace - start);
		System.arraycopy(splitInfo.key, splitInfo.offset, data, start, splitInfo.length);
		Page.pack7(data, end - ENTRY_TRAILER_SIZE, splitInfo.childPage);

		// Going from high to low, slot i takes old slot i-1 plus movelen. This shifts the slots of
		// later entries and sets slot k+1 to the end of the new entry.
		for (int i = nchildren; i > k; i--) {
			Page.writeShort(data, data.length - SLOT_SIZE * (i + 1), Page.readUnsignedShort(data, data.length - SLOT_SIZE * (i)) + movelen);
		}
		
		Page.writeShort(data, CHILD_COUNT_OFFSET, nchildren + 1);

		return null;
	}

	private SplitInfo splitPageAndInsert(byte[] data, int k, SplitInfo splitInfo)
	{
		//k is never negative here, always the key of an existing child.
		
		int nchildren = Page.readUnsignedShort(data, CHILD_COUNT_OFFSET);

		// The page is split at the insertion point, not in the middle. The old page keeps children
		// 0..k, and everything after entry k moves to a new page.
		int freeend = data.length - SLOT_SIZE * nchildren;
		int freespace = Page.readUnsignedShort(data, freeend);
		
		int start = Page.readUnsignedShort(data, data.length - SLOT_SIZE * (k + 1));
		
		//splitInfo goes between child k and k+1.
		//The first child of new page is childpage of splitInfo.
		//So the page to be split contains k+1 children.

		Page.writeShort(data, CHILD_COUNT_OFFSET, k + 1);

		Page newpage = getSession().getFreePage(getOwnerId(), Session.PAGETYPE_INDEXINTERNAL);	//interior page type
		byte[] newData = newpage.getDataReadWrite();

		// The new page has nchildren - k children. Its child 0 is the split child that was being
		// inserted, stored in the child-0 position, and the old entries k+1 onward follow.
		Page.writeShort(newData, CHILD_COUNT_OFFSET, nchildren - k);
		Page.pack7(newData, BACKWARD_LINK_OFFSET, splitInfo.childPage);
		
		//split into new page starting at FORWARD_LINK_OFFSET
		System.arraycopy(data, start, newData, FORWARD_LINK_OFFSET, freespace - start);
		// Maps source slots k, k+1, ... onto new slots 0, 1, ..., rebased so that old slot k
		// (start) becomes FORWARD_LINK_OFFSET, the end of the new page's child-0 pointer.
		copyChildOffsets(data, 1, nchildren, newData, k, FORWARD_LINK_OFFSET - start);

		//the rest of splitInfo is the same, so return a modified one.
		splitInfo.childPage = newpage.getPageId();
		// The separator key is not stored on either page. It goes up with childPage now set to the
		// new right page, so the parent places it between the old page and the new one.
		return splitInfo;
	}

	/**
	 * Sets dest slot i-1 to src slot i-1+shift plus movelen for each i from `from` to `to`. A
	 * shift of 1 on the same array moves slots down by one index, as removeChildEntry needs.
	 */
	static void copyChildOffsets(byte[] src, int from, int to, byte[] dest, int shift, int movelen)
	{
		for (int i = from; i <= to; i++)
			Page.writeShort(dest, dest.length - SLOT_SIZE * i, Page.readUnsignedShort(src, src.length - SLOT_SIZE * (i + shift)) + movelen);
	}

	/**
	 * Builds a new internal root with two children: the old root as child 0 and the split's right
	 * page as child 1, separated by the split key. The tree gets one level deeper.
	 */
	final void growRoot(SplitInfo splitInfo)
	{
		long oldroot = getRootPageNumber();

		Page root = getSession().getFreePage(getOwnerId(), Session.PAGETYPE_INDEXINTERNAL);	//interior page type
		byte[] data = root.getDataReadWrite();

		Page.writeShort(data, CHILD_COUNT_OFFSET, 2);
		Page.pack7(data, BACKWARD_LINK_OFFSET, oldroot);

		System.arraycopy(splitInfo.key, splitInfo.offset, data, FORWARD_LINK_OFFSET, splitInfo.length);
		Page.pack7(data, FORWARD_LINK_OFFSET + splitInfo.length, splitInfo.childPage);

		// Slot 0 = 36 (end of child 0's pointer). Slot 1 = 36 + key length + 7 (end of entry 1),
		// which is also where free space starts.
		Page.writeShort(data, data.length - SLOT_SIZE, FORWARD_LINK_OFFSET);
		Page.writeShort(data, data.length - 2 * SLOT_SIZE, FORWARD_LINK_OFFSET + splitInfo.length + ENTRY_TRAILER_SIZE);

		setRootPageNumber(root.getPageId());
		setDepth(getDepth() + 1);
	}

	/**
	 * @exclude
	 */
	@Override
	public final boolean remove(Object key, long value, int textLength, int position, ComparableRange<Date> dateRange)
	{
		// prepareModification runs even when the key is null or the tree is empty, before either
		// early return.
		prepareModification();
		
		if (key == null)
			return false;
		
		int depth = getDepth();
		if (depth == 0)
			return false;

		final SearchKey searchKey = createSearchKey(key, value, position, textLength, dateRange, false);
		// first tells whether an entry was removed. second tells whether the page just handled
		// ended up with no entries, so the level above must release it and drop its entry.
		final Pair<Boolean, Boolean> result = removeRecursive(getSession().getPage(getRootPageNumber()), depth, searchKey);
		// A root that reports empty is released and the tree returns to depth 0.
		if (result.second.booleanValue())
			clearRoot();

		return result.first.booleanValue();
	}

	private Pair<Boolean, Boolean> removeRecursive(Page page, int level, SearchKey key)
	{
		if (level == 1)
			return removeFromLeaf(page, key);

		int k = findChildIndex(page, key.key, 0);
		long pageNumber = readChildPage(page.getDataReadOnly(), k);
		Page child = getSession().getPage(pageNumber);

		Pair<Boolean, Boolean> result = removeRecursive(child, level - 1, key);
		// The emptied child is released only after the descent has finished. Its entry is then
		// removed from this page, which may empty this page in turn.
		if (result.second.booleanValue()) {
			getSession().releasePage(child);
			result = Pair.of(result.first, removeChildEntry(page, k));
		}
		
		return result;
	}

	abstract Pair<Boolean, Boolean> removeFromLeaf(Page page, SearchKey key);

	/**
	 * Splices the page out of the doubly linked sibling chain by joining its neighbours. A zero
	 * link means there is no neighbour on that side.
	 */
	final void unlinkPage(byte[] data)
	{
		long backward = Page.readLong7(data, BACKWARD_LINK_OFFSET);
		long forward = Page.readLong7(data, FORWARD_LINK_OFFSET);

		if (backward != 0)
			Page.pack7(getSession().getPage(backward).getDataReadWrite(), FORWARD_LINK_OFFSET, forward);

		if (forward != 0)
			Page.pack7(getSession().getPage(forward).getDataReadWrite(), BACKWARD_LINK_OFFSET, backward);
	}

	final boolean removeChildEntry(Page page, int k)
	{
		byte[] data = page.getDataReadOnly();
		
		int nchildren = Page.readUnsignedShort(data, CHILD_COUNT_OFFSET);
		// A page with a single child is not edited. Returning true lets the caller release the
		// whole page.
		if (nchildren == 1)
			return true;

		int start;
		int end;
		
		// Removing child 0 cuts out bytes 29 up to entry 1's page number. That drops child 0's
		// pointer and separator 1, and entry 1's page number lands at 29 as the new child 0. For k
		// > 0, entry k (its key and page number) is cut out.
		if (k == 0) {
			start = LINK_HEADER;
			end = Page.readUnsignedShort(data, data.length - 2 * SLOT_SIZE) - ENTRY_TRAILER_SIZE;
		} else {
			start = Page.readUnsignedShort(data, data.length - SLOT_SIZE * k);
			end = Page.readUnsignedShort(data, data.length - SLOT_SIZE * (k + 1));
		}

		int freespace = Page.readUnsignedShort(data, data.length - SLOT_SIZE * nchildren);
		
		// Write access is requested only after the single-child case has returned.
		data = page.getDataReadWrite();
		System.arraycopy(data, end, data, start, freespace - end);

		// Slots k..nchildren-2 take the values of slots k+1..nchildren-1 reduced by the removed
		// length. Example with k=0: new slot 0 = slot 1 - (slot 1 - 7 - 29) = 36.
		copyChildOffsets(data, k + 1, nchildren - 1, data, 1, start - end);
		Page.writeShort(data, CHILD_COUNT_OFFSET, nchildren - 1);

		return false;
	}

	final void clearRoot()
	{
		getSession().releasePage(getRootPageNumber());
		setRootPageNumber(0);
		setDepth(0);
	}

	/**
	 * @exclude
	 */
	@Override
	final long countNumberOfKeys()
	{
		// -1 means no stored key count. In that case keys are counted by a full ascending scan,
		// which takes time linear in the number of keys.
		long n = getNumberOfKeys();
		if (n != -1)
			return n;

		long count = 0;
		IndexIterator keys = openKeyIterator(null, null, false, false, false, false, false);
		while (keys.hasNext()) {
			keys.next();
			count++;
		}

		return count;
	}

	final void incrementLeafCount()
	{
		addToLeafCount(1);
	}

	final void decrementLeafCount()
	{
		addToLeafCount(-1);
	}

	abstract void addToLeafCount(int delta);

	abstract void setFirstPageNumber(long pageNumber);

	final void incrementNodeCount()
	{
		addToNodeCount(1);
	}

	final void decrementNodeCount()
	{
		addToNodeCount(-1);
	}

	abstract void addToNodeCount(int delta);

	abstract void setNodeTotal(long total);

	@Override
	final void incrementNumberOfIndexedNodes()
	{
		addToIndexedNodes(1);
	}

	@Override
	final void decrementNumberOfIndexedNodes()
	{
		addToIndexedNodes(-1);
	}

	abstract void addToIndexedNodes(int delta);

	abstract void setNumberOfIndexedNodes(long count);

	/**
	 * @exclude
	 */
	@Override
	public final IndexIterator2 openValues(Object key, int lockType)
	{
		// A null key or an empty tree gives the shared empty iterator instead of an error.
		if (key == null)
			return EmptyIterators.emptyPositionIterator;
		
		if (getDepth() == 0)
			return EmptyIterators.emptyPositionIterator;

		byte[] searchKey = packKey(key);
		Page page = findLeafPage(searchKey, getDepth(), 0);
		return lookupLeaf(page, searchKey);
	}

	final Page findLeafPage(byte[] key, int depth, int limit)
	{
		long root = getRootPageNumber();
		Page page = getSession().getPage(root);

		// Descends depth-1 internal levels, so on a depth-1 tree the root itself is the leaf.
		for (int i = 1; i < depth; i++)
			page = findChildPage(page, key, limit);

		return page;
	}
	
	private Page findChildPage(Page page, byte[] key, int limit)
	{
		int k = findChildIndex(page, key, limit);
		long pageNumber = readChildPage(page.getDataReadOnly(), k);
		return getSession().getPage(pageNumber);
	}

	/**
	 * @exclude
	 */
	@Override
	public final SortedIndexIterator openKeyIterator(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending)
	{
		int depth = getDepth();
		if (depth == 0)
			return new EmptyIndexIterator();

		// Without a start key, the scan begins at an outer leaf and runs toward the end key.
		if (start == null)
			return scanFromEnd(end, endPrefix, endExclusive, descending, depth);

		return scanFromStart(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending, depth);
	}

	private SortedIndexIterator scanFromEnd(Object end, boolean endPrefix, boolean endExclusive, boolean descending, int depth)
	{
		Session session = getSession();
		Page page = session.getPage(getRootPageNumber());

		// Follows the first child on each internal level, or the last when descending, to reach
		// the leftmost or rightmost leaf.
		for (int i = 1; i < depth; i++) {
			byte[] data = page.getDataReadOnly();
			int childNum = descending ? (Page.readUnsignedShort(data, CHILD_COUNT_OFFSET) - 1) : 0;
			long childPage = readChildPage(data, childNum);
			page = session.getPage(childPage);
		}

		byte[] endSearchKey = packKey(end);
		return scanLeaf(page, descending, endSearchKey, endPrefix, endExclusive);
	}

	abstract SortedIndexIterator scanLeaf(Page page, boolean descending, byte[] endSearchKey, boolean endPrefix, boolean endExclusive);

	private SortedIndexIterator scanFromStart(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExclusive, boolean endExclusive, boolean descending, int depth)
	{
		byte[] searchKey = packKey(start);
		// Ascending inclusive and descending exclusive use limit 1, so keys equal to a separator
		// descend left and the scan begins at the first leaf that may hold them. Otherwise prefix
		// starts use -1 and exact starts use 0.
		int limit = (startExclusive == descending) ? 1 : startPrefix ? -1 : 0;
		Page page = findLeafPage(searchKey, depth, limit);
		// When start and end are the same object, the packed start key is reused instead of
		// packing it again.
		byte[] endSearchKey = (end == start) ? searchKey : packKey(end);
		return scanLeafRange(page, descending, limit, searchKey, startPrefix, startExclusive, endSearchKey, endPrefix, endExclusive);
	}

	abstract SortedIndexIterator scanLeafRange(Page page, boolean descending, int limit, byte[] searchKey, boolean startPrefix, boolean startExclusive, byte[] endSearchKey, boolean endPrefix, boolean endExclusive);
	
	abstract IndexIterator2 lookupLeaf(Page page, byte[] searchKey);

	
	@Override
	final ScoredValueIterator fullTextSearch(FtsIndexAccess query, List<?> fixedKeys, final int ftiIndex, final Predicate<Object> filter, List<List<PathStep>> indexPathsValues, int resultsWindowSize)
	{
		IndexFactory lookup;
		// Without fixed keys, lookups go straight to this index. Prefix scans are optionally
		// filtered, and every result is wrapped with the index's indexed-node count.
		if (fixedKeys == null) {
			lookup = new IndexFactory() {
				
				@Override
				public TypedRangeIterator getKeyIteratorStartingWith(String key) {
					SortedIndexIterator rangeIterator = openKeyIterator(key, key, true, true, false, false, false);
					if (filter != null) {
						rangeIterator = new FilteredRangeIterator(rangeIterator, filter);
					}
					return new CountedIndexIterator(rangeIterator, getNumberOfIndexedNodes());
				}
				
				@Override
				public CountedIndex lookup(String term) {
					// Plain term lookups use lock type 0.
					return iterateValues(term, 0);
				}
				
				public SimilarityIndexValueIterator iterateValues(String key, int lockType)
				{
					IndexIterator2 values = openValues(key, lockType);
					return new SimilarityIndexValueIterator(values, getNumberOfIndexedNodes());
				}
				
				@Override
				public CountedIndex lookup(String term, int lockType) {
					return iterateValues(term, lockType);
				}
			};
		}
		else {
			lookup = new FullTextKeyLookup(this, fixedKeys, ftiIndex, filter);
		}
		return query.indexEntryFor(lookup);
	}
	
	
	/**
	 * @exclude
	 */
	@Override
	final int getMaxLength(int pagesize)
	{
		// Half of what remains after the two header sizes. Example: a 4096-byte page gives (4096 -
		// 27 - 29) / 2 = 2020.
		return (pagesize - CHILD_COUNT_HEADER - LINK_HEADER) / 2;
	}

	/**
	 * @exclude
	 */
	@Override
	final long waitForFirstNode(int lockType, long timeout)
	{
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Should not be called");
	}

	/**
	 * @exclude
	 */
	@Override
	final KeyNode createKeyTypeListNode(int keytype)
	{
		return ElementIndexLeaf.newEntry(this, keytype);
	}

	/**
	 * @exclude
	 */
	@Override
	final void setKeyTypeListHeadBase(KeyNode node)
	{
		setKeyTypeListHead((ElementIndexLeaf)node);
	}
	
	abstract void setKeyTypeListHead(ElementIndexLeaf node);

	/**
	 * @exclude
	 */
	@Override
	final long getNextId()
	{
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can only get next id from concurrent index");
	}

	/**
	 * @exclude
	 */
	@Override
	final long peekNextId()
	{
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can only get next id from concurrent index");
	}

	/**
	 * @exclude
	 */
	@Override
	final void pokeNextId(long id)
	{
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Can only get next id from concurrent index");
	}

	/**
	 * @exclude
	 */
	@Override
	final void prepareForRebuild(int options)
	{
		// A rebuild starts from an empty tree. options is not consulted here.
		clearIndex();
	}

	/**
	 * @exclude
	 */
	@Override
	final long getStoragePages()
	{
		// Depth 0 has no pages and depth 1 has only the root leaf, so the depth itself is the page
		// count.
		int depth = getDepth();
		if (depth < 2)
			return depth;

		long root = getRootPageNumber();
		return countPages(root, depth);
	}

	/**
	 * Counts this page plus everything below it. A level-2 page is counted together with its leaf
	 * children without reading the leaves. Example: a depth-2 root with 5 children gives 6.
	 */
	private long countPages(long pageNumber, int level)
	{
		assert level >= 2;
		
		Session context = getSession();
		Page page = context.getPage(pageNumber);
		
		byte[] data = page.getDataReadOnly();
		int nchildren = Page.readUnsignedShort(data, CHILD_COUNT_OFFSET);

		if (level == 2)
			return nchildren + 1;
			
		long total = 1;
		for (int i = 0; i < nchildren; i++) {
			long childpage = readChildPage(data, i);
			total += countPages(childpage, level - 1);
		}

		return total;
	}

	/**
	 * @exclude
	 */
	@Override
	final void deleteIndexBase(BaseIndex2 minetraIdx)
	{
		// All tree pages are released before the owner object is deleted.
		clearIndex();
		deleteOwnerObject();
	}
	
	/**
	 * @exclude
	 */
	@Override
	void markIndexBasePagesList(BasicPagesList dbPagesList, String ownerName)
	{
		markTreePages(dbPagesList);
		markOwnerObjectDataPages(dbPagesList, getIndexDescription());
	}
	
	/**
	 * @exclude
	 */
	@Override
	boolean checkIndexBasePagesOwner(ReportPrinter pw, String ownerName)
	{
		// Both checks always run, so every problem is reported even after the first failure.
		long pageid = getPageid();
		boolean result = checkTreePages(pageid, pw);
		if (!checkOwnerPagesOwner(pageid, pw, ownerName))
			result = false;
		return result;
	}

	/**
	 * @exclude
	 */
	public List<Long> getAllPages()
	{
		List<Long> result = new ArrayListLong();
		result.addAll(getTreePages());
		result.addAll(getAllOwnerPages());
		return result;
	}
	
	private void markTreePages(BasicPagesList dbPagesList)
	{
		int depth = getDepth();
		if (depth > 0)
			markPages(getRootPageNumber(), depth, dbPagesList);
	}
	
	private List<Long> getTreePages()
	{
		int depth = getDepth();
		if (depth > 0)
			return collectPages(getRootPageNumber(), depth);
		else
			return new ArrayListLong();
	}
	
	private boolean checkTreePages(long ownerid, ReportPrinter pw)
	{
		int depth = getDepth();
		boolean result = true;
		if (depth > 0)
			result = checkPagesOwner(getRootPageNumber(), depth, ownerid, pw);
		return result;
	}
	
	private void clearIndex()
	{
		prepareModification();
		
		int depth = getDepth();
		if (depth > 0) {
			releasePages(getRootPageNumber(), depth);
			setDepth(0);
		}
	} 
		
	/**
	 * Visits children before their parent, a post-order walk, so a parent's child pointers are
	 * read before the action touches the parent page, for example when releasePages frees it. A
	 * false from any visit makes the result false, but the walk still continues.
	 */
	private boolean visitPages(long pageNumber, int level, Object outParam1, Object outParam2, PageVisitor action)
	{
		Session context = getSession();
		Page page = context.getPage(pageNumber);

		boolean result = true;
		if (level > 1) {
			byte[] data = page.getDataReadOnly();
			int nchildren = Page.readUnsignedShort(data, CHILD_COUNT_OFFSET);
			for (int i = 0; i < nchildren; i++) {
				long childpage = readChildPage(data, i);
				if (!visitPages(childpage, level - 1, outParam1, outParam2, action))
					result = false;
			}
		}
		if (!action.visit(pageNumber, outParam1, outParam2))
			result = false;

		return result;
	}

	private void releasePages(long pageNumber, int level)
	{
		visitPages(pageNumber, level, null, null, new PageVisitor() {
			@Override
			public boolean visit(long visitedPage, Object outParam1, Object outParam2) {
				Session context = getSession();
				context.releasePage(context.getPage(visitedPage));
				return true;
			}
		});
	}

	private void markPages(long pageNumber, int level, BasicPagesList dbPagesList)
	{
		visitPages(pageNumber, level, dbPagesList, null, new PageVisitor() {

			@Override
			public boolean visit(long visitedPage, Object outParam1, Object outParam2) {
				StoredObject.checkAndSetDbPagesList((BasicPagesList)outParam1, visitedPage, getIndexDescription(), getSession());
				return true;
			}
		});
	}

	private List<Long> collectPages(final long pageNumber, final int level)
	{
		final List<Long> result = new ArrayListLong();
		visitPages(pageNumber, level, result, null, new PageVisitor() {
			@Override
			public boolean visit(long visitedPage, Object outParam1, Object outParam2) {
				((List<Long>)outParam1).add(Long.valueOf(visitedPage));
				return true;
			}
		});

		return result;
	}

	private boolean checkPagesOwner(long pageNumber, int level, long ownerid, final ReportPrinter pw)
	{
		return visitPages(pageNumber, level, Long.valueOf(ownerid), pw, new PageVisitor() {

			@Override
			public boolean visit(long visitedPage, Object outParam1, Object outParam2) {
				byte[] data = getSession().getPage(visitedPage).getDataReadOnly();
			    return getSession().checkPageOwner(((Long)outParam1).longValue(), data, visitedPage, (ReportPrinter)outParam2, true, getIndexDescription());
			}
		});
	}

	private String getIndexDescription()
	{
		BaseIndex2 containingIndex = getContainingIndex();
		// An index with no containing index is reported under the name "blacklists".
		String name = containingIndex != null?getContainingIndex().getName():"blacklists";
		return "index name='" + name + "'";
	}
	
	final static long readChildPage(byte[] data, int n)
	{
		// Slot n marks the end of entry n, and its page number is the 7 bytes just before it. For
		// n = 0 this reads offset 29, the child-0 pointer.
		int offset = Page.readUnsignedShort(data, data.length - SLOT_SIZE * (n + 1)) - ENTRY_TRAILER_SIZE;
		return Page.readLong7(data, offset);
	}

	/**
	 * @exclude
	 */
	@Override
	final long getLockingContextId()
	{
		return getPageid();
	}
	

	/**
	 * @exclude
	 */
	@Override
	final MinetraAuthorityIf getAuthority() {
		return this;
	}

	/**
	 * @exclude
	 */
	@Override
	public boolean checkIndexConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pw, String indexName, int indexOptions, boolean checkIndexNodeidValuesInOneCall, boolean basicCheck)
	{
		boolean result = true;
		
		Object key = null;
		int forwardNumKeys = 0;
		{
			// The forward pass checks ascending order and each key's values. Its key count is then
			// compared with a descending pass.
			SortedIndexIterator iter = openKeyIterator(null, null, false, false, false, false, false);
			while (iter.hasNext()) {
				Object prevKey = key;
				key = iter.next();
				forwardNumKeys++;
				Pair<Boolean, List<Long>> checkKeyConsistency = BTreeIndex2.checkKeyConsistency(acceptedNodeTypes, pw, indexName, prevKey, key, iter.getIndexValues(), getSession(), indexOptions, true);
				result = checkKeyConsistency.first ? result : false;
			}
		}
		result = BTreeIndex2.checkBackwardOrder(pw, indexName, openKeyIterator(null, null, false, false, false, false, true), forwardNumKeys) ? result : false;
		return result;
	}

	/**
	 * @exclude
	 */
	static public Pair<Boolean, List<Long>> checkKeyConsistency(Set<Integer> acceptedNodeTypes, ReportPrinter pw, String indexName, Object prevKey, Object key, IndexIterator2 values, Session session, int indexOptions, boolean checkIndexNodeidValues) {
		boolean result = true;
		if (!isKeyOrdered(prevKey, key, pw, indexName)) {
			pw.println("keys : "+prevKey+" , "+key+" of index name='" + indexName + "' are not ordered ascending");
			result = false;
		}

		List<Long> nodeids = new ArrayListLong();
		// When values are not checked one by one, they are collected into the returned list
		// instead. A null iterator yields an empty list.
		while (values != null && values.hasNextValue()) {
			long nodeid = values.nextValue();
			if (checkIndexNodeidValues) {
				boolean checkIndexValueConsistency = StoredObject.checkIndexValueConsistency(session, nodeid, pw, acceptedNodeTypes, indexName, indexOptions, false);
				result = checkIndexValueConsistency ? result : false;
			}
			else
				nodeids.add(nodeid);
			//index stores positions
			if ((indexOptions & MinetraIndexIf.FTI_SUPPORT_PHRASES) != 0) {
				result = checkPositionsOrder(pw, values, indexName, key) ? result : false;
			}
		}
		return new Pair<Boolean, List<Long>>(result, nodeids);
	}

	private static boolean checkPositionsOrder(ReportPrinter pw,
			IndexIterator2 values, String indexName, Object key) {
		// Positions must strictly increase. Starting from -1 also rejects a first position of -1
		// or less.
		int curPos = -1;
		while (values.hasNextPosition()) {
			int prevPos = curPos;
			curPos = values.nextPosition();
			if (prevPos >= curPos) {
				pw.println("index name='" + indexName + "', key='" + key + "', positions sublist ("+Integer.toString(prevPos)+", "+Integer.toString(curPos)+") is not ordered ascending");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @exclude
	 */
	static public boolean checkBackwardOrder(ReportPrinter pw,
			String indexName, IndexIterator backwardIter,
			int forwardNumKeys) {
		boolean result = true;
		Object key = null;
		int backNumKeys = 0;
		while (backwardIter.hasNext()) {
			Object prevKey = key;
			key = backwardIter.next();
			backNumKeys++;
			if (!isKeyOrderedDescending(prevKey, key, pw, indexName)) {
				pw.println("keys : "+prevKey+" , "+key+" of index name'" + indexName + "' are not ordered descending");
				result = false;
			}
		}
		// A different count in the two directions means the two scans reach different keys, which
		// is reported even if both orders look correct.
		if (backNumKeys != forwardNumKeys) {
			pw.println("index name='" + indexName + "' has " + forwardNumKeys + " keys in ascending order but " + backNumKeys + " keys in descending order");
			result = false;
		}
		return result;
	}

	/**
	 * @exclude
	 */
	@SuppressWarnings("unchecked")
	static public boolean isKeyOrdered(Object prevKey, Object key, ReportPrinter pw, String indexName) {
		// The first key has no predecessor and always counts as ordered.
		return prevKey == null ? true : compareKeysChecked(prevKey, key, pw, indexName) <= 0;
	}

	/**
	 * @exclude
	 */
	@SuppressWarnings("unchecked")
	static public boolean isKeyOrderedDescending(Object prevKey, Object key, ReportPrinter pw, String indexName) {
		return prevKey == null ? true : compareKeysChecked(prevKey, key, pw, indexName) >= 0;
	}

	@SuppressWarnings("unchecked")
	private static int compareKeysChecked(Object prevKey, Object key, ReportPrinter pw,
			String indexName) {
		try {
			final int stringRes;
			final long psPrevKey, psKey;
			if (prevKey == null || key == null)
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "bad keys given : prevKey :"+prevKey+ " key : "+key);
			if (key instanceof String) {
				return ((String)prevKey).compareTo((String)key); // < 0|0|>0
			} else if (key instanceof Integer) {
				return ((Integer)prevKey).compareTo((Integer)key);
			} else if (key instanceof Long) {
				return ((Long)prevKey).compareTo((Long)key);
			} else if (key instanceof Float) {
				return ((Float)prevKey).compareTo((Float)key);
			} else if (key instanceof Double) {
				return ((Double)prevKey).compareTo((Double)key);
			} else if (key instanceof DomDocument) {
				final long prevKeyPS = ((DomDocument)prevKey).getPageAndSlot();
				final long keyPS = ((DomDocument)key).getPageAndSlot();
				return  (prevKeyPS < keyPS) ? -1 : ((prevKeyPS == keyPS) ? 0 : 1);
			}else if (key instanceof CharacteristicIndex.DocumentKey) {
				psPrevKey = ((CharacteristicIndex.DocumentKey)prevKey).document.getPageAndSlot();
				psKey = ((CharacteristicIndex.DocumentKey)key).document.getPageAndSlot();
				String stringPrevKey = ((CharacteristicIndex.DocumentKey)prevKey).string;
				String stringKey = ((CharacteristicIndex.DocumentKey)key).string;
				stringRes = stringPrevKey.compareTo(stringKey);
				// DocumentKey order is by document page-and-slot first, then by string.
				if (psPrevKey  > psKey || (psPrevKey == psKey && stringRes > 0))
					return 1;
				if (psPrevKey == psKey && stringRes == 0)
					return 0;
				return -1;
			}else if (key instanceof List) {
				List<Object> prevCompositeKey = (List<Object>)prevKey;
				List<Object> compositeKey = (List<Object>)key;
				// Composite keys compare element by element over prevKey's length, using the first
				// difference found.
				for (int i=0;i<prevCompositeKey.size();i++) {
					int res = compareKeysChecked(prevCompositeKey.get(i), compositeKey.get(i), pw, indexName);
					if (res != 0)
						return res;
				}
				return 0;
			}else if (key instanceof byte[]) {
				return compareKeys((byte[]) prevKey, (byte[]) key);
			} else {
				pw.println("the key type of index : name='" + indexName + "' is unknown. Key="+key);
				// For unknown key types and for any exception, a message is printed and 2 is
				// returned. 2 fails the ascending check and passes the descending one.
				return 2;
			}
		} catch (Throwable t) {
			pw.println("exception happened checking keys ordering of index name='" + indexName + "', original exception : "+t.getMessage());
			return 2;
		}
	}


	/**
	 * @exclude
	 */
	@Override
	void corruptLeafPageNextLink(boolean checkNextLink) {
		Session session = getSession();
		int depth = getDepth();
		// Descends to the leftmost leaf and overwrites its forward or backward sibling link with a
		// fixed page number.
		Page page = session.getPage(getRootPageNumber());
		for (int i = 1; i < depth; i++) {
			byte[] data = page.getDataReadOnly();
			long childPage = readChildPage(data, 0);
			page = session.getPage(childPage);
		}
		byte[] data = page.getDataReadWrite();
		Page.pack7(data, checkNextLink ? FORWARD_LINK_OFFSET : BACKWARD_LINK_OFFSET, 999999999L);
	}

	
	/**
	 * @exclude
	 */
	@Override
	void corruptPositionsInfo() {
		SortedIndexIterator iter = openKeyIterator(null, null, false, false, false, false, false);
		while (iter.hasNext()) {
			iter.next();
			// The cast requires leaf iterators of type BTreeIndex.LeafIterator. Each key's current
			// value entry is removed through it.
			BTreeIndex.LeafIterator values = (BTreeIndex.LeafIterator)iter.getIndexValues();
			values.removeCurrent();
		}
	}

	@Override
	public ValueIterator lookup(Object key, int lockType) {
		return openValues(key, lockType);
	}

	@Override
	public IndexIterator getKeysInRange(Object start, Object end,
			boolean startPrefix, boolean endPrefix, boolean startExclusive,
			boolean endExclusive, boolean descending) {
		return openKeyIterator(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending);
	}
	
	/**
	 * Result of a split: the separator bytes key[offset, offset+length) and the page that goes to
	 * its right in the parent. childPage is mutable so splitPageAndInsert can hand the same key up
	 * with its own new page.
	 */
	static final class SplitInfo
	{
		final byte[] key;
		final int offset;
		final int length;
		long childPage;			//the right half of the split.

		SplitInfo(byte[] key, int offset, int length)
		{
			this.key = key;
			this.offset = offset;
			this.length = length;
		}
	}

	final static class SearchKey
	{
		final byte[] key;
		final int keyLength;

		final long value;

		final int position;
		
		final int textLength;

		final int dateStart;
		final int dateEnd;

		SearchKey(byte[] key, int keylen, long value, int position, int textLength, int dateStart, int dateEnd)
		{
			this.key = key;
			this.keyLength = keylen;
			this.value = value;
			this.position = position;
			this.textLength = textLength;
			this.dateStart = dateStart;
			this.dateEnd = dateEnd;
		}
	}
	
	abstract class PageLoader extends IndexCreatorBase
	{
		/**
		 * keyCount2 and nodeCount are not updated in this class. insertMergedKeys only stores them
		 * once loading ends.
		 */
		int keyCount2;
		
		int nodeCount;
		

		PageLoader(IndexCache cache, IndexBase index)
		{
			super(cache, index);
		}

		@Override
		final long getTemporaryPageOwner()
		{
			return getOwnerId();
		}

		@Override
		final void insertMergedKeys(byte[][] dataheap, int[] offsetheap)
		{
			// Bulk loading always starts on a fresh single-leaf root.
			createRootPage();

			// last[i] holds the rightmost page at level i, with i = 0 the leaf. New entries are
			// always appended there, so the array grows whenever the tree gets taller.
			Page[] last = {getSession().getPage(getRootPageNumber())};
			
			int level;
			do {
				level = 0;
				// Each heap entry begins with a 2-byte length, followed by the entry bytes.
				int len = Page.readUnsignedShort(dataheap[0], offsetheap[0]);
				SplitInfo splitInfo = createSplitInfo(last[0], dataheap[0], offsetheap[0] + SLOT_SIZE, len);
				// A split at one level puts its right page in last[level] and appends the
				// separator to the rightmost page one level up. This goes on until some page
				// absorbs it or the root splits.
				while (splitInfo != null) {
					last[level++] = getSession().getPage(splitInfo.childPage);
					// Once the split reaches the top, growRoot adds a level and last grows by one
					// slot whose new top entry is the new root.
					if (level == getDepth()) {
						growRoot(splitInfo);
						splitInfo = null;
						Page[] newlast = new Page[getDepth()];
						System.arraycopy(last, 0, newlast, 0, level);
						last = newlast;
						last[level] = getSession().getPage(getRootPageNumber());
					} else {
						splitInfo = insertIntoPage(last[level], -1, splitInfo);
					}
				}
				// Entries are consumed in heap order until the heap's first data slot is null.
				advanceHeapEntry(dataheap, offsetheap, 0);
			} while (dataheap[0] != null);
			
			// The counters gathered during loading are stored through the index's setters once
			// every entry has been placed.
			setFirstPageNumber(keyCount2);
			setNodeTotal(nodeCount);
			setNumberOfIndexedNodes(postingCount);
		}

		abstract SplitInfo createSplitInfo(Page page, byte[] data, int offset, int length);
	}

	private interface PageVisitor
	{
		/**
		 * Returns false to mark the page as failing. visitPages keeps visiting but reports false
		 * overall.
		 */
		boolean visit(long pageNumber, Object outParam1, Object outParam2);
	}
}
