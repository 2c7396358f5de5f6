/*
 * Keeps a document object as one variable-length record in a page slot, and reads, writes, copies,
 * serializes and rebuilds its fields directly in the page bytes. A worker first looks up the
 * record's start and end through the slot directory and follows a forward reference when the first
 * byte is -128 or -127. It then walks the packed fields in their fixed order, skipping optional
 * ones whose absence bits are set in header bytes 1 to 3. Writers resize a field with shrinkObject
 * or enlarge; when enlarge reports a move, they locate the record again and rebuild the field
 * position from its distance to the record start. Public accessors come in checked and unchecked
 * forms that share one private worker, and serializeFields and deserializeFields move the record
 * to and from a stream as chains of stack frames, each handling a referenced object before the
 * rest of the record.
 */
package com.minetra.dom.storage;

import com.minetra.core.index.IndexLeafNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.VersionRootList;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.LibraryContextNode;
import com.minetra.xDB_10_5_11.PersistentHashMap;
import com.minetra.core.DomObjectDeserializeStep;
import com.minetra.dom.ChildNode;
import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_5_11.Version2;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.XodObject;
import com.minetra.dom.DomDocumentType;
import com.minetra.xDB_10_5_11.HashMapImpl;
import java.util.Collection;
import java.util.Set;
import com.minetra.core.PageSlotBase;
import com.minetra.core.StoredObject;

/**
 * Abstract base for document records stored in a page slot. Header byte 0 holds (Type & 3) << 6
 * combined with NodeType & 0x3F. Bytes 1, 2 and 3 are the flags, value and length bytes, whose
 * bits mark optional fields as absent. The packed fields follow in one fixed order, which the
 * workers below walk by skipping the fields before the one they need: present optional fields cost
 * their length, absent ones cost nothing.
 */
abstract class PagedDocument extends DomDocument {
    /**
     * Deserialization frame that runs after the index entry object has been restored. It stores
     * that entry, then either reads the child reference's type byte or, when the fourth flag byte
     * says the reference is absent, goes straight on to ElementDeserializer for the remaining
     * fields.
     */
    private class ValueFrame extends com.minetra.core.DeserializeStep {
        /**
         * Index entry object filled by the ObjectDeserializeStep that ran just before this frame,
         * or null when the stream held the -128 type byte instead of an object.
         */
        private final IndexLeafNode index;
        /**
         * Flag bytes collected by deserializeFields from the stream. The frames read absence bits
         * from this array rather than from the page, so they know which fields the stream
         * contains.
         */
        private final byte[] flags;
        /**
         * Maps a flag byte number to its index in flags. deserializeFields fills it so that entry
         * k holds k; entry 2 is the value byte and entry 3 the length byte.
         */
        private final int[] bytePositions;

        ValueFrame(IndexLeafNode value, byte[] flags, int[] bytepos, com.minetra.core.DeserializeStep stack) {
            super(stack);
            index = value;
            this.flags = flags;
            bytePositions = bytepos;
        }

        /**
         * Called when this frame reaches the top of the stack. Any object frame pushed above it
         * has already run, so the index entry here is fully restored.
         */
        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
            // writeIndexEntryUnchecked writes the reference without an authority check, as the
            // record is still being built from the stream. With a null entry the field keeps the
            // one byte deserializeFields reserved for it.
            if (index != null) {
                PagedDocument.this.writeIndexEntryUnchecked(index);

            }

            // Bit 0x80 of the fourth flag byte set means the child reference is absent. The
            // serializer then wrote no type byte for it, so none is read here and
            // ElementDeserializer receives null.
            if ((flags[bytePositions[3]] & 0x80) == 0) {
                int type = deserializer.readByte();
                // a type byte of -128 marks an absent value
                if (type == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);
                } else {
                    // A real type creates an empty VersionRootList. ObjectDeserializeStep is
                    // pushed last, so it runs first and fills the object; ElementDeserializer
                    // beneath it then stores the filled object with setChildRefUnchecked.
                    VersionRootList value = VersionRootList.create(null, 0, type);
                    stack = new ElementDeserializer(value, flags, bytePositions, stack);
                    stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new ElementDeserializer(null, flags, bytePositions, stack);
            }
            // The returned frame is the new top of the deserialization stack.
            return stack;
        }
    }

    /**
     * Deserialization frame that stores the permissions object restored before it, reads the
     * optional packed int, and then reads the index entry, which ValueFrame stores.
     */
    private class HeaderReader extends com.minetra.core.DeserializeStep {
        /**
         * Permissions object restored just before this frame, or null when the stream marked it
         * missing or the value byte flagged it absent.
         */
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
            // Stored through the unprotected setter, which writes the reference without an
            // authority check.
            if (permissions != null) {
                PagedDocument.this.setPermissionsInternalUnprotected(permissions);
            }
            // The third flag byte is the value byte. Bit 0x02 clear means the stream holds the
            // packed int, which NodeSerializer copies only in that case.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int value = deserializer.readInt();
                PagedDocument.this.setPackedIntInternal(value);
            }

            // The index entry has no absence bit, so its type byte is read unconditionally; -128
            // stands for no object.
            int type = deserializer.readByte();
            // a type byte of -128 marks an absent value
            if (type == -128) {
                stack = new ValueFrame(null, flags, bytePositions, stack);
            } else {
                // A real type creates an empty IndexLeafNode, which ObjectDeserializeStep fills
                // before ValueFrame stores it.
                IndexLeafNode value = IndexLeafNode.create(null, 0, type);
                stack = new ValueFrame(value, flags, bytePositions, stack);
                stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Wraps the record already stored in the given slot of the page.
     */
    PagedDocument(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Versioned constructor, for records read under a VersionContext.
     */
    PagedDocument(Page page, int slot, com.minetra.core.VersionContext versionContext) {
        super(page, slot, versionContext);
    }

    /**
     * Opens an existing record as a DtdDocument on the same page and slot.
     */
    public static DtdDocument openPage(Page page, int slot) {
        return new DtdDocument(page, slot);
    }


    /**
     * Opens an existing record as a DtdDocument, taking the same page and slot as openPage.
     */
    public static DtdDocument openTypedPage(Page page, int slot, int type) {
        return new DtdDocument(page, slot);
    }

    /**
     * Opens an existing record under the given VersionContext. copyToSession uses it when this
     * object has a version.
     */
    public static DtdDocument openPageVersioned(Page page, int slot, com.minetra.core.VersionContext versionContext) {
        return new DtdDocument(page, slot, versionContext);
    }

    /**
     * Takes a new page from the session, lays out a one-record owner page and returns a
     * DtdDocument on slot 0. The only values written are the long id, Options, the optional int
     * (NameBaseContentTypeCode) and SchemaTypeCode. The strings, the description and most object
     * references are flagged absent, and the remaining reference and number fields get one byte
     * each. A NameBaseContentTypeCode of -1 leaves out the optional int.
     */
    public static DtdDocument createDocument(SegmentBase segment, boolean temporary, int Type, int NodeType, long IdInternal, int Options, int SchemaTypeCode, boolean IsVersion10, int NameBaseContentTypeCode) {
        Session session = segment.getSession();

        // The length starts with the four header bytes and the packed id. offsetOptions records
        // where Options goes, relative to the record start. Example: an id whose packed form takes
        // 3 bytes puts Options at offset 7.
        int len = 4 + packedLongLen(IdInternal);
        final int offsetOptions = len;
        len += packedIntLen(Options);

        // One byte each for the three fixed references (node, owner and document) that follow the
        // string and description fields; those two fields are flagged absent below, so they take
        // no space.
        len++;
        len++;
        len++;

        // The optional int exists only when a code is given. Its offset is kept so that packInt
        // can write it after the flags are set.
        final int offsetMetadataInternal = len;
        if (NameBaseContentTypeCode != -1) {
            len += packedIntLen(NameBaseContentTypeCode);
        }

        // Seven more single bytes, in order: the four references after the optional int, the int
        // that sits between the string fields, the version reference, and the packed long before
        // the last int.
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;

        // SchemaTypeCode is the last field stored. The trailing value field after it is flagged
        // absent at the end, so the record stops here.
        final int offsetSchemaTypeCode = len;
        len += packedIntLen(SchemaTypeCode);

        // Page type 1 is used for temporary documents and 3 otherwise; deserializeFields also asks
        // for type 3.
        int pagetype = temporary ? 1 : 3;

        Page page = session.getFreePage(segment, pagetype);
        byte[] data = initializeOwnerPage(page, len, 5);

        // The new record is slot 0. Its start offset is the unsigned short at the directory entry
        // that getOffset locates.
        int offset = getOffset(data, 0);
        final int start = Page.readUnsignedShort(data, offset);
        // Header byte 0: Type in the top two bits, NodeType in the low six. Example: Type 3 and
        // NodeType 9 give 0xC0 | 0x09 = 0xC9.
        data[start] = (byte) 0;
        data[start] |= (Type & 0x3) << 6;
        data[start] |= (NodeType & 0x3F) << 0;
        // The flags and value bytes start at zero, so only the bits set below are on.
        data[start + flagsOffset(data, start)] = (byte) 0;
        data[start + valueOffset(data, start)] = (byte) 0;
        // Bit 0x80 of the value byte carries IsVersion10, which isVersion10 reads back. Clearing
        // bit 0x01 makes isExtended report a four-byte header, which lengthOffset requires.
        data[start + valueOffset(data, start)] |= (IsVersion10 ? 1 : 0) << 7;
        data[start + valueOffset(data, start)] &= ~1;
        // The length byte starts as 0x7F; bit 0x80 is added further down, leaving it at 0xFF.
        data[start + lengthOffset(data, start)] = (byte) 0x7F;
        // The packed id sits right after the four header bytes.
        packLong(data, start + 4, IdInternal);
        packInt(data, start + offsetOptions, Options);
        // Flag bits 0x10 and 0x08 mark the first string and the description absent, so neither
        // takes space and readString and readDescription return null.
        data[start + flagsOffset(data, start)] |= 0x10;
        data[start + flagsOffset(data, start)] |= 8;
        // Value bits 0x20 and 0x10 mark the node map and permissions references absent.
        data[start + valueOffset(data, start)] |= 0x20;
        data[start + valueOffset(data, start)] |= 0x10;
        // Without a code, value bit 0x02 marks the optional int absent and readPackedInt returns
        // -1. Otherwise the code is packed at the offset reserved for it.
        if (NameBaseContentTypeCode == -1) {
            data[start + valueOffset(data, start)] |= 2;
        } else {
            packInt(data, start + offsetMetadataInternal, NameBaseContentTypeCode);
        }
        // Length bit 0x80 means no child reference, so readChildRef returns null.
        data[start + lengthOffset(data, start)] |= (1 << 7);
        // Flag bits 0x20, 0x04 and 0x02 mark the three strings around the middle int absent.
        data[start + flagsOffset(data, start)] |= 0x20;
        data[start + flagsOffset(data, start)] |= 4;
        data[start + flagsOffset(data, start)] |= 2;
        // Value bits 0x40 and 0x04 mark the two strings after the version reference absent.
        data[start + valueOffset(data, start)] |= 0x40;
        data[start + valueOffset(data, start)] |= 4;
        // Flag bit 0x80 marks the string before the final packed long and int absent.
        data[start + flagsOffset(data, start)] |= 0x80;
        packInt(data, start + offsetSchemaTypeCode, SchemaTypeCode);
        // Value bit 0x08 marks the trailing value field absent, so setStoredString2 and the
        // serializer treat the record as ending after SchemaTypeCode.
        data[start + valueOffset(data, start)] |= 8;

        return new DtdDocument(page, 0);
    }

    /**
     * Returns 0 for any record.
     */
    private static int zeroOffset(byte[] data, int start) {
        return 0;
    }

    /**
     * Returns false for any record, so serializeFields copies the first header byte to the stream.
     */
    private static boolean hasOverflow(byte[] data, int start) {
        return false;
    }

    private boolean hasPendingMove() {
        return false;
    }

    /**
     * The flags byte is header byte 1. Its bits: 0x01 low flag, 0x40 hidden, and absence bits 0x10
     * first string, 0x08 description, 0x20, 0x04 and 0x02 the three strings around the middle int,
     * and 0x80 the string before the final long.
     */
    private static int flagsOffset(byte[] data, int start) {
        return 1;
    }

    /**
     * Returns false for any record, so every !isForwarded(...) test in the field walks reduces to
     * checking the flag bit alone.
     */
    private static boolean isForwarded(byte[] data, int start) {
        return false;
    }

    /**
     * Returns false for any record.
     */
    private boolean isIndirect() {
        return false;
    }

    /**
     * The value byte is header byte 2. Bit 0x01 is read by isExtended and by isPinned, 0x80 is
     * version 1.0, and the absence bits are 0x02 optional int, 0x04 and 0x40 two strings, 0x08
     * trailing value, 0x10 permissions and 0x20 node map.
     */
    private static int valueOffset(byte[] data, int start) {
        return 2;
    }

    /**
     * Returns false for any record, so the optional fields tied to the value byte depend on its
     * bits alone.
     */
    private static boolean isVersioned(byte[] data, int start) {
        return false;
    }

    /**
     * Returns false for any record.
     */
    private boolean hasPrefix() {
        return false;
    }

    /**
     * The length byte is header byte 3 and exists only in the four-byte header; the assert rejects
     * a three-byte one. Its bit 0x80 marks the child reference absent, and isMarked and setDeleted
     * read and write the same bit.
     */
    private static int lengthOffset(byte[] data, int start) {
        assert (!isExtended(data, start));
        return 3;
    }

    /**
     * A header is extended, meaning it has three bytes and no length byte, when bit 0x01 of the
     * value byte is set.
     */
    private static boolean isExtended(byte[] data, int start) {
        return (isVersioned(data, start) || (data[start + 2] & 1) != 0);
    }

    /**
     * Widens a three-byte header to four bytes. It inserts one byte at start + 3, clears the
     * extended bit, and sets the new length byte to 0xFF, which marks the child reference absent.
     * It returns whether enlarge moved the record, in which case callers must locate the record
     * again before using their offsets.
     */
    private boolean relocateIfNeeded() {
        boolean moved = false;

        // Write access is needed because the header may be changed.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end offset not past the start means the directory entry does not describe a record.
        // The exception carries the class name, page id and slot.
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // the slot was moved: follow the forward reference
        if (data[start] <= -127) {
            // -128 means the packed long at start + 1 holds a relative distance, which getRelDiff
            // decodes and which is added to this object's page-and-slot value; -127 takes the
            // target from getForwardedOid.
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // Slot numbers on the target page must be below the unsigned short stored at offset
            // 0x1b.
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

        // Only an extended header needs work; a four-byte header is left as it is and the method
        // returns false.
        if (isExtended(data, start)) {
            // enlarge returning true means the record moved to make room, so page, slot, start and
            // end are read again before the header is patched.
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

            // start is current here whether or not the record moved, so the header change lands on
            // the live copy.
            data[start + 2] &= ~1;
            data[start + lengthOffset(data, start)] = (byte) 0xFF;
        }

        return moved;
    }

    /**
     * Returns 4 for a normal header and 3 for an extended one. Example: a record at offset 200
     * with a normal header has its first packed field at 204.
     */
    private static int headerSize(byte[] data, int start) {
        return 4 - (isExtended(data, start) ? 1 : 0);
    }

    /**
     * Reports bit 0x40 of the flags byte. Read-only page data is enough, since nothing is changed.
     */
    boolean isHidden() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // Same directory check as the writers: an end at or before the start raises the error.
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follows a forward reference so that the flag is read from the record's current location.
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

    /**
     * Sets or clears bit 0x40 of the flags byte. The record size does not change, so no resize or
     * relocation step is needed.
     */
    void setHidden(boolean value) {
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
        // Only the one bit changes; the other flags keep their values.
        if (value) {
            data[fs] |= 0x40;
        } else {
            data[fs] &= ~0x40;
        }
    }

    /**
     * Reports bit 0x01 of the flags byte of the resolved record.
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

    /**
     * Sets or clears bit 0x01 of the flags byte in place; the record length stays the same.
     */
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
     * Reports bit 0x80 of the value byte, which createDocument sets from IsVersion10.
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

    /**
     * Sets or clears bit 0x80 of the value byte without resizing the record.
     */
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
     * Reports bit 0x01 of the value byte of the resolved record.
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
     * Sets or clears bit 0x01 of the value byte in place.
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
     * True when the header is extended, since it has no length byte, or when bit 0x80 of the
     * length byte is set; setDeleted writes the same bit.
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

        // Checked before lengthOffset is called, because lengthOffset asserts that the header is
        // not extended.
        if (isExtended(data, start)) {
            return true;
        }
        int fs = start;
        fs += lengthOffset(data, start);
        return (data[fs] & 0x80) != 0;
    }


	/**
	 * Deserialization frame chained from HeaderReader2, following the same sequence as ValueFrame:
	 * store the index entry, then read the child reference unless bit 0x80 of the fourth flag byte
	 * marks it absent.
	 */
	private class ValueFrame2 extends DeserializeStep {
	
		private final IndexLeafNode index;
		private final byte[] flags;
		private final int[] bytePositions;
	
		ValueFrame2(IndexLeafNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			index = value;
			this.flags = flags;
			this.bytePositions = bytepos;
		}	

		/**
		 * By the time this frame runs, the ObjectDeserializeStep above it has filled the index
		 * entry.
		 */
		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (index != null)
				PagedDocument.this.writeIndexEntryUnchecked(index);
			// Absence bit set: no type byte was written, so ElementDeserializer receives null.
			if ((flags[bytePositions[3]] & 0x80) == 0) {
				int type = deserializer.readByte();
				if (type == -128) 
					stack = new ElementDeserializer(null, flags, bytePositions, stack);
				else {
					// Empty child reference object; ObjectDeserializeStep, pushed last, fills it
					// before ElementDeserializer stores it.
					VersionRootList value = VersionRootList.create(null, 0, type);
					stack = new ElementDeserializer(value, flags, bytePositions, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else
				stack = new ElementDeserializer(null, flags, bytePositions, stack);
			return stack;
		}
	}

	/**
	 * Header frame that chains to ValueFrame2. It stores permissions, reads the optional packed
	 * int when value bit 0x02 is clear, and reads the index entry's type byte.
	 */
	private class HeaderReader2 extends DeserializeStep {
	
		private final ShortMapEntry permissions;
		private final byte[] flags;
		private final int[] bytePositions;

		HeaderReader2(ShortMapEntry value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			permissions = value;
			this.flags = flags;
			this.bytePositions = bytepos;
		}	

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (permissions != null)
				PagedDocument.this.setPermissionsInternalUnprotected(permissions);
			// Value bit 0x02 clear means the packed int is in the stream and comes before the
			// index entry.
			if ((flags[bytePositions[2]] & 0x2) == 0) {
				int value = deserializer.readInt();
				PagedDocument.this.setPackedIntInternal(value);
			}
			int type = deserializer.readByte();
			if (type == -128) 
				stack = new ValueFrame2(null, flags, bytePositions, stack);
			else {
				// The index entry is built from its type byte and filled by the object frame
				// pushed above ValueFrame2.
				IndexLeafNode value = IndexLeafNode.create(null, 0, type);
				stack = new ValueFrame2(value, flags, bytePositions, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
			return stack;
		}
	}

	/**
	 * Sets or clears bit 0x80 of the length byte, the bit isMarked reads. lengthOffset asserts a
	 * four-byte header, so the record must not be extended when this runs.
	 */
	void setDeleted(boolean v) {
		
		Page slotpage = getPage();
		byte[] a = slotpage.getDataReadWrite();
		int slot = getSlot(); // All operations are relative to this slot index.
		int offset = getOffset(a, slot);
		int start = Page.readUnsignedShort(a, offset);
		int end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		// Follows a forward reference before touching the header, so the bit is set on the live
		// record.
		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}

		if (isRelocateIfNeeded()) {
			
			slotpage = getPage();
			a = slotpage.getDataReadWrite();
			slot = getSlot(); // All operations are relative to this slot index.
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			if (end <= start)
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

			if (a[start] <= -127) { // Is chained?
				long refps;
				if (a[start] == -128)
					refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
				else
					refps = getForwardedOid();
				slotpage = getPageFromPS(refps);
				a = slotpage.getDataReadWrite();

				slot = getSlotFromPS(refps); // All operations are relative to this slot index.
				assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset - 2);
				assert end > start;		
			}	
		}
		// The length byte follows the flags and value bytes at header offset 3.
		int fs = start;
		fs += lengthOffset(a, start);
		if (v)
			a[fs] |= 0x80;
		else
			a[fs] &= ~(0x80);
	}

	/**
	 * Reads the first packed field, the long id that createDocument writes right after the header.
	 * checkInterrupt runs first; this method does no authority check, whereas readLongChecked adds
	 * one.
	 */
	private long readLong() {
		checkInterrupt();
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadOnly();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		// The long starts right after the header. Example: start 200 with a four-byte header puts
		// it at 204, or at 203 when the header is extended.
		int fs = start;
		fs += headerSize(a, start);
		assert fs < end;
		return unpackLong(a, fs);
	}
	
	/**
	 * Read access is checked before the unchecked read.
	 */
	private long readLongChecked() {
		checkReadAuthority();
		return readLong();
	}
	
	/**
	 * Unchecked read of the long id.
	 */
	@Override
	protected long getLongValue() {
		return readLong();
	}
	
	/**
	 * Rewrites the long id in place, resizing the field when the new packed length differs from
	 * the stored one.
	 */
	private void writeLong(long value) {

		int offset;
		int start;
		int end;
		byte[] a;
		int slot;

		Page slotpage = getPage();
		a = slotpage.getDataReadWrite();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		// The long is the first field, so only the header is skipped.
		int fs = start;
		fs += headerSize(a, start);
		int fo = fs;
		assert fo < end;

		// The old and new packed sizes decide the resize. Example: the old value takes 1 byte and
		// the new one 3, so enlarge inserts 2 bytes at fo; the reverse case removes 2 bytes with
		// shrinkObject.
		int oldlen = packedLongLen(a, fo);
		int len = packedLongLen(value);
		if (len < oldlen)
			shrinkObject(a, slot, fo, oldlen - len);
		else if (len > oldlen) {
			// When enlarge moves the record, fo is rebuilt from its distance to the start.
			// Example: start 100 and fo 104 give a distance of 4; if the record now starts at 300,
			// fo becomes 304.
			if (enlarge(a, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot(); // All operations are relative to this slot index.
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				if (a[start] <= -127) { // Is chained?
					long refps;
					if (a[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps); // All operations are relative to this slot index.
					assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset - 2);
					assert end > start;		
				}	

				fo = start + relative;
			}
		}
		// Written last, after the field has exactly the new packed length, so the bytes after it
		// are not overwritten.
		packLong(a, fo, value);
	}
	
	/**
	 * Checked setter for the long id.
	 */
	@Override
	protected void setLongValue(long value) {
		checkWriteAuthority();
		writeLong(value);
	}
	
	/**
	 * Writes the long id without an authority check; deserializeFields uses it while rebuilding a
	 * record.
	 */
	@Override
	protected void setLongUnchecked(long value) {
		writeLong(value);
	}

	/**
	 * Reads the second packed field, which createDocument fills with Options. It is found by
	 * skipping the header and the packed long.
	 */
	private int readInt() {
		checkInterrupt();
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadOnly();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		int fs = start;
		fs += headerSize(a, start);
		// The long's packed length is read from the data, since it varies with the value.
		fs += packedLongLen(a, fs);
		assert fs < end;
		return unpackInt(a, fs);
	}
	
	/**
	 * Checked read of the second field.
	 */
	@Override
	public int getOptions() {
		checkReadAuthority();
		return readInt();
	}
	
	/**
	 * Unchecked read of the same field as getOptions.
	 */
	@Override
	protected int getIntValue() {
		return readInt();
	}
	
	/**
	 * Rewrites the second packed field in place, with the same shrink or grow logic as writeLong.
	 */
	private void writeInt(int value) {
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadWrite();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		int fs = start;
		fs += headerSize(a, start);
		fs += packedLongLen(a, fs);
		int fo = fs;
		assert fo < end;

		// oldlen is measured at fo before anything moves. Example: 300 stored in 2 bytes replaced
		// by 5 in 1 byte shrinks the field by 1.
		int oldlen = packedIntLen(a, fo);
		int len = packedIntLen(value);
		if (len < oldlen)
			shrinkObject(a, slot, fo, oldlen - len);
		else if (len > oldlen) {
			// A move during enlarge invalidates a, slot and start, so they are read again and fo
			// is rebuilt from its saved distance.
			if (enlarge(a, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot(); // All operations are relative to this slot index.
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				if (a[start] <= -127) { // Is chained?
					long refps;
					if (a[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps); // All operations are relative to this slot index.
					assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset - 2);
					assert end > start;		
				}	

				fo = start + relative;
			}
		}
		// packInt writes into a field that now has exactly packedIntLen(value) bytes.
		packInt(a, fo, value);
	}
	
	/**
	 * Checked setter for the second field.
	 */
	@Override
	protected void setOptions(int v) {
		checkWriteAuthority();
		writeInt(v);
	}
	
	/**
	 * Sets the second field without an authority check; deserializeFields calls it.
	 */
	@Override
	protected void setIntValue(int value) {
		writeInt(value);
	}

	/**
	 * Reads the optional string that follows the long and the int, or returns null when flag bit
	 * 0x10 marks it absent. Inline text is decoded from the page; a big string is loaded by its
	 * id.
	 */
	private String readString() {
		checkInterrupt();
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadOnly();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		// An absent string has no bytes in the record, so there is nothing to decode.
		if (isForwarded(a, start) || (a[start+flagsOffset(a, start)] & 0x10) != 0)
			return null;

		// Skip the header, the packed long and the packed int to reach the string's length prefix.
		int fs = start;
		fs += headerSize(a, start);
		fs += packedLongLen(a, fs);
		fs += packedIntLen(a, fs);

		// Read the packed string length, then the string bytes.
		assert fs < end;
		// The field is a packed length followed by that many bytes. Example: with the field at 107
		// and a 1-byte prefix holding 5, the text is bytes 108 to 112 and stringend is 113.
		int stringlength = unpackInt(a, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		if ((a[fs] == (byte)0) && stringend > fs) { // A leading NUL byte marks a big string reference
			assert (stringend - fs) == 8; // A big string is stored as its 8-byte id
			long stringId = getBigStringId(a, fs);
			// The 8 stored bytes are an id; the text comes from separate storage reached through
			// the session.
			return unpackBigString(getSession(), stringId);
		}
		else
			return Page.decodeString(a, fs, stringend);
	}
	
	/**
	 * Read access is checked before the unchecked read.
	 */
	private String readStringChecked() {
		checkReadAuthority();
		return readString();
	}
	
	/**
	 * Unchecked read of the first string.
	 */
	@Override
	protected String getStringValue() {
		return readString();
	}
	
	/**
	 * Replaces the first string. It makes the field present or absent to match s, resizes it to
	 * hold either the inline text or an 8-byte big-string id plus the length prefix, and keeps,
	 * creates, rewrites or deletes the external big-string storage as needed.
	 */
	private void writeString(String s) {
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadWrite();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		// These stay 0 when the string is absent. oldlen 0 means there are no old bytes to remove,
		// fo 0 means the position is still unknown, and wasBigString 0 means there is no external
		// text to reuse or delete.
		int oldlen = 0;
		int fs = 0;
		int fo = 0;
		long wasBigString = 0;
		// Absent string: widen an extended header first and locate the record again if it moved,
		// then clear bit 0x10 so the field counts as present before space is added for it.
		if (isForwarded(a, start)
				|| (a[start+flagsOffset(a, start)] & 0x10) != 0) {
			if (relocateIfNeeded()) {
				slotpage = getPage();
				a = slotpage.getDataReadWrite();
				slot = getSlot(); // All operations are relative to this slot index.
				offset = getOffset(a, slot);
				start = Page.readUnsignedShort(a, offset);
				end = Page.readUnsignedShort(a, offset - 2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

				if (a[start] <= -127) { // Is chained?
					long refps;
					if (a[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					a = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps); // All operations are relative to this slot index.
					assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset - 2);
					assert end > start;		
				}	

			}
			a[start+flagsOffset(a, start)] &= ~(0x10);
		} else {
			// Present string: locate it and record its full size, prefix included. Example: a
			// 20-byte text with a 1-byte prefix gives oldlen 21.
			fs = start;
			fs += headerSize(a, start);
			fs += packedLongLen(a, fs);
			fs += packedIntLen(a, fs);
			fo = fs;
			assert fo < end;
	
			// Test for an existing big string
			int stringlength = unpackInt(a, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength; 
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if (a[stringstart] == (byte)0 && stringlength > 0) { // A leading NUL byte marks a big string reference
				assert stringlength == 8 : stringlength; // A big string is stored as its 8-byte id
				// Kept so that the external text can be reused or deleted once the new value is
				// known.
				wasBigString = getBigStringId(a, stringstart);
			}
		}
		// null: set the absence bit and remove the old bytes, if there were any.
		if (s == null) {
			a[start+flagsOffset(a, start)] |= 0x10;
			if (oldlen != 0) 
				shrinkObject(a, slot, fo, oldlen);
		} else {
			// The field was absent and its bit is now clear, so its position is the point right
			// after the int.
			if (fo == 0) {
				fs = start;
				fs += headerSize(a, start);
				fs += packedLongLen(a, fs);
				fs += packedIntLen(a, fs);
				fo = fs;
			}
	
			// Write new string, check for max string length 	
			int len = Page.encodedLength(s);
			boolean bigString = false;
			if (len > (getPageSize() / 10)) { // greater than 10% of Page size
				bigString = true;
				len = 8;
			}
			// stringlength is what the prefix will hold, and len becomes the full field size for
			// the resize decision.
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
	
			// Resize space 	
			if (len < oldlen) 
				shrinkObject(a, slot, fo, oldlen - len);
			else if (len > oldlen) {
				// After a move, fo is rebuilt from its distance to the record start, as in
				// writeLong.
				if (enlarge(a, slot, fo, len - oldlen)) {
					int relative = fo - start;
					slotpage = getPage();
					a = slotpage.getDataReadWrite();
					slot = getSlot(); // All operations are relative to this slot index.
					offset = getOffset(a, slot);
					start = Page.readUnsignedShort(a, offset);
					end = Page.readUnsignedShort(a, offset - 2);
					if (end <= start)
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

					if (a[start] <= -127) { // Is chained?
						long refps;
						if (a[start] == -128)
							refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
						else
							refps = getForwardedOid();
						slotpage = getPageFromPS(refps);
						a = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps); // All operations are relative to this slot index.
						assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
						offset = getOffset(a, slot);
						start = Page.readUnsignedShort(a, offset);
						end = Page.readUnsignedShort(a, offset - 2);
						assert end > start;		
					}	

					fo = start + relative;
				}
			}
	
			// Write the length and the string bytes
			packInt(a, fo, stringlength);
			// fo now points at where the text bytes or the big-string id go.
			fo += stringlengthlength;
	
			// Big string: rewrite the old external storage if there was one, otherwise create new
			// storage and write its id into the field. The id goes into an array fetched again
			// from slotpage rather than into a.
			if (bigString) {
				if (wasBigString != 0)
					repackBigString(getSession(), this.getOwnerId(), wasBigString, s);
				else {
					long stringId = packBigString(getSession(), this.getOwnerId(), s);
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				// Switching from a big string back to inline text deletes the external copy first,
				// then fetches the page data again before writing.
				if (wasBigString != 0) { 
					deleteBigString(getSession(), this.getOwnerId(), wasBigString);
					a = slotpage.getDataReadWrite(); // Array may be changed after deleting a big String 
				}
				Page.writeString(a, fo, s);
			}
		}
	}
	
	/**
	 * Checked setter for the first string; null makes it absent.
	 */
	@Override
	protected void setStringValue(String v) {
		checkWriteAuthority();
		writeString(v);
	}
	
	/**
	 * Unchecked write of the first string.
	 */
	private void writeStringUnchecked(String v) {
		writeString(v);
	}
	
	/**
	 * Reads the description, the optional string after the first string, or returns null when flag
	 * bit 0x08 marks it absent. Big strings are resolved the same way as in readString.
	 */
	private String readDescription() {
		checkInterrupt();
		int offset;
		int start;
		int end;
		byte[] a;
		int slot;
		Page slotpage = getPage();
		a = slotpage.getDataReadOnly();
		slot = getSlot(); // All operations are relative to this slot index.
		offset = getOffset(a, slot);
		start = Page.readUnsignedShort(a, offset);
		end = Page.readUnsignedShort(a, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

		if (a[start] <= -127) { // Is chained?
			long refps;
			if (a[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(a, start+1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			a = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps); // All operations are relative to this slot index.
			assert slot < Page.readUnsignedShort(a, 27) : slot; // too big for the slot directory 
			offset = getOffset(a, slot);
			start = Page.readUnsignedShort(a, offset);
			end = Page.readUnsignedShort(a, offset - 2);
			assert end > start;		
		}	

		if (isForwarded(a, start)
				|| (a[start+flagsOffset(a, start)] & 8) != 0)
			return null;

		// Skip the header, the long and the int to reach the description's position.
		int fs = start;
		fs += headerSize(a, start);
		fs += packedLongLen(a, fs);
		fs += packedIntLen(a, fs);
		// Skip the preceding string field when it is present
		if (!isForwarded(a, start) && (a[start+flagsOffset(a, start)] & 0x10) == 0)
			fs += packedIntLen(a, fs) + unpackInt(a, fs);

		// Read the packed string length, then the string bytes.
		assert fs < end;
		// Same layout as the first string: a packed length, then the bytes or an 8-byte id whose
		// first byte is 0.
		int stringlength = unpackInt(a, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		if ((a[fs] == (byte)0) && stringend > fs) { // A leading NUL byte marks a big string reference
			assert (stringend - fs) == 8; // A big string is stored as its 8-byte id
			long stringId = getBigStringId(a, fs);
			return unpackBigString(getSession(), stringId);
		}
		else
			return Page.decodeString(a, fs, stringend);
	}
	
	/**
	 * Checked read of the description.
	 */
	@Override
	public String getDescription() {
		checkReadAuthority();
		return readDescription();
	}
	
	/**
	 * Unchecked read of the description.
	 */
	private String readDescriptionUnchecked() {
		return readDescription();
	}

    /**
     * Deserialization frame chained from PermissionsFrame. It follows the same sequence as
     * ValueFrame but builds the child reference with VersionRootList.createForType.
     */
    private class ValueFrame3 extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;
        ValueFrame3(IndexLeafNode index, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }
        @Override
        protected DeserializeStep execute(Deserializer deserializer,
                                          DeserializeStep stack) throws IOException
        {
            // Store the index entry filled by the object frame above this one.
            if (index != null) writeIndexEntryUnchecked(index);
            // The absence bit in the fourth flag byte decides whether a type byte follows.
            if ((flags[bytePositions[3]] & 0x80) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);
                } else {
                    // Empty VersionRootList of the read type; ObjectDeserializeStep fills it
                    // before ElementDeserializer stores it.
                    VersionRootList value = VersionRootList.createForType(null, 0, type);
                    stack = new ElementDeserializer(value, flags, bytePositions, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new ElementDeserializer(null, flags, bytePositions, stack);
            }
            return stack;
        }
    }

    /**
     * Header frame that chains to ValueFrame3 and builds the index entry with
     * IndexLeafNode.createForType; otherwise it matches HeaderReader.
     */
    private class PermissionsFrame extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;
        PermissionsFrame(ShortMapEntry permissions, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }
        @Override
        protected DeserializeStep execute(Deserializer deserializer,
                                          DeserializeStep stack) throws IOException
        {
            if (permissions != null) setPermissionsInternalUnprotected(permissions);
            // The packed int is in the stream only when value bit 0x02 is clear.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int value = deserializer.readInt();
                setPackedIntInternal(value);
            }
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new ValueFrame3(null, flags, bytePositions, stack);
            } else {
                // The index entry object is created empty and filled by the frame pushed above
                // ValueFrame3.
                IndexLeafNode value = IndexLeafNode.createForType(null, 0, type);
                stack = new ValueFrame3(value, flags, bytePositions, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Checked setter for the description; null makes it absent.
     */
    @Override
    public void setDescription(String description) {
        checkWriteAuthority();
        writeStringValue(description);
    }
    /**
     * Unchecked write of the description.
     */
    private void writeStringValueUnchecked(String description) {
        writeStringValue(description);
    }

    /**
     * Checked read of the DomLibrary in the first fixed reference after the description.
     */
    @Override
    public DomLibrary readNodeReferenceChecked() {
        checkReadAuthority();
        return readNodeReference();
    }
    /**
     * Unchecked read of the same reference.
     */
    @Override
    public DomLibrary readNodeReferenceInternal() {
        return readNodeReference();
    }
    /**
     * Writes the first fixed reference without an authority check.
     */
    @Override
    public void setNodeReference(DomLibrary libns) {
        writeNodeReference(libns);
    }
    /**
     * Checked write of the first fixed reference.
     */
    @Override
    protected void setNodeReferenceChecked(DomLibrary libns) {
        checkWriteAuthority();
        writeNodeReference(libns);
    }

    /**
     * Checked write of the second fixed reference.
     */
    @Override
    public void setOwnerReference(DomLibrary owner) {
        checkWriteAuthority();
        writeOwnerReference(owner);
    }
    /**
     * Unchecked write of the second fixed reference.
     */
    private void writeOwnerReferenceUnchecked(DomLibrary owner) {
        writeOwnerReference(owner);
    }

    /**
     * Checked read of the third fixed reference as a LibraryContextNode.
     */
    @Override
    public LibraryContextNode readDocumentReferenceChecked() {
        checkReadAuthority();
        return readDocumentReference();
    }
    /**
     * Checked read of the second fixed reference.
     */
    private DomLibrary readOwnerReferenceChecked() {
        checkReadAuthority();
        return readOwnerReference();
    }
    /**
     * Unchecked read of the second fixed reference.
     */
    @Override
    protected DomLibrary readOwnerReferenceInternal() {
        return readOwnerReference();
    }
    /**
     * Unchecked read of the third fixed reference.
     */
    @Override
    protected LibraryContextNode readDocumentReferenceInternal() {
        return readDocumentReference();
    }

    /**
     * Writes the description of this Document.
     *
     * @param value the new description, or null to clear it
     */
    private void writeStringValue(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // Zero values mean no description bytes exist yet and, for wasBigString, that there is no
        // external text.
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0L;
        if (isForwarded(data, start) || (data[start+flagsOffset(data, start)] & 8) != 0) {
            // object is forwarded or its description is already null
            if (isIndirect()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " +
                                             getSlot() + ")");
                // follow a forwarded object
                if ((int)data[start] <= -127) {
                    long refps = data[start] == -128
                               ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                               : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
            }
            // Clearing bit 0x08 makes the description count as present. Its position is computed
            // in the non-null branch, where fieldOffset is still 0.
            data[start+flagsOffset(data, start)] &= ~8;
            // fieldOffset = 0 -> find offset in next block
        } else {
            // skip header and leading fields
            int pos = start;
            pos += headerSize(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            // The description follows the first string, which is skipped when present.
            if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            fieldOffset = pos;
            assert fieldOffset < end;
            // The old size, prefix included, decides how far to shrink or grow. A leading 0 byte
            // in a non-empty value marks an 8-byte big-string id.
            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                // this string was already stored as bigstring
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // null: mark the description absent and drop its old bytes, if any.
        if (value==null) {
            data[start+flagsOffset(data, start)] |= 8;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            // The description was absent, so its position is computed now that bit 0x08 is clear.
            if (fieldOffset == 0) {
                int pos = start;
                pos += headerSize(data, start);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                fieldOffset = pos;
            }
            // The same one-tenth-of-a-page limit as the first string decides between inline text
            // and an external big string.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize()/10) {
                // store as a bigstring
                bigString = true;
                // store the 8 byte bigstring id
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen((int)stringlength);
            len += stringlengthlength;
            // Shrink when the new field is shorter and grow when it is longer; an equal size is
            // overwritten in place.
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen-len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, fieldOffset, len-oldlen)) {
                    // The distance to the start survives a move. Example: start 60 and fieldOffset
                    // 75 give 15, so a record moved to 500 uses 515.
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    if (end <= start)
                        throw new MinetraException(104,
                                                 getClass().getName() + "(" + getPageid() + ", " +
                                                 getSlot() + ")");
                    // follow a forwarded object
                    if ((int)data[start] <= -127) {
                        long refps = data[start] == -128
                                   ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                                   : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert end > start;
                    }
                    fieldOffset = start + relative;
                }
            }
            // The length prefix first; fieldOffset then moves past it to the content.
            packInt(data, fieldOffset, stringlength);
            fieldOffset += stringlengthlength;
            // note that slotpage and data may be refreshed after enlarge object,
            // therefore don't assume that they point to the right page/data
            if (bigString) {
                if (wasBigString != 0L) {
                    // old string was a bigstring, reuse its objects
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // old string was stored inline, create a new bigstring
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // old string was a bigstring, delete its objects
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                    // continue with fieldOffset, no need to recalculate fieldOffset
                }
                // Inline text is written straight after the prefix.
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    /**
     * Reads the first fixed reference after the description and wraps it as a DomLibrary. A stored
     * 0 means no reference; any other value is a distance from this object's page-and-slot value,
     * decoded with getRelDiff. Example: if getRelDiff yields -3, the target is this object's value
     * minus 3.
     */
    private DomLibrary readNodeReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // skip header and leading fields
        int pos = start;
        pos += headerSize(data, start);
        // The long and int lengths come from the data, since their packed sizes vary.
        int o1 = packedLongLen(data, pos);
        pos += o1;
        o1 = packedIntLen(data, pos);
        pos += o1;
        // Skip the first string when present; its size is its prefix length plus its stored
        // length.
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        // skip description if present
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 8) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        assert pos < end;
        long encoded = unpackLong(data, pos);
        // A stored 0 is the null reference that writeNodeReference writes for null.
        if (encoded == 0L) {
            return null;
        }
        // Decode the distance and split the absolute value into a page and a slot.
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    /**
     * Stores libns as getAbsDiff of its distance from this object, or 0 for null, in the first
     * fixed reference after the description. The assert rejects a distance of 0, which would read
     * back as null.
     */
    private void writeNodeReference(DomLibrary libns) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // Skip the header, long, int, first string and description to reach the reference.
        int pos = start;
        pos += headerSize(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip description if present
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 8) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        int fieldOffset = pos;
        assert fieldOffset < end;
        // Old and new packed lengths decide whether the field shrinks, grows or is overwritten in
        // place.
        int oldlen = packedLongLen(data, fieldOffset);
        long encoded;
        if (libns==null) {
            // encoded offset is zero
            encoded = 0L;
        } else {
            // Encode the distance to the target. Example: a target 5 page-and-slot units after
            // this object gives diff 5, which getAbsDiff encodes.
            long diff = libns.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen-len);
        } else if (len > oldlen) {
            // A move during enlarge is handled by locating the record again and adding the saved
            // distance to the new start.
            if (enlarge(data, slot, fieldOffset, len-oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                // follow a forwarded object
                if ((int)data[start] <= -127) {
                    long refps = data[start] == -128
                               ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                               : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packLong(data, fieldOffset, encoded);
    }

    /**
     * Writes the second fixed reference, the owner, with the same relative encoding as
     * writeNodeReference. null stores 0.
     */
    private void writeOwnerReference(DomLibrary owner) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        pos += headerSize(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // skip description if present
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 8) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Step over the first fixed reference, whose packed length is read from the data.
        pos += packedLongLen(data, pos);
        int fieldOffset = pos;
        assert fieldOffset < end;
        int oldlen = packedLongLen(data, fieldOffset);
        long encoded;
        if (owner==null) {
            // encoded offset is zero
            encoded = 0L;
        } else {
            // The assert rejects a reference to the record itself, since a distance of 0 would
            // read back as no owner.
            long diff = owner.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen-len);
        } else if (len > oldlen) {
            // After a move, fieldOffset is rebuilt from its distance to the new start.
            if (enlarge(data, slot, fieldOffset, len-oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start)
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                // follow a forwarded object
                if ((int)data[start] <= -127) {
                    long refps = data[start] == -128
                               ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                               : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
        }
        packLong(data, fieldOffset, encoded);
    }

    /**
     * Reads the second fixed reference as a DomLibrary; a stored 0 returns null.
     */
    private DomLibrary readOwnerReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1)))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // skip header and leading fields
        int pos = start;
        pos += headerSize(data, start);
        int o1 = packedLongLen(data, pos);
        pos += o1;
        o1 = packedIntLen(data, pos);
        pos += o1;
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        // skip description if present
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 8) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        // Skip the first fixed reference to reach the owner.
        pos += packedLongLen(data, pos);
        assert pos < end;
        long encoded = unpackLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    /**
     * Reads the third fixed reference and wraps it as a LibraryContextNode; a stored 0 returns
     * null.
     */
    private LibraryContextNode readDocumentReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // follow a forwarded object
        if ((int)data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, (start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // skip header and leading fields
        int pos = start;
        pos += headerSize(data, start);
        int o1 = packedLongLen(data, pos);
        pos += o1;
        o1 = packedIntLen(data, pos);
        pos += o1;
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 0x10) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        // skip description if present
        if (!isForwarded(data, start) && (data[start+flagsOffset(data, start)] & 8) == 0) {
            o1 = packedIntLen(data, pos) + unpackInt(data, pos);
            pos += o1;
        }
        // Skip the first and second fixed references.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos < end;
        long encoded = unpackLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        // The stored value is relative to this object, so it is decoded against getPageAndSlot().
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryContextNode.fromPageAndSlot(idpage, idslot);
    }
	/**
	 * Deserialization frame chained from HeaderReader4, following the same sequence as ValueFrame;
	 * dataAdr plays the role of bytePositions.
	 */
	private class ValueFrame4 extends DeserializeStep {

		private final IndexLeafNode index;
		private final byte[] flags;
		private final int[] dataAdr;

		ValueFrame4( IndexLeafNode index, byte[] flags, int[] dataAdr, DeserializeStep next )
		{
			super( next );
			this.index = index;
			this.flags = flags;
			this.dataAdr = dataAdr;
		}

		@Override
		protected DeserializeStep execute( Deserializer input, DeserializeStep stack )
		    throws IOException
		{
			// Store the index entry restored by the object frame above this one.
			if( index != null ) {
				writeIndexEntryUnchecked( index );
			}
			int b;
			// Fourth flag byte bit 0x80 clear means a type byte for the child reference follows.
			if( (flags[ dataAdr[ 3 ] ] & 0x80) == 0 ) {
				// a type byte of -128 marks a missing value
				if( (b = input.readByte()) == -128 ) {
					stack = new ElementDeserializer( null, flags, dataAdr, stack );
				} else {
					// Empty VersionRootList; the object frame fills it, then ElementDeserializer
					// stores it.
					VersionRootList value = VersionRootList.create( null, 0, b );
					stack = new ElementDeserializer( value, flags, dataAdr, stack );
					stack = new ObjectDeserializeStep( value, stack );
				}
			} else {
				stack = new ElementDeserializer( null, flags, dataAdr, stack );
			}
			return stack;
		}

	}

	/**
	 * Header frame that chains to ValueFrame4. It stores permissions, reads the optional packed
	 * int and reads the index entry's type byte.
	 */
	private class HeaderReader4 extends DeserializeStep {

		private final ShortMapEntry permissions;
		private final byte[] flags;
		private final int[] dataAdr;

		HeaderReader4( ShortMapEntry perms, byte[] flags, int[] dataAdr, DeserializeStep next )
		{
			super( next );
			this.permissions = perms;
			this.flags = flags;
			this.dataAdr = dataAdr;
		}

		@Override
		protected DeserializeStep execute( Deserializer input, DeserializeStep stack )
		    throws IOException
		{
			if( permissions != null ) {
				setPermissionsInternalUnprotected( permissions );
			}
			int b;
			// Value bit 0x02 clear: the packed int is in the stream and is stored right away.
			if( (flags[ dataAdr[ 2 ] ] & 2) == 0 ) {
				setPackedIntInternal( input.readInt() );
			}
			// a type byte of -128 marks a missing value
			if( (b = input.readByte()) == -128 ) {
				stack = new ValueFrame4( null, flags, dataAdr, stack );
			} else {
				// The index entry is created empty from its type byte and filled by the frame
				// pushed above ValueFrame4.
				IndexLeafNode value = IndexLeafNode.create( null, 0, b );
				stack = new ValueFrame4( value, flags, dataAdr, stack );
				stack = new ObjectDeserializeStep( value, stack );
			}
			return stack;
		}

	}

	/**
	 * Writes the third fixed reference, the one readDocumentReference returns, as getAbsDiff of
	 * the distance to parent, or 0 for null.
	 */
	private void storeParentRef( LibraryContextNode parent )
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		// the record was moved: follow it to the slot that holds the data
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadWrite();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		// Skip the header, long, int and the two optional strings.
		int adr = slotAdr;
		adr += headerSize( data, slotAdr );
		adr += packedLongLen( data, adr );
		adr += packedIntLen( data, adr );
		if( !isForwarded( data, slotAdr ) ) {
			if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
				adr += packedIntLen( data, adr ) + unpackInt( data, adr );
			}
		}
		if( !isForwarded( data, slotAdr ) ) {
			if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
				adr += packedIntLen( data, adr ) + unpackInt( data, adr );
			}
		}
		// Skip the first and second fixed references; padr then points at the third.
		adr += packedLongLen( data, adr );
		adr += packedLongLen( data, adr );
		int padr = adr;
		assert padr < endAdr;
		// Old packed length of the third reference, compared with the new one to decide the
		// resize.
		int oldParentLen = packedLongLen( data, padr );
		long parentRef;
		if( parent != null ) {
			long loc = parent.getPageAndSlot();
			long diff = loc - getPageAndSlot();
			// A parent equal to this object would give distance 0, which reads back as null, so
			// the assert rejects it.
			assert diff != 0L : diff;
			parentRef = getAbsDiff( diff );
		} else {
			parentRef = 0L;
		}
		int newParentLen = packedLongLen( parentRef );
		if( newParentLen < oldParentLen ) {
			shrinkObject( data, slot, padr, oldParentLen - newParentLen );
		} else if( newParentLen > oldParentLen ) {
			// The field's distance from the record start is saved so that padr can be rebuilt if
			// enlarge moves the record.
			int diff = padr - slotAdr;
			// enlarging may move the record, so locate it again
			if( enlarge( data, slot, padr, newParentLen - oldParentLen ) ) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				len = getOffset( data, slot );
				slotAdr = Page.readUnsignedShort( data, len );
				endAdr = Page.readUnsignedShort( data, len - 2 );
				if( endAdr <= slotAdr ) {
					throw new MinetraException(
					    104,
					    new StringBuffer().append(
					        this.getClass().getName() ).append( "(" ).append(
					        getPageid() ).append( ", " ).append( getSlot() ).append(
					        ")" ).toString() );
				}
				if( data[ slotAdr ] <= -127 ) {
					long d = 0L;
					if( data[ slotAdr ] == -128 ) {
						d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
					} else {
						d = getForwardedOid();
					}
					page = getPageFromPS( d );
					data = page.getDataReadWrite();
					slot = getSlotFromPS( d );
					assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
					len = getOffset( data, slot );
					slotAdr = Page.readUnsignedShort( data, len );
					endAdr = Page.readUnsignedShort( data, len - 2 );
					assert endAdr > slotAdr;
				}
				// Rebuilt position. Example: distance 9 on a record now starting at 240 gives 249.
				padr = slotAdr + diff;
			}
		}
		// Written last, into a field that has the new packed length.
		packLong( data, padr, parentRef );
	}

	/**
	 * Checked setter for the third fixed reference.
	 */
	@Override
	public void setParentRef( LibraryContextNode parent )
	{
		checkWriteAuthority();
		storeParentRef( parent );
	}

	/**
	 * Unchecked setter for the third fixed reference.
	 */
	private void setParentRefInternal( LibraryContextNode parent )
	{
		storeParentRef( parent );
	}

	/**
	 * Reads the optional map reference that follows the three fixed references, present unless
	 * value bit 0x20 is set. It opens the PersistentHashMap it points to, with openVersion when
	 * this object has a version. Absence is carried by the flag, so no zero check is made on the
	 * stored value.
	 */
	private PersistentHashMap readNodeRef()
	{
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadOnly();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		// With isVersioned returning false, the value bit alone decides presence.
		if( !isVersioned( data, slotAdr ) ) {
			if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
				int adr = slotAdr;
				adr += headerSize( data, slotAdr );
				adr += packedLongLen( data, adr );
				adr += packedIntLen( data, adr );
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				// Skip the three fixed references; the map reference comes next.
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				int padr = adr;
				assert padr < endAdr;
				long o = unpackLong( data, padr );
				long diff = getRelDiff( o );
				long ref = getPageAndSlot() + diff;
				Page freePage = getPageFromPS( ref );
				int freeSlot = getSlotFromPS( ref );
				// A versioned object opens the map under the same version.
				if( getVersion() != null ) {
					return PersistentHashMap.openVersion( freePage, freeSlot,
					    getVersion() );
				}
				return PersistentHashMap.open( freePage, freeSlot );
			}
		}
		// Reached when the field is absent.
		return null;
	}

	/**
	 * Checked read of the map reference.
	 */
	@Override
	public PersistentHashMap getNodeRef()
	{
		checkReadAuthority();
		return readNodeRef();
	}

	/**
	 * Unchecked read of the map reference.
	 */
	private PersistentHashMap readNodeRefUnchecked()
	{
		return readNodeRef();
	}

	/**
	 * Writes the optional map reference. null sets value bit 0x20 and removes any old bytes; a map
	 * clears the bit and stores getAbsDiff of its distance, inserting the field when it was
	 * absent.
	 */
	private void writeNodeRef( PersistentHashMap nodeRef )
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadWrite();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		// padr 0 means the field was absent and still has to be located; oldParentLen 0 means
		// there are no old bytes.
		int padr = 0;
		int oldParentLen = 0;
		// Present field: locate it and measure its current packed length.
		if( !isVersioned( data, slotAdr ) && (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
			int adr = slotAdr;
			adr += headerSize( data, slotAdr );
			adr += packedLongLen( data, adr );
			adr += packedIntLen( data, adr );
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			padr = adr;
			assert padr < endAdr;
			oldParentLen = packedLongLen( data, padr );
		} else {
			if( hasPrefix() ) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				len = getOffset( data, slot );
				slotAdr = Page.readUnsignedShort( data, len );
				endAdr = Page.readUnsignedShort( data, len - 2 );
				if( endAdr <= slotAdr ) {
					throw new MinetraException(
					    104,
					    new StringBuffer().append(
					        this.getClass().getName() ).append( "(" )
					        .append( getPageid() ).append( ", " ).append(
					            getSlot() ).append( ")" ).toString() );
				}
				if( data[ slotAdr ] <= -127 ) {
					long d = 0L;
					if( data[ slotAdr ] == -128 ) {
						d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
					} else {
						d = getForwardedOid();
					}
					page = getPageFromPS( d );
					data = page.getDataReadWrite();
					slot = getSlotFromPS( d );
					assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
					len = getOffset( data, slot );
					slotAdr = Page.readUnsignedShort( data, len );
					endAdr = Page.readUnsignedShort( data, len - 2 );
					assert endAdr > slotAdr;
				}
			}
			// The field becomes present; its bytes are inserted below.
			data[ slotAdr + valueOffset( data, slotAdr ) ] &= ~0x20;
		}
		// null: set the absence bit and drop the old field, if any.
		if( nodeRef == null ) {
			int offs = slotAdr;
			// The compound assignment moves offs onto the value byte before the bit is set.
			data[ offs += valueOffset( data, offs ) ] |= 0x20;
			if( oldParentLen != 0 ) {
				shrinkObject( data, slot, padr, oldParentLen );
			}
			return;
		}
		long loc = nodeRef.getPageAndSlot();
		long diff = loc - getPageAndSlot();
		assert diff != 0L : diff;
		long parentRef = getAbsDiff( diff );
		// Locate the field now that bit 0x20 is clear; it sits right after the third fixed
		// reference.
		if( padr == 0 ) {
			int adr = slotAdr;
			adr += headerSize( data, slotAdr );
			adr += packedLongLen( data, adr );
			adr += packedIntLen( data, adr );
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			padr = adr;
		}
		// With an absent field, oldParentLen is 0, so the whole packed value is inserted. Example:
		// a 2-byte encoding enlarges the record by 2.
		int newParentLen = packedLongLen( parentRef );
		if( newParentLen < oldParentLen ) {
			shrinkObject( data, slot, padr, oldParentLen - newParentLen );
		} else if( newParentLen > oldParentLen ) {
			// Saved distance from the record start, used to rebuild padr after a move.
			int diff2 = padr - slotAdr;
			if( enlarge( data, slot, padr, newParentLen - oldParentLen ) ) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				len = getOffset( data, slot );
				slotAdr = Page.readUnsignedShort( data, len );
				endAdr = Page.readUnsignedShort( data, len - 2 );
				if( endAdr <= slotAdr ) {
					throw new MinetraException(
					    104,
					    new StringBuffer().append(
					        this.getClass().getName() ).append( "(" )
					        .append( getPageid() ).append( ", " ).append(
					            getSlot() ).append( ")" ).toString() );
				}
				if( data[ slotAdr ] <= -127 ) {
					long d = 0L;
					if( data[ slotAdr ] == -128 ) {
						d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
					} else {
						d = getForwardedOid();
					}
					page = getPageFromPS( d );
					data = page.getDataReadWrite();
					slot = getSlotFromPS( d );
					assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
					len = getOffset( data, slot );
					slotAdr = Page.readUnsignedShort( data, len );
					endAdr = Page.readUnsignedShort( data, len - 2 );
					assert endAdr > slotAdr;
				}
				padr = slotAdr + diff2;
			}
		}
		packLong( data, padr, parentRef );
	}

	/**
	 * Checked setter for the map reference.
	 */
	@Override
	public void setNodeRef( PersistentHashMap nodeRef )
	{
		checkWriteAuthority();
		writeNodeRef( nodeRef );
	}

	/**
	 * Unchecked setter; ChildDeserializer calls it while rebuilding a record.
	 */
	private void writeNodeRefInternal( PersistentHashMap nodeRef )
	{
		writeNodeRef( nodeRef );
	}

	/**
	 * Reads the optional permissions reference, present unless value bit 0x10 is set, and returns
	 * it as a ShortMapEntry. It follows the map reference, which is skipped only when present.
	 */
	private ShortMapEntry readPermissions()
	{
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadOnly();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		if( !isVersioned( data, slotAdr ) ) {
			// Absent permissions return null without walking the fields.
			if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x10) == 0 ) {
				int adr = slotAdr;
				adr += headerSize( data, slotAdr );
				adr += packedLongLen( data, adr );
				adr += packedIntLen( data, adr );
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				// Skip the map reference if it is present.
				if( !isVersioned( data, slotAdr ) ) {
					if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
						adr += packedLongLen( data, adr );
					}
				}
				int padr = adr;
				assert padr < endAdr;
				// Decode the relative distance into a page and slot; absence is carried by the
				// flag, not by a zero value.
				long o = unpackLong( data, padr );
				long diff = getRelDiff( o );
				long ref = getPageAndSlot() + diff;
				Page freePage = getPageFromPS( ref );
				int freeSlot = getSlotFromPS( ref );
				return ShortMapEntry.of( freePage, freeSlot );
			}
		}
		return null;
	}

	/**
	 * Checked read of the permissions reference.
	 */
	private ShortMapEntry readPermissionsChecked()
	{
		checkReadAuthority();
		return readPermissions();
	}

	/**
	 * Unchecked read; addAllReferences uses it to collect the permissions object.
	 */
	@Override
	protected ShortMapEntry getPermissionsInternalUnprotected()
	{
		return readPermissions();
	}

	/**
	 * Writes the optional permissions reference. null sets value bit 0x10 and removes any old
	 * bytes; otherwise the bit is cleared and getAbsDiff of the distance is stored, inserting the
	 * field when it was absent.
	 */
	private void writePermissions( ShortMapEntry permissions )
	{
		Page page = getPage();
		byte[] data = page.getDataReadWrite();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadWrite();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		// Zero means the field was absent: no position and no old bytes yet.
		int padr = 0;
		int oldParentLen = 0;
		if( !isVersioned( data, slotAdr ) && (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x10) == 0 ) {
			int adr = slotAdr;
			adr += headerSize( data, slotAdr );
			adr += packedLongLen( data, adr );
			adr += packedIntLen( data, adr );
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			// The permissions field follows the map reference, which is skipped only when present.
			if( !isVersioned( data, slotAdr ) ) {
				if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
					adr += packedLongLen( data, adr );
				}
			}
			padr = adr;
			assert padr < endAdr;
			oldParentLen = packedLongLen( data, padr );
		} else {
			if( hasPrefix() ) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				len = getOffset( data, slot );
				slotAdr = Page.readUnsignedShort( data, len );
				endAdr = Page.readUnsignedShort( data, len - 2 );
				if( endAdr <= slotAdr ) {
					throw new MinetraException(
					    104,
					    new StringBuffer().append(
					        this.getClass().getName() ).append( "(" )
					        .append( getPageid() ).append( ", " ).append(
					            getSlot() ).append( ")" ).toString() );
				}
				if( data[ slotAdr ] <= -127 ) {
					long d = 0L;
					if( data[ slotAdr ] == -128 ) {
						d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
					} else {
						d = getForwardedOid();
					}
					page = getPageFromPS( d );
					data = page.getDataReadWrite();
					slot = getSlotFromPS( d );
					assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
					len = getOffset( data, slot );
					slotAdr = Page.readUnsignedShort( data, len );
					endAdr = Page.readUnsignedShort( data, len - 2 );
					assert endAdr > slotAdr;
				}
			}
			// The field becomes present; its bytes are inserted below.
			data[ slotAdr + valueOffset( data, slotAdr ) ] &= ~0x10;
		}
		// null: mark the field absent and drop its old bytes.
		if( permissions == null ) {
			int offs = slotAdr;
			// offs moves onto the value byte inside the index expression before the bit is set.
			data[ offs += valueOffset( data, offs ) ] |= 0x10;
			if( oldParentLen != 0 ) {
				shrinkObject( data, slot, padr, oldParentLen );
			}
			return;
		}
		long loc = permissions.getPageAndSlot();
		long diff = loc - getPageAndSlot();
		assert diff != 0L : diff;
		long parentRef = getAbsDiff( diff );
		// Locate the newly present field, which follows the map reference when that is present.
		if( padr == 0 ) {
			int adr = slotAdr;
			adr += headerSize( data, slotAdr );
			adr += packedLongLen( data, adr );
			adr += packedIntLen( data, adr );
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			if( !isForwarded( data, slotAdr ) ) {
				if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
					adr += packedIntLen( data, adr ) + unpackInt( data, adr );
				}
			}
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			adr += packedLongLen( data, adr );
			if( !isVersioned( data, slotAdr ) ) {
				if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
					adr += packedLongLen( data, adr );
				}
			}
			padr = adr;
		}
		// Resize by the difference in packed lengths; a field that was absent grows from 0.
		int newParentLen = packedLongLen( parentRef );
		if( newParentLen < oldParentLen ) {
			shrinkObject( data, slot, padr, oldParentLen - newParentLen );
		} else if( newParentLen > oldParentLen ) {
			// Saved distance from the record start, used to rebuild padr after a move.
			int diff2 = padr - slotAdr;
			if( enlarge( data, slot, padr, newParentLen - oldParentLen ) ) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				len = getOffset( data, slot );
				slotAdr = Page.readUnsignedShort( data, len );
				endAdr = Page.readUnsignedShort( data, len - 2 );
				if( endAdr <= slotAdr ) {
					throw new MinetraException(
					    104,
					    new StringBuffer().append(
					        this.getClass().getName() ).append( "(" )
					        .append( getPageid() ).append( ", " ).append(
					            getSlot() ).append( ")" ).toString() );
				}
				if( data[ slotAdr ] <= -127 ) {
					long d = 0L;
					if( data[ slotAdr ] == -128 ) {
						d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
					} else {
						d = getForwardedOid();
					}
					page = getPageFromPS( d );
					data = page.getDataReadWrite();
					slot = getSlotFromPS( d );
					assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
					len = getOffset( data, slot );
					slotAdr = Page.readUnsignedShort( data, len );
					endAdr = Page.readUnsignedShort( data, len - 2 );
					assert endAdr > slotAdr;
				}
				padr = slotAdr + diff2;
			}
		}
		packLong( data, padr, parentRef );
	}

	/**
	 * Checked setter for the permissions reference.
	 */
	private void setPermissionsChecked( ShortMapEntry permissions )
	{
		checkWriteAuthority();
		writePermissions( permissions );
	}

	/**
	 * Unchecked setter; the deserialization frames use it to store the restored permissions
	 * object.
	 */
	@Override
	protected void setPermissionsInternalUnprotected(
	    ShortMapEntry permissions )
	{
		writePermissions( permissions );
	}

	/**
	 * Reads the optional packed int after the permissions reference. It returns -1 when value bit
	 * 0x02 marks it absent, the same value writePackedInt turns into absence. getCount returns it.
	 */
	private int readPackedInt()
	{
		checkInterrupt();
		Page page = getPage();
		byte[] data = page.getDataReadOnly();
		int slot = getSlot();
		int len = getOffset( data, slot );
		int slotAdr = Page.readUnsignedShort( data, len );
		int endAdr = Page.readUnsignedShort( data, len - 2 );
		if( endAdr <= slotAdr ) {
			throw new MinetraException(
			    104,
			    new StringBuffer().append( this.getClass().getName() ).append(
			        "(" ).append( getPageid() ).append( ", " ).append( getSlot() ).append( ")" ).toString() );
		}
		if( data[ slotAdr ] <= -127 ) {
			long d = 0L;
			if( data[ slotAdr ] == -128 ) {
				d = getPageAndSlot() + getRelDiff( unpackLong( data, slotAdr + 1 ) );
			} else {
				d = getForwardedOid();
			}
			page = getPageFromPS( d );
			data = page.getDataReadOnly();
			slot = getSlotFromPS( d );
			assert slot < Page.readUnsignedShort( data, 0x1b ) : slot;
			len = getOffset( data, slot );
			slotAdr = Page.readUnsignedShort( data, len );
			endAdr = Page.readUnsignedShort( data, len - 2 );
			assert endAdr > slotAdr;
		}
		if( !isVersioned( data, slotAdr ) ) {
			// Value bit 0x02 clear means the int is stored.
			if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 2) == 0 ) {
				int adr = slotAdr;
				adr += headerSize( data, slotAdr );
				adr += packedLongLen( data, adr );
				adr += packedIntLen( data, adr );
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 0x10) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				if( !isForwarded( data, slotAdr ) ) {
					if( (data[ slotAdr + flagsOffset( data, slotAdr ) ] & 8) == 0 ) {
						adr += packedIntLen( data, adr ) + unpackInt( data, adr );
					}
				}
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				adr += packedLongLen( data, adr );
				// Skip the map reference if present.
				if( !isVersioned( data, slotAdr ) ) {
					if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x20) == 0 ) {
						adr += packedLongLen( data, adr );
					}
				}
				// Skip the permissions reference if present; the int comes next.
				if( !isVersioned( data, slotAdr ) ) {
					if( (data[ slotAdr + valueOffset( data, slotAdr ) ] & 0x10) == 0 ) {
						adr += packedLongLen( data, adr );
					}
				}
				int padr = adr;
				assert padr < endAdr;
				return unpackInt( data, padr );
			}
		}
		// Returned when the field is absent.
		return -1;
	}

  /**
   * Deserialization step that stores the index entry read before it and then reads the optional child node.
   */
  private class ValueFrame5 extends DeserializeStep {

    /**
     * Index entry restored by the DomObjectDeserializeStep that ran before this frame, or null.
     */
    private final IndexLeafNode node;

    private final byte[] flags;

    private final int[] bytePositions;

    ValueFrame5(IndexLeafNode node, byte[] flags, int[] pos, DeserializeStep stack) {
      super(stack);
      this.node = node;
      this.flags = flags;
      bytePositions = pos;
    }

    /**
     * Called after the index entry object has been restored; unlike ValueFrame, it restores the
     * child with DomObjectDeserializeStep.
     */
    @Override
    protected DeserializeStep execute(Deserializer in, DeserializeStep todo) throws IOException {
      // Store the restored index entry without an authority check.
      if (node != null) {
        writeIndexEntryUnchecked(node);
      }
      // Fourth flag byte bit 0x80 clear means a type byte for the child follows in the stream.
      if ((flags[bytePositions[3]] & 0x80) == 0) {
        int c = in.readByte();
        if (c == -128) {
          todo = new ElementDeserializer(null, flags, bytePositions, todo);
        }
        else {
          // The child is created as a ChildNode of the read type and filled by the
          // DomObjectDeserializeStep pushed above ElementDeserializer.
          ChildNode child = ChildNode.create(null, 0, c);
          todo = new ElementDeserializer(child, flags, bytePositions, todo);
          todo = new DomObjectDeserializeStep(child, todo);
        }
      }
      else {
        todo = new ElementDeserializer(null, flags, bytePositions, todo);
      }
      return todo;
    }
  }


  /**
   * Deserialization step that stores the permissions and the packed int, then reads the optional index entry.
   */
  private class HeaderReader5 extends DeserializeStep {
    /**
     * Permissions object restored before this frame, or null.
     */
    private final ShortMapEntry permissions;
    private final byte[] flags;
    private final int[] bytePositions;

    HeaderReader5(ShortMapEntry permissions, byte[] flags, int[] pos, DeserializeStep stack) {
      super(stack);
      this.permissions = permissions;
      this.flags = flags;
      bytePositions = pos;
    }

    /**
     * Stores permissions, reads the packed int when value bit 0x02 is clear, then reads the index
     * entry and restores it with DomObjectDeserializeStep.
     */
    @Override
    protected DeserializeStep execute(Deserializer in, DeserializeStep todo) throws IOException {
      /* store permissions */
      if (this.permissions != null) {
        setPermissionsInternalUnprotected(permissions);
      }
      if ((flags[bytePositions[2]] & 2) == 0) {
        int i = in.readInt();
        setPackedIntInternal(i);
      }
      int c = in.readByte();
      if (c == -128) {
        todo = new ValueFrame5(null, flags, bytePositions, todo);
      }
      else {
        // An empty IndexLeafNode of the read type, filled by the frame pushed above ValueFrame5.
        IndexLeafNode entry = IndexLeafNode.create(null, 0, c);
        todo = new ValueFrame5(entry, flags, bytePositions, todo);
        todo = new DomObjectDeserializeStep(entry, todo);
      }
      return todo;
    }
  }


  /**
   * Checked read of the optional packed int; -1 when it is absent.
   */
  @Override
  public int getCount() {
    checkReadAuthority();
    return readPackedInt();
  }

  /**
   * Unchecked read of the optional packed int.
   */
  int getCountInternal() {
    return readPackedInt();
  }


  /**
   * Writes the optional packed int. -1 is the absence marker: it sets value bit 0x02 and removes
   * the field instead of storing -1. Example: writePackedInt(-1) on a record holding 300 removes
   * those bytes, and writePackedInt(300) on an absent field clears the bit and inserts the packed
   * 300.
   */
  private void writePackedInt(int value) {
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    // Zero values mean the field was absent, with no position and no old bytes yet.
    int oldlen = 0;
    int fo = 0;
    // Absent field: clear the bit first; the position is found below.
    if (isVersioned(bytes, start) || (bytes[start + valueOffset(bytes, start)] & 2) != 0) {
      if (hasPrefix()) {
        slotpage = getPage();
        bytes = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
          long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          bytes = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(bytes, 27) : slot;
          offset = getOffset(bytes, slot);
          start = Page.readUnsignedShort(bytes, offset);
          end = Page.readUnsignedShort(bytes, offset - 2);
          assert end > start;
        }
      }
      bytes[start + valueOffset(bytes, start)] &= ~2;
    }
    else {
      // skip the fields stored before the packed int
      int fs = start;
      fs += headerSize(bytes, start);
      fs += packedLongLen(bytes, fs);
      fs += packedIntLen(bytes, fs);
      if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
      }
      if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
        fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
      }
      fs += packedLongLen(bytes, fs);
      fs += packedLongLen(bytes, fs);
      fs += packedLongLen(bytes, fs);
      // Skip the map reference if present.
      if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
        fs += packedLongLen(bytes, fs);
      }
      // Skip the permissions reference if present; fo then points at the int.
      if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
        fs += packedLongLen(bytes, fs);
      }
      fo = fs;
      assert fo < end;
      oldlen = packedIntLen(bytes, fo);
    }
    // -1 sets the absence bit and removes any old bytes.
    if (value == -1) {
      bytes[start + valueOffset(bytes, start)] |= 2;
      if (oldlen != 0) {
        shrinkObject(bytes, slot, fo, oldlen);
      }
    }
    else {
      // The field was absent, so it is located now, right after the permissions position.
      if (fo == 0) {
        int fs = start;
        fs += headerSize(bytes, start);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0) {
          fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
          fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
          fs += packedLongLen(bytes, fs);
        }
        if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
          fs += packedLongLen(bytes, fs);
        }
        fo = fs;
      }
      // When the field was absent, oldlen is 0, so enlarge adds the full packed size.
      int len = packedIntLen(value);
      if (len < oldlen) {
        shrinkObject(bytes, slot, fo, oldlen - len);
      }
      else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        bytes = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
          long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          bytes = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(bytes, 27) : slot;
          offset = getOffset(bytes, slot);
          start = Page.readUnsignedShort(bytes, offset);
          end = Page.readUnsignedShort(bytes, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      // Written last into a field of exactly the new length.
      packInt(bytes, fo, value);
    }
  }



  /**
   * Checked setter; -1 makes the field absent.
   */
  @Override
  public void setPackedInt(int value) {
    checkWriteAuthority();
    writePackedInt(value);
  }

  /**
   * Unchecked setter; the header frames use it while rebuilding a record.
   */
  void setPackedIntInternal(int value) {
    writePackedInt(value);
  }

  /**
   * Reads the first of four fixed references after the optional packed int and wraps it as a
   * Namebase; a stored 0 returns null.
   */
  private Namebase readReference() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    // skip the fields stored before the reference
    int fs = start;
    fs += headerSize(bytes, start);
    fs += packedLongLen(bytes, fs);
    fs += packedIntLen(bytes, fs);
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    // Skip the map reference if present.
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
      fs += packedLongLen(bytes, fs);
    }
    // Skip the permissions reference if present.
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
      fs += packedLongLen(bytes, fs);
    }
    // Skip the packed int if present; the Namebase reference follows.
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 2) == 0) {
      fs += packedIntLen(bytes, fs);
    }
    assert fs < end;
    long packed = unpackLong(bytes, fs);
    // 0 is the null reference that writeReference stores for null.
    if (packed == 0L) {
      return null;
    }
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return Namebase.newNamebase(idpage, idslot);
  }


  /**
   * Checked read of the Namebase reference.
   */
  private Namebase getReferenceChecked() {
    checkReadAuthority();
	return readReference();
  }

  /**
   * Unchecked read of the Namebase reference.
   */
  @Override
  protected Namebase getReference() {
    return readReference();
  }


  /**
   * Writes the Namebase reference as getAbsDiff of its distance from this object, or 0 for null,
   * resizing the field as needed.
   */
  private void writeReference(Namebase ref) {
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(bytes, start);
    fs += packedLongLen(bytes, fs);
    fs += packedIntLen(bytes, fs);
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 2) == 0) {
      fs += packedIntLen(bytes, fs);
    }
    int fo = fs;
    assert fo < end;
    // Old packed length, compared with the new one to decide the resize.
    int oldlen = packedLongLen(bytes, fo);
    // diff holds the raw distance first and then its encoded form; 0 stays 0 for null.
    long diff = 0L;
    if (ref == null) {
      diff = 0;
    }
    else {
      diff = ref.getPageAndSlot() - getPageAndSlot();
      // A self-reference would encode as the null value, so the assert rejects it.
      assert diff != 0 : diff;
      diff = getAbsDiff(diff);
    }
    int len = packedLongLen(diff);
    if (len < oldlen) {
      shrinkObject(bytes, slot, fo, oldlen - len);
    }
    else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotpage = getPage();
      bytes = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
      }
      if (bytes[start] <= -127) {
        long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        bytes = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    // Written into a field of exactly the new packed length.
    packLong(bytes, fo, diff);
  }



  /**
   * Checked setter for the Namebase reference.
   */
  @Override
  protected void setReference(Namebase imp) {
    checkWriteAuthority();
    writeReference(imp);
  }

  /**
   * Unchecked setter for the Namebase reference.
   */
  private void setReferenceInternal(Namebase ref) {
      writeReference(ref);
  }


  /**
   * Reads the second fixed reference after the packed int as a DomNode; a stored 0 returns null.
   */
  private DomNode readNodeReference2() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(bytes, start);
    fs += packedLongLen(bytes, fs);
    fs += packedIntLen(bytes, fs);
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 2) == 0) {
      fs += packedIntLen(bytes, fs);
    }
    // Skip the Namebase reference.
    fs += packedLongLen(bytes, fs);
    assert fs < end;
    long packed = unpackLong(bytes, fs);
    // 0 is the null value writeNodeReference(DomNode) stores.
    if (packed == 0L) {
      return null;
    }
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomNode.newDomNode(idpage, idslot);
  }


  /**
   * Checked read of the DomNode reference.
   */
  @Override
  protected DomNode getNodeReference() {
    checkReadAuthority();
    return readNodeReference2();
  }

  /**
   * Unchecked read of the DomNode reference.
   */
  private DomNode getNodeReferenceInternal() {
    return readNodeReference2();
  }


  /**
   * Writes the second fixed reference after the packed int: getAbsDiff of the distance to ref, or
   * 0 for null.
   */
  private void writeNodeReference(DomNode ref) {
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(bytes, start);
    fs += packedLongLen(bytes, fs);
    fs += packedIntLen(bytes, fs);
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 2) == 0) {
      fs += packedIntLen(bytes, fs);
    }
    // Skip the Namebase reference; fo then points at this field.
    fs += packedLongLen(bytes, fs);
    int fo = fs;
    assert fo < end;
    // Old packed length of this field, compared with the new one.
    int oldlen = packedLongLen(bytes, fo);
    long diff = 0L;
    if (ref == null) {
      diff = 0;
    }
    else {
      diff = ref.getPageAndSlot() - getPageAndSlot();
      // Distance 0 would read back as null, so the assert rejects a self-reference.
      assert diff != 0 : diff;
      diff = getAbsDiff(diff);
    }
    int len = packedLongLen(diff);
    if (len < oldlen) {
      shrinkObject(bytes, slot, fo, oldlen - len);
    }
    else if (len > oldlen && enlarge(bytes, slot, fo, len - oldlen)) {
      int relative = fo - start;
      slotpage = getPage();
      bytes = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
      }
      if (bytes[start] <= -127) {
        long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        bytes = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
        offset = getOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packLong(bytes, fo, diff);
  }


  /**
   * Checked setter for the DomNode reference.
   */
  @Override
  protected void setNodeReference(DomNode imp) {
    checkWriteAuthority();
    writeNodeReference(imp);
  }

  /**
   * Unchecked setter for the DomNode reference.
   */
  private void setNodeReferenceInternal(DomNode ref) {
      writeNodeReference(ref);
  }


  /**
   * Reads the third fixed reference after the packed int as a DomNode; writeParentRef writes this
   * field. A stored 0 returns null.
   */
  private DomNode readElementReference() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" +getPageid() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127) {
      long refps = (bytes[start]== -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      bytes = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = getOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += headerSize(bytes, start);
    fs += packedLongLen(bytes, fs);
    fs += packedIntLen(bytes, fs);
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x10) == 0)  {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    if (!isForwarded(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 8) == 0) {
      fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
    }
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x20) == 0)  {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 0x10) == 0) {
      fs += packedLongLen(bytes, fs);
    }
    if (!isVersioned(bytes, start) && (bytes[start + valueOffset(bytes, start)] & 2) == 0) {
      fs += packedIntLen(bytes, fs);
    }
    // Skip the Namebase and first DomNode references.
    fs += packedLongLen(bytes, fs);
    fs += packedLongLen(bytes, fs);
    assert fs < end;
    long packed = unpackLong(bytes, fs);
    if (packed == 0L) {
      return null;
    }
    long diff = getRelDiff(packed);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomNode.newDomNode(idpage, idslot);
  }


  /**
   * Checked read of the third reference after the packed int.
   */
  @Override
  protected DomNode getElementReferenceChecked() {
    checkReadAuthority();
	return readElementReference();
  }
  
  /**
   * Unchecked read of the same reference.
   */
  private DomNode getElementReferenceInternal() {
      return readElementReference();
  }
    /**
     * Deserialization frame chained from HeaderReader6, following the same sequence as ValueFrame;
     * it builds the child with VersionRootList.createForType.
     */
    private class ValueFrame6 extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        ValueFrame6(IndexLeafNode index, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.index = index;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Store the index entry filled by the object frame above this one.
            if (index != null) {
                PagedDocument.this.writeIndexEntryUnchecked(index);
            }

            // Absence bit 0x80 of the fourth flag byte clear: a type byte follows.
            if ((flags[bytePositions[3]] & 0x80) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);
                } else {
                    // The child is created empty and filled before ElementDeserializer stores it.
                    VersionRootList value = VersionRootList.createForType(null, 0, type);
                    stack = new ElementDeserializer(value, flags, bytePositions, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new ElementDeserializer(null, flags, bytePositions, stack);
            }

            return stack;
        }
    }

    /**
     * Header frame that chains to ValueFrame6 and creates the index entry with
     * IndexLeafNode.newForType.
     */
    private class HeaderReader6 extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;

        HeaderReader6(ShortMapEntry permissions, byte[] flags, int[] bytePositions, DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flags = flags;
            this.bytePositions = bytePositions;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (permissions != null) {
                PagedDocument.this.setPermissionsInternalUnprotected(permissions);
            }

            // Value bit 0x02 clear: the packed int is in the stream.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int value = deserializer.readInt();
                PagedDocument.this.setPackedIntInternal(value);
            }
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new ValueFrame6(null, flags, bytePositions, stack);
            } else {
                // An empty index entry of the read type, filled by the frame pushed above
                // ValueFrame6.
                IndexLeafNode value = IndexLeafNode.newForType(null, 0, type);
                stack = new ValueFrame6(value, flags, bytePositions, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Writes the third fixed reference after the packed int, the one readElementReference reads
     * back: getAbsDiff of the distance to value, or 0 for null.
     */
    private void writeParentRef(DomNode value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)  {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The cursor walks from the record start to the field.
        int cursor = start;
        {
            cursor += headerSize(data, start);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedIntLen(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        {
            // Skip the Namebase and first DomNode references; the cursor then points at this
            // field.
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        int lenOffset = cursor;
        assert lenOffset < end;

        // Old packed length, compared with the new one to decide the resize.
        int oldlen = packedLongLen(data, lenOffset);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A self-reference would encode as 0 and read back as null, so the assert rejects it.
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }

        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, lenOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, lenOffset, len - oldlen)) { // reformat object
                // Saved distance from the start, used to rebuild lenOffset if the record moved.
                int relative = lenOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)  {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                lenOffset = start + relative;
            }
        }
        // Written into a field of exactly the new packed length.
        packLong(data, lenOffset, encoded);
    }

    /**
     * Checked setter for the third reference after the packed int.
     */
    @Override
    protected void setParent(DomNode value) {
        checkWriteAuthority();
        writeParentRef(value);
    }

    /**
     * Unchecked setter for the same reference.
     */
    private void setParentUnchecked(DomNode value) {
        writeParentRef(value);
    }

    /**
     * Reads the fourth fixed reference after the packed int as an IndexLeafNode; a stored 0
     * returns null.
     */
    private IndexLeafNode readIndexEntry() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)  {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int cursor = start;
        cursor += headerSize(data, start);
        cursor += packedLongLen(data, cursor);
        cursor += packedIntLen(data, cursor);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        // Skip the Namebase and two DomNode references.
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        assert cursor < end;

        long d = unpackLong(data, cursor);

        // 0 is the null value that writeIndexEntry stores.
        if (d == 0) {
            return null;
        }
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        page = getPageFromPS(id);
        slot = getSlotFromPS(id);
        return IndexLeafNode.atPageSlot(page, slot);
    }

    /**
     * Checked read of the index entry.
     */
    @Override
    public IndexLeafNode getIndexEntry() {
        checkReadAuthority();
        return readIndexEntry();
    }

    /**
     * Unchecked read of the index entry.
     */
    private IndexLeafNode getIndexEntryInternal() {
        return readIndexEntry();
    }

    /**
     * Writes the index entry reference, the fourth fixed reference after the packed int:
     * getAbsDiff of the distance to value, or 0 for null.
     */
    private void writeIndexEntry(IndexLeafNode value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)  {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int cursor = start;
        {
            cursor += headerSize(data, start);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedIntLen(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            cursor += packedLongLen(data, cursor);
        }
        {
            // The third skip lands the cursor on the index entry field.
            cursor += packedLongLen(data, cursor);
        }
        int lenOffset = cursor;
        assert lenOffset < end;

        // Old packed length, compared with the new one to decide the resize.
        int oldlen = packedLongLen(data, lenOffset);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A self-reference would read back as null, so the assert rejects it.
            assert diff != 0 : diff;
            encoded = getAbsDiff(diff);
        }

        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, lenOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, lenOffset, len - oldlen)) { // reformat object
                // Saved distance from the start, used to rebuild lenOffset after a move.
                int relative = lenOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)  {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                lenOffset = start + relative;
            }
        }
        // Written into a field of exactly the new packed length.
        packLong(data, lenOffset, encoded);
    }

    /**
     * Checked setter for the index entry.
     */
    @Override
    public void setIndexEntry(IndexLeafNode value) {
        checkWriteAuthority();
        writeIndexEntry(value);
    }

    /**
     * Unchecked setter; the value frames use it to store the restored index entry.
     */
    private void writeIndexEntryUnchecked(IndexLeafNode value) {
        writeIndexEntry(value);
    }

    /**
     * Reads the optional child reference after the four fixed references. It returns null when the
     * header is extended or length bit 0x80 is set. Absence is carried by the flag, so the stored
     * value is decoded without a zero check.
     */
    private VersionRootList readChildRef() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)  {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // the 0x80 flag marks that no reference is stored
        if (isExtended(data, start) || (data[start + lengthOffset(data, start)] & 0x80) != 0) {
            return null;
        }

        // Walk past the header, the long, the int and the optional strings and references before
        // the four fixed ones.
        int cursor = start;
        cursor += headerSize(data, start);
        cursor += packedLongLen(data, cursor);
        cursor += packedIntLen(data, cursor);
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
            cursor += packedLongLen(data, cursor);
        }
        if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
            cursor += packedIntLen(data, cursor);
        }
        // Skip the four fixed references; the child reference comes next.
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        assert cursor < end;

        long d = unpackLong(data, cursor);
        // Decode the relative distance into a page and a slot.
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        page = getPageFromPS(id);
        slot = getSlotFromPS(id);
        return VersionRootList.fromPageSlot(page, slot);
    }

    /**
     * Checked read of the child reference.
     */
    @Override
    public VersionRootList getChildRef() {
        checkReadAuthority();
        return readChildRef();
    }

    /**
     * Unchecked read of the child reference.
     */
    private VersionRootList readChildRefUnchecked() {
        return readChildRef();
    }

    /**
     * Writes the optional child reference. null sets length bit 0x80 and removes the field. A
     * value clears the bit and stores getAbsDiff of its distance, first widening an extended
     * header with relocateIfNeeded, because the bit lives in the length byte that only a four-byte
     * header has.
     */
    private void writeChildRef(VersionRootList value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)  {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // Zero values mean there is no child field yet and no old bytes to remove.
        int oldlen = 0;
        int lenOffset = 0;
        // Absent child reference: make sure a length byte exists, then clear the bit so the field
        // counts as present.
        if (isExtended(data, start) || (data[start + lengthOffset(data, start)] & 0x80) != 0) {
            if (relocateIfNeeded()) { // reformat node
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)  {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // clear the no-reference flag
            data[start + lengthOffset(data, start)] &= ~0x80;
        } else {
            // Present reference: locate it and measure its packed length.
            int cursor = start;
            {
                cursor += headerSize(data, start);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedIntLen(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }

            lenOffset = cursor;
            assert lenOffset < end;

            oldlen = packedLongLen(data, lenOffset);
        }

        // set the flag again
        if (value == null) {
            // null: set bit 0x80 in the length byte; oldlen is 0 when there was no field to
            // remove.
            int cursor = start;
            cursor += lengthOffset(data, start);
            data[cursor] |= 0x80;

            if (oldlen != 0) {
                shrinkObject(data, slot, lenOffset, oldlen);
            }

            return;
        }

        // A self-reference would encode as 0, so the assert rejects it.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long encoded = getAbsDiff(diff);

        if (lenOffset == 0) { // there was no Child record
            // Locate the new field right after the four fixed references.
            int cursor = start;
            {
                cursor += headerSize(data, start);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedIntLen(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 0x10) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if (!isForwarded(data, start) && (data[start + flagsOffset(data, start)] & 8) == 0) {
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x20) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 0x10) == 0) {
                cursor += packedLongLen(data, cursor);
            }
            if (!isVersioned(data, start) && (data[start + valueOffset(data, start)] & 2) == 0) {
                cursor += packedIntLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }
            {
                cursor += packedLongLen(data, cursor);
            }

            lenOffset = cursor;
        }
        // A field that was absent grows from 0 to the full packed length.
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, lenOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, lenOffset, len - oldlen)) { // reformat object
                // Saved distance from the start, used to rebuild lenOffset after a move.
                int relative = lenOffset - start;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)  {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                lenOffset = start + relative;
            }
        }
        packLong(data, lenOffset, encoded);
    }

    /**
     * Checked setter for the child reference.
     */
    @Override
    public void setChildRef(VersionRootList value) {
        checkWriteAuthority();
        writeChildRef(value);
    }

    /**
     * Unchecked setter; ElementDeserializer uses it to store the restored child.
     */
    @Override
    public void setChildRefUnchecked(VersionRootList value) {
        writeChildRef(value);
    }

    /**
     * Deserialization frame chained from HeaderReader7. It tests the absence bit first; otherwise
     * it matches ValueFrame.
     */
    private class ValueFrame7 extends DeserializeStep {
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        ValueFrame7(IndexLeafNode v, byte[] f, int[] bp, DeserializeStep s) {
            super(s);
            index = v;
            flags = f;
            bytePositions = bp;
        }

        @Override
        protected DeserializeStep execute(Deserializer d, DeserializeStep next)
                throws IOException {
            // Store the index entry filled by the object frame above this one.
            if (index != null)
                writeIndexEntryUnchecked(index);

            // 1 << 7 is 0x80: the child reference is absent and no type byte was written.
            if ((flags[bytePositions[3]] & (1 << 7)) != 0) {
                next = new ElementDeserializer(null, flags, bytePositions, next);
            } else {
                int type = d.readByte();
                if (type == -128) {
                    next = new ElementDeserializer(null, flags, bytePositions, next);
                } else {
                    // The child is created empty and filled by the object frame before
                    // ElementDeserializer stores it.
                    VersionRootList value =
                            VersionRootList.create(null, 0, type);
                    next = new ElementDeserializer(value, flags, bytePositions, next);
                    next = new ObjectDeserializeStep(value, next);
                }
            }
            return next;
        }
    }

    /**
     * Header frame that chains to ValueFrame7: permissions, the optional packed int, then the
     * index entry.
     */
    private class HeaderReader7 extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;

        HeaderReader7(ShortMapEntry m, byte[] f, int[] bp, DeserializeStep s) {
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

            // Value bit 0x02 clear: the packed int is in the stream.
            if ((flags[bytePositions[2]] & 2) == 0) {
                int id = d.readInt();
                setPackedIntInternal(id);
            }

            int type = d.readByte();
            if (type == -128) {
                next = new ValueFrame7(null, flags, bytePositions, next);
            } else {
                // The index entry is created empty and filled by the object frame pushed above
                // ValueFrame7.
                IndexLeafNode value =
                        IndexLeafNode.create(null, 0, type);
                next = new ValueFrame7(value, flags, bytePositions, next);
                next = new ObjectDeserializeStep(value, next);
            }
            return next;
        }
    }

    /**
     * Reads the version reference that follows the child reference, the middle int and the three
     * strings around it, and loads it as a Version2. A stored 0 returns null.
     */
    private Version2 readRefNode() {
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

        // Skip the four fixed references after the packed int.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        // The child reference is skipped only when length bit 0x80 is clear and isCompact is
        // false.
        if (!isCompact(data, start) && (data[start + lengthOffset(data, start)] & 0x80) == 0)
            pos += packedLongLen(data, pos);
        // The first string of the group (flag bit 0x20), then the int, which has no absence bit,
        // then the strings flagged by bits 0x04 and 0x02.
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 4) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if (!isExtended(data, start) && (data[start + flagsOffset(data, start)] & 2) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);

        assert (pos < end);
        long packed = unpackLong(data, pos);
        // 0 is the null value writeRefNode stores.
        if (packed == 0L)
            return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Version2.loadVersion(idpage, idslot);
    }

    /**
     * Checked read of the version reference.
     */
    @Override
    public Version2 getReferencedVersion() {
        checkReadAuthority();
        return readRefNode();
    }

    /**
     * Unchecked read of the version reference.
     */
    private Version2 readRefNodeUnchecked() {
        return readRefNode();
    }

    /**
     * Writes the version reference as getAbsDiff of its distance, or 0 for null, resizing the
     * field as needed.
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
        // Old packed length, compared with the new one.
        int oldlen = packedLongLen(data, fieldPos);
        long packed;
        if (value == null)
            packed = 0L;
        else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A self-reference would read back as null, so the assert rejects it.
            assert (diff != 0L) : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldPos, (oldlen - len));
        } else if (len > oldlen) {
            if (enlarge(data, slot, fieldPos, (len - oldlen))) {
                // Saved distance from the start, used to rebuild fieldPos after a move.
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

    /**
     * Checked setter for the version reference.
     */
    @Override
    protected void setReferencedVersion(Version2 value) {
        checkWriteAuthority();
        writeRefNode(value);
    }

    /**
     * Unchecked setter for the version reference.
     */
    @Override
    public void setReferencedVersionUnchecked(Version2 value) {
        writeRefNode(value);
    }

    /**
     * Reads the optional string after the version reference, present unless value bit 0x40 is set.
     * Big strings are resolved through the session as in readString.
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
        // Value bit 0x40 set: no string is stored and the method returns null.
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
            // Skip the version reference; the string's length prefix comes next.
            pos += packedLongLen(data, pos);
            assert (pos < end);
            // Packed length, then the bytes; an 8-byte value starting with 0 is a big-string id.
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            int stringend = pos + stringlength;
            assert (pos <= end);
            assert (stringend <= end);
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

    /**
     * Unchecked read of the string after the version reference.
     */
    private String readStringValueUnchecked() {
        return readStringValue();
    }

    /**
     * Replaces the string after the version reference. It uses value bit 0x40 for absence and
     * follows the same resize and big-string steps as writeString.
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
        // Zero values mean no stored field, no old bytes and no external text.
        int oldlen = 0;
        int fieldPos = 0;
        long wasBigString = 0L;
        // Present string: locate it, measure it, and note whether it is an external big string.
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
            // Skip the version reference; fieldPos is the start of the length prefix.
            pos += packedLongLen(data, pos);
            fieldPos = pos;
            assert (fieldPos < end);
            int stringlength = unpackInt(data, fieldPos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldPos + stringlengthlength;
            // Old size including the prefix. Example: 30 text bytes with a 1-byte prefix give 31.
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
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
        // null: set bit 0x40 and remove the old bytes, if any.
        if (value == null) {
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
            // Same one-tenth-of-a-page limit as the other string writers.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > (getPageSize() / 10)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, (oldlen - len));
            } else if (len > oldlen) {
                if (enlarge(data, slot, fieldPos, (len - oldlen))) {
                    // Saved distance from the start, used to rebuild fieldPos after a move.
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
            // Length prefix first, then the content or the big-string id.
            packInt(data, fieldPos, stringlength);
            fieldPos += stringlengthlength;
            // Reuse the old external storage, or create new storage and store its id.
            if (bigString) {
                if (wasBigString != 0L) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
                }
            } else {
                // Inline text replacing a big string: delete the external copy, then fetch the
                // page data again before writing.
                if (wasBigString != 0L) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldPos, value);
            }
        }
    }

    /**
     * Unchecked write of the string after the version reference; ElementDeserializer calls it.
     */
    private void writeStringValueUnchecked2(String value) {
        writeStringValue2(value);
    }

    /**
     * Checked setter for the trailing value field.
     */
    void setString(String theString) {
        checkWriteAuthority();
        setStoredString2(theString);
    }

    /**
     * Unchecked setter for the trailing value field.
     */
    private void setStringUnchecked(String theString) {
        setStoredString2(theString);
    }

    /**
     * Writes the trailing value field, present unless value bit 0x08 is set. It holds the encoded
     * text, or an 8-byte big-string id, running to the record end with no length prefix, so its
     * size is end minus its start.
     */
    private void setStoredString2(String theString) {
        // Set/change the stored string
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int ofs = getOffset(data, slot);
        int pos = Page.readUnsignedShort(data, ofs);
        int end = Page.readUnsignedShort(data, ofs - 2);

        if (end <= pos) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // If forwarded, then follow the forward pointer
        if (data[pos] <= (byte) (0x81)) {
            long overpos;

            if (data[pos] == (byte) 0x80) {
                long toid = getRelDiff(unpackLong(data, pos + 1));
                overpos = getPageAndSlot() + toid;
            } else {
                overpos = getForwardedOid();
            }

            page = getPageFromPS(overpos);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(overpos);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            ofs = getOffset(data, slot);
            pos = Page.readUnsignedShort(data, ofs);
            end = Page.readUnsignedShort(data, ofs - 2);
            assert end > pos;
        }

        // Pos now points to start of value, slot points to current slot
        // Find the old string value
        int valueSize = 0;
        int valuePos = 0;
        long storedId = 0;

        // Present value: walk every earlier field to find where it starts.
        if ((!isVersioned(data, pos))
                    && (data[pos + valueOffset(data, pos)] & 8) == 0) {
            int p = pos;
            p += headerSize(data, pos);
            p += packedLongLen(data, p);
            p += packedIntLen(data, p);

            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x10) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }
            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 8) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }
            p += packedLongLen(data, p);
            p += packedLongLen(data, p);
            p += packedLongLen(data, p);
            if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x20) == 0) {
                p += packedLongLen(data, p);
            }
            if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x10) == 0) {
                p += packedLongLen(data, p);
            }
            if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 2) == 0) {
                p += packedIntLen(data, p);
            }

            p += packedLongLen(data, p);
            p += packedLongLen(data, p);
            p += packedLongLen(data, p);
            p += packedLongLen(data, p);

            // Skip the child reference when length bit 0x80 is clear.
            if (!isExtended(data, pos) && (data[pos + lengthOffset(data, pos)] & 0x80) == 0) {
                p += packedLongLen(data, p);
            }
            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x20) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }
            p += packedIntLen(data, p);

            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 4) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }
            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 2) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }

            p += packedLongLen(data, p);
            // Skip the string after the version reference (value bit 0x40), the next one (value
            // bit 0x04) and the one flagged by flag bit 0x80.
            if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x40) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }

            if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 4) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }

            if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x80) == 0) {
                p += packedIntLen(data, p) + unpackInt(data, p);
            }

            // Skip the packed long and packed int that end the fixed part; the value follows.
            p += packedLongLen(data, p);
            p += packedIntLen(data, p);

            // Get value
            valuePos = p;
            // No prefix: the value runs to end. Example: valuePos 180 and end 192 give a 12-byte
            // value.
            valueSize = end - valuePos;
            assert valueSize >= 0;
            assert valuePos <= end;
            if ((data[valuePos] == 0) && (valueSize > 0)) { // big string if the first byte is 0
                assert valueSize == 8 : valueSize;
                storedId = getBigStringId(data, valuePos);
            }
        } else {
            if (hasPrefix()) { // Check for forwarding once more
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                ofs = getOffset(data, slot);
                pos = Page.readUnsignedShort(data, ofs);
                end = Page.readUnsignedShort(data, ofs - 2);
                if (end <= pos) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[pos] <= (byte) (0x81)) {
                    long overpos;

                    if (data[pos] == (byte) 0x80) {
                        long diff = getRelDiff(unpackLong(data, pos + 1));
                        overpos = getPageAndSlot() + diff;
                    } else {
                        overpos = getForwardedOid();
                    }

                    page = getPageFromPS(overpos);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(overpos);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    ofs = getOffset(data, slot);
                    pos = Page.readUnsignedShort(data, ofs);
                    end = Page.readUnsignedShort(data, ofs - 2);
                    assert end > pos;
                }
            }
            // The value becomes present; its bytes are inserted below.
            data[pos + valueOffset(data, pos)] &= ~8;
        }

        // Allocate room and remove old object if there is a new string
        if (theString == null) {
            // Remove string
            data[pos + valueOffset(data, pos)] |= 8;
            // Remove the whole old value, since it has no prefix to keep.
            if (valueSize != 0) {
                shrinkObject(data, slot, valuePos, valueSize);
            }
        } else {
            if (valuePos == 0) {
                // There is no previous string, find where it goes
                int p = pos;
                // Same walk as above; the value would start right after the last packed int.
                p += headerSize(data, pos);
                p += packedLongLen(data, p);
                p += packedIntLen(data, p);

                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x10) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 8) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                p += packedLongLen(data, p);
                p += packedLongLen(data, p);
                p += packedLongLen(data, p);

                if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x20) == 0) {
                    p += packedLongLen(data, p);
                }
                if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x10) == 0) {
                    p += packedLongLen(data, p);
                }
                if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 2) == 0) {
                    p += packedIntLen(data, p);
                }

                p += packedLongLen(data, p);
                p += packedLongLen(data, p);
                p += packedLongLen(data, p);
                p += packedLongLen(data, p);

                if (!isExtended(data, pos) && (data[pos + lengthOffset(data, pos)] & 0x80) == 0) {
                    p += packedLongLen(data, p);
                }
                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x20) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                p += packedIntLen(data, p);
                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 4) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 2) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                p += packedLongLen(data, p);
                if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x40) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 4) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x80) == 0) {
                    p += packedIntLen(data, p) + unpackInt(data, p);
                }
                p += packedLongLen(data, p);
                p += packedIntLen(data, p);

                valuePos = p;
            }
            // stringSize is the number of bytes the field will hold: the encoded text, or 8 for a
            // big-string id.
            int stringSize;
            int maxInlineStringLength = (getPageSize() / 10);
            boolean isBigObject = false;
            stringSize = Page.encodedLength(theString);
            // Long strings are stored apart; only their 8-byte id is kept inline
            if (stringSize > maxInlineStringLength) {
                isBigObject = true;
                stringSize = 8;
            }
            // Resize by the difference. Example: an old 12-byte value and a new 5-byte one shrink
            // by 7.
            if (stringSize < valueSize) {
                // Shrink the value
                shrinkObject(data, slot, valuePos, valueSize - stringSize);
            } else if (stringSize > valueSize) {
                // Enlarge the value
                if (enlarge(data, slot, valuePos, stringSize - valueSize)) {
                    // The object may have moved; locate it again
                    int relative = valuePos - pos;
                    // After a move, the record is located again and valuePos is rebuilt from its
                    // distance to the start.
                    page = getPage();
                    data = page.getDataReadWrite();
                    slot = getSlot();
                    ofs = getOffset(data, slot);
                    pos = Page.readUnsignedShort(data, ofs);
                    end = Page.readUnsignedShort(data, ofs - 2);
                    if (end <= pos) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[pos] <= (byte) (0x81)) {
                        long overpos;

                        if (data[pos] == (byte) 0x80) {
                            long diff = getRelDiff(unpackLong(data, pos + 1));
                            overpos = getPageAndSlot() + diff;
                        } else {
                            overpos = getForwardedOid();
                        }

                        page = getPageFromPS(overpos);
                        data = page.getDataReadWrite();
                        slot = getSlotFromPS(overpos);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        ofs = getOffset(data, slot);
                        pos = Page.readUnsignedShort(data, ofs);
                        end = Page.readUnsignedShort(data, ofs - 2);
                        assert end > pos;
                    }
                    valuePos = pos + relative;
                }
            }
            // Old value correctly sized, write string to buffer.
            if (isBigObject) {
                if (storedId != 0) {
                    // already is bigobject, change content of this one
                    repackBigString(getSession(), getOwnerId(), storedId, theString);
                } else {
                    // not already a bigobject, create new one
                    long bigStringId = packBigString(getSession(), getOwnerId(), theString);
                    // The id is written into data fetched again from the current page.
                    setBigStringId(page.getDataReadWrite(), valuePos, bigStringId);
                }
            } else {
                // Not a bigobject, just store the string
                if (storedId != 0) {
                    deleteBigString(getSession(), getOwnerId(), storedId);
                    // Fetch the page data again after deleting the external copy, before writing
                    // inline text.
                    data = page.getDataReadWrite();
                }
                Page.writeString(data, valuePos, theString);
            }
        }
    }

    /**
     * Flushes this page, loads the page with the same id through newSession and opens the same
     * slot there, keeping the version context when there is one. The record keeps its page id and
     * slot; only the wrapping object is new.
     */
    public DtdDocument copyToSession(Session newSession) {
        Page origPage = getPage();
        origPage.flush();
        Page newPage = newSession.getPage(origPage.getPageId());
        DtdDocument newDocument;

        // A versioned object reopens under the same version in the other session.
        if (getVersion() != null) {
            newDocument = openPageVersioned(newPage, getSlot(), getVersion());
        } else {
            newDocument = openPage(newPage, getSlot());
        }
        return newDocument;
    }

    /**
     * Writes the record to the stream. The segment id comes first, then the header bytes and the
     * fields up to the optional map reference; the rest is handed to a chain of frames beginning
     * with LinkSerializer, with the map object serialized before it when present.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter output, SerialFrame stack) throws IOException {
        // The segment id goes first so that deserializeFields can find the target segment for the
        // new record.
        output.writeString(getSegmentRef().getId());

        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int ofs = getOffset(data, slot);
        int pos = Page.readUnsignedShort(data, ofs); // start of serialized node
        int end = Page.readUnsignedShort(data, ofs - 2);

        if (end <= pos) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // Follows a forward reference so that the live bytes are serialized.
        if (data[pos] <= (byte) (0x81)) { // Handle forwards
            long overpos;

            if (data[pos] == (byte) 0x80) {
                long diff = getRelDiff(unpackLong(data, pos + 1));
                overpos = getPageAndSlot() + diff;
            } else {
                overpos = getForwardedOid();
            }
            page = getPageFromPS(overpos);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(overpos);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            ofs = getOffset(data, slot);
            pos = Page.readUnsignedShort(data, ofs);
            end = Page.readUnsignedShort(data, ofs - 2);
            assert end > pos;
        }
        int p = pos;

        // hasOverflow, isForwarded and isVersioned return false, so the first three header bytes
        // are copied in order.
        if (!hasOverflow(data, pos)) {
            int overflow = data[p];
            output.writeByte((byte) overflow);
            p++;
        }
        if (!isForwarded(data, pos)) {
            int forwarded = data[p];
            output.writeByte((byte) forwarded);
            p++;
        }
        if (!isVersioned(data, pos)) {
            int versioned = data[p];
            // Bit 0x08 is forced on in the copied value byte: the trailing value field is not
            // written, so the rebuilt record must treat it as absent.
            versioned |= 8;
            output.writeByte((byte) versioned);
            p++;
        }
        // The length byte is copied only for a four-byte header, and deserializeFields expects it
        // only when the third byte's bit 0x01 is clear.
        if (!isExtended(data, pos)) {
            int extended = data[p];
            output.writeByte((byte) extended);
            p++;
        }
        assert p < end;

        // The long and the int are copied in their packed form, unchanged.
        int len = packedLongLen(data, p);
        output.writeRawBytes(data, p, len);
        p += len;

        assert p < end;
        len = packedIntLen(data, p);
        output.writeRawBytes(data, p, len);
        p += len;

        // First string, when present: inline text is written with writeUtf8Bytes, and a big string
        // is written by content through serializeBigString.
        if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 0x10) == 0) {
            assert p < end;
            len = unpackInt(data, p);
            p += packedIntLen(len);
            assert p <= end;
            if ((data[p] == 0) && (len > 0)) { // big string if the first byte is 0
                assert len == 8;
                long oid = getBigStringId(data, p);
                serializeBigString(output, getSession(), oid);
            } else {
                output.writeUtf8Bytes(data, p, len);
            }
            p += len;
        }
        // The description is written the same way when flag bit 0x08 is clear.
        if (!isForwarded(data, pos) && (data[pos + flagsOffset(data, pos)] & 8) == 0) {
            assert p < end;
            len = unpackInt(data, p);
            p += packedIntLen(len);
            assert p <= end;
            if (data[p] == 0 && len > 0) { // big string if the first byte is 0
                assert len == 8;
                long oid = getBigStringId(data, p);
                serializeBigString(output, getSession(), oid);
            } else {
                output.writeUtf8Bytes(data, p, len);
            }
            p += len;
        }

        // The three fixed references are skipped and not written.
        long packedLong = unpackLong(data, p);
        p += packedLongLen(packedLong);

        packedLong = unpackLong(data, p);
        p += packedLongLen(packedLong);

        packedLong = unpackLong(data, p);
        p += packedLongLen(packedLong);

        // Present map reference: its HashMapImpl is serialized first, then LinkSerializer
        // continues with the permissions. The stack runs the frame pushed last first.
        if (!isVersioned(data, pos) && (data[pos + valueOffset(data, pos)] & 0x20) == 0) {
            long nextRef = unpackLong(data, p);
            p += packedLongLen(nextRef);
            long relPos = getRelDiff(nextRef);
            long nextPos = getPageAndSlot() + relPos;
            Page nextPage = getPageFromPS(nextPos);
            int nextSlot = getSlotFromPS(nextPos);
            HashMapImpl next = HashMapImpl.open(nextPage, nextSlot);
            stack = new LinkSerializer(page, pos, end, p, stack);
            stack = new ObjectSerializeStep(next, stack);
        } else {
            stack = new LinkSerializer(page, pos, end, p, stack);
        }
        return stack;
    }

    /**
     * Rebuilds a record from the stream in a new page of the named segment. It reads the flag
     * bytes, sizes and formats the record, copies the flags into it, points this object at it and
     * registers it with pushOwner. It then reads the long, int and first two strings and schedules
     * frames for the node map and the rest.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer input, DeserializeStep stack) throws IOException {
        String segname = input.readString();
        SegmentBase segment = input.getNodeById(segname);
        // Up to four flag bytes, with their positions kept in flagpos.
        int nflagunits = 0;
        byte[] flagunits = new byte[4];
        int[] flagpos = new int[4];

        byte b = input.readByte();
        flagpos[0] = 0;
        flagunits[0] = b;
        nflagunits++;
        b = input.readByte();
        flagpos[1] = 1;
        flagunits[1] = b;
        nflagunits++;
        b = input.readByte();
        // The lowest bit of the third flag byte tells that there is no fourth one
        boolean noFourthUnit = (b & 1) != 0;
        // flagpos[k] = k, so the frames index flag byte k directly.
        flagpos[2] = 2;
        flagunits[2] = b;
        nflagunits++;
        // When the third byte's bit 0x01 is set, there is no length byte, and flagpos[3] keeps its
        // default of 0.
        if (!noFourthUnit) {
            b = input.readByte();
            flagpos[3] = 3;
            flagunits[3] = b;
            nflagunits++;
        }

        Session session = input.getSession();

        // arraylen counts one byte per flag byte, one per field without an absence bit, and one
        // per optional field whose bit is clear; the setters later resize each field. Example:
        // four flag bytes with every absence bit set give 4 + 13 = 17.
        int arraylen = nflagunits;
        arraylen++;
        arraylen++;
        if ((flagunits[flagpos[1]] & 0x10) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[1]] & 8) == 0) {
            arraylen++;
        }
        arraylen++;
        arraylen++;
        arraylen++;
        if ((flagunits[flagpos[2]] & 0x20) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[2]] & 0x10) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[2]] & 2) == 0) {
            arraylen++;
        }
        arraylen++;
        arraylen++;
        arraylen++;
        arraylen++;
        if ((flagunits[flagpos[3]] & 0x80) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[1]] & 0x20) == 0) {
            arraylen++;
        }
        arraylen++;
        if ((flagunits[flagpos[1]] & 4) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[1]] & 2) == 0) {
            arraylen++;
        }
        arraylen++;
        if ((flagunits[flagpos[2]] & 0x40) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[2]] & 4) == 0) {
            arraylen++;
        }
        if ((flagunits[flagpos[1]] & 0x80) == 0) {
            arraylen++;
        }
        arraylen++;
        arraylen++;

        // Create and initialize a new, empty node to be filled from the input stream
        Page thePage = session.getFreePage(segment, 3);
        byte[] data = initializeOwnerPage(thePage, arraylen, 5);
        int ofs = getOffset(data, 0);
        int pos = Page.readUnsignedShort(data, ofs);

        // Copy the flag bytes into the new header so that the setters below see which optional
        // fields exist.
        for (int i = 0; i < nflagunits; i++) {
            data[pos + i] = flagunits[i];
        }

        // From here on, this object points at the new record, so the unchecked setters write into
        // it.
        setPageAndSlot(thePage, 0);
        // Balanced by popOwner at the end of ElementDeserializer.
        input.pushOwner(this);

        // Read rest of stream
        long packedLong = input.readLong();
        // The long and the int are read in stream order, matching serializeFields.
        setLongUnchecked(packedLong);
        int packedInt = input.readInt();
        setIntValue(packedInt);

        // The first string is read only when flag bit 0x10 is clear, and the description only when
        // bit 0x08 is clear, mirroring serializeFields.
        if ((flagunits[flagpos[1]] & 0x10) == 0) {
            String xercesParent = input.readString();
            setXercesParentUnchecked(xercesParent);
        }
        if ((flagunits[flagpos[1]] & 8) == 0) {
            String xercesNext = input.readString();
            setXercesNextUnchecked(xercesNext);
        }

        // The map object comes next unless value bit 0x20 marks it absent; NextDeserializer
        // continues after it.
        if ((flagunits[flagpos[2]] & 0x20) == 0) {
            int type = input.readByte();
            // (byte) 0x80 is -128, the type byte for no object.
            if (type == (byte) (0x80)) {
                stack = new NextDeserializer(null, flagunits, flagpos, stack);
            } else {
                HashMapImpl n = HashMapImpl.newInstance(null, 0, type);
                stack = new NextDeserializer(n, flagunits, flagpos, stack);
                stack = new ObjectDeserializeStep(n, stack);
            }
        } else {
            stack = new NextDeserializer(null, flagunits, flagpos, stack);
        }
        return stack;
    }

    /**
     * Collects the objects this record refers to, adding each through addReference with the seen
     * set of visited ids, then adds special owner objects and non-object references.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<XodObject> objectsToProcess) {
        addSpecialOwnerObjects(seen);
        DomLibrary library = getLibrary();
        addReference(seen, objectsToProcess, library);
        DomLibrary parentLibrary = getParentLibrary();
        addReference(seen, objectsToProcess, parentLibrary);
        LibraryContextNode contextNode = getLibraryContextNode();
        addReference(seen, objectsToProcess, contextNode);
        HashMapImpl hashMap = getHashMap();
        addReference(seen, objectsToProcess, hashMap);
        ShortMapEntry permissions = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, permissions);
        Namebase nameBase = getNameBase();
        addReference(seen, objectsToProcess, nameBase);
        DomNode firstNode = getFirstNode();
        addReference(seen, objectsToProcess, firstNode);
        DomNode secondNode = getSecondNode();
        addReference(seen, objectsToProcess, secondNode);
        IndexLeafNode indexEntry = getIndexEntry();
        addReference(seen, objectsToProcess, indexEntry);
        VersionRootList versionRootList = getVersionRootList();
        addReference(seen, objectsToProcess, versionRootList);
        Version2 version2 = getVersion2();
        addReference(seen, objectsToProcess, version2);
        DomDocumentType doctype = getDoctype();
        addReference(seen, objectsToProcess, doctype);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    /**
     * Delegates to copyToSession.
     */
    @Override
    public DomDocument copyDocumentToSession(Session newSession) {
        return copyToSession(newSession);
    }

    /**
     * Delegates to copyToSession.
     */
    @Override
    public XodObject cloneObjectTo(Session newSession) {
        return copyToSession(newSession);
    }

    /**
     * Header frame that stores permissions, reads the optional packed int, and creates the index
     * entry with IndexLeafNode.newInstance before chaining to ValueFrame8.
     */
    private class HeaderReader8 extends DeserializeStep {
        private final ShortMapEntry permissions;
        private final byte[] flagunits;
        private final int[] flagpos;

        HeaderReader8(ShortMapEntry permissions, byte[] flagunits, int[] flagpos, DeserializeStep stack) {
            super(stack);
            this.permissions = permissions;
            this.flagunits = flagunits;
            this.flagpos = flagpos;
        }

        @Override
        protected DeserializeStep execute(Deserializer input, DeserializeStep stack) throws IOException {
            if (permissions != null) {
                PagedDocument.this.setPermissionsInternalUnprotected(permissions);
            }

            // Value bit 0x02 clear: the packed int is in the stream.
            if ((flagunits[flagpos[2]] & 2) == 0) {
                int id = input.readInt();
                PagedDocument.this.setPackedIntInternal(id);
            }
            int ref = input.readByte();
            // (byte) 0x80 equals -128, the no-object type byte.
            if (ref == (byte) (0x80)) {
                stack = new ValueFrame8(null, flagunits, flagpos, stack);
            } else {
                IndexLeafNode n = IndexLeafNode.newInstance(null, 0, ref);
                stack = new ValueFrame8(n, flagunits, flagpos, stack);
                stack = new ObjectDeserializeStep(n, stack);
            }
            return stack;
        }
    }

    /**
     * Value frame for HeaderReader8. It stores the index entry and reads the child reference,
     * which it creates with VersionRootList.newInstance.
     */
    private class ValueFrame8 extends DeserializeStep {
        /**
         * Despite its name, this holds the restored index entry, or null.
         */
        private final IndexLeafNode next;
        private final byte[] flagunits;
        private final int[] flagpos;

        ValueFrame8(IndexLeafNode next, byte[] flagunits, int[] flagpos, DeserializeStep stack) {
            super(stack);
            this.next = next;
            this.flagunits = flagunits;
            this.flagpos = flagpos;
        }

        @Override
        protected DeserializeStep execute(Deserializer input, DeserializeStep stack) throws IOException {
            if (this.next != null) {
                PagedDocument.this.writeIndexEntryUnchecked(this.next);
            }

            // Fourth flag byte bit 0x80 clear: a type byte for the child reference follows.
            if ((flagunits[flagpos[3]] & 0x80) == 0) {
                int typec = input.readByte();
                if (typec == (byte) (0x80)) {
                    stack = new ElementDeserializer(null, flagunits, flagpos, stack);
                } else {
                    // Empty child of the read type, filled by the object frame before
                    // ElementDeserializer stores it.
                    VersionRootList n = VersionRootList.newInstance(null, 0, typec);
                    stack = new ElementDeserializer(n, flagunits, flagpos, stack);
                    stack = new ObjectDeserializeStep(n, stack);
                }
            } else {
                stack = new ElementDeserializer(null, flagunits, flagpos, stack);
            }
            return stack;
        }
    }

    
    
    
    /**
     * Last deserialization step: assigns the element reference, reads the remaining
     * fields and finishes the owner.
     */
     private class ElementDeserializer extends DeserializeStep {
        /**
         * Child reference object restored just before this frame, or null.
         */
        private final VersionRootList element;
        private final byte[] flags;
        private final int[] bytePositions;

        ElementDeserializer(VersionRootList value, byte[] flags, int[]bytepos, DeserializeStep stack) {
            super(stack);
            this.element = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Store the child reference first; then come the fields ElementSerializer writes, in
            // the same order and under the same absence bits.
            if (element!=null) setChildRefUnchecked(element);
            // Flag bit 0x20 clear: the first string of the group is in the stream.
            if ((flags[bytePositions[1]] & 32)==0) {
                String value;
                
                
                // not null, assign value
                value = deserializer.readString();
                
                
                // write value to parent
                setPrefixString(value);
            }
            // The int between the string fields has no absence bit, so it is read unconditionally.
            int value;
            
            
            // assign value
            value = deserializer.readInt();
            
            
            // write value to parent
            setFlaggedInt(value);
            // Flag bits 0x04 and then 0x02 clear: the next two strings follow.
            if ((flags[bytePositions[1]] & 4)==0) {
                String value0;
                
                
                // not null, assign value
                value0 = deserializer.readString();
                
                
                // write value to parent
                setTextUnchecked(value0);
            }
            if ((flags[bytePositions[1]] & 2)==0) {
                String value0;
                
                
                // not null, assign value
                value0 = deserializer.readString();
                
                
                // write value to parent
                setFlaggedTextUnchecked(value0);
            }
            // Value bits 0x40 and then 0x04 clear: the two strings after the version reference
            // follow.
            if ((flags[bytePositions[2]] & 64)==0) {
                String value0;
                
                
                // not null, assign value
                value0 = deserializer.readString();
                
                
                // write value to parent
                writeStringValueUnchecked2(value0);
            }
            if ((flags[bytePositions[2]] & 4)==0) {
                String value0;
                
                
                // not null, assign value
                value0 = deserializer.readString();
                
                
                // write value to parent
                writeStringUnchecked2(value0);
            }
            // -128 is bit 0x80 of the flags byte: the last string is present when it is clear.
            if ((flags[bytePositions[1]] & -128)==0) {
                String value0;
                
                
                // not null, assign value
                value0 = deserializer.readString();
                
                
                // write value to parent
                putString(value0);
            }
            // The final int, which also has no absence bit.
            int value0;
            
            
            // assign value
            value0 = deserializer.readInt();
            
            
            // write value to parent
            writeIntFieldUnchecked(value0);
            
            // Finish the record, then pop the owner pushed in deserializeFields before returning
            // to the frame beneath.
            PagedDocument.this.deserializePostProcess(deserializer);
            
            PagedDocument.this.deserializeOwnerFields(deserializer);
            
            deserializer.popOwner();
            
            return stack;//pop from the stack
        }
    }
    // assigns the index entry, then restores the element reference if present
    private class ValueFrame9 extends DeserializeStep {
        /**
         * Index entry restored before this frame, or null.
         */
        private final IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        ValueFrame9(IndexLeafNode value, byte[] flags, int[]bytepos, DeserializeStep stack) {
            super(stack);
            this.index = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Store the restored index entry without an authority check.
            if (index!=null) writeIndexEntryUnchecked(index);
            // -128 as a mask is bit 0x80 of the fourth flag byte, which marks the child reference
            // absent.
            if ((flags[bytePositions[3]] & -128)==0) {
                int type = deserializer.readByte();// read object type flag
                if (type == -128) {
                    stack = new ElementDeserializer(null, flags, bytePositions, stack);// null object, parse next
                } else {
                    // The child is created with VersionRootList.createOfType and filled before
                    // ElementDeserializer stores it.
                    VersionRootList value = VersionRootList.createOfType(null, 0, type);
                    stack = new ElementDeserializer(value, flags, bytePositions, stack);// continue with the other fields after the object
                    stack = new ObjectDeserializeStep(value, stack);// restore the object itself
                }
            } else {
                stack = new ElementDeserializer(null, flags, bytePositions, stack);// null object, parse next
            }
            return stack;//push new frame on the stack
        }
    }
    // assigns the permissions, reads the packed int and restores the index entry
    private class HeaderReader9 extends DeserializeStep {
        /**
         * Permissions object restored before this frame, or null.
         */
        private final ShortMapEntry permissions;
        private final byte[] flags;
        private final int[] bytePositions;

        HeaderReader9(ShortMapEntry value, byte[] flags, int[]bytepos, DeserializeStep stack) {
            super(stack);
            this.permissions = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            
            // Store the permissions restored by the frame above, if any.
            if (permissions!=null) setPermissionsInternalUnprotected(permissions);
            
            // Value bit 0x02 clear: the packed int is in the stream.
            if ((flags[bytePositions[2]] & 2)==0) {
                int value0 = deserializer.readInt();
                
                
                // write value to parent
                setPackedIntInternal(value0);
            }
            int type = deserializer.readByte();// read object type flag
            if (type == -128) {
                stack = new ValueFrame9(null, flags, bytePositions, stack);// null object, parse next
            } else {
                // The index entry is created with IndexLeafNode.createOfType and filled by the
                // object frame above ValueFrame9.
                IndexLeafNode value0 = IndexLeafNode.createOfType(null, 0, type);
                stack = new ValueFrame9(value0, flags, bytePositions, stack);// continue with the other fields after the object
                stack = new ObjectDeserializeStep(value0, stack);// restore the object itself
            }
            return stack;//push new frame on the stack
        }
    }

    // assigns the child document, then restores the permissions if present
    private class ChildDeserializer extends DeserializeStep {
        /**
         * Map object restored before this frame, or null.
         */
        private final com.minetra.xDB_10_5_11.PersistentHashMap childDocument;
        private final byte[] flags;
        private final int[] bytePositions;

        ChildDeserializer(com.minetra.xDB_10_5_11.PersistentHashMap value, byte[] flags, int[]bytepos, DeserializeStep stack) {
            super(stack);
            this.childDocument = value;
            this.flags = flags;
            this.bytePositions = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // writeNodeRefInternal stores the map reference without an authority check.
            if (childDocument!=null) writeNodeRefInternal(childDocument);
            // Value bit 0x10 clear means a type byte for the permissions object follows.
            if ((flags[bytePositions[2]] & 16)==0) {
                int type = deserializer.readByte();// read object type flag
                if (type == -128) {
                    stack = new HeaderReader9(null, flags, bytePositions, stack);// null object, parse next
                } else {
                    // Empty permissions entry of the read type, filled before HeaderReader9 stores
                    // it.
                    ShortMapEntry value = ShortMapEntry.ofTyped(null, 0, type);
                    stack = new HeaderReader9(value, flags, bytePositions, stack);// continue with the other fields after the object
                    stack = new ObjectDeserializeStep(value, stack);// restore the object itself
                }
            } else {
                stack = new HeaderReader9(null, flags, bytePositions, stack);// null object, parse next
            }
            return stack;//push new frame on the stack
        }
    }






    
    // Last serialization step: copies the remaining fields from the page data to the stream.
    private class ElementSerializer extends PageSlotBase {
        /**
         * start and end bound the record, and fs is the read position where ReferenceSerializer
         * stopped.
         */
        ElementSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }
        
        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // freeSlots is the read cursor; each field advances it by the bytes it takes on the
            // page.
            final byte[] data = slotPage.getDataReadOnly(); // get a reference to the page data
            if (!(isForwarded(data,start) || (data[start + flagsOffset(data,start)] & 32) != 0x0)) {// the prefix string is not null, copy it
                assert freeSlots < end;
                // Packed length first, then the text bytes or an 8-byte id that begins with 0.
                int len = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len);
                assert freeSlots <= end;
                // a leading zero byte marks a big string stored by id
                if (data[freeSlots]==0&&len>0) {
                    assert len==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len);
                freeSlots += len;
            }
            // copy packed int
            assert( freeSlots < end );
            // The middle int is copied in its packed form.
            int len = packedIntLen( data, freeSlots );
            serializer.writeRawBytes( data, freeSlots, len );// copy entire packed int
            freeSlots += len;
            if (!(isForwarded(data,start)||(data[start + flagsOffset(data,start)] & 4) != 0x0)) {// the text string is not null, copy it
                assert freeSlots < end;
                int len1 = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len1);
                assert freeSlots <= end;
                if (data[freeSlots]==0&&len1>0) {
                    assert len1==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len1);
                freeSlots += len1;
            }
            if (!(isForwarded(data,start)||(data[start + flagsOffset(data,start)] & 2) != 0x0)) {// the string is not null, copy it
                assert freeSlots < end;
                int len1 = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len1);
                assert freeSlots <= end;
                if (data[freeSlots]==0&&len1>0) {
                    assert len1==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len1);
                freeSlots += len1;
            }
            // The version reference is skipped, not written.
            long d = StoredObject.unpackLong(data,freeSlots);//skip packed long
            freeSlots += StoredObject.packedLongLen( d );
            if (!(isVersioned(data,start)||(data[start + valueOffset(data,start)] & 64) != 0x0)) {// the value string is not null, copy it
                assert freeSlots < end;
                int len1 = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len1);
                assert freeSlots <= end;
                if (data[freeSlots]==0&&len1>0) {
                    assert len1==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len1);
                freeSlots += len1;
            }
            if (!(isVersioned(data,start)||(data[start + valueOffset(data,start)] & 4) != 0x0)) {// the string is not null, copy it
                assert freeSlots < end;
                int len1 = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len1);
                assert freeSlots <= end;
                if (data[freeSlots]==0&&len1>0) {
                    assert len1==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len1);
                freeSlots += len1;
            }
            if (!(isForwarded(data,start)||(data[start + flagsOffset(data,start)] & -128) != 0x0)) {// the string is not null, copy it
                assert freeSlots < end;
                int len1 = StoredObject.unpackInt(data,freeSlots);//read packed int length
                freeSlots += StoredObject.packedIntLen(len1);
                assert freeSlots <= end;
                if (data[freeSlots]==0&&len1>0) {
                    assert len1==8;
                    long stringId = getBigStringId(data,freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                } else serializer.writeUtf8Bytes(data,freeSlots,len1);
                freeSlots += len1;
            }
            // The packed long before the last int is skipped too.
            long d1 = StoredObject.unpackLong(data,freeSlots);//skip packed long
            freeSlots += StoredObject.packedLongLen( d1 );
            // copy packed int
            assert( freeSlots < end );
            // The last int is copied in packed form; deserializeFields reads it as an int.
            int len2 = packedIntLen( data, freeSlots );
            serializer.writeRawBytes( data, freeSlots, len2 );// copy entire packed int
            freeSlots += len2;
            // The trailing value field is stepped over without writing, since serializeFields set
            // its absence bit in the copied header.
            if (!(isVersioned(data,start)||(data[start + valueOffset(data,start)] & 8) != 0x0)) {// skip the remaining bytes of the slot
                int len3 = end - freeSlots;
                assert freeSlots <= end;
                freeSlots += len3;
            }
            
            // Post-processing and owner fields follow, then this frame returns the frame beneath
            // it.
            PagedDocument.this.serializePostProcess(serializer);
            
            PagedDocument.this.serializeOwnerFields(serializer);
            return stack;// pop from the stack
        }
    }
    // serializes the referenced element if present, then the remaining fields
    private class ReferenceSerializer extends PageSlotBase {
        /**
         * Serializes the child reference when present, then hands the rest of the record to
         * ElementSerializer.
         */
        ReferenceSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            final byte[] data = slotPage.getDataReadOnly(); // get a reference to the page data
            // -128 as a mask tests length bit 0x80; a clear bit means the reference is stored.
            if (!(isExtended(data,start)||(data[start + lengthOffset(data,start)] & -128) != 0x0)) {// the reference is not null
                long d0 = StoredObject.unpackLong(data,freeSlots);
                freeSlots += StoredObject.packedLongLen(d0);
                long diff = getRelDiff(d0);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS( id );
                // Decode the relative distance into a page and slot and wrap them as a
                // VersionRootList.
                VersionRootList value = VersionRootList.create(idpage,idslot);
                // ElementSerializer is pushed first and the object frame last, so the child is
                // written before the remaining fields.
                stack = new ElementSerializer(slotPage,start,end, freeSlots, stack);//continue with the rest of the object
                stack = new ObjectSerializeStep(value, stack);//push new frame on the stack
            } else {// the object is null, continue with the rest of the object
                stack = new ElementSerializer(slotPage,start,end, freeSlots, stack);//continue with the rest of the object
            }
            return stack;
        }

    }
    // copies the packed int, skips four packed longs and serializes the index entry
    private class NodeSerializer extends PageSlotBase {
        /**
         * Copies the optional packed int, skips the three fixed references after it, and
         * serializes the index entry from the fourth.
         */
        NodeSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            final byte[] data = slotPage.getDataReadOnly(); // get a reference to the page data
            // Value bit 0x02 clear: the packed int is stored and is copied raw.
            if (!(isVersioned(data,start)||(data[start + valueOffset(data,start)] & 2) != 0x0)) {// the packed int is present, copy it
                assert freeSlots < end;
                int len4 = packedIntLen( data, freeSlots );
                serializer.writeRawBytes( data, freeSlots, len4 );
                freeSlots += len4;
            }
            // The Namebase and two DomNode references are skipped and not written.
            long longValue4 = StoredObject.unpackLong( data, freeSlots );
            freeSlots += StoredObject.packedLongLen( longValue4 );
            long longValue5 = StoredObject.unpackLong( data, freeSlots );
            freeSlots += StoredObject.packedLongLen( longValue5 );
            long longValue6 = StoredObject.unpackLong( data, freeSlots );
            freeSlots += StoredObject.packedLongLen( longValue6 );
            long longValue7 = StoredObject.unpackLong( data, freeSlots );
            freeSlots += StoredObject.packedLongLen( longValue7 );
            IndexLeafNode value;
            // A stored 0 becomes a null entry; other values are decoded relative to this object.
            if (longValue7==0) value=null;
            else {
                long diff0 = getRelDiff( longValue7 );
                long id0 = getPageAndSlot() + diff0;
                Page idpage0 = getPageFromPS( id0 );
                int idslot0 = StoredObject.getSlotFromPS( id0 );
                value = IndexLeafNode.fromPage(idpage0,idslot0);
            }
            // The index entry's frame is pushed last so that it runs before ReferenceSerializer.
            stack = new ReferenceSerializer(slotPage,start,end, freeSlots, stack);//continue with the rest of the object
            stack = new ObjectSerializeStep(value, stack);//push new frame on the stack
            return stack;
        }

    }
    // serializes the permissions if present, then the remaining fields
    private class LinkSerializer extends PageSlotBase {
        /**
         * Serializes the permissions object when present, then continues with NodeSerializer.
         */
        LinkSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }
        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            final byte[] data = slotPage.getDataReadOnly(); // get a reference to the page data
            // Value bit 0x10 clear means the permissions reference is stored at the cursor.
            if (!(isVersioned(data,start)||(data[start + valueOffset(data,start)] & 16) != 0x0)) {// the reference is not null
                long d5 = StoredObject.unpackLong(data,freeSlots);
                freeSlots += StoredObject.packedLongLen(d5);
                long diff1 = getRelDiff(d5);
                long id1 = getPageAndSlot() + diff1;
                Page idpage1 = getPageFromPS(id1);
                int idslot1 = StoredObject.getSlotFromPS( id1 );
                // Decode the relative distance into a page and slot for the permissions entry.
                ShortMapEntry value1 = ShortMapEntry.of(idpage1,idslot1);
                // NodeSerializer goes beneath the object frame, so permissions are written first.
                stack = new NodeSerializer(slotPage,start,end, freeSlots, stack);//continue with the rest of the object
                stack = new ObjectSerializeStep(value1, stack);//push new frame on the stack
            } else {// the object is null, continue with the rest of the object
                stack = new NodeSerializer(slotPage,start,end, freeSlots, stack);//continue with the rest of the object
            }
            return stack;
        }

    }
}
