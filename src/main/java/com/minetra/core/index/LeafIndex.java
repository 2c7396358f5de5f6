/*
 * Keeps the leaf level of a B-tree index in which each distinct key has a posting list of values,
 * and each value can carry a text-length byte, two validity dates and a delta-coded list of
 * positions. Leaf pages store one shared key prefix and then per-key suffixes with their postings,
 * and the slot array at the page end points into them. Inserts and removals edit these bytes in
 * place. A full page is split either between keys or inside one key's posting list, so one key can
 * run across neighbouring pages. Lookups, range scans and iterators walk those pages through the
 * sibling links. A per-session generation counter, bumped before each change, lets open iterators
 * fail fast.
 */
package com.minetra.core.index;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.kernel.DataFile;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Server;
import com.minetra.kernel.Session;
import com.minetra.kernel.SessionLocal;
import com.minetra.util.ComparableRange;
import com.minetra.util.Pair;

import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import static com.minetra.kernel.Page.readInt;
import static com.minetra.kernel.Page.readLong;
import static com.minetra.kernel.Page.readLong7;
import static com.minetra.kernel.Page.unpack1;
import static com.minetra.kernel.Page.readUnsignedShort;
import static com.minetra.kernel.Page.writeByte;
import static com.minetra.kernel.Page.writeInt;
import static com.minetra.kernel.Page.writeLong;
import static com.minetra.kernel.Page.writeShort;

/**
 * Leaf page layout used by every method here: the key count is an unsigned short at 27, the
 * previous and next sibling page ids are 7-byte values at 29 and 36 (zero means none), and key
 * bytes start at 43. The slot at data.length - 2*(i+1) holds the start of key i, so the last slot
 * (prefix end) is also key 0's start, and the slot after the last key marks the start of free
 * space. The bytes from 43 up to the prefix end are shared by all keys. Each key is a packed
 * suffix length, the suffix bytes and its posting list.
 */
public final  class LeafIndex extends IndexNode implements IndexStateCheck
{
    /**
     * Per session, maps each leaf index to a byte counter. A missing session map or a missing
     * entry reads as generation 0.
     */
    private static final SessionLocal<Map<LeafIndex, Byte>> generations = SessionLocal.newSessionLocal();

    LeafIndex(Page page, int slot)
    {
        super(page, slot);
    }

    static LeafIndex create(SegmentBase segment, int keytype, boolean hasPosition, boolean hasTextLength, boolean hasVersionInfo)
    {
        // The version flag is passed negated; storesVersionInfo() negates hasNoVersioningInfo() back.
        return createInSegment(segment, false, 2, keytype, hasPosition, hasTextLength, !hasVersionInfo);
    }

    /**
     * Iterators capture this value when they are created and compare it on each use, so any
     * prepareModification in the same session in between makes them throw
     * ConcurrentModificationException.
     */
    @Override
    int getGeneration()
    {
        final Session session = getSession();
        Map<LeafIndex, Byte> sessionGenerations = generations.getValue(session);
        if (sessionGenerations != null)
        {
            final Byte generation = sessionGenerations.get(this);
            if (generation != null)
            {
                return generation;
            }
        }
        return 0;
    }

    /**
     * Must run before a change to this index so that the session's open iterators see a new
     * generation. The first call stores 1, and later calls add one, with the byte cast wrapping
     * 127 to -128.
     */
    @Override
    void prepareModification()
    {
        final Session session = getSession();
        Map<LeafIndex, Byte> sessionGenerations = generations.getValue(session);
        if (sessionGenerations == null)
        {
            sessionGenerations = new HashMap<LeafIndex, Byte>();
            generations.setValue(session, sessionGenerations);
        }

        Byte generation = sessionGenerations.get(this);
        if (generation == null)
        {
            generation = 1;
        }
        else
        {
            generation = (byte) (generation + 1);
        }

        sessionGenerations.put(this, generation);
    }

    @Override
    BTreeIndex2.SearchKey createSearchKey(Object keyObject, long value, int position, int textLength, ComparableRange<Date> dateRange, boolean checkSize)
    {
        // Clearing the sign bit keeps the position non-negative, so the shifts that add a has-next
        // bit (position << 1) do not produce a negative packed int.
        position &= Integer.MAX_VALUE;
        int keylen = packedKeyLengthOfList(keyObject);
        final int poslen = packedIntLen(position);
        // Example: a packed key of 10 bytes and a position that packs into 2 bytes give 10 + 1
        // zero byte + 8 value bytes + 2 = 21.
        int total = keylen + 9 + poslen;
        if (checkSize)
        {
            checkKeySize(total, keyObject);
        }

        // A new array is zero-filled, so the separator byte at keylen needs no write.
        byte[] key = new byte[total];
        packKeyOfList(key, 0, keyObject);
        writeLong(key, keylen + 1, value);
        packInt(key, keylen + 9, position);

        final int dateStart = getDateStart(dateRange);
        final int dateEnd = getDateEnd(dateRange);

        // The text length only counts when the index stores it; otherwise it is forced to 0 so
        // that nothing uses it.
        if (storesTextLength())
        {
            textLength = encodeTextLength(textLength);
        }
        else
        {
            textLength = 0;
        }
        return new BTreeIndex2.SearchKey(key, keylen, value, position, textLength, dateStart, dateEnd);
    }

    @Override
    BTreeIndex2.SplitInfo insertIntoLeaf(final Page page, final BTreeIndex2.SearchKey key, final boolean unique)
    {
        int result = insertIntoPage(page, key, unique);
        if (result == 0)
        {
            return split(page);
        }
        else if (result < 3)
        {
            incrementNodeCount();
            if (result == 1)
            {
                incrementLeafCount();
            }
        }

        return null;
    }

    /**
     * @return 0 if full, 1 if added at new position, 2 if added without new position, 3 if added to
     *         existing posting list, 4 if nothing was added
     */
    final int insertIntoPage(Page page, BTreeIndex2.SearchKey key, boolean unique)
    {
        byte[] data = page.getDataReadOnly();
        // The last slot holds the prefix end, and it doubles as the start of key 0.
        final int prefixend = readUnsignedShort(data, data.length - 2);
        final int prefixlen = prefixend - 43;

        int nkeys = readUnsignedShort(data, 27);

        // An empty page takes the whole key as its prefix. The single key therefore has an empty
        // suffix.
        if (nkeys == 0)
        {
            assert prefixlen == 0 : prefixlen;

            data = page.getDataReadWrite();
            int keystart = 43 + key.keyLength;
            System.arraycopy(key.key, 0, data, 43, key.keyLength);
            writeShort(data, data.length - 2, keystart);
            // A packed 0 takes one byte, as the keystart++ below assumes.
            packInt(data, keystart, 0);
            keystart++;

            final PackedKey packed = new PackedKey(this, key);
            packed.writeTo(data, keystart);
            keystart += packed.length();

            // The slot at length - 4 is the end of key 0, which is also where free space now
            // starts.
            writeShort(data, data.length - 4, keystart);

            writeShort(data, 27, 1);

            // A key that is the first on an empty page is still not a new distinct key when a
            // neighbouring page already ends or starts with it. That case returns 2, so the caller
            // counts a value but not a key.
            if (existsInSibling(data, key))
            {
                return 2;
            }
            else
            {
                return 1;
            }
        }

        // Results 0 and 1 are taken to mean the key starts with the page prefix, so the key lies
        // inside this page's key range. A negative result means it sorts before every key here,
        // and anything above 1 means it sorts after every key.
        final int prefixcmp = compareKeys(key.key, 0, key.keyLength, data, 43, prefixlen);
        if ((prefixcmp >= 0) && (prefixcmp <= 1))
        {
            // look for existing key
            int low = 0;
            int high = nkeys - 1;
            do
            {
                // Binary search over the suffixes in slot order. On a match, the posting list runs
                // from just after the suffix to the next slot's start.
                final int mid = (high + low) >>> 1;
                final int offset = readUnsignedShort(data, data.length - 2 * (mid + 1));
                final int keylen = unpackInt(data, offset);
                final int keyoffset = offset + packedIntLen(keylen);
                final int cmp = compareKeys(key.key, prefixlen, key.keyLength - prefixlen, data, keyoffset, keylen);

                if (cmp == 0)
                {
                    final int end = readUnsignedShort(data, data.length - 2 * (mid + 2));
                    return insertIntoValueList(page, key, mid, keyoffset + keylen, end, unique);
                }

                if (cmp > 0)
                {
                    low = mid + 1;
                }
                else
                {
                    high = mid - 1;
                }
            }
            while (high >= low);

            // if we get here then this key is not on this node
            // low = index at which the new key is inserted

            final int freeend = data.length - 2 * (nkeys + 1);
            // The free area lies between the end of the key data (freespace) and the start of the
            // slot array (freeend).
            final int freespace = readUnsignedShort(data, freeend);
            final PackedKey packed = new PackedKey(this, key);
            final int suffixlen = key.keyLength - prefixlen;
            final int suffixlenLength = packedIntLen(suffixlen);
            final int keyValueLength = suffixlenLength + suffixlen + packed.length();

            // The extra 2 bytes pay for the one new slot entry that the slot array grows by.
            if (freeend - freespace < keyValueLength + 2)
            {
                return 0;
            }

            data = page.getDataReadWrite();
            // low is the insertion index. Its current start becomes the new key's start, and
            // everything from there to freespace moves right by the new entry's size.
            int start = readUnsignedShort(data, data.length - 2 * (low + 1));
            System.arraycopy(data, start, data, start + keyValueLength, freespace - start);

            // Walks from the new free-space slot down to low + 1. Each slot is rewritten from its
            // lower neighbour plus the shift, which moves the entries up by one place and opens
            // the slot at low.
            for (int idx = nkeys + 1; idx > low; idx--)
            {
                writeShort(data, data.length - 2 * (idx + 1), readUnsignedShort(data, data.length - 2 * idx) + keyValueLength);
            }
            packInt(data, start, suffixlen);
            start += suffixlenLength;
            System.arraycopy(key.key, prefixlen, data, start, suffixlen);
            start += suffixlen;
            packed.writeTo(data, start);

            writeShort(data, 27, nkeys + 1);

            // A key placed first or last on the page may equal the last key of the previous page
            // or the first key of the next one. In that case it is not a new distinct key.
            if (((low == 0) && matchesPrevSibling(data, key)) || ((low == nkeys) && matchesNextSibling(data, key)))
            {
                return 2;
            }
            else
            {
                return 1;
            }
        }

        // The key differs from the prefix somewhere inside it, so this loop stops before reaching
        // the prefix end. newprefixlen is the part they still share.
        int newprefixlen = 0;
        while (key.key[newprefixlen] == data[43 + newprefixlen])
        {
            newprefixlen++;
        }
        // The page prefix must shrink by this many bytes, and they are moved into the front of
        // every existing suffix.
        final int reduction = prefixlen - newprefixlen;
        assert reduction > 0;

        final int freeend = data.length - 2 * (nkeys + 1);
        final int freespace = readUnsignedShort(data, freeend);
        final PackedKey packed = new PackedKey(this, key);
        final int suffixlen = key.keyLength - newprefixlen;
        final int suffixlenLength = packedIntLen(suffixlen);
        final int keyValueLength = suffixlenLength + suffixlen + packed.length();

        // Net growth of the key area: each key gains the reduction plus any growth of its packed
        // length, and the prefix area loses the reduction once. Example: 3 keys, a reduction of 2
        // and no packed-length growth give -2 + 3*2 = 4 bytes.
        int movelen = -reduction;
        for (int idx = 0; idx < nkeys; idx++)
        {
            final int offset = readUnsignedShort(data, data.length - 2 * (idx + 1));
            final int oldsuffixlen = unpackInt(data, offset);
            final int newsuffixlen = oldsuffixlen + reduction;
            movelen += packedIntLen(newsuffixlen) - packedIntLen(oldsuffixlen) + reduction;
        }

        assert movelen >= 0;

        // Space is needed for the moved keys, the new key and one new slot.
        if (freeend - freespace < movelen + keyValueLength + 2)
        {
            return 0;
        }

        data = page.getDataReadWrite();
        int newfreespace = freespace + movelen;

        int keystart;
        int moveend = newfreespace;
        // The old key data is moved right into its new place, so the copy runs from the last key
        // down. That way no source bytes are overwritten before they are read.
        writeShort(data, data.length - 2 * (nkeys + 1), moveend);

        for (int idx = nkeys; idx > 0; idx--)
        {
            final int offset = readUnsignedShort(data, data.length - 2 * idx);
            final int oldsuffixlen = unpackInt(data, offset);
            final int oldsuffixlenLength = packedIntLen(oldsuffixlen);
            keystart = offset + oldsuffixlenLength;
            // moveend - movelen is where this key's old data ends, because every key after it has
            // already been moved by the remaining movelen.
            final int valuelen = moveend - movelen - keystart;
            moveend -= valuelen;
            System.arraycopy(data, keystart, data, moveend, valuelen);
            moveend -= reduction;
            // Key 0's moved data lands at or above the old prefix end. The prefix bytes being
            // copied into each suffix are therefore still intact, even on the last pass.
            System.arraycopy(data, 43 + newprefixlen, data, moveend, reduction);
            movelen -= reduction;
            final int newsuffixlen = oldsuffixlen + reduction;
            final int newsuffixlenLength = packedIntLen(newsuffixlen);
            moveend -= newsuffixlenLength;
            packInt(data, moveend, newsuffixlen);
            movelen -= newsuffixlenLength - oldsuffixlenLength;
            // When idx is 1, this rewrites the prefix-end slot as 43 + newprefixlen, which is
            // where the shortened prefix now ends.
            writeShort(data, data.length - 2 * idx, moveend);
        }

        assert movelen == -reduction;
        assert moveend == 43 + newprefixlen;
        nkeys++;

        // A key that does not share the full prefix sorts before every key here (negative) or
        // after every key. It can only go first or last.
        if (prefixcmp < 0)
        {
            // To go first, all keys shift right by the new entry's size and every slot moves up
            // one place, while slot 0 keeps the old start.
            keystart = readUnsignedShort(data, data.length - 2);
            System.arraycopy(data, keystart, data, keystart + keyValueLength, newfreespace - keystart);
            for (int idx = nkeys; idx > 0; idx--)
            {
                writeShort(data, data.length - 2 * (idx + 1), readUnsignedShort(data, data.length - 2 * idx) + keyValueLength);
            }
        }
        else
        {
            // To go last, the new key starts at the new free-space start, which the loop above
            // already wrote into what is now the last key's slot.
            keystart = newfreespace;
            writeShort(data, data.length - 2 * (nkeys + 1), keystart + keyValueLength);
        }

        packInt(data, keystart, suffixlen);
        keystart += suffixlenLength;
        System.arraycopy(key.key, newprefixlen, data, keystart, suffixlen);
        keystart += suffixlen;
        packed.writeTo(data, keystart);

        writeShort(data, 27, nkeys);

        // The new key sits at the page edge, so only the neighbouring page on that side can
        // already hold it.
        if ((prefixcmp < 0) ? matchesPrevSibling(data, key) : matchesNextSibling(data, key))
        {
            return 2;
        }
        else
        {
            return 1;
        }
    }

    /**
     * @return 0 if full, 1 if added at new position, 2 if added without new position, 3 if added to
     *         existing posting list, 4 if nothing was added
     */
    private int insertIntoValueList(Page page, BTreeIndex2.SearchKey key, int mid, int offset, int end, boolean unique)
    {
        final IndexFlags flags = new IndexFlags(this);
        byte[] data = page.getDataReadWrite();
        final int nkeys = readUnsignedShort(data, 27);
        final int freeend = data.length - 2 * (nkeys + 1);
        // Free bytes on the page. Every branch below checks its growth against this before it
        // moves anything.
        final int freespace = readUnsignedShort(data, freeend);
        final int available = freeend - freespace;

        final PageValue unpacked = new PageValue(data, offset);
        long value = unpacked.value;
        // A unique key that already holds a different value is rejected through throwKeyTooLong.
        if (unique && (value != key.value))
        {
            throwKeyTooLong(key.key, 0, key.keyLength);
        }

        // The new value sorts below the current first value, so it takes the full first-value
        // form. The old first value is re-stored as a difference. Example: first value 100 and new
        // value 40 give a new full entry for 40 followed by the difference 60.
        if (unsignedLess(key.value, value))
        {
            final PackedKey packed = new PackedKey(flags, key);
            long diff = value - key.value;
            // The growth is the new full entry plus the packed difference, less the old full
            // entry. The old entry's trailing fields stay where they are.
            int extra = packed.length() + packedLongLen(diff) - unpacked.length;
            if (extra > available)
            {
                return 0;
            }
            // After the gap opens, the old first value's text length, dates and positions sit
            // right after the new entry and the difference. The new entry carries its own fields
            // through packed.writeTo.
            openGap(data, offset, extra, freespace, mid, nkeys);
            packed.writeTo(data, offset);
            packLong(data, offset + packed.length(), diff);
            return 2;
        }

        offset += unpacked.length;
        // A new value gets a single position with the has-next bit clear, so rawpos is the
        // position shifted left by one.
        int posTail = key.position & Integer.MAX_VALUE;
        int rawpos = posTail << 1;

        // Walks the later values. Each loop pass starts with offset just after the current value's
        // id.
        while (value != key.value)
        {
            offset = flags.nextValueOffset(data, offset);
            // Reaching end means key.value is larger than every value, so it is appended as a
            // difference from the last value, followed by its fields.
            if (offset == end)
            {
                long diff = key.value - value;
                final int diffLength = packedLongLen(diff);
                int extra = diffLength + flags.skip(rawpos);
                if (extra > available)
                {
                    return 0;
                }
                openGap(data, offset, extra, freespace, mid, nkeys);
                packLong(data, offset, diff);
                offset += diffLength;
                if (flags.hasTextLength)
                {
                    writeByte(data, offset++, key.textLength);
                }
                if (flags.hasVersionInfo)
                {
                    writeInt(data, offset, key.dateStart);
                    offset += 4;
                    writeInt(data, offset, key.dateEnd);
                    offset += 4;
                }
                if (flags.hasPosition)
                {
                    packInt(data, offset, rawpos);
                }
                return 2;
            }

            assert offset < end : offset;

            final long diff = unpackLong(data, offset);
            final long nextValue = value + diff;
            // key.value falls between value and nextValue. The old difference is replaced by diff1
            // (to the new value), then the new value's fields, then diff2 (to the old next value).
            // Example: values 10 and 30 with a new value of 18 give diff1 = 8 and diff2 = 12,
            // where the old difference was 20.
            if (unsignedLess(key.value, nextValue))
            {
                final long diff1 = key.value - value;
                final long diff2 = nextValue - key.value;
                final int diff1Length = packedLongLen(diff1);
                int extra = diff1Length + flags.skip(rawpos) + packedLongLen(diff2) - packedLongLen(diff);
                if (extra > available)
                {
                    return 0;
                }
                openGap(data, offset, extra, freespace, mid, nkeys);
                packLong(data, offset, diff1);
                offset += diff1Length;
                if (flags.hasTextLength)
                {
                    writeByte(data, offset++, key.textLength);
                }
                if (flags.hasVersionInfo)
                {
                    writeInt(data, offset, key.dateStart);
                    offset += 4;
                    writeInt(data, offset, key.dateEnd);
                    offset += 4;
                }
                if (flags.hasPosition)
                {
                    packInt(data, offset, rawpos);
                    offset += packedIntLen(rawpos);
                }
                packLong(data, offset, diff2);
                return 2;
            }
            value = nextValue;
            offset += packedLongLen(diff);
        }

        // The value is already present. Without positions there is nothing more to add, so the
        // result is 4.
        if (!flags.hasPosition)
        {
            return 4;
        }

        // Skips the value's text-length byte and dates to reach its first position.
        if (flags.hasTextLength)
        {
            offset++;
        }
        if (flags.hasVersionInfo)
        {
            offset += 8;
        }

        // look for existing position
        int curRawpos;
        // Positions are stored as (delta << 1) | hasNext. curPos accumulates the absolute position
        // while the loop walks the list.
        int curPos = 0;
        int hasNextBit;
        do
        {
            curRawpos = unpackInt(data, offset);
            int prevPos = curPos;
            curPos += (curRawpos >>> 1);
            if (curPos == posTail)
            {
                return 4;
            }
            hasNextBit = curRawpos & 1;
            // Insert inside the list. Example: positions 3 and 7 are stored as 7 and 8. Inserting
            // 5 stops at curPos 7 with prevPos 3, and writes ((5-3) << 1)|1 = 5, then ((7-5) <<
            // 1)|0 = 4, in place of 8. This gives 7, 5, 4, that is 3, 5, 7.
            if (curPos > posTail)
            {
                int rawPosDiff = ((posTail - prevPos) << 1) | 1;
                int nextPosDiff = ((curPos - posTail) << 1) | hasNextBit;
                int rawPosDiffLength = packedIntLen(rawPosDiff);
                int extra = rawPosDiffLength + packedIntLen(nextPosDiff) - packedIntLen(curRawpos);
                if (extra > available)
                {
                    return 0;
                }
                openGap(data, offset, extra, freespace, mid, nkeys);
                packInt(data, offset, rawPosDiff);
                offset += rawPosDiffLength;
                packInt(data, offset, nextPosDiff);
                return 3;
            }
            offset += packedIntLen(curRawpos);
        }
        while (hasNextBit != 0);

        // Appends after the last position. The new delta ends the list, so its has-next bit is
        // zero.
        int rawPosDiff = (posTail - curPos) << 1; // implicit second has-next bit is zero
        int extra = packedIntLen(rawPosDiff);
        if (extra > available)
        {
            return 0;
        }

        // The has-next flag is bit 0 of the last byte of the previous packed position, which ends
        // at offset - 1. That byte sits below the gap, so the shift does not move it.
        data[offset - 1] |= 1; // set has-next bit

        openGap(data, offset, extra, freespace, mid, nkeys);
        packInt(data, offset, rawPosDiff);
        return 3;
    }

    private static void openGap(byte[] data, int offset, int extra, int freespace, int mid, int nkeys)
    {
        System.arraycopy(data, offset, data, offset + extra, freespace - offset);
        copyChildOffsets(data, mid + 2, nkeys + 1, data, 0, extra);
    }

    private static int skipPositions(byte[] data, int offset)
    {
        while (true)
        {
            int rawpos = unpackInt(data, offset);
            offset += packedIntLen(rawpos);
            if ((rawpos & 1) == 0)
            {
                return offset;
            }
        }
    }

    private SplitInfo split(Page oldPage)
    {
        final Page newPage = splitLeafPage(oldPage);
        byte[] oldData = oldPage.getDataReadOnly();
        final int nkeys = readUnsignedShort(oldData, 27);
        if (nkeys == 1)
        {
            return splitLeaf(oldPage, newPage);
        }

        final int freeend = oldData.length - 2 * (nkeys + 1);
        final int freespace = readUnsignedShort(oldData, freeend);
        final int prefixend = readUnsignedShort(oldData, oldData.length - 2);
        // Byte midpoint of the used key area, rounded up. The key whose start lies closest to it
        // becomes the first key on the new page.
        final int halfway = (prefixend + freespace + 1) >>> 1;
        int lastkeyOffset = readUnsignedShort(oldData, oldData.length - 2 * nkeys);
        int distance = lastkeyOffset - halfway;
        int k;
        // Starts from the last key and moves left while the key starts get closer to the midpoint.
        // Since k stops at 2 or above, both pages keep at least one key.
        for (k = nkeys - 1; k > 1; k--)
        {
            final int offset = readUnsignedShort(oldData, oldData.length - 2 * k);
            final int d = Math.abs(offset - halfway);
            if (d >= distance)
            {
                break;
            }
            distance = d;
        }

        // prevOffset is the start of key k - 1, the last key kept, and nextOffset is the start of
        // key k, the first key moved.
        int prevOffset = readUnsignedShort(oldData, oldData.length - 2 * k);
        int nextOffset = readUnsignedShort(oldData, oldData.length - 2 * (k + 1));

        final int prevkeylen = unpackInt(oldData, prevOffset);
        prevOffset += packedIntLen(prevkeylen);

        final int nextkeylen = unpackInt(oldData, nextOffset);
        nextOffset += packedIntLen(nextkeylen);

        int common = 0;
        while ((common < prevkeylen) && (oldData[prevOffset + common] == oldData[nextOffset + common]))
        {
            common++;
        }
        // The separator is the page prefix, the bytes the two keys share, and one more byte of key
        // k. Example: suffixes "apple" and "apricot" under prefix "x" give "xapr", which sorts
        // after the kept key and not after the moved one.
        final int prefixlen = prefixend - 43;
        final byte[] splitKey = new byte[prefixlen + common + 1];
        System.arraycopy(oldData, 43, splitKey, 0, prefixlen);
        System.arraycopy(oldData, nextOffset, splitKey, prefixlen, common + 1);

        // The new page's prefix is the old prefix plus the bytes shared by key k and the last key.
        // Keys are sorted, so every key between them shares those bytes too.
        lastkeyOffset += packedIntLen(oldData, lastkeyOffset);
        common = 0;
        while ((common < nextkeylen) && (oldData[nextOffset + common] == oldData[lastkeyOffset + common]))
        {
            common++;
        }

        byte[] newData = newPage.getDataReadWrite();
        final int newNkeys = nkeys - k;
        writeShort(newData, 27, newNkeys);
        System.arraycopy(oldData, 43, newData, 43, prefixlen);
        int dest = 43 + prefixlen;
        System.arraycopy(oldData, nextOffset, newData, dest, common);
        dest += common;
        writeShort(newData, newData.length - 2, dest);
        // For each moved key, reads its end from the next slot and its start from this one, strips
        // the shared bytes from its suffix, and copies the rest of the suffix with the posting
        // list. It then records the key's end as the next slot on the new page.
        for (int idx = 0; idx < newNkeys; idx++)
        {
            final int offset = oldData.length - 2 * (k + idx + 2);
            final int end = readUnsignedShort(oldData, offset);
            int start = readUnsignedShort(oldData, offset + 2);
            final int keylen = unpackInt(oldData, start);
            final int keylenLength = packedIntLen(keylen);
            start += keylenLength + common;
            final int newkeylen = keylen - common;
            packInt(newData, dest, newkeylen);
            dest += packedIntLen(newkeylen);
            final int tocopy = end - start;
            System.arraycopy(oldData, start, newData, dest, tocopy);
            dest += tocopy;
            writeShort(newData, newData.length - 2 * (idx + 2), dest);
        }

        oldData = oldPage.getDataReadWrite();
        // Lowering the count to k is enough for the old page: key k's old start is now read as the
        // free-space mark.
        writeShort(oldData, 27, k);

        // The kept keys may now share more leading bytes, so they are moved into the prefix.
        compactPrefix(oldData);

        final SplitInfo splitInfo = new SplitInfo(splitKey, 0, splitKey.length);
        splitInfo.childPage = newPage.getPageId();
        return splitInfo;
    }

    private SplitInfo splitLeaf(Page oldPage, Page newPage)
    {
        final IndexFlags flags = new IndexFlags(this);

        byte[] oldData = oldPage.getDataReadOnly();
        final int end = readUnsignedShort(oldData, oldData.length - 4);
        final int start = readUnsignedShort(oldData, oldData.length - 2);
        // end is the end of key 0, start is its start (the prefix end), and halfway is their byte
        // midpoint, rounded up.
        final int halfway = (start + end + 1) >>> 1;

        int keylen = unpackInt(oldData, start);
        int keylenLength = packedIntLen(keylen);
        int keystart = start + keylenLength;
        int nodeoffset = keystart + keylen;
        final PageValue unpacked = new PageValue(oldData, nodeoffset);

        long value = unpacked.value;
        // Walks the values and stops at the first one that starts at or after halfway, or at the
        // last value when none does. value and nodeoffset then describe the value where the cut
        // falls.
        int k = nodeoffset + unpacked.length;
        while (true)
        {
            k = flags.nextValueOffset(oldData, k);
            if (k == end)
            {
                break;
            }
            nodeoffset = k;
            long diff = unpackLong(oldData, nodeoffset);
            value += diff;
            if (nodeoffset >= halfway)
            {
                break;
            }
            k = nodeoffset + packedLongLen(diff);
        }

        // Differences between stored values are never zero, so value still equals the first value
        // only when the list holds that one value.
        final boolean singleValue = (value == unpacked.value);

        final int prefixlen = start - 43;
        // The value that goes first on the new page must be stored in full form, without its
        // fields, which are written separately below.
        final PackedKey packed = packValue(value);

        int textLength = 0;
        int dateStart = 0;
        int dateEnd = 0;
        int position = 0;
        int copystart;
        int newValueend;
        if (singleValue)
        {
            copystart = nodeoffset + unpacked.length;
            if (flags.storesTextLength())
            {
                textLength = unpack1(oldData, copystart++);
            }
            if (flags.storesVersionInfo())
            {
                dateStart = readInt(oldData, copystart);
                copystart += 4;
                dateEnd = readInt(oldData, copystart);
                copystart += 4;
            }
            if (!flags.storesPositions())
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Trying to split single value without positions in compressed index");
            }
            do
            {
                newValueend = copystart;
                final int rawpos = unpackInt(oldData, newValueend);
                copystart = newValueend + packedIntLen(rawpos);
                position += (rawpos >>> 1);
            }
            while (newValueend <= halfway);
        }
        else
        {
            // With several values, the cut is at the start of the chosen value's difference. That
            // difference is dropped, because the value is rewritten in full on the new page.
            newValueend = nodeoffset;
            copystart = nodeoffset + packedLongLen(oldData, nodeoffset);
        }

        final byte[] newData = newPage.getDataReadWrite();
        // The new page holds one key. Its prefix is the old prefix plus the whole suffix, and a
        // single zero byte stands for the empty packed suffix length.
        writeShort(newData, 27, 1);

        System.arraycopy(oldData, 43, newData, 43, prefixlen);
        int dest = 43 + prefixlen;
        System.arraycopy(oldData, keystart, newData, dest, keylen);
        dest += keylen;
        final int newkeylen = dest - 43;
        writeShort(newData, newData.length - 2, dest);
        newData[dest++] = 0;

        packed.writeTo(newData, dest);
        dest += packed.length();

        if (singleValue)
        {
            if (flags.storesTextLength())
            {
                writeByte(newData, dest++, textLength);
            }
            if (flags.storesVersionInfo())
            {
                writeInt(newData, dest, dateStart);
                dest += 4;
                writeInt(newData, dest, dateEnd);
                dest += 4;
            }
            // The first position moved is written as an absolute delta from 0, with the has-next
            // bit set.
            int rawpos = (position << 1) | 1;
            packInt(newData, dest, rawpos);
            dest += packedIntLen(rawpos);
        }

        // Copies what follows the cut point, either the rest of the position list or the remaining
        // values with their differences unchanged.
        final int tocopy = end - copystart;
        System.arraycopy(oldData, copystart, newData, dest, tocopy);
        dest += tocopy;
        writeShort(newData, newData.length - 4, dest);

        oldData = oldPage.getDataReadWrite();

        if (singleValue)
        {
            // The old page's list now ends at newValueend, so the position before it loses its
            // has-next bit.
            oldData[newValueend - 1] &= ~1; // clear has next bit of the last position left on the old page
        }

        writeShort(oldData, oldData.length - 4, newValueend);

        compactPrefix(oldData);

        // Same layout as createSearchKey: key, zero byte, value at newkeylen + 1, and, when one
        // value was cut, the packed position at newkeylen + 9.
        final byte[] splitKey = new byte[newkeylen + 9 + (singleValue ? packedIntLen(position) : 0)];

        System.arraycopy(newData, 43, splitKey, 0, newkeylen);
        writeLong(splitKey, newkeylen + 1, value);
        if (singleValue)
        {
            // The same value now appears on both pages, once per page, so the node count goes up
            // by one.
            packInt(splitKey, newkeylen + 9, position);
            incrementNodeCount();
        }

        final SplitInfo splitInfo = new SplitInfo(splitKey, 0, splitKey.length);
        splitInfo.childPage = newPage.getPageId();
        return splitInfo;
    }

    private void compactPrefix(byte[] data)
    {
        final int nkeys = readUnsignedShort(data, 27);

        int k = data.length - 2;
        final int prefixend = readUnsignedShort(data, k);
        int keylen = unpackInt(data, prefixend);
        int keylenLength = packedIntLen(keylen);
        final int firstKeylen = keylen;
        final int firstKeystart = prefixend + keylenLength;
        final int lastKey = readUnsignedShort(data, data.length - 2 * nkeys);
        keylen = unpackInt(data, lastKey);
        keylenLength = packedIntLen(keylen);
        final int lastKeylen = keylen;
        final int lastKeystart = lastKey + keylenLength;

        int i = 0;
        final int min = Math.min(firstKeylen, lastKeylen);
        while (i < min && data[firstKeystart + i] == data[lastKeystart + i])
        {
            i++;
        }
        // Nothing is shared, so the page stays as it is.
        if (i == 0)
        {
            return;
        }

        // The shared bytes are saved first, because the rewrite below overwrites key 0's old
        // bytes, where they came from.
        final byte[] extra = new byte[i];
        System.arraycopy(data, firstKeystart, extra, 0, i);

        int offset = prefixend;
        int dest = prefixend + i;

        // Each key is moved left to dest, with its suffix shortened by i and a new packed length.
        // Keys only shrink, so the writes never pass data that has not yet been read.
        for (int idx = 0; idx < nkeys; idx++)
        {
            final int oldKeylen = unpackInt(data, offset);
            final int newKeylen = oldKeylen - i;

            writeShort(data, k, dest);
            packInt(data, dest, newKeylen);
            dest += packedIntLen(newKeylen);

            int start = offset + packedIntLen(oldKeylen) + i;
            k -= 2;
            // The next slot still holds the next key's old start, which is this key's old end. It
            // is read here before the next pass overwrites it.
            final int end = readUnsignedShort(data, k);
            final int tocopy = end - start;
            System.arraycopy(data, start, data, dest, tocopy);
            dest += tocopy;

            offset = end;
        }

        writeShort(data, data.length - 2 * (nkeys + 1), dest);

        // Key 0 now starts i bytes later, so the freed bytes directly after the old prefix receive
        // the saved bytes, and the prefix grows.
        System.arraycopy(extra, 0, data, prefixend, i);
    }

    @Override
    boolean needsRetry()
    {
        return true;
    }

    @Override
    Pair<Boolean, Boolean> removeFromLeaf(Page page, final BTreeIndex2.SearchKey key)
    {
        byte[] data = page.getDataReadOnly();

        final int prefixend = readUnsignedShort(data, data.length - 2);
        final int prefixlen = prefixend - 43;

        final int prefixcmp = compareKeys(key.key, 0, key.keyLength, data, 43, prefixlen);
        if ((prefixcmp >= 0) && (prefixcmp <= 1))
        {
            int nkeys = readUnsignedShort(data, 27);
            int low = 0;
            int high = nkeys - 1;
            do
            {
                final int mid = (high + low) / 2;
                final int offset = readUnsignedShort(data, data.length - 2 * (mid + 1));
                final int suffixlen = unpackInt(data, offset);
                final int suffixlenLength = packedIntLen(suffixlen);
                final int cmp = compareKeys(key.key, prefixlen, key.keyLength - prefixlen, data, offset + suffixlenLength, suffixlen);
                if (cmp == 0)
                {
                    final int keyend = offset + suffixlenLength + suffixlen;
                    int nodeoffset = keyend;

                    final int end = readUnsignedShort(data, data.length - 2 * (mid + 2));
                    final int freespace = readUnsignedShort(data, data.length - 2 * (nkeys + 1));

                    // The walk keeps nodeoffset at the start of the current value's entry (its
                    // full form or its difference), diff at its difference and k just past its id.
                    int k = nodeoffset;
                    final PageValue unpacked = new PageValue(data, k);
                    k += unpacked.length;
                    long value = unpacked.value;
                    long diff = 0;
                    final IndexFlags flags = new IndexFlags(this);
                    while (true)
                    {
                        if (value == key.value)
                        {
                            break;
                        }
                        // Values are sorted, so once key.value is below the current value it
                        // cannot appear further on.
                        if (unsignedLess(key.value, value))
                        {
                            // key not found, nothing to do.
                            return Pair.of(false, false);
                        }
                        k = flags.nextValueOffset(data, k);
                        if (k == end)
                        {
                            // key not found, nothing to do.
                            return Pair.of(false, false);
                        }
                        assert k < end : k;

                        nodeoffset = k;
                        diff = unpackLong(data, k);
                        k += packedLongLen(diff);
                        value += diff;
                    }

                    // Skips the text-length byte and dates, so k lands on the positions or on the
                    // next value.
                    if (flags.hasTextLength)
                    {
                        k++;
                    }

                    if (flags.hasVersionInfo)
                    {
                        k += 8;
                    }

                    // Without positions, a found value is removed whole, and the node count drops.
                    if (!flags.hasPosition)
                    {
                        decrementNodeCount();

                        // The removed value is the first one, stored in full.
                        if (nodeoffset == keyend)
                        {
                            // It was also the only value, so the whole key goes. The leaf count
                            // drops only when no neighbouring page still holds this key.
                            if (k == end)
                            {
                                if (!existsInSibling(data, key))
                                {
                                    decrementLeafCount();
                                }

                                // The last key on the page is gone, and the page is handed to
                                // unlinkPage.
                                if (nkeys == 1)
                                {
                                    unlinkPage(data);
                                    return Pair.of(true, true);
                                }

                                data = page.getDataReadWrite();
                                // Closes the key's bytes from offset to end. The later slot
                                // entries go to copyChildOffsets with a shift of 1 and a delta of
                                // offset - end, and together with the lower count this drops key
                                // mid's slot.
                                System.arraycopy(data, end, data, offset, freespace - end);
                                copyChildOffsets(data, mid + 2, nkeys, data, 1, offset - end);
                                writeShort(data, 27, nkeys - 1);
                                return Pair.of(true, false);
                            }

                            data = page.getDataReadWrite();
                            // The next value becomes the first, so its difference is replaced by
                            // its full form. Example: a first value of 100 and next difference 20
                            // leave a full entry for 120. extra is the number of bytes freed.
                            final long nextDiff = unpackLong(data, k);
                            final long nextValue = value + nextDiff;
                            final PackedKey packedNext = packValue(nextValue);
                            final int extra = k + packedLongLen(nextDiff) - nodeoffset - packedNext.length();
                            assert extra >= 0 : extra;
                            closeGap(data, nodeoffset, extra, freespace, mid, nkeys);
                            packedNext.writeTo(data, nodeoffset);
                            return Pair.of(true, false);
                        }

                        data = page.getDataReadWrite();
                        // The removed value was the last one, so everything from its difference to
                        // the end of the list is dropped.
                        if (k == end)
                        {
                            final int extra = end - nodeoffset;
                            closeGap(data, nodeoffset, extra, freespace, mid, nkeys);
                            return Pair.of(true, false);
                        }

                        assert diff != 0;

                        // A middle value: the following difference absorbs the removed one.
                        // Example: values 10, 18 and 30, stored as differences 8 and 12 after 10,
                        // become 10 with one difference of 20 when 18 is removed.
                        final long oldNextDiff = unpackLong(data, k);
                        final long newNextDiff = oldNextDiff + diff;
                        final int extra = k + packedLongLen(oldNextDiff) - nodeoffset - packedLongLen(newNextDiff);

                        assert extra >= 0 : extra;
                        closeGap(data, nodeoffset, extra, freespace, mid, nkeys);
                        packLong(data, nodeoffset, newNextDiff);
                        return Pair.of(true, false);
                    }

                    // Looks for key.position in the value's delta list while tracking absolute
                    // positions, as the insert does.
                    int rawpos;
                    boolean last;
                    boolean first = true;
                    int pos = 0;
                    final int posTail = key.position & Integer.MAX_VALUE;
                    do
                    {
                        rawpos = unpackInt(data, k);
                        final int posend = k + packedIntLen(rawpos);
                        final int prev = pos;
                        pos += rawpos >>> 1;
                        last = (rawpos & 1) == 0;

                        if (pos == posTail)
                        {
                            // The position is the value's only one, so the whole value is removed
                            // by the code after the loop.
                            if (first && last)
                            {
                                k = posend; // only position, so the whole value is removed
                                break;
                            }

                            data = page.getDataReadWrite();
                            final int movelen;
                            if (last)
                            {
                                // last, so remove this position and clear the has next bit
                                // of the previous position
                                data[k - 1] &= ~1;
                                System.arraycopy(data, posend, data, k, freespace - posend);
                                movelen = k - posend;
                            }
                            else
                            {
                                // not last, so we combine the deltas for
                                // this and the next position
                                rawpos = unpackInt(data, posend);
                                final int nextpos = pos + (rawpos >>> 1);
                                // Example: positions 3, 5 and 7 are stored as 7, 5 and 4. Removing
                                // 5 merges its delta with the next one: ((7-3) << 1)|0 = 8. This
                                // gives 7, 8, that is 3 and 7.
                                final int rawdiff = (((nextpos - prev) << 1) | (rawpos & 1));
                                packInt(data, k, rawdiff);
                                int start = posend + packedIntLen(rawpos);
                                int newStart = k + packedIntLen(rawdiff);
                                System.arraycopy(data, start, data, newStart, freespace - start);
                                movelen = newStart - start;
                            }
                            // The later key starts and the free-space mark move by movelen, which
                            // is zero or negative.
                            copyChildOffsets(data, mid + 2, nkeys + 1, data, 0, movelen);
                            // Only a position was removed, so the value and the counts are
                            // unchanged.
                            return Pair.of(false, false);
                        }

                        if (last)
                        {
                            // not found, do nothing.
                            return Pair.of(false, false);
                        }
                        k = posend;
                        first = false;
                    }
                    while (true);

                    // The code from here repeats the whole-value removal above, for a value whose
                    // last position was just removed.
                    decrementNodeCount();

                    if (nodeoffset == keyend)
                    {
                        if (k == end)
                        {
                            if (!existsInSibling(data, key))
                            {
                                decrementLeafCount();
                            }

                            if (nkeys == 1)
                            {
                                unlinkPage(data);
                                return Pair.of(true, true);
                            }

                            data = page.getDataReadWrite();
                            System.arraycopy(data, end, data, offset, freespace - end);
                            copyChildOffsets(data, mid + 2, nkeys, data, 1, offset - end);
                            writeShort(data, 27, nkeys - 1);
                            return Pair.of(true, false);
                        }

                        data = page.getDataReadWrite();
                        final long nextDiff = unpackLong(data, k);
                        final long nextValue = value + nextDiff;
                        final PackedKey packedNext = packValue(nextValue);
                        final int extra = k + packedLongLen(nextDiff) - nodeoffset - packedNext.length();
                        assert extra >= 0 : extra;
                        closeGap(data, nodeoffset, extra, freespace, mid, nkeys);
                        packedNext.writeTo(data, nodeoffset);
                        return Pair.of(true, false);
                    }
                    data = page.getDataReadWrite();
                    if (k == end)
                    {
                        final int extra = end - nodeoffset;
                        closeGap(data, nodeoffset, extra, freespace, mid, nkeys);
                        return Pair.of(true, false);
                    }

                    assert diff != 0;

                    final long oldNextDiff = unpackLong(data, k);
                    final long newNextDiff = oldNextDiff + diff;
                    final int extra = k + packedLongLen(oldNextDiff) - nodeoffset - packedLongLen(newNextDiff);
                    assert extra >= 0 : extra;
                    closeGap(data, nodeoffset, extra, freespace, mid, nkeys);
                    packLong(data, nodeoffset, newNextDiff);
                    return Pair.of(true, false);
                }

                // key is not on this node
                if (cmp > 0)
                {
                    low = mid + 1;
                }
                else
                {
                    high = mid - 1;
                }
            }
            while (high >= low);
        }

        // key was not found, do nothing.
        return Pair.of(false, false);
    }

    private PackedKey packValue(final long value)
    {
        return new PackedKey(new IndexStateCheck()
        {
            @Override
            public boolean storesTextLength()
            {
                return false;
            }

            @Override
            public boolean storesPositions()
            {
                return false;
            }

            @Override
            public boolean storesVersionInfo()
            {
                return false;
            }
        }, new BTreeIndex2.SearchKey(null, 0, value, 0, 0, 0, 0));
    }

    private static void closeGap(byte[] data, int offset, int extra, int freespace, int mid, int nkeys)
    {
        int end = offset + extra;
        System.arraycopy(data, end, data, offset, freespace - end);
        copyChildOffsets(data, mid + 2, nkeys + 1, data, 0, -extra);
    }

    private boolean existsInSibling(byte[] data, final BTreeIndex2.SearchKey key)
    {
        return matchesPrevSibling(data, key) || matchesNextSibling(data, key);
    }

    private boolean matchesPrevSibling(byte[] data, final BTreeIndex2.SearchKey key)
    {
        // The previous page's last key is compared, through the slot just before its free-space
        // mark.
        long prev = readLong7(data, 29);
        if (prev != 0)
        {
            byte[] prevData = getSession().getPage(prev).getDataReadOnly();
            int nkeys = readUnsignedShort(prevData, 27);
            int offset = readUnsignedShort(prevData, prevData.length - 2 * nkeys);
            return matchesKeyAt(prevData, offset, key);
        }
        return false;
    }

    private boolean matchesNextSibling(byte[] data, final BTreeIndex2.SearchKey key)
    {
        // The next page's first key is compared. Its start is that page's prefix end.
        long next = readLong7(data, 36);
        if (next != 0)
        {
            byte[] nextData = getSession().getPage(next).getDataReadOnly();
            int offset = readUnsignedShort(nextData, nextData.length - 2);
            return matchesKeyAt(nextData, offset, key);
        }
        return false;
    }

    private boolean matchesKeyAt(byte[] data, final int offset, final BTreeIndex2.SearchKey key)
    {
        final int prefixend = readUnsignedShort(data, data.length - 2);
        final int prefixlen = prefixend - 43;

        final int prefixcmp = compareKeys(key.key, 0, key.keyLength, data, 43, prefixlen);
        if ((prefixcmp < 0) || (prefixcmp > 1))
        {
            return false;
        }

        final int nextkeylen = unpackInt(data, offset);
        return compareKeys(key.key, prefixlen, key.keyLength - prefixlen, data, offset + packedIntLen(nextkeylen), nextkeylen) == 0;
    }

    @Override
    void addToLeafCount(int delta)
    {
        long nkeys = getNumberOfKeys();
        long newNkeys = nkeys + delta;
        assert newNkeys >= 0;
        setFirstPageNumber(newNkeys);
    }

    @Override
    void addToNodeCount(int delta)
    {
        long nodes = getNumberOfNodes();
        long newNodes = nodes + delta;
        assert newNodes >= 0;
        setNodeTotal(newNodes);
    }

    @Override
    void addToIndexedNodes(int delta)
    {
        long nNodes = getNumberOfIndexedNodes();
        long newNodes = nNodes + delta;
        assert newNodes >= 0;
        setNumberOfIndexedNodes(newNodes);
    }

    @Override
    SortedIndexIterator scanLeaf(Page page, boolean descending, final byte[] endSearchKey, final boolean endPrefix, final boolean endExclusive)
    {
        if (descending)
        {
            final byte[] data = page.getDataReadOnly();
            final int nkeys = readUnsignedShort(data, 27);
            return KeyIterator.fromLastPage(this, page, nkeys, endSearchKey, endPrefix, endExclusive, descending); 
        }
        return KeyIterator.fromNextPage(this, page, 0, endSearchKey, endPrefix, endExclusive, descending); 
    }

    @Override
    SortedIndexIterator scanLeafRange(Page page, boolean descending, int limit, byte[] searchKey, final boolean startPrefix, final boolean startExclusive, byte[] endSearchKey, final boolean endPrefix, final boolean endExclusive)
    {
        byte[] data = page.getDataReadOnly();
        final int prefixend = readUnsignedShort(data, data.length - 2);
        final int prefixlen = prefixend - 43;

        final int prefixcmp = compareKeys(searchKey, 0, searchKey.length, data, 43, prefixlen);
        // searchKey sorts before every key here. A descending scan anchors at key 0, so its first
        // step goes to the previous page, and an ascending scan starts at key 0.
        if (prefixcmp < 0)
        {
            if (descending)
            {
                return KeyIterator.fromLastPage(this, page, 0, endSearchKey, endPrefix, endExclusive, descending);
            }
            return KeyIterator.fromNextPage(this, page, 0, endSearchKey, endPrefix, endExclusive, descending);
        }
        // searchKey sorts after every key here. Descending starts from the last key, and ascending
        // anchors at the last key so that its first step moves to the next page.
        if (prefixcmp > 1)
        {
            final int nkeys = readUnsignedShort(data, 27);
            if (descending)
            {
                return KeyIterator.fromLastPage(this, page, nkeys, endSearchKey, endPrefix, endExclusive, descending);
            }
            return KeyIterator.fromLastPage(this, page, nkeys - 1, endSearchKey, endPrefix, endExclusive, descending);
        }

        int nkeys = readUnsignedShort(data, 27);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low)
        {
            final int mid = (high + low) / 2;
            final int offset = readUnsignedShort(data, data.length - 2 * (mid + 1));
            final int keylen = unpackInt(data, offset);
            final int keylenLength = packedIntLen(keylen);
            final int cmp = compareKeys(searchKey, prefixlen, searchKey.length - prefixlen, data, offset + keylenLength, keylen);
            // An exact match. An exclusive start anchors on the match, so that the first step
            // moves past it in the scan's direction. Otherwise the scan starts at the match.
            if ((cmp == 0) && (!startPrefix))
            {
                if (startExclusive)
                {
                    return KeyIterator.fromLastPage(this, page, mid, endSearchKey, endPrefix, endExclusive, descending);
                }
                return KeyIterator.fromNextPage(this, page, mid, endSearchKey, endPrefix, endExclusive, descending);
            }
            // Keys whose comparison result is limit or higher are stepped over to the right. low
            // ends at the first key whose result is below limit.
            if (cmp >= limit)
            {
                low = mid + 1;
            }
            else
            {
                high = mid - 1;
            }
        }

        // A descending scan anchors at low, so its first step returns low - 1.
        if (descending)
        {
            return KeyIterator.fromLastPage(this, page, low, endSearchKey, endPrefix, endExclusive, descending);
        }
        // Every key here was before the start, so ascending anchors at the last key and its first
        // step moves on to the next page.
        if (low == nkeys)
        {
            return KeyIterator.fromLastPage(this, page, high, endSearchKey, endPrefix, endExclusive, descending);
        }
        return KeyIterator.fromNextPage(this, page, low, endSearchKey, endPrefix, endExclusive, descending);
    }

    @Override
    IndexIterator2 lookupLeaf(Page page, byte[] searchKey)
    {
        byte[] data = page.getDataReadOnly();
        final int prefixend = readUnsignedShort(data, data.length - 2);
        final int prefixlen = prefixend - 43;

        final int prefixcmp = compareKeys(searchKey, 0, searchKey.length, data, 43, prefixlen);
        // searchKey sorts before every key on the page, so it is absent.
        if (prefixcmp < 0)
        {
            return EmptyIterators.emptyPositionIterator;
        }

        if (prefixcmp > 1)
        {
            return findValuesInNext(data, searchKey);
        }

        final int suffixlen = searchKey.length - prefixlen;
        final int nkeys = readUnsignedShort(data, 27);
        int low = 0;
        int high = nkeys - 1;
        while (high >= low)
        {
            final int mid = (high + low) / 2;
            int offset = readUnsignedShort(data, data.length - 2 * (mid + 1));
            final int keylen = unpackInt(data, offset);
            offset += packedIntLen(keylen);
            final int cmp = compareKeys(searchKey, prefixlen, suffixlen, data, offset, keylen);
            if (cmp == 0)
            {
                final int end = readUnsignedShort(data, data.length - 2 * (mid + 2));
                return createIterator(page, offset + keylen, end);
            }

            if (cmp > 0)
            {
                low = mid + 1;
            }
            else
            {
                high = mid - 1;
            }
        }

        // The key sorts after every key here, so it may be the first key of the next page.
        if (low == nkeys)
        {
            return findValuesInNext(data, searchKey);
        }
        
        // The key would fall between two keys of this page, so it is not stored.
        return EmptyIterators.emptyPositionIterator;
    }

    private static boolean unsignedLess(long v1, long v2)
    {
        return (v1 ^ Long.MIN_VALUE) < (v2 ^ Long.MIN_VALUE);
    }

    private static boolean keysEqual(byte[] buf1, int key1, byte[] buf2, int key2)
    {
        int prefixend1 = readUnsignedShort(buf1, buf1.length - 2);
        int prefixend2 = readUnsignedShort(buf2, buf2.length - 2);
        int offset1 = readUnsignedShort(buf1, buf1.length - 2 * (key1 + 1));
        int offset2 = readUnsignedShort(buf2, buf2.length - 2 * (key2 + 1));
        int keylen1 = unpackInt(buf1, offset1);
        int keylen2 = unpackInt(buf2, offset2);
        if (prefixend1 + keylen1 != prefixend2 + keylen2)
        {
            return false;
        }
        int minend = Math.min(prefixend1, prefixend2);
        for (int idx = 43; idx < minend; idx++)
        {
            if (buf1[idx] != buf2[idx])
            {
                return false;
            }
        }
        offset1 += packedIntLen(keylen1);
        offset2 += packedIntLen(keylen2);
        if (prefixend1 < prefixend2)
        {
            // buf2's prefix runs past buf1's, so buf2's prefix bytes from prefixend1 are compared
            // with the start of key1's suffix.
            int overlap = prefixend2 - minend;
            for (int idx = 0; idx < overlap; idx++)
            {
                if (buf1[offset1 + idx] != buf2[prefixend1 + idx])
                {
                    return false;
                }
            }
            for (int idx = 0; idx < keylen2; idx++)
            {
                if (buf1[offset1 + overlap + idx] != buf2[offset2 + idx])
                {
                    return false;
                }
            }
        }
        else if (prefixend1 > prefixend2)
        {
            int overlap = prefixend1 - minend;
            for (int idx = 0; idx < overlap; idx++)
            {
                if (buf1[prefixend2 + idx] != buf2[offset2 + idx])
                {
                    return false;
                }
            }
            for (int idx = 0; idx < keylen1; idx++)
            {
                if (buf1[offset1 + idx] != buf2[offset2 + overlap + idx])
                {
                    return false;
                }
            }
        }
        else
        {
            for (int idx = 0; idx < keylen1; idx++)
            {
                if (buf1[offset1 + idx] != buf2[offset2 + idx])
                {
                    return false;
                }
            }
        }
        return true;
    }

    private IndexIterator2 findValuesInNext(byte[] data, final byte[] searchKey)
    {
        long nextpagenumber = readLong7(data, 36);
        if (nextpagenumber != 0)
        {
            Page nextpage = getSession().getPage(nextpagenumber);
            byte[] nextData = nextpage.getDataReadOnly();
            int prefixend = readUnsignedShort(nextData, nextData.length - 2);
            int prefixlen = prefixend - 43;
            int prefixcmp = compareKeys(searchKey, 0, searchKey.length, nextData, 43, prefixlen);
            if (prefixcmp == 0 || prefixcmp == 1)
            {
                int nextkeylength = unpackInt(nextData, prefixend);
                int nextkeyoffset = prefixend + packedIntLen(nextkeylength);
                if (compareKeys(searchKey, prefixlen, searchKey.length - prefixlen, nextData, nextkeyoffset, nextkeylength) == 0)
                {
                    int end = readUnsignedShort(nextData, nextData.length - 4);
                    return createIterator(nextpage, nextkeyoffset + nextkeylength, end);
                }
            }
        }
        return null;
    }

    @Override
    IndexCreator getCreator(IndexCache cache, final boolean unique, final boolean noLogging)
    {
        final IndexFlags flags = new IndexFlags(this);
        return new PageLoader(cache, this)
        {
            @Override
            byte[] createKey(Object keyObject, long value, int position, int textLength, ComparableRange<Date> dateRange)
            {
                int keylen = packedKeyLengthOfList(keyObject);
                // Fixed-width layout: the packed key, a zero byte and the 8-byte value, then a
                // 4-byte position, 8 date bytes and one encoded text-length byte, each only when
                // stored. Example: a 10-byte key with positions and text length takes 10 + 9 + 4 +
                // 1 = 24 bytes.
                int total = keylen + 9;
                if (flags.storesPositions())
                {
                    position &= Integer.MAX_VALUE;
                    total += 4;
                }
                if (flags.storesVersionInfo())
                {
                    total += 8;
                }
                if (flags.storesTextLength())
                {
                    total++;
                }
                checkKeySize(total, keyObject);

                byte[] key = new byte[total];
                packKeyOfList(key, 0, keyObject);
                int dest = keylen + 1;
                writeLong(key, dest, value);
                dest += 8;

                if (flags.storesPositions())
                {
                    writeInt(key, dest, position);
                    dest += 4;
                }

                if (flags.storesVersionInfo())
                {
                    writeInt(key, dest, getDateStart(dateRange));
                    dest += 4;
                    writeInt(key, dest, getDateEnd(dateRange));
                    dest += 4;
                }

                if (flags.storesTextLength())
                {
                    writeByte(key, dest, encodeTextLength(textLength));
                }
                return key;
            }

            @Override
            SplitInfo createSplitInfo(Page page, byte[] data, int offset, int keylen)
            {
                final int textLength;
                if (flags.storesTextLength())
                {
                    keylen--;
                    textLength = unpack1(data, offset + keylen);
                }
                else
                {
                    textLength = 0;
                }

                final int dateEnd;
                final int dateStart;
                if (flags.storesVersionInfo())
                {
                    keylen -= 4;
                    dateEnd = readInt(data, offset + keylen);
                    keylen -= 4;
                    dateStart = readInt(data, offset + keylen);
                }
                else
                {
                    dateEnd = 0;
                    dateStart = 0;
                }

                final int position;
                if (flags.storesPositions())
                {
                    keylen -= 4;
                    position = readInt(data, offset + keylen);
                }
                else
                {
                    position = 0;
                }

                keylen -= 8;
                final long value = readLong(data, offset + keylen);

                keylen--;
                assert data[offset + keylen] == 0;

                byte[] key = new byte[keylen];
                System.arraycopy(data, offset, key, 0, keylen);

                final SearchKey searchKey = new SearchKey(key, keylen, value, position, textLength, dateStart, dateEnd);

                // When the page is full, a new page from splitLeafPage takes the key, and the
                // split key carries the packed position, as createSearchKey builds it.
                int result = insertIntoPage(page, searchKey, unique);
                SplitInfo splitInfo;

                if (result == 0)
                {
                    final Page newPage = splitLeafPage(page);
                    result = insertIntoPage(newPage, searchKey, unique);

                    final int poslen = flags.storesPositions() ? packedIntLen(position) : 0;

                    // The split key uses the packed position, as createSearchKey does.
                    final byte[] splitKey = new byte[keylen + 9 + poslen];

                    System.arraycopy(key, 0, splitKey, 0, keylen);
                    writeLong(splitKey, keylen + 1, value);

                    if (flags.storesPositions())
                    {
                        packInt(splitKey, keylen + 9, position);
                    }

                    splitInfo = new SplitInfo(splitKey, 0, splitKey.length);
                    splitInfo.childPage = newPage.getPageId();
                }
                else
                {
                    splitInfo = null;
                }

                // A key that does not fit even on a fresh page is an internal error.
                if (result == 0)
                {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Could not add key to new empty leaf page");
                }

                // Counts with the same rule as insertIntoLeaf: results 1 and 2 add a node, and
                // only result 1 adds a key.
                if (result < 3)
                {
                    nodeCount++;
                    if (result == 1)
                    {
                        keyCount2++;
                    }
                }

                return splitInfo;
            }
        };
    }

    @Override
    void updateStatistics()
    {
        // do nothing
    }

    @Override
    public boolean storesVersionInfo()
    {
        return !hasNoVersioningInfo();
    }

    /**
     * True when a text-length byte is stored.
     */
    @Override
    public boolean storesTextLength()
    {
        return hasTextLength();
    }

    /**
     * True when positions are stored.
     */
    @Override
    public boolean storesPositions()
    {
        return hasPosition();
    }

    private IndexIterator2 createIterator(final Page page, final int offset, final int end)
    {
        final ComparableRange<Date> range = getNormalizedDateRestriction();
        final PostingIterator iterator = new PostingIterator(this, page, offset, end, getOwnerIndex().getOptions(), range);
        if (storesPositions())
        {
            return new DistinctValueIterator(iterator);
        }
        else
        {
            return iterator;
        }
    }

    /**
     * Walks keys. lastPage/lastKey is the key returned last, or the start anchor; nextPage/nextKey
     * is the key to return next, filled in by hasNext(). A key spread over pages is returned once,
     * at the first page holding it, because getIndexValues reads its postings forward from there.
     */
    private static final class KeyIterator implements SortedIndexIterator
    {
        private final LeafIndex index;
        private Page lastPage;
        private int lastKey;

        private Page nextPage;
        private int nextKey;

        /**
         * The session generation when the iterator was made. Any later change in the session makes
         * every method that checks it throw.
         */
        private final int generation;

        private final byte[] endKey;
        /**
         * Threshold for the end-key test in withinEndKey. Example: an ascending scan with an
         * inclusive, non-prefix end gives 0, so keys are kept while comparing the end key with
         * them gives 0 or more, and endPrefix lowers the threshold to -1.
         */
        private final int limit;
        private final boolean descending;

        private KeyIterator(final LeafIndex index, Page lastpage, final int lastkey, final Page nextpage, final int nextkey, final byte[] endSearchKey, final boolean endPrefix, final boolean endExclusive, final boolean descending)
        {
            super();
            this.index = index;
            this.lastPage = lastpage;
            this.lastKey = lastkey;
            this.nextPage = nextpage;
            this.nextKey = nextkey;
            this.generation = index.getGeneration();
            this.endKey = endSearchKey;
            this.limit = ((endExclusive == descending) ? (endPrefix ? -1 : 0) : 1);
            this.descending = descending;
        }

        static SortedIndexIterator fromLastPage(final LeafIndex index, Page lastpage, final int lastkey, final byte[] endSearchKey, final boolean endPrefix, final boolean endExclusive, final boolean descending)
        {
            return new KeyIterator(index, lastpage, lastkey, null, 0, endSearchKey, endPrefix, endExclusive, descending); 
        }

        static KeyIterator fromNextPage(final LeafIndex index, final Page nextpage, final int nextkey, final byte[] endSearchKey, final boolean endPrefix, final boolean endExclusive, final boolean descending)
        {
            final KeyIterator iterator = new KeyIterator(index, null, 0, nextpage, nextkey, endSearchKey, endPrefix, endExclusive, descending); 
            iterator.withinEndKey();
            return iterator;
        }

        private void checkGeneration()
        {
            if (index.getGeneration() != generation)
            {
                throw new ConcurrentModificationException();
            }
        }

        private boolean withinEndKey()
        {
            if (endKey == null)
            {
                return true;
            }
            byte[] nextData = nextPage.getDataReadOnly();
            int prefixend = readUnsignedShort(nextData, nextData.length - 2);
            int prefixlen = prefixend - 43;
            int prefixcmp = compareKeys(endKey, nextData, 43, prefixlen);
            final int cmp;
            if (prefixcmp >= 0 && prefixcmp <= 1)
            {
                final int nextoffset = readUnsignedShort(nextData, nextData.length - 2 * (nextKey + 1));
                final int nextkeylen = unpackInt(nextData, nextoffset);
                cmp = compareKeys(endKey,
                                prefixlen,
                                endKey.length - prefixlen, 
                                nextData,
                                nextoffset + packedIntLen(nextkeylen),
                                nextkeylen);
            }
            else
            {
                cmp = prefixcmp;
            }

            // An ascending scan keeps keys while cmp is limit or higher, and a descending scan
            // keeps them while cmp is below limit.
            if ((cmp < limit) == descending)
            {
                return true;
            }
            lastPage = null;
            lastKey = 0;
            nextPage = null;
            nextKey = 0;
            return false;
        }

        private boolean advanceToNextPage()
        {
            Page curpage = lastPage;
            int curkey = lastKey + 1;
            byte[] data = curpage.getDataReadOnly();
            while (curkey >= readUnsignedShort(data, 27))
            {
                long nextpagenumber = readLong7(data, 36);
                if (nextpagenumber == 0)
                {
                    return false;
                }
                curpage = index.getSession().getPage(nextpagenumber);
                data = curpage.getDataReadOnly();
                byte[] lastData = lastPage.getDataReadOnly();
                if (!keysEqual(lastData, lastKey, data, 0))
                {
                    curkey = 0;
                    break;
                }
                curkey = 1;
            }
            nextPage = curpage;
            nextKey = curkey;
            return withinEndKey();
        }

        private boolean advanceToPrevPage()
        {
            if (lastKey == 0)
            {
                byte[] data = lastPage.getDataReadOnly();
                long prevPageNumber = readLong7(data, 29);
                if (prevPageNumber == 0)
                {
                    return false;
                }
                nextPage = index.getSession().getPage(prevPageNumber);
                data = nextPage.getDataReadOnly();
                nextKey = readUnsignedShort(data, 27) - 1;
            }
            else
            {
                nextPage = lastPage;
                nextKey = lastKey - 1;
            }

            while (nextKey == 0)
            {
                byte[] nextData = nextPage.getDataReadOnly();
                long prevpagenumber = readLong7(nextData, 29);
                if (prevpagenumber == 0)
                {
                    break;
                }
                Page prevpage = index.getSession().getPage(prevpagenumber);
                byte[] prevData = prevpage.getDataReadOnly();
                int prevkey = readUnsignedShort(prevData, 27) - 1;
                if (!keysEqual(prevData, prevkey, nextData, 0))
                {
                    break;
                }
                nextPage = prevpage;
                nextKey = prevkey;
            }

            return withinEndKey();
        }

        @Override
        public boolean hasNext()
        {
            checkGeneration();

            if (nextPage != null)
            {
                return true;
            }

            if (lastPage == null)
            {
                return false;
            }

            return descending ? advanceToPrevPage() : advanceToNextPage();
        }

        @Override
        public Object next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException();
            }

            lastPage = nextPage;
            lastKey = nextKey;
            nextPage = null;
            nextKey = 0;

            byte[] data = lastPage.getDataReadOnly();
            int prefixend = readUnsignedShort(data, data.length - 2);
            int prefixlen = prefixend - 43;
            final int offset = readUnsignedShort(data, data.length - 2 * (lastKey + 1));
            int keylen = unpackInt(data, offset);
            byte[] key = new byte[prefixlen + keylen];

            System.arraycopy(data, 43, key, 0, prefixlen);
            System.arraycopy(data, offset + packedIntLen(keylen), key, prefixlen, keylen);
            return index.unpackKey(key, 0, key.length);
        }

        @Override
        public IndexIterator2 getIndexValues()
        {
            return getIndexValues(0);
        }

        @Override
        public IndexIterator2 getIndexValues(int lockType)
        {
            checkGeneration();

            if (lastPage == null)
            {
                throw new IllegalStateException();
            }

            final byte[] data = lastPage.getDataReadOnly();
            int nkeys = readUnsignedShort(data, 27);

            if (lastKey >= nkeys)
            {
                throw new IllegalStateException();
            }

            int offset = readUnsignedShort(data, data.length - 2 * (lastKey + 1));
            int end = readUnsignedShort(data, data.length - 2 * (lastKey + 2));
            int keylen = unpackInt(data, offset);

            return index.createIterator(lastPage, offset + packedIntLen(keylen) + keylen, end);
        }

        @Override
        public ValueIterator getValues(int lockType)
        {
            return getIndexValues(lockType);
        }

        @Override
        public ValueIterator getValues()
        {
            return getIndexValues();
        }
    }

    /**
     * Reads the three storage flags once: storesTextLength means a text-length byte, storesPositions packed
     * positions, storesVersionInfo two date ints per value.
     */
    static class IndexFlags implements IndexStateCheck
    {
        private final boolean hasTextLength;
        private final boolean hasPosition;
        private final boolean hasVersionInfo;

        IndexFlags(IndexStateCheck index)
        {
            this.hasTextLength = index.storesTextLength();
            this.hasPosition = index.storesPositions();
            this.hasVersionInfo = index.storesVersionInfo();
        }

        @Override
        public boolean storesTextLength()
        {
            return hasTextLength;
        }

        @Override
        public boolean storesPositions()
        {
            return hasPosition;
        }

        @Override
        public boolean storesVersionInfo()
        {
            return hasVersionInfo;
        }

        /**
         * offset points just past a value's id. This skips the text-length byte, the dates and the
         * position list to reach the next value's difference or the end of the list.
         */
        private int nextValueOffset(byte[] data, int offset)
        {
            int newOffset = offset;
            if (hasTextLength)
            {
                newOffset++;
            }
            if (hasVersionInfo)
            {
                newOffset += 8;
            }
            if (hasPosition)
            {
                newOffset = skipPositions(data, newOffset);
            }
            return newOffset;
        }

        /**
         * Byte size of the fields that follow a new value id, with one position encoded as rawpos.
         */
        private int skip(int rawpos)
        {
            int offset = 0;
            if (hasTextLength)
            {
                offset++;
            }
            if (hasVersionInfo)
            {
                offset += 8;
            }
            if (hasPosition)
            {
                offset += packedIntLen(rawpos);
            }
            return offset;
        }
    }

    private static final class PostingIterator extends IndexFlags implements IndexIterator2
    {
        private final LeafIndex index;
        private final int generation;
        private Page page;
        private int offset;
        private int end;
        /**
         * The previous value, from which the next difference counts. Zero marks that the next
         * entry is in the full first-value form, at the start of the list and on each new page.
         */
        private long lastValue;
        private int textLength;
        private boolean hasNextPosition;
        private int lastPosition;
        /**
         * The result of getSize, computed once. -1 means not yet computed.
         */
        private int cachedSize = -1;
        private int valueCount;
        private int options;
        private boolean phraseStart;
        private boolean phraseEnd;
        private final ComparableRange<Date> dateRange;
        private long dateStart;
        private long dateEnd;

        PostingIterator(LeafIndex index, Page page, int offset, int end, int indexOptions, final ComparableRange<Date> dateRange)
        {
            super(index);
            this.index = index;
            this.generation = index.getGeneration();
            this.page = page;
            this.offset = offset;
            this.end = end;
            this.options = indexOptions;
            this.dateRange = dateRange;
            checkDateRange();
        }

        private PostingIterator(LeafIndex index, Page page, int offset, int end, long lastValue, int textLength, boolean hasNextPosition, int lastPosition, int lastGeneration, final ComparableRange<Date> dateRange)
        {
            super(index);
            this.index = index;
            this.generation = lastGeneration;
            this.page = page;
            this.offset = offset;
            this.end = end;
            this.hasNextPosition = hasNextPosition;
            this.lastValue = lastValue;
            this.textLength = textLength;
            this.lastPosition = lastPosition;
            this.dateRange = dateRange;
            checkDateRange();
        }

        private void checkGeneration()
        {
            if (index.getGeneration() != generation)
            {
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public boolean hasNextValue()
        {
            if (!storesVersionInfo())
            {
                // Index without version info. No date range check needed.
                return hasMoreInPage();
            }
            // Index with version info. Check value based on date range.
            while (hasMoreInPage())
            {
                byte[] data = page.getDataReadOnly();
                int peekOffset = offset;
                if (lastValue == 0)
                {
                    PageValue unpacked = new PageValue(data, peekOffset);
                    peekOffset += unpacked.length;
                }
                else
                {
                    long diff = unpackLong(data, peekOffset);
                    peekOffset += packedLongLen(diff);
                }
                if (storesTextLength())
                {
                    peekOffset++;
                }
                final int encodedStart = readInt(data, peekOffset);
                peekOffset += 4;
                final int encodedEnd = readInt(data, peekOffset);
                // Dates are stored in units of 16384 milliseconds, and an end of Integer.MAX_VALUE
                // stands for no end. Example: an encoded start of 2 is 32768 ms.
                dateStart = encodedStart * 16384L;
                if (encodedEnd == Integer.MAX_VALUE)
                {
                    dateEnd = Long.MAX_VALUE;
                }
                else
                {
                    dateEnd = encodedEnd * 16384L;
                }
                if (DateRangeMatcher.matchesDateRange(true, dateRange, dateStart, dateEnd))
                {
                    return true;    
                }
                // Does not match date range. Proceed to next value.
                readValue(true);
            }
            return false;
        }

        public boolean hasMoreInPage()
        {
            checkGeneration();

            while (hasNextPosition)
            {
                readRawPosition();
            }

            if (offset < end)
            {
                return true;
            }

            byte[] data = page.getDataReadOnly();
            final int nkeys = readUnsignedShort(data, 27);
            final int freespace = readUnsignedShort(data, data.length - 2 * (nkeys + 1));
            // end below the free-space mark means later keys follow on this page, so this key's
            // postings cannot continue on the next page.
            if (end < freespace)
            {
                return false;
            }

            assert end == freespace;

            long nextpagenumber = readLong7(data, 36);
            if (nextpagenumber == 0)
            {
                return false;
            }

            Page nextpage = index.getSession().getPage(nextpagenumber);
            byte[] nextData = nextpage.getDataReadOnly();
            if (!keysEqual(data, nkeys - 1, nextData, 0))
            {
                return false;
            }

            page = nextpage;
            final int keyoffset = readUnsignedShort(nextData, nextData.length - 2);
            final int keylen = unpackInt(nextData, keyoffset);
            offset = keyoffset + packedIntLen(keylen) + keylen;
            end = readUnsignedShort(nextData, nextData.length - 4);
            // The list on the new page starts with a full value, not a difference.
            lastValue = 0;
            return true;
        }

        private long readValue(boolean skipHasNextCheck)
        {
            if (!skipHasNextCheck && !hasNextValue())
            {
                throw new NoSuchElementException();
            }

            byte[] data = page.getDataReadOnly();
            if (lastValue == 0)
            {
                PageValue unpacked = new PageValue(data, offset);
                offset += unpacked.length;
                lastValue = unpacked.value;
            }
            else
            {
                long diff = unpackLong(data, offset);
                offset += packedLongLen(diff);
                lastValue += diff;
            }

            if (storesTextLength())
            {
                textLength = unpack1(data, offset++);
            }

            if (storesVersionInfo())
            {
                offset += 8;
            }

            hasNextPosition = storesPositions();
            lastPosition = 0;
            valueCount++;
            return lastValue;
        }

        @Override
        public long nextValue()
        {
            return readValue(false);
        }

        @Override
        public int getTextLength()
        {
            return decodeTextLength(textLength);
        }

        @Override
        public boolean hasNextPosition()
        {
            checkPhraseSupport();
            return hasNextPosition;
        }

        @Override
        public int nextPosition()
        {
            checkPhraseSupport();
            if (!hasNextPosition)
            {
                throw new NoSuchElementException();
            }
            int rawpos = readRawPosition();
            lastPosition += (rawpos >>> 1);

            setPhraseStart(lastPosition);
            setPhraseEnd(lastPosition);
            return adjustPosition(lastPosition);
        }

        private int adjustPosition(final int position)
        {
            int result = position;
            if ((options & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) != 0)
            {
                result = position >>> 2;
            }
            return result;
        }

        private void setPhraseStart(final int position)
        {
            phraseStart = false;
            if ((options & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) != 0)
            {
                phraseStart = ((position & 2) != 0);
            }
        }

        private void setPhraseEnd(final int position)
        {
            phraseEnd = false;
            if ((options & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) != 0)
            {
                phraseEnd = ((position & 1) != 0);
            }
        }

        private void checkPhraseSupport()
        {
            if (!storesPositions())
            {
                throw new UnsupportedOperationException("Phrase search for full text indexes without FTI_SUPPORT_PHRASES option not supported");
            }
        }

        private boolean includesStartEndTokenFlags()
        {
            if ((options & MinetraIndexIf.FTI_INCLUDE_START_END_TOKEN_FLAGS) == 0)
            {
                return false;
            }
            return true;
        }

        private int readRawPosition()
        {
            final int rawpos = unpackInt(page.getDataReadOnly(), offset);
            offset += packedIntLen(rawpos);
            hasNextPosition = ((rawpos & 1) != 0);
            return rawpos;
        }

        @Override
        public int getSize()
        {
            if (cachedSize < 0)
            {
                PostingIterator iter = new PostingIterator(index, page, offset, end, lastValue, textLength, hasNextPosition, lastPosition, generation, dateRange);
                cachedSize = valueCount;
                while (iter.hasNextValue() && cachedSize < 200)
                {
                    iter.nextValue();
                    cachedSize++;
                }
            }
            return cachedSize;
        }

        @Override
        public int getEndOffset()
        {
            return includesStartEndTokenFlags() ? (phraseEnd ? 1 : 0) : -1;
        }

        @Override
        public int getStartOffset()
        {
            return includesStartEndTokenFlags() ? (phraseStart ? 1 : 0) : -1;
        }

        @Override
        public ComparableRange<Date> getLastModified()
        {
            return new ComparableRange<Date>(new Date(dateStart), new Date(dateEnd));
        }

        private void checkDateRange()
        {
            if (!storesVersionInfo() && dateRange != null)
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attemping to do a date range search on an index without version info");
            }
        }
    }

    private static final class PackedKey extends IndexFlags
    {
        private final int fileId;
        private final int fileIdLength;
        private final long localPageId;
        private final int pageIdLength;
        private final int slot;
        private final int slotEndOffset;
        private final int textLength;
        private final int versionOffset;
        private final int dateStart;
        private final int dateEnd;
        private final int positionOffset;
        private final int rawPosition;
        private final int total;

        private PackedKey(IndexStateCheck index, BTreeIndex2.SearchKey key)
        {
            super(index);

            final long pageid = getPageidFromPS(key.value);

            fileId = Server.getFileNumber(pageid);
            fileIdLength = packedIntLen(fileId);
            localPageId = Server.getPageOffset(pageid);
            pageIdLength = fileIdLength + packedLongLen(localPageId);
            slot = getSlotFromPS(key.value);
            slotEndOffset = pageIdLength + packedIntLen(slot);

            textLength = key.textLength;
            versionOffset = slotEndOffset + (storesTextLength() ? 1 : 0);

            dateStart = key.dateStart;
            dateEnd = key.dateEnd;

            positionOffset = versionOffset + (storesVersionInfo() ? 8 : 0);
            // A new entry holds one position, so its has-next bit is left clear.
            rawPosition = key.position << 1;
            total = positionOffset + (storesPositions() ? packedIntLen(rawPosition) : 0);
        }

        private int length()
        {
            return total;
        }

        private void writeTo(byte[] data, int start)
        {
            packInt(data, start, fileId);
            packLong(data, start + fileIdLength, localPageId);
            packInt(data, start + pageIdLength, slot);

            if (storesTextLength())
            {
                writeByte(data, start + slotEndOffset, textLength);
            }

            if (storesVersionInfo())
            {
                writeInt(data, start + versionOffset, dateStart);
                writeInt(data, start + versionOffset + 4, dateEnd);
            }

            if (storesPositions())
            {
                packInt(data, start + positionOffset, rawPosition);
            }
        }
    }

    private static final class PageValue
    {
        private final long value;
        private final int length;

        private PageValue(byte[] data, int start)
        {
            int fileid = unpackInt(data, start);
            int offset = packedIntLen(fileid);
            long localPageid = unpackLong(data, start + offset);
            offset += packedLongLen(localPageid);
            int slot = unpackInt(data, start + offset);
            offset += packedIntLen(slot);
            long pageid = DataFile.computeHeaderId(fileid) + localPageid;
            value = getPSFromPageidAndSlot(pageid, slot);
            length = offset;
        }
    }
}
