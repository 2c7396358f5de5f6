/*
 * Stores index entries in b-tree leaf pages holding one key prefix, then sorted key suffixes, each
 * followed by its node values. The first value is packed as file number, local page id and slot,
 * and later ones as unsigned deltas, each optionally with a text length byte and delta-coded
 * positions. Bytes 27, 29 and 36 hold the key count and the previous and next leaf page numbers,
 * and the prefix starts at 43. Two-byte key offsets grow down from the page end and finish with
 * the free start. Inserts, removals and splits rewrite this layout; lookups and iterators read it,
 * follow page links where a key continues, and fail once the per-session generation changes.
 */
package com.minetra.core.index;

import com.minetra.error.MinetraException;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A b-tree index where the nodes in one leaf page have a common key prefix, and the node values are
 * packed.
 */
public final class CompressedBtreeIndex extends CompressedBtreeIndexStore implements FlagsIf {

    /**
     * Maps each index to its generation counter, with one map per session, created lazily by
     * incrementGeneration; a session with no map or no entry for this index reads generation 0.
     */
    private static final SessionLocal<Map<CompressedBtreeIndex, Byte>> GENERATIONS = SessionLocal
            .newSessionLocal();

    CompressedBtreeIndex(Page page, int slot) {
        super(page, slot);
    }

    // initialization methods

    static CompressedBtreeIndex createCompressedBtreeIndex(SegmentBase segment, int keytype,
            boolean hasPosition, boolean hasTextLength) {
        return createCompressedBtreeIndex(segment, false, 2, keytype, hasPosition, hasTextLength);
    }

    // Per-session counter that is incremented whenever a change to the b-tree invalidates
    // open iterators.
    @Override
    int getGeneration() {
        // The stored byte is returned sign-extended, so the increment that follows 127 reads back
        // as -128; iterators only compare values for inequality.
        Session session = getSession();
        Map<CompressedBtreeIndex, Byte> generations = GENERATIONS.get(session);
        if (generations != null) {
            Byte generation = generations.get(this);
            if (generation != null) {
                return (int) generation.byteValue();
            }
        }
        return 0;
    }

    @Override
    void incrementGeneration() {
        // The session's map is created on first use; an absent entry becomes 1 and a present one
        // the old byte plus one, wrapping from 127 to -128 and counting on upward from there.
        Session session = getSession();

        Map<CompressedBtreeIndex, Byte> generations = GENERATIONS.get(session);
        if (generations == null) {
            generations = new HashMap<CompressedBtreeIndex, Byte>();
            GENERATIONS.set(session, generations);
        }
        Byte generation = generations.get(this);
        if (generation == null) {
            generation = (byte) 1;
        } else {
            generation = (byte) (generation.byteValue() + 1);
        }
        generations.put(this, generation);
    }

    // implement superclass abstract methods

    @Override
    SearchKey createBtreeSearchKey(Object keyObject, long value, int position, int textLength,
            boolean checkSize) {
        // only the lower 31 bits of the position are stored
        position = position & 0x7fffffff;

        // The search key is laid out as the packed key bytes, a zero byte at keylen left by array
        // initialization, the value as 8 bytes at keylen+1 and the packed position from keylen+9.
        // SearchKey keeps keylen so later comparisons use only the key bytes. A 5-byte packed key
        // with a position that packs into 1 byte gives a 15-byte array.
        int keylen = packedKeyLengthOfList(keyObject);
        int poslen = packedIntLen(position);
        int total = keylen + 9 + poslen;
        // When done, checkKeySize sees the full length with value and position included.
        if (checkSize) {
            checkKeySize(total, keyObject);
        }
        byte[] key = new byte[total];
        packKeyOfList(key, 0, keyObject);
        Page.writeLong(key, keylen + 1, value);
        packInt(key, keylen + 9, position);
        int encodedTextLength;
        // Without text lengths the encoded value is 0, and PackedFirstValue, built with this
        // index's flags, then writes no text length byte.
        if (getHasTextLength()) {
            encodedTextLength = encodeTextLength(textLength);
        } else {
            encodedTextLength = 0;
        }
        return new SearchKey(key, keylen, value, position, encodedTextLength);
    }

    @Override
    SplitInfo addToLeaf(Page page, SearchKey key, boolean unique) {
        // Codes 1 and 2 each add a node, so the node count rises; only code 1 adds a key not yet
        // present on this page or a neighbouring one, so only it raises the key count. Codes 3 (a
        // new position in an existing node) and 4 (already present) leave both counts as they are.
        int result = tryAddToLeaf(page, key, unique);
        // On a full page nothing was written; splitPage moves part of the page to a new page and
        // its SplitInfo is returned, while the key itself is not added in this call.
        if (result == 0) {
            return splitPage(page);
        }
        if (result < 3) {
            incrementNumberOfNodes();
            if (result == 1) {
                incrementNumberOfKeys();
            }
        }
        return null;
    }

    /**
     * Tries to add the key to this leaf. Returns 1 if successful and creates a new key, 2 if
     * successful and added a node for a key that is already present, 3 if successful and added a
     * position to an existing node, 4 if successful but a node already exists, 0 if page did not
     * have enough space left for this node.
     */
    private int tryAddToLeaf(Page page, SearchKey key, boolean unique) {
        // Decisions are made on the read-only array and getDataReadWrite is taken just before the
        // first write, so every return of 0 happens before any byte of the page is changed.
        byte[] data = page.getDataReadOnly();

        // find out some info
        int prefixend = Page.readUnsignedShort(data, data.length - 2);
        // The prefix occupies bytes 43 up to the start of key 0, so its length follows from that
        // offset; an empty page has prefix end 43 and length 0, as the assertion below checks.
        int prefixlen = prefixend - 43;
        // the number of keys in this page
        int nkeys = Page.readUnsignedShort(data, 27);

        // On an empty page the whole key becomes the prefix and key 0 gets an empty suffix: a
        // packed 0 length, taken as one byte by the keystart++ step, followed by the packed first
        // value; the slot at length-4 then marks the free start. With a 10-byte key the prefix
        // spans 43 to 52, the length byte sits at 53 and the value packing starts at 54.
        if (nkeys == 0) {
            assert prefixlen == 0 : prefixlen;
            data = page.getDataReadWrite();
            int keystart = 43 + key.keylen;
            System.arraycopy(key.key, 0, data, 43, key.keylen);
            Page.writeShort(data, data.length - 2, keystart);
            packInt(data, keystart, 0);
            keystart++;
            PackedFirstValue packed = new PackedFirstValue(this, key);
            packed.pack(data, keystart);
            keystart += packed.length();
            Page.writeShort(data, data.length - 4, keystart);
            Page.writeShort(data, 27, 1);

            // A fresh page may receive a key whose nodes continue from a neighbouring page; the
            // key is then not new to the index, and code 2 keeps the key count unchanged.
            if (keyPresentInAdjacentPage(data, key)) {
                return 2;
            }
            return 1;
        }

        // see if the key is the same as the prefix, equal, less or greater than all other keys
        int prefixcmp = compareKeys(key.key, 0, key.keylen, data, 43, prefixlen);

        // A result of 0 or 1 is taken as the key starting with the whole page prefix, so only its
        // suffix has to be found among the stored suffixes.
        if (prefixcmp >= 0 && prefixcmp <= 1) {
            // OK, key has same prefix as all other keys, so try to add
            // first see if key is already present
            int low = 0;
            int high = nkeys - 1;
            // Binary search over the sorted suffixes; on a miss, low ends as the insertion index,
            // anywhere from 0 to nkeys.
            do {
                int mid = (high + low) >>> 1; // average, down round
                int offset = Page.readUnsignedShort(data, data.length - 2 * (mid + 1));
                int keylen = unpackInt(data, offset);
                int keyoffset = offset + packedIntLen(keylen);
                int cmp = compareKeys(key.key, prefixlen, key.keylen - prefixlen, data, keyoffset,
                        keylen);
                if (cmp == 0) {
                    // the key is already in the table
                    int end = Page.readUnsignedShort(data, data.length - 2 * (mid + 2));
                    // The node list of key mid runs from the end of its suffix to the start of the
                    // next key, read from the slot after mid's, which is the free-space slot when
                    // mid is the last key.
                    return addValueForOldKeyToLeaf(page, key, mid, keyoffset + keylen, end, unique);
                } else if (cmp > 0) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            } while (high >= low);
            // the key is not already in the table

            // Calculate free space left in the index
            int freeend = data.length - 2 * (nkeys + 1);
            // Free space lies between the end of the last key's data and the lowest offset slot;
            // the new key needs its encoded length plus 2 bytes for one more slot.
            int freespace = Page.readUnsignedShort(data, freeend);

            PackedFirstValue packed = new PackedFirstValue(this, key);

            int suffixlen = key.keylen - prefixlen;
            int suffixlenLength = packedIntLen(suffixlen);
            int keyValueLength = suffixlenLength + suffixlen + packed.length();
            if (freeend - freespace < keyValueLength + 2) {
                return 0;
            }

            data = page.getDataReadWrite();

            // make space for new key at right place
            int start = Page.readUnsignedShort(data, data.length - 2 * (low + 1));
            // Everything from the start of key low up to the free start moves up by
            // keyValueLength, opening a gap at the old start of key low.
            System.arraycopy(data, start, data, start + keyValueLength, freespace - start);

            // add new key at right offset
            for (int i = nkeys + 1; i > low; i--) {
                // Each slot from the free-space slot down to key low+1 takes the previous key's
                // old offset plus keyValueLength, moving the table one slot outward. Working from
                // the highest index down reads every old offset before it is overwritten, and key
                // low keeps offset start, where the new key goes. For nkeys 2 and low 1, the free
                // slot takes old end plus length, key 2 takes old key 1 plus length, and key 1
                // keeps start.
                Page.writeShort(data, data.length - 2 * (i + 1),
                    Page.readUnsignedShort(data, data.length - 2 * i) + keyValueLength);
            }

            packInt(data, start, suffixlen);
            start += suffixlenLength;
            System.arraycopy(key.key, prefixlen, data, start, suffixlen);
            start += suffixlen;
            // Pack it as first version
            packed.pack(data, start);

            // fix up number of keys
            Page.writeShort(data, 27, nkeys + 1);

            // Only a key placed at either end of the page can equal the last key of the previous
            // page or the first key of the next one, so only that neighbour is checked.
            if ((low == 0 && keyPresentInPrevPage(data, key))
                    || (low == nkeys && keyPresentInNextPage(data, key))) {
                return 2;
            }
            return 1;
        }

        // first see how much bigger we get and if we fit in this page
        int newprefixlen = 0;
        // Here the key does not start with the page prefix, so the prefix must shrink to the bytes
        // the two share. The scan relies on the key differing from the prefix within prefixlen
        // bytes, which the assertion on reduction states.
        while (key.key[newprefixlen] == data[43 + newprefixlen]) {
            newprefixlen++;
        }
        int reduction = prefixlen - newprefixlen;
        assert reduction > 0;

        // Calculate free space left in the index
        int freeend = data.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort(data, freeend);

        PackedFirstValue packed = new PackedFirstValue(this, key);

        int suffixlen = key.keylen - newprefixlen;
        int suffixlenLength = packedIntLen(suffixlen);
        int keyValueLength = suffixlenLength + suffixlen + packed.length();

        // Calculate extra space needed for key suffix lengths.
        int movelen = -reduction;
        // Every existing suffix grows by the reduction bytes dropped from the prefix, and its
        // packed length may take more bytes, while the prefix itself frees reduction bytes; hence
        // movelen starts at -reduction. With 3 keys, a reduction of 2 and no length growing a
        // byte, movelen is -2 + 3*2 = 4.
        for (int i = 0; i < nkeys; i++) {
            int offset = Page.readUnsignedShort(data, data.length - 2 * (i + 1));
            int oldsuffixlen = unpackInt(data, offset);
            int newsuffixlen = oldsuffixlen + reduction;
            movelen += packedIntLen(newsuffixlen) - packedIntLen(oldsuffixlen) + reduction;
        }
        assert movelen >= 0;
        if (freeend - freespace < movelen + keyValueLength + 2) {
            return 0;
        }

        data = page.getDataReadWrite();

        // latest offset where a copied keyvalue field can end
        int newfreespace = freespace + movelen;
        // Keys are rewritten from the last to the first. Each one's suffix and nodes move to their
        // new end, the dropped prefix bytes go in front, then the larger suffix length; moving
        // backward keeps data from being overwritten before it is copied.
        int moveend = newfreespace;
        // The free-space slot is set first, to the old free start plus movelen, because the loop
        // below rewrites only key slots.
        Page.writeShort(data, data.length - 2 * (nkeys + 1), moveend);

        // now, add old prefix to all key suffixes (and tune lengths)
        for (int i = nkeys; i > 0; i--) {
            // get info from old key
            int offset = Page.readUnsignedShort(data, data.length - 2 * i);
            int oldsuffixlen = unpackInt(data, offset);
            int oldsuffixlenLength = packedIntLen(oldsuffixlen);
            int keystart = offset + oldsuffixlenLength;
            // movelen makes sure to skip space not needed anymore
            int valuelen = moveend - movelen - keystart;
            // moveend - movelen is this key's old end, since movelen still holds the shift owed to
            // this key and all earlier ones; valuelen therefore covers the old suffix bytes and
            // node list without the length field.
            moveend -= valuelen;
            System.arraycopy(data, keystart, data, moveend, valuelen);
            moveend -= reduction;
            // The prefix bytes from newprefixlen to the old prefix end are copied in front of the
            // suffix; for the first key the source and target can overlap, which System.arraycopy
            // handles as if through a temporary copy.
            System.arraycopy(data, 43 + newprefixlen, data, moveend, reduction);
            // After this key is placed, movelen loses the reduction and the length growth counted
            // for it, so it again holds the shift owed to the keys before it.
            movelen -= reduction; // now info is no longer needed
            // write suffix len using new offset
            int newsuffixlen = oldsuffixlen + reduction;
            int newsuffixlenLength = packedIntLen(newsuffixlen);
            moveend -= newsuffixlenLength;
            packInt(data, moveend, newsuffixlen);
            movelen -= newsuffixlenLength - oldsuffixlenLength; // now info is no longer
                                                                // needed
            // set new offset
            Page.writeShort(data, data.length - 2 * i, moveend);
        }
        // With all keys moved, movelen is back to -reduction and key 0 starts at the new prefix
        // end; that start is also the prefix-end slot, so the prefix shrinks without a separate
        // write.
        assert movelen == -reduction;
        assert moveend == 43 + newprefixlen;
        nkeys++;

        int keystart;
        // A key below the whole page goes first: its data is placed at the new start of key 0 and
        // every slot moves one outward, as in the insertion above. A key above the whole page is
        // appended at the new free start; the old free-space slot already holds that offset, so
        // only the next slot is written, with the new end.
        if (prefixcmp < 0) {
            // add new key at begin
            keystart = Page.readUnsignedShort(data, data.length - 2);
            // make space for new key at right place
            System.arraycopy(data, keystart, data, keystart + keyValueLength, newfreespace
                    - keystart);
            // add new key at right offset
            for (int i = nkeys; i > 0; i--) {
                Page.writeShort(data, data.length - 2 * (i + 1),
                    Page.readUnsignedShort(data, data.length - 2 * i) + keyValueLength);
            }
        } else {
            // add new key at end
            keystart = newfreespace;
            Page.writeShort(data, data.length - 2 * (nkeys + 1), keystart + keyValueLength);
        }

        packInt(data, keystart, suffixlen);
        keystart += suffixlenLength;
        System.arraycopy(key.key, newprefixlen, data, keystart, suffixlen);
        keystart += suffixlen;
        // Pack it as first version
        packed.pack(data, keystart);

        // fix up number of keys
        Page.writeShort(data, 27, nkeys);

        // The new key is first or last on the page, so only the page on that side can hold the
        // same key.
        if ((prefixcmp < 0) ? keyPresentInPrevPage(data, key) : keyPresentInNextPage(data, key)) {
            return 2;
        }
        return 1;
    }

    /**
     * Adds key.value to the node list of the existing key mid, which spans offset to end; nodes
     * are kept in unsigned value order. Every size check happens before a byte is written, so a 0
     * result leaves the page as it was. With unique set, a first node whose value differs from
     * key.value raises the duplicate-key error.
     */
    private int addValueForOldKeyToLeaf(Page page, SearchKey key, int mid, int offset, int end,
            boolean unique) {
        final Flags flags = new Flags(this);
        byte[] data = page.getDataReadWrite();
        int nkeys = Page.readUnsignedShort(data, 27);

        // calculate free space left in the index
        int freeend = data.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort(data, freeend);
        // Free bytes between the end of the last key and the lowest offset slot; the key count
        // does not change here, so no slot is reserved.
        int available = freeend - freespace;

        UnpackedFirstValue unpacked = new UnpackedFirstValue(data, offset);
        long value = unpacked.value;
        int extra;
        if (unique && value != key.value) {
            throwDuplicateKeyException(key.key, 0, key.keylen);
        }
        // A value below the first node becomes the new first node, and the old first turns into a
        // delta from it. Only the old first's identifiers are replaced, so its text length and
        // positions stay right after the inserted delta. For an old first value 100 and a new 90,
        // the list becomes 90 with its own text length and position, then delta 10 and the old
        // node's remaining fields.
        if (valueLessThan(key.value, value)) {
            // add it in front of first node
            PackedFirstValue packed = new PackedFirstValue(flags, key);

            extra = packed.length() + packedLongLen(value - key.value) - unpacked.length;
            if (extra > available) {
                return 0;
            }
            // The gap shifts the old identifiers up by extra; the new packing plus delta is
            // exactly unpacked.length + extra bytes, so it overwrites that shifted copy and ends
            // where the old text length or positions now begin.
            insertSpaceIntoExistingKey(data, offset, extra, freespace, mid, nkeys);

            packed.pack(data, offset);
            packLong(data, offset + packed.length(), value - key.value);

            // the first is a new node
            return 2;
        }
        offset += unpacked.length;

        // The position is cut to 31 bits as in createBtreeSearchKey, and the raw form shifts it
        // left with bit 0 as the has-next flag, clear here because a new node holds this single
        // position.
        int posTail = key.position & 0x7fffffff;
        int rawpos = posTail << 1;

        // value is the absolute value of the node at offset; each step skips that node's text
        // length and positions, then reads the next delta.
        while (value != key.value) {
            offset = flags.skip(data, offset);
            if (offset == end) {
                // add it after last node
                extra = packedLongLen(key.value - value) + flags.skip(rawpos);
                if (extra > available) {
                    return 0;
                }
                insertSpaceIntoExistingKey(data, offset, extra, freespace, mid, nkeys);

                packLong(data, offset, key.value - value);
                offset += packedLongLen(key.value - value);
                if (flags.hasTextLength) {
                    Page.writeByte(data, offset, key.textLength);
                    offset++;
                }
                if (flags.hasPosition) {
                    packInt(data, offset, rawpos);
                }

                // the last is a new node
                return 2;
            }
            assert offset < end : offset;
            long diff = unpackLong(data, offset);
            long newNextValue = value + diff;
            // Inserting between two nodes splits the old delta in two: for values 100 and 120 and
            // a new 105, delta 20 is replaced by delta 5, the new node's fields and delta 15.
            if (valueLessThan(key.value, newNextValue)) {
                // add it between current and next node
                extra =
                        packedLongLen(key.value - value) + flags.skip(rawpos)
                                + packedLongLen(newNextValue - key.value) - packedLongLen(diff);
                if (extra > available) {
                    return 0;
                }
                insertSpaceIntoExistingKey(data, offset, extra, freespace, mid, nkeys);

                packLong(data, offset, key.value - value);
                offset += packedLongLen(key.value - value);
                if (flags.hasTextLength) {
                    Page.writeByte(data, offset, key.textLength);
                    offset++;
                }
                if (flags.hasPosition) {
                    packInt(data, offset, rawpos);
                    offset += packedIntLen(rawpos);
                }
                packLong(data, offset, newNextValue - key.value);

                // the middle is a new node
                return 2;
            }

            value = newNextValue;
            offset += packedLongLen(diff);
        }

        // the node is already in the table
        if (!flags.hasPosition) {
            // Without positions an equal value means the node is already stored, and nothing
            // changes.
            return 4;
        }

        // The stored text length of the matching node is skipped and kept as it is.
        if (flags.hasTextLength) {
            offset++;
        }
        int curPos = 0;
        int curRawpos;
        int hasNextBit;
        // Positions are rebuilt by summing raw deltas until posTail is reached, which means it is
        // already present, or passed.
        do {
            curRawpos = unpackInt(data, offset);
            int prevPos = curPos;
            curPos += (curRawpos >>> 1);
            if (curPos == posTail) {
                // the node is already in the table
                return 4;
            }
            hasNextBit = curRawpos & 1;
            // The new position is placed before the first larger one: that position's raw delta is
            // replaced by the gap from the previous position with has-next set, then the gap to
            // the larger one keeping its own has-next bit. Positions 3 and 10 are stored as raw 7
            // and 14; adding 7 replaces 14 by 9 and 6.
            if (curPos > posTail) {
                // add it in front of current position
                int rawPosDiff = ((posTail - prevPos) << 1) | 1;
                int nextPosDiff = ((curPos - posTail) << 1) | hasNextBit;
                int rawPosDiffLength = packedIntLen(rawPosDiff);
                extra = rawPosDiffLength + packedIntLen(nextPosDiff) - packedIntLen(curRawpos);
                if (extra > available) {
                    return 0;
                }
                insertSpaceIntoExistingKey(data, offset, extra, freespace, mid, nkeys);

                packInt(data, offset, rawPosDiff);
                offset += rawPosDiffLength;
                packInt(data, offset, nextPosDiff);

                // the node is new
                return 3;
            }
            offset += packedIntLen(curRawpos);
        } while (hasNextBit != 0);
        // add it after last position
        int rawPosDiff = ((posTail - curPos) << 1);
        // A position above all existing ones is appended with has-next clear and needs only its
        // own packed bytes.
        extra = packedIntLen(rawPosDiff);
        if (extra > available) {
            return 0;
        }
        // Setting bit 0 of the final byte of the former last raw position gives it has-next; the
        // gap opens at offset, so this byte does not move.
        data[offset - 1] |= 1; // hasNextBit
        insertSpaceIntoExistingKey(data, offset, extra, freespace, mid, nkeys);
        packInt(data, offset, rawPosDiff);

        // the node is new
        return 3;
    }

    /**
     * Opens extra bytes at offset by shifting the data up to the free start, then hands
     * copyOffsets the slots from the key after mid through the free-space slot together with the
     * byte shift extra, as those keys' data now lies behind the gap. Slots of key mid and earlier
     * stay, since their starts precede it.
     */
    private static void insertSpaceIntoExistingKey(byte[] data, int offset, int extra,
            int freespace, int mid, int nkeys) {
        // make space for inserted node
        System.arraycopy(data, offset, data, offset + extra, freespace - offset);
        copyOffsets(data, mid + 2, nkeys + 1, data, 0, extra);
    }

    /**
     * Steps over one node's raw positions; each carries a has-next flag in bit 0, so the loop
     * stops after the first with that bit clear and returns the offset just past it.
     */
    private static int skipPositions(byte[] data, int offset) {
        int rawpos;
        do {
            rawpos = unpackInt(data, offset);
            offset += packedIntLen(rawpos);
        } while ((rawpos & 1) != 0); // hasNextBit
        return offset;
    }

    /**
     * Moves the upper part of a full leaf to a page obtained from linkNewPage and returns a
     * SplitInfo with a separator key and that page's number. A page holding one key cannot be
     * divided between keys, so its node list is divided instead.
     */
    private SplitInfo splitPage(Page oldPage) {
        Page newPage = linkNewPage(oldPage);
        byte[] oldData = oldPage.getDataReadOnly();
        int nkeys = Page.readUnsignedShort(oldData, 27);
        // only one key, so split its node list
        if (nkeys == 1) {
            return splitPageWithSingleKey(oldPage, newPage);
        }

        // Find the key to split on
        int freeend = oldData.length - 2 * (nkeys + 1);
        int freespace = Page.readUnsignedShort(oldData, freeend);
        int prefixend = Page.readUnsignedShort(oldData, oldData.length - 2);
        // halfway is the middle of the used area between the prefix end and the free start,
        // rounded up.
        int halfway = (prefixend + freespace + 1) >>> 1; // round up
        int lastkeyOffset = Page.readUnsignedShort(oldData, oldData.length - 2 * nkeys);
        int distance = lastkeyOffset - halfway;
        int k; // resulting index of the lowest key of the two on same side
        // Searches downward from the last key for the key start nearest halfway; step k reads the
        // slot of key k-1, continues while that distance shrinks and stops once it does not. k
        // ends between 1 and nkeys-1, so key 0 stays and keys k onward move. If the last key
        // starts below halfway, distance is negative and the loop stops at once with k = nkeys-1.
        for (k = nkeys - 1; k > 1; k--) {
            // don't do last one, that has to be on other side
            int offset = Page.readUnsignedShort(oldData, oldData.length - 2 * k);
            int d = Math.abs(offset - halfway);
            if (d >= distance) {
                break;
            }
            distance = d;
        }
        // Now k is the index of the lowest key of the two on the same side
        int prevOffset = Page.readUnsignedShort(oldData, oldData.length - 2 * k);
        int nextOffset = Page.readUnsignedShort(oldData, oldData.length - 2 * (k + 1));
        int prevkeylen = unpackInt(oldData, prevOffset);
        prevOffset += packedIntLen(prevkeylen);
        int nextkeylen = unpackInt(oldData, nextOffset);
        nextOffset += packedIntLen(nextkeylen);

        // now create key to put in index
        int common = 0;
        // The separator is the page prefix, the shared bytes of the suffixes of keys k-1 and k,
        // and the next byte of key k. As suffixes are sorted, key k has a byte at index common: it
        // either differs from key k-1 there or extends it. For suffixes abc and abxy the separator
        // suffix is abx.
        while (common < prevkeylen && oldData[prevOffset + common] == oldData[nextOffset + common]) {
            common++;
        }
        int prefixlen = prefixend - 43;
        byte[] splitKey = new byte[prefixlen + common + 1];
        System.arraycopy(oldData, 43, splitKey, 0, prefixlen);
        // extend with next key up to first difference
        System.arraycopy(oldData, nextOffset, splitKey, prefixlen, common + 1);

        // common prefix of the keys that move to the new page
        int offset = lastkeyOffset + packedIntLen(oldData, lastkeyOffset);
        // Being sorted, keys k through the last share at least the bytes shared by key k and the
        // last key, so that count extends the new page's prefix.
        common = 0;
        while (common < nextkeylen && oldData[nextOffset + common] == oldData[offset + common]) {
            common++;
        }

        byte[] newData = newPage.getDataReadWrite();

        // write header fields of new page
        int newNkeys = nkeys - k;
        // The new page gets keys k onward; its prefix is the old prefix plus those shared bytes,
        // and the slot at length-2 records where it ends.
        Page.writeShort(newData, 27, newNkeys); // nkeys
        int dest = 43; // write prefix
        System.arraycopy(oldData, 43, newData, dest, prefixlen);
        dest += prefixlen;
        System.arraycopy(oldData, nextOffset, newData, dest, common);
        dest += common;
        // offset to here is end prefix
        Page.writeShort(newData, newData.length - 2, dest);

        // write nodes below prefix and offsets to them
        for (int i = 0; i < newNkeys; i++) {
            // For moved key i, the old slots give its start (key k+i) and its end (start of the
            // next key, or the free start for the last one). The suffix loses its first common
            // bytes and gets a shorter length, and the rest of the suffix plus the node list is
            // copied unchanged. The last slot written becomes the new page's free-space slot.
            offset = oldData.length - 2 * (k + i + 2);
            int end = Page.readUnsignedShort(oldData, offset);
            int start = Page.readUnsignedShort(oldData, offset + 2);
            int keylen = unpackInt(oldData, start);
            int keylenLength = packedIntLen(keylen);
            start += keylenLength + common;
            int newkeylen = keylen - common;
            packInt(newData, dest, newkeylen);
            dest += packedIntLen(newkeylen);
            int tocopy = end - start;
            System.arraycopy(oldData, start, newData, dest, tocopy);
            dest += tocopy;
            // write pointer to key
            Page.writeShort(newData, newData.length - 2 * (i + 2), dest);
        }

        // get its ready and write header fields of old page
        oldData = oldPage.getDataReadWrite();
        // Keeping k keys makes the slot that started key k the old page's free-space slot, so no
        // other header field changes; the remaining keys may now share more bytes, which
        // maybeIncreaseCommonPrefix moves into the prefix.
        Page.writeShort(oldData, 27, k); // nkeys
        // freespace will point just after the last key value pair
        // no need to set end explicitly

        maybeIncreaseCommonPrefix(oldData);

        SplitInfo splitInfo = new SplitInfo(splitKey, 0, splitKey.length);
        splitInfo.pageNumber = newPage.getPageId();
        return splitInfo;
    }

    /**
     * Splits the node list of a page's only key at the first node whose delta starts at or past
     * halfway, or at the last node. If the walk never leaves the first node, that value's
     * positions are divided instead, which needs stored positions. The new page holds the whole
     * key as prefix with an empty suffix and starts with the split value; the returned separator
     * holds key, value and, after a position split, the position.
     */
    private SplitInfo splitPageWithSingleKey(Page oldPage, Page newPage) {
        final Flags flags = new Flags(this);
        byte[] oldData = oldPage.getDataReadOnly();

        // Find the key to split on
        int end = Page.readUnsignedShort(oldData, oldData.length - 4);
        int start = Page.readUnsignedShort(oldData, oldData.length - 2);
        // end is the free start, read from the slot after key 0, and start is the offset of key 0,
        // which equals the prefix end.
        int halfway = (start + end + 1) >>> 1;

        // skip key suffix
        int keylen = unpackInt(oldData, start);
        int keylenLength = packedIntLen(keylen);
        int keystart = start + keylenLength;
        int nodeoffset = keystart + keylen;

        UnpackedFirstValue unpacked = new UnpackedFirstValue(oldData, nodeoffset);
        long value = unpacked.value;
        int k = nodeoffset + unpacked.length;
        // value tracks the absolute value of the node at nodeoffset; leaving at end keeps the last
        // node as split point, so with two or more nodes the new page gets at least one whole
        // node.
        while (true) {
            k = flags.skip(oldData, k);
            if (k == end) {
                break;
            }
            nodeoffset = k;
            long diff = unpackLong(oldData, nodeoffset);
            value += diff;
            if (nodeoffset >= halfway) {
                break;
            }
            k = nodeoffset + packedLongLen(diff);
        }
        // An unchanged value means the walk stayed on the first node, so the split has to fall
        // inside its positions.
        boolean singleValue = value == unpacked.value;
        int textLength = 0;
        int position = 0;
        int newValueend;
        int copystart;
        // copystart skips the first node's identifiers and reads its text length; the loop then
        // sums raw deltas until a raw position starts past halfway. That position, absolute in
        // position, opens the new page's node, the raw deltas after it are copied unchanged, and
        // newValueend marks where the old page's list now ends.
        if (singleValue) {
            copystart = nodeoffset + unpacked.length;
            if (flags.getHasTextLength()) {
                textLength = Page.unpack1(oldData, copystart++);
            }
            if (!flags.getHasPosition()) {
                throw new MinetraException(2,
                    "Trying to split single value without positions in compressed index");
            }
            while (true) {
                newValueend = copystart;
                int rawpos = unpackInt(oldData, newValueend);
                copystart = newValueend + packedIntLen(rawpos);
                position += (rawpos >>> 1);
                if (newValueend > halfway) {
                    break;
                }
            }
        } else {
            // Between nodes, the old page ends before the split node's delta; the new page gets a
            // bare first value for it, then the copied text length, positions and later nodes, the
            // layout a first node has.
            newValueend = nodeoffset;
            copystart = nodeoffset + packedLongLen(oldData, nodeoffset);
        }

        byte[] newData = newPage.getDataReadWrite();

        // write header fields of new page
        Page.writeShort(newData, 27, 1); // nkeys
        int dest = 43; // write prefix
        int prefixlen = start - 43;
        System.arraycopy(oldData, 43, newData, dest, prefixlen);
        dest += prefixlen;
        System.arraycopy(oldData, keystart, newData, dest, keylen);
        dest += keylen;
        int newkeylen = dest - 43;
        // offset to here is end prefix
        Page.writeShort(newData, newData.length - 2, dest);

        // write the single node
        newData[dest++] = (byte) 0; // no suffix, the common prefix holds the whole key
        PackedFirstValue packed = createBarePackedValue(value);
        packed.pack(newData, dest);
        dest += packed.length();
        if (singleValue) {
            if (flags.getHasTextLength()) {
                Page.writeByte(newData, dest++, textLength);
            }
            // The carried position is written absolute with has-next set, ahead of the copied raw
            // deltas that continue from it.
            int rawpos = (position << 1) | 1;
            packInt(newData, dest, rawpos);
            dest += packedIntLen(rawpos);
        }
        int tocopy = end - copystart;
        System.arraycopy(oldData, copystart, newData, dest, tocopy);
        dest += tocopy;
        // write end of the node list
        Page.writeShort(newData, newData.length - 4, dest);

        // get its ready and write header fields of old page
        oldData = oldPage.getDataReadWrite();
        // Clearing bit 0 of the byte before newValueend ends the old page's position list at the
        // split point; the slot at length-4 is a one-key page's free-space slot, so setting it to
        // newValueend drops the moved part.
        if (singleValue) {
            // reset has next bit
            oldData[newValueend - 1] &= ~1;
        }
        // no need to change prefix end
        Page.writeShort(oldData, oldData.length - 4, newValueend);

        maybeIncreaseCommonPrefix(oldData);

        // The separator has the layout createBtreeSearchKey produces: key bytes, a zero byte, the
        // 8-byte value at newkeylen+1, and the packed position only after a position split.
        byte[] splitKey =
                new byte[newkeylen + 9 + (singleValue ? packedIntLen(position) : 0)];
        System.arraycopy(newData, 43, splitKey, 0, newkeylen);
        Page.writeLong(splitKey, newkeylen + 1, value);
        if (singleValue) {
            packInt(splitKey, newkeylen + 9, position);
            // After a position split a node for that value exists on both pages, so the node count
            // rises by one.
            incrementNumberOfNodes();
        }

        SplitInfo splitInfo = new SplitInfo(splitKey, 0, splitKey.length);
        splitInfo.pageNumber = newPage.getPageId();
        return splitInfo;
    }

    /**
     * Moves bytes shared by every suffix into the page prefix; with sorted suffixes, those shared
     * by the first and last are shared by all, and with one key the whole suffix moves, leaving it
     * empty. They are saved to extra first, as the first shortened length written at
     * prefixend+common can overwrite them. Each key is rewritten lower with a shorter length, and
     * the saved bytes go to the old prefix end, which the first slot write turns into the new
     * prefix end.
     */
    private void maybeIncreaseCommonPrefix(byte[] data) {
        int nkeys = Page.readUnsignedShort(data, 27);
        int k = data.length - 2;
        int prefixend = Page.readUnsignedShort(data, k);
        int firstKeylen = unpackInt(data, prefixend);
        int firstKeystart = prefixend + packedIntLen(firstKeylen);
        int lastKey = Page.readUnsignedShort(data, data.length - 2 * nkeys);
        int lastKeylen = unpackInt(data, lastKey);
        int lastKeystart = lastKey + packedIntLen(lastKeylen);
        int min = Math.min(firstKeylen, lastKeylen);
        // now, see whether we increase the common prefix
        int common = 0;
        while (common < min && data[firstKeystart + common] == data[lastKeystart + common]) {
            common++;
        }
        if (common == 0) {
            return;
        }

        byte[] extra = new byte[common];
        System.arraycopy(data, firstKeystart, extra, 0, common);
        // write the suffixes with decreased length to a new place on the page
        int offset = prefixend;
        int dest = prefixend + common;
        // Slot k gets the key's new start before k moves down and the next key's old start is read
        // from the lower slot, so each old end is read before the next pass overwrites that slot.
        for (int i = 0; i < nkeys; i++) {
            int oldKeylen = unpackInt(data, offset);
            int newKeylen = oldKeylen - common;
            Page.writeShort(data, k, dest);
            packInt(data, dest, newKeylen);
            dest += packedIntLen(newKeylen);
            offset += packedIntLen(oldKeylen) + common;
            k -= 2;
            int end = Page.readUnsignedShort(data, k);
            int tocopy = end - offset;
            System.arraycopy(data, offset, data, dest, tocopy);
            dest += tocopy;
            offset = end;
        }

        // fix the freespace pointer
        Page.writeShort(data, data.length - 2 * (nkeys + 1), dest);
        // fix the copied prefix
        System.arraycopy(extra, 0, data, prefixend, common);
    }

    /**
     * Answers true; addToLeaf never places the key in the call that splits a page.
     */
    @Override
    boolean retryAfterSplit() {
        return true;
    }

    /**
     * Removes one position, or a whole node, for key.value, and returns true only when the removed
     * node was the last of the page's only key and the page was unlinked. Any other case, found or
     * not, returns false. The lookup runs like an add: page prefix, binary search over suffixes,
     * an unsigned walk of the nodes that stops once a larger value appears, then the position
     * list.
     */
    @Override
    boolean removeFromLeaf(Page page, SearchKey key) {
        byte[] data = page.getDataReadOnly();

        int prefixend = Page.readUnsignedShort(data, data.length - 2);
        int prefixlen = prefixend - 43;
        int prefixcmp = compareKeys(key.key, 0, key.keylen, data, 43, prefixlen);
        if (prefixcmp < 0 || prefixcmp > 1) {
            // the key is not here
            return false;
        }

        int nkeys = Page.readUnsignedShort(data, 27);
        int low = 0;
        int high = nkeys - 1;
        do {
            int mid = (high + low) / 2; // average, down round
            int offset = Page.readUnsignedShort(data, data.length - 2 * (mid + 1));
            int suffixlen = unpackInt(data, offset);
            int suffixlenLength = packedIntLen(suffixlen);
            int cmp =
                    compareKeys(key.key, prefixlen, key.keylen - prefixlen, data, offset
                            + suffixlenLength, suffixlen);
            if (cmp == 0) {
                int keyend = offset + suffixlenLength + suffixlen;
                int nodeoffset = keyend;
                int end = Page.readUnsignedShort(data, data.length - 2 * (mid + 2));
                int freespace = Page.readUnsignedShort(data, data.length - 2 * (nkeys + 1));
                int k = nodeoffset;
                UnpackedFirstValue unpacked = new UnpackedFirstValue(data, k);
                k += unpacked.length;
                long value = unpacked.value;
                long diff = 0;
                Flags flags = new Flags(this);
                while (value != key.value) {
                    if (valueLessThan(key.value, value)) {
                        return false;
                    }
                    k = flags.skip(data, k);
                    if (k == end) {
                        return false;
                    }
                    assert k < end : k;
                    nodeoffset = k;
                    diff = unpackLong(data, k);
                    k += packedLongLen(diff);
                    value += diff;
                }
                // Got it
                if (flags.hasTextLength) {
                    k++;
                }
                // Only the matching position is removed unless it is the node's sole one; then the
                // loop ends with k at the node's end and the whole node is removed below.
                if (flags.hasPosition) {
                    boolean first = true;
                    int posTail = key.position & 0x7fffffff;
                    int pos = 0;
                    while (true) {
                        int rawpos = unpackInt(data, k);
                        int posend = k + packedIntLen(rawpos);
                        int prev = pos;
                        pos += (rawpos >>> 1);
                        boolean last = (rawpos & 1) == 0; // hasNextBit
                        if (pos == posTail) {
                            if (first && last) {
                                // the only position, so remove the whole node
                                k = posend;
                                break;
                            }
                            data = page.getDataReadWrite();
                            int movelen;
                            // Removing the last position clears has-next on the final byte of the
                            // preceding raw position at k-1 and closes the gap, so movelen is
                            // negative.
                            if (last) {
                                // reset hasNextBit of previous raw one
                                data[k - 1] &= ~1;
                                // change positions
                                System.arraycopy(data, posend, data, k, freespace - posend);
                                movelen = k - posend;
                            } else {
                                // merge with next
                                int nextrawpos = unpackInt(data, posend);
                                // An inner position's delta is folded into the next one, which
                                // keeps its own has-next bit: positions 3, 7, 10 are raw 7, 9, 6,
                                // and removing 7 rewrites raw 9 as (10-3)<<1 = 14 and drops 6.
                                int nextpos = pos + (nextrawpos >>> 1);
                                int rawdiff = ((nextpos - prev) << 1) | (nextrawpos & 1);
                                packInt(data, k, rawdiff);
                                int start = posend + packedIntLen(nextrawpos);
                                int newStart = k + packedIntLen(rawdiff);
                                // change positions
                                System.arraycopy(data, start, data, newStart, freespace
                                        - start);
                                movelen = newStart - start;
                            }
                            // Adjust pointers
                            copyOffsets(data, mid + 2, nkeys + 1, data, 0, movelen);
                            return false;
                        } else if (last) {
                            // position not present
                            return false;
                        }
                        k = posend;
                        first = false;
                    }
                }
                // one node less
                decrementNumberOfNodes();

                // A key's first node uses the full identifier packing while later nodes hold only
                // a delta, so the two cases are removed differently. The key count drops only when
                // no neighbouring page still holds nodes of this key.
                if (nodeoffset == keyend) {
                    // the first node with this key
                    if (k == end) {
                        // the only node with this key, so delete it
                        if (!keyPresentInAdjacentPage(data, key)) {
                            decrementNumberOfKeys();
                        }
                        if (nkeys == 1) {
                            // only key in this page, need to unlink it
                            unlinkLeafPage(data);
                            // A page whose only key loses its last node is unlinked as a whole.
                            return true;
                        }
                        // Otherwise the key's whole entry is closed up, and copyOffsets gets the
                        // slots after mid with a slot shift of 1 and a byte shift of offset-end,
                        // which is negative, as the key count drops by one.
                        data = page.getDataReadWrite();
                        // move data, just overwrite the key to delete
                        System.arraycopy(data, end, data, offset, freespace - end);
                        // and adjust pointers
                        copyOffsets(data, mid + 2, nkeys, data, 1, offset - end);
                        Page.writeShort(data, 27, nkeys - 1); // decrement nkeys
                    } else {
                        // the first node, but not the only one
                        // we have to remove the old value by replacing it with the next
                        data = page.getDataReadWrite();
                        // The next node becomes first: everything from the removed node's start
                        // through the next delta is replaced by a bare identifier packing of the
                        // next absolute value, and the next node's text length and positions
                        // already follow in first-node form. For values 100 and 105, the
                        // identifiers of 100 and delta 5 give way to identifiers of 105.
                        long nextDiff = unpackLong(data, k);
                        long nextValue = value + nextDiff;
                        PackedFirstValue packedNext = createBarePackedValue(nextValue);
                        int extra = k + packedLongLen(nextDiff) - nodeoffset
                                - packedNext.length();
                        assert extra >= 0 : extra;
                        removeSpaceFromExistingKey(data, nodeoffset, extra, freespace, mid,
                            nkeys);
                        packedNext.pack(data, nodeoffset);
                    }
                } else { // not the first node
                    data = page.getDataReadWrite();
                    if (k == end) {
                        // the last node for this key
                        // so just remove it and the space it takes
                        int extra = end - nodeoffset;
                        removeSpaceFromExistingKey(data, nodeoffset, extra, freespace, mid, nkeys);
                    } else {
                        // not last
                        // so just remove a delta and adjust next delta
                        assert diff != 0L;
                        // An inner later node's delta is merged into the next one: values 100,
                        // 105, 112 stored as 100, 5, 7 become 100, 12 once 105 is removed.
                        long oldNextDiff = unpackLong(data, k);
                        long newNextDiff = oldNextDiff + diff;
                        int extra =
                                k + packedLongLen(oldNextDiff) - nodeoffset
                                        - packedLongLen(newNextDiff);
                        assert extra >= 0 : extra;
                        removeSpaceFromExistingKey(data, nodeoffset, extra, freespace, mid, nkeys);
                        packLong(data, nodeoffset, newNextDiff);
                    }
                }
                break; // do not consider further keys
            } else if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        } while (high >= low);

        return false;
    }

    /**
     * Packs only file number, local page id and slot for value; the anonymous flags turn off text
     * length and position, and the SearchKey has no key bytes.
     */
    private PackedFirstValue createBarePackedValue(long value) {
        return new PackedFirstValue(new FlagsIf() {

            @Override
            public boolean getHasTextLength() {
                return false;
            }

            @Override
            public boolean getHasPosition() {
                return false;
            }
        }, new SearchKey(null, 0, value, 0, 0));
    }

    /**
     * Closes extra bytes at offset by moving the data after them down to the free start, then
     * hands copyOffsets the slots after mid through the free-space slot with a byte shift of
     * -extra.
     */
    private static void removeSpaceFromExistingKey(byte[] data, int offset, int extra,
            int freespace, int mid, int nkeys) {
        // remove space from fields in index and change offsets
        int end = offset + extra;
        System.arraycopy(data, end, data, offset, freespace - end);
        copyOffsets(data, mid + 2, nkeys + 1, data, 0, -extra);
    }

    private boolean keyPresentInAdjacentPage(byte[] data, SearchKey key) {
        return keyPresentInPrevPage(data, key) || keyPresentInNextPage(data, key);
    }

    /**
     * The previous-page number is read from 7 bytes at 29, with 0 meaning there is none; the last
     * key of that page is compared.
     */
    private boolean keyPresentInPrevPage(byte[] data, SearchKey key) {
        long prev = Page.unpack7(data, 29);
        if (prev == 0L) {
            return false;
        }

        byte[] prevData = getSession().getPage(prev).getDataReadOnly();
        int nkeys = Page.readUnsignedShort(prevData, 27);
        int offset = Page.readUnsignedShort(prevData, prevData.length - 2 * nkeys);
        return keyPresentInPage(prevData, offset, key);
    }

    /**
     * The next-page number is read from 7 bytes at 36, and that page's first key starts at its
     * prefix end.
     */
    private boolean keyPresentInNextPage(byte[] data, SearchKey key) {
        long next = Page.unpack7(data, 36);
        if (next == 0L) {
            return false;
        }
        byte[] nextData = getSession().getPage(next).getDataReadOnly();
        int offset = Page.readUnsignedShort(nextData, nextData.length - 2);
        return keyPresentInPage(nextData, offset, key);
    }

    /**
     * Compares the full key with the page prefix plus the suffix at offset; a key that does not
     * start with the prefix cannot match.
     */
    private boolean keyPresentInPage(byte[] data, int offset, SearchKey key) {
        // see if the key is the same as the prefix, equal, less or greater than all other keys
        int prefixend = Page.readUnsignedShort(data, data.length - 2);
        int prefixlen = prefixend - 43;
        int prefixcmp = compareKeys(key.key, 0, key.keylen, data, 43, prefixlen);
        if (prefixcmp < 0 || prefixcmp > 1) {
            return false;
        }
        int nextkeylen = unpackInt(data, offset);
        int cmp =
                compareKeys(key.key, prefixlen, key.keylen - prefixlen, data, offset
                        + packedIntLen(nextkeylen), nextkeylen);
        return cmp == 0;
    }

    @Override
    void addToNumberOfKeys(int n) {
        // The counters are longs; the assertions check that no update makes a count negative.
        long nkeys = getNumberOfKeys();
        long newNkeys = nkeys + n;
        assert newNkeys >= 0;
        setNumberOfKeys(newNkeys);
    }

    @Override
    void addToNumberOfNodes(int n) {
        long nodes = getNumberOfNodes();
        long newNodes = nodes + n;
        assert newNodes >= 0;
        setNumberOfNodes(newNodes);
    }

    @Override
    void addToNumberOfIndexedNodes(int n) {
        long nNodes = getNumberOfIndexedNodes();
        long newNodes = nNodes + n;
        assert newNodes >= 0;
        setNumberOfIndexedNodes(newNodes);
    }

    /**
     * Starts a scan of the whole leaf: descending begins after the last key, so the first
     * getPrevious yields key nkeys-1, and ascending begins at key 0.
     */
    @Override
    IndexKeyWithPositionsIterator getKeysFromLeafInOpenRange(Page page, boolean descending,
            byte[] endSearchKey, boolean endPrefix, boolean endExclusive) {
        if (descending) {
            int nkeys = Page.readUnsignedShort(page.getDataReadOnly(), 27);
            return CompressedBtreeKeysIterator.createLast(this, page, nkeys, endSearchKey,
                endPrefix, endExclusive, descending);
        }
        return CompressedBtreeKeysIterator.createNext(this, page, 0, endSearchKey, endPrefix,
            endExclusive, descending);
    }

    /**
     * Positions an iterator at the start of a range within this leaf. A search key below the whole
     * page starts at key 0 ascending, or before it descending. One above the whole page leaves
     * ascending to continue on the next page and descending to begin with the last key. Otherwise
     * a binary search moves right while cmp is at least limit; an exact match without startPrefix
     * starts at mid, or just past it in the scan direction when startExclusive is set.
     */
    @Override
    IndexKeyWithPositionsIterator getKeysFromLeafInClosedRange(Page page, boolean descending,
            int limit, byte[] searchKey, boolean startPrefix, boolean startExclusive,
            byte[] endSearchKey, boolean endPrefix, boolean endExclusive) {
        byte[] data = page.getDataReadOnly();

        int prefixend = Page.readUnsignedShort(data, data.length - 2);
        int prefixlen = prefixend - 43;
        int prefixcmp = compareKeys(searchKey, 0, searchKey.length, data, 43, prefixlen);
        if (prefixcmp < 0) {
            if (descending) {
                return CompressedBtreeKeysIterator.createLast(this, page, 0, endSearchKey,
                    endPrefix, endExclusive, descending);
            }
            return CompressedBtreeKeysIterator.createNext(this, page, 0, endSearchKey, endPrefix,
                endExclusive, descending);
        } else if (prefixcmp > 1) {
            int nkeys = Page.readUnsignedShort(data, 27);
            if (descending) {
                return CompressedBtreeKeysIterator.createLast(this, page, nkeys, endSearchKey,
                    endPrefix, endExclusive, descending);
            }
            return CompressedBtreeKeysIterator.createLast(this, page, nkeys - 1, endSearchKey,
                endPrefix, endExclusive, descending);
        }

        int nkeys = Page.readUnsignedShort(data, 27);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            int mid = (high + low) / 2; // average, down round
            int offset = Page.readUnsignedShort(data, data.length - 2 * (mid + 1));
            int keylen = unpackInt(data, offset);
            int keylenLength = packedIntLen(keylen);
            int cmp =
                    compareKeys(searchKey, prefixlen, searchKey.length - prefixlen, data, offset
                            + keylenLength, keylen);
            if ((cmp != 0) || startPrefix) {
                if (cmp >= limit) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            } else {
                if (startExclusive) {
                    return CompressedBtreeKeysIterator.createLast(this, page, mid, endSearchKey,
                        endPrefix, endExclusive, descending);
                }
                return CompressedBtreeKeysIterator.createNext(this, page, mid, endSearchKey,
                    endPrefix, endExclusive, descending);
            }
        }

        // After a miss, low is the first key the search placed to the left. Descending starts from
        // low, so getPrevious yields low-1; ascending takes key low, or, when low equals nkeys,
        // sits on the last key so getNext continues on the next page.
        if (descending) {
            return CompressedBtreeKeysIterator.createLast(this, page, low, endSearchKey, endPrefix,
                endExclusive, descending);
        }
        if (low == nkeys) {
            return CompressedBtreeKeysIterator.createLast(this, page, high, endSearchKey,
                endPrefix, endExclusive, descending);
        }
        return CompressedBtreeKeysIterator.createNext(this, page, low, endSearchKey, endPrefix,
                endExclusive, descending);
    }

    /**
     * Finds the node list for an exact key. Below the page prefix it is absent; above the prefix
     * or past the last suffix it can only be the first key of the next page. For a key spanning
     * pages, the node iterator starts here and follows the rest.
     */
    @Override
    IndexValueIterator lookupSearchKey(Page page, byte[] searchKey) {
        byte[] data = page.getDataReadOnly();

        int prefixend = Page.readUnsignedShort(data, data.length - 2);
        int prefixlen = prefixend - 43;
        int prefixcmp = compareKeys(searchKey, 0, searchKey.length, data, 43, prefixlen);
        if (prefixcmp < 0) {
            return EmptyIterators.EMPTY_INDEX_VALUE_ITERATOR;
        } else if (prefixcmp > 1) {
            return lookupSearchKeyInNextPage(data, searchKey);
        }

        int suffixlen = searchKey.length - prefixlen;
        int nkeys = Page.readUnsignedShort(data, 27);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low) {
            int mid = (high + low) / 2; // average, down round
            int offset = Page.readUnsignedShort(data, data.length - 2 * (mid + 1));
            int keylen = unpackInt(data, offset);
            offset += packedIntLen(keylen);
            int cmp = compareKeys(searchKey, prefixlen, suffixlen, data, offset, keylen);
            if (cmp == 0) {
                // Got it
                int end = Page.readUnsignedShort(data, data.length - 2 * (mid + 2));
                return createNodeIterator(page, offset + keylen, end);
            } else if (cmp > 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        // not found
        if (low == nkeys) {
            return lookupSearchKeyInNextPage(data, searchKey);
        }

        return EmptyIterators.EMPTY_INDEX_VALUE_ITERATOR;
    }

    /**
     * Returns an iterator over the next page's first key when it equals searchKey, otherwise null,
     * also when there is no next page.
     */
    private IndexValueIterator lookupSearchKeyInNextPage(byte[] data, byte[] searchKey) {
        long nextpagenumber = Page.unpack7(data, 36);
        if (nextpagenumber != 0L) {
            Page nextpage = getSession().getPage(nextpagenumber);
            byte[] nextData = nextpage.getDataReadOnly();
            int prefixend = Page.readUnsignedShort(nextData, nextData.length - 2);
            int prefixlen = prefixend - 43;
            int prefixcmp = compareKeys(searchKey, 0, searchKey.length, nextData, 43, prefixlen);
            if (prefixcmp == 0 || prefixcmp == 1) {
                int nextkeyoffset = prefixend;
                int nextkeylength = unpackInt(nextData, nextkeyoffset);
                nextkeyoffset += packedIntLen(nextkeylength);
                if (compareKeys(searchKey, prefixlen, searchKey.length - prefixlen, nextData,
                    nextkeyoffset, nextkeylength) == 0) {
                    int end = Page.readUnsignedShort(nextData, nextData.length - 4);
                    return createNodeIterator(nextpage, nextkeyoffset + nextkeylength, end);
                }
            }
        }

        return null;
    }

    /**
     * The creator builds fixed-width search keys: packed key bytes, a zero byte, the 8-byte value,
     * a 4-byte position when positions are kept and a 1-byte encoded text length when text lengths
     * are kept. addKeyToLeafPage takes these fields back off the end in reverse order, inserts
     * through tryAddToLeaf, and counts nodes and keys in the creator's own counters.
     */
    @Override
    IndexCreator getCreator(IndexCreatorCache cache, boolean unique, boolean noLogging) {
        final Flags flags = new Flags(this);
        return new BtreeIndexCreator(cache, this) {

            @Override
            byte[] createSearchKey(Object keyObject, long value, int position, int textLength) {
                int keylen = packedKeyLengthOfList(keyObject);
                int total = keylen + 9;
                // Unlike createBtreeSearchKey, the position is written as a plain 4-byte int, so
                // its width is fixed and addKeyToLeafPage can strip it from the end.
                if (flags.getHasPosition()) {
                    position = position & 0x7fffffff;
                    total += 4;
                }
                if (flags.getHasTextLength()) {
                    total++;
                }
                checkKeySize(total, keyObject);
                byte[] key = new byte[total];
                packKeyOfList(key, 0, keyObject);
                int dest = keylen;
                dest++;
                Page.writeLong(key, dest, value);
                dest += 8;
                if (flags.getHasPosition()) {
                    Page.writeInt(key, dest, position);
                    dest += 4;
                }
                if (flags.getHasTextLength()) {
                    Page.writeByte(key, dest, encodeTextLength(textLength));
                }
                return key;
            }

            @Override
            SplitInfo addKeyToLeafPage(Page page, byte[] data, int offset, int keylen) {
                // For a 6-byte key with both flags set, keylen arrives as 6+1+8+4+1 = 20: the text
                // length is read at 19, the position at 15, the value at 7, and the zero byte at 6
                // leaves 6 key bytes.
                int textLength;
                if (flags.getHasTextLength()) {
                    keylen--;
                    textLength = Page.unpack1(data, offset + keylen);
                } else {
                    textLength = 0;
                }
                int position;
                if (flags.getHasPosition()) {
                    keylen -= 4;
                    position = Page.readInt(data, offset + keylen);
                } else {
                    position = 0;
                }
                keylen -= 8;
                long value = Page.readLong(data, offset + keylen);
                keylen--;
                assert data[offset + keylen] == 0;
                byte[] key = new byte[keylen];
                System.arraycopy(data, offset, key, 0, keylen);
                SearchKey searchKey = new SearchKey(key, keylen, value, position, textLength);
                int result = tryAddToLeaf(page, searchKey, unique);
                SplitInfo splitInfo;
                // A full page is not split here: the key goes to a fresh page from linkNewPage,
                // and the separator is built from this key with its packed position. Failing even
                // on the fresh page raises an error.
                if (result == 0) {
                    // need to split off a new page
                    Page newPage = linkNewPage(page);
                    result = tryAddToLeaf(newPage, searchKey, unique);
                    int poslen = flags.getHasPosition() ? packedIntLen(position) : 0;
                    byte[] splitKey = new byte[keylen + 9 + poslen];
                    System.arraycopy(key, 0, splitKey, 0, keylen);
                    Page.writeLong(splitKey, keylen + 1, value);
                    if (flags.getHasPosition()) {
                        packInt(splitKey, keylen + 9, position);
                    }
                    splitInfo = new SplitInfo(splitKey, 0, splitKey.length);
                    splitInfo.pageNumber = newPage.getPageId();
                } else {
                    splitInfo = null;
                }
                if (result == 0) {
                    throw new MinetraException(2, "Could not add key to new empty leaf page");
                } else if (result < 3) {
                    // increment node counter if key plus pos was added to this page
                    numberOfNodes++;
                    if (result == 1) {
                        // no key was present in this page, so increment key counter
                        numberOfKeys++;
                    }
                }
                return splitInfo;
            }
        };
    }

    @Override
    void updateStatistics() {}

    // helper methods

    private static boolean valueLessThan(long v1, long v2) {
        // Flipping the sign bit maps unsigned order onto signed order, so valueLessThan(1, -1) is
        // true, as -1 is the largest unsigned value.
        return (v1 ^ Long.MIN_VALUE) < (v2 ^ Long.MIN_VALUE);
    }

    /**
     * Compares key key1 of page data1 with key key2 of page data2 when the pages divide keys
     * differently between prefix and suffix. After the total lengths and the bytes both prefixes
     * cover are checked, the longer prefix's extra bytes are matched against the start of the
     * other suffix, then the remaining suffix bytes. For prefixes ab and abc with suffixes cd and
     * d, lengths agree at 4, a and b match, then c with c and d with d.
     */
    private static boolean equalKeys(byte[] data1, int key1, byte[] data2, int key2) {
        int prefixend1 = Page.readUnsignedShort(data1, data1.length - 2);
        int prefixend2 = Page.readUnsignedShort(data2, data2.length - 2);
        int offset1 = Page.readUnsignedShort(data1, data1.length - 2 * (key1 + 1));
        int offset2 = Page.readUnsignedShort(data2, data2.length - 2 * (key2 + 1));
        int keylen1 = unpackInt(data1, offset1);
        int keylen2 = unpackInt(data2, offset2);
        if (prefixend1 + keylen1 != prefixend2 + keylen2) {
            return false;
        }
        int minend = Math.min(prefixend1, prefixend2);
        for (int i = 43; i < minend; i++) {
            if (data1[i] != data2[i]) {
                return false;
            }
        }
        offset1 += packedIntLen(keylen1);
        offset2 += packedIntLen(keylen2);
        if (prefixend1 < prefixend2) {
            int overlap = prefixend2 - minend;
            for (int i = 0; i < overlap; i++) {
                if (data1[offset1 + i] != data2[prefixend1 + i]) {
                    return false;
                }
            }
            for (int i = 0; i < keylen2; i++) {
                if (data1[offset1 + overlap + i] != data2[offset2 + i]) {
                    return false;
                }
            }
        } else if (prefixend1 > prefixend2) {
            int overlap = prefixend1 - minend;
            for (int i = 0; i < overlap; i++) {
                if (data1[prefixend2 + i] != data2[offset2 + i]) {
                    return false;
                }
            }
            for (int i = 0; i < keylen1; i++) {
                if (data1[offset1 + i] != data2[offset2 + overlap + i]) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < keylen1; i++) {
                if (data1[offset1 + i] != data2[offset2 + i]) {
                    return false;
                }
            }
        }
        return true;
    }

    // helper classes

    private static final class CompressedBtreeKeysIterator implements IndexKeyWithPositionsIterator {

        /**
         * lastpage and lastkey locate the key returned by the last next(), or the start point
         * given to createLast; nextpage and nextkey hold a key found but not yet returned, and a
         * null nextpage means none is pending.
         */
        private final CompressedBtreeIndex index;
        private Page lastpage; // current page
        private int lastkey; // index of key in current page, start at 0
        private Page nextpage;
        private int nextkey;
        /**
         * Generation at creation; hasNext, and through it next, and getValues compare it with the
         * index's current generation.
         */
        private final int lastGeneration;
        private final byte[] endSearchKey;
        private final int limit; // comparison limit for the end key
        private final boolean descending;

        private CompressedBtreeKeysIterator(CompressedBtreeIndex index, Page lastpage, int lastkey,
                Page nextpage, int nextkey, byte[] endSearchKey, boolean endPrefix,
                boolean endExclusive, boolean descending) {

            this.index = index;
            this.lastpage = lastpage;
            this.lastkey = lastkey;
            this.nextpage = nextpage;
            this.nextkey = nextkey;
            this.lastGeneration = index.getGeneration();
            this.endSearchKey = endSearchKey;
            // limit turns the end-key comparison into one test in nextKeyIsWithinRange: a key
            // stays in range while (cmp < limit) equals descending. Ascending with an inclusive,
            // non-prefix end gives limit 0, so a key equal to the end key, cmp 0, is kept.
            this.limit =
                    (endExclusive == descending) ? (endPrefix ? -1 : 0) : 1;
            this.descending = descending;
        }

        /**
         * The given key is not itself returned; the first hasNext moves one key in the scan
         * direction.
         */
        static IndexKeyWithPositionsIterator createLast(CompressedBtreeIndex index,
                Page lastpage, int lastkey, byte[] endSearchKey, boolean endPrefix,
                boolean endExclusive, boolean descending) {

            return new CompressedBtreeKeysIterator(index, lastpage, lastkey, null, 0,
                endSearchKey, endPrefix, endExclusive, descending);
        }

        /**
         * The given key is returned first, provided it passes the end-key check made here.
         */
        static CompressedBtreeKeysIterator createNext(CompressedBtreeIndex index, Page nextpage,
                int nextkey, byte[] endSearchKey, boolean endPrefix, boolean endExclusive,
                boolean descending) {

            CompressedBtreeKeysIterator iterator =
                    new CompressedBtreeKeysIterator(index, null, 0, nextpage, nextkey,
                            endSearchKey, endPrefix, endExclusive, descending);
            iterator.nextKeyIsWithinRange();
            return iterator;
        }

        private void checkGeneration() {
            if (index.getGeneration() != lastGeneration) {
                throw new ConcurrentModificationException();
            }
        }

        /**
         * Compares the end key with the pending key, first against the page prefix and, when the
         * end key starts with it, against the suffix. Leaving the range clears both positions, so
         * hasNext answers false from then on.
         */
        private boolean nextKeyIsWithinRange() {
            if (endSearchKey == null) {
                return true;
            }

            // check if nextkey is still within range
            byte[] nextData = nextpage.getDataReadOnly();
            int prefixend = Page.readUnsignedShort(nextData, nextData.length - 2);
            int prefixlen = prefixend - 43;
            int cmp = compareKeys(endSearchKey, nextData, 43, prefixlen);
            if (cmp >= 0 && cmp <= 1) {
                int nextoffset = Page.readUnsignedShort(nextData, nextData.length - 2 * (nextkey + 1));
                int nextkeylen = unpackInt(nextData, nextoffset);
                cmp =
                        compareKeys(endSearchKey, prefixlen, endSearchKey.length
                                - prefixlen, nextData, nextoffset + packedIntLen(nextkeylen),
                            nextkeylen);
            }
            if ((cmp < limit) == descending) {
                return true;
            }
            // not in range, so return false from now on, even on getPrevious(),
            // the list was exhausted on the end side now
            lastpage = null;
            lastkey = 0;
            nextpage = null;
            nextkey = 0;
            return false;
        }

        /**
         * Moves forward from the last key, following next-page links past a page's end. A page
         * starting with the key just returned only continues that key's nodes, so its first key is
         * skipped, and a one-key page holding only such a continuation is passed over entirely.
         */
        private boolean getNext() {
            Page curpage = lastpage;
            int curkey = lastkey + 1;
            byte[] data = curpage.getDataReadOnly();
            while (curkey >= Page.readUnsignedShort(data, 27)) {
                long nextpagenumber = Page.unpack7(data, 36);
                if (nextpagenumber == 0L) {
                    return false;
                }
                curpage = index.getSession().getPage(nextpagenumber);
                data = curpage.getDataReadOnly();
                byte[] lastData = lastpage.getDataReadOnly();
                if (!equalKeys(lastData, lastkey, data, 0)) {
                    curkey = 0;
                    break;
                }
                // the next page starts with the same key, so skip it
                curkey = 1;
            }
            nextpage = curpage;
            nextkey = curkey;
            return nextKeyIsWithinRange();
        }

        /**
         * Moves back one key, crossing to the previous page's last key when needed. It then keeps
         * moving back while the key found is first on its page and the previous page ends with the
         * same key, landing on the earliest page that holds it; the node iterator follows the key
         * forward from there.
         */
        private boolean getPrevious() {
            if (lastkey == 0) {
                byte[] data = lastpage.getDataReadOnly();
                long nextpagenumber = Page.unpack7(data, 29);
                if (nextpagenumber == 0L) {
                    return false;
                }
                nextpage = index.getSession().getPage(nextpagenumber);
                data = nextpage.getDataReadOnly();
                nextkey = Page.readUnsignedShort(data, 27) - 1;
            } else {
                nextpage = lastpage;
                nextkey = lastkey - 1;
            }

            // move back while the previous page ends with the same key
            while (nextkey == 0) {
                byte[] nextData = nextpage.getDataReadOnly();
                long prevpagenumber = Page.unpack7(nextData, 29);
                if (prevpagenumber == 0L) {
                    break;
                }

                Page prevpage = index.getSession().getPage(prevpagenumber);
                byte[] prevData = prevpage.getDataReadOnly();
                int prevkey = Page.readUnsignedShort(prevData, 27) - 1;
                if (!equalKeys(prevData, prevkey, nextData, 0)) {
                    break;
                }

                nextpage = prevpage;
                nextkey = prevkey;
            }
            return nextKeyIsWithinRange();
        }

        /**
         * A pending key is answered without moving; with neither a pending nor a last key the scan
         * is over.
         */
        @Override
        public boolean hasNext() {
            checkGeneration();
            if (nextpage != null) {
                return true;
            }
            if (lastpage == null) {
                return false;
            }

            return descending ? getPrevious() : getNext();
        }

        /**
         * Makes the pending key current, then rebuilds the full key from page prefix and suffix
         * before unpacking it.
         */
        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            lastpage = nextpage;
            lastkey = nextkey;
            nextpage = null;
            nextkey = 0;

            // now get index entry from this page
            byte[] data = lastpage.getDataReadOnly();
            int prefixend = Page.readUnsignedShort(data, data.length - 2);
            int prefixlen = prefixend - 43;
            int offset = Page.readUnsignedShort(data, data.length - 2 * (lastkey + 1));
            int keylen = unpackInt(data, offset);
            byte[] key = new byte[prefixlen + keylen];
            System.arraycopy(data, 43, key, 0, prefixlen);
            System.arraycopy(data, offset + packedIntLen(keylen), key, prefixlen, keylen);
            return index.unpackKey(key, 0, key.length);
        }

        /**
         * Returns the nodes of the current key from its page onward. lastkey equals the page's key
         * count when the iterator was created past the last key and has not advanced, which is
         * rejected.
         */
        @Override
        public IndexValueIterator getValues() {
            checkGeneration();
            if (lastpage == null) {
                throw new IllegalStateException();
            }
            byte[] data = lastpage.getDataReadOnly();
            int nkeys = Page.readUnsignedShort(data, 27);
            if (lastkey >= nkeys) {
                // getNext() or getPrevious() has returned because it went past end of the (sub)set
                throw new IllegalStateException();
            }
            int offset = Page.readUnsignedShort(data, data.length - 2 * (lastkey + 1));
            int end = Page.readUnsignedShort(data, data.length - 2 * (lastkey + 2));
            int keylen = unpackInt(data, offset);
            return index.createNodeIterator(lastpage, offset + packedIntLen(keylen) + keylen, end);
        }
    }

    /**
     * With positions the node iterator is wrapped in PositionConcatenator; the index options are
     * handed on so positions can be decoded.
     */
    private IndexValueIterator createNodeIterator(Page page, int offset, int end) {
        CompressedBtreeNodeIterator iterator =
                new CompressedBtreeNodeIterator(this, page, offset, end,
                        getContainingIndex().getOptions());
        if (getHasPosition()) {
            return new PositionConcatenator(iterator);
        }
        return iterator;
    }

    /**
     * Iterates one key's node values from a given offset to the key's end, continuing into
     * following pages that start with the same key. Values are rebuilt from the first-node packing
     * and then deltas, text lengths are read per node, and positions are decoded on demand;
     * positions not read are skipped before the next value is taken.
     */
    private static final class CompressedBtreeNodeIterator extends Flags implements
            IndexValueIterator {

        private final CompressedBtreeIndex index;
        private final int lastGeneration;
        private Page page;
        private int offset;
        private int end;
        // 0 means the next value is the first value of a key
        private long lastValue;
        private int textLength;
        private boolean hasNextPosition;
        private int lastPosition;

        // size estimate, counted up to at most 200
        private int sizeEstimate = -1;
        private int returnedNodeIdCount;

        private int indexOptions;

        /**
         * Start and end flags of the last position returned, set only when option bit 0x10000000
         * is present.
         */
        private boolean coversStartPosition;
        private boolean coversLastPosition;

        CompressedBtreeNodeIterator(CompressedBtreeIndex index, Page page, int offset, int end,
                int indexOptions) {
            super(index);
            this.index = index;
            lastGeneration = index.getGeneration();
            this.page = page;
            this.offset = offset;
            this.end = end;
            this.indexOptions = indexOptions;
        }

        /**
         * Copy constructor for getSize: it reproduces the reading state and captured generation,
         * and leaves the size fields and indexOptions at their defaults.
         */
        private CompressedBtreeNodeIterator(CompressedBtreeIndex index, Page page, int offset,
                int end, long lastValue, int textLength, boolean hasNextPosition, int lastPos,
                int generation) {
            super(index);
            this.index = index;
            this.lastGeneration = generation;
            this.page = page;
            this.offset = offset;
            this.end = end;
            this.hasNextPosition = hasNextPosition;
            this.lastValue = lastValue;
            this.textLength = textLength;
            this.lastPosition = lastPos;
        }

        private void checkGeneration() {
            if (index.getGeneration() != lastGeneration) {
                throw new ConcurrentModificationException();
            }
        }

        /**
         * Unread positions of the current node are skipped first, so offset points at the next
         * delta or at end.
         */
        @Override
        public boolean hasNextValue() {
            checkGeneration();

            while (hasNextPosition) {
                nextRawPosition();
            }

            // normal case of next value in current node page
            if (offset < end) {
                return true;
            }

            byte[] data = page.getDataReadOnly();
            int nkeys = Page.readUnsignedShort(data, 27);
            // A key's nodes can continue only past the last key of a page, which is when end
            // equals the free start.
            int freespace = Page.readUnsignedShort(data, data.length - 2 * (nkeys + 1));

            // the values continue on the next page only if this is the last key of the page
            if (end < freespace) {
                return false;
            }
            assert end == freespace;
            long nextpagenumber = Page.unpack7(data, 36);
            if (nextpagenumber == 0L) {
                return false;
            }
            // there is a next page, check if it starts with the same key as the current
            Page nextpage = index.getSession().getPage(nextpagenumber);
            byte[] nextData = nextpage.getDataReadOnly();
            if (!equalKeys(data, nkeys - 1, nextData, 0)) {
                // it does not, so no next value exists in the iterator!
                return false;
            }

            // ok, we got it
            page = nextpage;
            // skip key
            int keyoffset = Page.readUnsignedShort(nextData, nextData.length - 2);
            // On the continuation page the key is first; offset moves past its suffix, and
            // lastValue 0 makes the next read use the first-node packing.
            int keylen = unpackInt(nextData, keyoffset);
            offset = keyoffset + packedIntLen(keylen) + keylen;
            end = Page.readUnsignedShort(nextData, nextData.length - 4);
            lastValue = 0L;
            return true;
        }

        @Override
        public long nextValue() {
            if (!hasNextValue()) {
                throw new NoSuchElementException();
            }

            byte[] data = page.getDataReadOnly();
            if (lastValue == 0L) {
                // get first value
                UnpackedFirstValue unpacked = new UnpackedFirstValue(data, offset);
                offset += unpacked.length;
                lastValue = unpacked.value;
            } else {
                // get delta
                long diff = unpackLong(data, offset);
                offset += packedLongLen(diff);
                lastValue += diff;
            }
            // The text length byte follows the identifiers or delta; positions then start unread
            // and from 0, so hasNextPosition is set whenever positions are stored.
            if (getHasTextLength()) {
                textLength = Page.unpack1(data, offset++);
            }
            hasNextPosition = getHasPosition();
            lastPosition = 0;
            returnedNodeIdCount++;
            return lastValue;
        }

        @Override
        public int getTextLength() {
            return decodeTextLength(textLength);
        }

        @Override
        public boolean hasNextPosition() {
            checkPhraseSupported();
            return hasNextPosition;
        }

        @Override
        public int nextPosition() {
            checkPhraseSupported();
            if (!hasNextPosition) {
                throw new NoSuchElementException();
            }
            // The raw delta's upper bits are added to the running position. With option bit
            // 0x10000000, bit 1 of the result is the start flag, bit 0 the end flag and the rest
            // the returned position: a running position of 22, binary 10110, returns 5 with the
            // start flag set and the end flag clear.
            int rawpos = nextRawPosition();
            lastPosition += (rawpos >>> 1);
            setCoversStartPosition(lastPosition);
            setCoversLastPosition(lastPosition);
            return decodePosition(lastPosition);
        }

        private int decodePosition(int position) {
            int result = position;
            if ((indexOptions & 0x10000000) != 0) {
                result = (position >>> 2);
            }
            return result;
        }

        private void setCoversStartPosition(int position) {
            coversStartPosition = false;
            if ((indexOptions & 0x10000000) != 0) {
                coversStartPosition = ((position & 0x2) != 0);
            }
        }

        private void setCoversLastPosition(int position) {
            coversLastPosition = false;
            if ((indexOptions & 0x10000000) != 0) {
                coversLastPosition = ((position & 0x1) != 0);
            }
        }

        private void checkPhraseSupported() {
            if (!getHasPosition()) {
                throw new UnsupportedOperationException(
                        "Phrase search for full text indexes without FTI_SUPPORT_PHRASES option not supported");
            }
        }

        private boolean checkStartEndFlagsSupported() {
            if ((indexOptions & 0x10000000) == 0) {
                return false;
            }
            return true;
        }

        private int nextRawPosition() {
            int rawpos = unpackInt(page.getDataReadOnly(), offset);
            offset += packedIntLen(rawpos);
            hasNextPosition = (rawpos & 1) != 0;
            return rawpos;
        }

        /**
         * Counts the values already returned plus those still ahead, stopping at 200, by advancing
         * a copy so this iterator's position is untouched; the result is kept after the first
         * call.
         */
        @Override
        public int getSize() {
            if (sizeEstimate < 0) {
                CompressedBtreeNodeIterator iter =
                        new CompressedBtreeNodeIterator(index, page, offset, end, lastValue,
                                textLength, hasNextPosition, lastPosition, lastGeneration);
                sizeEstimate = returnedNodeIdCount;
                while (iter.hasNextValue()) {
                    if (sizeEstimate >= 200) {
                        break;
                    }
                    iter.nextValue();
                    sizeEstimate++;
                }
            }
            return sizeEstimate;
        }

        /**
         * Returns -1 when the index option does not store flags, otherwise 1 or 0 for the last
         * position read.
         */
        @Override
        public int coversLastPosition() {
            return checkStartEndFlagsSupported() ? (coversLastPosition ? 1 : 0) : -1;
        }

        @Override
        public int coversStartPosition() {
            return checkStartEndFlagsSupported() ? (coversStartPosition ? 1 : 0) : -1;
        }
    }

    /**
     * Holds the index's text-length and position flags read once at construction; the two skip
     * methods use them to step over or size a node's optional fields.
     */
    private static class Flags implements FlagsIf {

        private final boolean hasTextLength;
        private final boolean hasPosition;

        Flags(FlagsIf index) {
            hasTextLength = index.getHasTextLength();
            hasPosition = index.getHasPosition();
        }

        @Override
        public boolean getHasTextLength() {
            return hasTextLength;
        }

        @Override
        public boolean getHasPosition() {
            return hasPosition;
        }

        /**
         * Skips a node's optional text length byte and its position list, starting just after the
         * node's identifiers or delta.
         */
        private int skip(byte[] data, int offset) {
            if (hasTextLength) {
                offset++;
            }
            if (hasPosition) {
                offset = skipPositions(data, offset);
            }
            return offset;
        }

        /**
         * Returns the bytes a new node needs after its delta: one for the text length and the
         * packed size of a single raw position.
         */
        private int skip(int rawpos) {
            int offset = 0;
            if (hasTextLength) {
                offset++;
            }
            if (hasPosition) {
                offset += packedIntLen(rawpos);
            }
            return offset;
        }
    }

    /**
     * Precomputes the packing of a key's value as a first node: file number, local page id within
     * that file, slot, then the optional text length byte and a raw position with has-next clear.
     * length() is known before writing, so callers check free space first.
     */
    private static final class PackedFirstValue extends Flags {
        private final int fileid;
        private final int localPageidOffset;
        private final long localPageid;
        private final int slotOffset;
        private final int slot;
        private final int textLengthOffset;
        private final int textLength;
        private final int positionOffset;
        private final int rawpos;
        private final int total;

        /**
         * Each offset is relative to the packing start, and total is the offset after the last
         * field written.
         */
        private PackedFirstValue(FlagsIf index, SearchKey key) {
            super(index);
            long pageid = getPageidFromPS(key.value);
            fileid = Server.getFileNumber(pageid);
            localPageidOffset = packedIntLen(fileid);
            localPageid = Server.getLocalPageidFromPageid(pageid);
            slotOffset = localPageidOffset + packedLongLen(localPageid);
            slot = getSlotFromPS(key.value);
            textLengthOffset = slotOffset + packedIntLen(slot);
            textLength = key.textLength;
            positionOffset = textLengthOffset + (getHasTextLength() ? 1 : 0);
            rawpos = (key.position << 1);
            total = positionOffset + (getHasPosition() ? packedIntLen(rawpos) : 0);
        }

        private int length() {
            return total;
        }

        private void pack(byte[] data, int start) {
            packInt(data, start, fileid);
            packLong(data, start + localPageidOffset, localPageid);
            packInt(data, start + slotOffset, slot);
            if (getHasTextLength()) {
                Page.writeByte(data, start + textLengthOffset, textLength);
            }
            if (getHasPosition()) {
                packInt(data, start + positionOffset, rawpos);
            }
        }
    }

    /**
     * Reads back the identifiers a PackedFirstValue wrote and rebuilds the value from them; length
     * covers only the three identifiers, so the node's text length and positions begin at start +
     * length.
     */
    private static final class UnpackedFirstValue {
        private final long value;
        private final int length;

        private UnpackedFirstValue(byte[] data, int start) {
            int fileid = unpackInt(data, start);
            int offset = packedIntLen(fileid);
            long localPageid = unpackLong(data, start + offset);
            offset += packedLongLen(localPageid);
            int slot = unpackInt(data, start + offset);
            offset += packedIntLen(slot);
            long pageid = DataFile.getFirstPageid(fileid) + localPageid;
            value = getPSFromPageidAndSlot(pageid, slot);
            length = offset;
        }
    }
}
