package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.SerializeStep;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * A node whose record lives in a page slot. Readers and writers walk the record field by field, so
 * every walk here must skip fields in the same order and under the same flag tests.
 */
abstract class SlotBackedNode extends DomLibrary {

    /**
     * Reads the primary reference part of a serialized node. When owner is set, it becomes this
     * node's version node before anything is read.
     */
    private class ChildDeserializeStep extends DeserializeStep {
        private final VersionNode owner;

        private final byte[] flags;

        private final int[] bytePos;

        ChildDeserializeStep(VersionNode owner, byte[] flags, int[] bytePos, DeserializeStep nextInList) {
            super(nextInList);
            this.owner = owner;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer s, DeserializeStep stack) throws IOException {
            if (owner != null)
                SlotBackedNode.this.setVersionNodeRaw(owner);
            // With bit 2 clear, a class byte follows in the stream. With bit 2 set, nothing is
            // read, and a reader with no target is pushed.
            if ((flags[bytePos[1]] & 2) == 0) {
                int classes = s.readByte();
                // -128 marks an absent reference
                if (classes == -128) {
                    stack = new CbRefReader(null, flags, bytePos, stack);
                } else {
                    // A new object of the read class receives the referenced data. Its
                    // ObjectDeserializeStep ends up at the head of the returned list, ahead of the
                    // reader that takes next.
                    Server2 next = Server2.newInstance(null, 0, classes);
                    stack = new CbRefReader(next, flags, bytePos, stack);
                    stack = new ObjectDeserializeStep(next, stack);
                }
            } else {
                stack = new CbRefReader(null, flags, bytePos, stack);
            }
            return stack;
        }

    }

    /**
     * Last step for a node. The name, post-processing and owner fields are read in the same order
     * SerializeFrame writes them, so the two must change together.
     */
    private class DeserializeFinisher extends DeserializeStep {
        private final Server2 owner;

        private final byte[] flags;

        private final int[] bytePos;

        DeserializeFinisher(Server2  owner, byte[] flags, int[] bytePos, DeserializeStep nextInList) {
            super(nextInList);
            this.owner = owner;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected DeserializeStep execute(Deserializer s, DeserializeStep stack) throws IOException {
            if (owner != null)
                SlotBackedNode.this.updateReference(owner);
            // Bit 0x80 clear means a name string follows in the stream.
            if ((flags[bytePos[1]] & 0x80) == 0) {
                String name = s.readString();
                SlotBackedNode.this.setInternalName(name);
            }
            SlotBackedNode.this.deserializePostProcess(s);
            SlotBackedNode.this.deserializeOwnerFields(s);
            // Ends this node's owner scope, after all of its fields are read.
            s.popOwner();
            return stack;
        }

    }

    /**
     * Writes this node's name bytes from the slot, then post-processing data and owner fields. The
     * order must match DeserializeFinisher.
     */
    private class SerializeFrame extends SerialFrame {

        SerializeFrame(Page slotpage, int start, int end, int fs, SerializeStep prev) {
            super(slotpage, start, end, fs, prev);
        }

        @Override
        protected SerializeStep serializeStep(DataStreamWriter s, SerializeStep stack) throws IOException {
           byte[] data = slotPage.getDataReadOnly();
            if (!isNullField(data, start) && (data[start + getFlagsOffset(data, start)] & 0x80) == 0) {
                // The name runs from freeSlots to end. freeSlots is advanced past it afterwards,
                // so these bytes are not written twice.
                int len = end - freeSlots;
                assert freeSlots <= end;

                // a leading zero byte means the value is stored as a big string id
                if (data[freeSlots] == 0 && len > 0) {
                    // A big string id always takes 8 bytes here. The id is written through the
                    // session in place of the raw bytes.
                    assert len == 8;
                    long b = getBigStringId(data, freeSlots);
                    SlotBackedNode.serializeBigString(s, SlotBackedNode.this.getSession(), b);
                } else
                    s.writeBytes(data, freeSlots, len);
                freeSlots += len;
            }
            SlotBackedNode.this.serializePostProcess(s);
            SlotBackedNode.this.serializeOwnerFields(s);
            return stack;
        }

    }

    /**
     * Returns the node named by the primary reference, or null when flag bit 2 marks it absent or
     * the field is null. The stored value is a packed difference from this node's page-and-slot,
     * not an absolute id.
     */
    private Server2 readPrimaryReference() {
		checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        // A slot whose end does not lie past its start holds no record. Error 104 then names the
        // class, page id and slot.
        if (end <= start)
			throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        // follow a forwarded record to its actual slot
        if (data[start] <= -127) {
            // A marker of -128 is followed by a packed relative difference to the real slot. The
            // other forwarded form takes the target from getForwardedOid.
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
        if (!isNullField(data, start)
                && (data[start + getFlagsOffset(data, start)] & 2) == 0) {
            // skip the fields stored before the primary reference
            int pos = start;
            pos += getDataOffset(data, start);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
                
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
                // Length-prefixed field. The packed int gives the byte count that follows, so a
                // one-byte prefix holding 5 skips 6 bytes in all.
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
            // These seven packed longs are always present, with no flag guarding them.
            for (int i = 0; i < 7; i++) {
                pos += packedLongLen(data, pos);
            }
            if (!isNullField(data, start)
                    && (data[start + getFlagsOffset(data, start)] & 0x10) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            
            assert pos < end;
            long packed = unpackLong(data, pos);
            long diff = getRelDiff(packed);
            // Adding the difference back to this node's page-and-slot gives the target's
            // page-and-slot.
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return Server2.forPageAndSlot(idpage, idslot);
        } else
            return null;
    }


    @Override
    Server2 readPrimaryReferenceChecked() {
        checkReadAuthority();
        return readPrimaryReference();
    }

    private Server2 readPrimaryReferenceRaw() {
        return readPrimaryReference();
    }


    /**
     * Sets, replaces or removes the primary reference in place. The slot is shrunk or enlarged by
     * the change in packed length.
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

        // When the reference is absent these stay 0. oldlen 0 means there are no bytes to drop or
        // overwrite, and refPos 0 means the position is not found yet.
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
            // Clearing bit 2 here means the reference counts as present from now on. The null
            // branch below sets the bit again.
            data[start + getFlagsOffset(data, start)] &= ~2;
        }


        // If the reference was already absent, oldlen is 0, so only the flag changes.
        if (node == null) {
            // mark the reference as absent and drop its stored bytes
            int pos = start;
            pos += getFlagsOffset(data, start);
            data[pos] |= 2;
            if (oldlen != 0)
                shrinkObject(data, slot, refPos, oldlen);
            return;
        }

        long diff = node.getPageAndSlot() - getPageAndSlot();
        // A node never refers to itself, so a zero difference is not expected.
        assert diff != 0 : diff;
        long packed = getAbsDiff(diff);

        // The reference had no bytes. This walk finds the point after the last preceding field,
        // and it is inserted there with oldlen 0.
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

        // Only the difference in encoded size is moved. For example, an old value of 2 bytes and a
        // new one of 4 enlarges the slot by 2.
        int len = packedLongLen(packed);
        if (len < oldlen)
            shrinkObject(data, slot, refPos, oldlen - len);
        else if (len > oldlen) {
            // enlarging may move the record, so locate it again
            if (enlarge(data, slot, refPos, len - oldlen)) {
                // enlarge returned true, so the record may sit elsewhere. The offset from start is
                // kept, and after the slot is located again it gives the new refPos.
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
        // Written last, after the slot has exactly len bytes at refPos for the value.
        packLong(data, refPos, packed);
    }


    @Override
    void setPrimaryReference(Server2 node) {
        checkWriteAuthority();
        writePrimaryReference(node);
    }

    private void setPrimaryReferenceRaw(Server2 node) {
        writePrimaryReference(node);
    }

    
    /**
     * Returns the node named by the alternative reference, or null when flag bit 1 marks it
     * absent. It is stored right after the primary reference and uses the same relative encoding.
     */
    private Server2 readAltReference() {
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
            return Server2.forPageAndSlot(idpage, idslot);
        } else
            return null;
    }


    @Override
    Server2 readAltReferenceChecked() {
        checkReadAuthority();
        return readAltReference();
    }
    
    private Server2 readAltReferenceRaw() {
        return readAltReference();
    }
    
}
