/*
 * Stores an index as a B-tree whose leaf pages hold sorted keys, each followed by a sorted list of
 * fixed-width values, and keeps running key and value totals plus a generation number on the index
 * record. Inserts and removals binary-search a leaf first for the key and then for the value. They
 * either edit the page bytes in place or split the page, returning a SplitInfo whose separator
 * comes from computeSplitKey. A key whose values outgrow a page continues as the first key of the
 * next linked page, so lookups, counts and both iterators compare boundary keys of neighbour pages
 * to treat those copies as one key. LeafIterator walks the values of one key, RangeIterator walks
 * distinct keys in either direction, and LeafInserter fills leaves entry after entry when an empty
 * index is bulk loaded. Both iterators record the generation when built and throw
 * ConcurrentModificationException once prepareModification has raised it.
 */
package com.minetra.core.index;

import com.minetra.core.index.BTreeIndex2.PageLoader;
import com.minetra.core.index.BTreeIndex2.SearchKey;
import com.minetra.core.index.BTreeIndex2.SplitInfo;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;

import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.NoSuchElementException;

/**
 * Leaf page layout used by every routine here: byte 27 holds the unsigned short key count, bytes
 * 29 and 36 the 7-byte previous and next page numbers (0 for none), and key entries start at 43.
 * The page ends with a table of unsigned short offsets growing downward, with slot i at length -
 * 2*(i+1). Slot i points at entry i's 2-byte key length, which is followed by the key bytes and
 * then the entry's values. Slot nkeys marks where free space starts, so each key's values end at
 * the next slot's offset.
 */
public final class BTreeIndex extends IndexNodeRecord {
	private static final int FORMAT_VERSION = 2;

	BTreeIndex(Page page, int slot) {
		super(page, slot);
	}

	public static BTreeIndex fromPageSlot(Page page, int slot) {
		return new BTreeIndex(page, slot);
	}

	static BTreeIndex createIndex(SegmentBase segment, int keytype) {
		return createIndexWithOptions(segment, keytype, false, false, false);
	}

	/**
	 * The value width is 8 bytes, plus 2 for a position, 1 for a text length and 8 for version
	 * info; with all three flags on it is 8+2+1+8 = 19. That width is read back through
	 * getChildCount() and used as valueSize by the leaf routines below.
	 */
	static BTreeIndex createIndexWithOptions(SegmentBase segment, int keytype, boolean hasPosition,
	        boolean hasTextLength, boolean hasVersionInfo) {
		int valueSize = 8;
		if (hasPosition) {
			valueSize += 2;
		}
		if (hasTextLength) {
			valueSize += 1;
		}
		if (hasVersionInfo) {
			valueSize += 8;
		}
		return create(segment, false, 0, keytype, valueSize);
	}

	/**
	 * Adds count to the stored number of indexed nodes. A stored -1 is left as it is, and the
	 * assert catches a total that would drop below zero.
	 */
	@Override
	void addToIndexedNodes(int count) {
		long nNodes = getNumberOfIndexedNodes();
		if (nNodes != -1) {
			long newNNodes = nNodes + count;
			assert(newNNodes >= 0);
			setNumberOfIndexedNodes(newNNodes);
		}
	}

	/**
	 * Same pattern for the key total read by getNumberOfKeys; the new total is written through
	 * setFirstPageNumber, the setter updateStatistics also uses for its recomputed key total.
	 */
	@Override
	void addToLeafCount(int count) {
		long nkeys = getNumberOfKeys();
		if (nkeys != -1) {
			long newNkeys = nkeys + count;
			assert(newNkeys >= 0);
			setFirstPageNumber(newNkeys);
		}
	}

	/**
	 * Same pattern for the value total, written with setNodeTotal.
	 */
	@Override
	void addToNodeCount(int count) {
		long nodes = getNumberOfNodes();
		if (nodes != -1) {
			long newNodes = nodes + count;
			assert(newNodes >= 0);
			setNodeTotal(newNodes);
		}
	}

	/**
	 * Every LeafIterator and RangeIterator compares against the generation it saw when built, so
	 * raising it makes each of them throw on its next check.
	 */
	@Override
	void prepareModification() {
		setGeneration(getGeneration() + 1);
	}

	/**
	 * Builds the separator between the last entry of oldpage and the first entry of newpage.
	 * Normally it is the shortest prefix of the new first key that differs from the old last key:
	 * for old "apple" and new "apricot" the shared prefix is 2 bytes, so the split key is the 3
	 * bytes "apr". When no differing byte falls inside the new key, the key sits on both pages and
	 * the separator becomes that key, one zero byte, and the shortest prefix of the new first
	 * value that differs from the old last value.
	 */
	private SplitInfo computeSplitKey(Page oldpage, Page newpage) {
		byte[] oldBytes = oldpage.getDataReadOnly();
		byte[] newBytes = newpage.getDataReadOnly();

		// Read the last key of the old page.

		int oldnkeys = Page.readUnsignedShort(oldBytes, 27);
		// The last key's offset is slot nkeys-1, stored at length - 2*nkeys.
		int oldkeystart = Page.readUnsignedShort(oldBytes, oldBytes.length - 2 * oldnkeys);
		int oldkeylength = Page.readUnsignedShort(oldBytes, oldkeystart);

		// Read the first key of the new page.

		int newkeylength = Page.readUnsignedShort(newBytes, 43);

		// Compute the portion from the first value
		// that is the same in both pages plus
		// a margin. This will be the split key.

		oldkeystart += 2;
		// i counts the leading bytes the two keys share, bounded by the old key's length.
		int i = 0;
		while (i < oldkeylength && oldBytes[oldkeystart + i] == newBytes[45 + i]) {
			i++;
		}

		SplitInfo splitInfo;
		if (i < newkeylength) {
			// i+1 bytes reach the first byte where the keys differ, which is the fewest bytes that
			// separate them.
			splitInfo = new SplitInfo(newBytes, 45, i + 1);
		} else {
			int valueSize = getChildCount();
			// Slot nkeys holds where the old page's data ends, so backing up one value width lands
			// on the last value of its last key. The new page's first value sits right after its
			// first key.
			int oldvaluestart = Page.readUnsignedShort(oldBytes, oldBytes.length - 2 * (oldnkeys + 1)) - valueSize;
			int newvaluestart = 45 + newkeylength;

			for (i = 0; oldBytes[oldvaluestart + i] == newBytes[newvaluestart + i]; i++) {
			}
			// Counts the first differing byte as well. For example, old value 00 00 05 and new
			// value 00 00 07 give i = 2 and then 3, so with key "ab" the split key is a, b, 0, 00,
			// 00, 07: six bytes.
			i++;

			// The layout matches a search key: key bytes, one separator byte left at zero, then
			// value bytes.
			byte[] splitKey = new byte[newkeylength + 1 + i];
			System.arraycopy(newBytes, 45, splitKey, 0, newkeylength);
			System.arraycopy(newBytes, newvaluestart, splitKey, newkeylength + 1, i);
			splitInfo = new SplitInfo(splitKey, 0, newkeylength + 1 + i);
		}
		splitInfo.childPage = newpage.getPageId();
		return splitInfo;
	}

	/**
	 * Turns a search key (key bytes, one separator byte, valueSize value bytes) into a page entry:
	 * a 2-byte key length, the key bytes and the value bytes, dropping the separator. The entry
	 * therefore takes key.length - 1 + 2 bytes; 5 key bytes and an 8-byte value make a 14-byte
	 * search key and a 15-byte entry.
	 */
	private static void writeSplitKey(byte[] key, byte[] dest, int offset, int valueSize) {
		int keylen = key.length - valueSize - 1;
		Page.writeShort(dest, offset, keylen);
		System.arraycopy(key, 0, dest, offset + 2, keylen);
		System.arraycopy(key, key.length - valueSize, dest, offset + 2 + keylen, valueSize);
	}

	/**
	 * Splits a full page to insert a new key at index k, the insertion point found by the caller's
	 * binary search. Keys below k always stay on the old page. If the new entry fits between the
	 * old start of key k and offset slot k+1, it is written there and keys k and above move to the
	 * new page. Otherwise the new key becomes the first entry of the new page, followed by the old
	 * keys from k on.
	 */
	private SplitInfo insertKeyAt(Page page, int k, byte[] key, int valueSize) {
		Page newPage = splitLeafPage(page);
		byte[] oldBytes = page.getDataReadOnly();
		int nkeys = Page.readUnsignedShort(oldBytes, 27);
		int freespace = Page.readUnsignedShort(oldBytes, oldBytes.length - 2 * (nkeys + 1));
		int start = Page.readUnsignedShort(oldBytes, oldBytes.length - 2 * (k + 1));
		// The fit test below checks that the entry, written at the old start of key k, ends no
		// later than offset slot k+1. That slot becomes the new key's end marker once keys k and
		// above have left.
		byte[] newBytes = newPage.getDataReadWrite();

		// If the new key fits on the old page, it stays there.
		if (start + 2 + key.length - 1 <= oldBytes.length - 2 * (k + 2)) {

			// Copy the key bytes above the split to the beginning of the new page.
			System.arraycopy(oldBytes, start, newBytes, 43, freespace - start);

			// Copy the corresponding key offsets to the new page.
			copyChildOffsets(oldBytes, 1, nkeys - k + 1, newBytes, k, 43 - start);
			// The nkeys - k former keys k..nkeys-1 now live on the new page.
			Page.writeShort(newBytes, 27, nkeys - k);

			// Write the new key and its value on the old page.

			oldBytes = page.getDataReadWrite();
			writeSplitKey(key, oldBytes, start, valueSize);
			// Slot k+1 marks the end of the new entry and is also the old page's free-space start.
			Page.writeShort(oldBytes, oldBytes.length - 2 * (k + 2), start + key.length - 1 + 2);
			Page.writeShort(oldBytes, 27, k + 1);
		} else {
			// write the new key at the first entry in the new page
			writeSplitKey(key, newBytes, 43, valueSize);
			// Old key k follows the new entry, so every copied offset shifts by newstart - start
			// and lands one slot later.
			int newstart = 43 + key.length - 1 + 2;
			// Copy the remaining keys behind the new key.

			System.arraycopy(oldBytes, start, newBytes, newstart, freespace - start);
			Page.writeShort(newBytes, newBytes.length - 2, 43);

			// Copy the corresponding key offsets to the new page.

			copyChildOffsets(oldBytes, 2, nkeys - k + 2, newBytes, k - 1, newstart - start);
			Page.writeShort(newBytes, 27, nkeys - k + 1);

			// Update the number of keys on the old page.
			// Remove all keys that were copied to the
			// new page from the old page.

			oldBytes = page.getDataReadWrite();
			// The old page keeps keys 0..k-1; slot k still holds the start of the moved data and
			// now marks where free space begins.
			Page.writeShort(oldBytes, 27, k);
		}
		return computeSplitKey(page, newPage);
	}

	/**
	 * Splits a full page to add a value to existing key k. count is the value's index in the key's
	 * sorted list, so splitoffset is where the new value belongs. The split can leave one key on
	 * both pages, with the lower part of its values on the old page and the rest on the new page.
	 * Readers join the two halves through the boundary-key checks.
	 */
	private SplitInfo insertKeyWithNodes(Page page, int k, int count, byte[] key, int valueSize) {
		Page newPage = splitLeafPage(page);
		byte[] oldBytes = page.getDataReadOnly();
		int nkeys = Page.readUnsignedShort(oldBytes, 27);
		int freespace = Page.readUnsignedShort(oldBytes, oldBytes.length - 2 * (nkeys + 1));
		int start = Page.readUnsignedShort(oldBytes, oldBytes.length - 2 * (k + 1));
		int end = Page.readUnsignedShort(oldBytes, oldBytes.length - 2 * (k + 2));

		int keylen = Page.readUnsignedShort(oldBytes, start);
		// nodeoffset is the first value of key k, and splitoffset = nodeoffset + count*valueSize;
		// for example, count 2 with 8-byte values puts it 16 bytes in.
		int nodeoffset = start + 2 + keylen;
		int splitoffset = nodeoffset + valueSize * count;

		byte[] newBytes = newPage.getDataReadWrite();

		// The current page has 1 key.

		if (nkeys == 1) {

			// Copy the key to the new page.

			System.arraycopy(oldBytes, start, newBytes, start, keylen + 2);

			// Write the offset of the copied key on the new page.

			Page.writeShort(newBytes, newBytes.length - 2, start);
			// The key is repeated on the new page at the same offset, so its values there also
			// begin at nodeoffset.
			Page.writeShort(newBytes, 27, 1);

			// Equality means the new value sorts after every existing value of the key.
			if (splitoffset == end) {

				// The new value goes after the last value, so it
				// is the only value on the new page.

				System.arraycopy(key, key.length - valueSize, newBytes, nodeoffset, valueSize);
				Page.writeShort(newBytes, newBytes.length - 4, nodeoffset + valueSize);
			} else {
				// Move the values from the split position on
				// to the new page.

				System.arraycopy(oldBytes, splitoffset, newBytes, nodeoffset, end - splitoffset);
				// The old page keeps the values before splitoffset and gets the new value appended
				// after them. Every value left on the new page sorts above it, so order holds
				// across the two pages.
				Page.writeShort(newBytes, newBytes.length - 4, nodeoffset + end - splitoffset);

				// Append the new value to the old page.

				oldBytes = page.getDataReadWrite();
				System.arraycopy(key, key.length - valueSize, oldBytes, splitoffset, valueSize);
				// Slot 1 now marks the end of the shortened value list.
				Page.writeShort(oldBytes, oldBytes.length - 4, splitoffset + valueSize);
			}
		} else {

			// There is more than 1 key on the page.

			if (k == nkeys - 1) {

				// The key is the last key on the page. It moves to the
				// new page together with its values and the new value.

				System.arraycopy(oldBytes, start, newBytes, 43, splitoffset - start);
				// The new page gets key k with its values before splitoffset, then the new value,
				// then the values from splitoffset to freespace. Those all belong to key k, since
				// it is the last key.
				System.arraycopy(key, key.length - valueSize, newBytes,
				                 43 + splitoffset - start, valueSize);

				// Copy the remaining values to the new page.

				System.arraycopy(oldBytes, splitoffset, newBytes,
				                 43 + splitoffset - start + valueSize,
				                 freespace - splitoffset);

				// Write the range of the copied key on the new page.

				Page.writeShort(newBytes, newBytes.length - 2, 43);
				// Slot 1 is the entry size freespace - start, plus the one inserted value, counted
				// from 43.
				Page.writeShort(newBytes, newBytes.length - 4, 43 +
				                                               freespace - start + valueSize);
				Page.writeShort(newBytes, 27, 1);

				// Update the number of keys on the old page.

				oldBytes = page.getDataReadWrite();
				// The old page keeps keys 0..k-1 only; key k now lives entirely on the new page.
				Page.writeShort(oldBytes, 27, k);
			} else {

				// The new page gets the keys above key k; the new
				// value is inserted into key k on the old page.

				System.arraycopy(oldBytes, end, newBytes, 43, freespace - end);
				// The nkeys - k - 1 keys above k move over, with their offsets rebased by 43 -
				// end.
				copyChildOffsets(oldBytes, 1, nkeys - k, newBytes, k + 1, 43 - end);
				Page.writeShort(newBytes, 27, nkeys - k - 1);

				// Update the old page. Delete all keys above
				// key k and insert the new value.

				oldBytes = page.getDataReadWrite();
				// Dropping the keys above k freed room, so the tail of key k's values slides up by
				// one width before the new value is written into the gap.
				System.arraycopy(oldBytes, splitoffset, oldBytes, splitoffset + valueSize, end - splitoffset);
				System.arraycopy(key, key.length - valueSize, oldBytes, splitoffset, valueSize);
				// Slot k+1 is both key k's end and the old page's free-space start.
				Page.writeShort(oldBytes, oldBytes.length - 2 * (k + 2), end + valueSize);
				Page.writeShort(oldBytes, 27, k + 1);
			}
		}
		return computeSplitKey(page, newPage);
	}

	@Override
	SearchKey createSearchKey(Object keyList, long value, int position, int textLength,
	        ComparableRange<Date> dateRange, boolean checkSize) {
		int valuesize = getChildCount();
		byte[] key = createSearchKey(keyList, value, position, textLength, valuesize, dateRange, checkSize);
		return new SearchKey(key, key.length - valuesize - 1, value, position, textLength,
		                     getDateStart(dateRange), getDateEnd(dateRange));
	}

	/**
	 * Adds one key/value pair to a leaf. It returns null when the page absorbed the pair or the
	 * pair was already present, and a SplitInfo when a split was needed. A duplicate pair leaves
	 * the page and the counts unchanged.
	 */
	@Override
	SplitInfo insertIntoLeaf(Page page, SearchKey searchKey, boolean unique) {
		byte[] key = searchKey.key;
		int valueSize = getChildCount();
		byte[] bytes = page.getDataReadOnly();
		int nkeys = Page.readUnsignedShort(bytes, 27);
		// freeend is the byte position of slot nkeys; the value stored there, freespace, is where
		// unused bytes begin, and the gap between the two is the page's free room.
		int freeend = bytes.length - 2 * (nkeys + 1);
		int freespace = Page.readUnsignedShort(bytes, freeend);

		int low = 0;
		int high = nkeys - 1;

		while (high >= low) {
			// The outer binary search runs over key entries and compares only the key bytes,
			// searchKey.keyLength of them.
			int mid = (high + low) / 2;
			int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 1));
			int keylen = Page.readUnsignedShort(bytes, offset);

			int cmp = compareKeys(key, 0, searchKey.keyLength, bytes, offset + 2, keylen);
			if (cmp == 0) {
				int nodeoffset = offset + 2 + keylen;
				int end = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 2));

				int l = 0;
				// The inner binary search runs over the value indexes 0..count-1, comparing value
				// bytes in stored order, and exits with l as the insertion index. For values
				// [3,7,9] and new value 8: m=1 gives 8>7 so l=2; m=2 gives 8<9 so h=1; the loop
				// stops with l=2.
				int h = (end - nodeoffset) / valueSize - 1;

				int cmp1;
				do {
					int m = (h + l) / 2;
					int mo = nodeoffset + valueSize * m;
					cmp1 = compareKeys(key, key.length - valueSize, valueSize, bytes, mo, valueSize);
					if (cmp1 == 0) {
						// The value is already present.
						return null;
					} else if (cmp1 > 0) {
						l = m + 1;
					} else {
						h = m - 1;
					}
				} while (h >= l);

				// With unique set, a second value under an existing key is refused through
				// throwKeyTooLong.
				if (unique) {
					throwKeyTooLong(key, 0, key.length - valueSize - 1);
				}
				// The value total rises before the room check, so both the in-place path and the
				// split path count the value once.
				incrementNodeCount();

				if (freeend - freespace < valueSize) {
					return insertKeyWithNodes(page, mid, l, key, valueSize);
				}
				// Shift the following values up to make room for the new value.

				bytes = page.getDataReadWrite();
				nodeoffset += valueSize * l;
				// Moves everything from the insertion point up to freespace, which includes every
				// later key on the page.
				System.arraycopy(bytes, nodeoffset, bytes, nodeoffset + valueSize, freespace - nodeoffset);
				System.arraycopy(key, key.length - valueSize, bytes, nodeoffset, valueSize);
				// The offsets of the following entries and the free-space start must grow by
				// valueSize to match the moved bytes.
				copyChildOffsets(bytes, mid + 2, nkeys + 1, bytes, 0, valueSize);

				return null;
			} else if (cmp > 0) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}

		// The key was not found, so low is its insertion index. The key total grows unless the key
		// already exists on a neighbour: at index 0 it may equal the previous page's last key, and
		// at index nkeys the next page's first key.
		if (low != 0 || !isPrevPageMatch(bytes, key, valueSize)) {
			if (low != nkeys || !isNextPageMatch(bytes, key, valueSize)) {
				// Only a key that is not already on a neighbouring page counts as a new key.
				incrementLeafCount();
			}
		}
		incrementNodeCount();

		// Room is needed for the entry (key.length - 1 + 2 bytes) plus 2 bytes for the extra
		// offset slot.
		if (key.length - 1 + 2 + 2 <= freeend - freespace) {
			bytes = page.getDataReadWrite();
			int start = Page.readUnsignedShort(bytes, bytes.length - 2 * (low + 1));

			int movelen = key.length - 1 + 2;
			// Moves the entries from index low onward up by movelen to open a gap at start.
			System.arraycopy(bytes, start, bytes, start + movelen, freespace - start);
			writeSplitKey(key, bytes, start, valueSize);

			// Adjust the stored offsets.
			for (int i = nkeys + 1; i > low; i--) {
				// Walks downward so each slot is read before it is overwritten, with slot i taking
				// old slot i-1 plus movelen. With nkeys 2, low 1, start 60 and movelen 15: slot 3
				// becomes old slot 2 + 15, slot 2 becomes 60 + 15 = 75, and slot 1 stays 60 for
				// the new entry.
				Page.writeShort(bytes, bytes.length - 2 * (i + 1),
				                Page.readUnsignedShort(bytes, bytes.length - 2 * i) + movelen);
			}
			Page.writeShort(bytes, 27, nkeys + 1);
			return null;
		}
		// There is no room, so insertKeyAt splits the page at index low.
		return insertKeyAt(page, low, key, valueSize);
	}

	/**
	 * True when the key equals the last key of the previous linked page. Only key bytes are
	 * compared.
	 */
	private boolean isPrevPageMatch(byte[] bytes, byte[] key, int valueSize) {
		long prev = Page.readLong7(bytes, 29);
		if (prev == 0L) {
			return false;
		}

		byte[] prevBytes = getSession().getPage(prev).getDataReadOnly();
		int nkeys = Page.readUnsignedShort(prevBytes, 27);
		int offset = Page.readUnsignedShort(prevBytes, prevBytes.length - 2 * nkeys);
		return keyMatchesAt(prevBytes, offset, key, valueSize);
	}

	/**
	 * Same test against the first key of the next page, which is stored at byte 43.
	 */
	private boolean isNextPageMatch(byte[] bytes, byte[] key, int valueSize) {
		long next = Page.readLong7(bytes, 36);
		if (next == 0L) {
			return false;
		}

		byte[] nextBytes = getSession().getPage(next).getDataReadOnly();
		return keyMatchesAt(nextBytes, 43, key, valueSize);
	}

	/**
	 * Compares the key part of a search key (its length minus the value width and the separator
	 * byte) with the stored key at offset.
	 */
	private boolean keyMatchesAt(byte[] bytes, int offset, byte[] key, int valueSize) {
		int keylen = Page.readUnsignedShort(bytes, offset);
		int cmp = compareKeys(key, 0, key.length - valueSize - 1, bytes, offset + 2, keylen);
		return (cmp == 0);
	}

	@Override
	boolean needsRetry() {
		return false;
	}

	/**
	 * Removes one key/value pair. It returns (true, false) when a value was removed and (true,
	 * true) when the page's only key lost its only value and the page was unlinked. It returns
	 * (false, false) when the pair is absent.
	 */
	@Override
	Pair<Boolean, Boolean> removeFromLeaf(Page page, SearchKey searchKey) {
		byte[] key = searchKey.key;
		int valueSize = getChildCount();

		byte[] bytes = page.getDataReadOnly();

		int nkeys = Page.readUnsignedShort(bytes, 27);

		int low = 0;
		int high = nkeys - 1;

		// The loop ends by break once the bounds cross; a match on both key and value returns from
		// inside it.
		while (true) {
			int mid = (high + low) / 2;
			int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 1));
			int keylen = Page.readUnsignedShort(bytes, offset);

			int cmp = compareKeys(key, 0, searchKey.keyLength, bytes, offset + 2, keylen);
			if (cmp == 0) {
				int nodeoffset = offset + 2 + keylen;
				int end = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 2));
				int freespace = Page.readUnsignedShort(bytes, bytes.length - 2 * (nkeys + 1));

				// For a single-value entry the whole entry goes, but only if that one value
				// matches.
				if (end - nodeoffset == valueSize) {
					// The key has a single value, so remove the key as well.

					if (compareKeys(key, key.length - valueSize, valueSize, bytes, nodeoffset, valueSize) != 0) {
						return Pair.of(false, false);
					}
					// Mirrors the insert rule: the key total falls unless the key continues on a
					// neighbour page, where it still exists.
					if (mid != 0 || !isPrevPageMatch(bytes, key, valueSize)) {
						if (mid != nkeys - 1 || !isNextPageMatch(bytes, key, valueSize)) {
							decrementLeafCount();
						}
					}
					decrementNodeCount();

					if (nkeys == 1) {
						// the only key is not there anymore
						unlinkPage(bytes);
						return Pair.of(true, true);
					}
					// At least 2 keys on that page.

					bytes = page.getDataReadWrite();
					// Closes the gap by moving later entries down over [offset, end); every
					// following offset and the free-space start shrink by end - offset.
					System.arraycopy(bytes, end, bytes, offset, freespace - end);
					copyChildOffsets(bytes, mid + 2, nkeys, bytes, 1, offset - end);
					Page.writeShort(bytes, 27, nkeys - 1);
					return Pair.of(true, false);
				}
				int l = 0;
				// Values are searched the same way as in insertIntoLeaf.
				int h = (end - nodeoffset) / valueSize - 1;

				while (true) {
					int m = (h + l) / 2;
					int mo = nodeoffset + valueSize * m;
					int cmp1 = compareKeys(key, key.length - valueSize, valueSize, bytes, mo, valueSize);
					if (cmp1 == 0) {
						// Remove the matching value from the list,
						// then exit.
						decrementNodeCount();
						bytes = page.getDataReadWrite();
						// Slides the later bytes down by one value width; the following offsets
						// shrink by valueSize.
						System.arraycopy(bytes, mo + valueSize, bytes, mo, freespace - (mo + valueSize));
						copyChildOffsets(bytes, mid + 2, nkeys + 1, bytes, 0, -valueSize);
						return Pair.of(true, false);
					} else if (cmp1 > 0) {
						l = m + 1;
					} else {
						h = m - 1;
					}
					if (h < l) {
						break;
					}
				}
				break;
			} else if (cmp > 0) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
			if (high < low) {
				break;
			}
		}
		return Pair.of(false, false);
	}

	/**
	 * Binary search that returns the lower or upper index of the keys matching key, or -1 when no
	 * probed key compared equal. The lower search moves right while cmp >= 1, so low ends at the
	 * first key whose cmp is 0 or less. The upper search moves right while cmp >= 0, or while cmp
	 * >= -1 for a prefix, and returns high, the last key still passing.
	 */
	private static int findKeyBound(Page page, byte[] key, boolean prefix, boolean upperBound) {
		int limit = upperBound ? (prefix ? -1 : 0) : 1;
		byte[] bytes = page.getDataReadOnly();
		int nkeys = Page.readUnsignedShort(bytes, 27);
		int low = 0;
		int high = nkeys - 1;
		boolean found = false;
		while (high >= low) {
			int mid = (high + low) / 2;
			int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 1));
			int keylen = Page.readUnsignedShort(bytes, offset);
			int cmp = compareKeys(key, bytes, offset + 2, keylen);
			if (cmp == 0) {
				found = true;
			}
			if (cmp >= limit) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		if (!found) {
			return -1;
		}
		return upperBound ? high : low;
	}

	/**
	 * Deletes key from one leaf, or with prefix every key from the lower to the upper bound,
	 * together with their values. It returns true only when every key on the page matched and the
	 * page was unlinked, which tells the caller to release it. No totals are adjusted here.
	 */
	private boolean removeKeyRange(Page page, byte[] key, boolean prefix) {
		int lower = findKeyBound(page, key, prefix, false);
		if (lower == -1) {
			return false;
		}
		int upper = prefix ? findKeyBound(page, key, prefix, true) : lower;
		// For example, lower 2 and upper 4 remove 3 keys.
		int keysremoved = upper - lower + 1;
		byte[] bytes = page.getDataReadOnly();
		int nkeys = Page.readUnsignedShort(bytes, 27);
		if (lower == 0 && upper == nkeys - 1) {
			unlinkPage(bytes);
			return true;
		}
		int start = Page.readUnsignedShort(bytes, bytes.length - 2 * (lower + 1));
		// end is the start of the first surviving key after the range, so [start, end) is the
		// block that goes.
		int end = Page.readUnsignedShort(bytes, bytes.length - 2 * (upper + 2));
		int freespace = Page.readUnsignedShort(bytes, bytes.length - 2 * (nkeys + 1));
		bytes = page.getDataReadWrite();
		System.arraycopy(bytes, end, bytes, start, freespace - end);
		int newnkeys = nkeys - keysremoved;
		// The surviving offsets shift by start - end, which is negative, and move down keysremoved
		// slots.
		copyChildOffsets(bytes, lower + 2, newnkeys + 1, bytes, keysremoved, start - end);
		Page.writeShort(bytes, 27, newnkeys);
		return false;
	}

	/**
	 * Descends to level 1, the leaves, through the children between the indexes findChildIndex
	 * returns for the key. Children are visited from the highest index down, so removing child
	 * entry k never shifts the indexes still to visit. A child that reports release is handed back
	 * to the session and its entry is removed from this page; if that empties the page, true
	 * propagates up.
	 */
	private boolean removeRecursive(Page page, int level, byte[] key, boolean prefix) {
		if (level == 1) {
			return removeKeyRange(page, key, prefix);
		}
		int lower = findChildIndex(page, key, 0);
		int upper = findChildIndex(page, key, -1);
		for (int k = upper; k >= lower; k--) {
			long pageNumber = readChildPage(page.getDataReadOnly(), k);
			Page child = getSession().getPage(pageNumber);
			boolean release = removeRecursive(child, level - 1, key, prefix);
			if (release) {
				getSession().releasePage(child);
				boolean empty = removeChildEntry(page, k);
				if (empty) {
					return true;
				}
			}
		}

		return false;
	}

	private void removeKeyInternal(Object key, boolean prefix) {
		prepareModification();
		// Depth 0 means there is no root and nothing to remove; the generation has still been
		// raised.
		int depth = getDepth();
		if (depth == 0) {
			return;
		}
		byte[] searchKey = packKey(key);
		boolean release = removeRecursive(getSession().getPage(getRootPageNumber()), depth, searchKey, prefix);
		if (release) {
			// True here means the root page itself emptied.
			clearRoot();
		}
	}

	void removeKey(Object key) {
		removeKeyInternal(key, false);
	}

	void removeKeyPrefix(Object key) {
		removeKeyInternal(key, true);
	}

	/**
	 * Finds the key's exact entry and returns a LeafIterator over its values, which continues onto
	 * following pages when the key does. A key that sorts after every key here can still be the
	 * first key of the next page, so that page is checked. Otherwise the shared empty iterator is
	 * returned.
	 */
	@Override
	IndexIterator2 lookupLeaf(Page page, byte[] searchKey) {
		byte[] bytes = page.getDataReadOnly();
		int nkeys = Page.readUnsignedShort(bytes, 27);

		int low = 0;
		int high = nkeys - 1;
		ComparableRange<Date> range = getNormalizedDateRestriction();
		while (high >= low) {
			int mid = (high + low) / 2;
			int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 1));
			int keylen = Page.readUnsignedShort(bytes, offset);
			offset += 2;
			int cmp = compareKeys(searchKey, bytes, offset, keylen);
			if (cmp == 0) {
				// The value range runs from right after the key bytes to slot mid+1.
				return new LeafIterator(this, page, offset + keylen,
				        Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 2)), getOptions(), range);
			} else if (cmp > 0) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}

		// Return an iterator from the beginning of the next page.
		if (low == nkeys) {
			long nextpagenumber = Page.readLong7(bytes, 36);
			if (nextpagenumber != 0L) {
				Page nextpage = getSession().getPage(nextpagenumber);
				byte[] nextBytes = nextpage.getDataReadOnly();
				int nextkeylength = Page.readUnsignedShort(nextBytes, 43);
				if (compareKeys(searchKey, nextBytes, 45, nextkeylength) == 0) {
					return new LeafIterator(this, nextpage, 45 + nextkeylength,
					        Page.readUnsignedShort(nextBytes, nextBytes.length - 4), getOptions(), range);
				}
			}
		}
		return EmptyIterators.emptyPositionIterator;
	}

	/**
	 * A descending scan starts with lastKey = nkeys, one past the end, so the first hasNext
	 * retreats to key nkeys-1. An ascending scan starts at key 0 and checks the end bound at once.
	 */
	@Override
	SortedIndexIterator scanLeaf(Page page, boolean descending, byte[] endSearchKey, boolean endPrefix,
	        boolean endExclusive) {
		if (descending) {
			int nkeys = Page.readUnsignedShort(page.getDataReadOnly(), 27);
			return RangeIterator.createDescending(this, page, nkeys, endSearchKey, endPrefix, endExclusive, descending,
			        getOptions(), getNormalizedDateRestriction());
		}
		return RangeIterator.createAscending(this, page, 0, endSearchKey, endPrefix, endExclusive, descending,
		        getOptions(), getNormalizedDateRestriction());
	}

	/**
	 * Positions a RangeIterator at the start key. The binary search moves right while cmp >=
	 * limit, so limit decides which side of equal keys low ends on. An exact hit outside prefix
	 * mode is handled directly. Exclusive starts become a createDescending iterator whose last key
	 * is mid, so the first step moves past mid in either direction; inclusive starts begin at mid.
	 */
	@Override
	SortedIndexIterator scanLeafRange(Page page, boolean descending, int limit, byte[] searchKey,
	        boolean startPrefix, boolean startExclusive, byte[] endSearchKey, boolean endPrefix, boolean endExclusive) {
		byte[] bytes = page.getDataReadOnly();
		int nkeys = Page.readUnsignedShort(bytes, 27);

		int low = 0;
		int high = nkeys - 1;
		ComparableRange<Date> normalizedDateRestriction = getNormalizedDateRestriction();
		while (high >= low) {
			int mid = (high + low) / 2;
			int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 1));
			int keylen = Page.readUnsignedShort(bytes, offset);

			int cmp = compareKeys(searchKey, bytes, offset + 2, keylen);
			if (cmp == 0 && !startPrefix) {
				if (startExclusive) {
					return RangeIterator.createDescending(this, page, mid, endSearchKey, endPrefix, endExclusive,
					        descending, getOptions(), normalizedDateRestriction);
				}
				return RangeIterator.createAscending(this, page, mid, endSearchKey, endPrefix, endExclusive, descending,
				        getOptions(), normalizedDateRestriction);
			} else if (cmp >= limit) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}

		// For descending scans low is one past the first key to return, and retreating moves to
		// low-1.
		if (descending) {
			return RangeIterator.createDescending(this, page, low, endSearchKey, endPrefix, endExclusive, descending,
			        getOptions(), normalizedDateRestriction);
		}
		// No key here qualifies ascending, so the iterator acts as if key nkeys-1 was just
		// returned. Its first step goes to the next page, and it never reads slot nkeys as a key.
		if (low == nkeys) {
			return RangeIterator.createDescending(this, page, high, endSearchKey, endPrefix, endExclusive, descending,
			        getOptions(), normalizedDateRestriction);
		}
		return RangeIterator.createAscending(this, page, low, endSearchKey, endPrefix, endExclusive, descending,
		        getOptions(), normalizedDateRestriction);
	}

	/**
	 * Recomputes both totals. It walks down child 0 to the leftmost leaf, then follows next-page
	 * links across the leaves, summing keys and value counts. A key that continues from the
	 * previous page is counted once.
	 */
	@Override
	void updateStatistics() {
		long numberOfKeys = 0L;
		long numberOfNodes = 0L;
		int depth = getDepth();

		if (depth != 0) {
			int valueSize = getChildCount();
			Session session = getSession();
			Page page = session.getPage(getRootPageNumber());
			for (int i = 1; i < depth; i++) {
				byte[] bytes = page.getDataReadOnly();
				long childPage = readChildPage(bytes, 0);
				page = session.getPage(childPage);
			}

			byte[] prevBytes = null;

			while (true) {
				byte[] bytes = page.getDataReadOnly();
				int nkeys = Page.readUnsignedShort(bytes, 27);
				// For example, pages with 3 and 4 keys, where the second page's first key repeats
				// the first page's last key, give 3 + 3 = 6.
				numberOfKeys += keysEqualAcrossPages(prevBytes, bytes) ? nkeys - 1 : nkeys;
				for (int i = 0; i < nkeys; i++) {
					int offset = bytes.length - 2 * (i + 1);
					int start = Page.readUnsignedShort(bytes, offset);
					int keylen = Page.readUnsignedShort(bytes, start);
					int nodestart = start + 2 + keylen;
					int end = Page.readUnsignedShort(bytes, offset - 2);
					// Each entry's value count is the bytes between its key and the next slot's
					// offset, divided by valueSize.
					numberOfNodes += (end - nodestart) / valueSize;
				}

				long next = Page.readLong7(bytes, 36);
				if (next != 0L) {
					prevBytes = bytes;
					page = session.getPage(next);
				} else {
					break;
				}
			}
		}
		setFirstPageNumber(numberOfKeys);
		setNodeTotal(numberOfNodes);
	}

	/**
	 * True when the first key of nextBytes equals the last key of prevBytes. Lengths are compared
	 * first as a quick reject, and a null prevBytes, as for the first leaf, gives false.
	 */
	private static boolean keysEqualAcrossPages(byte[] prevBytes, byte[] nextBytes) {
		if (prevBytes == null) {
			return false;
		}

		int prevNkeys = Page.readUnsignedShort(prevBytes, 27);
		int prevStart = Page.readUnsignedShort(prevBytes, prevBytes.length - 2 * prevNkeys);
		int prevKeylen = Page.readUnsignedShort(prevBytes, prevStart);

		int nextKeylen = Page.readUnsignedShort(nextBytes, 43);

		if (prevKeylen != nextKeylen) {
			return false;
		}

		int cmp = compareKeys(prevBytes, prevStart + 2, prevKeylen, nextBytes, 45, nextKeylen);

		return cmp == 0;
	}

	/**
	 * Only valid for an empty index (depth 0); the returned LeafInserter writes leaf pages
	 * directly.
	 */
	@Override
	IndexCreator getCreator(IndexCache cache, boolean unique, boolean noLogging) {
		assert(getDepth() == 0);
		return new LeafInserter(cache, getChildCount(), unique);
	}

    /**
     * Iterates the values of one key, which occupy [offset, end) in page bytes at valueSize each.
     * When they run out and the key is the last on its page, it follows the next-page link and
     * carries on if that page's first key is the same key. This repeats across as many pages as
     * the key spans.
     */
    static class LeafIterator extends AbstractIndexValueIterator {
		private final BTreeIndex index;
		private Page page;
		private int offset;
		private int end;
		/**
		 * Recorded at construction; checkModCount compares the index's current generation with it.
		 */
		private final int generation;
		private final int valueSize;

		LeafIterator(BTreeIndex index, Page page, int offset, int end, int options, ComparableRange<Date> dateRange) {
			this(null, index, page, offset, end, options, dateRange);
		}

		private LeafIterator(LeafIterator iter) {
			this(iter, iter.index, iter.page, iter.offset, iter.end, iter.options, iter.getDateRange());
		}

		/**
		 * iter is the iterator being copied, or null, and is handed to the superclass with the
		 * date range and options.
		 */
		private LeafIterator(LeafIterator iter, BTreeIndex index, Page page, int offset, int end, int options,
		        ComparableRange<Date> dateRange) {
			super(iter, dateRange, options);
			this.index = index;
			this.page = page;
			this.offset = offset;
			this.end = end;
			generation = index.getGeneration();
			this.valueSize = index.getChildCount();
		}

		/**
		 * Throws if the index was changed since this iterator was created.
		 */
		private void checkModCount() {
			if (index.getGeneration() != generation) {
				throw new ConcurrentModificationException();
			}
		}

		private boolean hasNext() {
			checkModCount();

			if (offset < end) {
				return true;
			}

			// There are no more values on the current page. If the current
			// key is not the last one on the page, there is no next value.

			byte[] bytes = page.getDataReadOnly();
			int nkeys = Page.readUnsignedShort(bytes, 27);
			int freespace = Page.readUnsignedShort(bytes, bytes.length - 2 * (nkeys + 1));
			// An end below freespace means another key follows on this page, so this key's values
			// stop here.
			if (end < freespace) {
				return false; // no possible continuation
			}
			// The current value might continue on the next page.

			long nextpagenumber = Page.readLong7(bytes, 36);
			if (nextpagenumber == 0L) {
				return false;
			}
			// There is a next page.
			// Check if the keys on the next page match the keys
			// on the last page.

			Page nextpage = index.getSession().getPage(nextpagenumber);
			byte[] nextBytes = nextpage.getDataReadOnly();
			int lastkeyoffset = Page.readUnsignedShort(bytes, bytes.length - 2 * nkeys);
			int lastkeylength = Page.readUnsignedShort(bytes, lastkeyoffset);
			int nextkeylength = Page.readUnsignedShort(nextBytes, 43);

			if (lastkeylength != nextkeylength) {
				return false;
			}
			if (IndexBase.compareKeys(bytes, lastkeyoffset + 2, lastkeylength, nextBytes, 45,
			                          nextkeylength) != 0) {
				return false;
			}
			// Switches to the next page, where the values begin after its first key and end at
			// slot 1.
			page = nextpage;
			offset = 45 + nextkeylength;
			end = Page.readUnsignedShort(nextBytes, nextBytes.length - 4);
			return true;
		}

		@Override
		public boolean advance() {
			if (!hasNext()) {
				return false;
			}

			byte[] bytes = page.getDataReadOnly();
			// Each step passes the bytes at the current offset to readKey and then consumes one
			// value width.
			readKey(bytes, offset, valueSize);
			offset += valueSize;
			return true;
		}

		/**
		 * Takes exactly the same steps as advance.
		 */
		public boolean skipNext() {
			if (!hasNext()) {
				return false;
			}
			byte[] bytes = page.getDataReadOnly();
			readKey(bytes, offset, valueSize);
			offset += valueSize;
			return true;
		}

		@Override
		protected IndexIterator2 createValueIterator() {
			return new LeafIterator(this);
		}

		/**
		 * Calls clearPositionData on the value at the current offset through the page's writable
		 * bytes and steps past it. The generation is not raised here, so iterators on this index
		 * stay usable.
		 */
		public void removeCurrent() {
			if (!hasNext()) {
				return;
			}

			byte[] bytes = page.getDataReadWrite();
			clearPositionData(bytes, offset, valueSize);
			offset += valueSize;
		}

	}

	/**
	 * Iterates the distinct keys of a leaf range forward or backward, returning a key that spans
	 * pages only once. lastPage/lastKey is the key last returned by next, or the starting point.
	 * nextPage/nextKey is the looked-ahead position, null until hasNext finds one. All four are
	 * cleared once the end bound is passed.
	 */
	private static final class RangeIterator implements SortedIndexIterator {
		private final BTreeIndex index;
		private Page lastPage;
		private int lastKey;
		private Page nextPage;
		private int nextKey;
		private final int generation;
		private final byte[] endSearchKey;
		private final int limit;
		private final boolean descending;
		private final int options;
		private final ComparableRange<Date> dateRestriction;

		private RangeIterator(BTreeIndex index, Page lastPage, int lastKey, Page nextPage, int nextKey,
		        byte[] endSearchKey, boolean endPrefix, boolean endExclusive, boolean descending, int indexOptions,
		        ComparableRange<Date> dateRestriction) {
			this.index = index;
			this.lastPage = lastPage;
			this.lastKey = lastKey;
			this.nextPage = nextPage;
			this.nextKey = nextKey;
			this.generation = index.getGeneration();
			this.endSearchKey = endSearchKey;
			// limit sets where checkEndBound stops. For an ascending scan with an inclusive end,
			// endExclusive == descending gives limit 0, and keys continue while cmp >= 0; an
			// exclusive end gives limit 1, so keys continue while cmp >= 1. With a prefix and
			// matching flags the limit is -1, so keys with cmp -1 also pass.
			this.limit = (endExclusive == descending) ? (endPrefix ? -1 : 0) : 1;
			this.descending = descending;
			this.options = indexOptions;
			this.dateRestriction = dateRestriction;
		}

		static RangeIterator createDescending(BTreeIndex index, Page lastPage, int lastKey, byte[] endSearchKey,
		        boolean endPrefix, boolean endExclusive, boolean descending, int indexOptions,
		        ComparableRange<Date> dateRestriction) {
			return new RangeIterator(index, lastPage, lastKey, null, 0, endSearchKey, endPrefix, endExclusive,
			        descending, indexOptions, dateRestriction);
		}

		/**
		 * An ascending iterator starts with a pending next position and checks it against the end
		 * bound right away.
		 */
		static RangeIterator createAscending(BTreeIndex index, Page nextPage, int nextKey, byte[] endSearchKey,
		        boolean endPrefix, boolean endExclusive, boolean descending, int indexOptions,
		        ComparableRange<Date> dateRestriction) {
			RangeIterator iterator = new RangeIterator(index, null, 0, nextPage, nextKey, endSearchKey, endPrefix,
			        endExclusive, descending, indexOptions, dateRestriction);
			iterator.checkEndBound();
			return iterator;
		}

		/**
		 * Throws if the index was changed since this iterator was created.
		 */
		private void checkModCount() {
			if (index.getGeneration() != generation) {
				throw new ConcurrentModificationException();
			}
		}

		/**
		 * Checks the pending next key against endSearchKey. It passes when cmp >= limit for
		 * ascending scans and cmp < limit for descending ones. Otherwise all four positions are
		 * cleared, so hasNext reports false from then on.
		 */
		private boolean checkEndBound() {
			if (endSearchKey == null) {
				return true;
			}
			byte[] nextBytes = nextPage.getDataReadOnly();
			int nextoffset = Page.readUnsignedShort(nextBytes, nextBytes.length - 2 * (nextKey + 1));
			int nextkeylen = Page.readUnsignedShort(nextBytes, nextoffset);

			int cmp = IndexBase.compareKeys(endSearchKey, nextBytes, nextoffset + 2, nextkeylen);
			if ((cmp < limit) == descending) {
				return true;
			}
			lastPage = nextPage = null;
			lastKey = nextKey = 0;
			return false;
		}

		/**
		 * Advances the position to the next key, skipping keys that continue from the previous page.
		 */
		private boolean advanceToNextPage() {
			// Moves from the last key to the next one, following next-page links when the page
			// runs out. A first key equal to the last returned key is the same key continued, so
			// it is skipped with curkey = 1. If that page holds only that key, the loop moves on
			// again.
			Page curpage = lastPage;
			int curkey = lastKey + 1;

			byte[] bytes = curpage.getDataReadOnly();
			while (curkey >= Page.readUnsignedShort(bytes, 27)) {
				long nextpagenumber = Page.readLong7(bytes, 36);
				if (nextpagenumber == 0L) {
					return false;
				}

				curpage = index.getSession().getPage(nextpagenumber);
				bytes = curpage.getDataReadOnly();

				// Check if the first key on the next page is equal to the
				// last key. If not, the first key on the next page is the
				// next key.

				byte[] lastBytes = lastPage.getDataReadOnly();
				int lastkeyoffset = Page.readUnsignedShort(lastBytes, lastBytes.length - 2 * (lastKey + 1));
				int lastkeylength = Page.readUnsignedShort(lastBytes, lastkeyoffset);
				int nextkeylength = Page.readUnsignedShort(bytes, 43);

				if (lastkeylength != nextkeylength) {
					curkey = 0;
					break;
				}
				if (IndexBase.compareKeys(lastBytes, lastkeyoffset + 2, lastkeylength, bytes, 45,
				                          nextkeylength) != 0) {
					curkey = 0;
					break;
				}

				// The keys are equal. Repeat the loop for the next page.

				curkey = 1; // skip the continued key at position 0
			}
			nextPage = curpage;
			nextKey = curkey;
			return checkEndBound();
		}

		/**
		 * Moves to the previous key, crossing to the previous page's last key when at slot 0. It
		 * then walks back while the position is slot 0 and the previous page's last key is equal,
		 * so it ends on the earliest page holding the key. getIndexValues starts there, and its
		 * LeafIterator follows the key forward through all its values.
		 */
		private boolean retreatToPrevPage() {
			if (lastKey == 0) {
				byte[] bytes = lastPage.getDataReadOnly();
				long nextpagenumber = Page.readLong7(bytes, 29);
				if (nextpagenumber == 0L) {
					return false;
				}
				nextPage = index.getSession().getPage(nextpagenumber);
				bytes = nextPage.getDataReadOnly();
				nextKey = Page.readUnsignedShort(bytes, 27) - 1;
			} else {
				nextPage = lastPage;
				nextKey = lastKey - 1;
			}

			// If the key at nextKey is the first key on the page, check if
			// it matches the previous page.

			while (nextKey == 0) {
				byte[] nextBytes = nextPage.getDataReadOnly();
				long prevpagenumber = Page.readLong7(nextBytes, 29);
				if (prevpagenumber == 0L) {
					break;
				}
				Page prevpage = index.getSession().getPage(prevpagenumber);
				byte[] prevBytes = prevpage.getDataReadOnly();
				int prevkey = Page.readUnsignedShort(prevBytes, 27) - 1;
				int prevkeyoffset = Page.readUnsignedShort(prevBytes, prevBytes.length - 2 * (prevkey + 1));
				int prevkeylength = Page.readUnsignedShort(prevBytes, prevkeyoffset);
				int nextkeylength = Page.readUnsignedShort(nextBytes, 43);

				if (prevkeylength != nextkeylength) {
					break;
				}
				if (IndexBase.compareKeys(prevBytes, prevkeyoffset + 2, prevkeylength, nextBytes,
				                          45, nextkeylength) != 0) {
					break;
				}
				// The keys match. Repeat the loop for the previous page.

				nextPage = prevpage;
				nextKey = prevkey;
			}
			return checkEndBound();
		}

		@Override
		public boolean hasNext() {
			checkModCount();
			if (nextPage != null) {
				return true;
			}
			// No pending position and no last key: the scan is exhausted.
			if (lastPage == null) {
				return false;
			}
			return descending ? retreatToPrevPage() : advanceToNextPage();
		}

		@Override
		public Object next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// The pending position becomes the current key and is cleared, so the next hasNext
			// computes a fresh one.
			lastPage = nextPage;
			lastKey = nextKey;
			nextPage = null;
			nextKey = 0;
			byte[] bytes = lastPage.getDataReadOnly();
			int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (lastKey + 1));
			int keylen = Page.readUnsignedShort(bytes, offset);
			return index.unpackKey(bytes, offset + 2, keylen);
		}

		@Override
		public IndexIterator2 getIndexValues() {
			return getIndexValues(0);
		}

		/**
		 * Builds a LeafIterator over the values of the key last returned by next. It throws
		 * IllegalStateException before any next call, or if the page now has fewer keys than
		 * lastKey.
		 */
		@Override
		public IndexIterator2 getIndexValues(int lockType) {
			checkModCount();
			if (lastPage == null) {
				throw new java.lang.IllegalStateException();
			}
			byte[] bytes = lastPage.getDataReadOnly();
			int nkeys = Page.readUnsignedShort(bytes, 27);
			if (lastKey >= nkeys) {
				// The last key was deleted.
				throw new java.lang.IllegalStateException();
			}

			int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (lastKey + 1));
			int end = Page.readUnsignedShort(bytes, bytes.length - 2 * (lastKey + 2));
			int keylen = Page.readUnsignedShort(bytes, offset);
			// The values run from after the key bytes up to slot lastKey+1.
			return new LeafIterator(index, lastPage, offset + 2 + keylen, end, options, dateRestriction);
		}

		@Override
		public ValueIterator getValues(int lockType) {
			return getIndexValues(lockType);
		}

		@Override
		public ValueIterator getValues() {
			return getIndexValues();
		}

	}

	/**
	 * Fills leaves for a bulk load, with each call appending one key/value pair after the last
	 * entry of the current page. Only the page's last key is compared, so values of one key are
	 * grouped under it only when they arrive one after another.
	 */
	private final class LeafInserter extends PageLoader {
		private final int valueSize;
		private final boolean unique;

		LeafInserter(IndexCache cache, int valueSize, boolean unique) {
			super(cache, BTreeIndex.this);
			this.valueSize = valueSize;
			this.unique = unique;
		}

		@Override
		byte[] createKey(Object key, long value, int position, int textLength, ComparableRange<Date> dateRange) {
			return getIndex().createSearchKey(key, value, position, textLength, valueSize, dateRange, true);
		}

		@Override
		SplitInfo createSplitInfo(Page page, byte[] data, int offset, int keylen) {
			// Each call counts one value in nodeCount; keyCount2 counts new keys further down.
			nodeCount++;
			// keylen covers the key, the separator byte and the value, so kl is the key part
			// alone.
			int kl = keylen - valueSize - 1;

			byte[] bytes = page.getDataReadWrite();

			int nkeys = Page.readUnsignedShort(bytes, 27);
			int freeend = bytes.length - 2 * (nkeys + 1);
			int freespace = Page.readUnsignedShort(bytes, freeend);

			boolean equalkey;
			if (nkeys == 0) {
				equalkey = false;
			} else {
				int lastkeyoffset = Page.readUnsignedShort(bytes, bytes.length - 2 * nkeys);
				int lastkeylen = Page.readUnsignedShort(bytes, lastkeyoffset);
				int cmp = IndexBase.compareKeys(bytes, lastkeyoffset + 2, lastkeylen, data, offset, kl);
				equalkey = (cmp == 0);
			}

			if (equalkey) {
				if (unique) {
					BTreeIndex.this.throwKeyTooLong(data, offset, kl);
				}
				// The key is already there, so append the value
				// to the list.

				if (valueSize <= freeend - freespace) {
					// The last key's values end at freespace, so the value is appended right
					// there, and slot nkeys then moves past it.
					System.arraycopy(data, offset + keylen - valueSize, bytes, freespace, valueSize);
					Page.writeShort(bytes, freeend, freespace + valueSize);
					return null;
				}
			} else {
				keyCount2++;
				// Write a new key. nkeys += 1

				int filledSize = keylen - 1 + 2 + 2;
				// A new entry needs keylen - 1 + 2 bytes of data plus 2 bytes for the extra offset
				// slot; kl 5 with valueSize 8 gives keylen 14 and needs 17 bytes.
				if (filledSize <= freeend - freespace) {
					Page.writeShort(bytes, freespace, kl);
					freespace += 2;
					System.arraycopy(data, offset, bytes, freespace, kl);
					freespace += kl;
					System.arraycopy(data, offset + kl + 1, bytes, freespace, valueSize);
					freespace += valueSize;
					// Old slot nkeys keeps the entry's start; the new slot nkeys+1, at freeend -
					// 2, marks its end and the new free-space start.
					Page.writeShort(bytes, freeend - 2, freespace);
					Page.writeShort(bytes, 27, nkeys + 1);
					return null;
				}
			}

			// There is not enough room for the key or the value.
			// Start a new page holding this key and its value.

			Page newpage = BTreeIndex.this.splitLeafPage(page);
			bytes = newpage.getDataReadWrite();
			Page.writeShort(bytes, bytes.length - 2, 43);
			Page.writeShort(bytes, 43, kl);

			System.arraycopy(data, offset, bytes, 45, kl);
			int o = 45 + kl;
			System.arraycopy(data, offset + kl + 1, bytes, o, valueSize);
			o += valueSize;
			Page.writeShort(bytes, bytes.length - 4, o);

			Page.writeShort(bytes, 27, 1);

			// For such a repeated key, computeSplitKey separates the pages by their values.
			return BTreeIndex.this.computeSplitKey(page, newpage);
		}
	}

	/**
	 * Options come from the containing index, and are 0 when there is none.
	 */
	private int getOptions() {
		BaseIndex2 containingIndex = getContainingIndex();
	    return containingIndex == null ? 0 : containingIndex.getOptions();
    }
}
