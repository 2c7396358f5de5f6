/*
 * Stores the persistent record of a concurrent namebase in a page slot: one flag byte, then the
 * root page and the creation LSN as packed longs. Every accessor finds the slot's byte range,
 * throws when the object is dead, follows a forwarding reference when the first byte is -128 or
 * -127, and then steps over the fields to the one it needs. The setters resize a field in place
 * when its packed length changes and find the record again after a growth that may have moved it.
 * Serialization writes the flag byte and the raw packed fields, and deserialization allocates a
 * small record and fills it through the setters before ConcurrentNamebase re-adds the names.
 */
package com.minetra.dom.namebase;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class ConcurrentNamebaseStore extends Namebase {
    ConcurrentNamebaseStore(Page page, int slot) {
        super(page, slot);
    }

    public static ConcurrentNamebase newConcurrentNamebase(Page page, int slot) {
        return new ConcurrentNamebase(page, slot);
    }

    public static ConcurrentNamebase newConcurrentNamebase(Page page, int slot, int type) {
        return new ConcurrentNamebase(page, slot);
    }

    /**
     * The record is sized as one flag byte plus the packed lengths of both values, and the field
     * offsets are taken while summing so the values can be packed straight into place.
     */
    public static ConcurrentNamebase createConcurrentNamebase(StoredObject owner, boolean Type, long Rootpage, long CreationLSN) {
        Session session = owner.getSession();

        int len = 1;
        int offsetRootpage = len;
        len += packedLongLen(Rootpage);
        int offsetCreationLSN = len;
        len += packedLongLen(CreationLSN);

        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte data[] = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // The low six bits are always set and bit 6 carries Type, so the byte is 63 or 127; both
        // are above -127 and never read as a forwarding marker.
        data[start] = (byte) ((0x3f) | (Type ? 1 : 0) << 6);
        packLong(data, start + offsetRootpage, Rootpage);
        packLong(data, start + offsetCreationLSN, CreationLSN);

        return new ConcurrentNamebase(page, slot);
    }

    //===================================================================================================
    // Properties

    private long getRootpagePrivate() {
        checkInterrupt();

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // -128 marks a relative reference whose packed distance follows the marker and is added to
        // this object's page-and-slot, while -127 uses getForwardedOid; the page, slot and bounds
        // are then read again at the target.
        if (data[start] <= -127) {

            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // The root page is the first packed long, right after the flag byte.
        int fieldStart = start;
        fieldStart += 1;
        assert fieldStart < end;
        return unpackLong(data, fieldStart);
    }

    private long getRootpage() {
        checkReadAuthority();
        return getRootpagePrivate();
    }

    /**
     * Skips the read-authority check of getRootpage; ConcurrentNamebase uses it to fill its cached
     * root page.
     */
    long getRootpageUnprotected() {
        return getRootpagePrivate();
    }

    private void setRootpagePrivate(long value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {

            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // The old packed length is read at the field and the new one computed from value: a
        // shorter value shrinks the record by the difference, a longer one enlarges it, and an
        // equal one is overwritten in place.
        int oldlen = 0;
        int fieldOffset = 0;
        int fieldStart = start;
        fieldStart += 1;
        fieldOffset = fieldStart;
        assert fieldOffset < end;
        oldlen = packedLongLen(data, fieldOffset);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if ((len > oldlen) && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }

            if (data[start] <= -127) {
                long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            fieldOffset = start + relative;
        }
        // The field now has exactly the room for value's packed form.
        packLong(data, fieldOffset, value);
    }

    private void setRootpage(long value) {
        checkWriteAuthority();
        setRootpagePrivate(value);
    }

    /**
     * Skips the write-authority check; deserialization uses it while it fills a new record.
     */
    void setRootpageUnprotected(long value) {
        setRootpagePrivate(value);
    }

    private long getCreationLSNPrivate() {
        checkInterrupt();

        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" + getPageid() + ", "
                                     + getSlot() + ")");
        }

        if (data[start] <= -127) {

            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // The creation LSN comes after the root page, so the root page's packed length is skipped
        // first.
        int fieldStart = start;
        fieldStart += 1;
        fieldStart += packedLongLen(data, fieldStart);
        assert fieldStart < end;
        return unpackLong(data, fieldStart);
    }

    private long getCreationLSN() {
        checkReadAuthority();
        return getCreationLSNPrivate();
    }

    long getCreationLSNUnprotected() {
        return getCreationLSNPrivate();
    }

    private void setCreationLSNPrivate(long value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {

            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int fieldOffset = 0;
        int fieldStart = start;
        fieldStart += 1;
        // Like setRootpagePrivate, but the field offset is found by stepping over the packed root
        // page; growing the LSN moves nothing before it.
        fieldStart += packedLongLen(data, fieldStart);
        fieldOffset = fieldStart;
        assert fieldOffset < end;
        oldlen = packedLongLen(data, fieldOffset);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if ((len > oldlen) && enlarge(data, slot, fieldOffset, len - oldlen)) {
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }

            if (data[start] <= -127) {
                long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, value);
    }

    private void setCreationLSN(long value) {
        checkWriteAuthority();
        setCreationLSNPrivate(value);
    }

    void setCreationLSNUnprotected(long value) {
        setCreationLSNPrivate(value);
    }


    @Override
    public ConcurrentNamebase cloneObjectTo(Session session) {
        Page origPage = getPage();
        // The page is flushed before the other session fetches the same page id, so the clone is
        // built on the flushed contents.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new ConcurrentNamebase(clonePage, getSlot());
    }


    //===================================================================================================
    // DataStreamWriter support

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {

            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int fieldStart = start;
        // The flag byte is copied as it is stored; each packed field is copied as raw bytes with
        // the length read from its own encoding, so the values are never unpacked.
        int flag = data[fieldStart];
        serializer.writeByte((byte) flag);
        fieldStart += 1;
        assert fieldStart < end;
        int rootpageLen = packedLongLen(data, fieldStart);
        serializer.writeRawBytes(data, fieldStart, rootpageLen);
        fieldStart += rootpageLen;
        assert fieldStart < end;
        int creationLSNLen = packedLongLen(data, fieldStart);
        serializer.writeRawBytes(data, fieldStart, creationLSNLen);
        fieldStart += creationLSNLen;

        // The names themselves follow the fixed fields in the same stream.
        serializePostProcess(serializer);
        
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // The flag byte is read back into a one-element array, and the record header slot receives
        // it unchanged.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }

        Session session = deserializer.getSession();

        // One byte for the flags and one per packed field is the smallest record; the setters
        // below enlarge each field as the read values need.
        int len = 1;
        len += 1;
        len += 1;
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // Store flags (of object header):
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }

        // The new page and slot must be set before the setters run, because they locate the record
        // through getPage and getSlot.
        setPageAndSlot(page, slot);

        // The root page and LSN are stored as read; in ConcurrentNamebase, deserializePostProcess
        // then creates fresh storage and overwrites both.
        long rootpage = deserializer.readLong();
        setRootpageUnprotected(rootpage);
        long creationLSN = deserializer.readLong();
        setCreationLSNUnprotected(creationLSN);

        deserializePostProcess(deserializer);
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
