package com.minetra.core;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract superclass of a permission entry.
 *
 * <p>Visibility is set to package.</p>
 *
 */
abstract class AbstractPermissionEntry extends StoredObject {


    /**
     * Wrap.
     * @param page the page
     * @param slot the slot
     */
    AbstractPermissionEntry(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Cast.
     * @param page the page
     * @param slot the slot
     * @return the new wrapped object
     */
    public static PermissionEntry wrap(Page page, int slot) {
        return new PermissionEntry(page, slot);
    }

    public static PermissionEntry wrapTyped(Page page, int slot, int type) {
        return new PermissionEntry(page, slot);
    }

    /**
     * Static cast and create method.
     * @param owner the owner
     * @param isUser whether this entry contains a user or a group ID
     * @param id the user/group ID
     * @param access the permission
     * @return the new wrapped object
     */
    public static PermissionEntry create(StoredObject owner, boolean isUser, int id, int access) {
        // Record layout: flag byte, then a packed next reference (stored only while bit 6 is
        // clear), then the packed ID, then the packed access. A new entry has no next, so bit 6 is
        // set and only the ID and access follow the flag byte.
        Session session = owner.getSession();
        int len = 1;
        int offsetNext = len;
        int offsetId = len;
        len += packedIntLen(id);
        int offsetAccess = len;
        len += packedIntLen(access);
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flag byte is at most 31 | 32 | 64 = 127, so a live record's flag byte is never
        // negative and cannot be taken for the -128 or -127 redirect markers the readers check.
        data[start] = 31;
        data[start] |= isUser ? 1 << 5 : 0;
        data[start] |= 1 << 6;
        packInt(data, start + offsetId, id);
        packInt(data, start + offsetAccess, access);
        return new PermissionEntry(page, slot);
    }

    /**
     * Get whether this entry contains a user or a group ID
     * @return whether this entry contains a user or a group ID
     */
    boolean isUser() {
        // This is called by PermissionEntry.getKey.
        byte[] data;
        Page slotPage = getPage();
        data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
            // End at or before start means the slot holds no record; this is reported as error 104
            // with class, page and slot.
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // A flag byte of -128 or -127 marks a redirect. With -128 a packed relative distance to
        // the real slot follows the flag byte; with -127 the forwarded OID is used. All field
        // reads below use the resolved slot.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        // Bit 5 set means the stored ID is a user ID; clear means a group ID.
        return (data[pos] & 1 << 5) != 0;
    }

    /**
     * Get the permission entry after this one, if any.
     * @return the next permission entry, or <code>null</code>
     */
    private PermissionEntry readNextEntry() {
        checkInterrupt();
        byte[] data;
        Page slotPage = getPage();
        data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // Bit 6 set means no next field is stored, so this is the last entry.
        if ((data[start] & 1 << 6) != 0) {
            return null;
        } else {
            int pos = start;
            pos = pos + 1;
            assert pos < end;
            // The next reference is a packed distance relative to this wrapper's own
            // page-and-slot, not the redirect target. writeNextEntry computes it the same way.
            long packed = unpackLong(data, pos);
            long diff = getRelDiff(packed);
            long ps = getPageAndSlot() + diff;
            Page page = getPageFromPS(ps);
            int slot2 = getSlotFromPS(ps);
            return PermissionEntry.wrap(page, slot2);
        }
    }

    /**
     * Get the permission entry after this one, if any.
     * @return the next permission entry, or <code>null</code>
     */
    PermissionEntry getNext() {
        return readNextEntry();
    }

    /**
     *
     * Set the permission entry after this one.
     * A <code>null</code> parameter causes the permission entry list to be truncated.
     * @param value the new next permission entry, or <code>null</code>
     */
    private void writeNextEntry(PermissionEntry value) {
        byte[] data;
        Page slotPage = getPage();
        // The record is modified, so the page is fetched read-write. The redirect is resolved the
        // same way as in isUser.
        data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldLen = 0;
        int valueOffset = 0;
        // With no next field yet, clear bit 6 first so the flag matches the layout once the field
        // is inserted. oldLen stays 0 because there are no bytes to replace.
        if ((data[start] & 1 << 6) != 0) {
            // There is currently no next field
            data[start] &= ~(1 << 6);
        } else {
            int pos = start;
            pos = pos + 1;
            valueOffset = pos;
            assert valueOffset < end;
            oldLen = packedLongLen(data, valueOffset);
        }
        if (value == null) {
            // Set the flag that there is no next entry, then release the reserved space
            int pos = start;
            data[pos] |= 1 << 6;
            // Only an existing next field has bytes to release. If oldLen is 0, clearing and then
            // setting bit 6 leaves the record unchanged.
            if (oldLen != 0) shrinkObject(data, slot, valueOffset, oldLen);
        } else {
            // Store the relative distance to the referenced entry
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero distance would make the entry its own successor, and every list walk would
            // loop forever.
            assert diff != 0 : diff;
            long packed = getAbsDiff(diff);
            // No field existed, so the new one is inserted directly after the flag byte.
            if (valueOffset == 0) {
                int pos = start;
                pos = pos + 1;
                valueOffset = pos;
            }
            int len = packedLongLen(packed);
            // The packed lengths may differ. The record is resized in place so the ID and access
            // fields shift along with it.
            if (len < oldLen) {
                // value is smaller than the old value, so shrink the object
                shrinkObject(data, slot, valueOffset, oldLen-len);
            } else if (len > oldLen) {
                // value is bigger than the old value, so grow the object
                if (enlarge(data, slot, valueOffset, len-oldLen)) {
                    // If enlarge returns true, the record may have moved. The slot is resolved
                    // again and the field keeps the same distance from the record start; for
                    // example, start+1 stays at the new start+1.
                    int relative = valueOffset - start;
                    slotPage = getPage();
                    data = slotPage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
                        slotPage = getPageFromPS(refps);
                        data = slotPage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert end > start;
                    }
                    valueOffset = start + relative;
                }
            }
            // The value is written only after the space matches its packed length.
            packLong(data, valueOffset, packed);
        }
    }

    /**
     * Set the permission entry after this one.
     * A <code>null</code> parameter causes the permission entry list to be truncated.
     * @param value the new next permission entry, or <code>null</code>
     */
    void setNext(PermissionEntry value) {
        writeNextEntry(value);
    }

    /**
     * Get the ID of a user or group.
     * @return the id: a user ID if {@link PermissionEntry#isUser()} is true, a group ID otherwise
     */
    private int readId() {
        checkInterrupt();
        byte[] data;
        Page slotPage = getPage();
        data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        pos = pos + 1;
        // The ID follows the flag byte, after the next field if one is present.
        if ((data[start] & 1 << 6) == 0) {
            pos = pos + packedLongLen(data, pos);
        }
        assert pos < end;
        return unpackInt(data, pos);
    }

    /**
     * Get the ID of a user or group.
     * @return the id: a user ID if {@link PermissionEntry#isUser()} is true, a group ID otherwise
     */
    int getId() {
        // This is called by PermissionEntry.getKey.
        return readId();
    }

    private void writeId(int value) {
        byte[] data;
        Page slotPage = getPage();
        data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldLen = 0;
        int valueOffset = 0;
        int pos = start;
        pos = pos + 1;
        if ((data[start] & 1 << 6) == 0) {
            pos = pos + packedLongLen(data, pos);
        }
        valueOffset = pos;
        assert valueOffset < end;
        // The old packed length is read from the stored value, so the field is resized before the
        // new value is packed.
        oldLen = packedIntLen(data, valueOffset);
        int len = packedIntLen(value);
        if (len < oldLen) {
            // value is smaller than the old value, so shrink the object
            shrinkObject(data, slot, valueOffset, oldLen-len);
        } else if (len > oldLen) {
            // value is bigger than the old value, so grow the object
            if (enlarge(data, slot, valueOffset, len-oldLen)) {
                int relative = valueOffset - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                valueOffset = start + relative;
            }
        }
        packInt(data, valueOffset, value);
    }

    private void setId(int value) {
        // This is called during deserialization.
        writeId(value);
    }

    private int readAccess() {
        checkInterrupt();
        byte[] data;
        Page slotPage = getPage();
        data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        pos = pos + 1;
        if ((data[start] & 1 << 6) == 0) {
            pos = pos + packedLongLen(data, pos);
        }
        // Access follows the ID, so the ID's packed length is skipped as well.
        pos = pos + packedIntLen(data, pos);
        assert pos < end;
        return unpackInt(data, pos);
    }

    /**
     * Gets the permission bits.
     * @return the permission bits
     */
    int getAccess() {
        // This is called by PermissionEntry.getValue
        return readAccess();
    }

    /**
     * Sets the permission bits.
     * @param value the new permission bits
     */
    private void writeAccess(int value) {
        byte[] data;
        Page slotPage = getPage();
        data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldLen = 0;
        int valueOffset = 0;
        int pos = start;
        pos = pos + 1;
        if ((data[start] & 1 << 6) == 0) {
            pos = pos + packedLongLen(data, pos);
        }
        pos = pos + packedIntLen(data, pos);
        valueOffset = pos;
        assert valueOffset < end;
        oldLen = packedIntLen(data, valueOffset);
        int len = packedIntLen(value);
        if (len < oldLen) {
            // value is smaller than the old value, so shrink the object
            shrinkObject(data, slot, valueOffset, oldLen-len);
        } else if (len > oldLen) {
            // value is bigger than the old value, so grow the object
            if (enlarge(data, slot, valueOffset, len-oldLen)) {
                int relative = valueOffset - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
                    slotPage = getPageFromPS(refps);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                valueOffset = start + relative;
            }
        }
        packInt(data, valueOffset, value);
    }

    /**
     * Sets the permission bits.
     * @param value the new permission bits
     */
    void setAccess(int value) {
        // This is called by PermissionEntry.setValue().
        writeAccess(value);
    }

    public PermissionEntry cloneObjectTo(Session session) {
        Page origPage = getPage();
        // The page is prepared before the same page ID is fetched in the other session. The clone
        // keeps the same slot number.
        origPage.prepareForClone();
        Page clonePage = session.getPage(origPage.getPageId());
        PermissionEntry clone = new PermissionEntry(clonePage, this.getSlot());
        return clone;
    }

    /**
     * Writes the flags byte and queues the next entry reference; the ID and access
     * fields are written by {@link SerializeFieldsFrame}.
     * @param serializer writer to write to
     * @param stack the pending write tasks
     * @return the new pending write tasks
     * @throws IOException if some I/O error occurred
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        byte[] data;
        Page slotPage = getPage();
        data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
            slotPage = getPageFromPS(refps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int pos = start;
        int value = data[pos];
        // The flag byte is copied unchanged, including bits 5 and 6, so the reader knows whether a
        // next entry follows.
        serializer.writeByte((byte)value);
        pos = pos + 1;
        if ((data[start] & 1 << 6) == 0) {
            long packed = unpackLong(data, pos);
            // The position moves past the next field, so the fields frame starts at the ID.
            pos = pos + packedLongLen(packed);
            long diff = getRelDiff(packed);
            long ps = getPageAndSlot() + diff;
            Page page = getPageFromPS(ps);
            int slot2 = getSlotFromPS(ps);
            PermissionEntry value1 = PermissionEntry.wrap(page, slot2);
            // The next entry's step is placed ahead of the fields frame in the task chain.
            // deserializeFields reads in this order: flag byte, then next entry, then ID and
            // access.
            stack = new SerializeFieldsFrame(slotPage, start, end, pos, stack);stack = new SerializeObjectStep(value1, stack);
        } else {
            stack = new SerializeFieldsFrame(slotPage, start, end, pos, stack);
        }
        return stack;
    }
    private class SerializeFieldsFrame extends SlotPageStep
    {
        SerializeFieldsFrame(Page slotPage, int start, int end, int pos, WriteTask next)
        {
            super(slotPage, start, end, pos, next);
        }


        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException
        {
            byte[] data = slotPage.getDataReadOnly();
            assert freeSpace < end;
            // The packed ID and then the packed access bytes are copied unchanged; each length
            // comes from the stored encoding.
            int len = StoredObject.packedIntLen(data, freeSpace);
            serializer.writeBytes(data, freeSpace, len);
            freeSpace += len;
            assert freeSpace < end;
            len = StoredObject.packedIntLen(data, freeSpace);
            serializer.writeBytes(data, freeSpace, len);
            freeSpace += len;
            
            serializePostProcess(serializer);


            return stack;
        }
    }
    /**
     * Reads the flags byte, allocates the new record and queues the reading of the
     * next entry reference; the ID and access fields are read by {@link DeserializeFieldsFrame}.
     * @param deserializer reader to read from
     * @param stack the pending read steps
     * @return the new pending read steps
     * @throws IOException if some I/O error occurred
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        // Flags must be read. Now prepare the new node.
        Session session = deserializer.getSession();
        // One byte is reserved each for the flag, the next field (only if present), the ID and the
        // access: 4 bytes with a next entry, 3 without. Larger values grow the record later
        // through setNext, setId and setAccess.
        int len = 1;
        if ((flags[0] & 1 << 6) == 0) len++;
        len++;
        len++;
        StoredObject owner = deserializer.peekOwner();
        long ps = StoredObject.allocateObject(session, owner.getPageid(), len);
        Page page = StoredObject.getPageFromPS(session, ps);
        int slot = StoredObject.getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            // The flag must be stored before any field is written, because the writers locate
            // fields through bit 6.
            data[start+i] = flags[i];
        }
        // This object is bound to the new record so the frame's setNext, setId and setAccess write
        // into it.
        setPageAndSlot(page, slot);
        if ((flags[0] & 1 << 6) == 0) {
            // The type byte is read only when the flag says a next entry follows. -128 leaves
            // nothing to link; any other value reads the next entry before this entry's ID and
            // access.
            int type = deserializer.readByte();
            if (type == -128){
                stack = new DeserializeFieldsFrame(null, flags, stack);
            } else {
                PermissionEntry entry = PermissionEntry.wrapTyped(null, 0, type);
                stack = new DeserializeFieldsFrame(entry, flags, stack);         
                stack = new DeserializeObjectStep(entry, stack);
            }
        } else {
            stack = new DeserializeFieldsFrame(null, flags, stack);
        }
        return stack;
    }
    private class DeserializeFieldsFrame extends DeserializeStep
    {
        private final PermissionEntry entry;
        private final byte[] flags;

        DeserializeFieldsFrame(PermissionEntry entry, final byte[] flags, DeserializeStep step)
        {
            super(step);
            this.entry = entry;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // Linking happens here, after the next entry has been read.
            if (entry != null) setNext(entry);

            // The ID is read before the access, in the same order SerializeFieldsFrame writes
            // them.
            int value = deserializer.readInt();

            setId(value);

            value = deserializer.readInt();

            setAccess(value);

            deserializePostProcess(deserializer);

            return stack;
        }
    }

    /**
     * Adds the next permission entry and any non-Minetra object references.
     * @param seen the object references already seen
     * @param objectsToProcess the objects still to be processed
     */
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        PermissionEntry object = getNext();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }


}
