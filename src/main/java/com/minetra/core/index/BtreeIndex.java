/*
 * Stores a B-tree index in pages: leaf pages hold keys in sorted order, each followed by a sorted
 * run of fixed-size values, and pages on a level are chained through previous and next page
 * numbers. Inserts and removals find a leaf entry by binary search, shift bytes inside the page
 * and rebase an offset table kept at the page's end. When space runs out they split into a newly
 * linked page and report a separator key through SplitInfo. A key's values may continue on
 * following pages, so lookups, iterators, statistics and key counting compare a page's last key
 * with its neighbour's first key. A generation counter, raised by removeKeys and
 * incrementGeneration, makes open iterators throw ConcurrentModificationException, and a nested
 * creator fills pages by appending to the last leaf.
 */
package com.minetra.core.index;

import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * On-disk btree index.
 */
public final class BtreeIndex extends BtreeIndexStore {

    /**
     * Each leaf record is this 2-byte length, the key bytes, then the key's values. The unsigned
     * short at byte 27 holds the key count, and bytes 29 and 36 hold 7-byte previous and next page
     * numbers, where 0 means none. The first record starts at 43. Counting back from the page end,
     * the short at a.length - 2*(i+1) holds the start of key i, and entry nkeys holds the end of
     * used data, so key i's values end where entry i+1 points.
     */
    private static final int SIZE_KEYLEN = 2;

    BtreeIndex(Page metadatapage, int metadataOffset) {
        super(metadatapage, metadataOffset);
    }

    /**
     * Create a btree index.
     * 
     * @param segment
     *            The segment where to store the root page
     * @param keytype
     *            Type of keys to store in this index.
     * @return The BtreeIndex object
     */
    static BtreeIndex createBtreeIndex(SegmentBase segment, int keytype) {
        // Uses the 8-byte base value with neither a position nor a text length.
        return createBtreeIndex(segment, keytype, false, false);
    }

    /**
     * Create a btree index.
     * 
     * @param segment
     *            The segment where to store the root page
     * @param keytype
     *            Type of keys to store in this index.
     * @param hasPosition
     *            Whether each value may have a position
     * @param hasTextLength
     *            Whether each position may have a length
     * @return The BtreeIndex object
     */
    static BtreeIndex createBtreeIndex(SegmentBase segment, int keytype,
            boolean hasPosition, boolean hasTextLength) {
        // Value size grows per option: 8 bytes base, 2 more for a position and 1 more for a text
        // length. Both options give 11 and positions alone give 10.
        int valueSize = 8;
        if (hasPosition) {
            valueSize += 2;
        }
        if (hasTextLength) {
            valueSize += 1;
        }
        return createBtreeIndex(segment, false, 0, keytype,
                valueSize);
    }

    @Override
    void addToNumberOfIndexedNodes(int n) {
        // A count of -1 is left untouched, so it stays -1 instead of being adjusted. The assert
        // guards against a negative result such as 3 + (-4).
        long nNodes = getNumberOfIndexedNodes();
        if (nNodes != -1) {
            long newNNodes = nNodes + n;
            assert (newNNodes >= 0);
            setNumberOfIndexedNodes(newNNodes);
        }
    }

    @Override
    void addToNumberOfKeys(int n) {
        // Same rule as the indexed-node count: -1 stays -1, and any other value gets n added.
        long nkeys = getNumberOfKeys();
        if (nkeys != -1) {
            long newNkeys = nkeys + n;
            assert (newNkeys >= 0);
            setNumberOfKeys(newNkeys);
        }
    }

    @Override
    void addToNumberOfNodes(int n) {
        // Same rule again: -1 stays -1, and any other value gets n added.
        long nodes = getNumberOfNodes();
        if (nodes != -1) {
            long newNodes = nodes + n;
            assert (newNodes >= 0);
            setNumberOfNodes(newNodes);
        }
    }

    @Override
    void incrementGeneration() {
        // After the increment, every BtreeNodeIterator and BtreeKeysIterator built under the old
        // value throws ConcurrentModificationException at its next check.
        setGeneration(getGeneration() + 1);
    }

    /**
     * Builds the separator between oldpage and its new right neighbour from the old page's last
     * key and the new page's first key, using the shortest prefix of the new key that differs from
     * the old one. When both keys are equal, the separator is the key, one zero byte and a prefix
     * of the first new value, so pages holding runs of one key still get distinct separators.
     */
    private SplitInfo createSplitInfo(Page oldpage, Page newpage) {
        byte[] olda = oldpage.getDataReadOnly();
        byte[] newa = newpage.getDataReadOnly();

        int oldnkeys = Page.readUnsignedShort(olda, 27);

        // Entry nkeys - 1 sits at length - 2*nkeys, so this is the start of the old page's last
        // key. The new page's first key always starts at 43.
        int oldkeystart = Page.readUnsignedShort(olda, olda.length - 2 * oldnkeys);
        int newkeystart = 43;

        int oldkeylength = Page.readUnsignedShort(olda, oldkeystart);
        int i, newkeylength = Page.readUnsignedShort(newa, newkeystart);
        oldkeystart += SIZE_KEYLEN;
        newkeystart += SIZE_KEYLEN;
        // Stops at the first differing byte, so i counts the shared leading bytes. Old "abc"
        // against new "abx" stops at i = 2, and the separator is the first i + 1 = 3 bytes of the
        // new key.
        for (i = 0; i < oldkeylength; i++) {
            if (olda[oldkeystart + i] != newa[newkeystart + i]) {
                break;
            }
        }
        SplitInfo splitInfo;

        if (i < newkeylength) {
            /* keys are not equal */
            splitInfo = new SplitInfo(newa, newkeystart, i + 1);
        } else {
            /*
             * Keys are equal. Compare key + first value, so that all nodes with
             * the same key have unique split info.
             */
            int valueSize = getValuesize();

            // The old last key's values end at entry nkeys, the used-data end, so subtracting
            // valueSize gives the start of its last value. That value is then compared with the
            // new page's first value.
            int oldvaluestart = Page.readUnsignedShort(olda, olda.length
                    - 2 * (oldnkeys + 1))
                    - valueSize;
            int newvaluestart = newkeystart + newkeylength;

            // Runs to the first differing value byte, and the increment makes i include it. With a
            // 4-byte key and values that differ at byte 2, i becomes 3 and the split key has 4 + 1
            // + 3 = 8 bytes.
            for (i = 0; olda[oldvaluestart + i] == newa[newvaluestart + i]; i++) {
                // Nothing to do
            }
            ++i;
            byte[] splitKey = new byte[newkeylength + 1 + i];
            System.arraycopy(newa, newkeystart, splitKey, 0, newkeylength);
            System.arraycopy(newa, newvaluestart, splitKey, newkeylength + 1, i);
            splitInfo = new SplitInfo(splitKey, 0, newkeylength + 1 + i);
        }
        splitInfo.pageNumber = newpage.getPageId();

        return splitInfo;
    }

    /**
     * Turns a search key (key bytes, one extra byte, then the value) into a stored record: 2-byte
     * length, key bytes, then value, dropping the extra byte. A 14-byte search key with valueSize
     * 8 gives keylen 5 and writes 2 + 5 + 8 = 15 bytes at offset.
     */
    private static void copyKeyValue(byte[] key, byte[] dest, int offset,
            int valueSize) {
        int keylen = key.length - valueSize - 1;
        Page.writeShort(dest, offset, keylen);
        System.arraycopy(key, 0, dest, offset + SIZE_KEYLEN, keylen);
        System.arraycopy(key, key.length - valueSize, dest, offset
                + SIZE_KEYLEN + keylen, valueSize);
    }

    /**
     * Split a page, while adding a new key at position k. The old keys from
     * position k on go to the new page.
     */
    private SplitInfo splitPageWithNewKey(Page page, int k, byte[] key,
            int valueSize) {
        Page newPage = linkNewPage(page);
        byte[] olda = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(olda, 27);
        int freespace = Page.readUnsignedShort(olda, olda.length - 2 * (nkeys + 1));
        /* move all keys & values from key number k */
        int start = Page.readUnsignedShort(olda, olda.length - 2 * (k + 1));
        byte[] newa = newPage.getDataReadWrite();
        // The new key fits here if its record (key.length - 1 + 2 bytes) ends before the offset
        // table the old page needs for k + 1 keys plus its end entry, which starts at length -
        // 2*(k + 2). In that case keys k onward move out and the new key becomes the old page's
        // last key. Otherwise the new key leads the new page, followed by the old keys from k.
        if (start + SIZE_KEYLEN + (key.length - 1) <= olda.length - 2
                * (k + 2)) {
            /* new key fits on this page */
            System.arraycopy(olda, start, newa, 43, freespace - start);
            // Delta that rebases moved offsets because data moved from start to 43. With start
            // 200, an entry of 260 becomes 103.
            int offs = 43 - start;
            copyOffsets(olda, 1, nkeys - k + 1, newa, k, offs);
            Page.writeShort(newa, 27, nkeys - k);
            olda = page.getDataReadWrite();
            // Writing at start overwrites old key k, which was copied to the new page just before.
            // End entry k + 1 and count k + 1 then make the old page end right after the new
            // record.
            copyKeyValue(key, olda, start, valueSize);
            Page.writeShort(olda, olda.length - 2 * (k + 2), start
                    + SIZE_KEYLEN + (key.length - 1));
            Page.writeShort(olda, 27, k + 1);
        } else {
            copyKeyValue(key, newa, 43,
                    valueSize);
            // The moved keys follow the new record, so their offsets are rebased by newstart -
            // start.
            int newstart = 43 + SIZE_KEYLEN
                    + (key.length - 1);
            System.arraycopy(olda, start, newa, newstart, freespace - start);
            Page.writeShort(newa, newa.length - 2, 43);
            copyOffsets(olda, 2, nkeys - k + 2, newa, k - 1, newstart - start);
            Page.writeShort(newa, 27, nkeys - k + 1);
            olda = page.getDataReadWrite();
            // Old entry k already equals start, so with k keys it marks the used-data end without
            // a rewrite.
            Page.writeShort(olda, 27, k);
        }

        return createSplitInfo(page, newPage);
    }

    /**
     * Split a page, while adding a new value to key k at value position n.
     */
    private SplitInfo splitPageWithOldKey(Page page, int k, int n,
            byte[] key, int valueSize) {
        // n is the position of the new value among key k's values, so splitoffset is its byte
        // position; nodeoffset 60, n 3 and valueSize 10 give 90. A lone key splits its values over
        // both pages and repeats the key. A last key moves whole to the new page with the new
        // value inserted. Any other key keeps its place and gets the value, while every later key
        // moves out.
        Page newPage = linkNewPage(page);
        byte[] olda = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(olda, 27);
        int freespace = Page.readUnsignedShort(olda, olda.length - 2 * (nkeys + 1));
        int start = Page.readUnsignedShort(olda, olda.length - 2 * (k + 1));
        int end = Page.readUnsignedShort(olda, olda.length - 2 * (k + 2));
        int keylen = Page.readUnsignedShort(olda, start);
        int nodeoffset = start + SIZE_KEYLEN + keylen;
        int splitoffset = nodeoffset + valueSize * n;
        byte[] newa = newPage.getDataReadWrite();
        if (nkeys == 1) {
            /* single key: its values are split over both pages */
            System.arraycopy(olda, start, newa, start, keylen
                    + SIZE_KEYLEN);
            // The key header is copied to the same offset start on the new page, and entry 0
            // records that offset.
            Page.writeShort(newa, newa.length - 2, start);
            Page.writeShort(newa, 27, 1);
            // When the new value sorts last, the new page holds only that value and the old page
            // stays as it was. Otherwise values from splitoffset onward move to the new page, and
            // the new value replaces them as the old page's last value.
            if (splitoffset == end) {
                System.arraycopy(key, key.length - valueSize, newa,
                        nodeoffset, valueSize);
                Page.writeShort(newa, newa.length - 4, nodeoffset + valueSize);
            } else {
                System.arraycopy(olda, splitoffset, newa, nodeoffset, end
                        - splitoffset);
                Page.writeShort(newa, newa.length - 4, nodeoffset + (end - splitoffset));
                olda = page.getDataReadWrite();
                System.arraycopy(key, key.length - valueSize, olda, splitoffset,
                        valueSize);
                Page.writeShort(olda, olda.length - 4, splitoffset + valueSize);
            }
        } else if (k == nkeys - 1) {
            // last key with its values before the split point
            System.arraycopy(olda, start, newa, 43, splitoffset - start);
            // new value
            System.arraycopy(key, key.length - valueSize, newa, 43 + splitoffset
                    - start, valueSize);
            // remaining values
            System.arraycopy(olda, splitoffset, newa, 43 + splitoffset - start
                    + valueSize, freespace - splitoffset);
            // start entry of the key in the new page
            Page.writeShort(newa, newa.length - 2, 43);
            // end entry of the key in the new page
            Page.writeShort(newa, newa.length - 4, 43 + freespace - start + valueSize);
            // Old entry k, the start of the moved key, becomes the old page's used-data end once
            // the count drops to k.
            Page.writeShort(newa, 27, 1);
            olda = page.getDataReadWrite();
            Page.writeShort(olda, 27, k);
        } else {
            // nodes [end..freespace) move to the new page
            System.arraycopy(olda, end, newa, 43, freespace - end);
            // start entries of the following keys move to the new page, shifted for the moved nodes
            copyOffsets(olda, 1, nkeys - k, newa, k + 1, 43 - end);
            Page.writeShort(newa, 27, nkeys - k - 1);
            olda = page.getDataReadWrite();
            // values from splitoffset move one value up to make room for the new value
            System.arraycopy(olda, splitoffset, olda, splitoffset + valueSize, end - splitoffset);
            System.arraycopy(key, key.length - valueSize, olda, splitoffset, valueSize);

            // The old page's end entry grows by one value; the room comes from the keys that moved
            // out, so the old page now ends at end + valueSize.
            Page.writeShort(olda, olda.length - 2 * (k + 2), end + valueSize);
            /* update nkeys at the original page */
            Page.writeShort(olda, 27, k + 1);
        }

        return createSplitInfo(page, newPage);
    }

    @Override
    SearchKey createBtreeSearchKey(Object keyList, long value, int position,
            int textLength, boolean checkSize) {
        // keylen leaves out the extra byte and the value, so a 15-byte key with valueSize 8 gives
        // 6.
        int valuesize = getValuesize();
        byte[] key = createSearchKey(keyList, value, position, textLength,
                valuesize, checkSize);

        return new SearchKey(key, key.length - valuesize - 1, value, position,
                textLength);
    }

    @Override
    SplitInfo addToLeaf(Page page, SearchKey searchKey, boolean unique) {
        // Finds the key by binary search, then the value among the key's values. Returns null when
        // the entry is stored in place or already present. Returns SplitInfo when a split was
        // needed, in which case the split method has already stored the entry.
        byte[] key = searchKey.key;

        int valueSize = getValuesize();
        byte[] a = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(a, 27);
        // freeend is the position of entry nkeys, the used-data end; the gap from freespace up to
        // freeend is the page's free room.
        int freeend = a.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort(a, freeend);
        int low = 0, high = nkeys - 1, mid, offset, keylen, cmp;

        /* search key on page */
        while (high >= low) {
            mid = (high + low) / 2;
            offset = Page.readUnsignedShort(a, a.length - 2 * (mid + 1));
            keylen = Page.readUnsignedShort(a, offset);
            cmp = compareKeys(key, 0, searchKey.keylen, a, offset
                    + SIZE_KEYLEN, keylen);
            if (cmp == 0) {
                // key found
            	// searching node num. offset+2+keylen..unpack2(a,a.length-2*(mid+2))

            	int nodeoffset = offset + SIZE_KEYLEN + keylen;
                int end = Page.readUnsignedShort(a, a.length - 2 * (mid + 2)); // = the start for the key mid+1 of this page
            	int l = 0;
                // h is the index of the key's last value. The do-while probes at least once, so
                // the key must hold at least one value.
                int h = (end - nodeoffset) / valueSize - 1;
                int m, mo, cmp1;
                do {
                    m = (h + l) / 2;
                    mo = nodeoffset + valueSize * (m);
                    cmp1 = compareKeys(key, key.length - valueSize, valueSize, a, mo, valueSize);
                    // An exact key-and-value match leaves the page and every count unchanged.
                    if (cmp1 == 0) {
                    	/* node is already in index, ignore it */
                    	return null;
                    } else if (cmp1 > 0) {
                    	l = m + 1;
                    } else {
                    	h = m - 1;
                    }
                } while (h >= l);

                // l - position to insert the new value at.

                if (unique) {
                    // The duplicate check follows the value search, so a unique index rejects a
                    // second value under an existing key but silently ignores re-adding the same
                    // value.
                    throwDuplicateKeyException(key, 0, key.length - valueSize - 1);
                }
                // The node count rises before a possible split because the split path also stores
                // the value.
                incrementNumberOfNodes();
                if (freeend - freespace < valueSize) {
                    return splitPageWithOldKey(page, mid, l, key, valueSize);
                }

                a = page.getDataReadWrite();
                nodeoffset += valueSize * l;
                // Shifts everything from the insert position up to the used-data end one value
                // higher and writes the value into the gap. The offsets of keys mid + 1 to nkeys,
                // end entry included, then rise by valueSize.
                System.arraycopy(a, nodeoffset, a, nodeoffset + valueSize, freespace - nodeoffset);
                System.arraycopy(key, key.length - valueSize, a,
                        nodeoffset, valueSize);
                copyOffsets(a, mid + 2, nkeys + 1, a, 0, valueSize);
                return null;
            } else if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        /* key not found on this page, add key & value to this page */
        if ((low != 0 || !keyPresentInPrevPage(a, key, valueSize)) &&
			(low != nkeys || !keyPresentInNextPage(a, key, valueSize))) {
	        // Counted as a new key unless it lands at a page edge and the neighbouring page's
	        // adjacent key is the same key, so a key whose values span pages is counted once.
	        incrementNumberOfKeys();
		}
        incrementNumberOfNodes();
        // The new record needs key.length - 1 + 2 bytes, plus 2 for the extra offset entry, so a
        // 15-byte search key needs 18 bytes.
        if (key.length - 1 + SIZE_KEYLEN + 2 > freeend - freespace) {
            return splitPageWithNewKey(page, low, key, valueSize);
        }

        // move keys with offsets low..nkeys & values one position up
        a = page.getDataReadWrite();
        // With low == nkeys this reads the end entry, so a key that sorts last is appended at the
        // used-data end.
        int start = Page.readUnsignedShort(a, a.length - 2 * (low + 1));
        int movelen = key.length - 1 + SIZE_KEYLEN;
        System.arraycopy(a, start, a, start + movelen, freespace - start);
        /* write key and value */
        copyKeyValue(key, a, start, valueSize);

        /*
         * Leave one offset empty (at #low) and adjust start values for values
         * above
         */
        for (int i = nkeys + 1; i > low; i--) {
            // Runs downward so each entry is read before it is overwritten: entry i gets old entry
            // i - 1 plus movelen, and entry low keeps start. Entries 43, 60, 80 with low 1 and
            // movelen 15 become 43, 60, 75, 95.
            offset = Page.readUnsignedShort(a, a.length - 2 * i) + movelen;
            Page.writeShort(a, a.length - 2 * (i + 1), offset);
        }

        /* Write new noffsets */
        Page.writeShort(a, 27, nkeys + 1);

        return null;
    }

	private boolean keyPresentInPrevPage(byte[] a, byte[] key, int valueSize) {
        // Compares key with the previous page's last key; page number 0 means this page is first
        // in the chain.
        long prev = Page.unpack7(a, 29);
        if (prev == 0) {
        	return false;
        }
        byte[] preva = getSession().getPage(prev).getDataReadOnly();
        int nkeys = Page.readUnsignedShort(preva, 27);
        int offset = Page.readUnsignedShort(preva, preva.length - 2 * nkeys);
        return keyPresentInPage(preva, offset, key, valueSize);
    }


	private boolean keyPresentInNextPage(byte[] a, byte[] key, int valueSize) {
        // The next page's first key always starts at 43, so it is compared there.
        long next = Page.unpack7(a, 36);
        if (next == 0) {
        	return false;
        }
        byte[] nexta = getSession().getPage(next).getDataReadOnly();
        int offset = 43;
		return keyPresentInPage(nexta, offset, key, valueSize);
	}

    /**
     * Compares key bytes only; the extra byte and the value are left out.
     */
    private boolean keyPresentInPage(byte[] a, int offset, byte[] key,
			int valueSize) {
        int keylen = Page.readUnsignedShort(a, offset);
        int cmp = compareKeys(key, 0, key.length - valueSize - 1, a, offset
                + SIZE_KEYLEN, keylen);
        return cmp == 0;
	}

	@Override
    boolean retryAfterSplit() {
        // Reports false; the split methods in this index store the new entry themselves.
        return false;
    }

    @Override
    boolean removeFromLeaf(Page page, SearchKey searchKey) {
        // Returns true only when the page's sole key lost its last value and the page was
        // unlinked. Every other outcome returns false, including a missing key or value.
        byte[] key = searchKey.key;
        int valueSize = getValuesize();
        byte[] a = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(a, 27);
        int low = 0, high = nkeys - 1, mid, offset, keylen, cmp;
        do {
            mid = (high + low) / 2;
            offset = Page.readUnsignedShort(a, a.length - 2 * (mid + 1));
            keylen = Page.readUnsignedShort(a, offset);
            cmp = compareKeys(key, 0, searchKey.keylen, a, offset
                    + SIZE_KEYLEN, keylen);
            if (cmp == 0) { /* key found */
            	 /* test if the key has more than one value */
                int nodeoffset = offset + SIZE_KEYLEN + keylen;
                int end = Page.readUnsignedShort(a, a.length - 2 * (mid + 2));
                int freespace = Page.readUnsignedShort(a, a.length - 2 * (nkeys + 1));
                // With several values, only the matching value is cut out and the key stays; a
                // missing value changes nothing.
                if (end - nodeoffset != valueSize) {
                    int  l = 0,
                    h = (end - nodeoffset) / valueSize - 1,
                    m, mo, cmp1;

                	do {
                	    m = (h + l) / 2;
                	    mo = nodeoffset + valueSize * (m);
                	    cmp1 = compareKeys(key, key.length - valueSize, valueSize, a, mo, valueSize);
                	    if (cmp1 == 0) {
                        	decrementNumberOfNodes();
                        	a = page.getDataReadWrite();
                        	// Closes the gap by moving the bytes after the value down one value.
                        	// The offsets of later keys and the end entry then drop by valueSize.
                        	System.arraycopy(a, mo + valueSize, a, mo, freespace - (mo + valueSize));
                	        copyOffsets(a, mid + 2, nkeys + 1, a, 0, -valueSize);
                	        return false;
                	    } else if (cmp1 > 0) {
                	        l = m + 1;
                	    } else {
                	        h = m - 1;
                	    }
                    } while (h >= l);
                	return false;
                }

                /* no, last value of key */
                if (compareKeys(key, key.length - valueSize, valueSize, a, nodeoffset, valueSize) !=
                        0) {
                    return false;
                }

                // Same page-edge rule as addToLeaf: the key count falls only if no neighbouring
                // page holds the same key at the shared edge.
                if ((mid != 0 || !keyPresentInPrevPage(a, key, valueSize)) &&
                        (mid != nkeys - 1 || !keyPresentInNextPage(a, key, valueSize))) {
                    decrementNumberOfKeys();
                }
                decrementNumberOfNodes();
                // Removing the page's only key empties it, so the page is unlinked instead of
                // rewritten and true is returned.
                if (nkeys == 1) {
                	unlinkLeafPage(a);
                	return true;
                }

                // remove the key and its value, and shift the start offsets of the following keys
                a = page.getDataReadWrite();
                // Drops the whole record [offset, end), lowers later offsets by end - offset and
                // removes one entry.
                System.arraycopy(a, end, a, offset, freespace - end);
                copyOffsets(a, mid + 2, nkeys, a, 1, offset - end);
                Page.writeShort(a, 27, nkeys - 1);
                return false;
            } else if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        } while (high >= low);
        return false;
    }

    /**
     * Binary search that returns the first (lower bound) or last (upper bound) index of the keys
     * matching key, or -1 when no probe compared equal. limit decides which results step right. A
     * lower bound uses 1, so only keys below the search key are passed. An exact upper bound uses
     * 0, so equal keys are passed too. A prefix upper bound uses -1, so results of -1 are passed
     * as well.
     */
    private static int getKeyNumber(Page page, byte[] key, boolean prefix,
            boolean upperBound) {
        int limit = upperBound ? (prefix ? -1 : 0) : 1;
        byte[] a = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(a, 27);
        int low = 0, high = nkeys - 1, mid, offset, keylen, cmp;
        boolean found = false;
        while (high >= low) {
            mid = (high + low) / 2;
            offset = Page.readUnsignedShort(a, a.length - 2 * (mid + 1));
            keylen = Page.readUnsignedShort(a, offset);
            cmp = compareKeys(key, a, offset + SIZE_KEYLEN, keylen);
            if (cmp == 0) { /* key found */
                found = true;
            }
            if (cmp >= limit) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        return found ? (upperBound ? high : low) : -1;
    }

    /**
     * Removes the keys lower..upper with one byte move, and unlinks the page and returns true when
     * that range is the whole page. With nkeys 5, lower 1 and upper 2, two keys go, three remain
     * and later offsets drop by end - start.
     */
    private boolean removeKeysFromLeaf(Page page, byte[] key, boolean prefix) {
        int lower = getKeyNumber(page, key, prefix, false);
        if (lower == -1) {
            return false; // key not found
        }
        int upper = prefix ? getKeyNumber(page, key, prefix, true) : lower;
        int keysremoved = upper - lower + 1;
        byte[] a = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(a, 27);
        if (lower == 0 && upper == nkeys - 1) {
            unlinkLeafPage(a);
            return true;
        }
        int start = Page.readUnsignedShort(a, a.length - 2 * (lower + 1));
        int end = Page.readUnsignedShort(a, a.length - 2 * (upper + 2));
        int freespace = Page.readUnsignedShort(a, a.length - 2 * (nkeys + 1));
        a = page.getDataReadWrite();
        System.arraycopy(a, end, a, start, freespace - end);
        int newnkeys = nkeys - keysremoved;
        copyOffsets(a, lower + 2, newnkeys + 1, a, keysremoved, start - end);
        Page.writeShort(a, 27, newnkeys);
        return false;
    }

    /**
     * Descends from level depth down to level 1, the leaves, visiting the children between the
     * lower and upper child index for key. Returns true when page lost all its child links, so the
     * caller can drop it.
     */
    private boolean removeKeysFromPage(Page page, int level, byte[] key,
            boolean prefix) {
        if (level == 1) {
            return removeKeysFromLeaf(page, key, prefix);
        }
        int lower = getChildPageKey(page, key, 0);
        int upper = getChildPageKey(page, key, -1);

        // Runs from upper down to lower, so a link removed at k always lies above every index
        // still to be visited.
        for (int k = upper; k >= lower; k--) {
            long pageNumber = getChildPageNumber(page.getDataReadOnly(), k);
            Page child = getSession().getPage(pageNumber);
            boolean release = removeKeysFromPage(child, level - 1, key, prefix);
            if (release) {
                getSession().releasePage(child);
                // The released child's link is removed; if that empties this page, the loop ends
                // and the emptiness propagates to the caller.
                boolean empty = removeChildLinkFromPage(page, k);
                if (empty) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeKeys(Object key, boolean prefix) {
        // The generation rises first, so open iterators are invalidated even when the tree is
        // empty and nothing is removed.
        incrementGeneration();
        int depth = getDepth();
        // Depth 0 means there is no root page to search.
        if (depth == 0) {
            return;
        }
        byte[] searchKey = packKey(key);
        boolean release = removeKeysFromPage(getSession().getPage(getRootpage()), depth, searchKey, prefix);
        if (release) {
            removeRootPage();
        }
    }

    void removeKey(Object key) {
        removeKeys(key, false);
    }

    void removeKeysStartingWith(Object key) {
        removeKeys(key, true);
    }

    @Override
    IndexValueIterator lookupSearchKey(Page page, byte[] searchKey) {
        // Returns a value iterator that spans from the key's first value on this page to the next
        // key's start. The iterator itself follows the key onto later pages.
        byte[] a = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(a, 27);
        int low = 0, high = nkeys - 1, mid, offset, keylen, cmp;

        /* Search for key */
        while (high >= low) {
            mid = (high + low) / 2;
            offset = Page.readUnsignedShort(a, a.length - 2 * (mid + 1));
            keylen = Page.readUnsignedShort(a, offset);
            offset += SIZE_KEYLEN;
            cmp = compareKeys(searchKey, a, offset, keylen);
            if (cmp == 0) { /* key found */
                return new BtreeNodeIterator(this, page, offset + keylen,
                        Page.readUnsignedShort(a, a.length - 2 * (mid + 2)), getOptions());
            } else if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        /* key not found, check next page */
        if (low == nkeys) {
			// The key sorts after every key here, so its record may start the next page instead;
			// the iterator's end is then that page's entry 1.
			long nextpagenumber = Page.unpack7(a, 36);
            if (nextpagenumber != 0) {
                Page nextpage = getSession().getPage(nextpagenumber);
                byte[] nexta = nextpage.getDataReadOnly();
                int nextkeyoffset = 43;
                int nextkeylength = Page.readUnsignedShort(nexta, nextkeyoffset);
                if (compareKeys(searchKey, nexta, nextkeyoffset + SIZE_KEYLEN,
                        nextkeylength) == 0) {
                    return new BtreeNodeIterator(this, nextpage, nextkeyoffset
                            + SIZE_KEYLEN + nextkeylength, Page.readUnsignedShort(nexta,
                            nexta.length - 4), getOptions());
                }
            }
        }
        /* still not found */

        return EmptyIterators.EMPTY_INDEX_VALUE_ITERATOR;
    }

    @Override
    IndexKeyWithPositionsIterator getKeysFromLeafInOpenRange(Page page,
            boolean descending, byte[] endSearchKey, boolean endPrefix,
            boolean endExclusive) {
        if (descending) {
            // Descending starts as if key nkeys had been returned, so the first step yields nkeys
            // - 1, the page's last key.
            int nkeys = Page.readUnsignedShort(page.getDataReadOnly(), 27);
            return BtreeKeysIterator.createLast(this, page, nkeys, endSearchKey,
                    endPrefix, endExclusive, descending, getOptions());
        }
        // Ascending starts at key 0, which createNext checks against the end bound right away.
        return BtreeKeysIterator.createNext(this, page, 0, endSearchKey,
                endPrefix, endExclusive, descending, getOptions());
    }

    @Override
    IndexKeyWithPositionsIterator getKeysFromLeafInClosedRange(Page page,
            boolean descending, int limit, byte[] searchKey,
            boolean startPrefix, boolean startExclusive, byte[] endSearchKey,
            boolean endPrefix, boolean endExclusive) {
        // The limit argument decides how ties steer the search. startPrefix turns off the
        // exact-match shortcut, so prefix starts use the insertion point. An exact match starts at
        // that key, or one past it in the iteration direction when startExclusive is set.
        byte[] a = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(a, 27);
        int low = 0, high = nkeys - 1, mid, offset, keylen, cmp;

        /* search for searchKey */
        while (high >= low) {
            mid = (high + low) / 2;
            offset = Page.readUnsignedShort(a, a.length - 2 * (mid + 1));
            keylen = Page.readUnsignedShort(a, offset);
            cmp = compareKeys(searchKey, a, offset + SIZE_KEYLEN, keylen);
            if (cmp == 0 && !startPrefix) { // searchKey found
                if (startExclusive) {
                    return BtreeKeysIterator.createLast(this, page, mid,
                            endSearchKey, endPrefix, endExclusive, descending,
                            getOptions());
                }
                return BtreeKeysIterator.createNext(this, page, mid,
                        endSearchKey, endPrefix, endExclusive, descending,
                        getOptions());
            } else if (cmp >= limit) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        // Without an exact hit, low is the insertion point. Descending marks it as already
        // returned, so the walk begins at low - 1, or on the previous page when low is 0.
        if (descending) {
            return BtreeKeysIterator.createLast(this, page, low, endSearchKey,
                    endPrefix, endExclusive, descending, getOptions());
        }

        // When low runs off the page, the last key is marked as returned so the first step moves
        // to the next page.
        if (low == nkeys) {
            return BtreeKeysIterator.createLast(this, page, high, endSearchKey,
                    endPrefix, endExclusive, descending, getOptions());
        }

        return BtreeKeysIterator.createNext(this, page, low, endSearchKey,
                endPrefix, endExclusive, descending, getOptions());
    }

    @Override
    void updateStatistics() {
        // Recounts keys and nodes by walking the whole leaf chain; an empty tree (depth 0) sets
        // both counts to 0.
        long numberOfKeys = 0, numberOfNodes = 0;
        int depth = getDepth();
        if (depth != 0) {
            int valueSize = getValuesize();
            Session session = getSession();
            Page page = session.getPage(getRootpage());

            // Follows child 0 depth - 1 times to reach the leftmost leaf.
            for (int i = 1; i < depth; i++) {
                byte[] a = page.getDataReadOnly();
                long childPage = getChildPageNumber(a, 0);
                page = session.getPage(childPage);
            }

            byte[] preva = null;
            while (true) {
                byte[] a = page.getDataReadOnly();
                int nkeys = Page.readUnsignedShort(a, 27);
                // A key that continues from the previous page is counted once, so a page whose
                // first key repeats the previous page's last key adds nkeys - 1.
                numberOfKeys += neighbourKeysAreEqual(preva, a) ? (nkeys - 1)
                        : nkeys;
                for (int i = 0; i < nkeys; i++) {
                    int offset = a.length - 2 * (i + 1);
                    int start = Page.readUnsignedShort(a, offset);
                    int keylen = Page.readUnsignedShort(a, start);
                    int nodestart = start + SIZE_KEYLEN + keylen;
                    int end = Page.readUnsignedShort(a, offset - 2);
                    // A key's value bytes divided by valueSize give its value count; 40 bytes of
                    // 10-byte values count as 4.
                    numberOfNodes += (end - nodestart) / valueSize;
                }
				long next = Page.unpack7(a, 36);
				if (next == 0) {
                    break;
                }
                page = session.getPage(next);
                preva = a;
            }
        }
        setNumberOfKeys(numberOfKeys);
        setNumberOfNodes(numberOfNodes);
    }

    /**
     * Compares the last key of preva with the first key of nexta; a null preva, the first page,
     * gives false.
     */
    private static boolean neighbourKeysAreEqual(byte[] preva, byte[] nexta) {
        if (preva == null) {
            return false;
        }
        int prevNkeys = Page.readUnsignedShort(preva, 27);
        int prevStart = Page.readUnsignedShort(preva, preva.length - 2 * prevNkeys);
        int prevKeylen = Page.readUnsignedShort(preva, prevStart);
        int nextKeylen = Page.readUnsignedShort(nexta, 43);
        if (prevKeylen != nextKeylen) {
            return false;
        }

        int cmp = compareKeys(preva, prevStart + SIZE_KEYLEN, prevKeylen, nexta,
                43 + SIZE_KEYLEN, nextKeylen);

        return cmp == 0;
    }

    @Override
    IndexCreator getCreator(IndexCreatorCache cache, boolean unique,
            boolean noLogging) {
        // A creator may only be made for an index with no pages yet.
        assert (getDepth() == 0);
        return new BtreeCreator(cache, getValuesize(), unique);
    }

    static class BtreeNodeIterator extends AbstractIndexValueIterator {

        private final BtreeIndex index;
        /**
         * page, offset and end locate the next value to read and the end of the current key's
         * values; all three move when the key continues on the next page.
         */
        private Page page;
        private int offset;
        private int end;
        private final int lastGeneration;
        private final int valueSize;

        BtreeNodeIterator(BtreeIndex index, Page page, int offset, int end,
                int options) {
            this(null, index, page, offset, end, options);
        }

        private BtreeNodeIterator(BtreeNodeIterator iter) {
            this(iter, iter.index, iter.page, iter.offset, iter.end,
                    iter.indexOptions);
        }

        private BtreeNodeIterator(BtreeNodeIterator iter, BtreeIndex index,
                Page page, int offset, int end, int options) {
            super(iter, options);
            this.index = index;
            this.page = page;
            this.offset = offset;
            this.end = end;
            // The generation is read at construction, so a copy from getCopy captures the index's
            // current generation rather than the source iterator's.
            this.lastGeneration = index.getGeneration();
            this.valueSize = index.getValuesize();
        }

        private void checkGeneration() {
            if (index.getGeneration() != lastGeneration) {
                throw new ConcurrentModificationException();
            }
        }

        /**
         * Values left in the current run come first. Otherwise the run continues only when its key
         * is the page's last and the next page starts with the same key, and the iterator then
         * moves onto that page's first record.
         */
        private boolean hasNext() {
            checkGeneration();
            if (offset < end) {
                return true;
            }

            byte[] a = page.getDataReadOnly();
            int nkeys = Page.readUnsignedShort(a, 27);
            int freespace = Page.readUnsignedShort(a, a.length - 2 * (nkeys + 1));

            // An end below the used-data end means another key follows on this page.
            if (end < freespace) {
                // Current key is not the last key on the page
                return false;
            }

			long nextpagenumber = Page.unpack7(a, 36);
            if (nextpagenumber == 0) {
                // Current page is last leaf page
                return false;
            }

            Page nextpage = index.getSession().getPage(nextpagenumber);
            byte[] nexta = nextpage.getDataReadOnly();

            // Entry nkeys - 1, at length - 2*nkeys, gives the start of the page's last key.
            int lastkeyoffset = Page.readUnsignedShort(a, a.length - 2 * nkeys);
            int nextkeyoffset = 43;

            int lastkeylength = Page.readUnsignedShort(a, lastkeyoffset);
            int nextkeylength = Page.readUnsignedShort(nexta, nextkeyoffset);

            if (lastkeylength != nextkeylength) {
                // Different key length
                return false;
            }

            if (IndexBase.compareKeys(a, lastkeyoffset + SIZE_KEYLEN,
                    lastkeylength, nexta, nextkeyoffset + SIZE_KEYLEN,
                    nextkeylength) != 0) {
                // Different keys
                return false;
            }

            // Position next iteration (page, offset and end) on the
            // next page
            page = nextpage;
            offset = nextkeyoffset + SIZE_KEYLEN + nextkeylength;
            // The next page's entry 1 marks the end of its first key's values.
            end = Page.readUnsignedShort(nexta, nexta.length - 4);

            // Still values available on next page
            return true;
        }

        @Override
        public boolean findNextValueAndPosition() {
            if (!hasNext()) {
                return false;
            }

            byte[] a = page.getDataReadOnly();
            // Each call consumes one value of valueSize bytes and moves offset past it.
            setNextValueAndPosition(a, offset, valueSize);
            offset += valueSize;
            return true;
        }

        @Override
        protected IndexValueIterator getCopy() {
            return new BtreeNodeIterator(this);
        }

        /**
         * Consumes the next value like findNextValueAndPosition, but passes it to
         * corruptNextValuePosition and returns nothing.
         */
        public void corruptNextValuePositionsInfo() {
            if (!hasNext()) {
                return;
            }

            byte[] a = page.getDataReadOnly();
            corruptNextValuePosition(a, offset, valueSize);
            offset += valueSize;
        }
    }

    /**
     * Iterator for keys in btree index. Behaves as follows:
     * <ul>
     * <li>iterates over keys from (optional) startSearchKey to (optional)
     * endSearchKey.
     * <li>runs in the direction defined by descending param.
     * <li>null values of startSearchKey and endSearchKey mean that the range is
     * not limited. As a range endpoint it strictly means, that the range is
     * limited, but practically it is not clipping anything, so it is just like
     * being not limited.
     * </ul>
     * 
     */
    private static final class BtreeKeysIterator implements IndexKeyWithPositionsIterator {
        private final BtreeIndex index;
        /**
         * lastpage and lastkey locate the key most recently returned by next. nextpage and nextkey
         * hold a key already found for the coming next call, and nextpage is null when none is
         * pending. A null lastpage with no pending key means the iteration has ended.
         */
        private Page lastpage;
        private int lastkey;
        private Page nextpage;
        private int nextkey;
        private final int lastGeneration;
        private final byte[] endSearchKey;
        private final int limit;
        private final boolean descending;
        private final int indexOptions;

        /** private constructor */
        private BtreeKeysIterator(BtreeIndex index, Page lastpage, int lastkey,
                Page nextpage, int nextkey, byte[] endSearchKey,
                boolean endPrefix, boolean endExclusive, boolean descending,
                int indexOptions) {
            this.index = index;
            this.lastpage = lastpage;
            this.lastkey = lastkey;
            this.nextpage = nextpage;
            this.nextkey = nextkey;
            this.lastGeneration = index.getGeneration();
            this.endSearchKey = endSearchKey;
            // limit picks which comparisons of endSearchKey with a key still count as inside the
            // range. Ascending inclusive uses 0 (end >= key) and ascending exclusive uses 1 (end >
            // key). Descending exclusive uses 0 (end < key) and descending inclusive uses 1 (end
            // <= key). A prefix end replaces 0 by -1.
            this.limit = (endExclusive == descending) ? (endPrefix ? -1 : 0)
                    : 1;
            this.descending = descending;
            this.indexOptions = indexOptions;
        }

        /** Create an iterator, with the last key already returned. */
        static BtreeKeysIterator createLast(BtreeIndex index, Page lastpage,
                int lastkey, byte[] endSearchKey, boolean endPrefix,
                boolean endExclusive, boolean descending, int indexOptions) {
            // No key is pending, so hasNext finds the first key by stepping from lastkey.
            return new BtreeKeysIterator(index, lastpage, lastkey, null, 0,
                    endSearchKey, endPrefix, endExclusive, descending,
                    indexOptions);
        }

        /**
         * Create an iterator, with next key set to some valid key (or null
         * endSearchKey)
         */
        static BtreeKeysIterator createNext(BtreeIndex index, Page nextpage,
                int nextkey, byte[] endSearchKey, boolean endPrefix,
                boolean endExclusive, boolean descending, int indexOptions) {
            BtreeKeysIterator iterator = new BtreeKeysIterator(index, null, 0,
                    nextpage, nextkey, endSearchKey, endPrefix, endExclusive,
                    descending, indexOptions);
            // The start key is checked against the end bound at once, so a start beyond the end
            // gives an empty iteration.
            iterator.nextKeyIsWithinRange();
            return iterator;
        }

        private void checkGeneration() {
            if (index.getGeneration() != lastGeneration) {
                throw new ConcurrentModificationException();
            }
        }

        /**
         * Checks, whether nextkey is within limits defined through endSearchKey
         * and "end" parameter. Next key has to be valid.
         * 
         * @return If true nextpage and nextkey remain intact, otherwise they
         *         are reset to null and 0.
         */
        private boolean nextKeyIsWithinRange() {
            if (endSearchKey == null) {
                return true;
            }

            byte[] nexta = nextpage.getDataReadOnly();
            int nextoffset = Page.readUnsignedShort(nexta, nexta.length - 2
                    * (nextkey + 1));
            int nextkeylen = Page.readUnsignedShort(nexta, nextoffset);
            int cmp = IndexBase.compareKeys(endSearchKey, nexta, nextoffset
                    + SIZE_KEYLEN, nextkeylen);
            // cmp < limit must be false when ascending and true when descending. With ascending
            // inclusive, limit is 0, so an end equal to the key (cmp 0) stays inside.
            if ((cmp < limit) == descending) {
                return true;
            }
            /*
             * Attempt to read key after limiting key, so the end of range was
             * reached
             */
            this.lastpage = null;
            this.lastkey = 0;
            this.nextpage = null;
            this.nextkey = 0;

            return false;
        }

        /**
         * Goes to next entry, filling nextpage and nextkey with new values, or
         * null, if lastkey was last key in range.
         */
        private boolean getNext() {
            // Steps forward from the last returned key and crosses to following pages when the
            // current page is exhausted.
            Page curpage = lastpage;
            int curkey = lastkey + 1;
            byte[] a = curpage.getDataReadOnly();

            while (curkey >= Page.readUnsignedShort(a, 27)) {
				long nextpagenumber = Page.unpack7(a, 36);
                if (nextpagenumber == 0) {
                    /* Last key in all pages */
                    return false;
                }
                curpage = index.getSession().getPage(nextpagenumber);
                a = curpage.getDataReadOnly();

                byte[] lasta = lastpage.getDataReadOnly();

                int lastkeyoffset = Page
                        .readUnsignedShort(lasta, lasta.length - 2 * (lastkey + 1));
                int nextkeyoffset = 43;

                int lastkeylength = Page.readUnsignedShort(lasta, lastkeyoffset);
                int nextkeylength = Page.readUnsignedShort(a, nextkeyoffset);

                if (lastkeylength != nextkeylength) {
                    // A different first key on the next page is a new key, returned from index 0.
                    curkey = 0;
                    break;
                }

                if (IndexBase.compareKeys(lasta, lastkeyoffset + SIZE_KEYLEN,
                        lastkeylength, a, nextkeyoffset + SIZE_KEYLEN,
                        nextkeylength) != 0) {
                    curkey = 0;
                    break;
                }
                // An equal first key continues the key already returned, so it is skipped by
                // starting at index 1. The loop repeats if that page holds only this key.
                curkey = 1;
            }

            /* Page and key ready to be returned, but with check for page end */

            nextpage = curpage;
            nextkey = curkey;

            return nextKeyIsWithinRange();
        }

        /**
         * Goes to previous entry, filling nextpage and nextkey with new values,
         * or null, if lastkey was last key in range.
         */
        private boolean getPrevious() {
            // Steps back one record, taking the previous page's last key when lastkey is 0.
            if (lastkey == 0) {
                byte[] a = lastpage.getDataReadOnly();
                long nextpagenumber = Page.unpack7(a, 29);
                if (nextpagenumber == 0) {
                    /* First key in all pages */
                    return false;
                }
                nextpage = index.getSession().getPage(nextpagenumber);
                a = nextpage.getDataReadOnly();
                nextkey = Page.readUnsignedShort(a, 27) - 1;
            } else {
                nextpage = lastpage;
                nextkey = lastkey - 1;
            }

            /* Look for first entry of similar valued keys */

            while (nextkey == 0) {
                byte[] nexta = nextpage.getDataReadOnly();

                long prevpagenumber = Page.unpack7(nexta, 29);
                if (prevpagenumber == 0) {
                    /* First key on the level */
                    break;
                }
                Page prevpage = index.getSession().getPage(prevpagenumber);

                byte[] preva = prevpage.getDataReadOnly();

                final int prevkey = Page.readUnsignedShort(preva, 27) - 1;

                int prevkeyoffset = Page.readUnsignedShort(preva, preva.length - 2
                        * (prevkey + 1));
                int nextkeyoffset = 43;

                int prevkeylength = Page.readUnsignedShort(preva, prevkeyoffset);
                int nextkeylength = Page.readUnsignedShort(nexta, nextkeyoffset);

                if (prevkeylength != nextkeylength) {
                    break;
                }

                if (IndexBase.compareKeys(preva, prevkeyoffset + SIZE_KEYLEN,
                        prevkeylength, nexta, nextkeyoffset + SIZE_KEYLEN,
                        nextkeylength) != 0) {
                    break;
                }
                nextkey = prevkey;
                nextpage = prevpage;
            }

            return nextKeyIsWithinRange();
        }

        @Override
        public boolean hasNext() {
            checkGeneration();

            // A pending key has already passed the range check.
            if (nextpage != null) {
                return true;
            }
            // A null lastpage means the range ended or no start key was given.
            if (lastpage == null) {
                return false;
            }

            return (descending) ? getPrevious() : getNext();
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            lastpage = nextpage;
            lastkey = nextkey;
            nextpage = null;
            nextkey = 0;

            byte[] a = lastpage.getDataReadOnly();
            int offset = Page.readUnsignedShort(a, a.length - 2 * (lastkey + 1));
            int keylen = Page.readUnsignedShort(a, offset);
            offset += SIZE_KEYLEN;
            return index.unpackKey(a, offset, keylen);
        }

        @Override
        public IndexValueIterator getValues() {
            checkGeneration();

            if (lastpage == null) {
                throw new IllegalStateException();
            }

            byte[] a = lastpage.getDataReadOnly();
            int nkeys = Page.readUnsignedShort(a, 27);
            // lastkey equals nkeys right after a descending open-range start, before any next
            // call, and that state also throws.
            if (lastkey >= nkeys) {
                throw new IllegalStateException();
            }

            int offset = Page.readUnsignedShort(a, a.length - 2 * (lastkey + 1));
            int end = Page.readUnsignedShort(a, a.length - 2 * (lastkey + 2));
            int keylen = Page.readUnsignedShort(a, offset);
            return new BtreeNodeIterator(index, lastpage, offset + SIZE_KEYLEN
                    + keylen, end, indexOptions);
        }
    }

    /**
     * Bulk loader that appends each entry to the current last leaf page, so entries are stored in
     * the order given. A key equal to the page's last key gets its value added to that key's run.
     */
    private final class BtreeCreator extends BtreeIndexCreator {
        private final int valueSize;
        private final boolean unique;

        BtreeCreator(IndexCreatorCache cache, int valueSize, boolean unique) {
            super(cache, BtreeIndex.this);
            this.valueSize = valueSize;
            this.unique = unique;
        }

        @Override
        byte[] createSearchKey(Object key, long value, int position,
                int textLength) {
            // Builds search keys with the size check turned on.
            return getIndex().createSearchKey(key, value, position, textLength,
                    valueSize, true);
        }

        @Override
        SplitInfo addKeyToLeafPage(Page page, byte[] data, int offset,
                int keylen) {
            // Each call adds exactly one value, whichever branch stores it.
            this.numberOfNodes++;

            // keylen covers the key bytes, the extra byte and the value, and kl is the key bytes
            // alone; keylen 20 with valueSize 11 gives kl 8.
            int kl = keylen - valueSize - 1;
            byte[] a = page.getDataReadWrite();

            /* The key is added to the last leaf page */
            int nkeys = Page.readUnsignedShort(a, 27);
            int freeend = a.length - 2 * (nkeys + 1);
            int freespace = Page.readUnsignedShort(a, freeend);

            boolean equalkey;

            if (nkeys == 0) {
                equalkey = false; // No keys
            } else {
                int lastkeyoffset = Page.readUnsignedShort(a, a.length - 2 * nkeys);
                int lastkeylen = Page.readUnsignedShort(a, lastkeyoffset);
                int cmp = IndexBase.compareKeys(a, lastkeyoffset + SIZE_KEYLEN,
                        lastkeylen, data, offset, kl);
                equalkey = cmp == 0;
            }

            if (equalkey) {
                if (unique) {
                    BtreeIndex.this.throwDuplicateKeyException(data, offset, kl);
                }
                // The last key's values end at the used-data end, so a new value is appended at
                // freespace and the end entry is moved. Without room, the key is repeated on a new
                // page below, and no new key is counted.
                if (valueSize <= freeend - freespace) {
                    /* add the value to existing key */
                    System.arraycopy(data, offset + keylen - valueSize, a,
                            freespace, valueSize);
                    Page.writeShort(a, freeend, freespace + valueSize);
                    return null;
                }
            } else {
                // The key is counted before the space check, so it counts once whether it lands
                // here or on a new page.
                this.numberOfKeys++;

                // Needs the record (kl + 2 + valueSize bytes) plus 2 bytes for one more offset
                // entry.
                if (keylen - 1 + SIZE_KEYLEN + 2 <= freeend - freespace) {
                    /* add new key and value to existing page */
                    Page.writeShort(a, freespace, kl);
                    freespace += 2;
                    System.arraycopy(data, offset, a, freespace, kl);
                    freespace += kl;
                    System.arraycopy(data, offset + kl + 1, a, freespace,
                            valueSize);
                    freespace += valueSize;
                    // Entry nkeys already holds the old used-data end, which is the new key's
                    // start; entry nkeys + 1 gets the new end.
                    Page.writeShort(a, freeend - 2, freespace);
                    Page.writeShort(a, 27, nkeys + 1);
                    return null;
                }
            }

            /* Allocate new leaf page */
            Page newpage = BtreeIndex.this.linkNewPage(page);
            a = newpage.getDataReadWrite();
            int o = 43;
            Page.writeShort(a, a.length - 2, o);
            /* write new key and value */
            Page.writeShort(a, o, kl);
            o += 2;
            System.arraycopy(data, offset, a, o, kl);
            o += kl;
            System.arraycopy(data, offset + kl + 1, a, o, valueSize);
            o += valueSize;
            Page.writeShort(a, a.length - 4, o);
            Page.writeShort(a, 27, 1);
            return BtreeIndex.this.createSplitInfo(page, newpage);
        }

    }

    /**
     * Options come from the containing index, or 0 when there is none.
     */
    private int getOptions() {
        MinetraIndexBase containingIndex = getContainingIndex();
        return (containingIndex == null) ? 0
				: containingIndex.getOptions();
    }
}
