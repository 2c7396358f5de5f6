package com.minetra.dom;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.PermissionEntry;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;

abstract class StoredNode2 extends NodeBase {

    /**
     * This deserialization step attaches the linked node. It then reads the permission holder,
     * unless flag 0x04 in header[1] says none is stored.
     */
    private class ChildLinkReader extends DeserializeStep {
        private final ObjectHashTable linkedNode;
        private final byte[] header;

        ChildLinkReader(ObjectHashTable linkedNode, byte[] header, DeserializeStep next) {
            super(next);
            this.linkedNode = linkedNode;
            this.header = header;
        }

        @Override
        protected DeserializeStep advance(com.minetra.core.Deserializer dis, DeserializeStep next)
                throws IOException {
            if (linkedNode != null) {
                StoredNode2.this.setLinkedNodeInternal(linkedNode);
            }
            if ((header[1] & 0x04) == 0) {
                int permHolderType = dis.readByte();
                if (permHolderType == (byte) 0b10000000) {
                    // type byte -128 marks an absent value
                    next = new PermissionStep(null, header, next);
                } else {
                    PermissionEntry permHolder = PermissionEntry.create(null, 0, permHolderType);
                    next = new PermissionStep(permHolder, header, next);
                    // The returned step runs next, so the holder's body is read before
                    // PermissionStep receives it. Swapping these two lines would hand
                    // PermissionStep a holder that has not been read yet.
                    next = new DeserializeObjectStep(permHolder, next);
                }
            } else {
                // With flag 0x04 set no type byte is in the stream, and PermissionStep gets null
                // just as for an absent value.
                next = new PermissionStep(null, header, next);
            }
            return next;
        }
    }

    /**
     * This step restores the owner link, the long field, an optional string and the version list
     * node, in that stream order.
     */
    private class IdFrame extends DeserializeStep {
        private final ChildIndexNode index;
        private final byte[] header;

        IdFrame(ChildIndexNode index, byte[] header, DeserializeStep next) {
            super(next);
            this.index = index;
            this.header = header;
        }

        @Override
        protected DeserializeStep advance(com.minetra.core.Deserializer dis, DeserializeStep next)
                throws IOException {
            if (index != null) {
                StoredNode2.this.setOwnerLinkRaw(index);
            }

            long skey0 = dis.readLong();
            StoredNode2.this.setLongField(skey0);

            // The string is present only while flag 0x10 is clear. The reads must match the write
            // order, because a skipped or extra read shifts every later field.
            if ((header[1] & 0x10) == 0) {
                String bindingId = dis.readString();
                StoredNode2.this.storeStringValue(bindingId);
            }
            int bindingType = dis.readByte();
            if (bindingType == (byte) 0b10000000) {
                // type byte -128 marks an absent value
                next = new BigValueStage(null, header, next);
            } else {
                VersionListNode vrt = VersionListNode.create(null, 0, bindingType);
                next = new BigValueStage(vrt, header, next);
                // The version list node's body is read before BigValueStage runs, for the same
                // reason as in ChildLinkReader.
                next = new DeserializeObjectStep(vrt, next);
            }
            return next;
        }
    }

    /**
     * This is the final step for this object: the reference, an optional display name, the two
     * hooks, then popOwner.
     */
    private class FinishStep extends DeserializeStep {
        private final BackLink content;
        private final byte[] header;

        FinishStep(BackLink content, byte[] header, DeserializeStep next) {
            super(next);
            this.content = content;
            this.header = header;
        }

        @Override
        protected DeserializeStep advance(com.minetra.core.Deserializer dis, DeserializeStep next)
                throws IOException {
            if (content != null) {
                StoredNode2.this.writeReferenceUnchecked(content);
            }
            // The display name is in the stream only while flag 0x80 is clear.
            if ((header[1] & 0x80) == 0) {
                String displayName = dis.readString();
                StoredNode2.this.writeStringUnchecked(displayName);
            }

            StoredNode2.this.deserializePostProcess(dis);
            StoredNode2.this.deserializeOwnerFields(dis);

            // popOwner comes after every read for this node, including both hooks above.
            dis.popOwner();
            return next;
        }
    }

    /**
     * This reads the reference field and returns null when its stored value is 0. It does no
     * authority check of its own.
     */
    private VersionListNode readReference2() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        // The record bounds come from the slot entry, with start at offset and end at offset - 2.
        // A record whose end is not past its start raises error 104 with the class, page and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        // A marker byte of -128 or -127 means this slot only forwards to another record. For -128
        // a packed difference follows the marker and is applied to this node's own page and slot.
        // For -127 the target comes from getForwardedOid(). The target record is then parsed with
        // the same layout.
        if (data[start] <= -127) { // record is forwarded, follow it
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // skip the fields stored before this one
        int pos = start;
        // The record starts with three header bytes, and start + 1 holds the presence flags. Each
        // set bit of 0x40, 0x20, 0x08, 0x04 or 0x10 means the field it guards is not stored. This
        // walk must follow the stored field order exactly, and every copy of it in this class must
        // change together.
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0) {
            // This is a length-prefixed field: its packed length is skipped plus that many content
            // bytes.
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x08) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        assert pos < end;
        // The field holds a packed difference to this node's page and slot, and a stored 0 reads
        // back as null.
        long off = unpackLong(data, pos);
        if (off == 0) {
            return null;
        }
        // The difference is applied to this node's own page and slot even when the record was
        // reached through a forward.
        long reloff = getRelDiff(off);
        long ps = getPageAndSlot() + reloff;
        Page page = getPageFromPS(ps);
        int sln = getSlotFromPS(ps);
        VersionListNode value = VersionListNode.forSlot(page, sln);
        return value;
    }

    /**
     * Read authority is checked before the raw read.
     */
    @Override
    VersionListNode readReferenceChecked() {
        checkReadAuthority();
        return readReference2();
    }

    private VersionListNode readReferenceUnchecked() {
        return readReference2();
    }

    /**
     * This rewrites the reference field in place and resizes the record when the packed length
     * changes. Authority checks are left to callers.
     */
    private void writeReference(VersionListNode value) {
        Page slotpage = getPage();
        // Every page touched here, including a forward target, is taken read-write because the
        // field is rewritten in place.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[start] <= -127) { // record is forwarded, follow it
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        int fieldPos = 0;
        int oldlen = 0;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x08) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        fieldPos = pos;
        assert fieldPos < end;
        oldlen = packedLongLen(data, fieldPos);
        long off;
        // A null reference is stored as the value 0 and has no flag bit of its own.
        if (value == null) {
            off = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // The assert rules out a node referencing itself.
            assert diff != 0L : diff;
            off = getAbsDiff(diff);
        }
        int len = packedLongLen(off);
        if (len < oldlen) { // shrink
            // Shrinking works in place, so data and fieldPos stay valid for the packLong below.
            shrinkObject(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) { // enlarge
            // When enlarge returns true the record has moved, so its bounds and forwarding are
            // read again. fieldPos is restored from its distance to start.
            if (enlarge(data, slot, fieldPos, len - oldlen)) {
                // the record may have moved; locate it again
                int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                            + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) { // record is forwarded, follow it
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }
        packLong(data, fieldPos, off);
    }

    /**
     * Write authority is checked before the record is changed.
     */
    @Override
    void writeReferenceChecked(VersionListNode value) {
        checkWriteAuthority();
        writeReference(value);
    }

    private void writeReferenceDirect(VersionListNode value) {
        writeReference(value);
    }

    /**
     * This returns the owner link, or null when flag 0x02 is set. The field sits right after the
     * reference field.
     */
    private BackLink readOwnerRef2() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[start] <= -127) { // record is forwarded, follow it
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // flag bit 2 set: value is null and not stored
        if ((data[start + 1] & 0x02) != 0) {
            return null;
        }

        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x08) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The reference field always comes before the owner field and is skipped here.
        pos += packedLongLen(data, pos);

        assert pos < end;
        long off = unpackLong(data, pos);
        long reloff = getRelDiff(off);
        long ps = getPageAndSlot() + reloff;
        Page page = getPageFromPS(ps);
        int sln = getSlotFromPS(ps);
        return BackLink.forSlot(page, sln);
    }

    @Override
    BackLink readOwnerRefChecked() {
        checkReadAuthority();
        return readOwnerRef2();
    }

    private BackLink readOwnerRefUnchecked() {
        return readOwnerRef2();
    }

    /**
     * This writes or clears the owner link, switching flag 0x02 and inserting or removing the
     * field bytes to match.
     */
    private void writeOwnerRef(BackLink value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[start] <= -127) { // record is forwarded, follow it
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fieldPos = 0;
        int oldlen = 0;
        // A set 0x02 bit means the owner field takes no bytes. Clearing it here leaves fieldPos
        // and oldlen at 0, which tells the steps below that the field is absent.
        if ((data[start + 1] & 02) != 0) { // currently null
            data[start + 1] &= ~2;
        } else {
            // skip the fields stored before this one
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x08) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x04) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x10) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);

            fieldPos = pos;
            assert fieldPos < end;
            oldlen = packedLongLen(data, fieldPos);
        }
        if (value == null) {
            // This sets 0x02 on the flags byte to mark the owner as null. Any bytes the old value
            // used are then cut out so later fields move down.
            data[++start] |= 2;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            long off = getAbsDiff(diff);
            // fieldPos 0 can only mean the field was absent, since a real position is at least
            // start + 3. The insertion point is found with the same walk, right after the
            // reference field.
            if (fieldPos == 0) {
                // skip the fields stored before this one
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x40) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x08) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 0x04) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x10) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);

                fieldPos = pos;
            }
            // An absent field has oldlen 0, so a nonzero len always goes through the enlarge
            // branch and inserts all its bytes.
            int len = packedLongLen(off);
            if (len < oldlen) { // shrink
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen) { // enlarge
                // When enlarge returns true the record has moved, and data, slot and start are
                // stale. The field is found again by its distance from start. For example, a field
                // at start + 17 of a record now starting at 200 sits at 217. Forwarding is
                // resolved again because the new location may itself be a forward.
                if (enlarge(data, slot, fieldPos, len - oldlen)) {
                    // the record may have moved; locate it again
                    int relative = fieldPos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) { // record is forwarded, follow it
                        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                        end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }
            packLong(data, fieldPos, off);
        }
    }

    @Override
    void writeOwnerRefChecked(BackLink value) {
        checkWriteAuthority();
        writeOwnerRef(value);
    }

    private void writeOwnerRefDirect(BackLink value) {
        writeOwnerRef(value);
    }

    /**
     * This returns the sibling link, or null when flag 0x01 is set. The field follows the owner
     * field.
     */
    private BackLink readSiblingRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[start] <= -127) { // record is forwarded, follow it
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // flag bit 1 set: value is null and not stored
        if ((data[start + 1] & 0x01) != 0) {
            return null;
        }

        // skip the fields stored before this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x08) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x04) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        // The owner field takes space only while its null flag 0x02 is clear.
        if ((data[start + 1] & 0x02) == 0) {
            pos += packedLongLen(data, pos);
        }
        assert pos < end;
        long off = unpackLong(data, pos);
        long reloff = getRelDiff(off);
        long ps = getPageAndSlot() + reloff;
        Page page = getPageFromPS(ps);
        int sln = getSlotFromPS(ps);
        return BackLink.forSlot(page, sln);
    }

    @Override
    BackLink readSiblingRefChecked() {
        checkReadAuthority();
        return readSiblingRef();
    }

    private BackLink readSiblingRefUnchecked() {
        return readSiblingRef();
    }
}
