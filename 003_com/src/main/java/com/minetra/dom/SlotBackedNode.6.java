package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * A node whose fields are packed into a page slot. Each accessor locates the record again and
 * walks its fields, and nothing is cached between calls.
 */
abstract class SlotBackedNode extends NodeBase {

    /**
     * Deserialization step that attaches the owner and then chains the reader for the reference,
     * whose form depends on bit 2 and the head byte.
     */
    private class ChildDeserializeStep extends DeserializeStep {
        private final VersionNode owner;

        private final byte[] flags;

        private final int[] bytePos;

        ChildDeserializeStep(VersionNode owner, byte[] flags, int[] bytePos, DeserializeStep next) {
            super(next);
            this.owner = owner;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep next) throws IOException {
            // The owner is attached before the reference steps are chained.
            if (owner != null) {
                SlotBackedNode.this.setRefUnchecked(owner);
            }

            // With bit 2 set, the stream has no head byte and the reference is read as null.
            if ((flags[bytePos[1]] & 2) == 0) {
                // read the head
                int head = deserializer.readByte();
                // A head of -128 means a null reference, and no object data follows.
                if (head == -128) {
                    // the null ref
                    next = new CbRefReader(null, flags, bytePos, next);
                } else {
                    // The head byte read from the stream is passed to create as its third
                    // argument.
                    PageSlotText pageSlot = PageSlotText.create(null, 0, head);
                    next = new CbRefReader(pageSlot, flags, bytePos, next);
                    // ObjectDeserializeStep takes the CbRefReader as its successor, and both share
                    // the same pageSlot.
                    next = new ObjectDeserializeStep(pageSlot, next);
                }
            } else {
                next = new CbRefReader(null, flags, bytePos, next);
            }

            return next;
        }
    }

    /**
     * Reads the reference field without an authority check, following one level of forwarding, and
     * returns null when 0 is stored.
     */
    private com.minetra.kernel.DatabaseImpl loadReference() {
        checkInterrupt();
        com.minetra.kernel.Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        // The record end is read two bytes before the slot's start entry.
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        // An end at or before start means the slot holds no record bytes. This is reported as
        // error 104 with the class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarded record. With -128 a packed relative
        // distance follows at start + 1 and is added to this node's page-and-slot. With -127 the
        // target comes from getForwardedOid(). Only one hop is followed, and start and end are
        // then read again from the target page.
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
            // The forwarded slot must be below the unsigned short at byte 27 of the target page.
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // skip the fields stored in front of this one
        int pos = start;
        // This walk must match the record layout field by field, and the same walk appears in
        // every accessor here. The reference sits after the four packed longs that follow, the
        // long value after five, and the catalog node after six. A layout change means updating
        // all six walks together.
        pos += getDataOffset(data, start);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        // When the flags byte is present and bit 0x40 is clear, a length-prefixed block is stored:
        // a packed int, then that many bytes. For example, a one-byte prefix reading 5 advances
        // pos by 6. With no flags byte the block counts as not stored.
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (!flagsAbsent(data, start) && (data[start + getFlagsOffset(data, start)] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // Bits 8 and 4 clear each add one packed long. If the second flags byte is present and its
        // bit 0x80 is clear, one packed int is added.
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
        assert (pos < end);
        long val = unpackLong(data, pos);
        // A stored 0 means no reference. Any other value is turned back by getRelDiff into a
        // distance from this node's page-and-slot.
        if (val == 0) {
            return null;
        }

        long diff;
        diff = getRelDiff(val);
        final long newPageAndSlot = getPageAndSlot() + diff;
        final com.minetra.kernel.Page newpage = getPageFromPS(newPageAndSlot);
        final int newSlot = getSlotFromPS(newPageAndSlot);
        return com.minetra.kernel.DatabaseImpl.fromPageSlot(newpage, newSlot);
    }

    @Override
    com.minetra.kernel.DatabaseImpl readReference2() {
        checkReadAuthority();
        return loadReference();
    }

    @Override
    protected com.minetra.kernel.DatabaseImpl peekReference() {
        return loadReference();
    }

    /**
     * Stores ref as a relative distance, or 0 for null, resizing the record when the packed width
     * changes.
     */
    private void writeReference(com.minetra.kernel.DatabaseImpl ref) {
        com.minetra.kernel.Page slotPage = getPage();
        // Writers take the read-write buffer, and again on a forwarded page, so that the final
        // packLong lands in writable data.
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

        int refOffset = pos;
        assert (refOffset < end);
        final int oldlen = packedLongLen(data, refOffset);
        final long packedRef;
        if (ref == null) {
            packedRef = 0L;
        } else {
            long longDiff;
            longDiff = ref.getPageAndSlot() - getPageAndSlot();
            // A zero distance is excluded because a stored 0 already means null.
            assert (longDiff != 0) : longDiff;
            packedRef = getAbsDiff(longDiff);
        }
        // The packed width of the new value can differ from the old one. The record shrinks or
        // grows in place by the difference before packLong writes, so the bytes of later fields
        // stay intact.
        final int len = packedLongLen(packedRef);
        if (len < oldlen) {
            // No lookup follows shrinking; refOffset is used as is.
            shrinkObject(data, slot, refOffset, oldlen - len);
        } else if (len > oldlen) {
            // A true result from enlarge means the buffer, slot and start may now be stale. The
            // record is resolved again from getPage and getSlot, including forwarding. The field
            // is then found at the same distance from the new start, taken before the lookup.
            if (enlarge(data, slot, refOffset, len - oldlen)) {
                // the object may have moved; locate it again
                int relative = refOffset - start;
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
                // The field walk is not repeated. The distance from start measured before
                // enlarging is reused.
                refOffset = start + relative;
            }
        }
        packLong(data, refOffset, packedRef);
    }

    @Override
    void setReference(com.minetra.kernel.DatabaseImpl ref) {
        checkWriteAuthority();
        writeReference(ref);
    }

    @Override
    protected void storeReference(com.minetra.kernel.DatabaseImpl ref) {
        writeReference(ref);
    }

    /**
     * Reads the packed long stored after the reference field, without an authority check.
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
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert (pos < end);
        // The long value directly follows the reference field. It is a plain packed long with no
        // null encoding, so 0 is an ordinary value.
        return unpackLong(data, pos);
    }

    @Override
    public long readLongValue() {
        checkReadAuthority();
        return loadLongValue();
    }

    private long peekLongValue() {
        return loadLongValue();
    }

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
        final int oldlen = packedLongLen(data, nodeLongOffset);
        // Only the packed width matters for resizing; the bytes are written afterwards.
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
                // Same relocation as in writeReference; the offset keeps its distance from the
                // record start.
                nodeLongOffset = start + relative;
            }
        }
        packLong(data, nodeLongOffset, longValue);
    }

    @Override
    public void setLongValue(long longValue) {
        checkWriteAuthority();
        writeLongValue(longValue);
    }

    @Override
    public void storeLongValue(final long longValue) {
        writeLongValue(longValue);
    }

    /**
     * Reads the catalog node reference stored after the long value, without an authority check.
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
        // Same encoding as the reference: 0 is null, otherwise a distance from this node.
        return DomCatalog.fromPageSlot(newpage, newSlot);
    }

    @Override
    DomCatalog readNode() {
        checkReadAuthority();
        return loadNode();
    }

    private DomCatalog peekNode() {
        return loadNode();
    }

    /**
     * Stores the catalog node as a relative distance, or 0 for null, resizing and relocating like
     * writeReference.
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
        final int oldlen = packedLongLen(data, nodeOffset);
        final long packedRef;
        if (node == null) {
            packedRef = 0L;
        } else {
            final long longDiff;
            longDiff = node.getPageAndSlot() - getPageAndSlot();
            // A zero distance is excluded because a stored 0 already means null.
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
                // Same relocation as in writeReference; the offset keeps its distance from the
                // record start.
                nodeOffset = start + relative;
            }
        }
        packLong(data, nodeOffset, packedRef);
    }

    @Override
    void setNode(DomCatalog node) {
        checkWriteAuthority();
        writeNode(node);
    }

    @Override
    protected void storeNode(DomCatalog node) {
        writeNode(node);
    }

    /**
     * Serialization frame that writes the text data of the slot, then the post-processed and owner
     * fields.
     */
    private class SerializeFrame extends com.minetra.core.PageSlotBase {
        SerializeFrame(com.minetra.kernel.Page slotPage, int start, int end, int freeSlots, com.minetra.core.SerialFrame next) {
            super(slotPage, start, end, freeSlots, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame next)
            throws IOException {
            final byte[] data = slotPage.getDataReadOnly();
            // Text data is present only when the flags byte exists and its bit 0x80 is clear. The
            // text occupies freeSlots up to end.
            if (!SlotBackedNode.flagsAbsent(data, start)
                    && (data[start + SlotBackedNode.getFlagsOffset(data, start)] & 0x80) == 0) {
                // write data
                final int len = end - freeSlots;
                assert (freeSlots <= end);
                // A leading 0 byte over a non-empty range marks an 8-byte big-string id, and the
                // text is written through serializeBigString. Otherwise the bytes go out inline as
                // UTF-8. An empty range takes the inline branch and writes nothing.
                if (data[freeSlots] == 0 && len > 0) {
                    assert len == 8;
                    // big string object
                    final long oid = SlotBackedNode.getBigStringId(data, freeSlots);
                    SlotBackedNode.serializeBigString(serializer, SlotBackedNode.this.getSession(), oid);
                } else {
                    serializer.writeUtf8Bytes(data, freeSlots, len);
                }
                // Afterwards freeSlots equals end.
                freeSlots += len;
            }
            // Data, post-process, then owner fields. DeserializeFinisher reads back in this same
            // order, so both sides must change together.
            SlotBackedNode.this.serializePostProcess(serializer);
            SlotBackedNode.this.serializeOwnerFields(serializer);
            return next;
        }
    }

    /**
     * Final deserialization step: updates the reference, reads the optional name, the
     * post-processed and owner fields, then pops the owner.
     */
    private class DeserializeFinisher extends DeserializeStep {
        private final PageSlotText owner;

        private final byte[] flags;

        private final int[] bytePos;

        DeserializeFinisher(PageSlotText owner, byte[] flags, int[] bytePos, DeserializeStep next) {
            super(next);
            this.owner = owner;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep next) throws IOException {
            if (owner != null) {
                SlotBackedNode.this.updateReference(owner);
            }

            // Mirrors bit 0x80 on the serializing side: a clear bit means a name string was
            // written.
            if ((flags[bytePos[1]] & 0x80) == 0) {
                // read data
                final String prefixedLocalName = deserializer.readString();
                SlotBackedNode.this.setInternalName(prefixedLocalName);
            }
            SlotBackedNode.this.deserializePostProcess(deserializer);
            SlotBackedNode.this.deserializeOwnerFields(deserializer);
            // The owner is popped only after the owner fields have been read.
            deserializer.popOwner();

            return next;
        }
    }

}
