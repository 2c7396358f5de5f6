package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.PermissionEntry;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Node whose fields are stored packed in a page slot. Each accessor finds the record, following
 * one forwarding stub, and walks the fields in stored order to reach its own. All accessors must
 * agree on that order: owner link, then owner ref, then the long field.
 */
abstract class StoredNode2 extends NodeBase {

    // Steps that read the stored fields one after another while deserializing

    private class PermissionStep extends DeserializeStep {
        private final PermissionEntry permissions;
        private final byte[] flags;
        
        PermissionStep(PermissionEntry value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.permissions = value;
            this.flags = flags;
        }
        
        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Null permissions leave the node's permissions as they are.
            if (permissions != null) {StoredNode2.this.setPermissionsInternalUnprotected(permissions);}
            int type = deserializer.readByte();
            // A type byte of -128 marks an absent reference. No object follows in the stream, so
            // the next step gets null.
            if (type == -128) {
                stack = new IdFrame(null, flags, stack);
            } else {
                ChildIndexNode value = ChildIndexNode.fromTypeCode(null, 0, type);
                stack = new IdFrame(value, flags, stack);
                // Pushed after IdFrame so it runs first and fills value before IdFrame stores it.
                stack = new DeserializeObjectStep(value, stack);
            }
            return stack;
        }
    }
    
    private class IdFrame extends DeserializeStep {
        private final ChildIndexNode index;
        private final byte[] flags;
        
        IdFrame(ChildIndexNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.index = value;
            this.flags = flags;
        }
        
        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Uses the raw setter, so no write-authority check happens during load.
            if (index != null) {StoredNode2.this.setOwnerLinkRaw(index);}
            long value = deserializer.readLong();
            StoredNode2.this.setLongField(value);
            // If bit 0x0010 of flags[1] is set, the string was not written and must not be read.
            // Reading it anyway would shift every following field.
            if ((flags[1] & 0x0010) == 0) {
                String text = deserializer.readString();
                StoredNode2.this.storeStringValue(text);
            }
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new BigValueStage(null, flags, stack);
            } else {
                VersionListNode versions = VersionListNode.fromTypeCode(null, 0, type);
                stack = new BigValueStage(versions, flags, stack);
                stack = new DeserializeObjectStep(versions, stack);
            }
            return stack;
        }
    }
    
    private class BigValueStage extends DeserializeStep {
        private final VersionListNode firstRef;
        private final byte[] flags;
        
        BigValueStage(VersionListNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.firstRef = value;
            this.flags = flags;
        }
        
        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (firstRef != null) {StoredNode2.this.writeReferenceDirect(firstRef);}
            // Bit 0x0002 here, and bits 0x0001 and 0x0080 below, gate optional fields the same
            // way. A skipped field still moves on to the next step, with null.
            if ((flags[1] & 0x0002) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new SecondRefStep(null, flags, stack);
                } else {
                    BackLink value = BackLink.fromTypeCode(null, 0, type);
                    stack = new SecondRefStep(value, flags, stack);
                    stack = new DeserializeObjectStep(value, stack);
                }
            } else {
                stack = new SecondRefStep(null, flags, stack);
            }
            return stack;
        }
    }
    
    private class SecondRefStep extends DeserializeStep {
        private final BackLink pendingType;
        private final byte[] flags;
        
        SecondRefStep(BackLink value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.pendingType = value;
            this.flags = flags;
        }
        
        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (pendingType != null) {StoredNode2.this.writeOwnerRefDirect(pendingType);}
            if ((flags[1] & 0x0001) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new FinishStep(null, flags, stack);
                } else {
                    BackLink value = BackLink.fromTypeCode(null, 0, type);
                    stack = new FinishStep(value, flags, stack);
                    stack = new DeserializeObjectStep(value, stack);
                }
            } else {
                stack = new FinishStep(null, flags, stack);
            }
            return stack;
        }
    }
    
    private class FinishStep extends DeserializeStep {
        private final BackLink content;
        private final byte[] flags;
        
        FinishStep(BackLink value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.content = value;
            this.flags = flags;
        }
        
        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (content != null) {StoredNode2.this.writeReferenceUnchecked(content);}
            if ((flags[1] & 0x0080) == 0) {
                String value = deserializer.readString();
                StoredNode2.this.writeStringUnchecked(value);
            }
            // Post-processing and the owner fields are read only after all stored fields have been
            // applied.
            StoredNode2.this.deserializePostProcess(deserializer);
            StoredNode2.this.deserializeOwnerFields(deserializer);
            // Popping the owner is the last act of the chain. The stack returned is whatever lay
            // below the first step.
            deserializer.popOwner();
            return stack;
        }
    }

    /**
     * Rewrites the owner-link field in place. The stored value is 0 for null. Otherwise it is the
     * encoded difference between the target's page-and-slot and this node's, so it depends on this
     * node's own location.
     */
    private void writeOwnerLink(ChildIndexNode v) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotEntry(bytes, offset);
        int end = Page.readSlotEntry(bytes, offset - 2);
        // An end not past start means the slot holds no record. Error 104 names the class, the
        // page id and the slot.
        if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A first byte of -128 or -127 marks a forwarding stub. -128 carries a packed relative
        // offset at start+1, and -127 uses getForwardedOid(). Only one hop is followed, so the
        // target must hold the record itself.
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getPageAndSlot()+ getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readSlotEntry(bytes, 27)): slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotEntry(bytes, offset);
            end = Page.readSlotEntry(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        // skip the fields stored before this one
        int pos = start;
        // Three header bytes. start+1 holds the flag bits tested below.
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x40) == 0) {
            // Length-prefixed field: skip both the prefix and its payload. For example, a one-byte
            // prefix holding 5 moves pos by 6.
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        // When bit 0x08 (and bit 0x04 below) is set, that packed long is absent and takes no
        // bytes.
        if ((bytes[start + 1] & 0x0008) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 0x0004) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        fieldPos = pos;
        assert fieldPos < end;
        // Packed longs vary in length, so the old encoded size is needed before anything is
        // written.
        oldlen = packedLongLen(bytes, fieldPos);
        long value;
        if (v == null) { value = 0; }
        else {
            long diff = v.getPageAndSlot() - getPageAndSlot();
            // A diff of 0 cannot be stored, because 0 means null, so the link never points at this
            // node itself.
            assert diff != 0: diff;
            value = getAbsDiff(diff);
        }
        int len = packedLongLen(value);
        // The field is resized to exactly the new encoded length, so the fields after it stay
        // where the walk expects them.
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) {
            // A true result is treated as the record having moved. Page, slot and start are looked
            // up again, forwarding included, and the field is found at the same offset from the
            // new start. For example, start+40 before becomes newStart+40 after.
            if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readSlotEntry(bytes, offset);
                end = Page.readSlotEntry(bytes, offset - 2);
                if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (bytes[start] <= -127) {
                    long refps = (bytes[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < Page.readSlotEntry(bytes, 27)): slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotEntry(bytes, offset);
                    end = Page.readSlotEntry(bytes, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }
        // Writes exactly len bytes, which matches the resized field.
        packLong(bytes, fieldPos, value);
    }

    @Override
    public void setOwner(ChildIndexNode v) {
        // Checks write authority. setOwnerLinkRaw skips the check and is what the load chain uses.
        checkWriteAuthority();
        writeOwnerLink(v);
    }
    
    private void setOwnerLinkRaw(ChildIndexNode v) {
        writeOwnerLink(v);
    }

    /**
     * Reads the owner ref, the packed long right after the owner link. Only a read-only view of
     * the page is taken.
     */
    private DatabaseImpl readOwnerRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotEntry(bytes, offset);
        int end = Page.readSlotEntry(bytes, offset - 2);
        if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getPageAndSlot()+ getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readSlotEntry(bytes, 27)): slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotEntry(bytes, offset);
            end = Page.readSlotEntry(bytes, offset - 2);
            assert end > start;
        }
        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x0008) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 0x0004) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        // Skips the owner-link field. This walk must stay in step with the one in writeOwnerRef.
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        long packed = unpackLong(bytes, pos);
        // 0 is the null encoding that writeOwnerRef stores.
        if (packed == 0) return null;
        // getRelDiff reverses the getAbsDiff applied on write. Adding back this node's
        // page-and-slot gives the target's.
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DatabaseImpl.fromPageSlot(idpage, idslot);
    }

    @Override
    DatabaseImpl getOwner() {
        checkReadAuthority();
        DatabaseImpl sn = readOwnerRef();
        return sn;
    }

    @Override
    protected DatabaseImpl getOwnerRaw() {
        DatabaseImpl sn = readOwnerRef();
        return sn;
    }
    
    /**
     * Same layout handling as writeOwnerLink, one field further on. A null owner is stored as 0,
     * and a non-null owner is stored relative to this node.
     */
    private void writeOwnerRef(DatabaseImpl v) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotEntry(bytes, offset);
        int end = Page.readSlotEntry(bytes, offset - 2);
        if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getPageAndSlot()+ getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readSlotEntry(bytes, 27)): slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotEntry(bytes, offset);
            end = Page.readSlotEntry(bytes, offset - 2);
            assert end > start;
        }
        // Shrinking is not followed by a fresh lookup, so the record is taken to stay in place.
        // Only a true result from enlarge triggers a re-locate.
        int oldlen = 0;
        int fieldPos = 0;
        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x0008) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 0x0004) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(bytes, fieldPos);
        long value;
        if (v == null) { value = 0; }
        else {
            long diff = v.getPageAndSlot() - getPageAndSlot();
            assert diff != 0: diff;
            value = getAbsDiff(diff);
        }
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else {
            if (len > oldlen) {
                if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                    int relative = fieldPos - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotEntry(bytes, offset);
                    end = Page.readSlotEntry(bytes, offset - 2);
                    if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readSlotEntry(bytes, 27)): slot;
                        offset = getOffset(bytes, slot);
                        start = Page.readSlotEntry(bytes, offset);
                        end = Page.readSlotEntry(bytes, offset - 2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }
        }
        packLong(bytes, fieldPos, value);
    }

    @Override
    void setOwnerRef(DatabaseImpl sn) {
        checkWriteAuthority();
        writeOwnerRef(sn);
    }

    @Override
    protected void setOwnerRefRaw(DatabaseImpl sn) {
        writeOwnerRef(sn);
    }
    
    
    /**
     * The long field follows the owner ref, so the walk skips one more packed long than
     * readOwnerRef does.
     */
    private long readLongField() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotEntry(bytes, offset);
        int end = Page.readSlotEntry(bytes, offset - 2);
        if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getPageAndSlot()+ getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readSlotEntry(bytes, 27)): slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotEntry(bytes, offset);
            end = Page.readSlotEntry(bytes, offset - 2);
            assert end > start;
        }
        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x0008) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 0x0004) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        return unpackLong(bytes, pos);
    }

    @Override
    public long getLongField() {
        checkReadAuthority();
        return readLongField();
    }
    
    
    /**
     * Stored as a plain packed long, not relative to this node. There is no null case, and 0 is an
     * ordinary value here.
     */
    private void writeLongField(long v) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readSlotEntry(bytes, offset);
        int end = Page.readSlotEntry(bytes, offset - 2);
        if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getPageAndSlot()+ getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readSlotEntry(bytes, 27)): slot;
            offset = getOffset(bytes, slot);
            start = Page.readSlotEntry(bytes, offset);
            end = Page.readSlotEntry(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x0008) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 0x0004) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(bytes, fieldPos);
        // The new length depends on the value itself, so changing the value can grow or shrink the
        // record.
        int len = packedLongLen(v);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fieldPos, oldlen - len);
        } else {
            if (len > oldlen) {
                if (enlarge(bytes, slot, fieldPos, len - oldlen)) {
                    int relative = fieldPos - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(bytes, slot);
                    start = Page.readSlotEntry(bytes, offset);
                    end = Page.readSlotEntry(bytes, offset - 2);
                    if (end <= start) throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (bytes[start] <= -127) {
                        long refps = (bytes[start] == -128) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readSlotEntry(bytes, 27)): slot;
                        offset = getOffset(bytes, slot);
                        start = Page.readSlotEntry(bytes, offset);
                        end = Page.readSlotEntry(bytes, offset - 2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }
        }
        packLong(bytes, fieldPos, v);
    }

    @Override
    public void setLongField(long v) {
        writeLongField(v);
    }
    
}
