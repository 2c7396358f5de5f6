package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialWriter;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.xDB_10_3_0.Namebase;

import java.io.IOException;

// Reference and value accessors for stored nodes, and the serialization steps
// that handle big strings and owner links.
abstract class StoredNode2 extends NodeBase {

    /**
     * Writes the tail string of a stored record, either inline or as a big string, then its
     * post-process and owner fields.
     */
    private class BytesSerializer extends SlotPageStep {

        BytesSerializer(com.minetra.kernel.Page slotpage,
                        int start,
                        int end,
                        int freeStart,
                        WriteTask next) {
            super(slotpage, start, end, freeStart, next);
        }

        @Override
        protected WriteTask write(SerialWriter serializer, WriteTask stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            // Bit 0x80 of header byte 1 clear means the record carries a string in the bytes from
            // freeSpace to end. FinishStep tests the same bit in flags[1] before reading a string
            // back, so writer and reader must agree on it.
            if ((data[start + 1] & 0x80) == 0) {
                int len = end - freeSpace;
                assert freeSpace <= end;
                // A leading zero byte in a non-empty tail marks an 8-byte big-string id rather
                // than inline bytes. An empty tail takes the else branch and is written as zero
                // length-prefixed bytes.
                if (data[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = StoredNode2.getBigStringId(data, freeSpace);
                    StoredNode2.serializeBigString(serializer, StoredNode2.this.getSession(), stringId);
                } else {
                    serializer.writeLengthPrefixedBytes(data, freeSpace, len);
                }
                freeSpace += len;
            }
            // Post-process data and then owner fields follow the string, in the order FinishStep
            // reads them back. Reordering either side breaks the stream.
            StoredNode2.this.serializePostProcess(serializer);
            StoredNode2.this.serializeOwnerFields(serializer);
            return stack;
        }
    }

    /**
     * Deserialization step that stores the first reference and schedules reading of the second.
     */
    private class BigValueStage extends DeserializeStep {
        private final VersionListNode firstRef;
        private final byte[] flags;
        BigValueStage(VersionListNode value,
                      byte[] flags,
                      DeserializeStep stack) {
            super(stack);
            this.firstRef = value;
            this.flags = flags;
        }
        @Override
        protected DeserializeStep advance(Deserializer deserializer,
                                          DeserializeStep stack) throws IOException {
            if (firstRef != null) StoredNode2.this.writeReferenceDirect(firstRef);
            // Read secondRef.
            if ((flags[1] & 0x2) == 0) {
                int type = deserializer.readByte();
                // A type byte of -128 marks an absent second reference.
                if (type == -128) {
                    stack = new SecondRefStep(null, flags, stack);
                } else {
                    BackLink value =
                        BackLink.fromType
                        (null,
                         0,
                         type);
                    // DeserializeObjectStep is pushed last so it is returned on top. It fills
                    // value before SecondRefStep, which sits beneath it and holds the same object.
                    stack = new SecondRefStep(value, flags, stack);
                    stack = new DeserializeObjectStep(value, stack);
                }
            } else {
                BackLink value = null;
                stack = new SecondRefStep(value, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Final deserialization step. It stores the second reference, the optional string,
     * post-process data and owner fields, then pops the owner.
     */
    private class FinishStep extends DeserializeStep {
        private final BackLink content;
        private final byte[] flags;
        FinishStep(BackLink value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.content = value;
            this.flags = flags;
        }
        @Override
        protected DeserializeStep advance(Deserializer deserializer,
                                          DeserializeStep stack) throws IOException {
            if (content != null) StoredNode2.this.writeReferenceUnchecked(content);
            // Same bit 0x80 that BytesSerializer tests before writing the string, so a string is
            // read only when one was written.
            if ((flags[1] & 0x80) == 0) {
                String value = deserializer.readString();
                StoredNode2.this.writeStringUnchecked(value);
            }
            StoredNode2.this.deserializePostProcess(deserializer);
            StoredNode2.this.deserializeOwnerFields(deserializer);
            deserializer.popOwner();
            return stack;
        }
    }

    @Override
    protected Namebase getValue() {
        return readOwnerLink();
    }

    /**
     * Rewrites the packed value field in place, after following any forwarding entry. The field
     * holds the difference from this node's page-and-slot, and 0 stands for null. The record is
     * resized when the encoded length changes.
     */
    private void writeValue(Namebase value) {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        // An end at or before start means the slot has no extent. Error 104 names the class, page
        // and slot.
        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            // A first byte of -128 holds a packed relative difference at start+1, added to this
            // node's own page-and-slot. -127 takes the target from getForwardedOid instead.
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        // This walk must match the record layout. It covers byte 0, two header bytes, a packed
        // long and a packed int. Next come two optional length-prefixed blocks, present when bits
        // 0x40 and 0x20 of byte 1 are clear. Then three packed longs, and two optional packed
        // longs present when bits 8 and 4 are clear. The value field starts here. The reference
        // readers and writers repeat the walk, so a layout change must be made in all of them.
        int fieldOffset = 0; {
            int x = start;
            x++; // byte[0]
            x += 2; // header bytes [1-2]
            x += packedLongLen(data, x);
            x += packedIntLen(data, x);
            if ((data[start + 1] & 0x40) == 0) {
                // Skips the length prefix plus the byte count it holds.
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            if ((data[start + 1] & 0x20) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);

            if ((data[start + 1] & 8) == 0) {
                x += packedLongLen(data, x);
            }
            if ((data[start + 1] & 4) == 0) {
                x += packedLongLen(data, x);
            }
            fieldOffset = x;
            assert fieldOffset < end;
        }
        // The old encoded length is taken before writing so the record is resized by the exact
        // difference. For example, a 1-byte field replaced by a 3-byte encoding grows by 2.
        oldlen = packedLongLen(data, fieldOffset);
        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero difference would point at this node itself. It is asserted against because a
            // packed 0 is read back as null.
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }

        int len = packedLongLen(packed);
        // Equal lengths need no resize and are overwritten in place.
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            // The field's distance from start survives relocation and is reapplied to the new
            // start.
            int relative = fieldOffset - start;
            // The object may have moved; locate it again.
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException
                    (104,
                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps =
                    data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                    getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        // Written only after any resize, so the encoding exactly fills the bytes reserved for it.
        packLong(data, fieldOffset, packed);
    }

    @Override
    protected void setValue(Namebase value) {
        // The authority check comes before any page is opened for writing.
        checkWriteAuthority();
        writeValue(value);
    }

    /**
     * Returns the node named by the first reference field, which directly follows the value field.
     * A packed 0 returns null. No authority check is made here; getReference adds one.
     */
    private DomNode readReference() {
        checkInterrupt();

        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int x = start;
        x++; // byte[0]
        x += 2; // header bytes [1-2]
        x += packedLongLen(data, x);
        x += packedIntLen(data, x);
        if ((data[start + 1] & 0x40) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        if ((data[start + 1] & 0x20) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);

        if ((data[start + 1] & 8) == 0) {
            x += packedLongLen(data, x);
        }
        if ((data[start + 1] & 4) == 0) {
            x += packedLongLen(data, x);
        }

        // Skip the value field.
        x += packedLongLen(data, x);
        assert x < end;

        long packed = unpackLong(data, x);
        if (packed == 0L)
            return null;
        // Stored as a difference from this node. For example, if this node is at page-and-slot
        // 1000 and the difference decodes to -5, the target is 995.
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return DomNode.fromPageSlot(idpage, idslot);
    }

    @Override
    protected DomNode getReference() {
        checkReadAuthority();
        return readReference();
    }

    /**
     * Reads the same field as getReference but skips checkReadAuthority.
     */
    private DomNode peekReference() {
        return readReference();
    }

    /**
     * Same rules as writeValue, applied to the first reference one packed long further on. Null is
     * stored as 0, and the record is shrunk, enlarged or relocated as the length changes.
     */
    private void writeReference(DomNode value) {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fieldOffset = 0; {
            int x = start;
            x++; // byte[0]
            x += 2; // header bytes [1-2]
            x += packedLongLen(data, x);
            x += packedIntLen(data, x);
            if ((data[start + 1] & 0x40) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            if ((data[start + 1] & 0x20) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);

            if ((data[start + 1] & 8) == 0) {
                x += packedLongLen(data, x);
            }
            if ((data[start + 1] & 4) == 0) {
                x += packedLongLen(data, x);
            }

            // Skip the value field.
            x += packedLongLen(data, x);
            fieldOffset = x;
            assert fieldOffset < end;
        }
        oldlen = packedLongLen(data, fieldOffset);
        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }

        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            // The object may have moved; locate it again.
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException
                    (104,
                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps =
                    data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                    getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, packed);
    }

    @Override
    protected void setReference(DomNode value) {
        // The authority check comes before any page is opened for writing.
        checkWriteAuthority();
        writeReference(value);
    }

    /**
     * Returns the node named by the second reference field, which follows the value field and the
     * first reference. A packed 0 returns null.
     */
    private DomNode readSecondReference() {
        checkInterrupt();

        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int x = start;
        x++; // byte[0]
        x += 2; // header bytes [1-2]
        x += packedLongLen(data, x);
        x += packedIntLen(data, x);
        if ((data[start + 1] & 0x40) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        if ((data[start + 1] & 0x20) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);

        if ((data[start + 1] & 8) == 0) {
            x += packedLongLen(data, x);
        }
        if ((data[start + 1] & 4) == 0) {
            x += packedLongLen(data, x);
        }

        // Skip the value field and the first reference.
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        assert x < end;

        long packed = unpackLong(data, x);
        if (packed == 0L)
            return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return DomNode.fromPageSlot(idpage, idslot);
    }

    @Override
    protected DomNode getSecondReference() {
        checkReadAuthority();
        return readSecondReference();
    }

    /**
     * Reads the same field as getSecondReference without the read authority check.
     */
    private DomNode peekSecondReference() {
        return readSecondReference();
    }

    /**
     * Same rules as writeValue, applied to the second reference two packed longs past the value
     * field's start.
     */
    private void writeSecondReference(DomNode value) {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fieldOffset = 0; {
            int x = start;
            x++; // byte[0]
            x += 2; // header bytes [1-2]
            x += packedLongLen(data, x);
            x += packedIntLen(data, x);
            if ((data[start + 1] & 0x40) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            if ((data[start + 1] & 0x20) == 0) {
                x += packedIntLen(data, x) + unpackInt(data, x);
            }
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);

            if ((data[start + 1] & 8) == 0) {
                x += packedLongLen(data, x);
            }
            if ((data[start + 1] & 4) == 0) {
                x += packedLongLen(data, x);
            }

            // Skip the value field and the first reference.
            x += packedLongLen(data, x);
            x += packedLongLen(data, x);
            fieldOffset = x;
            assert fieldOffset < end;
        }
        oldlen = packedLongLen(data, fieldOffset);
        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }

        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            // The object may have moved; locate it again.
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException
                    (104,
                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

            if (data[start] <= -127) {
                long refps =
                    data[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                    getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, packed);
    }

    @Override
    protected void setSecondReference(DomNode value) {
        checkWriteAuthority();
        writeSecondReference(value);
    }

    /**
     * Returns the index node named by the field after the value and both references, resolved as a
     * ChildIndexNode. A packed 0 returns null.
     */
    private ChildIndexNode readIndexReference() {
        checkInterrupt();

        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException
                (104,
                 getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Follow a forwarding entry.
        if (data[start] <= -127) {
            long refps =
                data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int x = start;
        x++; // byte[0]
        x += 2; // header bytes [1-2]
        x += packedLongLen(data, x);
        x += packedIntLen(data, x);
        if ((data[start + 1] & 0x40) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        if ((data[start + 1] & 0x20) == 0) {
            x += packedIntLen(data, x) + unpackInt(data, x);
        }
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);

        if ((data[start + 1] & 8) == 0) {
            x += packedLongLen(data, x);
        }
        if ((data[start + 1] & 4) == 0) {
            x += packedLongLen(data, x);
        }

        // Skip the value field, the first and the second reference.
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        x += packedLongLen(data, x);
        assert x < end;
        long packed = unpackLong(data, x);
        if (packed == 0L)
            return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return ChildIndexNode.fromPageSlot(idpage, idslot);
    }

    @Override
    public ChildIndexNode getIndexReference() {
        checkReadAuthority();
        return readIndexReference();
    }

    /**
     * Reads the same field as getIndexReference without the read authority check.
     */
    private ChildIndexNode peekIndexReference() {
        return readIndexReference();
    }

}
