package com.minetra.dom.storage;

import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;

/**
 * A document record kept in a page slot. Byte 0 packs Type (top 2 bits) and NodeType (low 6 bits),
 * byte 1 is the flags byte, byte 2 the value byte, and byte 3 the length byte unless the header is
 * extended. Every accessor first follows a forwarding stub, so reads and writes land on the live
 * record.
 */
abstract class PagedDocument extends DomDocument {
    /**
     * Step that follows HeaderReader: stores the index leaf read before it, then reads an optional
     * version root list and chains an ElementDeserializer with the same flags and positions.
     */
    private class ValueFrame extends com.minetra.core.DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        ValueFrame(IndexLeafNode value, byte[] flags, int[] bytepos, com.minetra.core.DeserializeStep stack) {
            super(stack);
            index = value;
            this.flags = flags;
            bytePositions = bytepos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
            // A null index means the stream marked that value as absent.
            if (index != null) {
                PagedDocument.this.writeIndexEntryUnchecked(index);

            }

            // When bit 0x80 of the flag byte at bytePositions[3] is set, the stream holds no type
            // byte here, so nothing is read and no list is created.
            if ((flags[bytePositions[3]] & 0x80) == 0) {
                int type = deserializer.readByte();
                // a type byte of -128 marks an absent value
                if (type == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);
                } else {
                    VersionRootList value = VersionRootList.create(null, 0, type);
                    stack = new ElementDeserializer(value, flags, bytePositions, stack);
                    // Pushed last, so it sits on top of the element step that holds the same
                    // instance.
                    stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new ElementDeserializer(null, flags, bytePositions, stack);
            }
            return stack;
        }
    }

    /**
     * First step: applies the permissions entry read before it, reads an optional packed int, then
     * the index leaf type byte, and chains a ValueFrame.
     */
    private class HeaderReader extends com.minetra.core.DeserializeStep {
        private final com.minetra.core.ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;

        HeaderReader(com.minetra.core.ShortMapEntry value, byte[] flags, int[] bytepos, com.minetra.core.DeserializeStep stack) {
            super(stack);
            permissions = value;
            this.flags = flags;
            bytePositions = bytepos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
            if (permissions != null) {
                PagedDocument.this.setPermissionsInternalUnprotected(permissions);
            }
            // Bit 2 of the flag byte at bytePositions[2] clear means the int is present in the
            // stream; when it is set, nothing is read and setPackedIntInternal is not called.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int value = deserializer.readInt();
                PagedDocument.this.setPackedIntInternal(value);
            }

            int type = deserializer.readByte();
            // a type byte of -128 marks an absent value
            if (type == -128) {
                stack = new ValueFrame(null, flags, bytePositions, stack);
            } else {
                IndexLeafNode value = IndexLeafNode.create(null, 0, type);
                stack = new ValueFrame(value, flags, bytePositions, stack);
                // Pushed last, so it sits on top of the frame that holds the same instance.
                stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    PagedDocument(Page page, int slot) {
        super(page, slot);
    }

    PagedDocument(Page page, int slot, com.minetra.core.VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    public static DtdDocument openPage(Page page, int slot) {
        return new DtdDocument(page, slot);
    }


    public static DtdDocument openTypedPage(Page page, int slot, int type) {
        return new DtdDocument(page, slot);
    }

    public static DtdDocument openPageVersioned(Page page, int slot, com.minetra.core.VersionContext versionContext) {
        return new DtdDocument(page, slot, versionContext);
    }

    /**
     * Lays out a new record in slot 0 of a fresh page: 4 header bytes, packed IdInternal, packed
     * Options, 3 bytes not written here, packed NameBaseContentTypeCode unless it is -1, 7 more
     * bytes not written here, then packed SchemaTypeCode.
     */
    public static DtdDocument createDocument(SegmentBase segment, boolean temporary, int Type, int NodeType, long IdInternal, int Options, int SchemaTypeCode, boolean IsVersion10, int NameBaseContentTypeCode) {
        Session session = segment.getSession();

        // Example: if IdInternal and Options each pack into 1 byte, offsetOptions is 5 and
        // offsetMetadataInternal is 9; with NameBaseContentTypeCode -1, offsetSchemaTypeCode is
        // 16, and a 1-byte SchemaTypeCode gives len 17.
        int len = 4 + packedLongLen(IdInternal);
        final int offsetOptions = len;
        len += packedIntLen(Options);

        len++;
        len++;
        len++;

        final int offsetMetadataInternal = len;
        // -1 means no code: no space is reserved for it, and the value byte gets 0x02 instead.
        if (NameBaseContentTypeCode != -1) {
            len += packedIntLen(NameBaseContentTypeCode);
        }

        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;

        final int offsetSchemaTypeCode = len;
        len += packedIntLen(SchemaTypeCode);

        // Temporary documents take page type 1, all others type 3.
        int pagetype = temporary ? 1 : 3;

        Page page = session.getFreePage(segment, pagetype);
        byte[] data = initializeOwnerPage(page, len, 5);

        int offset = getOffset(data, 0);
        final int start = Page.readUnsignedShort(data, offset);
        // Byte 0 and the flags and value bytes are zeroed before their bits are OR-ed in, so they
        // hold only the bits set here.
        data[start] = (byte) 0;
        data[start] |= (Type & 0x3) << 6;
        data[start] |= (NodeType & 0x3F) << 0;
        data[start + flagsOffset(data, start)] = (byte) 0;
        data[start + valueOffset(data, start)] = (byte) 0;
        data[start + valueOffset(data, start)] |= (IsVersion10 ? 1 : 0) << 7;
        // Bit 0 stays clear: the record starts unpinned and not extended, which lengthOffset on
        // the next line asserts.
        data[start + valueOffset(data, start)] &= ~1;
        // 0x7F here plus bit 7 set below gives 0xFF, the same length byte relocateIfNeeded writes.
        data[start + lengthOffset(data, start)] = (byte) 0x7F;
        packLong(data, start + 4, IdInternal);
        packInt(data, start + offsetOptions, Options);
        // The flags byte ends as 0xBE (0x80, 0x20, 0x10, 8, 4, 2); bit 0x40 (hidden) and bit 0
        // (low flag) stay clear.
        data[start + flagsOffset(data, start)] |= 0x10;
        data[start + flagsOffset(data, start)] |= 8;
        // The value byte ends as 0x7C, plus 0x80 when IsVersion10 and 0x02 when
        // NameBaseContentTypeCode is -1.
        data[start + valueOffset(data, start)] |= 0x20;
        data[start + valueOffset(data, start)] |= 0x10;
        if (NameBaseContentTypeCode == -1) {
            data[start + valueOffset(data, start)] |= 2;
        } else {
            packInt(data, start + offsetMetadataInternal, NameBaseContentTypeCode);
        }
        data[start + lengthOffset(data, start)] |= (1 << 7);
        data[start + flagsOffset(data, start)] |= 0x20;
        data[start + flagsOffset(data, start)] |= 4;
        data[start + flagsOffset(data, start)] |= 2;
        data[start + valueOffset(data, start)] |= 0x40;
        data[start + valueOffset(data, start)] |= 4;
        data[start + flagsOffset(data, start)] |= 0x80;
        packInt(data, start + offsetSchemaTypeCode, SchemaTypeCode);
        data[start + valueOffset(data, start)] |= 8;

        // The record was placed in slot 0, matching getOffset(data, 0) above.
        return new DtdDocument(page, 0);
    }

    private static int zeroOffset(byte[] data, int start) {
        return 0;
    }

    private static boolean hasOverflow(byte[] data, int start) {
        return false;
    }

    private boolean hasPendingMove() {
        return false;
    }

    private static int flagsOffset(byte[] data, int start) {
        return 1;
    }

    private static boolean isForwarded(byte[] data, int start) {
        return false;
    }

    private boolean isIndirect() {
        return false;
    }

    private static int valueOffset(byte[] data, int start) {
        return 2;
    }

    private static boolean isVersioned(byte[] data, int start) {
        return false;
    }

    private boolean hasPrefix() {
        return false;
    }

    private static int lengthOffset(byte[] data, int start) {
        // Extended headers have no length byte, so bit 0 of byte 2 must be clear before this is
        // called.
        assert (!isExtended(data, start));
        return 3;
    }

    private static boolean isExtended(byte[] data, int start) {
        // Bit 0 of byte 2 is also the bit isPinned and setPinned use, so a pinned record reads as
        // extended here.
        return (isVersioned(data, start) || (data[start + 2] & 1) != 0);
    }

    /**
     * Turns an extended header back into a normal 4-byte one. Returns true only when enlarging
     * moved the record.
     */
    private boolean relocateIfNeeded() {
        boolean moved = false;

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot entry holds the record start at offset and the record end two bytes below it.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An empty or reversed extent is rejected with error 104, naming the class, page id and
        // slot.
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // the slot was moved: follow the forward reference
        if (data[start] <= -127) {
            // For -128 a packed relative distance follows the marker and is added to this object's
            // own page-and-slot; for -127 the stored forwarded id is used instead.
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // The unsigned short at 0x1b of the target page bounds the valid slot numbers.
            assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if (hasPrefix()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
        }

        if (isExtended(data, start)) {
            // Put back the one-byte length field at start+3 that an extended header lacks. A true
            // result means the record had to move, so the slot is resolved again from scratch,
            // forward included, before the header is touched.
            if (enlarge(data, slot, start + 3, 1)) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }

                moved = true;
            }

            // Clear the extended bit before calling lengthOffset, whose assertion rejects extended
            // headers. The new length byte gets 0xFF, the same value createDocument leaves there,
            // so isMarked then reports true.
            data[start + 2] &= ~1;
            data[start + lengthOffset(data, start)] = (byte) 0xFF;
        }

        return moved;
    }

    /**
     * A normal header is 4 bytes (byte 0, flags, value and length); an extended one drops the
     * length byte, giving 3.
     */
    private static int headerSize(byte[] data, int start) {
        return 4 - (isExtended(data, start) ? 1 : 0);
    }

    /**
     * Hidden is bit 0x40 of the flags byte; createDocument leaves it clear.
     */
    boolean isHidden() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int fs = start;
        fs += flagsOffset(data, start);
        return (data[fs] & 0x40) != 0;
    }

    void setHidden(boolean value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Writes go through getDataReadWrite on the page that holds the record, the forward target
        // when there is one, not the stub.
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if (isIndirect()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();

            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
        }

        int fs = start;
        fs += flagsOffset(data, start);
        if (value) {
            data[fs] |= 0x40;
        } else {
            data[fs] &= ~0x40;
        }
    }

    /**
     * The low flag is bit 0 of the flags byte and is clear on a new record.
     */
    @Override
    public boolean isLowFlagSet() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int fs = start;
        fs += flagsOffset(data, start);
        return (data[fs] & 1) != 0;
    }

    @Override
    protected void setLowFlag(boolean value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if (isIndirect()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();

            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
        }

        int fs = start;
        fs += flagsOffset(data, start);
        if (value) {
            data[fs] |= 1;
        } else {
            data[fs] &= ~1;
        }
    }

    /**
     * Bit 0x80 of the value byte, set at creation from IsVersion10.
     */
    @Override
    protected boolean isVersion10() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int fs = start;
        fs += valueOffset(data, start);
        return (data[fs] & 0x80) != 0;
    }

    @Override
    protected void setVersion10(boolean value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if (hasPrefix()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
        }

        int fs = start;
        fs += valueOffset(data, start);
        if (value) {
            data[fs] |= 0x80;
        } else {
            data[fs] &= ~0x80;
        }
    }

    /**
     * Bit 0 of the value byte; isExtended reads the same bit.
     */
    public boolean isPinned() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int fs = start;
        fs += valueOffset(data, start);
        return (data[fs] & 1) != 0;
    }

    /**
     * Setting the pin also makes isExtended true, after which lengthOffset asserts and isMarked
     * returns true without reading the length byte.
     */
    void setPinned(boolean value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if (hasPrefix()) {
            slotpage = getPage();
            data = slotpage.getDataReadWrite();

            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
        }

        int fs = start;
        fs += valueOffset(data, start);
        if (value) {
            data[fs] |= 1;
        } else {
            data[fs] &= ~1;
        }
    }

    /**
     * Marked is bit 7 of the length byte.
     */
    public boolean isMarked() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 0x1b)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // An extended header has no length byte to test, so it counts as marked.
        if (isExtended(data, start)) {
            return true;
        }
        int fs = start;
        fs += lengthOffset(data, start);
        return (data[fs] & 0x80) != 0;
    }

}
