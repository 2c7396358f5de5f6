package com.minetra.dom;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectSerializerContinuation;
import com.minetra.core.PermissionsEntry;
import com.minetra.core.Serializer;
import com.minetra.core.SerializerContinuation;
import com.minetra.dom.metadata.Metadata;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;

/**
 * Generated-style accessors for one catalog slot. The slot begins with a header byte and a flag
 * byte, and fields start at start + 3. A set flag bit marks an optional field as absent: 128
 * defaultCatalogItem, 64, 32 and 16 length-prefixed strings, 8 a Metadata reference, 4 a
 * PermissionsEntry reference, 2 another long, and 1 descendantSegmentIdListHead. Every offset walk
 * below must skip the same fields in the same order as serializeFields.
 */
abstract class DomCatalogStore extends DomLibrary {

    /**
     * Stores the head as a packed distance from this object's own page-and-slot, not as an
     * absolute id. Null is stored as the flag bit with no bytes in the slot.
     */
    private void setDescendantSegmentIdListHeadPrivate(SegmentId value) {
        /*
         * Slot data: descendantSegmentIdListHead(SegmentId)
         */
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");

        // A header byte of -128 or -127 means the slot is forwarded. -128 keeps a relative
        // distance packed at start + 1, and -127 defers to getForwardedOid. After resolving, data,
        // slot, start and end refer to the slot that holds the fields.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, valueOffset = 0;
        // If the field was absent, oldlen and valueOffset stay 0 and the offset is computed later,
        // only when a value is written. Clearing the bit here does not shift the walk, because bit
        // 1 guards the field being set and is not tested while skipping.
        if ((data[start + 1] & 1) != 0)
            data[start + 1] &= ~1; /*
                                     * reset descendantSegmentIdListHead null
                                     * bit
                                     */
        else {
            // Skip every field that precedes descendantSegmentIdListHead. Length-prefixed fields
            // skip the prefix plus the length it holds. Optional fields are skipped only when
            // their flag bit is clear.
            int pos = start + 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 32) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 8) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 1] & 4) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 2) == 0)
                pos += packedLongLen(data, pos);
            valueOffset = pos;
            assert valueOffset < end;
            oldlen = packedLongLen(data, valueOffset);
        }
        // Setting null restores the flag and removes the old bytes. When the field was already
        // null, oldlen is 0 and nothing is shrunk.
        if (value == null) {
            data[start + 1] |= 1; /* set descendantSegmentIdListHead null bit */
            if (oldlen != 0)
                shrinkObject(data, slot, valueOffset, oldlen);
            return;
        }
        // A zero distance would mean the head is this object itself, which the assertion excludes.
        long diff = (value.getPageAndSlot() - getPageAndSlot());
        assert (diff != 0) : diff;
        long absDiff = getAbsDiff(diff);
        // The field was absent before, so its insertion point is found with the same walk.
        if (valueOffset == 0) {
            int pos = start + 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 32) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 8) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 1] & 4) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 2) == 0)
                pos += packedLongLen(data, pos);
            valueOffset = pos;
        }
        // The slot is resized by the difference in encoded length. For example, an old encoding of
        // 2 bytes and a new one of 3 grow the slot by 1, and an old 3 and new 2 shrink it by 1.
        int len = packedLongLen(absDiff);
        if (len < oldlen)
            shrinkObject(data, slot, valueOffset, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen)) {
            // When enlarge returns true, the slot bytes may now sit elsewhere. The page and
            // forwarding are resolved again, and the value position is rebuilt from its distance
            // to start. For example, valueOffset 40 with start 10 keeps 30, so a slot now starting
            // at 200 is written at 230.
            int relative = valueOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                    + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valueOffset = start + relative;
        }
        packLong(data, valueOffset, absDiff);
    }

    @Override
    void setDescendantSegmentIdListHead(SegmentId value) {

        // Checks write authority first. The Unprotected variant skips this check and is for
        // callers that already hold authority.
        checkWriteAuthority();
        setDescendantSegmentIdListHeadPrivate(value);
    }

    private void setDescendantSegmentIdListHeadUnprotected(SegmentId value) {

        setDescendantSegmentIdListHeadPrivate(value);
    }

    /**
     * defaultCatalogItem is the last field and has no length prefix. It runs from its offset to
     * the slot end.
     */
    private String getDefaultCatalogItemPrivate() {

        // Reads can be interrupted here before any page is touched.
        checkInterrupt();
        /*
         * Slot data: defaultCatalogItem(String)
         */
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag 128 marks the item as null, and no bytes are stored for it.
        if ((data[start + 1] & 128) != 0)
            return null; /* defaultCatalogItem null? */
        int pos = start + 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 64) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 32) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 8) == 0)
            pos += packedLongLen(data, pos);
        if ((data[start + 1] & 4) == 0)
            pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 16) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 2) == 0)
            pos += packedLongLen(data, pos);
        if ((data[start + 1] & 1) == 0)
            pos += packedLongLen(data, pos);
        // Because the string ends at the slot end, nothing may ever be added after this field
        // without adding a length prefix.
        int stringend = end;
        assert (pos <= end);
        assert (stringend <= end);
        // A leading zero byte with a nonzero length is read as an 8-byte id of a string kept
        // outside the page. Its text is loaded through the session.
        if ((data[pos] == 0) && (stringend > pos)) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return Page.unpackString(data, pos, stringend);

    }

    String getDefaultCatalogItem() {

        checkReadAuthority();
        return getDefaultCatalogItemPrivate();
    }

    private String getDefaultCatalogItemUnprotected() {

        return getDefaultCatalogItemPrivate();
    }

    private void setDefaultCatalogItemPrivate(String value) {
        /*
         * Slot data: defaultCatalogItem(String)
         */
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // wasBigString holds the out-of-page id of the current value. It stays 0 when the value is
        // inline or absent.
        int oldlen = 0, valueOffset = 0;
        long wasBigString = 0;

        // Clearing the null bit does not move later offsets, because bit 128 is not tested in the
        // walk.
        if ((data[start + 1] & 128) != 0)
            data[start + 1] &= ~128; /*
                                         * reset defaultCatalogItem null bit
                                         */
        else {
            int pos = start + 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 64) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 32) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 8) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 1] & 4) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 2) == 0)
                pos += packedLongLen(data, pos);
            if ((data[start + 1] & 1) == 0)
                pos += packedLongLen(data, pos);
            valueOffset = pos;

            // The old length is everything from the value to the slot end, so shrinking by oldlen
            // removes the whole old string.
            int stringlength = end - valueOffset;
            int stringstart = valueOffset;
            oldlen = stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= 128; /* set defaultCatalogItem null bit */
            if (oldlen != 0) {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
        } else {
            if (valueOffset == 0) {
                int pos = start + 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 64) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 32) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 8) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 1] & 4) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 16) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 2) == 0)
                    pos += packedLongLen(data, pos);
                if ((data[start + 1] & 1) == 0)
                    pos += packedLongLen(data, pos);
                valueOffset = pos;
            }
            // Strings whose packed length exceeds a fifth of the page are stored outside the page,
            // and only an 8-byte id stays inline. With integer division on a 4096-byte page the
            // limit is 819, so a packed length of 820 goes out of line.
            int len = Page.packedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 5) {
                bigString = true;
                len = 8;
            }
            // Resizing happens before any bytes are written, so the write below lands in space
            // that already has the final length.
            if (len < oldlen)
                shrinkObject(data, slot, valueOffset, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen)) {
                int relative = valueOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                        + ", " + getSlot() + ")");

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valueOffset = start + relative;
            }
            if (bigString) {
                // An existing out-of-page string is rewritten under its old id, so the 8 inline
                // bytes stay as they are.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The page array is fetched again after the session call rather than reused
                    // from before it.
                    setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            } else {
                // Replacing an out-of-page string with an inline one deletes the old string. The
                // array is then fetched again before packing.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.packString(data, valueOffset, value);
            }
        }
    }

    void setDefaultCatalogItem(String value) {

        checkWriteAuthority();
        setDefaultCatalogItemPrivate(value);
    }

    private void setDefaultCatalogItemUnprotected(String value) {

        setDefaultCatalogItemPrivate(value);
    }

    @Override
    public DomCatalog cloneObjectTo(Session session) {
        Page origPage = getPage();
        // Pending changes on this page are flushed before the other session loads the same page
        // number.
        origPage.flushIfWritable();
        Page clonePage = session.getPage(origPage.getNumber());
        return new DomCatalog(clonePage, getSlot());
    }

    @Override
    protected SerializerContinuation serializeFields(Serializer serializer, SerializerContinuation stack) throws IOException {

        // The segment id is written first, before any slot bytes.
        serializer.writeString(getSegmentRef().getId());
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                + getSlot() + ")");

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The three leading bytes go out unchanged, including the flag byte, so a reader knows
        // which optional fields follow.
        int pos = start;
        int byte0 = data[pos];
        serializer.writeByte((byte) byte0);
        pos++;
        int byte1 = data[pos];
        serializer.writeByte((byte) byte1);
        pos++;
        int byte2 = data[pos];
        serializer.writeByte((byte) byte2);
        pos++;

        assert (pos < end);
        int len = packedLongLen(data, pos);
        serializer.writeByteArray(data, pos, len);
        pos += len;

        assert (pos < end);
        len = packedIntLen(data, pos);
        serializer.writeByteArray(data, pos, len);
        pos += len;

        if ((data[start + 1] & 64) == 0) {
            assert (pos < end);
            len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert pos <= end;
            // Strings stored out of page are serialized as their full text, not as their 8-byte
            // id.
            if ((data[pos] == 0) && (len > 0)) /* database string? */{
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else
                serializer.writeString(data, pos, len);
            pos += len;
        }

        if ((data[start + 1] & 32) == 0) {
            assert (pos < end);
            len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert pos <= end;
            if ((data[pos] == 0) && (len > 0)) /* database string? */{
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else
                serializer.writeString(data, pos, len);
            pos += len;
        }

        long v0 = unpackLong(data, pos);
        pos += packedLongLen(v0);

        long v1 = unpackLong(data, pos);
        pos += packedLongLen(v1);

        long v2 = unpackLong(data, pos);
        pos += packedLongLen(v2);

        // When the Metadata reference is present, its object continuation is pushed above the
        // field continuation. That way the Metadata object is taken before the remaining fields
        // resume at pos.
        if ((data[start + 1] & 8) == 0) {
            long ref3 = unpackLong(data, pos);
            pos += packedLongLen(ref3);
            long diff = getRelDiff(ref3);
            long ps3 = getPageAndSlot() + diff;
            Page page3 = getPageFromPS(ps3);
            int slot3 = getSlotFromPS(ps3);
            Metadata value3 = Metadata.newMetadata(page3, slot3);
            // The continuation keeps only the page and the offsets and reads the bytes again when
            // it is called.
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
            stack = new ObjectSerializerContinuation(value3, stack);
        } else
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
        return stack;
    }

    /**
     * Resumes serialization after the Metadata field. It handles the optional PermissionsEntry
     * reference at fs in the same way, pushing the referenced object above the next field
     * continuation.
     */
    private class SerializerContinuationMetadataInternal extends FieldSerializerContinuation {
        SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs, SerializerContinuation next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            // Flag 4 clear means a PermissionsEntry distance is stored at fs.
            if ((data[start + 1] & 4) == 0) {
                long d = unpackLong(data, fs);
                fs += packedLongLen(d);
                long diff = getRelDiff(d);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                PermissionsEntry value = PermissionsEntry.newPermissionsEntry(idpage, idslot);
                stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
                stack = new ObjectSerializerContinuation(value, stack);
            } else
                stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
            return stack;
        }
    }

}
