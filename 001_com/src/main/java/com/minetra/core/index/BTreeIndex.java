/*
 * Stores a B-tree index on fixed-size pages and supports inserting, removing and scanning keys and
 * their values. Each leaf page holds keys from offset 43 upward, and each key is a 2-byte length,
 * the key bytes, then a sorted run of fixed-size values. A table of 2-byte offsets grows down from
 * the page end: entry i holds the start of key i, and entry nkeys holds the start of free space. A
 * key whose values overflow a page is repeated as the last key of one page and the first key of
 * the next. Insert, remove and the key-count statistics all detect these repeated keys, and both
 * iterators follow them across pages. Every mutating entry point bumps a generation counter, and
 * iterators compare against it to detect changes made under them.
 */
package com.minetra.core.index;

import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Leaf-level B-tree whose values are packed per key; offset 27 of a page is read as its key count,
 * 29 and 36 as the previous and next page numbers (0 meaning none), and 43 as the first key.
 */
public final class BTreeIndex extends IndexNodeBase {

    BTreeIndex(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Convenience factory for an index whose values carry neither a position nor a text length,
     * giving 8-byte values.
     */
    static BTreeIndex create(SegmentBase containingSegment, int keytype) {
        // TODO: add parameter "unique"?
        return create(containingSegment, keytype, false, false);
    }

    /**
     * Value width is 8 bytes, plus 2 with a position and plus 1 with a text length, so a value
     * with both takes 8 + 2 + 1 = 11 bytes; the node is created with depth 0 and no root yet.
     */
    static BTreeIndex create(SegmentBase containingSegment, int keytype, boolean hasPosition, boolean hasTextLength) {
        int valueSize = 8;
        if (hasPosition) {
            valueSize += 2;
        }
        if (hasTextLength) {
            valueSize++;
        }
        return createNode(containingSegment, false, 0, keytype, valueSize);
    }

    /**
     * A count of -1 is left untouched, so counters that read -1 are never adjusted; otherwise the
     * delta is applied and the result must stay non-negative.
     */
    @Override
    void adjustNumberOfIndexedNodes(int delta) {
        long nodes = getNumberOfIndexedNodes();
        if (nodes != -1) {
            long newnodes = nodes + delta;
            assert newnodes >= 0L;
            setNumberOfIndexedNodes(newnodes);
        }
    }

    @Override
    void adjustNumberOfKeys(int delta) {
        long keyCount = getNumberOfKeys();
        if (keyCount != -1) {
            long newkeycount = keyCount + delta;
            assert newkeycount >= 0L;
            setNumberOfKeys(newkeycount);
        }
    }

    @Override
    void adjustNumberOfPages(int delta) {
        long nodecount = getNumberOfNodes();
        if (nodecount != -1) {
            long newnodecount = nodecount + delta;
            assert newnodecount >= 0L;
            setNumberOfPages(newnodecount);
        }
    }

    /**
     * Called before each structural change; bumping the generation makes every ForwardIterator and
     * RangeIterator created earlier throw ConcurrentModificationException on its next check.
     */
    @Override
    void checkWritable() {
        setGeneration(getGeneration() + 1);
    }

    /**
     * Builds the separator pushed to the parent after a split, using the shortest prefix of the
     * new page's first key that still sorts above the old page's last key.
     */
    private SplitInfo computeSplitInfo(Page oldpage, Page newpage) {
        // Compute the "division key" between the old page and the new page.
        // It is specified by the index of the first key in the new page,
        // and the number of leading bytes of the key needed to differentiate
        // from the last key in the old page.
        byte[] olda = oldpage.getDataReadOnly();
        byte[] newa = newpage.getDataReadOnly();

        int oldnkeys = Page.readUnsignedShort(olda, 27);
        // Offset table entry nkeys-1, located at length - 2*nkeys, is the start of the last key
        // left on the old page.
        int oldkeystart = Page.readUnsignedShort(olda, olda.length - (2 * oldnkeys));

        int newkeystart = 43; // first key in new page
        int oldkeylength = Page.readUnsignedShort(olda, oldkeystart);
        int newkeylength = Page.readUnsignedShort(newa, newkeystart);

        oldkeystart += 2;
        newkeystart += 2;
        int i = 0;
        // Counts the common leading bytes; for example, an old last key "abc" and a new first key
        // "abd" stop at i = 2, so the separator is the first 3 bytes "abd".
        while ((i < oldkeylength) && (olda[oldkeystart + i] == newa[newkeystart + i])) {
            i++;
        }
        SplitInfo splitInfo;
        // When the common prefix is shorter than the new key, i+1 bytes of the new key are already
        // distinct from the old page's last key and are used in place.
        if (i < newkeylength) {
            splitInfo = new SplitInfo(newa, newkeystart, i + 1);
        } else {
            // Append the first record in the new page to the split key
            int valueSize = getValuesize();
            // Both pages hold the same key, so values must tell the pages apart: oldvaluestart is
            // the last value on the old page, which ends where free space begins (entry nkeys),
            // and newvaluestart is the first value on the new page.
            int oldvaluestart = Page.readUnsignedShort(olda, olda.length - (2 * (oldnkeys + 1))) - valueSize;
            int newvaluestart = newkeystart + newkeylength;
            i = 0;
            while (olda[oldvaluestart + i] == newa[newvaluestart + i]) {
                i++;
            }
            ++i;
            // The separator follows the search-key layout of key bytes, one gap byte, then value
            // bytes; the value prefix is kept up to and including the first differing byte.
            byte[] splitKey = new byte[1 + newkeylength + i];
            System.arraycopy(newa, newkeystart, splitKey, 0, newkeylength);
            System
                    .arraycopy(newa, newvaluestart, splitKey, 1 + newkeylength, i);
            splitInfo = new SplitInfo(splitKey, 0, 1 + newkeylength + i);
        }
        splitInfo.pageNumber = newpage.getPageNumber();
        return splitInfo;
    }

    /**
     * The search key holds key bytes, one extra byte, then valueSize value bytes; the page entry
     * drops that extra byte, so it takes 2 + key.length - 1 bytes.
     */
    private static void writeKey(byte[] key, byte[] dest, int offset, int valueSize) {
        // write length of key - value
        int keylen = key.length - valueSize - 1;
        Page.writeShort(dest, offset, keylen);

        // copy the key itself
        System.arraycopy(key, 0, dest, offset + 2, keylen);

        // copy the value
        System.arraycopy(key, key.length - valueSize, dest, offset + 2 + keylen, valueSize);
    }

    /**
     * Splits a full leaf while inserting a new key at index k. Keys k onward move to a fresh page,
     * and the new key goes either at the end of the old page or at the front of the new one. The
     * SplitInfo describing the new page is returned.
     */
    private SplitInfo insertKeyWithSplit(Page page, int k, byte[] key, int valueSize) {
        // Create a new page
        Page newPage = splitPage(page);

        byte[] olda = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(olda, 27);
        int freespace = Page.readUnsignedShort(olda, olda.length - (2 * (nkeys + 1)));
        int start = Page.readUnsignedShort(olda, olda.length - (2 * (k + 1)));

        byte[] newa = newPage.getDataReadWrite();
        // Tests whether, after truncating the old page to keys 0..k-1, the new entry still ends
        // before its offset table, which would then need k+2 slots (k+1 keys plus the free
        // pointer).
        if (start + 2 + key.length - 1 <= (olda.length - (2 * (k + 2)))) {
            // Copy the tail section of olda to newa
            System.arraycopy(olda, start, newa, 43, freespace - start);
            // The moved bytes shift by 43 - start, so the old page's offset entries from k onward
            // are copied to the new page with that adjustment.
            copyChildOffsets(olda, 1, nkeys - k + 1, newa, k, 43 - start);
            Page.writeShort(newa, 27, nkeys - k);

            // Insert the key in olda
            olda = page.getDataReadWrite();
            writeKey(key, olda, start, valueSize);
            // Slot k+1 becomes the new free-space pointer, just past the inserted entry.
            Page.writeShort(olda, olda.length - (2 * (k + 2)), start + key.length - 1 + 2);
            Page.writeShort(olda, 27, k + 1);
        } else {
            // Copy the new key-value to newa
            writeKey(key, newa, 43, valueSize);
            // The new key occupies 2 + (key.length - 1) bytes from offset 43, and the moved tail
            // begins right after it.
            int newstart = 43 + key.length - 1 + 2;

            // Copy the tail section of olda to newa
            System.arraycopy(olda, start, newa, newstart, freespace - start);
            // Slot 0 of the new page points at the inserted key; the moved old entries follow from
            // slot 1, shifted by newstart - start.
            Page.writeShort(newa, newa.length - 2, 43);
            copyChildOffsets(olda, 2, nkeys - k + 2, newa, k - 1, newstart - start);
            Page.writeShort(newa, 27, nkeys - k + 1);

            // Set correct number of keys in olda
            olda = page.getDataReadWrite();
            // The old page keeps only keys 0..k-1; the bytes after them are now outside any key
            // and count as free.
            Page.writeShort(olda, 27, k);
        }
        return computeSplitInfo(page, newPage);
    }

    /**
     * Splits a full leaf while adding a value to existing key k at value slot n. splitoffset is
     * the byte position where the new value belongs. The key is duplicated onto the new page when
     * its value run is divided between pages.
     */
    private SplitInfo insertNodeWithSplit(Page page, int k, int n, byte[] key, int valueSize) {
        // Create a new page
        Page newPage = splitPage(page);

        byte[] olda = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(olda, 27);
        int freespace = Page.readUnsignedShort(olda, olda.length - (2 * (nkeys + 1)));
        int start = Page.readUnsignedShort(olda, olda.length - (2 * (k + 1)));
        int end = Page.readUnsignedShort(olda, olda.length - (2 * (k + 2)));
        int keylen = Page.readUnsignedShort(olda, start);
        int nodeoffset = start + 2 + keylen;
        int splitoffset = nodeoffset + (valueSize * n);

        byte[] newa = newPage.getDataReadWrite();
        // With a single key, the key header is copied to the same offset on the new page, and its
        // values are divided at splitoffset.
        if (nkeys == 1) { // this is the only key on the page
            // simply copy it
            System.arraycopy(olda, start, newa, start, keylen + 2);
            Page.writeShort(newa, newa.length - 2, start);
            Page.writeShort(newa, 27, 1);

            // and splice in the new value
            if (splitoffset == end) {
                // the page split is located just behind the key
                System.arraycopy(key, key.length - valueSize, newa, nodeoffset, valueSize);
                // The new value is the largest, so it alone becomes the new page's value run, and
                // the old page keeps all the existing values.
                Page.writeShort(newa, newa.length - 4, nodeoffset + valueSize);
            } else { // somewhere in the middle of the value area
                // Values after splitoffset move to the new page. The new value is then written at
                // splitoffset on the old page, which ends the old run.
                System.arraycopy(olda, splitoffset, newa, nodeoffset, end - splitoffset);
                Page.writeShort(newa, newa.length - 4, nodeoffset + end - splitoffset);

                // Now rebuild olda
                olda = page.getDataReadWrite();
                System.arraycopy(key, key.length - valueSize, olda, splitoffset, valueSize);
                Page.writeShort(olda, olda.length - 4, splitoffset + valueSize);
            }
        } else {
            // When k is the last key, the whole key with all its values moves to the new page, and
            // the new value is spliced in at the split point during the copy.
            if (k == (nkeys - 1)) { // the last key on the page moves to the new page
                // copy the part up to the split
                System.arraycopy(olda, start, newa, 43, splitoffset - start);

                // splice in the new value
                System.arraycopy(key, key.length - valueSize, newa, 43 + (splitoffset - start), valueSize);

                // copy the last part
                System.arraycopy(olda, splitoffset, newa, 43 + (splitoffset - start) + valueSize, freespace
                        - splitoffset);
                Page.writeShort(newa, newa.length - 2, 43);
                // The free pointer equals 43 plus the moved byte count (freespace - start) plus
                // the one added value.
                Page.writeShort(newa, newa.length - 4, 43 + (freespace - start) + valueSize);
                Page.writeShort(newa, 27, 1);

                // fix up olda
                olda = page.getDataReadWrite();
                Page.writeShort(olda, 27, k);
            } else { // the keys after the k-th key move to the new page
                // copy the part after the split to newa
                System.arraycopy(olda, end, newa, 43, freespace - end);
                // When k is not the last key, keys k+1 onward move to the new page and key k
                // stays, so the new value fits in the space they freed on the old page.
                copyChildOffsets(olda, 1, nkeys - k, newa, k + 1, 43 - end);
                Page.writeShort(newa, 27, nkeys - k - 1);

                // splice in new value in olda
                olda = page.getDataReadWrite();
                // Shifts the values from splitoffset up to the end of key k by one value width to
                // open a gap for the new value; the free pointer at slot k+1 then becomes end +
                // valueSize.
                System.arraycopy(olda, splitoffset, olda, splitoffset + valueSize, end - splitoffset);
                System.arraycopy(key, key.length - valueSize, olda, splitoffset, valueSize);
                Page.writeShort(olda, olda.length - (2 * (k + 2)), end + valueSize);
                Page.writeShort(olda, 27, k + 1);
            }
        }
        return computeSplitInfo(page, newPage);
    }

    /**
     * The stored key length excludes the trailing valueSize value bytes and the one byte before
     * them.
     */
    @Override
    SearchKey createSearchKey2(Object keyList, long value, int position, int textLength, boolean checkSize) {
        int valuesize = getValuesize();
        byte[] key = createSearchKey(keyList, value, position, textLength, valuesize, checkSize);
        return new SearchKey(key, key.length - valuesize - 1, value, position, textLength);
    }

    @Override
    SplitInfo insertIntoLeaf(Page page, SearchKey searchKey, boolean unique) {
        /*
         * Insert the key at the correct location in the leaf page. The search
         * key consists of the actual key as specified, concatenated with the
         * value as the final bytesize bytes of the key.
         *
         * Return a SplitInfo object if the page was split.
         */
        byte[] key = searchKey.key;
        int valueSize = getValuesize();
        byte[] bytes = page.getDataReadOnly();

        // freeend is where the offset table begins (slot nkeys, which holds the free pointer), so
        // freeend - freespace is the number of unused bytes in the middle of the page.
        int nkeys = Page.readUnsignedShort(bytes, 27);
        int freeend = bytes.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort(bytes, freeend);

        int low = 0;
        int high = nkeys - 1;
        while (true) {
            if (high < low) {
                // A new distinct key is counted unless it merely continues a key already present:
                // at index 0 it may equal the previous page's last key, and at index nkeys the
                // next page's first key.
                if (low != 0 || !matchesPrevPage(bytes, key, valueSize)) {
                    if (low == nkeys && matchesNextPage(bytes, key, valueSize)) {
                        // the key already occurs on the next page
                    } else {
                        incrementNumberOfKeys();
                    }
                }
                // The value counter is bumped for every inserted key-value pair, before any split
                // is done.
                incrementNumberOfPages();
                // Needs room for the entry itself (2 + key.length - 1 bytes) plus one more 2-byte
                // offset slot.
                if (key.length - 1 + 2 + 2 > freeend - freespace) {
                    return insertKeyWithSplit(page, low, key, valueSize);
                }
                bytes = page.getDataReadWrite();
                // low is the insertion index, and its slot currently points at the key the new one
                // will precede, or at free space when low == nkeys.
                int start = Page.readUnsignedShort(bytes, bytes.length - (2 * (low + 1)));

                // Make space in the keys part for this key
                int movelen = key.length - 1 + 2;

                // shift some bytes to the right
                System.arraycopy(bytes, start, bytes, start + movelen, freespace - start);

                // Write the key section
                writeKey(key, bytes, start, valueSize);

                // Slots low+1..nkeys+1 take the old slots low..nkeys plus movelen; for example,
                // nkeys = 2 and low = 1 rewrite slots 3 and 2, while slot 1 keeps pointing at the
                // new key.
                for (int i = nkeys + 1; i > low; i--) {
                    Page
                            .writeShort(bytes, bytes.length - (2 * (i + 1)), Page.readUnsignedShort(bytes, bytes.length - (2 * i))
                                    + movelen);
                }
                Page.writeShort(bytes, 27, nkeys + 1);
                return null;
            }
            int mid = (high + low) / 2;
            int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 1));
            int keylen = Page.readUnsignedShort(bytes, offset);
            int cmp = compareKeys(key, 0, searchKey.keyLength, bytes, offset + 2, keylen);

            if (cmp == 0) {
                // A node with this key value already exists.
                // The search key, however, consists of the key value,
                // plus the value. If it is not already present, add
                // the value to the node-part of this key value. If it
                // is already present, do nothing, as we want the search
                // keys consisting of the key value and an associated
                // value to be unique

                // First find the key value; compare only the final <valuesize>
                // bytes of the search key
                int nodeoffset = offset + 2 + keylen;
                // Key mid's values run from nodeoffset up to the start of key mid+1, so (end -
                // nodeoffset) / valueSize is the value count.
                int end = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 2));
                int l = 0;
                int h = (end - nodeoffset) / valueSize - 1;

                // The keys consisting of value + position are already
                // sorted. Again do a binary search.
                while (true) {
                    int m = (h + l) / 2;
                    int mo = nodeoffset + (valueSize * m);

                    // Compares only the trailing value bytes of the search key against the stored
                    // value at index m.
                    int cmp1 = compareKeys(key, key.length - valueSize, valueSize, bytes, mo, valueSize);
                    if (cmp1 == 0) {
                        // The same value for the same key already
                        // exists; nothing is inserted.
                        break;
                    }
                    if (cmp1 > 0) {
                        l = m + 1;
                    } else {
                        h = m - 1;
                    }
                    if (h < l) {
                        // The value was not found; add it to the values
                        // of this key.
                        if (unique) {
                            // this is a unique index, and the key already exists
                            throwKeyTooLarge(key, 0, key.length - valueSize - 1);
                        }
                        // From here on the value is added, so the value count is bumped once.
                        incrementNumberOfPages();
                        // Unlike a new key, an extra value needs no offset slot, only valueSize
                        // bytes.
                        if (freeend - freespace < valueSize) {
                            return insertNodeWithSplit(page, mid, l, key, valueSize);
                        }
                        bytes = page.getDataReadWrite();
                        nodeoffset += valueSize * l;
                        System.arraycopy(bytes, nodeoffset, bytes, nodeoffset + valueSize, freespace - nodeoffset);
                        System.arraycopy(key, key.length - valueSize, bytes, nodeoffset, valueSize);
                        // All keys after mid shift right by valueSize, so their slots and the free
                        // pointer (mid+2..nkeys+1) are moved by valueSize.
                        copyChildOffsets(bytes, mid + 2, nkeys + 1, bytes, 0, valueSize);
                        break;
                    }
                }
                return null;
            } else if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
    }

    /**
     * Returns false when the previous-page link at offset 29 is 0; otherwise compares the key part
     * of the search key with that page's last key.
     */
    private boolean matchesPrevPage(byte bytes[], byte key[], int valueSize) {
        // Check if the key is the same as the last key on the previous page
        long prev = Page.readLong(bytes, 29);
        if (prev == 0L) {
            return false;
        }
        byte[] preva = getSession().getPage(prev).getDataReadOnly();

        // There is a previous page; check if the last key on that
        // page equals the specified key
        int nkeys = Page.readUnsignedShort(preva, 27);
        int offset = Page.readUnsignedShort(preva, preva.length - 2 * nkeys);
        return keyMatchesAt(preva, offset, key, valueSize);
    }

    /**
     * Same check against the first key of the page linked at offset 36.
     */
    private boolean matchesNextPage(byte bytes[], byte key[], int valueSize) {
        // Check if the key is the same as the first key on the next page
        long next = Page.readLong(bytes, 36);
        if (next == 0L) {
            return false;
        }
        byte[] nexta = getSession().getPage(next).getDataReadOnly();

        // There is a next page; check if the first key on that
        // page equals the specified key
        int offset = 43;
        return keyMatchesAt(nexta, offset, key, valueSize);
    }

    /**
     * The search key length here excludes the value bytes and the byte before them, so only key
     * parts are compared.
     */
    private boolean keyMatchesAt(byte bytes[], int offset, byte key[], int valueSize) {
        // check if the key at offset equals the specified key (excluding the
        // value/position at the end of the specified key)
        int keylen = Page.readUnsignedShort(bytes, offset);
        int cmp = compareKeys(key, 0, key.length - valueSize - 1, bytes, offset + 2, keylen);
        return cmp == 0;
    }

    @Override
    boolean shouldRetry() {
        return false;
    }

    /**
     * Removes one key-value pair from a leaf and returns true only when the leaf held a single key
     * that was removed, so that the page was unlinked and the caller must release it.
     */
    @Override
    boolean removeFromLeaf(Page page, SearchKey searchKey) {
        byte[] key = searchKey.key;
        int valueSize = getValuesize();
        byte[] bytes = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(bytes, 27);

        int low = 0;
        int high = nkeys - 1;
        do {
            int mid = (high + low) / 2;
            int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 1));
            int keylen = Page.readUnsignedShort(bytes, offset);
            int cmp = compareKeys(key, 0, searchKey.keyLength, bytes, offset + 2, keylen);

            if (cmp == 0) {
                // A node with this key value exists.

                // First find the key value; compare only the final <valuesize>
                // bytes of the search key
                int nodeoffset = offset + 2 + keylen;
                int end = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 2));
                int freespace = Page.readUnsignedShort(bytes, bytes.length - 2 * (nkeys + 1));
                // A key with exactly one value disappears entirely, but only if that value
                // matches; otherwise nothing is removed.
                if (end - nodeoffset == valueSize) {
                    if (compareKeys(key, key.length - valueSize, valueSize, bytes, nodeoffset, valueSize) != 0) {
                        break;
                    }
                    // The distinct-key count drops only when no adjacent page still holds a copy
                    // of the key.
                    if ((mid == 0 && matchesPrevPage(bytes, key, valueSize))
                            || (mid == nkeys - 1 && matchesNextPage(bytes, key, valueSize))) {
                        // The key also occurs on an adjacent page
                    } else {
                        decrementNumberOfKeys();
                    }
                    decrementNumberOfPages();
                    // Removing the sole key empties the page, which is unlinked from its
                    // neighbours rather than compacted.
                    if (nkeys == 1) {
                        unlinkPage(bytes);
                        return true;
                    }
                    bytes = page.getDataReadWrite();
                    System.arraycopy(bytes, end, bytes, offset, freespace - end);
                    // Bytes after the removed entry move left by end - offset, and so do the slots
                    // of later keys and the free pointer; the slot count drops by one.
                    copyChildOffsets(bytes, mid + 2, nkeys, bytes, 1, offset - end);
                    Page.writeShort(bytes, 27, nkeys - 1);
                    break;
                }
                // The keys consisting of value + position are already
                // sorted. Do a binary search.
                int l = 0;
                // With several values, the matching value is located by binary search over the
                // sorted value run.
                int h = (end - nodeoffset) / valueSize - 1;
                while (true) {
                    int m = (h + l) / 2;
                    int mo = nodeoffset + (valueSize * m);

                    int cmp1 = compareKeys(key, key.length - valueSize, valueSize, bytes, mo, valueSize);
                    if (cmp1 == 0) {
                        // The keys consisting of value + position are equal;
                        // the entry can be deleted.
                        decrementNumberOfPages();
                        bytes = page.getDataReadWrite();
                        // Closes the gap left by the removed value, then shifts the following
                        // keys' slots and the free pointer by -valueSize.
                        System.arraycopy(bytes, mo + valueSize, bytes, mo, freespace - (mo + valueSize));
                        copyChildOffsets(bytes, mid + 2, nkeys + 1, bytes, 0, -valueSize);
                        break;
                    }
                    if (cmp1 > 0) {
                        l = m + 1;
                    } else {
                        h = m - 1;
                    }
                    if (h < l) {
                        // The key was not found
                        break;
                    }
                }
                break;
            } else if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        } while (high >= low);

        return false;
    }

    /**
     * Binary search that returns a boundary index, or -1 unless some probed key compared exactly
     * equal.
     */
    private static int findKeyPosition(Page page, byte[] key, boolean isPrefix, boolean higherThanKey) {
        // limit is 1 for the lower bound, so low stops at the first key not below the search key.
        // It is 0 for the upper bound of an exact key, so high stops at the last key not above it.
        // In prefix mode the upper bound uses -1, so a comparison of -1 also counts as "at or
        // before".
        int limit = higherThanKey ? isPrefix ? -1 : 0 : 1;

        byte bytes[] = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(bytes, 27);

        int low = 0;
        int high = nkeys - 1;
        boolean found = false;
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 1));
            int keylen = Page.readUnsignedShort(bytes, offset);
            int cmp = compareKeys(key, bytes, offset + 2, keylen);
            found = cmp == 0 || found;
            if (cmp >= limit) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // For the upper bound the answer is high, the last index that kept moving right; for the
        // lower bound it is low.
        return found ? higherThanKey ? high : low : -1;
    }

    /**
     * Deletes keys lower..upper from a leaf, meaning the single matching key or every key with the
     * prefix, and returns true when the whole page goes.
     */
    private boolean removeRange(Page page, byte[] key, boolean isPrefix) {
        int lower = findKeyPosition(page, key, isPrefix, false);
        if (lower == -1) {
            // the key does not occur on this page
            return false;
        }
        int upper = isPrefix ? findKeyPosition(page, key, isPrefix, true) : lower;
        // Example: with nkeys = 5, lower = 1 and upper = 2, two keys are removed, bytes from the
        // start of key 3 move down to the start of key 1, and three keys remain.
        int keysremoved = upper - lower + 1;

        byte[] bytes = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(bytes, 27);
        // A range covering every key unlinks the page, and the caller releases it and drops its
        // parent entry.
        if (lower == 0 && upper == nkeys - 1) {
            // This page can be unlinked
            unlinkPage(bytes);
            return true;
        }
        int start = Page.readUnsignedShort(bytes, bytes.length - 2 * (lower + 1));
        int end = Page.readUnsignedShort(bytes, bytes.length - 2 * (upper + 2));
        int freespace = Page.readUnsignedShort(bytes, bytes.length - 2 * (nkeys + 1));
        bytes = page.getDataReadWrite();
        System.arraycopy(bytes, end, bytes, start, freespace - end);
        int newnkeys = nkeys - keysremoved;
        // Slots from lower onward are taken from keysremoved entries later, shifted by start -
        // end, up to and including the new free pointer.
        copyChildOffsets(bytes, lower + 2, newnkeys + 1, bytes, keysremoved, start - end);
        Page.writeShort(bytes, 27, newnkeys);
        return false;
    }

    /**
     * Descends from the given level to the leaves, visiting every child whose range may hold the
     * key, and returns true when this page has become empty.
     */
    private boolean removeRecursive(Page page, int level, byte[] key, boolean isPrefix) {
        if (level == 1) {
            return removeRange(page, key, isPrefix);
        }
        // findChildIndex with 0 and -1 bounds the children whose key range may contain the key.
        int lower = findChildIndex(page, key, 0);
        int upper = findChildIndex(page, key, -1);

        // Children are visited from upper down to lower, so removing entry k leaves the indices of
        // the children still to visit unchanged.
        for (int k = upper; k >= lower; k--) {
            long pageNumber = getChildPage(page.getDataReadOnly(), k);
            Page child = getSession().getPage(pageNumber);
            boolean release = removeRecursive(child, level - 1, key, isPrefix);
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

    private void removeKeys(Object key, boolean isPrefix) {
        // Bumps the generation before any page is touched, so open iterators fail rather than read
        // pages being rewritten.
        checkWritable();
        int depth = getDepth();
        // Depth 0 means the tree has no root page, so there is nothing to remove.
        if (depth == 0) {
            return;
        }
        byte[] searchKey = packKey(key);
        // A true result means every leaf under the root emptied, so the root itself is deleted.
        boolean release = removeRecursive(getSession().getPage(getRootPage()), depth, searchKey, isPrefix);
        if (release) {
            // the root page has become empty
            deleteRootPage();
        }
    }

    void removeKey(Object key) {
        removeKeys(key, false);
    }

    void removeKeysWithPrefix(Object key) {
        removeKeys(key, true);
    }

    /**
     * Returns an iterator over the values stored for the exact key on this leaf, ranging from the
     * first value byte to the start of the next key.
     */
    @Override
    SegmentFileRef getLeafValues(Page page, byte[] searchKey) {
        byte[] bytes = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(bytes, 27);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 1));
            int keylen = Page.readUnsignedShort(bytes, offset);
            offset += 2;
            int cmp = compareKeys(searchKey, bytes, offset, keylen);
            if (cmp == 0) {
                return new ForwardIterator(this, page, offset + keylen, Page.readUnsignedShort(bytes, bytes.length
                        - 2 * (mid + 2)), getOptions());
            }
            if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // The key is not on the current page, but it may be the first key
        // of the next page if it is greater than all keys on this page.
        if (low == nkeys) {
            // A key past every key on this page may start the next page, for example when its
            // values were split across pages.
            long nextpagenumber = Page.readLong(bytes, 36);
            if (nextpagenumber != 0L) {
                Page nextpage = getSession().getPage(nextpagenumber);
                byte nexta[] = nextpage.getDataReadOnly();
                int nextkeyoffset = 43;
                int nextkeylength = Page.readUnsignedShort(nexta, nextkeyoffset);
                if (compareKeys(searchKey, nexta, nextkeyoffset + 2, nextkeylength) == 0) {
                    // Offset table slot 1 of the next page, at nexta.length - 4, is the end of its
                    // first key's values.
                    return new ForwardIterator(this, nextpage, nextkeyoffset + 2 + nextkeylength, Page
                            .readShort(nexta, nexta.length - 4), getOptions());
                }
            }
        }
        // The key is neither on this page nor at the head of the next one.
        return EmptyIndexes.EMPTY_POSITIONS;
    }

    /**
     * Starts an unbounded scan at the first or last key, with only the end key limiting it.
     */
    @Override
    IndexCursor createKeysIterator(Page page, boolean descending, byte[] endSearchKey, boolean endIsPrefix, boolean endIsExclusive) {
        if (descending) {
            // Select the last key on the last page
            int nkeys = Page.readUnsignedShort(page.getDataReadOnly(), 27);
            // The anchor is placed one past the last key, so the first retreat lands on key
            // nkeys-1.
            return RangeIterator.fromLastPage(this, page, nkeys, endSearchKey, endIsPrefix, endIsExclusive, descending,
                    getOptions());
        }
        // Select the first key on the first page
        return RangeIterator.fromNextPage(this, page, 0, endSearchKey, endIsPrefix, endIsExclusive, descending, getOptions());
    }

    /**
     * Positions a RangeIterator for the search key on this leaf. An anchor set through
     * fromLastPage is a position already consumed, and the first step moves away from it. One set
     * through fromNextPage is returned first.
     */
    @Override
    IndexCursor createRangeIterator(Page page, boolean descending, int limit, byte[] searchKey, boolean startPrefix,
            boolean startExclusive, byte[] endSearchKey, boolean endPrefix, boolean endExclusive) {
        byte[] bytes = page.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(bytes, 27);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            int mid = (high + low) / 2;
            int offset = Page.readUnsignedShort(bytes, bytes.length - 2 * (mid + 1));
            int keylen = Page.readUnsignedShort(bytes, offset);
            int cmp = compareKeys(searchKey, bytes, offset + 2, keylen);
            // An exact, non-prefix match either starts at the key or, when the start is exclusive,
            // is treated as already returned so the next step skips it in either direction.
            if (cmp == 0 && !startPrefix) {
                if (startExclusive) {
                    return RangeIterator.fromLastPage(this, page, mid, endSearchKey, endPrefix, endExclusive, descending,
                            getOptions());
                } else {
                    return RangeIterator.fromNextPage(this, page, mid, endSearchKey, endPrefix, endExclusive, descending,
                            getOptions());
                }
            }
            if (cmp >= limit) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // Descending from anchor low yields low-1 (= high) first, the last key below the search
        // key.
        if (descending) {
            return RangeIterator.fromLastPage(this, page, low, endSearchKey, endPrefix, endExclusive, descending,
                    getOptions());
        } else if (low == nkeys) {
            // When every key here is below the start, anchoring at the last key makes the first
            // advance move on to the next page.
            return RangeIterator.fromLastPage(this, page, high, endSearchKey, endPrefix, endExclusive, descending,
                    getOptions());
        } else {
            return RangeIterator.fromNextPage(this, page, low, endSearchKey, endPrefix, endExclusive, descending,
                    getOptions());
        }
    }

    /**
     * Recomputes both counters by walking every leaf from the leftmost one along the next-page
     * links.
     */
    @Override
    void updateStatistics() {
        long numberOfKeys = 0L;
        long numberOfNodes = 0L;
        int depth = getDepth();
        if (depth != 0) {
            int valueSize = getValuesize();
            Session session = getSession();

            // Navigate from the root page to the left-most leaf
            Page page = session.getPage(getRootPage());
            // Follows child 0 down depth-1 levels to reach the leftmost leaf.
            for (int i = 1; i < depth; i++) {
                byte[] bytes = page.getDataReadOnly();
                long childPage = getChildPage(bytes, 0);
                page = session.getPage(childPage);
            }

            byte[] preva = null;
            while (true) {
                // Count the number of keys in this page
                byte[] bytes = page.getDataReadOnly();
                int nkeys = Page.readUnsignedShort(bytes, 27);
                // A key repeated from the previous page's end is counted only once.
                numberOfKeys += isSameKeyAcrossPages(preva, bytes) ? nkeys - 1 : nkeys;

                for (int i = 0; i < nkeys; i++) {
                    int offset = bytes.length - (2 * (i + 1));
                    int start = Page.readUnsignedShort(bytes, offset);
                    int keylen = Page.readUnsignedShort(bytes, start);
                    int nodestart = start + 2 + keylen;
                    int end = Page.readUnsignedShort(bytes, offset - 2);
                    // Each key adds its value count; for example, a 22-byte value run with 11-byte
                    // values adds 2.
                    numberOfNodes += (end - nodestart) / valueSize;
                }

                long next = Page.readLong(bytes, 36);
                if (next == 0L) {
                    break;
                }
                page = session.getPage(next);
                preva = bytes;
            }
        }
        setNumberOfKeys(numberOfKeys);
        setNumberOfPages(numberOfNodes);
    }

    /**
     * True when the last key of preva has the same length and bytes as the first key of nexta;
     * false when there is no previous page.
     */
    private static boolean isSameKeyAcrossPages(byte[] preva, byte[] nexta) {
        if (preva == null) {
            return false;
        }
        int prevNkeys = Page.readUnsignedShort(preva, 27);
        int prevStart = Page.readUnsignedShort(preva, preva.length - (2 * prevNkeys));
        int prevKeylen = Page.readUnsignedShort(preva, prevStart);
        // Offset 43 holds the first key's length, and its bytes start at 45.
        int nextKeylen = Page.readUnsignedShort(nexta, 43);
        if (prevKeylen != nextKeylen) {
            return false;
        }
        int cmp = compareKeys(preva, prevStart + 2, prevKeylen, nexta, 45, nextKeylen);
        return cmp == 0;
    }

    /**
     * Bulk loading needs an empty tree, with depth 0 and no root page.
     */
    @Override
    IndexBuilder getCreator(MemoryBudgetCache cache, boolean unique, boolean noLogging) {
        assert getDepth() == 0;

        return new KeyInserter(cache, getValuesize(), unique);
    }

    // TODO: implement "union" ForwardIterator?
    static class ForwardIterator extends BaseIndexIterator {
        /**
         * Walks the values of one key as byte offsets from offset to end within page, and page,
         * offset and end advance as values are consumed.
         */
        private final BTreeIndex index;
        private Page page;
        private int offset;
        private int end;
        /**
         * Generation snapshot taken at construction, compared on each hasNext.
         */
        private final int generation;
        private final int valueSize;

        ForwardIterator(BTreeIndex index, Page page, int offset, int end, int indexOptions) {
            this(null, index, page, offset, end, indexOptions);
        }

        private ForwardIterator(ForwardIterator iter) {
            this(iter, iter.index, iter.page, iter.offset, iter.end, iter.options);
        }

        /**
         * The first argument is passed to the superclass; the copy constructor uses it to start a
         * new iterator at the same position.
         */
        private ForwardIterator(ForwardIterator iter, BTreeIndex index, Page page, int offset, int end, int indexOptions) {
            super(iter, indexOptions);
            this.index = index;
            this.page = page;
            this.offset = offset;
            this.end = end;
            this.generation = index.getGeneration();
            this.valueSize = index.getValuesize();
        }

        private void checkGeneration() {
            if (index.getGeneration() != generation) {
                throw new ConcurrentModificationException();
            }
        }

        /**
         * When the current run is exhausted, the iterator moves on only if that run reached the
         * page's free space, meaning it belonged to the last key, and the next page starts with
         * the same key.
         */
        private boolean hasNext() {
            checkGeneration();
            if (this.offset < this.end) {
                return true;
            }
            byte[] bytes = this.page.getDataReadOnly();
            int nkeys = Page.readUnsignedShort(bytes, 27);
            int freespace = Page.readUnsignedShort(bytes, bytes.length - 2 * (nkeys + 1));
            // An end below free space means a later key follows on this page, so this key's values
            // are finished.
            if (this.end < freespace) {
                return false;
            }
            long nextpagenumber = Page.readLong(bytes, 36);
            if (nextpagenumber == 0L) {
                return false;
            }
            Page nextpage = this.index.getSession().getPage(nextpagenumber);
            byte[] nexta = nextpage.getDataReadOnly();
            int lastkeyoffset = Page.readUnsignedShort(bytes, bytes.length - (2 * nkeys));
            int nextkeyoffset = 43;
            int lastkeylength = Page.readUnsignedShort(bytes, lastkeyoffset);
            int nextkeylength = Page.readUnsignedShort(nexta, nextkeyoffset);
            if (lastkeylength != nextkeylength) {
                return false;
            }
            int cmp = IndexBase.compareKeys(bytes, lastkeyoffset + 2, lastkeylength, nexta, nextkeyoffset + 2, nextkeylength);
            if (cmp != 0) {
                return false;
            }
            // The iterator moves to the next page's copy of the key, and its values run up to
            // offset table slot 1.
            this.page = nextpage;
            this.offset = nextkeyoffset + 2 + nextkeylength;
            this.end = Page.readUnsignedShort(nexta, nexta.length - 4);
            return true;
        }

        /**
         * Each step hands the value at offset to setFirstTokenFlag, then moves past one value.
         */
        @Override
        public boolean advance() {
            if (!hasNext()) {
                return false;
            }
            byte[] bytes = this.page.getDataReadOnly();
            setFirstTokenFlag(bytes, this.offset, this.valueSize);
            this.offset += this.valueSize;
            return true;
        }

        /**
         * The new iterator copies the current page, offset and end, so it resumes from this
         * position independently.
         */
        @Override
        protected SegmentFileRef createValueIterator() {
            return new ForwardIterator(this);
        }

        /**
         * Like advance, but passes the current value to setLastTokenFlag instead.
         */
        public void skip() {
            if (!hasNext()) {
                return;
            }
            byte[] bytes = this.page.getDataReadOnly();
            setLastTokenFlag(bytes, this.offset, this.valueSize);
            this.offset += this.valueSize;
        }
    }

    /**
     * Options come from the containing index, or 0 when there is none.
     */
    private int getOptions() {
        AbstractIndex containingIndex = getContainingIndex();
        return containingIndex == null ? 0 : containingIndex.getOptions();
    }

    /**
     * Iterates keys in either direction with an optional end bound. lastPage and lastKey mark the
     * position last returned or the starting anchor. nextPage and nextKey hold a computed next
     * position, or null until hasNext computes it.
     */
    private static final class RangeIterator implements IndexCursor {
        private final BTreeIndex index;

        /**
         * Null with nextPage also null means the iterator is exhausted.
         */
        private Page lastPage;

        private int lastKey;

        /**
         * Non-null means the next key is already computed, and hasNext returns true without
         * moving.
         */
        private Page nextPage;

        private int nextKey;

        private final int generation;

        private final byte[] endSearchKey;

        /**
         * Derived in the constructor and used by isWithinEnd.
         */
        private final int limit;

        private final boolean descending;

        private final int options;

        private RangeIterator(BTreeIndex index, Page lastpage, int lastkey, Page nextpage, int nextkey, byte[] endSearchKey,
                boolean endIsPrefix, boolean endIsExclusive, boolean descending, int indexOptions) {
            this.index = index;
            this.lastPage = lastpage;
            this.lastKey = lastkey;
            this.nextPage = nextpage;
            this.nextKey = nextkey;
            this.generation = index.getGeneration();
            this.endSearchKey = endSearchKey;
            // Ascending inclusive gives limit 0 and exclusive gives 1, so the end key must compare
            // >= or > the next key. Descending inclusive gives 1 and exclusive gives 0, so it must
            // compare < 1 or < 0, meaning <= or <. A prefix end uses -1.
            this.limit = (endIsExclusive == descending) ? endIsPrefix ? -1 : 0 : 1;
            this.descending = descending;
            this.options = indexOptions;
        }

        /**
         * Anchors at a position treated as already returned, so hasNext steps away from it first.
         */
        static RangeIterator fromLastPage(BTreeIndex index, Page lastpage, int lastkey, byte[] endSearchKey,
                boolean endIsPrefix, boolean endIsExclusive, boolean descending, int indexOptions) {
            return new RangeIterator(index, lastpage, lastkey, null, 0, endSearchKey, endIsPrefix, endIsExclusive, descending,
                    indexOptions);
        }

        /**
         * Anchors at a position returned as the first key, provided it lies within the end bound.
         */
        static RangeIterator fromNextPage(BTreeIndex index, Page nextpage, int nextkey, byte[] endSearchKey,
                boolean endIsPrefix, boolean endIsExclusive, boolean descending, int indexOptions) {
            RangeIterator iterator = new RangeIterator(index, null, 0, nextpage, nextkey, endSearchKey, endIsPrefix,
                    endIsExclusive, descending, indexOptions);
            // Empties the iterator if the first key lies beyond the end key
            iterator.isWithinEnd();
            return iterator;
        }

        private void checkGeneration() {
            if (index.getGeneration() != generation) {
                throw new ConcurrentModificationException();
            }
        }

        /**
         * Checks the pending next key against the end bound and clears all positions when it falls
         * outside, so the iterator stays exhausted.
         */
        private boolean isWithinEnd() {
            if (this.endSearchKey == null) {
                return true;
            }
            byte nexta[] = this.nextPage.getDataReadOnly();
            int nextoffset = Page.readUnsignedShort(nexta, nexta.length - (2 * (this.nextKey + 1)));
            int nextkeylen = Page.readUnsignedShort(nexta, nextoffset);
            int cmp = IndexBase.compareKeys(this.endSearchKey, nexta, nextoffset + 2, nextkeylen);
            // Ascending requires cmp >= limit and descending requires cmp < limit; the equality
            // with descending selects the test.
            if ((cmp < this.limit) == this.descending) {
                return true;
            }
            // Force this iterator to be empty
            this.lastPage = null;
            this.lastKey = 0;
            this.nextPage = null;
            this.nextKey = 0;
            return false;
        }

        /**
         * Moves past the last returned key, following next-page links when the page runs out.
         */
        private boolean advanceToNextPage() {
            Page curpage = this.lastPage;
            int curkey = this.lastKey + 1;

            byte[] bytes = curpage.getDataReadOnly();
            // A next page whose first key repeats the last returned key continues that key's
            // values, so the key is skipped (curkey = 1). The loop repeats if that page holds only
            // that one key.
            while (curkey >= Page.readUnsignedShort(bytes, 27)) {
                long nextpagenumber = Page.readLong(bytes, 36);
                if (nextpagenumber == 0L) {
                    return false;
                }
                curpage = this.index.getSession().getPage(nextpagenumber);
                bytes = curpage.getDataReadOnly();
                byte[] lasta = this.lastPage.getDataReadOnly();
                int lastkeyoffset = Page.readUnsignedShort(lasta, lasta.length - (2 * (this.lastKey + 1)));
                int nextkeyoffset = 43;
                int lastkeylength = Page.readUnsignedShort(lasta, lastkeyoffset);
                int nextkeylength = Page.readUnsignedShort(bytes, nextkeyoffset);
                if (lastkeylength != nextkeylength) {
                    curkey = 0;
                    break;
                }
                int cmp = IndexBase.compareKeys(lasta, lastkeyoffset + 2, lastkeylength, bytes, nextkeyoffset + 2, nextkeylength);
                if (cmp != 0) {
                    curkey = 0;
                    break;
                }
                // The comparison always uses the last returned key on lastPage, so every page
                // holding only that key is passed over.
                curkey = 1;
            }
            this.nextPage = curpage;
            this.nextKey = curkey;
            return isWithinEnd();
        }

        /**
         * Steps back one key, crossing to the previous page when the last returned key was the
         * first on its page.
         */
        private boolean retreatToPrevPage() {
            if (this.lastKey == 0) {
                byte[] bytes = this.lastPage.getDataReadOnly();
                long nextpagenumber = Page.readLong(bytes, 29);
                if (nextpagenumber == 0L) {
                    return false;
                }
                this.nextPage = this.index.getSession().getPage(nextpagenumber);
                bytes = this.nextPage.getDataReadOnly();
                // The anchor used here is the last key of the previous page.
                this.nextKey = Page.readUnsignedShort(bytes, 27) - 1;
            } else {
                this.nextPage = this.lastPage;
                this.nextKey = this.lastKey - 1;
            }

            // Check if the current "nextKey" is the first on the page and the
            // preceding page has the same value for its last key
            while (this.nextKey == 0) {
                // While the pending key is first on its page, it moves back to an identical last
                // key on the previous page, so currentNode starts at the key's first copy and
                // ForwardIterator can follow all its values forward.
                byte nexta[] = this.nextPage.getDataReadOnly();
                long prevpagenumber = Page.readLong(nexta, 29);
                if (prevpagenumber == 0L) {
                    break;
                }
                Page prevpage = this.index.getSession().getPage(prevpagenumber);
                byte preva[] = prevpage.getDataReadOnly();
                int prevkey = Page.readUnsignedShort(preva, 27) - 1;
                int prevkeyoffset = Page.readUnsignedShort(preva, preva.length - (2 * (prevkey + 1)));
                int nextkeyoffset = 43;
                int prevkeylength = Page.readUnsignedShort(preva, prevkeyoffset);
                int nextkeylength = Page.readUnsignedShort(nexta, nextkeyoffset);
                if (prevkeylength != nextkeylength) {
                    break;
                }
                int cmp = IndexBase.compareKeys(preva, prevkeyoffset + 2, prevkeylength, nexta, nextkeyoffset + 2, nextkeylength);
                if (cmp != 0) {
                    break;
                }
                this.nextPage = prevpage;
                this.nextKey = prevkey;
            }
            return isWithinEnd();
        }

        /**
         * Computes the next position lazily; exhaustion is reached once both lastPage and nextPage
         * are null.
         */
        @Override
        public boolean hasNext() {
            checkGeneration();
            if (this.nextPage != null) {
                return true;
            }
            if (this.lastPage == null) {
                return false;
            }
            return descending ? retreatToPrevPage() : advanceToNextPage();
        }

        /**
         * Moves the computed position into lastPage and lastKey and clears nextPage, so the
         * following hasNext steps again.
         */
        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            this.lastPage = this.nextPage;
            this.lastKey = this.nextKey;
            this.nextPage = null;
            this.nextKey = 0;
            byte bytes[] = this.lastPage.getDataReadOnly();
            int offset = Page.readUnsignedShort(bytes, bytes.length - (2 * (this.lastKey + 1)));
            int keylen = Page.readUnsignedShort(bytes, offset);
            offset += 2;
            return this.index.unpackKey(bytes, offset, keylen);
        }

        /**
         * Returns the values of the last returned key, starting on the page where that key was
         * found and continuing onto later pages through ForwardIterator.
         */
        @Override
        public SegmentFileRef currentNode() {
            checkGeneration();
            if (this.lastPage == null) {
                throw new IllegalStateException();
            }
            byte bytes[] = this.lastPage.getDataReadOnly();
            int nkeys = Page.readUnsignedShort(bytes, 27);
            // Rejects an anchor past the last key, such as the one createKeysIterator sets for a
            // descending scan before the first next call.
            if (this.lastKey >= nkeys) {
                throw new IllegalStateException();
            }
            int offset = Page.readUnsignedShort(bytes, bytes.length - (2 * (this.lastKey + 1)));
            int end = Page.readUnsignedShort(bytes, bytes.length - (2 * (this.lastKey + 2)));
            int keylen = Page.readUnsignedShort(bytes, offset);
            return new ForwardIterator(this.index, this.lastPage, offset + 2 + keylen, end, this.options);
        }
    }

    /**
     * Bulk loader that appends keys in sorted order to the rightmost leaf and never shifts
     * existing entries.
     */
    private final class KeyInserter extends BulkLoader {
        private final int valueSize;
        private final boolean unique;

        KeyInserter(MemoryBudgetCache cache, int valueSize, boolean unique) {
            super(cache, BTreeIndex.this);
            this.valueSize = valueSize;
            this.unique = unique;
        }

        @Override
        byte[] makeSearchKey(Object key, long value, int position, int textLength) {
            // Builds search keys with the index's value width and with size checking enabled.
            return getIndexBase().createSearchKey(key, value, position, textLength, valueSize, true);
        }

        /**
         * Appends one search key from data at offset, whose length keylen covers the key, one
         * byte, and the value. The call returns null when the key fits, and otherwise the
         * SplitInfo for a new page holding only this key. pageCount rises on each call, and
         * keyCount2 only for a key that differs from the previous one.
         */
        @Override
        SplitInfo appendToLeaf(Page page, byte[] data, int offset, int keylen) {
            pageCount++;
            // kl is the bare key length, for example 20 - 11 - 1 = 8 for a 20-byte search key with
            // 11-byte values.
            int kl = keylen - valueSize - 1;
            byte[] leafBytes = page.getDataReadWrite();

            int nkeys = Page.readUnsignedShort(leafBytes, 27);
            int freeend = leafBytes.length - 2 * (nkeys + 1);
            int freespace = Page.readUnsignedShort(leafBytes, freeend);
            int minFreeNeeded;
            boolean equalkey;
            // A leaf with no keys has no previous key to match.
            if (nkeys == 0) {
                equalkey = false;
            } else {
                int lastkeyoffset = Page.readUnsignedShort(leafBytes, leafBytes.length - 2 * nkeys);
                int lastkeylen = Page.readUnsignedShort(leafBytes, lastkeyoffset);
                int cmp = IndexBase.compareKeys(leafBytes, lastkeyoffset + 2, lastkeylen, data, offset, kl);
                equalkey = cmp == 0;
            }
            // Input arrives sorted, so a repeated key can only equal the page's last key, whose
            // values end exactly at free space.
            if (equalkey) {
                // we are indexing the same key twice; check if that's allowed
                if (unique) {
                    BTreeIndex.this.throwKeyTooLarge(data, offset, kl);
                }
                // If the key occurs twice, we need to append a new value-token
                // (or value-position pair) to the current key
                minFreeNeeded = valueSize;
                // An extra value only moves the free pointer in slot nkeys by valueSize; no offset
                // slot is added.
                if (minFreeNeeded <= freeend - freespace) {
                    // copy the new value position after the others
                    System.arraycopy(data, offset + keylen - valueSize, leafBytes, freespace, valueSize);
                    Page.writeShort(leafBytes, freeend, freespace + valueSize);
                    return null;
                }
            } else {
                // if it is not the same key as the last of the page, append it;
                // if that fails, the page is split
                keyCount2++;
                // A new key needs a 2-byte length, kl + valueSize bytes (keylen - 1), and one more
                // 2-byte offset slot.
                minFreeNeeded = 2 + (keylen - 1) + 2;
                if (minFreeNeeded <= freeend - freespace) {
                    Page.writeShort(leafBytes, freespace, kl);
                    freespace += 2;

                    System.arraycopy(data, offset, leafBytes, freespace, kl);
                    freespace += kl;
                    System.arraycopy(data, offset + kl + 1, leafBytes, freespace, valueSize);
                    freespace += valueSize;
                    // The old free pointer slot now marks the start of the appended key, and slot
                    // nkeys+1 becomes the new free pointer.
                    Page.writeShort(leafBytes, freeend - 2, freespace);
                    Page.writeShort(leafBytes, 27, nkeys + 1);
                    return null;
                }
            }
            // When neither case fits, the key and its value open a new page, even if the key
            // repeats the old page's last key; computeSplitInfo then uses the values to separate
            // the pages.
            Page newpage = BTreeIndex.this.splitPage(page);

            leafBytes = newpage.getDataReadWrite();
            {
                int o = 43; // first key
                Page.writeShort(leafBytes, leafBytes.length - 2, o);
                Page.writeShort(leafBytes, o, kl);
                o += 2;
                System.arraycopy(data, offset, leafBytes, o, kl);
                o += kl;
                System.arraycopy(data, offset + kl + 1, leafBytes, o, valueSize);
                o += valueSize;
                Page.writeShort(leafBytes, leafBytes.length - 4, o);
                Page.writeShort(leafBytes, 27, 1);
            }
            return BTreeIndex.this.computeSplitInfo(page, newpage);
        }

    }
}
