package com.minetra.dom;

import com.minetra.core.DeserializationFrame;
import com.minetra.core.Deserializer;
import com.minetra.core.SerializationFrame;
import com.minetra.core.Serializer;
import com.minetra.core.SlotSerializationFrame;
import com.minetra.core.ValueDeserializationFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;

/**
 * Node whose fields are packed into one slot of a page. Every accessor first resolves a forwarded
 * record, then walks the variable-length fields that start at offset 3.
 */
abstract class SlotBackedNode extends DomLibrary {

    // Last deserialization step: typed value, optional string and the owner fields.
    private class TrailingFieldsFrame extends DeserializationFrame {
        private final TypedValue typedValue;
        private final byte[] flags;
        private final int[] bytepos;

        TrailingFieldsFrame(TypedValue value, byte[] flags, int[] bytepos, DeserializationFrame stack) {
            super(stack);
            typedValue = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        @Override
        protected DeserializationFrame deserialize(Deserializer deserializer, DeserializationFrame stack) throws IOException {
            if (typedValue != null) {
                SlotBackedNode.this.applyTypedValue(typedValue);
            }
            // flags and bytepos are the caller's arrays, not copies, so the flag byte is read at
            // the index held in bytepos[1] when this frame runs.
            if ((flags[bytepos[1]] & 0x80) == 0) {
                String value = deserializer.readString();
                SlotBackedNode.this.restoreString(value);
            }
            // Post-processing and owner fields are read after the string and before endObject, in
            // the same order TrailingFieldsSerializer writes them.
            SlotBackedNode.this.deserializePostProcess(deserializer);
            SlotBackedNode.this.deserializeOwnerFields(deserializer);
            deserializer.endObject();
            return stack;
        }
    }

    // Applies the node info and pushes the frames that read the typed value.
    private class NodeInfoFrame extends DeserializationFrame {
        private final NodeInfo nodeInfo;
        private final byte[] flags;
        private final int[] bytepos;

        NodeInfoFrame(NodeInfo value, byte[] flags, int[] bytepos, DeserializationFrame stack) {
            super(stack);
            nodeInfo = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        @Override
        protected DeserializationFrame deserialize(Deserializer deserializer, DeserializationFrame stack) throws IOException {
            if (nodeInfo != null) {
                SlotBackedNode.this.applyNodeInfo(nodeInfo);
            }
            // When bit 0x02 is set, no type byte was written at all, which is how createNode
            // leaves a new node.
            if ((flags[bytepos[1]] & 2) == 0) {
                int type = deserializer.readByte();
                // A type byte of -128 marks an absent typed value. Any other byte selects the
                // TypedValue kind to create and then read.
                if (type == -128) {
                    // no typed value present
                    stack = new TypedValueFrame(null, flags, bytepos, stack);
                } else {
                    TypedValue value = TypedValue.create(null, 0, type);
                    stack = new TypedValueFrame(value, flags, bytepos, stack);
                    // Frames run last-pushed first, so the ValueDeserializationFrame fills the new
                    // TypedValue before the TypedValueFrame beneath it applies that value.
                    stack = new ValueDeserializationFrame(value, stack);
                }
            } else {
                stack = new TypedValueFrame(null, flags, bytepos, stack);
            }
            return stack;
        }
    }

    // Writes the string field (if any) followed by the owner fields.
    private class TrailingFieldsSerializer extends SlotSerializationFrame {
        TrailingFieldsSerializer(Page slotpage, int start, int end, int fs, SerializationFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerializationFrame serialize(Serializer serializer, SerializationFrame stack) throws IOException {
            byte[] b = slotpage.getDataReadOnly();
            // The string is written only when flag bit 0x80 is clear, matching the condition under
            // which TrailingFieldsFrame reads it. Both sides must keep the same field order.
            if (!SlotBackedNode.isNullField(b, start) && (b[start + SlotBackedNode.getFlagsOffset(b, start)] & 0x80) == 0) {
                int len = end - position;
                assert position <= end;
                // A non-empty field whose first byte is zero holds an 8-byte big string id, and
                // the string's contents are written in its place. An empty field takes the else
                // branch and writes zero bytes.
                if (b[position] == 0 && len > 0) {
                    // only the id of a big string is stored in the record
                    assert len == 8;
                    long stringId = SlotBackedNode.getBigStringId(b, position);
                    SlotBackedNode.serializeBigString(serializer, SlotBackedNode.this.getSession(), stringId);
                } else {
                    serializer.writeBytes(b, position, len);
                }
                position += len;
            }
            SlotBackedNode.this.serializePostProcess(serializer);
            SlotBackedNode.this.serializeOwnerFields(serializer);
            return stack;
        }
    }

    SlotBackedNode(
        Page p,
        int slot
    ) {
        super(p, slot);
    }

    public static DomCatalog create(Page freePage, int slot) {
        return new DomCatalog(freePage, slot);
    }

    public static DomCatalog createTyped(
        Page freePage,
        int slot,
        int type
    ) {
        return new DomCatalog(freePage, slot);
    }

    public static DomCatalog createNode(
        SegmentBase tcs,
        boolean temporary,
        int Type,
        int NodeType,
        long IdInternal,
        int Options,
        int NameBaseContentTypeCode
    ) {
        Session session = tcs.getSession();
        // The leading, flag and terminator bytes sit at offsets 0, 1 and 2, and the packed id
        // starts at offset 3. If the id packs into 2 bytes, options start at offset 5.
        int recordSize = 3 + packedLongLen(IdInternal);
        final int offsetOptions = recordSize;
        recordSize += packedIntLen(Options);
        recordSize++;
        recordSize++;
        recordSize++;
        final int offsetMetadataInternal = recordSize;
        // A code of -1 takes no bytes. It is recorded instead as bit 0x80 in the terminator byte.
        if (NameBaseContentTypeCode != -1) {
            recordSize += packedIntLen(NameBaseContentTypeCode);
        }
        recordSize++;
        recordSize++;
        recordSize++;
        recordSize++;
        recordSize++;
        recordSize++;
        recordSize++;
        recordSize++;
        final int pagetype = temporary ? 1 : 3;
        Page freePage = session.getFreePage(tcs, pagetype);
        byte[] b = initializeOwnerPage(freePage, recordSize, 3);
        final int offset = getOffset(b, 0);
        final int start = Page.readUnsignedShort(b, offset);
        // leading byte holds the record type and the node type
        b[start] = 0;
        b[start] |= (Type & 0x03) << 6;
        b[start] |= (NodeType & 0x3f) << 0;
        b[start + getFlagsOffset(b, start)] = 0;
        // The terminator starts as 0x7F, and OR-ing 0x80 below turns it into 0xFF.
        b[start + getTerminatorOffset(b, start)] = Byte.MAX_VALUE;

        packLong(b, start + 3, IdInternal);
        packInt(b, start + offsetOptions, Options);

        // Once every bit below is set, the flag byte is 0xFF. That leaves the string and
        // description null (0x40, 0x20), no type byte (0x02) and no trailing string (0x80).
        b[start + getFlagsOffset(b, start)] |= 0x40;
        b[start + getFlagsOffset(b, start)] |= 0x20;
        b[start + getFlagsOffset(b, start)] |= 0x08;
        b[start + getFlagsOffset(b, start)] |= 0x04;

        if (NameBaseContentTypeCode == -1) {
            b[start + getTerminatorOffset(b, start)] |= 0x80;
        } else {
            packInt(b, start + offsetMetadataInternal, NameBaseContentTypeCode);
        }

        b[start + getFlagsOffset(b, start)] |= 0x10;
        b[start + getFlagsOffset(b, start)] |= 0x02;
        b[start + getFlagsOffset(b, start)] |= 0x01;
        b[start + getFlagsOffset(b, start)] |= 0x80;

        // The record was laid out in slot 0 of the fresh page, the same slot whose offset was
        // looked up above.
        return new DomCatalog(freePage, 0);
    }

    private static int getLeadingOffset(byte[] bytes, int start) {
        return 0;
    }

    private static boolean isLeadingNull(byte[] b, int fs) {
        return false;
    }

    private boolean isDetached() {
        return false;
    }

    private static int getFlagsOffset(byte[] bytes, int start) {
        return 1;
    }

    private static boolean isNullField(byte[] b, int fs) {
        return false;
    }

    private boolean hasPendingValue() {
        return false;
    }

    private static int getTerminatorOffset(byte[] bytes, int start) {
        return 2;
    }

    private static boolean isSpecialFlag(byte[] bytes, int start) {
        return false;
    }

    private boolean isLocked() {
        return false;
    }

    private static int getDataOffset(byte[] bytes, int start) {
        return 3;
    }

    private long readPackedLong() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] b = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(b, slot);
        int start = Page.readUnsignedShort(b, offset);
        int end = Page.readUnsignedShort(b, offset - 2);
        // A slot whose end does not lie past its start holds no record. It is reported with the
        // class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        // follow a forwarded record
        if (b[start] <= -127) {
            long refps;
            if (b[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            b = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The target slot must be below the unsigned short stored at byte 27 of the target
            // page.
            assert slot < Page.readUnsignedShort(b, 27) : slot;
            offset = getOffset(b, slot);
            start = Page.readUnsignedShort(b, offset);
            end = Page.readUnsignedShort(b, offset - 2);
            assert end > start;
        }
        // After the three fixed bytes come the packed long, then the packed int, then the
        // length-prefixed string and description when their flags allow.
        int fs = start + getDataOffset(b, start);
        assert fs < end;
        return unpackLong(b, fs);
    }

    /**
     * Adds the read-authority check that getLong skips.
     */
    private long readLong() {
        this.checkReadAuthority();
        return readPackedLong();
    }

    @Override
    protected long getLong() {
        return readPackedLong();
    }

    private void writePackedLong(long value) {
        Page slotpage = this.getPage();
        byte[] b = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(b, slot);
        int start = Page.readUnsignedShort(b, offset);
        int end = Page.readUnsignedShort(b, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (b[start] <= -127) {
            long refps;
            if (b[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            b = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(b, 27) : slot;
            offset = getOffset(b, slot);
            start = Page.readUnsignedShort(b, offset);
            end = Page.readUnsignedShort(b, offset - 2);
            assert end > start;
        }
        final int fs = start + getDataOffset(b, start);
        int fo = fs;
        assert fo < end;
        // A change in packed length shifts every later byte of the record. The slot is resized by
        // exactly the difference before the value is packed in.
        int oldlen = packedLongLen(b, fo);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(b, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // enlarge returns true when the record moved. Offsets relative to the record start
            // stay valid, but the array, slot and start must all be fetched again.
            if (enlarge(b, slot, fo, len - oldlen)) {
                // record was relocated, locate it again
                int relative = fo - start;
                slotpage = this.getPage();
                b = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(b, slot);
                start = Page.readUnsignedShort(b, offset);
                end = Page.readUnsignedShort(b, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (b[start] <= -127) {
                    long refps;
                    if (b[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    b = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(b, 27) : slot;
                    offset = getOffset(b, slot);
                    start = Page.readUnsignedShort(b, offset);
                    end = Page.readUnsignedShort(b, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // If the packed length is unchanged, the value is overwritten in place with no resizing.
        packLong(b, fo, value);
    }

    /**
     * Checks write authority; setLongUnchecked writes without the check.
     */
    @Override
    protected void setLong(long value) {
        this.checkWriteAuthority();
        writePackedLong(value);
    }

    @Override
    protected void setLongUnchecked(long value) {
        writePackedLong(value);
    }

    private int readPackedInt() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] b = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(b, slot);
        int start = Page.readUnsignedShort(b, offset);
        int end = Page.readUnsignedShort(b, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (b[start] <= -127) {
            long refps;
            if (b[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            b = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(b, 27) : slot;
            offset = getOffset(b, slot);
            start = Page.readUnsignedShort(b, offset);
            end = Page.readUnsignedShort(b, offset - 2);
            assert end > start;
        }
        int fs = start + getDataOffset(b, start);
        // The int follows the packed long, so its position depends on the long's current packed
        // length.
        fs += packedLongLen(b, fs);
        assert fs < end;
        return unpackInt(b, fs);
    }

    @Override
    public int getOptions() {
        this.checkReadAuthority();
        return readPackedInt();
    }


    @Override
    protected int getIntValue() {
        return readPackedInt();
    }

    private void writePackedInt(int value) {
        Page slotpage = this.getPage();
        byte[] b = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(b, slot);
        int start = Page.readUnsignedShort(b, offset);
        int end = Page.readUnsignedShort(b, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (b[start] <= -127) {
            long refps;
            if (b[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            b = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(b, 27) : slot;
            offset = getOffset(b, slot);
            start = Page.readUnsignedShort(b, offset);
            end = Page.readUnsignedShort(b, offset - 2);
            assert end > start;
        }
        final int fs = start + getDataOffset(b, start);
        int fo = fs + packedLongLen(b, fs);
        assert fo < end;
        int oldlen = packedIntLen(b, fo);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(b, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(b, slot, fo, len - oldlen)) {
                // record was relocated, locate it again
                int relative = fo - start;
                slotpage = this.getPage();
                b = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(b, slot);
                start = Page.readUnsignedShort(b, offset);
                end = Page.readUnsignedShort(b, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (b[start] <= -127) {
                    long refps;
                    if (b[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    b = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(b, 27) : slot;
                    offset = getOffset(b, slot);
                    start = Page.readUnsignedShort(b, offset);
                    end = Page.readUnsignedShort(b, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packInt(b, fo, value);
    }

    @Override
    protected void setOptions(int value) {
        this.checkWriteAuthority();
        writePackedInt(value);
    }

    @Override
    protected void setIntValue(int value) {
        writePackedInt(value);
    }


    private String readString() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] b = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(b, slot);
        int start = Page.readUnsignedShort(b, offset);
        int end = Page.readUnsignedShort(b, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (b[start] <= -127) {
            long refps;
            if (b[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            b = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(b, 27) : slot;
            offset = getOffset(b, slot);
            start = Page.readUnsignedShort(b, offset);
            end = Page.readUnsignedShort(b, offset - 2);
            assert end > start;
        }
        // Bit 0x40 set means the string is null and occupies no bytes.
        if (!isNullField(b, start) && ((b[start + getFlagsOffset(b, start)] & 0x40) == 0)) {
            int fs = start + getDataOffset(b, start);
            fs += packedLongLen(b, fs);
            fs += packedIntLen(b, fs);
            assert fs < end;
            int stringlength = unpackInt(b, fs);
            fs += packedIntLen(stringlength);
            final int stringend = fs + stringlength;
            assert fs <= end;
            assert stringend <= end;
            // A non-empty string whose first byte is zero is an 8-byte big string id, not inline
            // text. The length test stops an empty string from being read past its end.
            if (b[fs] == 0 && stringend > fs) {
                // a leading zero byte marks a reference to a big string
                assert stringend - fs == 8;
                long stringId = getBigStringId(b, fs);
                return unpackBigString(this.getSession(), stringId);
            } else {
                return Page.decodeString(b, fs, stringend);
            }
        } else {
            return null;
        }
    }

    private String readStringChecked() {
        this.checkReadAuthority();
        return readString();
    }

    @Override
    protected String getStringValue() {
        return readString();
    }

    /**
     * Stores s, or marks the field null when s is null. If a big string is already present, it is
     * rewritten when the new value is also big and deleted when the new value is inline.
     */
    private void writeString(String s) {
        Page slotpage = this.getPage();
        byte[] b = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(b, slot);
        int start = Page.readUnsignedShort(b, offset);
        int end = Page.readUnsignedShort(b, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (b[start] <= -127) {
            long refps;
            if (b[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            b = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(b, 27) : slot;
            offset = getOffset(b, slot);
            start = Page.readUnsignedShort(b, offset);
            end = Page.readUnsignedShort(b, offset - 2);
            assert end > start;
        }
        // locate the existing string, remembering a big string id if there is one
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if (!isNullField(b, start) && ((b[start + getFlagsOffset(b, start)] & 0x40) == 0)) {
            int fs = start + getDataOffset(b, start);
            fs += packedLongLen(b, fs);
            fs += packedIntLen(b, fs);
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(b, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (b[stringstart] == 0 && stringlength > 0) {
                // existing value is stored as a big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(b, stringstart);
            }
        } else {
            if (this.hasPendingValue()) {
                slotpage = this.getPage();
                b = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(b, slot);
                start = Page.readUnsignedShort(b, offset);
                end = Page.readUnsignedShort(b, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (b[start] <= -127) {
                    long refps;
                    if (b[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    b = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(b, 27) : slot;
                    offset = getOffset(b, slot);
                    start = Page.readUnsignedShort(b, offset);
                    end = Page.readUnsignedShort(b, offset - 2);
                    assert end > start;
                }
            }
            // clear the null flag
            b[start + getFlagsOffset(b, start)] &= ~0x40;
        }

        if (s == null) {
            // null-flag
            b[start + getFlagsOffset(b, start)] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(b, slot, fo, oldlen);
            }
        } else {
            // re-pack this part of the record
            if (fo == 0) {
                int fs = start + getDataOffset(b, start);
                fs += packedLongLen(b, fs);
                fs += packedIntLen(b, fs);
                fo = fs;
            }
            int len = Page.encodedLength(s);
            boolean bigString = false;
            // Encodings longer than a fifth of the page go to a big string. With a 4096-byte page
            // the limit is 819, so an 820-byte encoding is stored as an 8-byte id behind its
            // length prefix.
            if (len > this.getPageSize() / 5) {
                // too large for the record, store only the big string id
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // len now covers both prefix and stored bytes, so comparing it with oldlen gives the
            // exact resize.
            if (len < oldlen) {
                // old string was larger
                shrinkObject(b, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(b, slot, fo, len - oldlen)) {
                    // relocated
                    int relative = fo - start;
                    slotpage = this.getPage();
                    b = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = getOffset(b, slot);
                    start = Page.readUnsignedShort(b, offset);
                    end = Page.readUnsignedShort(b, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }
                    if (b[start] <= -127) {
                        long refps;
                        if (b[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
                        } else {
                            refps = getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps);
                        b = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(b, 27) : slot;
                        offset = getOffset(b, slot);
                        start = Page.readUnsignedShort(b, offset);
                        end = Page.readUnsignedShort(b, offset - 2);
                        assert end > start;
                    }
                    fo = start + relative;
                }
            }


            // The length is packed first. The big string id or the inline bytes follow directly
            // after the prefix.
            packInt(b, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    // overwrite the old big string (not delete + insert)
                    repackBigString(this.getSession(), getOwnerId(), wasBigString, s);
                } else {
                    long stringId = packBigString(this.getSession(), getOwnerId(), s);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(this.getSession(), getOwnerId(), wasBigString);
                    // After the old big string is deleted, the array is fetched again before the
                    // inline bytes are written.
                    b = slotpage.getDataReadWrite();
                }
                Page.writeString(b, fo, s);
            }
        }
    }

    @Override
    protected void setStringValue(String s) {
        this.checkWriteAuthority();
        writeString(s);
    }


    private void setStringUnchecked(String s) {
        writeString(s);
    }


    /**
     * Returns the description stored after the string, or null when flag bit 0x20 is set.
     */
    private String loadDescription() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] b = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(b, slot);
        int start = Page.readUnsignedShort(b, offset);
        int end = Page.readUnsignedShort(b, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (b[start] <= -127) {
            long refps;
            if (b[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            b = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(b, 27) : slot;
            offset = getOffset(b, slot);
            start = Page.readUnsignedShort(b, offset);
            end = Page.readUnsignedShort(b, offset - 2);
            assert end > start;
        }
        // The description follows the string, so the string's prefix and stored bytes are skipped
        // first. For a big string, that means skipping the 8-byte id.
        if (!isNullField(b, start) && ((b[start + getFlagsOffset(b, start)] & 0x20) == 0)) {
            int fs = start + getDataOffset(b, start);
            fs += packedLongLen(b, fs);
            fs += packedIntLen(b, fs);
            // skip the preceding string field when present
            if (!isNullField(b, start) && ((b[start + getFlagsOffset(b, start)] & 0x40) == 0)) {
                fs += packedIntLen(b, fs) + unpackInt(b, fs);
            }
            assert fs < end;
            int stringlength = unpackInt(b, fs);
            fs += packedIntLen(stringlength);
            final int stringend = fs + stringlength;
            assert fs <= end;
            assert stringend <= end;
            // The same big string rule applies here as in readString.
            if (b[fs] == 0 && stringend > fs) {
                assert stringend - fs == 8;
                long stringId = getBigStringId(b, fs);
                return unpackBigString(this.getSession(), stringId);
            } else {
                return Page.decodeString(b, fs, stringend);
            }
        } else {
            return null;
        }
    }
}
