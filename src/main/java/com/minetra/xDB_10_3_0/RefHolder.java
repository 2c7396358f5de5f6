/*
 * Manages one persistent object stored in a page slot as a flag byte, then an optional packed
 * reference to a BranchNode, then a packed reference to a Branch. The 0x40 flag bit marks the
 * first reference as absent, and a stored second reference of 0 means none. Both references are
 * kept as packed differences from this object's own page-and-slot value. Each accessor first
 * locates the record and follows a forwarded slot when the flag byte is -128 or -127, and writers
 * shrink or enlarge the record when the packed length changes. Serialization and deserialization
 * handle the two references through chained step objects and end with the post-process hooks.
 */
package com.minetra.xDB_10_3_0;

import java.util.Collection;
import java.util.Set;

abstract class RefHolder extends com.minetra.core.util.TypedPersistentObject<Branch>
{
    public static BranchNode fromPage(com.minetra.kernel.Page page,
                                      int          slot) {
        return new BranchNode(page, slot);
    }

    public static BranchNode fromPageWithType(com.minetra.kernel.Page page,
                                              int          slot,
                                              int          type) {
        return new BranchNode(page, slot);
    }

    /**
     * Allocates a new record, passing the owner's page id to allocateObject, writes its flag byte
     * and returns the slot wrapped as a BranchNode.
     */
    public static BranchNode allocate(com.minetra.dom.DomBasicLibraryChild owner) {
        com.minetra.kernel.Session session = owner.getSession();

        // len ends at 2: the flag byte and one byte for the packed second reference.
        int len=1, offsetNext=len, offsetBranch=len;
        len++;

        long      ps    = allocateObject(session, owner.getPageid(), len);
        com.minetra.kernel.Page    page  = getPageFromPS(session, ps);
        int       slot  = getSlotFromPS(ps);
        byte[]    pageData = page.getDataReadWrite();
        int       offset   = getOffset(pageData, slot);
        // The slot directory entry at offset holds the position where the record's data starts.
        int       start    = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);

        // The whole flag byte is written first and the 0x40 bit is added afterwards, so a new
        // record starts with no first reference.
        pageData[start] = (byte)(0x3f);

        // flag 0x40: no first reference stored
        pageData[start] |= (byte)0x40;
        return new BranchNode(page, slot);
    }

    RefHolder(com.minetra.kernel.Page page,
                     int          slot) {
        super(page, slot);
    }

    /**
     * Returns the first reference, or null when the 0x40 bit is set. The stored value is a packed
     * difference added to this object's own page-and-slot; for example, with an own value of 1000
     * and a decoded difference of 3, the target is 1003, split by getPageFromPS and getSlotFromPS.
     */
    private BranchNode readRefTarget()
    {
        checkInterrupt();

        com.minetra.kernel.Page    slotPage = getPage();
        byte[]    pageData  = slotPage.getDataReadOnly();
        int       slot      = getSlot();
        int       offset    = getOffset(pageData, slot);
        // The slot directory gives the record's start at offset and its end two bytes earlier; an
        // end not above the start means the slot holds no data and raises a MinetraException
        // naming class, page and slot.
        int       start     = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
        int       end       = com.minetra.kernel.Page.readUnsignedShort(pageData, offset-2);

        if (end <= start) {
            throw new com.minetra.error.MinetraException(
                104,
                this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
            );
        }

        // follow a forwarded object to the slot that holds its data
        if (pageData[start] <= (byte)-127) {
            // A flag byte of -128 is followed by a packed relative difference to the slot that
            // holds the data; -127 takes that slot from getForwardedOid. Either way start and end
            // are read again from the target slot.
            long refPs = (pageData[start] == (byte)-128)
                   ? getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1))
                   : getForwardedOid();
            slotPage = getPageFromPS(refPs);
            pageData = slotPage.getDataReadOnly();
            slot     = getSlotFromPS(refPs);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(pageData, 27) : slot;
            offset   = getOffset(pageData, slot);
            start    = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
            end      = com.minetra.kernel.Page.readUnsignedShort(pageData, offset-2);
            assert end > start;
        }

        if ((pageData[start] & 0x40) != 0) {
            return null;
        }

        int fieldPos = start;
        fieldPos += 1;

        assert fieldPos < end;

        // The value starts right after the flag byte, and the difference is relative to this
        // object's own page-and-slot even when its data was forwarded.
        long packed = unpackLong(pageData, fieldPos);
        long diff   = getRelDiff(packed);

        long id = getPageAndSlot() + diff;

        com.minetra.kernel.Page    idpage  = getPageFromPS(id);
        int       idslot = getSlotFromPS(id);

        return BranchNode.fromPage(idpage, idslot);
    }

    /**
     * Checks read authority, then reads; peekRef skips the check and is what addAllReferences
     * uses.
     */
    BranchNode getRef()
    {
        checkReadAuthority();
        return readRefTarget();
    }

    private BranchNode peekRef()
    {
        return readRefTarget();
    }

    /**
     * Stores value as the first reference or, for null, sets the 0x40 bit and cuts the old value's
     * bytes out of the record. The packed length depends on the difference, so the record is
     * shrunk or enlarged at the value position before the new bytes are written.
     */
    private void writeRef(BranchNode value)
    {
        com.minetra.kernel.Page    slotPage = getPage();
        byte[]    pageData  = slotPage.getDataReadWrite();
        int       slot      = getSlot();
        int       offset    = getOffset(pageData, slot);
        int       start     = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
        int       end       = com.minetra.kernel.Page.readUnsignedShort(pageData, offset - 2);

        if (end <= start) {
            throw new com.minetra.error.MinetraException(
                104,
                this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
            );
        }

        // Same forwarding step as in readRefTarget, but on writable page data.
        if (pageData[start] <= (byte)-127) {
            long   refPs   = (pageData[start] == (byte)-128)
                       ? getPageAndSlot() + getRelDiff(unpackLong(pageData, start + 1))
                       : getForwardedOid();
            slotPage = getPageFromPS(refPs);
            pageData = slotPage.getDataReadWrite();
            slot     = getSlotFromPS(refPs);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(pageData, 27) : slot;
            offset   = getOffset(pageData, slot);
            start    = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
            end      = com.minetra.kernel.Page.readUnsignedShort(pageData, offset - 2);
            assert end > start;
        }

        // Both stay 0 when no first value is stored; valuePos 0 then means not yet placed, since a
        // real position is start + 1 and so at least 1.
        int oldLen   = 0;
        int valuePos = 0;

        if ((pageData[start] & 0x40) != 0) {
            // The bit is cleared here and set again below when value is null, so both paths end
            // with a flag that matches the stored field.
            pageData[start] &= ~(byte)0x40;
        }
        else {
            int fieldPos = start;
            fieldPos += 1;
            valuePos  = fieldPos;

            assert valuePos < end;
            // oldLen is the byte length of the packed value now in place.
            oldLen = packedLongLen(pageData, valuePos);
        }

        if (value == null) {
            int fieldPos = start;
            pageData[fieldPos] |= (byte)0x40;

            // Only the bytes of a previously stored value are removed; with oldLen 0 the record is
            // already in its no-reference form.
            if (oldLen != 0) {
                shrinkObject(pageData, slot, valuePos, oldLen);
            }

            return;
        }

        long diff = value.getPageAndSlot() - getPageAndSlot();

        // A difference of 0 would make the object refer to itself.
        assert diff != 0 : diff;

        // Example: a target whose page-and-slot value is 3 higher gives diff 3, stored as
        // getAbsDiff(3) over packedLongLen bytes; readRefTarget reverses it with getRelDiff.
        long packed = getAbsDiff(diff);
        int  len    = packedLongLen(packed);

        // With no old value, the new one goes right after the flag byte.
        if (valuePos == 0) {
            int fieldPos = start;
            fieldPos += 1;

            valuePos = fieldPos;
        }

        // Resizes only by the difference, e.g. replacing a 2-byte value with a 3-byte one enlarges
        // by 1; equal lengths are overwritten in place.
        if (len < oldLen) {
            shrinkObject(pageData, slot, valuePos, oldLen - len);
        }
        else if (len > oldLen) {
            // enlarging may move the object; locate its data again
            if (enlarge(pageData, slot, valuePos, len - oldLen)) {
                // relative keeps the value's distance from start so it can be applied again at the
                // record's new location.
                int relative = valuePos - start;
                slotPage  = getPage();
                pageData  = slotPage.getDataReadWrite();
                slot      = getSlot();
                offset    = getOffset(pageData, slot);
                start     = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
                end       = com.minetra.kernel.Page.readUnsignedShort(pageData, offset - 2);

                if (end <= start) {
                    throw new com.minetra.error.MinetraException(
                        104,
                        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    );
                }

                // The same forwarding check is applied to the relocated record before its start is
                // used.
                if (pageData[start] <= (byte)-127) {
                    long   refPs = (pageData[start] == (byte)-128)
                                 ? getPageAndSlot() + getRelDiff(unpackLong(pageData, start + 1))
                                 : getForwardedOid();
                    slotPage = getPageFromPS(refPs);
                    pageData = slotPage.getDataReadWrite();
                    slot     = getSlotFromPS(refPs);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(pageData, 27) : slot;
                    offset   = getOffset(pageData, slot);
                    start    = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
                    end      = com.minetra.kernel.Page.readUnsignedShort(pageData, offset - 2);
                    assert end > start;
                }

                valuePos = start + relative;
            }
        }

        packLong(pageData, valuePos, packed);
    }

    /**
     * Checks write authority before writing; setRefUnchecked skips the check and is used while
     * deserializing into a freshly allocated record.
     */
    void setRef(BranchNode value)
    {
        checkWriteAuthority();
        writeRef(value);
    }

    private void setRefUnchecked(BranchNode value)
    {
        writeRef(value);
    }

    /**
     * Returns the second reference, or null when its packed value is 0. Its position depends on
     * the first reference: start + 1 when the 0x40 bit is set, otherwise also past the packed
     * first value, e.g. start + 1 + 2 when that value takes 2 bytes.
     */
    private Branch readSecondRef()
    {
        checkInterrupt();

        com.minetra.kernel.Page    slotPage = getPage();
        byte[]    pageData  = slotPage.getDataReadOnly();
        int       slot      = getSlot();
        int       offset    = getOffset(pageData, slot);
        int       start     = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
        int       end       = com.minetra.kernel.Page.readUnsignedShort(pageData, offset-2);

        if (end <= start) {
            throw new com.minetra.error.MinetraException(
                104,
                this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
            );
        }

        if (pageData[start] <= (byte)-127) {
            long refPs = (pageData[start] == (byte)-128)
                   ? getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1))
                   : getForwardedOid();
            slotPage = getPageFromPS(refPs);
            pageData = slotPage.getDataReadOnly();
            slot     = getSlotFromPS(refPs);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(pageData, 27) : slot;
            offset   = getOffset(pageData, slot);
            start    = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
            end      = com.minetra.kernel.Page.readUnsignedShort(pageData, offset-2);
            assert end > start;
        }

        int fieldPos = start;
        fieldPos += 1;

        // skip the first reference when it is stored
        if ((pageData[start] & 0x40) == 0) {
            fieldPos += packedLongLen(pageData, fieldPos);
        }

        assert fieldPos < end;

        // The raw packed value is tested for 0 before getRelDiff decodes it.
        long packed = unpackLong(pageData, fieldPos);

        // a stored 0 means no second reference
        if (packed == 0) {
            return null;
        }

        long diff = getRelDiff(packed);

        long id = getPageAndSlot() + diff;

        com.minetra.kernel.Page    idpage  = getPageFromPS(id);
        int       idslot = getSlotFromPS(id);

        return Branch.fromPage(idpage, idslot);
    }

    /**
     * Checks read authority before reading; peekSecondRef skips the check.
     */
    Branch getSecondRef()
    {
        checkReadAuthority();
        return readSecondRef();
    }

    private Branch peekSecondRef()
    {
        return readSecondRef();
    }

    /**
     * Overwrites the second reference, writing packed 0 for null. The field is located whether or
     * not the first reference exists, its current length is always measured and replaced, and the
     * flag byte is not changed.
     */
    private void writeSecondRef(Branch value)
    {
        com.minetra.kernel.Page    slotPage = getPage();
        byte[]    pageData  = slotPage.getDataReadWrite();
        int       slot      = getSlot();
        int       offset    = getOffset(pageData, slot);
        int       start     = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
        int       end       = com.minetra.kernel.Page.readUnsignedShort(pageData, offset-2);

        if (end <= start) {
            throw new com.minetra.error.MinetraException(
                104,
                this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
            );
        }

        if (pageData[start] <= (byte)-127) {
            long   refPs   = (pageData[start] == (byte)-128)
                       ? getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1))
                       : getForwardedOid();
            slotPage = getPageFromPS(refPs);
            pageData = slotPage.getDataReadWrite();
            slot     = getSlotFromPS(refPs);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(pageData, 27) : slot;
            offset   = getOffset(pageData, slot);
            start    = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
            end      = com.minetra.kernel.Page.readUnsignedShort(pageData, offset-2);
            assert end > start;
        }

        int oldLen   = 0;
        int valuePos = 0;

        {
            int fieldPos = start;
            fieldPos += 1;

            if ((pageData[start] & 0x40) == 0) {
                fieldPos += packedLongLen(pageData, fieldPos);
            }

            valuePos  = fieldPos;
        }

        assert valuePos < end;

        // oldLen is the length of the packed value being replaced.
        oldLen = packedLongLen(pageData, valuePos);

        long packed;
        // Null is stored as packed 0, which readSecondRef returns as null.
        if (value == null) {
            packed = 0;
        }
        else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);

        // Same resize rule as writeRef: shrink or enlarge by the length difference, and locate the
        // record again when enlarge reports a move.
        if (len < oldLen) {
            shrinkObject(pageData, slot, valuePos, oldLen - len);
        }
        else if (len > oldLen) {
            if (enlarge(pageData, slot, valuePos, len - oldLen)) {
                int relative = valuePos - start;
                slotPage  = getPage();
                pageData  = slotPage.getDataReadWrite();
                slot      = getSlot();
                offset    = getOffset(pageData, slot);
                start     = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
                end       = com.minetra.kernel.Page.readUnsignedShort(pageData, offset - 2);

                if (end <= start) {
                    throw new com.minetra.error.MinetraException(
                        104,
                        this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
                    );
                }

                if (pageData[start] <= (byte)-127) {
                    long refPs = (pageData[start] == (byte)-128)
                               ? getPageAndSlot() + getRelDiff(unpackLong(pageData, start + 1))
                               : getForwardedOid();
                    slotPage = getPageFromPS(refPs);
                    pageData = slotPage.getDataReadWrite();
                    slot     = getSlotFromPS(refPs);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(pageData, 27) : slot;
                    offset   = getOffset(pageData, slot);
                    start    = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
                    end      = com.minetra.kernel.Page.readUnsignedShort(pageData, offset - 2);
                    assert end > start;
                }
                // Applies the saved distance from start to the relocated record.
                valuePos = start + relative;
            }
        }

        packLong(pageData, valuePos, packed);
    }

    void setSecondRef(Branch value)
    {
        checkWriteAuthority();
        writeSecondRef(value);
    }

    private void setSecondRefUnchecked(Branch value)
    {
        writeSecondRef(value);
    }

    /**
     * Returns a BranchNode over the same page id and slot in another session; the page is flushed
     * before the target session fetches it by id.
     */
    @Override
    public BranchNode cloneObjectTo(com.minetra.kernel.Session session)
    {
        com.minetra.kernel.Page   origPage  = getPage();
        origPage.flush();
        com.minetra.kernel.Page   clonePage = session.getPage(origPage.getPageId());
        return new BranchNode(clonePage, getSlot());
    }

    /**
     * Writes the raw flag byte and pushes the steps that stream the references. When the first
     * reference exists it is decoded and its SerializeObjectStep is pushed on top of a
     * RefSerializeFrame; otherwise only the frame is pushed. The frame receives fieldPos pointing
     * at the second reference.
     */
    @Override
    protected com.minetra.core.WriteTask serializeFields(com.minetra.core.DataStreamWriter s,
                                                       com.minetra.core.WriteTask    stack)
        throws java.io.IOException
    {
        com.minetra.kernel.Page    slotPage = getPage();
        byte[]    pageData  = slotPage.getDataReadOnly();
        int       slot      = getSlot();
        int       offset    = getOffset(pageData, slot);
        int       start     = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
        int       end       = com.minetra.kernel.Page.readUnsignedShort(pageData, offset-2);

        if (end <= start) {
            throw new com.minetra.error.MinetraException(
                104,
                this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")"
            );
        }

        if (pageData[start] <= (byte)-127) {
            long refPs = (pageData[start] == (byte)-128)
                   ? getPageAndSlot() + getRelDiff(unpackLong(pageData, start+1))
                   : getForwardedOid();
            slotPage = getPageFromPS(refPs);
            pageData = slotPage.getDataReadOnly();
            slot     = getSlotFromPS(refPs);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(pageData, 27) : slot;
            offset   = getOffset(pageData, slot);
            start    = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);
            end      = com.minetra.kernel.Page.readUnsignedShort(pageData, offset-2);
            assert end > start;
        }

        int fieldPos = start;

        int flagByte = pageData[fieldPos];
        s.writeByte((byte) flagByte);
        fieldPos += 1;

        if ((pageData[start] & 0x40) == 0) {
            long packed = unpackLong(pageData, fieldPos);
            // Moves past the first value so the frame starts at the second reference.
            fieldPos += packedLongLen(packed);
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            com.minetra.kernel.Page idpage = getPageFromPS(id);
            int idslot  = getSlotFromPS(id);
            BranchNode refNode = BranchNode.fromPage(idpage, idslot);
            stack = new RefSerializeFrame(slotPage, start, end, fieldPos, stack);
            stack = new com.minetra.core.SerializeObjectStep(refNode, stack);
        } else {
            stack = new RefSerializeFrame(slotPage, start, end, fieldPos, stack);
        }
        return stack;
    }

    /**
     * Continues serialization at the second reference: reads it at the saved position, decodes it
     * to a Branch or to null for a stored 0, and pushes a PostProcessFrame below the object step
     * for that value.
     */
    private class RefSerializeFrame extends com.minetra.core.SlotPageStep {
        RefSerializeFrame(com.minetra.kernel.Page slotPage, int start, int end, int fieldPos, com.minetra.core.WriteTask next) {
            super(slotPage, start, end, fieldPos, next);
        }
        @Override
        protected com.minetra.core.WriteTask write(com.minetra.core.DataStreamWriter s, com.minetra.core.WriteTask stack)
            throws java.io.IOException {
            byte[] pageData = slotPage.getDataReadOnly();
            long packed = com.minetra.core.StoredObject.unpackLong(pageData, freeSpace);
            freeSpace += com.minetra.core.StoredObject.packedLongLen(packed);
            Branch value = null;
            if (packed != 0) {
                long diff = RefHolder.getRelDiff(packed);
                long id = RefHolder.this.getPageAndSlot() + diff;
                com.minetra.kernel.Page idpage  = RefHolder.this.getPageFromPS(id);
                int idslot = com.minetra.core.StoredObject.getSlotFromPS(id);
                value = Branch.fromPage(idpage, idslot);
            }
            stack = new PostProcessFrame(slotPage, start, end, freeSpace, stack);
            stack = new com.minetra.core.SerializeObjectStep(value, stack);
            return stack;
        }
    }

    /**
     * Last serialization step of this object: runs the serializePostProcess hook after both
     * reference steps have been pushed.
     */
    private class PostProcessFrame extends com.minetra.core.SlotPageStep {
        PostProcessFrame(com.minetra.kernel.Page slotPage, int start, int end, int fieldPos, com.minetra.core.WriteTask next) {
            super(slotPage, start, end, fieldPos, next);
        }
        @Override
        protected com.minetra.core.WriteTask write(com.minetra.core.DataStreamWriter s, com.minetra.core.WriteTask stack)
            throws java.io.IOException {
            slotPage.getDataReadOnly();
            RefHolder.this.serializePostProcess(s);
            return stack;
        }
    }

    /**
     * Rebuilds the record from the stream: reads the flag byte, allocates a slot sized for it,
     * binds this object to that slot and queues the first reference. A type byte of -128 means no
     * object follows; any other type creates an unplaced object through fromPageWithType, whose
     * DeserializeObjectStep is pushed on top of the FirstRefFrame that will store it.
     */
    @Override
    protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer d,
                                                               com.minetra.core.DeserializeStep   stack)
        throws java.io.IOException
    {
        byte flags[] = new byte[1];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = d.readByte();
        }
        com.minetra.kernel.Session session = d.getSession();
        // len counts the flag byte, one byte for the first reference only when the 0x40 bit is
        // clear, and one byte for the second: 3 with the bit clear, 2 with it set.
        int len = 1;

        if ((flags[0] & 0x40) == 0) {
            len++;
        }

        len++;

        com.minetra.core.StoredObject owner = d.currentOwner();

        // The new slot is requested with the current owner's page id.
        long ps = allocateObject(session, owner.getPageid(), len);
        com.minetra.kernel.Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] pageData = page.getDataReadWrite();
        int offset = getOffset(pageData, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);

        for (int i = 0; i < flags.length; i++) {
            pageData[start + i] = flags[i];
        }
        // Page and slot must be bound before any reference is written, because writeRef and
        // writeSecondRef compute differences from getPageAndSlot.
        setPageAndSlot(page, slot);

        BranchNode value;
        // A first type byte is read only when the 0x40 bit is clear.
        if ((flags[0] & 0x40) == 0) {
            int type = d.readByte();
            // type -128 marks a missing reference
            if (type == -128) {
                stack = new FirstRefFrame(null, flags, stack);
            } else {
                value = BranchNode.fromPageWithType(null, 0, type);
                stack = new FirstRefFrame(value, flags, stack);
                stack = new com.minetra.core.DeserializeObjectStep(value, stack);
            }
        } else {
            stack = new FirstRefFrame(null, flags, stack);
        }
        return stack;
    }

    /**
     * Stores the first referenced object without an authority check, then reads the second
     * reference's type byte and queues that reference the same way.
     */
    private class FirstRefFrame extends com.minetra.core.DeserializeStep {
        private final BranchNode firstRef;
        private final byte[] flags;

        FirstRefFrame(BranchNode value, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.firstRef = value;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer d,
                                                         com.minetra.core.DeserializeStep stack)
            throws java.io.IOException {
            if (firstRef != null) {
                RefHolder.this.setRefUnchecked(firstRef);
            }
            // The second type byte is read in every case, because the record always has a second
            // reference field.
            int type = d.readByte();
            if (type == -128) {
                stack = new SecondRefFrame(null, flags, stack);
            } else {
                Branch value = Branch.fromPageWithType(null, 0, type);
                stack = new SecondRefFrame(value, flags, stack);
                stack = new com.minetra.core.DeserializeObjectStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Final deserialization step: stores the second reference, then calls deserializePostProcess,
     * so the hook runs with both references written.
     */
    private class SecondRefFrame extends com.minetra.core.DeserializeStep {
        private final Branch secondRef;
        private final byte[] flags;

        SecondRefFrame(Branch value, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.secondRef = value;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep advance(com.minetra.core.Deserializer d,
                                                         com.minetra.core.DeserializeStep stack)
            throws java.io.IOException {
            if (secondRef != null) {
                RefHolder.this.setSecondRefUnchecked(secondRef);
            }
            RefHolder.this.deserializePostProcess(d);
            return stack;
        }
    }

    /**
     * Reports the first reference, the second reference and then the other object references to
     * the reachability walk; the peek readers are used so no read-authority check runs.
     */
    @Override
    public void addAllReferences(Set<Long>                        seen,
                                 Collection<com.minetra.core.StoredObject> objectsToProcess) {
        BranchNode firstRef = peekRef();
        addReference(seen, objectsToProcess, firstRef);

        Branch secondRef = peekSecondRef();
        addReference(seen, objectsToProcess, secondRef);

        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
