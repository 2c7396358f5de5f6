package com.minetra.dom.storage;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_5_11.Version2;

import java.io.IOException;

abstract class PagedDocument extends DomDocument {

    private class ValueFrame extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        ValueFrame(IndexLeafNode v, byte[] f, int[] bp, DeserializeStep s) {
            super(s);
            index = v;
            flags = f;
            bytePositions = bp;
        }

        @Override
        protected DeserializeStep execute(Deserializer d, DeserializeStep next)
                throws IOException {
            // The index object read by the previous step is only complete now, so it is stored
            // here and not when the frame is built.
            if (index != null)
                writeIndexEntryUnchecked(index);

            // Bit 7 of this flag byte means the stream holds no type byte for the value, so
            // nothing is read and the element step gets a null value.
            if ((flags[bytePositions[3]] & (1 << 7)) != 0) {
                next = new ElementDeserializer(null, flags, bytePositions, next);
            } else {
                int type = d.readByte();
                // A type byte of -128 marks an absent value object; any other byte is the type
                // used to create one.
                if (type == -128) {
                    next = new ElementDeserializer(null, flags, bytePositions, next);
                } else {
                    VersionRootList value =
                            VersionRootList.create(null, 0, type);
                    next = new ElementDeserializer(value, flags, bytePositions, next);
                    // The object step is pushed last so it is returned first: it reads the value's
                    // body before the element step that receives it.
                    next = new ObjectDeserializeStep(value, next);
                }
            }
            return next;
        }
    }

    /**
     * First step for a paged document's serialized header. Stream order: optional packed id, a
     * type byte, the optional index object, then the value frame.
     */
    private class HeaderReader extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;

        HeaderReader(ShortMapEntry m, byte[] f, int[] bp, DeserializeStep s) {
            super(s);
            permissions = m;
            flags = f;
            bytePositions = bp;
        }

        @Override
        protected DeserializeStep execute(Deserializer d, DeserializeStep next)
                throws IOException {
            if (permissions != null)
                setPermissionsInternalUnprotected(permissions);

            // The id is in the stream only when bit 2 of this flag byte is clear; reading it when
            // the bit is set would shift every later field.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int id = d.readInt();
                setPackedIntInternal(id);
            }

            int type = d.readByte();
            if (type == -128) {
                next = new ValueFrame(null, flags, bytePositions, next);
            } else {
                IndexLeafNode value =
                        IndexLeafNode.create(null, 0, type);
                next = new ValueFrame(value, flags, bytePositions, next);
                // Same ordering as in ValueFrame: the index object is deserialized before the
                // frame that stores it.
                next = new ObjectDeserializeStep(value, next);
            }
            return next;
        }
    }

    private Version2 readRefNode() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end is not past its start is corrupt; it is rejected with the class, page
        // id and slot in the message.
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Lead bytes -128 and -127 mark a redirected record: -128 holds a relative packed offset
        // after the marker, -127 uses the forwarded oid. The real record is then read from the
        // target slot.
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // skip the fields stored before the reference
        int pos = start;
        pos += headerSize(data, start);
        pos += packedLongLen(data, pos);

        pos += packedIntLen(data, pos);
        // Optional fields are present only when their flag bit is clear. Length-prefixed fields
        // are skipped as the prefix plus the length it holds.
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0)
            pos += (packedIntLen(data, pos) + unpackInt(data, pos));

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0)
            pos += packedLongLen(data, pos);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0)
            pos += packedLongLen(data, pos);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0)
            pos += packedIntLen(data, pos);

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if (!isCompact(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0)
            pos += packedLongLen(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);

        // The reference is a packed relative offset from this node's page-and-slot. Zero means no
        // reference, so null is returned.
        assert (pos < end);
        long packed = unpackLong(data, pos);
        if (packed == 0L)
            return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Version2.loadVersion(idpage, idslot);
    }

    @Override
    public Version2 getReferencedVersion() {
        checkReadAuthority();
        return readRefNode();
    }

    private Version2 readRefNodeUnchecked() {
        return readRefNode();
    }

    /**
     * Rewrites the reference field in place; the record grows or shrinks when the new packed value
     * has a different length.
     */
    private void writeRefNode(Version2 value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // skip the fields stored before the reference
        int pos = start;
        pos += headerSize(data, start);
        pos += packedLongLen(data, pos);

        pos += packedIntLen(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0)
            pos += (packedIntLen(data, pos) + unpackInt(data, pos));

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0)
            pos += packedLongLen(data, pos);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0)
            pos += packedLongLen(data, pos);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0)
            pos += packedIntLen(data, pos);

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if (!isCompact(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0)
            pos += packedLongLen(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);

        int fieldPos = (pos);
        assert (fieldPos < end);
        int oldlen = packedLongLen(data, fieldPos);
        long packed;
        // A null version is stored as 0, which readRefNode returns as null.
        if (value == null)
            packed = 0L;
        else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // The referenced version must sit in a different slot from this node.
            assert (diff != 0L) : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldPos, (oldlen - len));
        } else if (len > oldlen) {
            // When enlarge returns true, the page array and record position can no longer be
            // relied on. The record is resolved again, following any redirect. The field is found
            // again by its offset from the record start, saved before reloading.
            if (enlarge(data, slot, fieldPos, (len - oldlen))) {
                int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fieldPos = (start + relative);
            }
        }
        packLong(data, fieldPos, packed);
    }

    @Override
    protected void setReferencedVersion(Version2 value) {
        checkWriteAuthority();
        writeRefNode(value);
    }

    @Override
    public void setReferencedVersionUnchecked(Version2 value) {
        writeRefNode(value);
    }

    /**
     * Returns null when the record is versioned or bit 0x40 ("no string") is set; otherwise it
     * decodes the string stored after the same fields the reference accessors skip.
     */
    private String readStringValue() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x40) == 0) {
            // skip the fields stored before the string value
            int pos = start;
            pos += headerSize(data, start);
            pos += packedLongLen(data, pos);

            pos += packedIntLen(data, pos);
            if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0)
                pos += (packedIntLen(data, pos) + unpackInt(data, pos));

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0)
                pos += packedLongLen(data, pos);
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0)
                pos += packedLongLen(data, pos);
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0)
                pos += packedIntLen(data, pos);

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            if (!isCompact(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0)
                pos += packedLongLen(data, pos);
            if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            // The reference field comes right before the string, so it is skipped as well.
            pos += packedLongLen(data, pos);
            assert (pos < end);
            // The string is a packed length followed by that many bytes.
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            int stringend = pos + stringlength;
            assert (pos <= end);
            assert (stringend <= end);
            // A zero first byte with a non-zero length marks a big string: the 8 bytes hold an id,
            // and the text is loaded from the session. An empty string has no bytes, so it skips
            // this test and decodes as an empty range.
            if (data[pos] == 0 && stringend > pos) {
                // big string
                assert ((stringend - pos) == 8);
                long stringId = getBigStringId(data, pos);
                return unpackBigString(getSession(), stringId);
            }
            return Page.decodeString(data, pos, stringend);
        }
        return null;
    }

    @Override
    protected String getStringValue() {
        checkReadAuthority();
        return readStringValue();
    }

    private String readStringValueUnchecked() {
        return readStringValue();
    }

    /**
     * Writes or clears the string field. oldlen stays 0 when there was no string, so a new string
     * is inserted rather than resized.
     */
    private void writeStringValue2(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldPos = 0;
        long wasBigString = 0L;
        // A string already exists only when the record is not versioned and 0x40 is clear. Its
        // size and any big-string id are saved so the old storage can be resized or freed.
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x40) == 0) {
            // skip the fields stored before the string value
            int pos = start;
            pos += headerSize(data, start);
            pos += packedLongLen(data, pos);

            pos += packedIntLen(data, pos);
            if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0)
                pos += (packedIntLen(data, pos) + unpackInt(data, pos));

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0)
                pos += packedLongLen(data, pos);
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0)
                pos += packedLongLen(data, pos);
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0)
                pos += packedIntLen(data, pos);

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            if (!isCompact(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0)
                pos += packedLongLen(data, pos);
            if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            fieldPos = pos;
            assert (fieldPos < end);
            int stringlength = unpackInt(data, fieldPos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            // hasPrefix may reload the slot, so the record is resolved again before the flag byte
            // is changed.
            if (hasPrefix()) {
                // read element again, possibly reloading the slot again
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
            }
            // Clear the "no string" flag so that the string counts as present in the element.
            data[start + valueOffset(data, start)] &= ~0x40;
        }
        if (value == null) {
            // Setting 0x40 marks the string as absent. Its old bytes are removed only if a string
            // was stored before.
            data[start + valueOffset(data, start)] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // Find fieldPos if it was not yet set above
            if (fieldPos == 0) {
                int pos = start;
                pos += headerSize(data, start);
                pos += packedLongLen(data, pos);

                pos += packedIntLen(data, pos);
                if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0)
                    pos += (packedIntLen(data, pos) + unpackInt(data, pos));

                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0)
                    pos += packedLongLen(data, pos);
                if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0)
                    pos += packedLongLen(data, pos);
                if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0)
                    pos += packedIntLen(data, pos);

                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);

                if (!isCompact(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0)
                    pos += packedLongLen(data, pos);
                if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);
                if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                fieldPos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // A string whose encoding exceeds a tenth of the page size is stored outside the
            // record, leaving only an 8-byte id. For example, with a page size of 8192 that limit
            // is 819 bytes.
            if (len > (getPageSize() / 10)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // The stored size includes the packed length prefix, to match oldlen.
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, (oldlen - len));
            } else if (len > oldlen) {
                // As in writeRefNode, a true result from enlarge means the record may have moved,
                // so it is resolved again and fieldPos rebuilt from its relative offset.
                if (enlarge(data, slot, fieldPos, (len - oldlen))) {
                    int relative = fieldPos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldPos = (start + relative);
                }
            }
            packInt(data, fieldPos, stringlength);
            fieldPos += stringlengthlength;
            if (bigString) {
                // A big string stays big: its existing id is repacked in place, so the stored id
                // bytes stay unchanged.
                if (wasBigString != 0L) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The page array is fetched again after packBigString before the new id is
                    // written.
                    setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // A big string that now fits inline is deleted first. The page array is
                    // fetched again before the inline bytes are written.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldPos, value);
            }
        }
    }

    @Override
    protected void setStringValue(String value) {
        checkWriteAuthority();
        writeStringValue2(value);
    }

    private void writeStringValueUnchecked2(String value) {
        // Skips the write authority check that setStringValue makes.
        writeStringValue2(value);
    }
}
