package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Node whose reference fields are read and written directly in the record bytes of its page slot.
 * Each accessor finds the record and follows at most one forwarding hop. It then walks the same
 * field sequence to reach its field. References are stored as packed differences from this node's
 * own page-and-slot id.
 */
abstract class AbstractNode extends SegmentBackedNode {

    /**
     * Returns null when the stored packed value is 0. The difference is added to this node's own
     * id, not to the forwarded record's location, so the reference stays valid when the record is
     * moved.
     */
    private NodeBase readAlReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        // The slot entry gives the record start at offset and its end at offset - 2. end <= start
        // means the slot holds no record, which is reported as error 104 with class, page id and
        // slot.
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // a forwarded record keeps its data in another slot
        if (data[start] <= -127) {
            long refps;
            // A marker of -128 stores the target as a packed relative difference right after the
            // marker byte. -127 takes it from getForwardedOid(). Only one hop is followed, so the
            // target must hold the record itself.
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The short at byte 27 of the target page bounds its valid slot numbers.
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The walk skips three header bytes and then the fields before the one wanted. Each
        // length-prefixed field costs its prefix width plus its length; a 1-byte prefix holding 5
        // advances pos by 6.
        int pos = start;
        pos += 3;
        // Bit 6 of the third header byte clear means an extra packed long is present.
        if (((data[start + 2] & 1 << 6) == 0)) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        // Bit 7, and below bit 6, of the second header byte clear means a length-prefixed field is
        // present; both prefix and content are skipped.
        if (((data[start + 1] & 1 << 7) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (((data[start + 1] & 1 << 6) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        // The field must start inside the record; a walk past end means the flags and the stored
        // fields disagree.
        assert pos < end;
        long packed = unpackLong(data, pos);
        if (packed == 0L) return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return NodeBase.loadNode(idpage, idslot);
    }

    @Override
    protected NodeBase getAlReference() {
        return readAlReference();
    }

    /**
     * Overwrites the packed value in place. Null is stored as 0. A new value can pack to a
     * different width, so the record is resized at valuePos before writing.
     */
    private void writeAlReference(NodeBase value) {
    
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int valuePos = 0;
        int pos = start;
        pos += 3;
        if (((data[start + 2] & 1 << 6) == 0)) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (((data[start + 1] & 1 << 7) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (((data[start + 1] & 1 << 6) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(data, valuePos);

        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // 0 encodes null, so a node referring to its own id is not allowed here.
            assert diff != 0L: diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        // Resizing at valuePos shifts only the bytes after it, so every earlier field keeps its
        // distance from start.
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else
        if (len > oldlen) {
            // A true result means the record was relocated. The data, slot and start held here are
            // then stale, so the record is resolved again from this node's own slot. valuePos is
            // rebuilt from its distance to start: a value at old start + 12 is written at new
            // start + 12.
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset =  getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    
                    assert slot < Page.readUnsignedShort(data, 27): slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                valuePos = start + relative;
            }
        }
        // Written only after resizing, so the value exactly fills its width.
        packLong(data, valuePos, packed);
        
    }

    @Override
    protected void setAlReference(NodeBase value) {
        checkWriteAuthority();
        writeAlReference(value);
    }

    /**
     * The field sits one packed long beyond the one read by readAlReference; null is again stored
     * as 0.
     */
    private LibraryContext readAnReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if (((data[start + 2] & 1 << 6) == 0)) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (((data[start + 1] & 1 << 7) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (((data[start + 1] & 1 << 6) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos < end;
        long packed = unpackLong(data, pos);
        if (packed == 0L) return null;
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryContext.loadContext(idpage, idslot);
    }

    @Override
    protected LibraryContext getAnReference() {
        return readAnReference();
    }

    /**
     * Same resize and relocation handling as writeAlReference, one packed long further into the
     * record.
     */
    private void writeAnReference(LibraryContext value) {
    
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int valuePos = 0;
        int pos = start;
        pos += 3;
        if (((data[start + 2] & 1 << 6) == 0)) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (((data[start + 1] & 1 << 7) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (((data[start + 1] & 1 << 6) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(data, valuePos);

        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L: diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else
        if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset =  getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    
                    assert slot < Page.readUnsignedShort(data, 27): slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, packed);
        
    }

    @Override
    protected void setAnReference(LibraryContext value) {
        checkWriteAuthority();
        writeAnReference(value);
    }

    /**
     * This field can be absent altogether. When bit 4 of the second header byte is set, no bytes
     * are stored for it, and 0 has no special meaning.
     */
    private com.minetra.xDB_10_3_0.ObjectHashTable readLReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // bit 4 of the second header byte marks an absent reference
        if (((data[start + 1] & 1 << 4) != 0)) {
            return null;
        }
        // The field is two packed longs beyond the one read by readAlReference.
        int pos = start;
        pos += 3;
        if (((data[start + 2] & 1 << 6) == 0)) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if (((data[start + 1] & 1 << 7) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if (((data[start + 1] & 1 << 6) == 0)) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos < end;
        long packed = unpackLong(data, pos);
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return com.minetra.xDB_10_3_0.ObjectHashTable.loadTable(idpage, idslot);
    }

    /**
     * This getter checks read authority; readLReferenceDirect does not.
     */
    @Override
    public com.minetra.xDB_10_3_0.ObjectHashTable getLReference() {
        checkReadAuthority();
        return readLReference();
    }

    private com.minetra.xDB_10_3_0.ObjectHashTable readLReferenceDirect() {
        return readLReference();
    }

    /**
     * Handles all four transitions between absent and present. Making the field absent removes its
     * bytes entirely. Making it present inserts its full packed width.
     */
    private void writeLReference(com.minetra.xDB_10_3_0.ObjectHashTable value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset =  getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(
                    unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int valuePos = 0;
        // The flag is cleared before any walk; the walk never tests bit 4. oldlen stays 0 and
        // valuePos stays 0 to mark the field as not yet located.
        if (((data[start + 1] & 1 << 4) != 0)) {
            data[start + 1] &= ~(1 << 4);
        } else {
            int pos = start;
            pos += 3;
            if (((data[start + 2] & 1 << 6) == 0)) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if (((data[start + 1] & 1 << 7) == 0)) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if (((data[start + 1] & 1 << 6) == 0)) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(data, valuePos);
        }
        // Null sets the flag again and removes the old bytes. If the field was already absent,
        // oldlen is 0 and nothing is removed.
        if (value == null) {
            int pos = start;
            pos += 1;
            data[pos] |= 1 << 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
            return;
        }

        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L: diff;
        long packed = getAbsDiff(diff);
        // valuePos is still 0 only when the field was absent. It is located now, and the enlarge
        // below inserts the whole width because oldlen is 0.
        if (valuePos == 0) {
            int pos = start;
            pos += 3;
            if (((data[start + 2] & 1 << 6) == 0)) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if (((data[start + 1] & 1 << 7) == 0)) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if (((data[start + 1] & 1 << 6) == 0)) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            valuePos = pos;
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else
        if (len > oldlen) {
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset =  getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(
                            unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    
                    assert slot < Page.readUnsignedShort(data, 27): slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, packed);
        
    }

    @Override
    public void setLReference(com.minetra.xDB_10_3_0.ObjectHashTable value) {
        checkWriteAuthority();
        writeLReference(value);
    }

    /**
     * Skips the write authority check, for use while deserializing.
     */
    private void writeLReferenceDirect(com.minetra.xDB_10_3_0.ObjectHashTable value) {
        writeLReference(value);
    }

    /**
     * Deserialization runs as a chain of steps. Each step first stores the object completed by the
     * step below it, then reads the next field. A type byte of -128 means a null reference with no
     * object following. Otherwise the new object's step is pushed above the step that will store
     * it, so the object is fully read first.
     */
    private class HeaderReader extends com.minetra.core.DeserializeStep {
        private final com.minetra.xDB_10_3_0.ObjectHashTable owner;
        private final byte[] flags;

        HeaderReader(com.minetra.xDB_10_3_0.ObjectHashTable owner, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.owner = owner;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
            if (owner != null)
                writeLReferenceDirect(owner);
            // Bit 3 of flags[1] set means no type byte for this field appears in the stream.
            if (!((flags[1] & 1 << 3)!=0)) {
                int type = deserializer.readByte();
                if (type == -128)
                    stack = new ContentStep(null, flags, stack);
                else {
                    com.minetra.core.PermissionEntry value = com.minetra.core.PermissionEntry.newEntry(null, 0, type);
                    stack = new ContentStep(value, flags, stack);
                    stack = new com.minetra.core.DeserializeObjectStep(value, stack);
                }
            } else
                stack = new ContentStep(null, flags, stack);
            return stack;
        }
    }

    private class IdStep extends com.minetra.core.DeserializeStep {
        private final com.minetra.core.index.ChildIndexNode index;
        private final byte[] flags;

        IdStep(com.minetra.core.index.ChildIndexNode value, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.index = value;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
            if (index != null)
                writeIndexRefUnchecked(index);
            long packed = deserializer.readLong();
            setPackedLong(packed);
            if (!((flags[1] & 1 << 5)!=0)) {
                String name = deserializer.readString();
                setStringValueInternal(name);
            }
            int type = deserializer.readByte();
            if (type == -128)
                stack = new AttributeDeserializeStep(null, flags, stack);
            else {
                VersionListNode ref = VersionListNode.newNode(null, 0, type);
                stack = new AttributeDeserializeStep(ref, flags, stack);
                stack = new com.minetra.core.DeserializeObjectStep(ref, stack);
            }
            return stack;
        }
    }

    private class AttributeDeserializeStep extends com.minetra.core.DeserializeStep {
        private final VersionListNode attribute;
        private final byte[] flagBytes;

        AttributeDeserializeStep(VersionListNode value, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.attribute = value;
            this.flagBytes = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
            if (attribute != null)
                setReferenceInternal(attribute);
            
            // Bit 2 of flagBytes[1] set means no type byte for this field appears in the stream.
            if (!((flagBytes[1] & 1 << 2)!=0)) {
                int type = deserializer.readByte();
                if (type == -128)
                    stack = new AttributeStep(null, flagBytes, stack);
                else {
                    BackLink value = BackLink.newLink(null, 0, type);
                    stack = new AttributeStep(value, flagBytes, stack);
                    stack = new com.minetra.core.DeserializeObjectStep(value, stack);
                }
            } else
                stack = new AttributeStep(null, flagBytes, stack);
            return stack;
        }
    }

    /**
     * Last step for this node: it pushes nothing new, so the returned stack resumes the outer
     * step.
     */
    private class ContentDeserializeStep extends com.minetra.core.DeserializeStep {
        private final BackLink valueRef;
        private final byte[] flags;

        ContentDeserializeStep(BackLink value, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.valueRef = value;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
            if (valueRef != null)
                setValueUnchecked(valueRef);
            // popOwner runs last, after post-processing and the owner fields have been read for
            // this node.
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
			deserializer.popOwner();
            return stack;
        }
    }
}
