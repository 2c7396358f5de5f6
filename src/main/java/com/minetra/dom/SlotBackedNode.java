/*
 * Stores a node as one variable-length record in a page slot and reads and writes each field in
 * place. Every accessor resolves the slot's start and end pointers and follows a forwarding marker
 * to the slot that holds the data. It then walks the fields in a fixed order, skipping optional
 * ones whose flag bit is set, to reach its own field. Writers resize that field with shrinkObject
 * or enlarge and, when enlarge moves the record, locate it again before packing the new value.
 * Nested serializer and deserializer frame classes stream the same fields in the same order, one
 * stacked frame per referenced object.
 */
package com.minetra.dom;

import com.minetra.core.DeserializationFrame;
import com.minetra.core.Deserializer;
import com.minetra.core.SerializationFrame;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotSerializationFrame;
import com.minetra.core.ValueDeserializationFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.Permissions;
import com.minetra.core.SerialFrame;
import com.minetra.xDB_10_5_11.NodeRef;
import com.minetra.core.index.IndexLeafNode;
import com.minetra.core.SerializeStep;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.StoredObject;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_5_11.PersistentHashMap;
import java.util.Collection;
import java.util.Set;

/**
 * Layout assumed by every accessor: three header bytes (leading type byte, main flag byte at
 * offset 1, second flag byte at offset 2), then the packed id long, the packed options int, the
 * string (flag 0x40), the description (0x20), three node references, the linked map reference
 * (0x08), the permissions reference (0x04), the slot int (second-flag 0x80), seven packed longs,
 * the slot string (0x10), the version reference, the primary reference (0x02), the alternative
 * reference (0x01) and the value string (0x80), which runs to the record end. A set flag bit means
 * the field is absent and takes no bytes.
 */
abstract class SlotBackedNode extends DomLibrary {

    // Last deserialization step: typed value, optional string and the owner fields.
    private class TrailingFieldsFrame extends DeserializationFrame {
        /**
         * Object decoded by the frame stacked above this one, applied before the trailing fields
         * are read; null when the stream held the -128 "no value" type byte or the flag said the
         * field was absent.
         */
        private final TypedValue typedValue;
        /**
         * The three flag bytes read at the start of this node's fields; the same array is shared
         * by every frame of one node, so all of them agree on which fields exist.
         */
        private final byte[] flags;
        /**
         * Indices into flags; bytepos[1] selects the main flag byte, whose bits decide every
         * optional field these frames read.
         */
        private final int[] bytepos;

        TrailingFieldsFrame(TypedValue value, byte[] flags, int[] bytepos, DeserializationFrame stack) {
            super(stack);
            typedValue = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        @Override
        protected DeserializationFrame deserialize(Deserializer deserializer, DeserializationFrame stack) throws IOException {
            // A decoded value exists only when NodeInfoFrame saw a real type byte; otherwise
            // nothing is applied and the field stays as the record was initialized.
            if (typedValue != null) {
                SlotBackedNode.this.applyTypedValue(typedValue);
            }
            // Bit 0x80 of the main flag byte set means the writer streamed no string here, so
            // reading one would consume bytes that belong to the post-processing or owner fields
            // and shift everything after it.
            if ((flags[bytepos[1]] & 0x80) == 0) {
                String value = deserializer.readString();
                SlotBackedNode.this.restoreString(value);
            }
            // Post-processing and owner fields come after the string in the stream, matching the
            // order TrailingFieldsSerializer writes them; swapping these calls would misread both.
            SlotBackedNode.this.deserializePostProcess(deserializer);
            SlotBackedNode.this.deserializeOwnerFields(deserializer);
            // Pops the owner pushed when this node's fields began, so objects decoded afterwards
            // are attached to the enclosing owner, not to this node.
            deserializer.popOwner();
            return stack;
        }
    }

    // Applies the node info and pushes the frames that read the typed value.
    private class NodeInfoFrame extends DeserializationFrame {
        /**
         * Node info decoded by the frame stacked above this one, or null when that field was
         * absent in the stream.
         */
        private final NodeInfo nodeInfo;
        /**
         * Shared flag bytes of this node; only the main flag byte at flags[bytepos[1]] is
         * consulted here.
         */
        private final byte[] flags;
        private final int[] bytepos;

        /**
         * stack is the frame to run after this one; the frames this one pushes are placed on top
         * of it.
         */
        NodeInfoFrame(NodeInfo value, byte[] flags, int[] bytepos, DeserializationFrame stack) {
            super(stack);
            nodeInfo = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        @Override
        protected DeserializationFrame deserialize(Deserializer deserializer, DeserializationFrame stack) throws IOException {
            // The node info is applied before the typed value is read, keeping the field order of
            // the writer.
            if (nodeInfo != null) {
                SlotBackedNode.this.applyNodeInfo(nodeInfo);
            }
            // Bit 0x02 clear means the writer put a type byte in the stream; a type byte of -128
            // then still means no value was present.
            if ((flags[bytepos[1]] & 2) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    // no typed value present
                    stack = new TypedValueFrame(null, flags, bytepos, stack);
                } else {
                    // A placeholder of the given type is created empty; ValueDeserializationFrame,
                    // pushed last, runs first and fills it from the stream, and only then does
                    // TypedValueFrame apply it to this node.
                    TypedValue value = TypedValue.create(null, 0, type);
                    stack = new TypedValueFrame(value, flags, bytepos, stack);
                    stack = new ValueDeserializationFrame(value, stack);
                }
            } else {
                // Flag set: no type byte was written, so none is read and TypedValueFrame
                // continues with no value.
                stack = new TypedValueFrame(null, flags, bytepos, stack);
            }
            return stack;
        }
    }

    // Writes the string field (if any) followed by the owner fields.
    private class TrailingFieldsSerializer extends SlotSerializationFrame {
        /**
         * start and end bound the record in slotpage, fs is the read position (exposed as
         * position); it must already point at the value field when this frame runs.
         */
        TrailingFieldsSerializer(Page slotpage, int start, int end, int fs, SerializationFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerializationFrame serialize(DataStreamWriter serializer, SerializationFrame stack) throws IOException {
            // The page is read again at run time because earlier frames may have run in between;
            // only read access is needed.
            byte[] b = slotpage.getDataReadOnly();
            // The value is the last field and has no length prefix, so its length is simply end
            // minus position; nothing is written when flag 0x80 marks it absent.
            if (!SlotBackedNode.isNullField(b, start) && (b[start + SlotBackedNode.getFlagsOffset(b, start)] & 0x80) == 0) {
                int len = end - position;
                assert position <= end;
                // A zero first byte in a non-empty field marks an 8-byte id of a string kept
                // outside the record; the whole string is streamed rather than the id, so the
                // reader never sees ids from this store.
                if (b[position] == 0 && len > 0) {
                    // only the id of a big string is stored in the record
                    assert len == 8;
                    long stringId = SlotBackedNode.getBigStringId(b, position);
                    SlotBackedNode.serializeBigString(serializer, SlotBackedNode.this.getSession(), stringId);
                } else {
                    // Inline text is copied as stored bytes, without decoding.
                    serializer.writeBytes(b, position, len);
                }
                // Advancing position keeps the frame's cursor at end once the value has been
                // consumed.
                position += len;
            }
            // Post-processing and owner fields follow the value, the order TrailingFieldsFrame
            // reads them back.
            SlotBackedNode.this.serializePostProcess(serializer);
            SlotBackedNode.this.serializeOwnerFields(serializer);
            return stack;
        }
    }

    /**
     * Binds this node to an existing page and slot; no record bytes are read or checked here.
     */
    SlotBackedNode(
        Page p,
        int slot
    ) {
        super(p, slot);
    }

    /**
     * Wraps an already written slot; the caller must supply a slot that holds a record of this
     * layout.
     */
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

    /**
     * Allocates a new record on a free page and writes its header, id and options. All optional
     * fields start absent except the slot int, which is present only when NameBaseContentTypeCode
     * is not -1. Every reference field gets a single reserved byte.
     */
    public static DomCatalog createNode(
        SegmentBase tcs,
        boolean temporary,
        int Type,
        int NodeType,
        long IdInternal,
        int Options,
        int NameBaseContentTypeCode
    ) {
        // Session supplies the free page; the segment tcs decides where it comes from.
        Session session = tcs.getSession();
        // Three header bytes plus the packed id; options start right after. E.g. if IdInternal
        // packs into 2 bytes, offsetOptions is 5.
        int recordSize = 3 + packedLongLen(IdInternal);
        final int offsetOptions = recordSize;
        // The options int takes its packed length, which the packInt call below must match.
        recordSize += packedIntLen(Options);
        // One byte each is reserved for the three node references, which the layout always
        // carries.
        recordSize++;
        recordSize++;
        recordSize++;
        // The slot int, when present, sits here, right after the three reserved reference bytes;
        // optional fields before it are all absent in a fresh record.
        final int offsetMetadataInternal = recordSize;
        // A code of -1 stands for "no slot int", so no room is reserved.
        if (NameBaseContentTypeCode != -1) {
            recordSize += packedIntLen(NameBaseContentTypeCode);
        }
        // Eight more single bytes: the seven packed longs after the slot int, then the version
        // reference, which has no flag bit.
        recordSize++;
        recordSize++;
        recordSize++;
        recordSize++;
        recordSize++;
        recordSize++;
        recordSize++;
        recordSize++;
        // Temporary nodes ask for page type 1 and persistent ones for type 3; deserializeFields
        // also uses type 3.
        final int pagetype = temporary ? 1 : 3;
        Page freePage = session.getFreePage(tcs, pagetype);
        // The record is placed at slot 0 of the page and then located through slot 0's entry in
        // the offset table.
        byte[] b = initializeOwnerPage(freePage, recordSize, 3);
        final int offset = getOffset(b, 0);
        // start is the record's first byte; every offset below is relative to it.
        final int start = Page.readUnsignedShort(b, offset);
        // leading byte holds the record type and the node type
        b[start] = 0;
        // Top two bits carry Type and the low six bits NodeType; higher bits of either argument
        // are masked off. E.g. Type 2 and NodeType 5 give (2 << 6) | 5 = 0x85.
        b[start] |= (Type & 0x03) << 6;
        b[start] |= (NodeType & 0x3f) << 0;
        // The main flag byte starts clear; absent-field bits are set below once the fixed fields
        // are packed.
        b[start + getFlagsOffset(b, start)] = 0;
        // The second flag byte starts at 0x7f; only its 0x80 bit is consulted, to tell whether the
        // slot int exists.
        b[start + getTerminatorOffset(b, start)] = Byte.MAX_VALUE;

        // Id goes straight after the 3-byte header and options after it; every reader skips these
        // two in this order.
        packLong(b, start + 3, IdInternal);
        packInt(b, start + offsetOptions, Options);

        // Marks the string (0x40), description (0x20), linked map (0x08) and permissions (0x04)
        // absent, so the sizing above reserved no bytes for them.
        b[start + getFlagsOffset(b, start)] |= 0x40;
        b[start + getFlagsOffset(b, start)] |= 0x20;
        b[start + getFlagsOffset(b, start)] |= 0x08;
        b[start + getFlagsOffset(b, start)] |= 0x04;

        // A code of -1 sets second-flag bit 0x80 and leaves the slot int absent; any other value
        // is packed into the room reserved at offsetMetadataInternal.
        if (NameBaseContentTypeCode == -1) {
            b[start + getTerminatorOffset(b, start)] |= 0x80;
        } else {
            packInt(b, start + offsetMetadataInternal, NameBaseContentTypeCode);
        }

        // Slot string (0x10), primary (0x02) and alternative (0x01) references and the value
        // (0x80) start absent too, so the main flag byte ends as 0xff.
        b[start + getFlagsOffset(b, start)] |= 0x10;
        b[start + getFlagsOffset(b, start)] |= 0x02;
        b[start + getFlagsOffset(b, start)] |= 0x01;
        b[start + getFlagsOffset(b, start)] |= 0x80;

        // The returned node points at slot 0, where the record was placed.
        return new DomCatalog(freePage, 0);
    }

    private static int getLeadingOffset(byte[] bytes, int start) {
        return 0;
    }

    /**
     * Reports false, so serializeFields always streams the leading byte.
     */
    private static boolean isLeadingNull(byte[] b, int fs) {
        return false;
    }

    private boolean isDetached() {
        return false;
    }

    /**
     * The main flag byte sits at offset 1 of every record, the second flag byte at 2 and the data
     * at 3, fixed values that do not depend on the record.
     */
    private static int getFlagsOffset(byte[] bytes, int start) {
        return 1;
    }

    /**
     * Returns false, so callers' conditions reduce to checking the flag bit alone.
     */
    private static boolean isNullField(byte[] b, int fs) {
        return false;
    }

    /**
     * Writers that find a field absent re-resolve the slot when this reports true before changing
     * the flag byte.
     */
    private boolean hasPendingValue() {
        return false;
    }

    private static int getTerminatorOffset(byte[] bytes, int start) {
        return 2;
    }

    /**
     * Returns false, so presence of the slot int depends only on bit 0x80 of the second flag byte.
     */
    private static boolean isSpecialFlag(byte[] bytes, int start) {
        return false;
    }

    private boolean isLocked() {
        return false;
    }

    /**
     * Three header bytes precede the first data field.
     */
    private static int getDataOffset(byte[] bytes, int start) {
        return 3;
    }

    /**
     * Reads the id, the first packed long after the header. It resolves the slot, follows a
     * forward if there is one, then unpacks at start + 3.
     */
    private long readPackedLong() {
        // Lets a long walk over many nodes be stopped between reads.
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] b = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(b, slot);
        int start = Page.readUnsignedShort(b, offset);
        // The end pointer is stored two bytes before the start pointer in the slot table; end <=
        // start is rejected with code 104 naming the class, page id and slot.
        int end = Page.readUnsignedShort(b, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        // follow a forwarded record
        if (b[start] <= -127) {
            // -128 means the target is stored as a packed difference right after the marker and is
            // added to this node's own page-and-slot; -127 takes the target from
            // getForwardedOid(). E.g. own page-and-slot P and a decoded difference D lead to P +
            // D.
            long refps;
            if (b[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(b, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            b = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Asserts the target slot index is below the unsigned short at byte 27 of the target
            // page; the check runs only with assertions on.
            assert slot < Page.readUnsignedShort(b, 27) : slot;
            offset = getOffset(b, slot);
            start = Page.readUnsignedShort(b, offset);
            end = Page.readUnsignedShort(b, offset - 2);
            assert end > start;
        }
        // Field offsets are computed from the resolved start, so they are correct for forwarded
        // records too.
        int fs = start + getDataOffset(b, start);
        assert fs < end;
        return unpackLong(b, fs);
    }

    /**
     * Checked variant: same result as getLong, but the read authority check runs first.
     */
    private long readLong() {
        this.checkReadAuthority();
        return readPackedLong();
    }

    @Override
    protected long getLong() {
        // No authority check here; only the interrupt check inside readPackedLong applies.
        return readPackedLong();
    }

    /**
     * Rewrites the id in place, resizing the record when the packed length changes.
     */
    private void writePackedLong(long value) {
        Page slotpage = this.getPage();
        // Writers fetch the writable buffer; the forwarded target is fetched writable too, below.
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
        // Old and new packed lengths decide the resize. E.g. old 2 bytes and new 4: enlarge is
        // asked for 2 extra bytes at fo; new 1: shrinkObject is asked to drop 1 byte at fo.
        int oldlen = packedLongLen(b, fo);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(b, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // enlarge returns true when it moved the record, so b, slot and start then describe
            // the old place; the field offset is kept relative to start and the slot is resolved
            // again, forward included.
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
        // Packing happens only after the space matches the new length, so the fields that follow
        // keep their bytes.
        packLong(b, fo, value);
    }

    @Override
    protected void setLong(long value) {
        // Write authority is checked before the record is touched, so a refused write changes
        // nothing.
        this.checkWriteAuthority();
        writePackedLong(value);
    }

    @Override
    protected void setLongUnchecked(long value) {
        // Same write without the authority check.
        writePackedLong(value);
    }

    /**
     * Reads options, the packed int right after the id; the id's packed length decides where it
     * starts.
     */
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
        // E.g. an id packed into 3 bytes puts the options at start + 3 + 3.
        fs += packedLongLen(b, fs);
        assert fs < end;
        return unpackInt(b, fs);
    }

    @Override
    public int getOptions() {
        // Read authority is checked first; the value is the same one getIntValue returns.
        this.checkReadAuthority();
        return readPackedInt();
    }


    @Override
    protected int getIntValue() {
        // Same field as getOptions, read without the authority check.
        return readPackedInt();
    }

    /**
     * Writes the options int, with the same resize and relocation handling as writePackedLong.
     */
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
        // The id is stepped over by its stored packed length, which the new options value does not
        // change.
        int fo = fs + packedLongLen(b, fs);
        assert fo < end;
        // oldlen against len decides between shrinking, enlarging or an in-place write; equal
        // lengths need no resize.
        int oldlen = packedIntLen(b, fo);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(b, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // On relocation only the offset relative to start survives; everything else is looked
            // up again.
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
        // The new value is packed at the possibly relocated offset.
        packInt(b, fo, value);
    }

    @Override
    protected void setOptions(int value) {
        this.checkWriteAuthority();
        // Write authority first; setIntValue writes the same field without it.
        writePackedInt(value);
    }

    @Override
    protected void setIntValue(int value) {
        // Unchecked variant used where authority was already settled, e.g. during deserialization.
        writePackedInt(value);
    }


    /**
     * Returns the string field, or null when flag 0x40 marks it absent.
     */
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
        // Presence is read from the flag byte of the resolved record, not the forwarding stub.
        if (!isNullField(b, start) && ((b[start + getFlagsOffset(b, start)] & 0x40) == 0)) {
            // The string follows the id and the options, so both are stepped over by their packed
            // lengths.
            int fs = start + getDataOffset(b, start);
            fs += packedLongLen(b, fs);
            fs += packedIntLen(b, fs);
            assert fs < end;
            // A packed-int length prefix precedes the bytes. E.g. a length of 5 packed into one
            // byte at fs puts the text at fs+1 up to fs+6, exclusive.
            int stringlength = unpackInt(b, fs);
            fs += packedIntLen(stringlength);
            final int stringend = fs + stringlength;
            assert fs <= end;
            assert stringend <= end;
            if (b[fs] == 0 && stringend > fs) {
                // a leading zero byte marks a reference to a big string
                assert stringend - fs == 8;
                // The inline 8 bytes are the id of the separately stored string; unpackBigString
                // fetches the text through the session.
                long stringId = getBigStringId(b, fs);
                return unpackBigString(this.getSession(), stringId);
            } else {
                // Otherwise the bytes between fs and stringend are decoded as the string itself.
                return Page.decodeString(b, fs, stringend);
            }
        } else {
            return null;
        }
    }

    /**
     * Checked read of the string field.
     */
    private String readStringChecked() {
        this.checkReadAuthority();
        return readString();
    }

    @Override
    protected String getStringValue() {
        // Unchecked read of the string field.
        return readString();
    }

    /**
     * Replaces or removes the string field. Null sets flag 0x40 and removes the old bytes. A long
     * string is stored apart with only its 8-byte id kept inline, and switching between inline and
     * separate forms repacks, creates or deletes the separate copy.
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
        // fo stays 0 while the field is absent; a later check uses 0 to mean "position not yet
        // computed".
        int fo = 0;
        // Non-zero only when the old value was stored apart; it decides whether to repack, create
        // or delete the separate string below.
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
            // oldlen counts the prefix plus the text, which is the whole span to resize or remove.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first byte with a positive length identifies a stored id rather than inline
            // text.
            if (b[stringstart] == 0 && stringlength > 0) {
                // existing value is stored as a big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(b, stringstart);
            }
        } else {
            // The field was absent: when hasPendingValue reports true the slot is resolved again
            // before the flag byte is changed.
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

        // Null leaves the field absent; the old prefix and text are removed only when there were
        // bytes to remove.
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
            // Encoded length in bytes, which may exceed the character count.
            int len = Page.encodedLength(s);
            boolean bigString = false;
            // The limit is a fifth of the page size, e.g. 819 bytes for a 4096-byte page; a larger
            // encoding is stored apart and takes 8 inline bytes.
            if (len > this.getPageSize() / 5) {
                // too large for the record, store only the big string id
                bigString = true;
                len = 8;
            }
            // stringlength is what the prefix records: the text length, or 8 for a big string id.
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // len now covers prefix and body, the span that replaces oldlen.
            len += stringlengthlength;
            if (len < oldlen) {
                // old string was larger
                shrinkObject(b, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // Growing may relocate the record; the offset of fo relative to start is kept and
                // recomputed afterwards.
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


            // The prefix is written first; fo then moves past it to where the text or id goes.
            packInt(b, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    // overwrite the old big string (not delete + insert)
                    repackBigString(this.getSession(), getOwnerId(), wasBigString, s);
                } else {
                    // A new separate string is created and its id is written into a freshly
                    // fetched writable buffer of the record's page.
                    long stringId = packBigString(this.getSession(), getOwnerId(), s);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                // Going from a separate string to inline text deletes the stored copy and fetches
                // the buffer again before the text is written.
                if (wasBigString != 0) {
                    deleteBigString(this.getSession(), getOwnerId(), wasBigString);
                    b = slotpage.getDataReadWrite();
                }
                // Inline text fills exactly the stringlength bytes reserved above.
                Page.writeString(b, fo, s);
            }
        }
    }

    @Override
    protected void setStringValue(String s) {
        // Write authority is checked before the record is touched.
        this.checkWriteAuthority();
        writeString(s);
    }


    private void setStringUnchecked(String s) {
        // Unchecked write of the string field.
        writeString(s);
    }


    /**
     * Returns the description, which follows the string field, or null when flag 0x20 marks it
     * absent.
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
        // The flag byte decides presence; nothing is read from the record when the description is
        // absent.
        if (!isNullField(b, start) && ((b[start + getFlagsOffset(b, start)] & 0x20) == 0)) {
            int fs = start + getDataOffset(b, start);
            fs += packedLongLen(b, fs);
            fs += packedIntLen(b, fs);
            // skip the preceding string field when present
            if (!isNullField(b, start) && ((b[start + getFlagsOffset(b, start)] & 0x40) == 0)) {
                fs += packedIntLen(b, fs) + unpackInt(b, fs);
            }
            assert fs < end;
            // Like the string, the description is a packed length followed by bytes or an 8-byte
            // id.
            int stringlength = unpackInt(b, fs);
            fs += packedIntLen(stringlength);
            final int stringend = fs + stringlength;
            assert fs <= end;
            assert stringend <= end;
            // A zero first byte in a non-empty field means the 8 bytes are the id of a separately
            // stored string.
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

    // from the piece SlotBackedNode.2.java
    // Get node description.
    @Override
    public String getDescription() {
        // Read authority is checked before the description is read.
        checkReadAuthority();
        return loadDescription();
    }

    // Description without authority check.
    private String peekDescription() {
        // Description read without an authority check.
        return loadDescription();
    }

    
    // Set (or remove) the description text.

    private void writeDescription( String description )
    {
        // Writes or removes the description with the same scheme as writeString, at the position
        // after the string field; flag 0x20 marks it absent.
        Page oldpage = getPage();
        byte [] objs = oldpage.getDataReadWrite();
        int slot = getSlot();
        int os = getOffset(objs, slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        // An empty slot range is rejected with code 104 before any offset is trusted.
        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // The first byte doubles as the forwarding marker: -128 and -127 redirect to another slot.
        byte indicator = objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }
        // len stays 0 when there was no description, so removing a null description deletes
        // nothing.
        int len = 0;
        
        int textstart = 0;
        // Set only when the old description was stored apart; it decides whether to repack, create
        // or delete that copy.
        long wasBigString = 0;
        
        // Absent when flag 0x20 is set; isNullField contributes nothing with the helper shown.
        boolean removed = isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0;
        if (removed)
        {
            // When hasPendingValue reports true, the slot is resolved again before the flag byte
            // is changed.
            if (hasPendingValue())
            {
                // re-read slot info after pending
                oldpage = getPage();
                objs = oldpage.getDataReadWrite();
                slot = getSlot();
                os = getOffset(objs, slot);
                stringfstart = Page.readUnsignedShort(objs, os);
                end = Page.readUnsignedShort(objs, os-2);   // pointer to end

                if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                byte ind = objs[stringfstart];
                if( ind <= -127 )
                {
                    long refps;
                    if( ind==-128 )
                    {
                        // backward ref
                        long offs = unpackLong(objs, stringfstart+1);
                        offs = getRelDiff(offs);
                        refps = getPageAndSlot() + offs;
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    oldpage = getPageFromPS(refps);
                    objs = oldpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(objs, 27): slot;
                    os = getOffset(objs, slot);
                    stringfstart = Page.readUnsignedShort(objs, os);
                    end = Page.readUnsignedShort(objs, os-2);   // pointer to end
                    assert end > stringfstart;
                }
            }
            // Clearing 0x20 marks the description present ahead of inserting its bytes.
            objs[stringfstart+getFlagsOffset(objs, stringfstart)] &= ~0x20;
        }
        else
        {
            // start of description field
            int fs = stringfstart;
            fs+= getDataOffset(objs,stringfstart);
            
            fs+= packedLongLen(objs, fs);

            fs+= packedIntLen(objs, fs);

            // The string field, when present, is skipped by its prefix length plus its byte count.
            if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
                fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
            }
            
            // start of the length-prefixed string
            textstart= fs;

            assert textstart < end;
            
            // oldlen is the stored text length; len becomes prefix plus text, the span to resize.
            int oldlen = unpackInt(objs, textstart);
            int gotlen = packedIntLen(oldlen);
            int stringstart = textstart + gotlen;
            len = gotlen + oldlen;
            assert oldlen >= 0;
            assert stringstart <= end;
            // A zero first byte with a positive length means the 8 bytes are a separate string's
            // id.
            if( objs[stringstart]==0 && oldlen > 0 )
            {
                assert oldlen==8: oldlen;
                wasBigString = getBigStringId(objs, stringstart);
            }
        }

        // remove string value
        if (description == null) {
            // Null restores the absent flag and removes the old prefix and text, if any.
            objs[stringfstart+getFlagsOffset(objs, stringfstart)] |= 0x20;
            // Remove value field
            if( len != 0 ) shrinkObject(objs, slot, textstart, len);
        } else {
            if (textstart == 0) {
                // No value field yet: locate where it goes
                int fs = stringfstart;
                // The description sits after the id, the options and, when present, the string.
                fs+= getDataOffset(objs,stringfstart);
                fs+= packedLongLen(objs, fs);
                fs+= packedIntLen(objs, fs);
                if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
                    fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
                }
                textstart= fs;
            }
            
            int utflen = Page.encodedLength(description);
            
            boolean bigString = false;
            // Same threshold as writeString: more than a fifth of the page size goes to separate
            // storage.
            if( utflen > getPageSize()/5 )
            {
                // too big to store in the object: store it separately and keep its 8-byte id in place of the text.
                bigString = true;
                utflen = 8;
            }
            
            // stringfilledstart holds the length the prefix records; tmplen is the prefix's own
            // packed size.
            int stringfilledstart = utflen;
            int tmplen = packedIntLen(stringfilledstart);
            
            utflen+= tmplen;
            
            // utflen against len decides the resize; equal sizes are overwritten in place.
            if (utflen < len) { // Make a smaller object
                shrinkObject(objs, slot, textstart, len - utflen);
            } else if (utflen > len) { // Make a bigger object
                    
                // Now try to enlarge. If moved to another page, data pointer has changed.
                if( enlarge(objs, slot, textstart, utflen-len) )
                {
                    // Offset of the field within the record, reapplied after the record has been
                    // located again.
                    int tmpNewOffset = textstart - stringfstart;	// offset of the field within the object
                    // get pointers to the new page
                    oldpage = getPage();
                    objs = oldpage.getDataReadWrite();
                    slot = getSlot();
                    os = getOffset(objs, slot);
                    stringfstart = Page.readUnsignedShort(objs, os);
                    end = Page.readUnsignedShort(objs, os-2);   // pointer to end

                    if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    byte ind = objs[stringfstart];
                    if( ind <= -127 )
                    {
                        long refps;
                        if( ind==-128 )
                        {
                            // backward ref
                            long offs = unpackLong(objs, stringfstart+1);
                            offs = getRelDiff(offs);
                            refps = getPageAndSlot() + offs;
                        }
                        else
                        {
                            refps = getForwardedOid();
                        }
                        oldpage = getPageFromPS(refps);
                        objs = oldpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(objs, 27): slot;
                        os = getOffset(objs, slot);
                        stringfstart = Page.readUnsignedShort(objs, os);
                        end = Page.readUnsignedShort(objs, os-2);   // pointer to end
                        assert end > stringfstart;
                    }
                    textstart = stringfstart + tmpNewOffset;
                }
                
            }
            // Prefix first, then textstart moves past it to where the text or id goes.
            packInt(objs, textstart, stringfilledstart);
            textstart+= tmplen;


            if( bigString )
            {
                if( wasBigString!=0 )
                {
                    // An existing separate string is overwritten in place, so its id inside the
                    // record stays valid.
                    repackBigString(getSession(), getOwnerId(), wasBigString, description);
                }
                else
                {
                    long bigStringId = packBigString(getSession(), getOwnerId(), description);

                    // A fresh separate string's id is written into a freshly fetched writable
                    // buffer.
                    setBigStringId(oldpage.getDataReadWrite(), textstart, bigStringId);
                }
            }
            else
            {
                if( wasBigString!=0 )
                {
                    // The old separate copy is deleted before inline text replaces it, and the
                    // buffer is fetched again.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    objs = oldpage.getDataReadWrite();
                }
                Page.writeString(objs, textstart, description);
            }
        }
    }

    // Set (or remove) the description text.
    @Override
    public void setDescription( String description ) {
        // Write authority is checked first; setDescriptionUnchecked skips it.
        checkWriteAuthority();
        writeDescription(description);
    }

    // Set (or remove) the description text unchecked.

    private void setDescriptionUnchecked(String description) {
        // Used by deserializeFields, which writes fields before authority applies.
        writeDescription(description);
    }

 
    /**
     * Returns the first node reference, the packed long after the description. A stored 0 means no
     * reference; otherwise getRelDiff turns it back into a signed difference added to this node's
     * page-and-slot.
     */
    private DomLibrary readNodeRef() {
        checkInterrupt();
        
        Page oldpage = getPage();
        byte [] objs = oldpage.getDataReadOnly();
        int slot = getSlot();
        int os = getOffset(objs,slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator= objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }

        // Skip the fields before the description
	  
        int fs = stringfstart;
        fs += getDataOffset(objs,stringfstart);
        fs += packedLongLen(objs, fs);
        fs += packedIntLen(objs, fs);
        // The string and description are stepped over only when their flags say they are present.
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
            fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0)) {
            // Skip description string, if present
            fs+= packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        
        // Now the node ref.
        assert fs < end;

        // Example: own page-and-slot P and a decoded difference D give target P + D, split into
        // page and slot below.
        long d = unpackLong(objs, fs);
        if(d==0)
        {
            return null;
        }	
        else
        {
            d = getRelDiff(d);
        }
        long id = getPageAndSlot() + d;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // A fresh wrapper is built for the target page and slot on every call.
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    // Return the reference to some other Node, if any
    @Override
    public DomLibrary getReferencedNode()
    {
        // Read authority is checked before the reference is followed.
        checkReadAuthority();
        return readNodeRef();
    }

    // Return the reference, or null if missing; no checks.
    @Override
    public DomLibrary peekReferencedNode()
    {
        // Reference read without an authority check.
        return readNodeRef();
    }

    //set reference to some other node.

    private void writeNodeRef(DomLibrary r) {
        // Writes the first node reference as a difference from this node's page-and-slot, encoded
        // by getAbsDiff; null stores 0. A node may not reference itself, since a difference of 0
        // would read back as null.
        Page oldpage = getPage();
        byte [] objs = oldpage.getDataReadWrite();
        int slot = getSlot();
        int os = getOffset(objs,slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator = objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }

	  
        // Skip the fields before the description
	  
        int fs = stringfstart;
        fs+= getDataOffset(objs,stringfstart);
        fs+= packedLongLen(objs, fs);
        fs+= packedIntLen(objs, fs);
        // Position depends on which strings are present, so the flags are consulted for each.
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
            fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0)) {
            // Skip string, if present
            fs+= packedIntLen(objs, fs) + unpackInt(objs, fs);
        }

        // Now the node ref.
        int fo = fs;

        assert fo < end;

        // Current packed size of the reference; compared with the new size to decide the resize.
        int oldlen = packedLongLen(objs, fo);
        
        long d;
        if(r==null)
        {
            d=0;
        }
        else
        {	d = r.getPageAndSlot() - getPageAndSlot();
            assert d != 0: d;	// Quick check for self-reference
            d = getAbsDiff(d);
        }
        // Nearby targets give small differences and short encodings, so the field size changes
        // with the target.
        int len=packedLongLen(d);
        if (len < oldlen) { // Make a smaller object
            shrinkObject(objs, slot, fo, oldlen-len);
        } else if (len > oldlen) { // Make larger object
            // enlarge
            if( enlarge(objs, slot, fo, len-oldlen) )
            {
                // Offset of the reference within the record, reapplied once the moved record is
                // found.
                int tmpNewOffset = fo - stringfstart;
                oldpage = getPage();
                objs = oldpage.getDataReadWrite();
                slot = getSlot();
                os = getOffset(objs, slot);
                stringfstart = Page.readUnsignedShort(objs, os);
                end = Page.readUnsignedShort(objs, os-2);   // pointer to end

                if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                byte ind = objs[stringfstart];
                if( ind <= -127 )
                {
                    long refps;
                    if( ind==-128 )
                    {
                        // backward ref
                        long offs = unpackLong(objs, stringfstart+1);
                        offs = getRelDiff(offs);
                        refps = getPageAndSlot() + offs;
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    oldpage = getPageFromPS(refps);
                    objs = oldpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(objs, 27): slot;
                    os = getOffset(objs, slot);
                    stringfstart = Page.readUnsignedShort(objs, os);
                    end = Page.readUnsignedShort(objs, os-2);   // pointer to end
                    assert end > stringfstart;
                }
                fo = stringfstart + tmpNewOffset;
            }
        }
        // The reference is packed only after its space has the new size.
        packLong(objs, fo, d);
    }

	

    @Override
    protected void setReference(DomLibrary r) {
        checkWriteAuthority();
        // Write authority is checked before the reference changes.
        writeNodeRef(r);
    }

    
    @Override
    public void setReferenceUnchecked(DomLibrary d) {
        // Unchecked write of the first node reference.
        writeNodeRef(d);	  
    }

 
    /**
     * Reads the second node reference, found by stepping over the first; 0 reads as null.
     */
    private DomLibrary readSecondNodeRef() {
        checkInterrupt();
        
        Page oldpage = getPage();
        byte [] objs = oldpage.getDataReadOnly();
        int slot = getSlot();
        int os = getOffset(objs,slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator = objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }

        // Skip the fields before the description
	  
        int fs = stringfstart;
        fs += getDataOffset(objs,stringfstart);
        fs += packedLongLen(objs, fs);
        fs += packedIntLen(objs, fs);
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
            fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0)) {
            // Skip string, if present
            fs+= packedIntLen(objs, fs) + unpackInt(objs, fs);
        }

        // Skip the first node ref.
        fs+=packedLongLen(objs,fs);
        assert fs < end;
        long d = unpackLong(objs, fs);
        if(d==0)
        {
            return null;
        }
        else
        {
            d = getRelDiff(d);
        }
        long id = getPageAndSlot() + d;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibrary.newDomLibrary(idpage, idslot);
    }

    private DomLibrary readSecondNodeRefChecked() {
        // Checked read of the second node reference.
        checkReadAuthority();
        return readSecondNodeRef();
    }

    
    @Override
    protected DomLibrary peekSecondNodeRef() {
        // Unchecked read of the second node reference.
        return readSecondNodeRef();
    }

    //set second reference to some other node.

    private void writeSecondNodeRef(DomLibrary r) {
        // Writes the second node reference, the long after the first, with the same difference
        // encoding and resize handling as writeNodeRef.
        Page oldpage = getPage();
        byte [] objs = oldpage.getDataReadWrite();
        int slot = getSlot();
        int os = getOffset(objs,slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator = objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }

	  
        // Skip the fields before the description
	  
        int fs = stringfstart;
        fs += getDataOffset(objs,stringfstart);
        fs += packedLongLen(objs, fs);
        fs += packedIntLen(objs, fs);
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
            fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0)) {
            // Skip string, if present
            fs+= packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        
        // Now the first node ref. Skip that too
        fs+=packedLongLen(objs,fs);
        
        // and finally the second node ref.
        int fo= fs;
        assert fo < end;

        // The old packed size is read at fo before any change so the resize amount is known.
        int oldlen = packedLongLen(objs, fo);
        
        long d;
        if(r==null)
        {
            d=0;
        }
        else
        {	d = r.getPageAndSlot() - getPageAndSlot();
            // A difference of 0 is reserved for "no reference", so r must not be this node.
            assert d != 0: d;	// Quick check for self-reference
            d = getAbsDiff(d);
        }
        int len=packedLongLen(d);
        if (len < oldlen) { // Make a smaller object
            shrinkObject(objs, slot, fo, oldlen-len);
        } else if (len > oldlen) { // Make larger object
            // enlarge
            if( enlarge(objs, slot, fo, len-oldlen) )
            {
                // Offset relative to the record start, reapplied after relocation.
                int tmpNewOffset = fo - stringfstart;
                oldpage = getPage();
                objs = oldpage.getDataReadWrite();
                slot = getSlot();
                os = getOffset(objs, slot);
                stringfstart = Page.readUnsignedShort(objs, os);
                end = Page.readUnsignedShort(objs, os-2);   // pointer to end

                if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                byte ind = objs[stringfstart];
                if( ind <= -127 )
                {
                    long refps;
                    if( ind==-128 )
                    {
                        // backward ref
                        long offs = unpackLong(objs, stringfstart+1);
                        offs = getRelDiff(offs);
                        refps = getPageAndSlot() + offs;
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }
                    oldpage = getPageFromPS(refps);
                    objs = oldpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(objs, 27): slot;
                    os = getOffset(objs, slot);
                    stringfstart = Page.readUnsignedShort(objs, os);
                    end = Page.readUnsignedShort(objs, os-2);   // pointer to end
                    assert end > stringfstart;
                }
                fo = stringfstart + tmpNewOffset;
            }
        }
        packLong(objs, fo, d);
    }

	


    // Set second reference after the write authority check.
    @Override
    public void setSecondReference(DomLibrary d) {
        // Write authority is checked first.
        checkWriteAuthority();
        writeSecondNodeRef(d);
    }

    
    private void setSecondReferenceUnchecked(DomLibrary d) {
        // Unchecked write of the second node reference.
        writeSecondNodeRef(d);	  
    }

  
    /**
     * Reads the third node reference, after the first two; the target is loaded as a
     * LibraryContextNode, and 0 reads as null.
     */
    private LibraryContextNode readThirdNodeRef() {
        checkInterrupt();
        
        Page oldpage = getPage();
        byte[] objs = oldpage.getDataReadOnly();
        int slot = getSlot();
        int os = getOffset(objs,slot);
        int stringfstart = Page.readUnsignedShort(objs, os);
        int end = Page.readUnsignedShort(objs, os-2);   // pointer to end

        if( end <= stringfstart ) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        byte indicator = objs[stringfstart];
        if( indicator <= -127 )
        {
            long refps ;
            if( indicator==-128 )
            {
                // backward ref
                long offs = unpackLong(objs, stringfstart+1);
                offs = getRelDiff(offs);
                refps = getPageAndSlot() + offs;
            }
            else
            {
                refps = getForwardedOid();
            }
            oldpage = getPageFromPS(refps);
            objs = oldpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(objs, 27): slot;
            os = getOffset(objs, slot);
            stringfstart = Page.readUnsignedShort(objs, os);
            end = Page.readUnsignedShort(objs, os-2);   // pointer to end
            assert end > stringfstart;
        }

        // Skip the fields before the description
	  
        int fs = stringfstart;
        fs += getDataOffset(objs,stringfstart);
        fs += packedLongLen(objs, fs);
        fs += packedIntLen(objs, fs);
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x40) != 0)) {
            fs += packedIntLen(objs, fs) + unpackInt(objs, fs);
        }
        if (!(isNullField(objs, stringfstart) || (objs[stringfstart+getFlagsOffset(objs, stringfstart)]&0x20) != 0)) {
            // Skip string, if present
            fs+= packedIntLen(objs, fs) + unpackInt(objs, fs);
        }

        // Skip the first and second node refs.
        fs+=packedLongLen(objs,fs);
        fs+=packedLongLen(objs,fs);
        assert fs < end;
        long d = unpackLong(objs, fs);
        if(d==0)
        {
            return null;
        }
        else
        {
            d = getRelDiff(d);
        }
        long id = getPageAndSlot() + d;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryContextNode.load(idpage,idslot);
    }

    @Override
    public LibraryContextNode getThirdNodeRef() {
        // Read authority is checked first.
        checkReadAuthority();
        return readThirdNodeRef();
    }

    
    @Override
    protected LibraryContextNode peekThirdNodeRef() {
        // Unchecked read of the third node reference.
        return readThirdNodeRef();	  
    }

    

    /**
     * Last deserialization step of a node: it applies the object decoded just before it through
     * updateReference. It then reads the value string when flag 0x80 is clear, runs
     * post-processing and owner fields, and pops the owner.
     */
    private class DeserializeFinisher extends com.minetra.core.DeserializeStep {
        /**
         * Object decoded by the step above this one, or null when none was streamed.
         */
        private final PageSlotText owner;
        private final byte[] flags;
        private final int[] bytePos;

        DeserializeFinisher(PageSlotText owner, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep next) {
            super(next);
            this.owner = owner;
            this.flags = flags;
            this.bytePos = bytePos;
        }
        
        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep next) throws IOException {
            if (owner != null) {
                updateReference(owner);
            }

            // Flag 0x80 clear means a value string follows in the stream; it is stored with
            // setInternalName.
            if ((flags[bytePos[1]]&0x80) == 0) {
                // read the string field
                String m_description = deserializer.readString();
                setInternalName(m_description);
                
            }
            
            // Post-processing and owner fields follow the value, the order SerializeFrame writes
            // them.
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);

            // Pops the owner pushed in deserializeFields, closing this node's fields.
            deserializer.popOwner();
            
            return next;
        }
    }

    /**
     * Applies the version reference decoded before it, then reads the type byte of the primary
     * reference when flag 0x02 is clear, handing on to CbRefReader.
     */
    private class ChildDeserializeStep extends com.minetra.core.DeserializeStep {
        private final VersionNode owner;
        private final byte[] flags;
        private final int[] bytePos;

        ChildDeserializeStep(VersionNode owner, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep next) {
            super(next);
            this.owner = owner;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep next) throws IOException {
            if (owner != null) {
                // The version reference is written straight into the record before later fields
                // arrive.
                writeRefSlot(owner);
            }

            // Bit 0x02 clear: a type byte follows, and -128 still means no object was streamed.
            if ((flags[bytePos[1]]&2) == 0) {
                int byt = deserializer.readByte();
                if (byt == -128) {
                    next = new CbRefReader(null, flags, bytePos, next);
                }
                else {
                    // An empty object of the streamed type is created; ObjectDeserializeStep,
                    // pushed last, runs first and fills it before CbRefReader applies it.
                    PageSlotText message = PageSlotText.create(null, 0, byt);
                    next = new CbRefReader(message, flags, bytePos, next);
                    next = new com.minetra.core.ObjectDeserializeStep(message, next);
                }
            }
            else {
                // No type byte was streamed, so CbRefReader runs with no value.
                next = new CbRefReader(null, flags, bytePos, next);
            }

            return next;
        }
    }

    /**
     * Final serialization frame: streams the value string from freeSlots to the record end, then
     * post-processing and owner fields, mirroring DeserializeFinisher.
     */
    private class SerializeFrame extends com.minetra.core.PageSlotBase {
        SerializeFrame(com.minetra.kernel.Page slotPage, int start, int end, int freeSlots, com.minetra.core.SerialFrame next) {
            super(slotPage, start, end, freeSlots, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame next) throws IOException {
            byte[] a = slotPage.getDataReadOnly();

            // The value has no length prefix; its length is end minus freeSlots.
            if (!(isNullField(a, start) || (a[start+getFlagsOffset(a, start)]&0x80) != 0)) {
                int len = end - freeSlots;
                assert freeSlots <= end; 
                // A zero first byte in a non-empty field marks a separate string's id; the full
                // string is streamed in its place.
                if (a[freeSlots] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = getBigStringId(a, freeSlots);
                    serializeBigString(serializer, getSession(), stringId);
                }
                else {
                    serializer.writeUtf8Bytes(a, freeSlots, len);
                }
                // freeSlots ends at end once the value has been consumed.
                freeSlots += len;
            }

            // Post-processing and owner fields are written after the value so the reader finds
            // them in the same order.
            serializePostProcess(serializer);
            serializeOwnerFields(serializer);

            return next;
        }
    }

    // from the piece SlotBackedNode.3.java
    private class CbRefReader extends DeserializeStep {
        /**
         * Primary reference decoded by the step above, or null.
         */
        private final PageSlotText cbValue;
        /**
         * Shared flag bytes of this node.
         */
        private final byte[] bytes;
        /**
         * Index of the main flag byte at position 1.
         */
        private final int[] bytePos;

        CbRefReader(PageSlotText value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            cbValue = value;
            bytes = flags;
            bytePos = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The primary reference is written into the record before the alternative reference is
            // read.
            if (cbValue != null) {
                SlotBackedNode.this.setPrimaryReferenceRaw(cbValue);
            }
            // Bit 0x01 clear: a type byte for the alternative reference follows.
            if ((bytes[bytePos[1]] & 1) == 0) {
                int type = deserializer.readByte();
                // -128 marks an absent value
                if (type == -128) {
                    stack = new DeserializeFinisher(null, bytes, bytePos, stack);
                } else {
                    // An empty object of the streamed type is filled by ObjectDeserializeStep,
                    // which runs before DeserializeFinisher.
                    PageSlotText value = PageSlotText.createPageSlotTextForSubclass(null, 0, type);
                    stack = new DeserializeFinisher(value, bytes, bytePos, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                // Bit 0x01 set: no type byte was streamed, so DeserializeFinisher runs with no
                // value.
                stack = new DeserializeFinisher(null, bytes, bytePos, stack);
            }
            return stack;
        }
    }

    /**
     * Writes value as a reference at the third node reference position, the one readThirdNodeRef
     * reads: after the string, the description and two references. Null stores 0; a non-null value
     * is stored as an encoded difference from this node.
     */
    private void writeLinkedObject(SlotObject value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a forwarded slot
        if (data[start] <= -127) {
            // -128 stores a relative difference after the marker; -127 defers to
            // getForwardedOid().
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += getHeaderLength(data, start);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        // String and description are skipped only when present, each by prefix plus length.
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        // The first two node references are skipped by their own packed lengths.
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        int fo = fs;
        assert fo < end;
        // Old packed size of the field being replaced.
        int oldlen = packedLongLen(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero difference is reserved for "no reference", so value must not be this node.
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            // the object moved: locate it again
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                        : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // The field is found again at the same distance from the new start.
            fo = start + relative;
        }
        packLong(data, fo, d);
    }

    @Override
    public void setLinkedObject(SlotObject value) {
        // Write authority is checked first.
        checkWriteAuthority();
        writeLinkedObject(value);
    }

    private void setLinkedObjectUnchecked(SlotObject value) {
        // Unchecked write at the same position.
        writeLinkedObject(value);
    }

    @Override
    public NodeRef getNodeRef() {
        // Read authority is checked before the first node reference is read.
        checkReadAuthority();
        return readNodeRef();
    }

    private NodeRef getNodeRefUnchecked() {
        // Unchecked read of the first node reference.
        return readNodeRef();
    }

    @Override
    public void setNodeRef(NodeRef value) {
        // Write authority is checked before the first node reference is written.
        checkWriteAuthority();
        writeNodeRef(value);
    }

    private void setNodeRefUnchecked(NodeRef value) {
        // Unchecked write of the first node reference.
        writeNodeRef(value);
    }

    /**
     * Returns the permissions object stored after the linked map reference, or null when flag 0x04
     * marks it absent.
     */
    private Permissions readPermissions() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a forwarded slot
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Presence is decided by bit 0x04 of the main flag byte.
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
            int fs = start;
            fs += getHeaderLength(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            // The three node references are skipped by their packed lengths.
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            // The linked map reference lies in between only when bit 0x08 is clear.
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
                fs += packedLongLen(data, fs);
            }
            assert fs < end;
            // Presence is signalled by the flag bit rather than by a 0 value, so the stored value
            // is decoded without a zero check.
            long d = unpackLong(data, fs);
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return Permissions.at(idpage, idslot);
        }
        return null;
    }

    private Permissions getPermissionsInternal() {
        // Read authority is checked first.
        checkReadAuthority();
        return readPermissions();
    }

    @Override
    protected Permissions getPermissionsInternalUnprotected() {
        // Unchecked read of the permissions reference.
        return readPermissions();
    }

    /**
     * Writes or removes the permissions reference. Null sets flag 0x04 and removes the stored
     * bytes; otherwise the flag is cleared and the encoded difference is packed, resizing the
     * record as needed.
     */
    private void writePermissions(Permissions value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a forwarded slot
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen and fo stay 0 while the field is absent; fo 0 later means its position must still
        // be computed.
        int oldlen = 0;
        int fo = 0;
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
            int fs = start;
            fs += getHeaderLength(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        } else {
            // When expandFlags() reports true, the slot is resolved again before the flag byte is
            // changed.
            if (expandFlags()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Marks permissions present ahead of inserting their bytes.
            data[start + getFlagsOffset(data, start)] &= ~4;
        }
        // Null sets the absent bit and drops the old bytes, if any; the early return skips the
        // packing below.
        if (value == null) {
            int fs = start;
            fs += getFlagsOffset(data, start);
            data[fs] |= 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // A zero difference would mean this node itself, which the stored form cannot tell apart
        // from nothing.
        assert diff != 0L : diff;
        long d = getAbsDiff(diff);
        // The field was absent, so its position is computed with the same walk readPermissions
        // uses.
        if (fo == 0) {
            int fs = start;
            fs += getHeaderLength(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
        }
        // New packed size; compared with oldlen, which is 0 for a newly added field.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            // the object moved: locate it again
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                        : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(data, fo, d);
    }

    private void setPermissionsInternal(Permissions value) {
        // Write authority is checked first.
        checkWriteAuthority();
        writePermissions(value);
    }

    // from the piece SlotBackedNode.4.java
    @Override
    protected void setPermissionsInternalUnprotected(com.minetra.core.ShortMapEntry s) {
        // Called by PermissionsRefReader during deserialization; no authority check.
        writePermissions(s);
    }

    /**
     * Returns the slot int, or -1 when bit 0x80 of the second flag byte marks it absent.
     */
    private int readSlotInt() {
        checkInterrupt();
        com.minetra.kernel.Page p = getPage();
        byte[] sbuf = p.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(sbuf, slot);
        int ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
        int ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
        // An empty slot range is rejected with code 104.
        if (ne <= ns)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                      + getSlot() + ')');
        if (sbuf[ns] <= -127) {
            long ps = sbuf[ns] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                        : getForwardedOid();
            p = getPageFromPS(ps);
            sbuf = p.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
            offset = getOffset(sbuf, slot);
            ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
            ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
            assert (ne > ns);
        }
        // Presence is read from the second flag byte, at offset 2.
        if (!isSpecialFlag(sbuf, ns) && (sbuf[ns + getTerminatorOffset(sbuf, ns)] & 0x80) == 0) {
            // skip the preceding fields up to the stored int
            int offs = ns;
            offs += getDataOffset(sbuf, ns);
            offs += packedLongLen(sbuf, offs);
            offs += packedIntLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
                offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
            }
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
                offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
            }
            // The three node references are always stepped over; the linked map and permissions
            // references only when their flags are clear.
            offs += packedLongLen(sbuf, offs);
            offs += packedLongLen(sbuf, offs);
            offs += packedLongLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
                offs += packedLongLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
                offs += packedLongLen(sbuf, offs);
            assert (offs < ne);
            return unpackInt(sbuf, offs);
        }
        // -1 is the value returned for an absent field, so a stored -1 cannot be told apart from
        // absence.
        return -1;
    }

    @Override
    public int getSlotInt() {
        // Read authority is checked first.
        checkReadAuthority();
        return readSlotInt();
    }

    @Override
    int getSlotIntUnchecked() {
        // Unchecked read of the slot int.
        return readSlotInt();
    }

    /**
     * Writes ps as the slot int. -1 sets bit 0x80 and removes the stored bytes instead of packing
     * a value; any other value clears the bit and is packed, resizing the record as needed.
     */
    private void writeSlotInt(int ps) {
        com.minetra.kernel.Page p = getPage();
        byte[] sbuf = p.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(sbuf, slot);
        int ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
        int ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
        if (ne <= ns)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                      + getSlot() + ')');
        if (sbuf[ns] <= -127) {
            long ps2 = sbuf[ns] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                        : getForwardedOid();
            p = getPageFromPS(ps2);
            sbuf = p.getDataReadWrite();
            slot = getSlotFromPS(ps2);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
            offset = getOffset(sbuf, slot);
            ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
            ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
            assert (ne > ns);
        }
        // offs and ol stay 0 while the field is absent; offs 0 later means its position must still
        // be computed.
        int offs = 0;
        int ol = 0;
        if (!isSpecialFlag(sbuf, ns) && (sbuf[ns + getTerminatorOffset(sbuf, ns)] & 0x80) == 0) {
            offs = ns;
            offs += getDataOffset(sbuf, ns);
            offs += packedLongLen(sbuf, offs);
            offs += packedIntLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
                offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
            }
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
                offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
            }
            offs += packedLongLen(sbuf, offs);
            offs += packedLongLen(sbuf, offs);
            offs += packedLongLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
                offs += packedLongLen(sbuf, offs);
            if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
                offs += packedLongLen(sbuf, offs);
            assert (offs < ne);
            // Old packed size of the stored int.
            ol = packedIntLen(sbuf, offs);
        } else {
            // When isLocked() reports true, the slot is resolved again before the flag byte is
            // changed.
            if (isLocked()) {
                p = getPage();
                sbuf = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(sbuf, slot);
                ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
                ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
                if (ne <= ns)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                              + getSlot() + ')');
                if (sbuf[ns] <= -127) {
                    long ps2 = sbuf[ns] == -128
                                ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                                : getForwardedOid();
                    p = getPageFromPS(ps2);
                    sbuf = p.getDataReadWrite();
                    slot = getSlotFromPS(ps2);
                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
                    offset = getOffset(sbuf, slot);
                    ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
                    ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
                    assert (ne > ns);
                }
            }
            // Marks the int present ahead of inserting its bytes.
            sbuf[ns + getTerminatorOffset(sbuf, ns)] &= ~0x80;
        }
        // -1 restores the absent bit and drops the old bytes, if any.
        if (ps == -1) {
            sbuf[ns + getTerminatorOffset(sbuf, ns)] |= 0x80;
            if (ol != 0)
                shrinkObject(sbuf, slot, offs, ol);
        } else {
            // Field was absent, so its position is computed now.
            if (offs == 0) {
                offs = ns;
                offs += getDataOffset(sbuf, ns);
                offs += packedLongLen(sbuf, offs);
                offs += packedIntLen(sbuf, offs);
                if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
                    offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
                }
                if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
                    offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
                }
                offs += packedLongLen(sbuf, offs);
                offs += packedLongLen(sbuf, offs);
                offs += packedLongLen(sbuf, offs);
                if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
                    offs += packedLongLen(sbuf, offs);
                if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
                    offs += packedLongLen(sbuf, offs);
            }
            // New packed size; e.g. if the old value packed into 1 byte and the new one into 2,
            // enlarge is asked for 1 byte.
            int il = packedIntLen(ps);
            byte[] buf = sbuf;
            if (il < ol)
                shrinkObject(buf, slot, offs, ol - il);
            else if (il > ol)
                if (enlarge(buf, slot, offs, il - ol)) {
                    // Offset relative to the record start, reapplied after relocation.
                    int diff = offs - ns;
                    p = getPage();
                    buf = p.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(buf, slot);
                    ns = com.minetra.kernel.Page.readUnsignedShort(buf, offset);
                    ne = com.minetra.kernel.Page.readUnsignedShort(buf, offset - 2);
                    if (ne <= ns)
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                                  + getSlot() + ')');
                    if (buf[ns] <= -127) {
                        long ps2 = buf[ns] == -128
                                    ? getPageAndSlot() + getRelDiff(unpackLong(buf, ns + 1))
                                    : getForwardedOid();
                        p = getPageFromPS(ps2);
                        buf = p.getDataReadWrite();
                        slot = getSlotFromPS(ps2);
                        assert (slot < com.minetra.kernel.Page.readUnsignedShort(buf, 27)) : slot;
                        offset = getOffset(buf, slot);
                        ns = com.minetra.kernel.Page.readUnsignedShort(buf, offset);
                        ne = com.minetra.kernel.Page.readUnsignedShort(buf, offset - 2);
                        assert (ne > ns);
                    }
                    offs = ns + diff;
                }
            // Writes into buf, which points at the relocated record when enlarge moved it.
            packInt(buf, offs, ps);
        }
    }

    @Override
    public void setSlotInt(int i) {
        // Write authority is checked first.
        checkWriteAuthority();
        writeSlotInt(i);
    }

    @Override
    void setSlotIntUnchecked(int i) {
        // Unchecked write of the slot int.
        writeSlotInt(i);
    }

    /**
     * Reads the name base reference, the first packed long after the slot int; 0 reads as null.
     */
    private com.minetra.dom.namebase.Namebase readReference() {
        checkInterrupt();
        com.minetra.kernel.Page p = getPage();
        byte[] sbuf = p.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(sbuf, slot);
        int ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
        int ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
        if (ne <= ns)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                      + getSlot() + ')');
        if (sbuf[ns] <= -127) {
            long ps = sbuf[ns] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                        : getForwardedOid();
            p = getPageFromPS(ps);
            sbuf = p.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
            offset = getOffset(sbuf, slot);
            ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
            ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
            assert (ne > ns);
        }
        int offs = ns;
        offs += getDataOffset(sbuf, ns);
        offs += packedLongLen(sbuf, offs);
        offs += packedIntLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
            offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
            offs += packedLongLen(sbuf, offs);
        // The slot int is skipped only when present, by its packed length.
        if (!isSpecialFlag(sbuf, ns) && (sbuf[ns + getTerminatorOffset(sbuf, ns)] & 0x80) == 0)
            offs += packedIntLen(sbuf, offs);
        assert (offs < ne);
        long n = unpackLong(sbuf, offs);
        if (n == 0)
            return null;
        // The stored value is decoded to a signed difference and added to this node's
        // page-and-slot.
        long ps = getPageAndSlot() + getRelDiff(n);
        p = getPageFromPS(ps);
        int s = getSlotFromPS(ps);
        return com.minetra.dom.namebase.Namebase.newNamebase(p, s);
    }

    private com.minetra.dom.namebase.Namebase readReferenceChecked() {
        // Checked read of the name base reference.
        checkReadAuthority();
        return readReference();
    }

    @Override
    protected com.minetra.dom.namebase.Namebase getNameBaseUnchecked() {
        // Unchecked read of the name base reference.
        return readReference();
    }

    /**
     * Writes the name base reference at the position readReference reads; null stores 0, anything
     * else the encoded difference, with the usual resize and relocation handling.
     */
    private void writeReference(com.minetra.dom.namebase.Namebase n) {
        com.minetra.kernel.Page p = getPage();
        byte[] sbuf = p.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(sbuf, slot);
        int ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
        int ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
        if (ne <= ns)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                      + getSlot() + ')');
        if (sbuf[ns] <= -127) {
            long ps = sbuf[ns] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                        : getForwardedOid();
            p = getPageFromPS(ps);
            sbuf = p.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
            offset = getOffset(sbuf, slot);
            ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
            ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
            assert (ne > ns);
        }
        int offs = ns;
        offs += getDataOffset(sbuf, ns);
        offs += packedLongLen(sbuf, offs);
        offs += packedIntLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
            offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
            offs += packedLongLen(sbuf, offs);
        if (!isSpecialFlag(sbuf, ns) && (sbuf[ns + getTerminatorOffset(sbuf, ns)] & 0x80) == 0)
            offs += packedIntLen(sbuf, offs);
        assert (offs < ne);
        // Old packed size of the reference at offs.
        int ol = packedLongLen(sbuf, offs);
        long ps;
        if (n == null)
            ps = 0;
        else {
            long diff = n.getPageAndSlot() - getPageAndSlot();
            // A difference of 0 is reserved for "no reference", so n must not be this node.
            assert (diff != 0) : diff;
            ps = getAbsDiff(diff);
        }
        int nl = packedLongLen(ps);
        byte[] buf = sbuf;
        if (nl < ol)
            shrinkObject(buf, slot, offs, ol - nl);
        else if (nl > ol)
            if (enlarge(buf, slot, offs, nl - ol)) {
                // Offset relative to the record start, reapplied after relocation.
                int diff = offs - ns;
                p = getPage();
                buf = p.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(buf, slot);
                ns = com.minetra.kernel.Page.readUnsignedShort(buf, offset);
                ne = com.minetra.kernel.Page.readUnsignedShort(buf, offset - 2);
                if (ne <= ns)
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                              + getSlot() + ')');
                if (buf[ns] <= -127) {
                    long ps2 = buf[ns] == -128
                                ? getPageAndSlot() + getRelDiff(unpackLong(buf, ns + 1))
                                : getForwardedOid();
                    p = getPageFromPS(ps2);
                    buf = p.getDataReadWrite();
                    slot = getSlotFromPS(ps2);
                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(buf, 27)) : slot;
                    offset = getOffset(buf, slot);
                    ns = com.minetra.kernel.Page.readUnsignedShort(buf, offset);
                    ne = com.minetra.kernel.Page.readUnsignedShort(buf, offset - 2);
                    assert (ne > ns);
                }
                offs = ns + diff;
            }
        packLong(buf, offs, ps);
    }

    @Override
    protected void setNameBase(com.minetra.dom.namebase.Namebase nameBase) {
        // Write authority is checked first.
        checkWriteAuthority();
        writeReference(nameBase);
    }

    private void writeReferenceUnchecked(com.minetra.dom.namebase.Namebase nameBase) {
        // Unchecked write of the name base reference.
        writeReference(nameBase);
    }

    /**
     * Reads the DomNode reference, the long right after the name base reference; 0 reads as null.
     */
    private DomNode readAxReference() {
        checkInterrupt();
        com.minetra.kernel.Page p = getPage();
        byte[] sbuf = p.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(sbuf, slot);
        int ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
        int ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
        if (ne <= ns)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", "
                                                      + getSlot() + ')');
        if (sbuf[ns] <= -127) {
            long ps = sbuf[ns] == -128
                        ? getPageAndSlot() + getRelDiff(unpackLong(sbuf, ns + 1))
                        : getForwardedOid();
            p = getPageFromPS(ps);
            sbuf = p.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(sbuf, 27)) : slot;
            offset = getOffset(sbuf, slot);
            ns = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset);
            ne = com.minetra.kernel.Page.readUnsignedShort(sbuf, offset - 2);
            assert (ne > ns);
        }
        int offs = ns;
        offs += getDataOffset(sbuf, ns);
        offs += packedLongLen(sbuf, offs);
        offs += packedIntLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x40) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 0x20) == 0) {
            offs += packedIntLen(sbuf, offs) + unpackInt(sbuf, offs);
        }
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 8) == 0)
            offs += packedLongLen(sbuf, offs);
        if (!isNullField(sbuf, ns) && (sbuf[ns + getFlagsOffset(sbuf, ns)] & 4) == 0)
            offs += packedLongLen(sbuf, offs);
        if (!isSpecialFlag(sbuf, ns) && (sbuf[ns + getTerminatorOffset(sbuf, ns)] & 0x80) == 0)
            offs += packedIntLen(sbuf, offs);
        offs += packedLongLen(sbuf, offs); // skip the name base reference
        assert (offs < ne);
        // Decoded the same way as the other references: 0 means none, anything else a difference
        // from this node.
        long n = unpackLong(sbuf, offs);
        if (n == 0)
            return null;
        long ps = getPageAndSlot() + getRelDiff(n);
        p = getPageFromPS(ps);
        int s = getSlotFromPS(ps);
        return DomNode.forPageSlot(p, s);
    }

    @Override
    protected DomNode getDomNode() {
        // Read authority is checked first.
        checkReadAuthority();
        return readAxReference();
    }

    private DomNode readAxReferenceUnchecked() {
        // Unchecked read of the DomNode reference.
        return readAxReference();
    }

    // from the piece SlotBackedNode.5.java
    private void packRef(DomNode newRef) {
        // Writes the DomNode reference at the position readAxReference reads, the long after the
        // name base reference; null stores 0.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the slot may be forwarded to another page
        if (bytes[start] <= -127) {
            final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(ps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        // skip the fields stored in front of this reference
        int pos = start;
        pos += getDataOffset(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);

        // The string and description are skipped by their prefix value plus the prefix's own
        // length.
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x40) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x20) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 4) == 0) {
            pos += packedLongLen(bytes, pos);
        }

        if (!isSpecialFlag(bytes, start) && (bytes[start + getTerminatorOffset(bytes, start)] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos);
        }

        // Skips the name base reference; pos now points at the field being written.
        pos += packedLongLen(bytes, pos);

        final int thisRef = pos;
        assert thisRef < end;
        // Old packed size; compared with the new one to decide the resize.
        final int oldRefLen = packedLongLen(bytes, thisRef);
        final long newDiff;
        if (newRef == null) {
            newDiff = 0;
        } else {
            final long diff = newRef.getPageAndSlot() - getPageAndSlot();
            // A difference of 0 is reserved for "no reference", so newRef must not be this node.
            assert diff != 0 : diff;
            newDiff = getAbsDiff(diff);
        }
        final int newRefLen = packedLongLen(newDiff);
        if (newRefLen < oldRefLen) {
            shrinkObject(bytes, slot, thisRef, oldRefLen - newRefLen);
        } else if (newRefLen > oldRefLen) { // area is about to become bigger...
            // true means the record moved, so the offset is re-based on the new start.
            final boolean repackNeeded = enlarge(bytes, slot, thisRef, (newRefLen - oldRefLen));
            if (repackNeeded) {
                final int delta = thisRef - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {
                    final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
                    slotpage = getPageFromPS(ps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                pos = start + delta;
            }
        }
        // Packs at pos, which was moved to the relocated record when enlarge reported a move.
        packLong(bytes, pos, newDiff);
    }

    @Override
    protected void setRef(DomNode newRef) {
        // Write authority is checked first.
        checkWriteAuthority();
        packRef(newRef);
    }

    private void setRefUnchecked(DomNode unread) {
        // Unchecked write of the same field.
        packRef(unread);
	}

    /**
     * Reads the reference two longs past the slot int, right after the DomNode reference; 0 reads
     * as null.
     */
    private DomNode unpackRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the slot may be forwarded to another page
        if (bytes[start] <= -127) {
            final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(ps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // skip the fields stored in front of this reference
        int pos = start;
        pos += getDataOffset(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);

        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x40) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x20) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }

        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 4) == 0) {
            pos += packedLongLen(bytes, pos);
        }

        if (!isSpecialFlag(bytes, start) && (bytes[start + getTerminatorOffset(bytes, start)] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos);
        }
        // Skips the name base reference and then the DomNode reference.
        pos += packedLongLen(bytes, pos);

        pos += packedLongLen(bytes, pos);
        assert pos < end;

        final long packedRef = unpackLong(bytes, pos);
        if (packedRef == 0) return null;

        // The stored value is turned back into a signed difference and added to this node's
        // page-and-slot.
        final long diff = getRelDiff(packedRef);
        final long ps = getPageAndSlot() + diff;
        slotpage = getPageFromPS(ps);
        slot = getSlotFromPS(ps);
        return DomNode.newDomNode(slotpage, slot);
    }

    @Override
    protected DomNode getRef2() {
        // Read authority is checked first.
        checkReadAuthority();
        return unpackRef();
    }

    private DomNode getRefUnchecked2() {
        // Unchecked read of the same field.
        return unpackRef();
    }

    /**
     * Writes the field unpackRef reads, two longs past the slot int; null stores 0, anything else
     * the encoded difference.
     */
    private void packLink(DomNode newRef) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the slot may be forwarded to another page
        if (bytes[start] <= -127) {
            final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(ps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        // skip the fields stored in front of this link
        int pos = start;
        pos += getDataOffset(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);

        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x40) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x20) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 4) == 0) {
            pos += packedLongLen(bytes, pos);
        }

        if (!isSpecialFlag(bytes, start) && (bytes[start + getTerminatorOffset(bytes, start)] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos);
        }

        // Skips the name base and DomNode references to reach this link.
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        final int thisLink = pos;
        assert thisLink < end;

        // Old packed size of the link.
        final int oldLinkLen = packedLongLen(bytes, thisLink);
        final long newDiff;
        if (newRef == null) {
            newDiff = 0;
        } else {
            final long diff = newRef.getPageAndSlot() - getPageAndSlot();
            // The target may not be this node, since 0 stands for "no link".
            assert diff != 0 : diff;
            newDiff = getAbsDiff(diff);
        }
        final int newLinkLen = packedLongLen(newDiff);
        if (newLinkLen < oldLinkLen) {
            shrinkObject(bytes, slot, thisLink, oldLinkLen - newLinkLen);
        } else if (newLinkLen > oldLinkLen) { // area is about to become bigger...
            // true means the record moved, so the link's offset is re-based on the new start.
            final boolean repackNeeded = enlarge(bytes, slot, thisLink, (newLinkLen - oldLinkLen));
            if (repackNeeded) {
                final int delta = thisLink - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {
                    final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
                    slotpage = getPageFromPS(ps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                pos = start + delta;
            }
        }
        packLong(bytes, pos, newDiff);
    }

    @Override
    protected void setLink(DomNode newLink) {
        // Write authority is checked first.
        checkWriteAuthority();
        packLink(newLink);
    }

    private void setLinkUnchecked(DomNode newLink) {
        // Unchecked write of the link.
        packLink(newLink);
	}

    /**
     * Reads the index leaf reference, three longs past the slot int; 0 reads as null.
     */
    private IndexLeafNode readIndexRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the slot may be forwarded to another page
        if (bytes[start] <= -127) {
            final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(ps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // skip the fields stored in front of the index reference
        int pos = start;
        pos += getDataOffset(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);

        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x40) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x20) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }

        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 4) == 0) {
            pos += packedLongLen(bytes, pos);
        }

        if (!isSpecialFlag(bytes, start) && (bytes[start + getTerminatorOffset(bytes, start)] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos);
        }

        // Skips the name base reference, the DomNode reference and the link.
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);

        assert pos < end;

        final long packedRef = unpackLong(bytes, pos);
        if (packedRef == 0) return null;

        final long diff = getRelDiff(packedRef);
        final long ps = getPageAndSlot() + diff;
        slotpage = getPageFromPS(ps);
        slot = getSlotFromPS(ps);
        // The index leaf is looked up at the decoded page and slot.
        return IndexLeafNode.getFromPage(slotpage, slot);
    }

    @Override
    public IndexLeafNode getIndexRef() {
        // Read authority is checked first.
        checkReadAuthority();
        return readIndexRef();
    }

    private IndexLeafNode getIndexRefUnchecked() {
        // Unchecked read; also used by addAllReferences.
        return readIndexRef();
    }

    /**
     * Writes the index leaf reference at the position readIndexRef reads; null stores 0.
     */
    private void packIndexRef(IndexLeafNode newRef) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the slot may be forwarded to another page
        if (bytes[start] <= -127) {
            final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(ps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        // skip the fields stored in front of the index reference
        int pos = start;
        pos += getDataOffset(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);

        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x40) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 0x20) == 0) {
            int len = unpackInt(bytes, pos);
            pos += packedIntLen(bytes, pos);
            pos += len;
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if (!isNullField(bytes, start) && (bytes[start + getFlagsOffset(bytes, start)] & 4) == 0) {
            pos += packedLongLen(bytes, pos);
        }

        if (!isSpecialFlag(bytes, start) && (bytes[start + getTerminatorOffset(bytes, start)] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos);
        }

        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        final int thisIndexRef = pos;
        assert thisIndexRef < end;

        // Old packed size of the index reference.
        final int oldIndexRefLen = packedLongLen(bytes, thisIndexRef);
        final long newDiff;
        if (newRef == null) {
            newDiff = 0;
        } else {
            final long diff = newRef.getPageAndSlot() - getPageAndSlot();
            // The target may not be this node, since 0 stands for "none".
            assert diff != 0 : diff;
            newDiff = getAbsDiff(diff);
        }
        final int newIndexRefLen = packedLongLen(newDiff);
        if (newIndexRefLen < oldIndexRefLen) {
            shrinkObject(bytes, slot, thisIndexRef, oldIndexRefLen - newIndexRefLen);
        } else if (newIndexRefLen > oldIndexRefLen) { // area is about to become bigger...
            // true means the record moved, so the offset is re-based on the new start.
            final boolean repackNeeded = enlarge(bytes, slot, thisIndexRef, (newIndexRefLen - oldIndexRefLen));
            if (repackNeeded) {
                final int delta = thisIndexRef - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (bytes[start] <= -127) {
                    final long ps = bytes[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start+1))) : getForwardedOid();
                    slotpage = getPageFromPS(ps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                pos = start + delta;
            }
        }
        packLong(bytes, pos, newDiff);
    }

    @Override
    public void setIndexRef(IndexLeafNode newRef) {
        // Write authority is checked first.
        checkWriteAuthority();
        packIndexRef(newRef);
    }

    private void setIndexRefUnchecked(IndexLeafNode newRef) {
        // Used by IndexRefReader during deserialization.
        packIndexRef(newRef);
	}

    // from the piece SlotBackedNode.6.java
    private com.minetra.kernel.DatabaseImpl loadReference() {
        // Reads the database reference, four longs past the slot int; 0 reads as null. Presence
        // tests here go through flagsAbsent, secondFlagsAbsent and getSecondFlagsOffset.
        checkInterrupt();
        com.minetra.kernel.Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // -128 stores a relative difference after the marker; -127 defers to getForwardedOid().
        if (data[start] <= -127) {// forwarding?
            long newPageAndSlot;
            if (data[start] == -128) {
                newPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                newPageAndSlot = getForwardedOid();
            }
            slotPage = getPageFromPS(newPageAndSlot);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(newPageAndSlot);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += getDataOffset(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        // The slot int is skipped only when bit 0x80 of the second flag byte is clear.
        if (!secondFlagsAbsent(data, start) && (data[start + getSecondFlagsOffset(data, start)] & 0x80) == 0) {
            pos += packedIntLen(data, pos);
        }
        // Skips the name base, DomNode, link and index references.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert (pos < end);
        long val = unpackLong(data, pos);
        if (val == 0) {
            return null;
        }

        long diff;
        // Decoded difference added to this node's page-and-slot gives the target.
        diff = getRelDiff(val);
        final long newPageAndSlot = getPageAndSlot() + diff;
        final com.minetra.kernel.Page newpage = getPageFromPS(newPageAndSlot);
        final int newSlot = getSlotFromPS(newPageAndSlot);
        return com.minetra.kernel.DatabaseImpl.fromPageSlot(newpage, newSlot);
    }

    @Override
    com.minetra.kernel.DatabaseImpl readReference2() {
        // Read authority is checked first.
        checkReadAuthority();
        return loadReference();
    }

    @Override
    protected com.minetra.kernel.DatabaseImpl peekReference() {
        // Unchecked read; also used by addAllReferences.
        return loadReference();
    }

    @Override
    protected void storeReference(com.minetra.kernel.DatabaseImpl ref) {
        writeReference(ref);
    }

    /**
     * Reads the plain long five past the slot int; unlike the references it is returned as stored,
     * with no zero check and no difference decoding.
     */
    private long loadLongValue() {
        checkInterrupt();
        com.minetra.kernel.Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {// forwarding?
            long newPageAndSlot;
            if (data[start] == -128) {
                newPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                newPageAndSlot = getForwardedOid();
            }
            slotPage = getPageFromPS(newPageAndSlot);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(newPageAndSlot);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += getDataOffset(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!secondFlagsAbsent(data, start) && (data[start + getSecondFlagsOffset(data, start)] & 0x80) == 0) {
            pos += packedIntLen(data, pos);
        }
        // Skips the name base, DomNode, link, index and database references.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert (pos < end);
        return unpackLong(data, pos);
    }

    @Override
    public long readLongValue() {
        // Read authority is checked first.
        checkReadAuthority();
        return loadLongValue();
    }

    private long peekLongValue() {
        // Unchecked read of the plain long.
        return loadLongValue();
    }

    /**
     * Writes the plain long in place; its packed size may change, so the record is shrunk or
     * enlarged and located again if it moved.
     */
    private void writeLongValue(final long longValue) {
        com.minetra.kernel.Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {// forwarding?
            long newPageAndSlot;
            if (data[start] == -128) {
                newPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                newPageAndSlot = getForwardedOid();
            }
            slotPage = getPageFromPS(newPageAndSlot);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(newPageAndSlot);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += getDataOffset(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!secondFlagsAbsent(data, start) && (data[start + getSecondFlagsOffset(data, start)] & 0x80) == 0) {
            pos += packedIntLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        int nodeLongOffset = pos;
        assert (nodeLongOffset < end);
        // Old and new packed sizes decide the resize; equal sizes overwrite in place.
        final int oldlen = packedLongLen(data, nodeLongOffset);
        final int len = packedLongLen(longValue);
        if (len < oldlen) {
            shrinkObject(data, slot, nodeLongOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, nodeLongOffset, len - oldlen)) {
                // the object may have moved; locate it again
                int relative = nodeLongOffset - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {// forwarding?
                    long newPageAndSlot;
                    if (data[start] == -128) {
                        newPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        newPageAndSlot = getForwardedOid();
                    }
                    slotPage = getPageFromPS(newPageAndSlot);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(newPageAndSlot);
                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                nodeLongOffset = start + relative;
            }
        }
        // Packs at the possibly relocated offset.
        packLong(data, nodeLongOffset, longValue);
    }

    @Override
    public void setLongValue(long longValue) {
        // Write authority is checked first.
        checkWriteAuthority();
        writeLongValue(longValue);
    }

    @Override
    public void storeLongValue(final long longValue) {
        // Unchecked write; used by IndexRefReader during deserialization.
        writeLongValue(longValue);
    }

    /**
     * Reads the DomCatalog reference, the seventh long after the slot int; 0 reads as null.
     */
    private DomCatalog loadNode() {
        checkInterrupt();
        com.minetra.kernel.Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {// forwarding?
            long newPageAndSlot;
            if (data[start] == -128) {
                newPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                newPageAndSlot = getForwardedOid();
            }
            slotPage = getPageFromPS(newPageAndSlot);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(newPageAndSlot);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += getDataOffset(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!secondFlagsAbsent(data, start) && (data[start + getSecondFlagsOffset(data, start)] & 0x80) == 0) {
            pos += packedIntLen(data, pos);
        }
        // Skips the six longs before it: name base, DomNode, link, index, database and the plain
        // long.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert (pos < end);
        long val;
        val = unpackLong(data, pos);
        if (val == 0) {
            return null;
        }
        long diff;
        diff = getRelDiff(val);
        final long newPageAndSlot = getPageAndSlot() + diff;
        final com.minetra.kernel.Page newpage = getPageFromPS(newPageAndSlot);
        final int newSlot = getSlotFromPS(newPageAndSlot);
        // The catalog node is built for the decoded page and slot.
        return DomCatalog.newDomCatalog(newpage, newSlot);
    }

    @Override
    DomCatalog readNode() {
        // Read authority is checked first.
        checkReadAuthority();
        return loadNode();
    }

    private DomCatalog peekNode() {
        // Unchecked read; also used by addAllReferences.
        return loadNode();
    }

    /**
     * Writes the DomCatalog reference at the position loadNode reads; null stores 0, anything else
     * the encoded difference.
     */
    private void writeNode(DomCatalog node) {
        com.minetra.kernel.Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {// forwarding?
            long newPageAndSlot;
            if (data[start] == -128) {
                newPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                newPageAndSlot = getForwardedOid();
            }
            slotPage = getPageFromPS(newPageAndSlot);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(newPageAndSlot);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += getDataOffset(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
            pos += packedLongLen(data, pos);
        }
        if (!secondFlagsAbsent(data, start) && (data[start + getSecondFlagsOffset(data, start)] & 0x80) == 0) {
            pos += packedIntLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        int nodeOffset = pos;
        assert (nodeOffset < end);
        // Old packed size of the reference.
        final int oldlen = packedLongLen(data, nodeOffset);
        final long packedRef;
        if (node == null) {
            packedRef = 0L;
        } else {
            final long longDiff;
            longDiff = node.getPageAndSlot() - getPageAndSlot();
            // The target may not be this node, since 0 stands for "none".
            assert (longDiff != 0) : longDiff;
            packedRef = getAbsDiff(longDiff);
        }
        int len = packedLongLen(packedRef);
        if (len < oldlen) {
            shrinkObject(data, slot, nodeOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, nodeOffset, len - oldlen)) {
                // the object may have moved; locate it again
                int relative = nodeOffset - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {// forwarding?
                    long newPageAndSlot;
                    if (data[start] == -128) {
                        newPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        newPageAndSlot = getForwardedOid();
                    }
                    slotPage = getPageFromPS(newPageAndSlot);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(newPageAndSlot);
                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                nodeOffset = start + relative;
            }
        }
        packLong(data, nodeOffset, packedRef);
    }

    @Override
    void setNode(DomCatalog node) {
        // Write authority is checked first.
        checkWriteAuthority();
        writeNode(node);
    }

    @Override
    protected void storeNode(DomCatalog node) {
        // Unchecked write of the catalog reference.
        writeNode(node);
    }

    // from the piece SlotBackedNode.7.java
  private String readStringSlot()
  {
    // Returns the slot string after the seven longs that follow the slot int, or null when flag
    // 0x10 marks it absent.
    checkInterrupt();
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127)
    {
      // the record was moved; follow it to its current slot
      long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(a, 27) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);
      end = Page.readUnsignedShort(a, offset - 2);
      assert end > start;
    }
    // Presence is decided by bit 0x10 of the main flag byte.
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x10) == 0)
    {
      int fs = start;
      fs += getDataOffset(a, start);
      fs += packedLongLen(a, fs);
      fs += packedIntLen(a, fs);
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x40) == 0)
      {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
      }
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x20) == 0)
      {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
      }
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);

      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 8) == 0)
      {
        fs += packedLongLen(a, fs);
      }
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 4) == 0)
      {
        fs += packedLongLen(a, fs);
      }

      if (!isSpecialFlag(a, start) && (a[start + getTerminatorOffset(a, start)] & 0x80) == 0)
      {
        fs += packedIntLen(a, fs);
      }
      // Seven packed longs lie between the slot int and this string, each skipped by its own
      // length.
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      assert fs < end;
      // Packed-int length prefix, then the text or an 8-byte id.
      int stringlength = unpackInt(a, fs);
      fs += packedIntLen(stringlength);
      int stringend = fs + stringlength;
      assert fs <= end;
      assert stringend <= end;
      // A zero first byte with a non-empty body marks the id of a separately stored string.
      if (a[fs] == 0 && stringend > fs)
      {
        assert stringend - fs == 8;
        long stringId = getBigStringId(a, fs);
        return unpackBigString(getSession(), stringId);
      }
      else
      {
        return Page.decodeString(a, fs, stringend);
      }
    }
    else
    {
      return null;
    }
  }

  @Override
  protected String getString()
  {
    // Read authority is checked first.
    checkReadAuthority();
    return readStringSlot();
  }

  private String getStringUnchecked()
  {
    // Unchecked read of the slot string.
    return readStringSlot();
  }

  /**
   * Writes or removes the slot string with the same scheme as writeString: null sets flag 0x10,
   * strings over a fifth of the page go to separate storage, and a change between the two forms
   * repacks, creates or deletes the separate copy.
   */
  private void writeStringSlot(String aVal)
  {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127)
    {
      // the record was moved; follow it to its current slot
      long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(a, 27) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);
      end = Page.readUnsignedShort(a, offset - 2);
      assert end > start;
    }
    // oldlen and fo stay 0 while the field is absent; fo 0 later means its position must still be
    // computed.
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x10) == 0)
    {
      int fs = start;
      fs += getDataOffset(a, start);
      fs += packedLongLen(a, fs);
      fs += packedIntLen(a, fs);
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x40) == 0)
      {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
      }
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x20) == 0)
      {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
      }
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);

      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 8) == 0)
      {
        fs += packedLongLen(a, fs);
      }
      if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 4) == 0)
      {
        fs += packedLongLen(a, fs);
      }

      if (!isSpecialFlag(a, start) && (a[start + getTerminatorOffset(a, start)] & 0x80) == 0)
      {
        fs += packedIntLen(a, fs);
      }
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fs += packedLongLen(a, fs);
      fo = fs;
      assert fo < end;
      int stringlength = unpackInt(a, fo);
      int stringlengthlength = packedIntLen(stringlength);
      int stringstart = fo + stringlengthlength;
      // oldlen counts prefix plus text, the span to resize or remove.
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;
      // The old value's id is kept so the separate copy can be overwritten or deleted.
      if (a[stringstart] == 0 && stringlength > 0)
      {
        assert stringlength == 8 : stringlength;
        wasBigString = getBigStringId(a, stringstart);
      }
    }
    else
    {

      // The field was absent: when hasPendingValue reports true the slot is resolved again before
      // the flag byte is changed.
      if (hasPendingValue())
      {
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start)
        {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127)
        {

          long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(a, 27) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);
          end = Page.readUnsignedShort(a, offset - 2);
          assert end > start;
        }
      }
      // Marks the string present ahead of inserting its bytes.
      a[start + getFlagsOffset(a, start)] &= ~0x10;
    }
    if (aVal == null)
    {
      // Null restores the absent flag and removes the old bytes, if any.
      a[start + getFlagsOffset(a, start)] |= 0x10;
      if (oldlen != 0)
      {
        shrinkObject(a, slot, fo, oldlen);
      }
    }
    else
    {
      // Field was absent, so its position after the seven longs is computed now.
      if (fo == 0)
      {
        int fs = start;
        fs += getDataOffset(a, start);
        fs += packedLongLen(a, fs);
        fs += packedIntLen(a, fs);
        if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x40) == 0)
        {
          fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x20) == 0)
        {
          fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);

        if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 8) == 0)
        {
          fs += packedLongLen(a, fs);
        }
        if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 4) == 0)
        {
          fs += packedLongLen(a, fs);
        }

        if (!isSpecialFlag(a, start) && (a[start + getTerminatorOffset(a, start)] & 0x80) == 0)
        {
          fs += packedIntLen(a, fs);
        }
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fs += packedLongLen(a, fs);
        fo = fs;
      }
      int len = Page.encodedLength(aVal);
      boolean bigString = false;
      // long strings are stored apart and only their 8-byte id is kept in the slot
      if (len > getPageSize() / 5)
      {
        bigString = true;
        len = 8;
      }
      // The prefix records the text length, or 8 when only an id is kept.
      int stringlength = len;
      int stringlengthlength = packedIntLen(stringlength);
      len += stringlengthlength;
      if (len < oldlen)
      {
        shrinkObject(a, slot, fo, oldlen - len);
      }
      else if (len > oldlen && enlarge(a, slot, fo, len - oldlen))
      {
        // Offset relative to the record start, reapplied after relocation.
        int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start)
        {
          throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127)
        {

          long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert slot < Page.readUnsignedShort(a, 27) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);
          end = Page.readUnsignedShort(a, offset - 2);
          assert end > start;
        }
        fo = start + relative;
      }
      // Prefix first; fo then moves past it to the body.
      packInt(a, fo, stringlength);
      fo += stringlengthlength;
      if (bigString)
      {
        if (wasBigString != 0)
        {
          // An existing separate copy is overwritten, so the id in the record stays valid.
          repackBigString(getSession(), getOwnerId(), wasBigString, aVal);
        }
        else
        {
          // A new separate copy's id is written into a freshly fetched writable buffer.
          long stringId = packBigString(getSession(), getOwnerId(), aVal);
          setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
        }
      }
      else
      {
        if (wasBigString != 0)
        {
          // The old separate copy is deleted before inline text replaces it, and the buffer is
          // fetched again.
          deleteBigString(getSession(), getOwnerId(), wasBigString);
          a = slotpage.getDataReadWrite();
        }
        Page.writeString(a, fo, aVal);
      }
    }
  }

  @Override
  protected void setString(String aVal)
  {
    // Write authority is checked first.
    checkWriteAuthority();
    writeStringSlot(aVal);
  }

  /**
   * Reads the version reference that follows the slot string; the field has no flag bit, and 0
   * reads as null.
   */
  private VersionNode readRefSlot()
  {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127)
    {
      // the record was moved; follow it to its current slot
      long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(a, 27) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);
      end = Page.readUnsignedShort(a, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += getDataOffset(a, start);
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x40) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x20) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);


    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 8) == 0)
    {
      fs += packedLongLen(a, fs);
    }
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 4) == 0)
    {
      fs += packedLongLen(a, fs);
    }

    if (!isSpecialFlag(a, start) && (a[start + getTerminatorOffset(a, start)] & 0x80) == 0)
    {
      fs += packedIntLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    // The slot string is skipped only when present, by prefix plus length.
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x10) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    assert fs < end;
    long d = unpackLong(a, fs);
    if (d == 0)
    {
      return null;
    }
    // The stored value is decoded to a signed difference and added to this node's page-and-slot.
    long diff = getRelDiff(d);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return VersionNode.getInstance(idpage, idslot);
  }

  /**
   * Get the referenced record.
   *
   * @return the referenced record, or null if none is set
   */
  @Override
  VersionNode getRef()
  {
    // Read authority is checked first.
    checkReadAuthority();
    return readRefSlot();
  }

  private VersionNode getRefUnchecked()
  {
    // Unchecked read; also used by addAllReferences.
    return readRefSlot();
  }

  private void writeRefSlot(VersionNode aValue)
  {
    // Writes the version reference; there is no flag bit for it, so null is stored as 0 and the
    // field always keeps at least its packed bytes.
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start)
    {
      throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127)
    {
      // the record was moved; follow it to its current slot
      long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert slot < Page.readUnsignedShort(a, 27) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);
      end = Page.readUnsignedShort(a, offset - 2);
      assert end > start;
    }
    int fs = start;
    fs += getDataOffset(a, start);
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x40) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x20) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);


    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 8) == 0)
    {
      fs += packedLongLen(a, fs);
    }
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 4) == 0)
    {
      fs += packedLongLen(a, fs);
    }

    if (!isSpecialFlag(a, start) && (a[start + getTerminatorOffset(a, start)] & 0x80) == 0)
    {
      fs += packedIntLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    if (!isNullField(a, start) && (a[start + getFlagsOffset(a, start)] & 0x10) == 0)
    {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    int fo = fs;
    assert fo < end;
    // Old packed size of the reference.
    int oldlen = packedLongLen(a, fo);
    long d;
    if (aValue == null)
    {
      d = 0;
    }
    else
    {
      long diff = aValue.getPageAndSlot() - getPageAndSlot();
      // The target may not be this node, since 0 stands for "none".
      assert diff != 0 : diff;
      d = getAbsDiff(diff);
    }
    int len = packedLongLen(d);
    if (len < oldlen)
    {
      shrinkObject(a, slot, fo, oldlen - len);
    }
    else if (len > oldlen && enlarge(a, slot, fo, len - oldlen))
    {
      // Offset relative to the record start, reapplied after relocation.
      int relative = fo - start;
      slotpage = getPage();
      a = slotpage.getDataReadWrite();
      slot = getSlot();
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);
      end = Page.readUnsignedShort(a, offset - 2);
      if (end <= start)
      {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }
      if (a[start] <= -127)
      {

        long refps = (a[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(a, 27) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert end > start;
      }
      fo = start + relative;
    }
    packLong(a, fo, d);
  }

    // from the piece SlotBackedNode.8.java
    private Server2 readPrimaryReference() {
		// Returns the primary reference after the version reference, or null when flag 0x02 marks
		// it absent; a present field is decoded without a zero check.
		checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
			throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        // follow a forwarded record to its actual slot
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getPageAndSlot()
                    + this.getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Presence is decided by bit 0x02 of the main flag byte.
        if (!isNullField(data, start)
                && (data[start + getFlagsOffset(data, start)] & 2) == 0) {
            // skip the fields stored before the primary reference
            int pos = start;
            pos += getDataOffset(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
                
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            if (!isSpecialFlag(data, start)
                    && (data[start + getTerminatorOffset(data, start)] & 0x80) == 0) {
                pos += packedIntLen(data, pos);
            }
            // The seven packed longs between the slot int and the slot string.
            for (int i = 0; i < 7; i++) {
                pos += packedLongLen(data, pos);
            }
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x10) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            // Skips the version reference, which is always stored.
            pos += packedLongLen(data, pos);
            
            assert pos < end;
            long packed = unpackLong(data, pos);
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            // The target is loaded at the decoded page and slot.
            return Server2.forPageAndSlot(idpage, idslot);
        } else
            return null;
    }

    @Override
    Server2 readPrimaryReferenceChecked() {
        // Read authority is checked first.
        checkReadAuthority();
        return readPrimaryReference();
    }

    private Server2 readPrimaryReferenceRaw() {
        // Unchecked read; also used by addAllReferences.
        return readPrimaryReference();
    }

    /**
     * Writes or removes the primary reference: null sets flag 0x02 and removes the stored bytes;
     * otherwise the flag is cleared and the encoded difference is packed, resizing as needed.
     */
    private void writePrimaryReference(Server2 node) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getPageAndSlot()
                    + this.getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // oldlen and refPos stay 0 while the field is absent; refPos 0 later means its position
        // must still be computed.
        int oldlen = 0;
        int refPos = 0;
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 2) == 0) {
            int pos = start;
            pos += getDataOffset(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 8) == 0)
                pos += packedLongLen(data, pos);

            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 4) == 0)
                pos += packedLongLen(data, pos);

            if (!isSpecialFlag(data, start) && (data[start + getTerminatorOffset(data, start)] & 0x80) == 0)
                pos += packedIntLen(data, pos);

            for (int i = 0; i < 7; i++) {
                pos += packedLongLen(data, pos);
            }

            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x10) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            assert pos < end;
            refPos = pos;
            oldlen = packedLongLen(data, pos);
            
        } else {
            // The field was absent: when hasPendingValue reports true the slot is resolved again
            // before the flag byte is changed.
            if (hasPendingValue()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot()
                                    + ")");
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getPageAndSlot()
                            + this.getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Marks the reference present ahead of inserting its bytes.
            data[start + getFlagsOffset(data, start)] &= ~2;
        }


        if (node == null) {
            // mark the reference as absent and drop its stored bytes
            int pos = start;
            pos += getFlagsOffset(data, start);
            data[pos] |= 2;
            if (oldlen != 0)
                shrinkObject(data, slot, refPos, oldlen);
            return;
        }

        // A zero difference would mean this node itself, which the stored form reserves for
        // "none".
        long diff = node.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long packed = getAbsDiff(diff);

        // Field was absent, so its position after the version reference is computed now.
        if (refPos == 0) {
            int pos = start;
            pos += getDataOffset(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 8) == 0)
                pos += packedLongLen(data, pos);

            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 4) == 0)
                pos += packedLongLen(data, pos);

            if (!isSpecialFlag(data, start) && (data[start + getTerminatorOffset(data, start)] & 0x80) == 0)
                pos += packedIntLen(data, pos);

            for (int i = 0; i < 7; i++) {
                pos += packedLongLen(data, pos);
            }

            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x10) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            refPos = pos;
        }

        // New packed size; compared with oldlen, which is 0 for a newly added field.
        int len = packedLongLen(packed);
        if (len < oldlen)
            shrinkObject(data, slot, refPos, oldlen - len);
        else if (len > oldlen) {
            // enlarging may move the record, so locate it again
            if (enlarge(data, slot, refPos, len - oldlen)) {
                // Offset relative to the record start, reapplied after relocation.
                int relative = refPos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
    
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot()
                                    + ")");
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getPageAndSlot()
                            + this.getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                refPos = start + relative;
            }
        }
        packLong(data, refPos, packed);
    }

    @Override
    void setPrimaryReference(Server2 node) {
        // Write authority is checked first.
        checkWriteAuthority();
        writePrimaryReference(node);
    }

    private void setPrimaryReferenceRaw(Server2 node) {
        // Used by the deserialization steps to store the decoded primary reference.
        writePrimaryReference(node);
    }

    
    private Server2 readAltReference() {
		// Returns the alternative reference, after the primary one, or null when flag 0x01 marks
		// it absent; a present field is decoded without a zero check.
		checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
			throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getPageAndSlot()
                    + this.getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Presence is decided by bit 0x01 of the main flag byte.
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 1) == 0) {
            // skip the fields stored before the alternative reference
            int pos = start;
            pos += getDataOffset(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
                
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 4) == 0) {
                pos += packedLongLen(data, pos);
            }
            if (!isSpecialFlag(data, start)
                    && (data[start + getTerminatorOffset(data, start)] & 0x80) == 0) {
                pos += packedIntLen(data, pos);
            }
            for (int i = 0; i < 7; i++) {
                pos += packedLongLen(data, pos);
            }
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x10) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            // Skips the version reference, which is always stored.
            pos += packedLongLen(data, pos);
            // the primary reference precedes this one when present
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 2) == 0) {
                pos += packedLongLen(data, pos);
            }
            
            assert pos < end;
            long packed = unpackLong(data, pos);
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            // The target is loaded at the decoded page and slot.
            return Server2.forPageAndSlot(idpage, idslot);
        } else
            return null;
    }

    @Override
    Server2 readAltReferenceChecked() {
        // Read authority is checked first.
        checkReadAuthority();
        return readAltReference();
    }

    
    private Server2 readAltReferenceRaw() {
        // Unchecked read; also used by addAllReferences.
        return readAltReference();
    }

    // from the piece SlotBackedNode.9.java
    private class PrimaryReferenceStep extends DeserializeStep {

        /**
         * Primary reference decoded by the step above, or null; it is written into the record when
         * this step runs.
         */
        private final PageSlotText reference;
        /**
         * Shared flag bytes of this node.
         */
        private final byte[] flags;
        /**
         * Index of the main flag byte at position 1.
         */
        private final int[] bytePos;

        PrimaryReferenceStep(PageSlotText value, byte[] flgs, int[] endbytep, 
                DeserializeStep stack) {
            super(stack);
            reference = value;
            flags = flgs;
            bytePos = endbytep;
        }
        
        @Override
        protected DeserializeStep execute(Deserializer deserializer, 
                DeserializeStep stack) 
                throws IOException {
            if (reference != null) setPrimaryReferenceRaw(reference);
            
            // Bit 0x01 clear: a type byte for the next reference follows, and -128 still means
            // none was streamed.
            if ((flags[bytePos[1]] & 0x01) == 0){ //Reference
                int type = deserializer.readByte();
                if(type == -128) {
                    stack = new DeserializeFinisher(null, flags, bytePos, 
                            stack);
                } else {
                    // ObjectDeserializeStep, pushed last, fills this empty object before
                    // DeserializeFinisher applies it.
                    PageSlotText value = PageSlotText.create(null, 0, type);
                    stack = new DeserializeFinisher(value, flags, bytePos, 
                            stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializeFinisher(null, flags, bytePos, stack);
            }
            return stack;
        }
    }

    @Override
    void setReferenceChecked(PageSlotText element) {
        // Write authority is checked first.
        checkWriteAuthority();
        setReference(element);
    }

    // Sets the primary reference without an authority check; used during
    // deserialization.
    private void updateReference(PageSlotText value) {
        setReference(value);
    }

    // The value string lies at the end of the record; a long string is
    // stored apart and only its id is kept in the record.
    private String readValue(){
        // Returns the value string at the end of the record, or null when flag 0x80 marks it
        // absent.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(104, 
                    getClass().getName() + "(" + getPageid() + ", " 
                    + getSlot() + ')');
        }
        // -0x7f and -0x80 are the same -127 and -128 forward markers used elsewhere.
        if(data[start] <= -0x7f) {
            long refps;
            if(data[start] == -0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, 
                        start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Presence is decided by bit 0x80 of the main flag byte.
        if (!isNullField(data, start) && (data[start + 
                getFlagsOffset(data, start)] & 0x80) == 0) {
            int fs = start;
            fs += getDataOffset(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x40) == 0){
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x20) == 0){ 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x08) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x04) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isSpecialFlag(data, start) && (data[start + 
                    getTerminatorOffset(data, start)] & 0x80) == 0) { 
                fs += packedIntLen(data, fs); 
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x10) == 0) { 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            } 
            // Skips the version reference; the primary and alternative references follow only when
            // their flags are clear.
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x02) == 0) {
                fs += packedLongLen(data, fs);
            } 
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x01) == 0) {
                fs += packedLongLen(data, fs);
            }


            // The value has no length prefix and runs to the record end. E.g. fs 40 and end 48
            // with a zero byte at 40 is read as an 8-byte id.
            int stringend = end;
            assert fs <= end;
            assert stringend <= end;
            if(data[fs] == 0 && stringend > fs) {
                // it's a boxed big string
                assert stringend - fs == 8;
                long stringId = getBigStringId(data, fs);
                return unpackBigString(getSession(), stringId);
            } else {
                // it's a normal string
                return Page.decodeString(data, fs, stringend);
            }
        }
        return null;
    }

    String getValue(){
        // Read authority is checked first.
        checkReadAuthority();
        return readValue();
    }

    
    
    // Reads the value without an authority check.
    private String readValueUnchecked() {
        // Value read without an authority check.
        return readValue();
    }

    /**
     * Writes or removes the value string. Its length is implied by the record end, so no prefix is
     * written, and long values are stored apart as in writeString.
     */
    private void writeValue(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) {
            throw new MinetraException(104, 
                    getClass().getName() + "(" + getPageid() + ", " 
                    + getSlot() + ')');
        }
        if(data[start] <= -0x7f) {
            long refps;
            if(data[start] == -0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, 
                        start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen and fo stay 0 while the field is absent; fo 0 later means its position must still
        // be computed.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if (!isNullField(data, start) && ((data[start + 
                getFlagsOffset(data, start)] & 0x80) == 0)){
            int fs = start;
            fs += getDataOffset(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x40) == 0){
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x20) == 0){ 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x08) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x04) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isSpecialFlag(data, start) && (data[start + 
                    getTerminatorOffset(data, start)] & 0x80) == 0) { 
                fs += packedIntLen(data, fs); 
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x10) == 0) { 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x02) == 0) {
                fs += packedLongLen(data, fs);
            } 
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x01) == 0) {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
            // The old value is everything from fo to the end of the record.
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if(data[stringstart] == 0 && stringlength > 0) {
                // it's a boxed big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        } else {
            // The value was absent: when hasPendingValue reports true the slot is resolved again
            // before the flag byte is changed.
            if (hasPendingValue()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if(data[start] <= -0x7f) {
                    long refps;
                    if(data[start] == -0x80) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 
                            27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start + getFlagsOffset(data, start)] &= ~0x80; // now not null 
        }
        // Null restores the absent flag, removes the old bytes if any and skips the packing below.
        if(value == null) {
            data[start + getFlagsOffset(data, start)] |= 0x80;
            if(oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        // Field was absent, so its position after the last reference is computed now.
        if(fo == 0) {
            int fs = start;
            fs += getDataOffset(data, start);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if (!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x40) == 0){
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x20) == 0){ 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x08) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x04) == 0){
                fs += packedLongLen(data, fs);
            }
            if(!isSpecialFlag(data, start) && (data[start + 
                    getTerminatorOffset(data, start)] & 0x80) == 0) { 
                fs += packedIntLen(data, fs);
            }
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x10) == 0) { 
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fs += packedLongLen(data, fs);
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x02) == 0) {
                fs += packedLongLen(data, fs);
            } 
            if(!isNullField(data, start) && (data[start + 
                    getFlagsOffset(data, start)] & 0x01) == 0) {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
        }
        // Unlike the other strings no prefix length is added; the value fills the record to its
        // end.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // Same threshold as the other strings: more than a fifth of the page size is stored apart.
        if(len > getPageSize() / 5) {
            bigString = true;
            // only the big string's id is kept in the record
            len = 8; 
        }
        // E.g. an old value of 20 bytes replaced by 12 drops 8 bytes at fo.
        if(len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if(len > oldlen) {
            if(enlarge(data, slot, fo, len - oldlen)) {
                // Offset relative to the record start, reapplied after relocation.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if(end <= start) {
                    throw new MinetraException(
                            104,
                            getClass().getName() + '(' + getPageid() + ", " 
                                + getSlot() + ')');
                }
                if(data[start] <= -0x7f) {
                    long refps;
                    if(data[start] == -0x80) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : 
                        slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        if(bigString) {
            // An existing separate copy is overwritten, so the id in the record stays valid.
            if(wasBigString != 0) {
                repackBigString(
                        getSession(), getOwnerId(), wasBigString, value);
            } else {
                // A new separate copy's id is written into a freshly fetched writable buffer.
                long stringId = packBigString(
                        getSession(), getOwnerId(), value);
                setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
            }
        } else {
            if(wasBigString != 0) {
                // The old separate copy is deleted before inline text replaces it, and the buffer
                // is fetched again.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fo, value);
        }
    }

    void setValue(String value) {
        // Write authority is checked first.
        checkWriteAuthority();
        writeValue(value);
    }

    
    
    
    private void setInternalName(String value) {
        // Used by DeserializeFinisher to store the streamed value.
        writeValue(value);
    }

    // from the piece SlotBackedNode.10.java
	/**
	 * Re-opens this node in the specified Session. The returned
	 * node is bound to the page and slot number of this node in the
	 * specified session.
	 */
	public DomCatalog cloneInSession(Session session) {
		// Flushes this session's page before the other session opens the same page id, then binds
		// a node to the same slot there.
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return create(clonePage, getSlot());
	}

	/**
	 * Streams this node's fields in record order: segment id, header bytes, id and options as
	 * packed bytes, then both strings. Referenced objects are handed to a chain of frames; frames
	 * sit on a stack, so the last one pushed runs first.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
		// The segment id comes first so deserializeFields can allocate the new record in the
		// matching segment.
		serializer.writeString(getSegmentRef().getId());
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// Follow a forwarded record to the slot that holds the data.
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();

			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;

		// Each header byte is written unless its helper reports it null; with the helpers shown
		// all three are written, and the reader always reads three.
		if (!isLeadingNull(data, start)) {
			int value = data[pos];
			serializer.writeByte((byte) value);
			pos++;
		}
		if (!isNullField(data, start)) {
			int value = data[pos];
			serializer.writeByte((byte) value);
			pos++;
		}
		if (!isSpecialFlag(data, start)) {
			int value = data[pos];
			serializer.writeByte((byte) value);
			pos++;
		}
		assert pos < end;
		// Id and options are copied in their packed form, byte for byte.
		int len = packedLongLen(data, pos);
		serializer.writeRawBytes(data, pos, len);
		pos += len;

		assert pos < end;
		int intLen = packedIntLen(data, pos);
		serializer.writeRawBytes(data, pos, intLen);
		pos += intLen;

		// 1 << 6 is the 0x40 string flag; a zero leading byte marks a separate string, which is
		// streamed in full.
		if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) {
			assert pos < end;
			int strLen = unpackInt(data, pos);
			pos += packedIntLen(strLen);
			assert pos <= end;
			if (data[pos] == 0 && strLen > 0) {
				assert strLen == 8;
				long stringId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, pos, strLen);
			}
			pos += strLen;
		}
		// 1 << 5 is the 0x20 description flag, handled the same way.
		if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) {
			assert pos < end;
			int strLen = unpackInt(data, pos);
			pos += packedIntLen(strLen);
			assert pos <= end;
			if (data[pos] == 0 && strLen > 0) {
				assert strLen == 8;
				long stringId = getBigStringId(data, pos);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, pos, strLen);
			}
			pos += strLen;
		}

		// The three node references are stepped over; pos advances by each one's packed length.
		long first = unpackLong(data, pos);
		pos += packedLongLen(first);
		long second = unpackLong(data, pos);
		pos += packedLongLen(second);
		long third = unpackLong(data, pos);
		pos += packedLongLen(third);

		// 1 << 3 is the linked map flag; when present the map is serialized first (its
		// ObjectSerializeStep is pushed last), then PermissionsSerializer continues at pos.
		if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 3)) == 0) {
			long fourth = unpackLong(data, pos);
			pos += packedLongLen(fourth);

			long diff = getRelDiff(fourth);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			PersistentHashMap value = PersistentHashMap.fromPage(idpage, idslot);
			stack = this.new PermissionsSerializer(slotpage, start, end, pos, stack);
			stack = new ObjectSerializeStep(value, stack);
		} else {
			stack = this.new PermissionsSerializer(slotpage, start, end, pos, stack);
		}
		return stack;
	}

	/**
	 * Rebuilds a node from the stream. It reads the segment id and three flag bytes, sizes a new
	 * record from those flags, copies the flags in and then writes each field as it is read.
	 * Fields that point at other objects are read by a chain of DeserializeStep frames, each
	 * applying the object decoded just before it.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		String segmentId = deserializer.readString();
		SegmentBase segment = deserializer.getNodeById(segmentId);
		// flags and bytepos are shared by every frame of this node; bytepos[i] is simply i.
		byte[] flags = new byte[3];
		int[] bytepos = new int[3];

		byte flag0 = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = flag0;

		byte flag1 = deserializer.readByte();
		bytepos[1] = 1;
		flags[1] = flag1;

		byte flag2 = deserializer.readByte();
		bytepos[2] = 2;
		flags[2] = flag2;

		Session session = deserializer.getSession();

		// Count of the fields present, given the flags.
		int len = 3;
		// Each field present gets one byte to start with; the setters below grow fields as needed.
		// E.g. with every flag bit set the record starts at 3 + 2 + 3 + 7 + 1 = 16 bytes.
		len++;
		len++;
		if ((flags[bytepos[1]] & (1 << 6)) == 0) {
			len++;
		}
		if ((flags[bytepos[1]] & (1 << 5)) == 0) {
			len++;
		}
		len++;
		len++;
		len++;
		if ((flags[bytepos[1]] & (1 << 3)) == 0) {
			len++;
		}
		if ((flags[bytepos[1]] & (1 << 2)) == 0) {
			len++;
		}
		if ((flags[bytepos[2]] & (1 << 7)) == 0) {
			len++;
		}
		len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		len++;
		if ((flags[bytepos[1]] & (1 << 4)) == 0) {
			len++;
		}
		len++;
		if ((flags[bytepos[1]] & (1 << 1)) == 0) {
			len++;
		}
		if ((flags[bytepos[1]] & (1 << 0)) == 0) {
			len++;
		}
		// The record is created on a free page of type 3 in the segment named by the stream.
		Page page = session.getFreePage(segment, 3);
		byte[] data = initializeOwnerPage(page, len, 3);
		int offset = getOffset(data, 0);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < 3; i++) {
			// Flag bytes are copied first so the setters below see which fields are absent.
			data[start + i] = flags[i];
		}
		// Rebinds this node to slot 0 of the new page before any setter runs.
		setPageAndSlot(page, 0);
		// The owner is pushed here and popped by the last frame of the chain.
		deserializer.pushOwner(this);
		// Id and options are read in the order serializeFields wrote them.
		long value = deserializer.readLong();
		setLongUnchecked(value);
		int value1 = deserializer.readInt();
		setIntValue(value1);
		// Each string is read only when its flag says the writer streamed one.
		if ((flags[bytepos[1]] & (1 << 6)) == 0) {
			String stringValue = deserializer.readString();
			setStringUnchecked2(stringValue);
		}
		if ((flags[bytepos[1]] & (1 << 5)) == 0) {
			String descriptionValue = deserializer.readString();
			setDescriptionUnchecked(descriptionValue);
		}
		if ((flags[bytepos[1]] & (1 << 3)) == 0) {
			int type = deserializer.readByte();
			// -128 means the writer had no linked map, so none is applied.
			if (type == -128) {
				stack = this.new MapRefReader(null, flags, bytepos, stack);
			} else {
				// ObjectDeserializeStep, pushed last, fills this empty map before MapRefReader
				// applies it.
				PersistentHashMap mapValue = PersistentHashMap.fromPageTyped(null, 0, type);
				stack = this.new MapRefReader(mapValue, flags, bytepos, stack);
				stack = new ObjectDeserializeStep(mapValue, stack);
			}
		} else {
			stack = this.new MapRefReader(null, flags, bytepos, stack);
		}
		return stack;
	}

	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		// Each stored reference is read without authority checks and offered to addReference; null
		// results are passed on unchanged.
		addSpecialOwnerObjects(seen);

		DomLibrary object = peekReferencedNode();
		addReference(seen, objectsToProcess, object);
		DomLibrary object1 = peekSecondNodeRef();
		addReference(seen, objectsToProcess, object1);
		LibraryContextNode object2 = peekThirdNodeRef();
		addReference(seen, objectsToProcess, object2);
		PersistentHashMap object3 = readLinkUnchecked();
		addReference(seen, objectsToProcess, object3);
		ShortMapEntry object4 = getPermissionsInternalUnprotected();
		addReference(seen, objectsToProcess, object4);
		Namebase object5 = getNameBaseUnchecked();
		addReference(seen, objectsToProcess, object5);
		DomNode object6 = readDomNodeReferenceUnchecked();
		addReference(seen, objectsToProcess, object6);
		DomNode object7 = getRefUnchecked2();
		addReference(seen, objectsToProcess, object7);
		IndexLeafNode object8 = getIndexRefUnchecked();
		addReference(seen, objectsToProcess, object8);
		DatabaseImpl object9 = peekReference();
		addReference(seen, objectsToProcess, object9);
		DomCatalog object10 = peekNode();
		addReference(seen, objectsToProcess, object10);
		VersionNode object11 = getRefUnchecked();
		addReference(seen, objectsToProcess, object11);
		PageSlotText object12 = readPrimaryReferenceRaw();
		addReference(seen, objectsToProcess, object12);
		PageSlotText object13 = readAltReferenceRaw();
		addReference(seen, objectsToProcess, object13);
		// Other references not stored in these fields are added last.
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	@Override
	public DomLibrary cloneDom(Session session) {
		// Clones through cloneInSession, so the result is bound to the same page id and slot in
		// the other session.
		return cloneInSession(session);
	}

	@Override
	public StoredObject cloneObjectTo(Session session) {
		// Same clone as cloneDom.
		return cloneInSession(session);
	}

	/**
	 * Applies the decoded linked map, then reads the permissions type byte when flag 0x04 is
	 * clear, handing on to PermissionsRefReader.
	 */
	private class MapRefReader extends DeserializeStep {
		private final PersistentHashMap ownerRef;
		private final byte[] flagBytes;
		private final int[] bytePositions;

		MapRefReader(PersistentHashMap value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			ownerRef = value;
			flagBytes = flags;
			bytePositions = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (ownerRef != null) {
				// The map reference is written into the record before the permissions are read.
				storeLink(ownerRef);
			}
			// 1 << 2 is the permissions flag; when set, no type byte was streamed.
			if ((flagBytes[bytePositions[1]] & (1 << 2)) == 0) {
				int type = deserializer.readByte();
				if (type == -128) {
					stack = new PermissionsRefReader(null, flagBytes, bytePositions, stack);
				} else {
					ShortMapEntry value = ShortMapEntry.ofTyped(null, 0, type);
					stack = new PermissionsRefReader(value, flagBytes, bytePositions, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else {
				stack = new PermissionsRefReader(null, flagBytes, bytePositions, stack);
			}
			return stack;
		}
	}

	/**
	 * Applies the index reference, reads the plain long and, when flag 0x10 is clear, the slot
	 * string, then the version reference's type byte, which has no flag and is always read.
	 */
	private class IndexRefReader extends DeserializeStep {
		private final IndexLeafNode ownerRef;
		private final byte[] flagBytes;
		private final int[] bytePositions;

		IndexRefReader(IndexLeafNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			ownerRef = value;
			flagBytes = flags;
			bytePositions = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (ownerRef != null) {
				setIndexRefUnchecked(ownerRef);
			}
			// Mirrors MixedSerializer, which streams only the plain long between the index and
			// version references.
			long value = deserializer.readLong();
			storeLongValue(value);
			if ((flagBytes[bytePositions[1]] & (1 << 4)) == 0) {
				String stringValue = deserializer.readString();
				writeStringSlot(stringValue);
			}
			// -128 means no version reference was streamed.
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new ChildDeserializeStep(null, flagBytes, bytePositions, stack);
			} else {
				VersionNode childValue = VersionNode.fromPageTyped(null, 0, type);
				stack = new ChildDeserializeStep(childValue, flagBytes, bytePositions, stack);
				stack = new ObjectDeserializeStep(childValue, stack);
			}
			return stack;
		}
	}

	/**
	 * Applies permissions, reads the slot int when second-flag bit 0x80 is clear, then the index
	 * reference's type byte, which has no flag and is always read.
	 */
	private class PermissionsRefReader extends DeserializeStep {
		private final ShortMapEntry ownerRef;
		private final byte[] flagBytes;
		private final int[] bytePositions;

		PermissionsRefReader(ShortMapEntry value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			ownerRef = value;
			flagBytes = flags;
			bytePositions = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (ownerRef != null) {
				setPermissionsInternalUnprotected(ownerRef);
			}
			// bytePositions[2] selects the second flag byte.
			if ((flagBytes[bytePositions[2]] & (1 << 7)) == 0) {
				int value = deserializer.readInt();
				setOptionalIntUnchecked(value);
			}
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new IndexRefReader(null, flagBytes, bytePositions, stack);
			} else {
				IndexLeafNode value = IndexLeafNode.fromPageTyped(null, 0, type);
				stack = new IndexRefReader(value, flagBytes, bytePositions, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
			return stack;
		}
	}

	/**
	 * Streams the reference guarded by flag 0x01, the last one before the value, then hands on to
	 * SerializeFrame for the value and owner fields.
	 */
	private class PrimaryLinkSerializer extends PageSlotBase {
		PrimaryLinkSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			// Present only when bit 0x01 is clear; freeSlots then points at its packed difference.
			if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 0)) == 0) {
				long first = unpackLong(data, freeSlots);
				freeSlots += packedLongLen(first);
				long diff = getRelDiff(first);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				PageSlotText value = PageSlotText.fromPage(idpage, idslot);
				// SerializeFrame is pushed first so it runs after the referenced object has been
				// written.
				stack = new SerializeFrame(slotPage, start, end, freeSlots, stack);
				stack = new ObjectSerializeStep(value, stack);
			} else {
				stack = new SerializeFrame(slotPage, start, end, freeSlots, stack);
			}
			return stack;
		}
	}

	/**
	 * Streams the permissions object when flag 0x04 is clear, then hands on to IndexSerializer at
	 * the slot int.
	 */
	private class PermissionsSerializer extends PageSlotBase {
		PermissionsSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			// freeSlots must point at the permissions field, just after the linked map.
			if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 2)) == 0) {
				long first = unpackLong(data, freeSlots);
				freeSlots += packedLongLen(first);
				long diff = getRelDiff(first);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				ShortMapEntry value = ShortMapEntry.of(idpage, idslot);
				stack = new IndexSerializer(slotPage, start, end, freeSlots, stack);
				stack = new ObjectSerializeStep(value, stack);
			} else {
				stack = new IndexSerializer(slotPage, start, end, freeSlots, stack);
			}
			return stack;
		}
	}

	/**
	 * Streams the reference guarded by flag 0x02, then hands on to PrimaryLinkSerializer for the
	 * reference guarded by 0x01.
	 */
	private class SecondaryLinkSerializer extends PageSlotBase {
		SecondaryLinkSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 1)) == 0) {
				long first = unpackLong(data, freeSlots);
				freeSlots += packedLongLen(first);
				long diff = getRelDiff(first);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				PageSlotText value = PageSlotText.fromPage(idpage, idslot);
				stack = new PrimaryLinkSerializer(slotPage, start, end, freeSlots, stack);
				stack = new ObjectSerializeStep(value, stack);
			} else {
				stack = new PrimaryLinkSerializer(slotPage, start, end, freeSlots, stack);
			}
			return stack;
		}
	}

	/**
	 * Continues after the index reference: skips the database reference, copies the plain long as
	 * packed bytes, skips the catalog reference, streams the slot string when flag 0x10 is clear,
	 * then serializes the version reference, which may be null.
	 */
	private class MixedSerializer extends PageSlotBase {
		MixedSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			VersionNode value;
			byte[] data = slotPage.getDataReadOnly();
			long first = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(first);
			assert freeSlots < end;
			int len = packedLongLen(data, freeSlots);
			// The plain long is copied byte for byte, matching the readLong in IndexRefReader.
			serializer.writeRawBytes(data, freeSlots, len);
			freeSlots += len;
			long second = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(second);
			if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) {
				assert freeSlots < end;
				int intLen = unpackInt(data, freeSlots);
				freeSlots += packedIntLen(intLen);
				assert freeSlots <= end;
				// A zero first byte in a non-empty body marks a separate string, which is streamed
				// in full.
				if (data[freeSlots] == 0 && intLen > 0) {
					assert intLen == 8;
					long stringId = getBigStringId(data, freeSlots);
					serializeBigString(serializer, getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSlots, intLen);
				}
				freeSlots += intLen;
			}
			long third = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(third);
			// A stored 0 means no version reference; a null object is still handed to
			// ObjectSerializeStep.
			if (third == 0) {
				value = null;
			} else {
				long diff = getRelDiff(third);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				value = VersionNode.fromPage(idpage, idslot);
			}
			stack = new SecondaryLinkSerializer(slotPage, start, end, freeSlots, stack);
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}

	/**
	 * Applies the decoded primary reference, then reads the type byte of the reference guarded by
	 * flag 0x01, ending with DeserializeFinisher.
	 */
	private class TextRefReader extends DeserializeStep {
		private final PageSlotText textValue;
		private final byte[] flags;
		private final int[] bytePos;

		TextRefReader(PageSlotText value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			textValue = value;
			this.flags = flags;
			bytePos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (textValue != null) {
				setPrimaryReferenceRaw(textValue);
			}
			// 1 << 0 is the alternative reference flag; when set, no type byte was streamed.
			if ((flags[bytePos[1]] & (1 << 0)) == 0) {
				int type = deserializer.readByte();
				if (type == -128) {
					stack = new DeserializeFinisher(null, flags, bytePos, stack);
				} else {
					PageSlotText value = PageSlotText.fromPageTyped(null, 0, type);
					stack = new DeserializeFinisher(value, flags, bytePos, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else {
				stack = new DeserializeFinisher(null, flags, bytePos, stack);
			}
			return stack;
		}
	}

	/**
	 * Streams the slot int when present, steps over the name base, DomNode and link references,
	 * then serializes the index reference (null when 0) before MixedSerializer continues.
	 */
	private class IndexSerializer extends PageSlotBase {
		IndexSerializer(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			IndexLeafNode value;
			byte[] data = slotPage.getDataReadOnly();
			// The slot int's presence is read from the second flag byte; it is copied as packed
			// bytes.
			if (!isSpecialFlag(data, start) && (data[start + getTerminatorOffset(data, start)] & (1 << 7)) == 0) {
				assert freeSlots < end;
				int len = packedIntLen(data, freeSlots);
				serializer.writeRawBytes(data, freeSlots, len);
				freeSlots += len;
			}
			long first = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(first);
			long second = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(second);
			long third = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(third);
			long fourth = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(fourth);
			// A stored 0 means no index reference, so a null object is handed on.
			if (fourth == 0) {
				value = null;
			} else {
				long diff = getRelDiff(fourth);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				value = IndexLeafNode.fromPage(idpage, idslot);
			}
			// MixedSerializer is pushed first so it runs after the index object has been written.
			stack = new MixedSerializer(slotPage, start, end, freeSlots, stack);
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}
}
