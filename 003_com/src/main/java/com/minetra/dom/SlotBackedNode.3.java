package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.Permissions;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_5_11.NodeRef;

import java.io.IOException;

/**
 * Node whose data fields are stored in a page slot.
 */
abstract class SlotBackedNode extends DomLibrary {

    private class DeserializeFinisher extends DeserializeStep {
        private final PageSlotText deserializedValue;
        private final byte[] bytes;
        /**
         * All steps share the flag array and position array, and bytePos[1] is read only when a
         * step executes, not when it is built.
         */
        private final int[] bytePos;

        DeserializeFinisher(PageSlotText value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            deserializedValue = value;
            bytes = flags;
            bytePos = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (deserializedValue != null) {
                SlotBackedNode.this.updateReference(deserializedValue);
            }
            // A set 0x80 bit means no name is in the stream. SerializeFrame writes the name under
            // the same bit, so both masks must agree.
            if ((bytes[bytePos[1]] & 0x80) == 0) {
                String value = deserializer.readString();
                SlotBackedNode.this.setInternalName(value);
            }
            // Post-processing and owner fields are read after the name, in the order
            // SerializeFrame writes them. popOwner must stay last.
            SlotBackedNode.this.deserializePostProcess(deserializer);
            SlotBackedNode.this.deserializeOwnerFields(deserializer);
            deserializer.popOwner();
            return stack;
        }
    }

    private class CbRefReader extends DeserializeStep {
        private final PageSlotText cbValue;
        private final byte[] bytes;
        private final int[] bytePos;

        CbRefReader(PageSlotText value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            cbValue = value;
            bytes = flags;
            bytePos = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (cbValue != null) {
                SlotBackedNode.this.setPrimaryReferenceRaw(cbValue);
            }
            // A set bit 1 means neither a type byte nor a value was written for this reference.
            if ((bytes[bytePos[1]] & 1) == 0) {
                int type = deserializer.readByte();
                // -128 marks an absent value
                if (type == -128) {
                    stack = new DeserializeFinisher(null, bytes, bytePos, stack);
                } else {
                    // The finisher is pushed beneath the object step, so the object step runs
                    // first and fills value before the finisher consumes it.
                    PageSlotText value = PageSlotText.createPageSlotTextForSubclass(null, 0, type);
                    stack = new DeserializeFinisher(value, bytes, bytePos, stack);
                    // Both steps get the same value instance; swapping these two pushes would hand
                    // the finisher an object that has not been read yet.
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializeFinisher(null, bytes, bytePos, stack);
            }
            return stack;
        }
    }

    /**
     * First step of the chain. The stream is read in this order: the child, the reference under
     * flag 2, the reference under flag 1 (CbRefReader), then the name under flag 0x80
     * (DeserializeFinisher).
     */
    private class ChildDeserializeStep extends DeserializeStep {
        private final VersionNode child;
        private final byte[] bytes;
        private final int[] bytePos;

        ChildDeserializeStep(VersionNode value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            child = value;
            bytes = flags;
            bytePos = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (child != null) {
                SlotBackedNode.this.setRefUnchecked(child);
            }
            if ((bytes[bytePos[1]] & 2) == 0) {
                int type = deserializer.readByte();
                // -128 marks an absent value
                if (type == -128) {
                    stack = new CbRefReader(null, bytes, bytePos, stack);
                } else {
                    // Same pattern as in CbRefReader: the object step on top fills value, then
                    // CbRefReader below it stores it.
                    PageSlotText value = PageSlotText.createPageSlotTextForSubclass(null, 0, type);
                    stack = new CbRefReader(value, bytes, bytePos, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new CbRefReader(null, bytes, bytePos, stack);
            }
            return stack;
        }
    }

    /**
     * Writes only the trailing name. freeSlots acts as a cursor from the start of the name to the
     * end of the slot.
     */
    private class SerializeFrame extends PageSlotBase {
        SerializeFrame(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            if (!SlotBackedNode.isNullField(data, start) && (data[start + SlotBackedNode.getFlagsOffset(data, start)] & 0x80) == 0) {
                // The name runs from freeSlots to the end of the slot. An empty name (len 0)
                // always takes the UTF-8 path, because the big-string test requires len > 0.
                int len = end - freeSlots;
                assert freeSlots <= end;
                // a leading zero byte marks a big string stored elsewhere
                if (data[freeSlots] == 0 && len > 0) {
                    // A big-string entry is exactly the 8-byte string id.
                    assert len == 8;
                    long stringId = SlotBackedNode.getBigStringId(data, freeSlots);
                    SlotBackedNode.serializeBigString(serializer, SlotBackedNode.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, freeSlots, len);
                }
                // This consumes the rest of the slot, so freeSlots ends at end.
                freeSlots += len;
            }
            // These run after the name, mirroring the order in DeserializeFinisher.
            SlotBackedNode.this.serializePostProcess(serializer);
            SlotBackedNode.this.serializeOwnerFields(serializer);
            return stack;
        }
    }

    /**
     * The slot holds, in order: a header, a packed long, a packed int, two optional
     * length-prefixed blocks (present while flag 0x40 or 0x20 is clear), two packed longs, the
     * linked object, the node ref (present while flag 8 is clear) and the permissions (present
     * while flag 4 is clear). Every reader and writer below walks this same order, so a change to
     * it must be made in all of them.
     */
    private void writeLinkedObject(SlotObject value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An empty or inverted slot range is rejected with the class, page and slot in the
        // message.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // follow a forwarded slot
        if (data[start] <= -127) {
            // A leading -128 means a relative diff is packed right after it. A leading -127 means
            // the target comes from getForwardedOid. Both yield a page-and-slot.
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
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
            // This skips the length's own bytes plus the count it holds. For example, a one-byte
            // length holding 5 advances fs by 6.
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        int fo = fs;
        assert fo < end;
        int oldlen = packedLongLen(data, fo);
        long d;
        // The linked object field has no absence bit, so null is stored as 0. The assert below
        // keeps a real link from ever encoding as a zero diff.
        if (value == null) {
            d = 0L;
        } else {
            // The link is stored relative to this node. Readers add getRelDiff of the stored value
            // to their own page-and-slot.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }
        // The field is resized in place before the write. A shorter encoding shrinks it, a longer
        // one enlarges it, and an equal length is simply overwritten.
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
            // The field keeps its distance from the slot start. For example, if fo was start + 14
            // and the object now starts at S, fo becomes S + 14.
            fo = start + relative;
        }
        packLong(data, fo, d);
    }

    @Override
    public void setLinkedObject(SlotObject value) {
        // The unchecked variant below skips this authority check and otherwise writes identically.
        checkWriteAuthority();
        writeLinkedObject(value);
    }

    private void setLinkedObjectUnchecked(SlotObject value) {
        writeLinkedObject(value);
    }

    /**
     * Returns null when flag 8 marks the node ref as absent. The target is this node's
     * page-and-slot plus the stored relative diff.
     */
    private NodeRef readNodeRef() {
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
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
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
            // The third packed long is the linked object field, skipped to reach the node ref.
            fs += packedLongLen(data, fs);
            assert fs < end;
            long d = unpackLong(data, fs);
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            // The result carries this node's context when there is one.
            if (getContext() != null) {
                return NodeRef.withContext(idpage, idslot, getContext());
            }
            return NodeRef.of(idpage, idslot);
        }
        return null;
    }

    @Override
    public NodeRef getNodeRef() {
        checkReadAuthority();
        return readNodeRef();
    }

    private NodeRef getNodeRefUnchecked() {
        return readNodeRef();
    }

    private void writeNodeRef(NodeRef value) {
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
        // fo == 0 and oldlen == 0 mean the field is not stored yet.
        int oldlen = 0;
        int fo = 0;
        if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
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
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        } else {
            // The field is absent. A true return from expandFlags means the object moved, so every
            // offset is reread.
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
            // The bit is cleared before the null check. The null path sets it again, so writing
            // null over an absent field leaves it absent.
            data[start + getFlagsOffset(data, start)] &= ~8;
        }
        if (value == null) {
            int fs = start;
            fs += getFlagsOffset(data, start);
            data[fs] |= 8;
            // Old bytes are removed only when the field existed.
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        long d = getAbsDiff(diff);
        // The field was absent, so its offset is computed here. With oldlen 0, enlarge inserts all
        // len bytes.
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
            fo = fs;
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
            fo = start + relative;
        }
        packLong(data, fo, d);
    }

    @Override
    public void setNodeRef(NodeRef value) {
        checkWriteAuthority();
        writeNodeRef(value);
    }

    private void setNodeRefUnchecked(NodeRef value) {
        writeNodeRef(value);
    }

    /**
     * Returns null when flag 4 marks the permissions as absent.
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
            // The node ref lies before the permissions only while it is present, so skipping it
            // depends on flag 8. Every permissions offset calculation must do the same.
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 8) == 0) {
                fs += packedLongLen(data, fs);
            }
            assert fs < end;
            long d = unpackLong(data, fs);
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return Permissions.at(idpage, idslot);
        }
        return null;
    }

    /**
     * Checks read authority. getPermissionsInternalUnprotected reads without this check.
     */
    private Permissions getPermissionsInternal() {
        checkReadAuthority();
        return readPermissions();
    }

    @Override
    protected Permissions getPermissionsInternalUnprotected() {
        return readPermissions();
    }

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
            // The same relocation as in writeNodeRef, but for the permissions field under flag 4.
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
            // The bit is cleared before the null check. The null path below sets it again.
            data[start + getFlagsOffset(data, start)] &= ~4;
        }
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
        assert diff != 0L : diff;
        long d = getAbsDiff(diff);
        // With oldlen 0, the whole encoding is inserted at the computed offset.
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
        // Unlike getPermissionsInternalUnprotected, the write path always checks authority.
        checkWriteAuthority();
        writePermissions(value);
    }
}
