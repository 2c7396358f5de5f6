package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.PermissionEntry;
import com.minetra.core.index.ChildIndexNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.io.IOException;

/**
 * Node whose references are stored as packed fields inside its page record. The nested steps form
 * a deserialization chain. Each step first stores the object the previous step read, then reads
 * the next one.
 */
abstract class AbstractNode extends SegmentBackedNode {

    // --- Inner classes for deserialization ---

    private class ContentStep extends DeserializeStep
    {
        private final PermissionEntry permissions;
        private final byte[] flags;

        ContentStep(PermissionEntry value, byte[] flagBytes, DeserializeStep stack)
        {
            super(stack);
            permissions = value;
            flags = flagBytes;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if (permissions != null) {
                setPermissionsInternalUnprotected(permissions);
            }
            int type = deserializer.readByte();
            // A type byte of -128 marks an absent reference, so no object follows in the stream
            // and the next step receives null.
            if (type == -128) {
                stack = new IdStep(null, flags, stack);
            } else {
                // Creates an empty instance of the stored type. DeserializeObjectStep fills it
                // before IdStep gets it.
                ChildIndexNode value = ChildIndexNode.indexFromSlotWithType(null, 0, type);
                stack = new IdStep(value, flags, stack);
                // This is pushed on top of the IdStep, so the object's bytes are consumed before
                // the step that stores it runs.
                stack = new DeserializeObjectStep(value, stack);
            }
            return stack;
        }
    }

    private class AttributeDeserializeStep extends DeserializeStep
    {
        private final VersionListNode attribute;
        private final byte[] flagBytes;

        AttributeDeserializeStep(VersionListNode value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            attribute = value;
            flagBytes = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if (attribute != null) {
                setReferenceInternal(attribute);
            }
            // If bit 4 of flagBytes[1] is set, the field was not written and no type byte is read.
            // The next step still runs, with null, so the chain stays intact.
            if ((flagBytes[1] & 4) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new AttributeStep(null, flagBytes, stack);
                } else {
                    BackLink value = BackLink.fromSlotWithType(null, 0, type);
                    stack = new AttributeStep(value, flagBytes, stack);
                    stack = new DeserializeObjectStep(value, stack);
                }
            } else {
                stack = new AttributeStep(null, flagBytes, stack);
            }
            return stack;
        }
    }

    private class AttributeStep extends DeserializeStep
    {
        private final BackLink child;
        private final byte[] flags;

        AttributeStep(BackLink value, byte[] flagBytes, DeserializeStep stack)
        {
            super(stack);
            child = value;
            flags = flagBytes;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if (child != null) {
                setParentRefInternal(child);
            }
            // If bit 2 of flags[1] is set, the value reference was not written and nothing is read
            // for it.
            if ((flags[1] & 2) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new ContentDeserializeStep(null, flags, stack);
                } else {
                    BackLink value = BackLink.fromSlotWithType(null, 0, type);
                    stack = new ContentDeserializeStep(value, flags, stack);
                    stack = new DeserializeObjectStep(value, stack);
                }
            } else {
                stack = new ContentDeserializeStep(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Last step of the chain. It pushes nothing and pops the owner, so it must run only after
     * every field of this node has been assigned.
     */
    private class ContentDeserializeStep extends DeserializeStep
    {
        private final BackLink valueRef;
        private final byte[] flags;

        ContentDeserializeStep(BackLink value, byte[] flagBytes, DeserializeStep stack)
        {
            super(stack);
            valueRef = value;
            flags = flagBytes;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            if (valueRef != null) {
                setValueUnchecked(valueRef);
            }
            // Post-processing runs before the owner fields are read and before the owner is
            // popped. Keep this order.
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            deserializer.popOwner();
            return stack;
        }
    }

    // --- Reference fields ---

    /**
     * Write a relative reference field.
     * Recalculates offsets after enlarge() may have moved the object.
     */
    private void writeRelativeRef(DomNode value)
    {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        // A record whose end offset is not past its start is corrupt. Error 104 reports the class
        // and the page/slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A leading byte of -128 or -127 marks a forwarding record. With -128, the packed relative
        // distance to the real slot follows that byte. With -127, the target comes from
        // getForwardedOid. All field offsets are then taken from the target record.
        if (bytes[start] <= -127) {
            long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
            slotpage = getPageFromPS(target);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(target);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        // Skips the leading byte and the two flag bytes that the tests below read.
        pos += 3;
        // A clear flag bit means the field is present. A set bit means it was omitted. The skips
        // must follow the writer's field order exactly, or every later offset is wrong.
        if ((bytes[start + 2] & 0x40) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x80) == 0) {
            // Length-prefixed field: skip the prefix and then its value. For example, a one-byte
            // prefix holding 12 skips 13 bytes.
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x10) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        // The field ahead of the value written here. readRef skips one more field than this
        // method.
        pos += packedLongLen(bytes, pos);
        valueOffset = pos;
        assert valueOffset < end;
        oldlen = packedLongLen(bytes, valueOffset);
        long packed;
        // 0 is the null encoding, so readRef returns null for it.
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A reference to this node itself would encode as 0 and read back as null.
            assert diff != 0L : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        // The new packed value needs fewer bytes, so the field is shrunk in place and the
        // following bytes keep their contents.
        if (len < oldlen) {
            shrinkObject(bytes, slot, valueOffset, oldlen - len);
        } else if (len > oldlen && enlarge(bytes, slot, valueOffset, len - oldlen)) {
            // The distance from the record start is kept and reapplied to the new start. For
            // example, start 100 and value 140 give 40; if the record now starts at 600, the value
            // is written at 640.
            int relative = valueOffset - start;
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
                long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
                slotpage = getPageFromPS(target);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(target);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            valueOffset = start + relative;
        }
        // The field has exactly len bytes at this point, so packLong cannot overrun the next
        // field.
        packLong(bytes, valueOffset, packed);
    }

    protected void setRef(final DomNode value)
    {
        // Authority is checked before the page is opened for writing.
        checkWriteAuthority();
        writeRelativeRef(value);
    }

    /**
     * Read the relative reference stored after the field written by writeRelativeRef.
     */
    private DomNode readRef()
    {
        // Reads poll for interruption before touching the page.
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
        if (bytes[start] <= -127) {
            long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
            slotpage = getPageFromPS(target);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(target);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((bytes[start + 2] & 0x40) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x10) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        // Skips the field written by writeRelativeRef.
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        long packed = unpackLong(bytes, pos);
        if (packed == 0L) {
            return null;
        }
        // Stored references are distances from this node's page-and-slot. For example, own id 5000
        // with distance -3 resolves to 4997.
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = getSlotFromPS(id);
        return DomNode.fromSlot(idPage, idSlot);
    }

    protected DomNode getRef()
    {
        checkReadAuthority();
        return readRef();
    }

    /**
     * Same read as getRef, but without checkReadAuthority.
     */
    private DomNode readRefUnchecked()
    {
        return readRef();
    }

    /**
     * Write the reference field read by readRef (same format as writeRelativeRef).
     */
    private void writeRefPayload(DomNode value)
    {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
            slotpage = getPageFromPS(target);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(target);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        pos += 3;
        if ((bytes[start + 2] & 0x40) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x10) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        // Skips the same fields as readRef, so this writes the field that readRef returns.
        pos += packedLongLen(bytes, pos);
        valueOffset = pos;
        assert valueOffset < end;
        oldlen = packedLongLen(bytes, valueOffset);
        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(bytes, slot, valueOffset, oldlen - len);
        } else if (len > oldlen && enlarge(bytes, slot, valueOffset, len - oldlen)) {
            int relative = valueOffset - start;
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
                long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
                slotpage = getPageFromPS(target);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(target);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            valueOffset = start + relative;
        }
        // Written at the recomputed offset if the record moved.
        packLong(bytes, valueOffset, packed);
    }

    protected void setRefPayload(final DomNode value)
    {
        checkWriteAuthority();
        writeRefPayload(value);
    }

    /**
     * Read the index store reference.
     */
    private ChildIndexNode readIndexRef()
    {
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
        if (bytes[start] <= -127) {
            long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
            slotpage = getPageFromPS(target);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(target);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((bytes[start + 2] & 0x40) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x10) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        // Skips the field read by readRef. The index store reference comes next.
        pos += packedLongLen(bytes, pos);
        assert pos < end;
        long packed = unpackLong(bytes, pos);
        // 0 means no index store has been set.
        if (packed == 0L) {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = getSlotFromPS(id);
        // Resolved through fromIndexSlot, not DomNode.fromSlot, so an index node is returned.
        return ChildIndexNode.fromIndexSlot(idPage, idSlot);
    }

    @Override
    public ChildIndexNode getIndexStore()
    {
        checkReadAuthority();
        return readIndexRef();
    }

    /**
     * Same read as getIndexStore, but without checkReadAuthority.
     */
    private ChildIndexNode readIndexRefUnchecked()
    {
        return readIndexRef();
    }

    /**
     * Write the index store reference.
     */
    private void writeIndexRef(ChildIndexNode value)
    {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
            slotpage = getPageFromPS(target);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(target);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        pos += 3;
        if ((bytes[start + 2] & 0x40) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedIntLen(bytes, pos);
        if ((bytes[start + 1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        if ((bytes[start + 1] & 0x10) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        if ((bytes[start + 1] & 8) == 0) {
            pos += packedLongLen(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        // Matches the skips in readIndexRef, so both address the same field.
        pos += packedLongLen(bytes, pos);
        valueOffset = pos;
        assert valueOffset < end;
        oldlen = packedLongLen(bytes, valueOffset);
        long packed;
        if (value == null) {
            packed = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(bytes, slot, valueOffset, oldlen - len);
        } else if (len > oldlen && enlarge(bytes, slot, valueOffset, len - oldlen)) {
            int relative = valueOffset - start;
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
                long target = ((bytes[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))) : getForwardedOid());
                slotpage = getPageFromPS(target);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(target);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            valueOffset = start + relative;
        }
        packLong(bytes, valueOffset, packed);
    }

    @Override
    public void setIndexStore(ChildIndexNode value)
    {
        checkWriteAuthority();
        writeIndexRef(value);
    }

    /**
     * Same write as setIndexStore, but without checkWriteAuthority.
     */
    private void writeIndexRefUnchecked(ChildIndexNode value)
    {
        writeIndexRef(value);
    }
}
