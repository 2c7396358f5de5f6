package com.minetra.core.index;

import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.util.Collection;
import java.util.Set;

/**
 * Stores the persistent fields of an index record in one slot of a page and reads them back in
 * place. The record starts with two flag bytes followed by packed values in a fixed order:
 * Rootpage, Keytype, Valuetype, Valuesize, then NumberOfKeys, NumberOfNodes, NumberOfIndexedNodes
 * and KeyTypeListHead. Packed values vary in length, so every accessor walks all earlier fields to
 * find its own. Changing the order or adding a field means updating every walk,
 * createConcurrentIndex, serializeFields and deserializeFields together. In the second flag byte,
 * bit 64 marks NumberOfKeys null, bit 32 NumberOfNodes, bit 16 NumberOfIndexedNodes and bit 128
 * KeyTypeListHead; a null field takes no bytes at all.
 */
abstract class ConcurrentIndexStore
        extends IndexBase {

    ConcurrentIndexStore(Page page, int slot) {
        super(page, slot);
    }

    public static ConcurrentIndex newConcurrentIndex(Page page, int slot) {
        return new ConcurrentIndex(page, slot);
    }

    public static ConcurrentIndex newConcurrentIndex(Page page, int slot, int type) {
        return new ConcurrentIndex(page, slot);
    }

    /**
     * Allocates a record on behalf of the page of owner and writes its initial fields.
     * KeyTypeListHead starts null, so no bytes are reserved for it. Valuetype and the three
     * counters get one byte each and are not written here; their null bits stay clear.
     */
    public static ConcurrentIndex createConcurrentIndex(DomLibraryChild owner, int Type, long Rootpage, int Keytype, int Valuesize) {
        //compute the storage size needed for a record
        Session session = owner.getSession();
        // Offsets are relative to the record start and begin after the two flag bytes. For
        // example, if Rootpage packs into 3 bytes and Keytype and Valuesize into 1 byte each,
        // Rootpage sits at 2, Keytype at 5, Valuetype at 6, Valuesize at 7, the three counters at
        // 8, 9 and 10, and len ends at 11.
        int len = 2;
        int offsetRootpage = len;
        len += packedLongLen(Rootpage);
        int offsetKeytype = len;
        len += packedIntLen(Keytype);
        int offsetValuetype = len;
        len++;
        int offsetValuesize = len;
        len += packedIntLen(Valuesize);
        int offsetNumberOfKeys = len;
        len++;
        int offsetNumberOfNodes = len;
        len++;
        int offsetNumberOfIndexedNodes = len;
        len++;
        int offsetKeyTypeListHead = len;
        //allocate a record for the new object
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        //compute the data area of the record
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        //store the field data in the object
        data[start] = 0;
        // Masking with 127 keeps the first byte between 0 and 127, so a new record is never taken
        // as forwarded, which needs a first byte of -127 or -128. A Type of 200 is stored as 72.
        data[start] |= (Type & 127);
        // The second flag byte starts with its low four bits set and all four null bits clear;
        // only KeyTypeListHead is marked null afterwards.
        data[start + 1] = 15;
        packLong(data, start + offsetRootpage, Rootpage);
        packInt(data, start + offsetKeytype, Keytype);
        packInt(data, start + offsetValuesize, Valuesize);
        // Bit 128 marks KeyTypeListHead null, which matches the zero bytes reserved for it in len.
        data[start + 1] |= 128;
        //return a Java mirror object for the object being created
        return newConcurrentIndex(page, slot);
    }

    //Pre: A transaction is active for the session of this object
    //Post: returns the library child that owns this object
    DomLibraryChild getOwnerObject() {
        // The owner id is used as a page id, and the owner is taken from slot 0 of that page.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    private long getRootpagePrivate() {
        //check if this transaction is still running
        checkInterrupt();
        //locate the data area for the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A data area whose end is not past its start cannot hold the fields. It is reported with
        // the class name and this mirror's page and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and unpack
        //the forwarded object's field data
        if (data[start] <= -127) {
            // A first byte of -128 means a packed relative pointer follows that byte; it is added
            // to this object's own page-and-slot to find the record. A first byte of -127 means
            // the target comes from getForwardedOid(). Only one hop is followed: the target's data
            // is then read as the record itself.
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Checked only when assertions are enabled. The end-after-start test on the forwarded
            // record is likewise only asserted, unlike the test on the first record.
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        // Rootpage is the first field and is always present, so there is no null bit to test.
        fieldPos += 2;
        //read and return the value of Rootpage
        assert fieldPos < end;
        return unpackLong(data, fieldPos);
    }

    /**
     * Checks read authority first. The Unprotected variant skips that check but still calls
     * checkInterrupt through the private getter.
     */
    long getRootpage() {
        checkReadAuthority();
        return getRootpagePrivate();
    }

    private long getRootpageUnprotected() {
        return getRootpagePrivate();
    }

    /**
     * Unlike the getters, the setters do not call checkInterrupt.
     */
    private void setRootpagePrivate(long value) {
        //locate the current data area of the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and operate
        //on the data area of the forwarded object
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // For fields that are always present, both values are set below before use.
        int oldlen = 0, fieldOffset = 0;
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //compute the storage size of the old value of Rootpage
        fieldOffset = fieldPos;
        assert fieldOffset < end;
        oldlen = packedLongLen(data, fieldOffset);
        // Equal lengths are overwritten in place. A shorter value first removes the surplus bytes
        // at fieldOffset. A longer value first gets room from enlarge; when enlarge returns false,
        // the code keeps using the same data, slot and fieldOffset.
        int len = packedLongLen(value);
        //if necessary enlarge or shrink the object's data area
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if ((len > oldlen) && enlarge(data, slot, fieldOffset, len - oldlen)) {
            //the new value of Rootpage does not fit on its page next to the
            //other data and has been moved to a new page; locate it there
            int relative = fieldOffset - start;
            // enlarge returned true, so the record has moved. The field's offset within the record
            // was taken beforehand because start changes with the move. The record is then found
            // again from this mirror's page and slot, following the forwarding pointer the move
            // may have left.
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) :
                        slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // Only the relative position is carried over; any earlier absolute offset into the old
            // page is stale here.
            fieldOffset = start + relative;
        }
        //store the new value
        packLong(data, fieldOffset, value);
    }

    /**
     * Checks write authority. The Unprotected variant is what deserializeFields uses while
     * building a new record.
     */
    void setRootpage(long value) {
        checkWriteAuthority();
        setRootpagePrivate(value);
    }

    private void setRootpageUnprotected(long value) {
        setRootpagePrivate(value);
    }

    private int getKeytypePrivate() {
        //check if this transaction is still running
        checkInterrupt();
        //locate the data area for the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and unpack
        //the forwarded object's field data
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //advance the read pointer past Rootpage
        fieldPos += packedLongLen(data, fieldPos);
        //read and return the value of Keytype
        assert fieldPos < end;
        return unpackInt(data, fieldPos);
    }

    @Override
    int getKeytype() {
        checkReadAuthority();
        return getKeytypePrivate();
    }

    private int getKeytypeUnprotected() {
        return getKeytypePrivate();
    }

    private void setKeytypePrivate(int value) {
        //locate the current data area of the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and operate
        //on the data area of the forwarded object
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fieldOffset = 0;
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //advance the read pointer past Rootpage
        fieldPos += packedLongLen(data, fieldPos);
        //compute the storage size of the old value of Keytype
        fieldOffset = fieldPos;
        assert fieldOffset < end;
        oldlen = packedIntLen(data, fieldOffset);
        int len = packedIntLen(value);
        //if necessary enlarge or shrink the object's data area
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if ((len > oldlen) && enlarge(data, slot, fieldOffset, len - oldlen)) {
            //the new value of Keytype does not fit on its page next to the
            //other data and has been moved to a new page; locate it there
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) :
                        slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        //store the new value
        packInt(data, fieldOffset, value);
    }

    private void setKeytype(int value) {
        checkWriteAuthority();
        setKeytypePrivate(value);
    }

    private void setKeytypeUnprotected(int value) {
        setKeytypePrivate(value);
    }

    private int getValuetypePrivate() {
        //check if this transaction is still running
        checkInterrupt();
        //locate the data area for the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and unpack
        //the forwarded object's field data
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //advance the read pointer past Rootpage
        fieldPos += packedLongLen(data, fieldPos);
        //advance the read pointer past Keytype
        fieldPos += packedIntLen(data, fieldPos);
        //read and return the value of Valuetype
        assert fieldPos < end;
        return unpackInt(data, fieldPos);
    }

    private int getValuetype() {
        checkReadAuthority();
        return getValuetypePrivate();
    }

    private int getValuetypeUnprotected() {
        return getValuetypePrivate();
    }

    private void setValuetypePrivate(int value) {
        //locate the current data area of the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and operate
        //on the data area of the forwarded object
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fieldOffset = 0;
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //advance the read pointer past Rootpage
        fieldPos += packedLongLen(data, fieldPos);
        //advance the read pointer past Keytype
        fieldPos += packedIntLen(data, fieldPos);
        //compute the storage size of the old value of Valuetype
        fieldOffset = fieldPos;
        assert fieldOffset < end;
        oldlen = packedIntLen(data, fieldOffset);
        int len = packedIntLen(value);
        //if necessary enlarge or shrink the object's data area
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if ((len > oldlen) && enlarge(data, slot, fieldOffset, len - oldlen)) {
            //the new value of Valuetype does not fit on its page next to the
            //other data and has been moved to a new page; locate it there
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) :
                        slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        //store the new value
        packInt(data, fieldOffset, value);
    }

    private void setValuetype(int value) {
        checkWriteAuthority();
        setValuetypePrivate(value);
    }

    private void setValuetypeUnprotected(int value) {
        setValuetypePrivate(value);
    }

    private int getValuesizePrivate() {
        //check if this transaction is still running
        checkInterrupt();
        //locate the data area for the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and unpack
        //the forwarded object's field data
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //advance the read pointer past Rootpage
        fieldPos += packedLongLen(data, fieldPos);
        //advance the read pointer past Keytype
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past Valuetype
        fieldPos += packedIntLen(data, fieldPos);
        //read and return the value of Valuesize
        assert fieldPos < end;
        return unpackInt(data, fieldPos);
    }

    int getValuesize() {
        checkReadAuthority();
        return getValuesizePrivate();
    }

    private int getValuesizeUnprotected() {
        return getValuesizePrivate();
    }

    private void setValuesizePrivate(int value) {
        //locate the current data area of the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and operate
        //on the data area of the forwarded object
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fieldOffset = 0;
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //advance the read pointer past Rootpage
        fieldPos += packedLongLen(data, fieldPos);
        //advance the read pointer past Keytype
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past Valuetype
        fieldPos += packedIntLen(data, fieldPos);
        //compute the storage size of the old value of Valuesize
        fieldOffset = fieldPos;
        assert fieldOffset < end;
        oldlen = packedIntLen(data, fieldOffset);
        int len = packedIntLen(value);
        //if necessary enlarge or shrink the object's data area
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if ((len > oldlen) && enlarge(data, slot, fieldOffset, len - oldlen)) {
            //the new value of Valuesize does not fit on its page next to the
            //other data and has been moved to a new page; locate it there
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) :
                        slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        //store the new value
        packInt(data, fieldOffset, value);
    }

    private void setValuesize(int value) {
        checkWriteAuthority();
        setValuesizePrivate(value);
    }

    private void setValuesizeUnprotected(int value) {
        setValuesizePrivate(value);
    }

    private long getNumberOfKeysPrivate() {
        //check if this transaction is still running
        checkInterrupt();
        //locate the data area for the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and unpack
        //the forwarded object's field data
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //check if the field that is being read equals nullObject and return
        //nullObject value in that case
        if ((data[start + 1] & (128 >> 1)) != 0) {
            // Null is reported as -1, so a stored -1 cannot be told apart from null; the setter
            // turns -1 into null.
            return -1;
        }
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //advance the read pointer past Rootpage
        fieldPos += packedLongLen(data, fieldPos);
        //advance the read pointer past Keytype
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past Valuetype
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past Valuesize
        fieldPos += packedIntLen(data, fieldPos);
        //read and return the value of NumberOfKeys
        assert fieldPos < end;
        return unpackLong(data, fieldPos);
    }

    @Override
    long getNumberOfKeys() {
        checkReadAuthority();
        return getNumberOfKeysPrivate();
    }

    private long getNumberOfKeysUnprotected() {
        return getNumberOfKeysPrivate();
    }

    /**
     * Passing -1 stores null: bit 64 is set and the field's bytes are removed. Any other value
     * clears the bit and inserts or resizes the field.
     */
    private void setNumberOfKeysPrivate(long value) {
        //locate the current data area of the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and operate
        //on the data area of the forwarded object
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // fieldOffset stays 0 while the field was null. A located field is at least two bytes past
        // start, so 0 means its position still has to be found.
        int oldlen = 0, fieldOffset = 0;
        //check if the field that is being written equals nullObject
        if ((data[start + 1] & (128 >> 1)) != 0) {
            // Clearing this bit before the walk below is harmless, because the walk only tests the
            // null bits of earlier fields.
            data[start + 1] &= ~(128 >> 1);
        } else {
            //advance the read pointer to the position of the first element
            int fieldPos = start;
            //advance the read pointer past the flags and version byte
            fieldPos += 2;
            //advance the read pointer past Rootpage
            fieldPos += packedLongLen(data, fieldPos);
            //advance the read pointer past Keytype
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past Valuetype
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past Valuesize
            fieldPos += packedIntLen(data, fieldPos);
            //compute the storage size of the old value of NumberOfKeys
            fieldOffset = fieldPos;
            assert fieldOffset < end;
            oldlen = packedLongLen(data, fieldOffset);
        }
        //check if the new value is to be set to nullObject
        if (value == -1) {
            // Setting a field that was already null to null clears and sets the bit again with
            // oldlen 0, so nothing is shrunk.
            data[start + 1] |= (128 >> 1);
            //shrink the object's data area
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            // The field was null, so its position is found here; with oldlen 0, enlarge inserts
            // the full packed length.
            if (fieldOffset == 0) {
                //advance the read pointer to the position of the first element
                int fieldPos = start;
                //advance the read pointer past the flags and version byte
                fieldPos += 2;
                //advance the read pointer past Rootpage
                fieldPos += packedLongLen(data, fieldPos);
                //advance the read pointer past Keytype
                fieldPos += packedIntLen(data, fieldPos);
                //advance the read pointer past Valuetype
                fieldPos += packedIntLen(data, fieldPos);
                //advance the read pointer past Valuesize
                fieldPos += packedIntLen(data, fieldPos);
                fieldOffset = fieldPos;
            }
            // Resizing and relocation follow the same rules as in setRootpagePrivate.
            int len = packedLongLen(value);
            //if necessary enlarge or shrink the object's data area
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if ((len > oldlen) && enlarge(data, slot, fieldOffset, len - oldlen)) {
                //the new value of NumberOfKeys does not fit on its page next
                //to the other data and has been moved to a new page; locate
                //it there
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
            //store the new value
            packLong(data, fieldOffset, value);
        }
    }

    /**
     * Write-authority wrapper; -1 passes through and stores null.
     */
    void setNumberOfKeys(long value) {
        checkWriteAuthority();
        setNumberOfKeysPrivate(value);
    }

    private void setNumberOfKeysUnprotected(long value) {
        setNumberOfKeysPrivate(value);
    }

    private long getNumberOfNodesPrivate() {
        //check if this transaction is still running
        checkInterrupt();
        //locate the data area for the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and unpack
        //the forwarded object's field data
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //check if the field that is being read equals nullObject and return
        //nullObject value in that case
        if ((data[start + 1] & (128 >> 2)) != 0) {
            // Bit 32 marks NumberOfNodes null; a stored -1 reads the same as null.
            return -1;
        }
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //advance the read pointer past Rootpage
        fieldPos += packedLongLen(data, fieldPos);
        //advance the read pointer past Keytype
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past Valuetype
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past Valuesize
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past NumberOfKeys
        if ((data[start + 1] & (128 >> 1)) == 0) {
            // An optional field before this one is skipped only when its null bit is clear,
            // because a null field occupies no bytes.
            fieldPos += packedLongLen(data, fieldPos);
        }
        //read and return the value of NumberOfNodes
        assert fieldPos < end;
        return unpackLong(data, fieldPos);
    }

    @Override
    long getNumberOfNodes() {
        checkReadAuthority();
        return getNumberOfNodesPrivate();
    }

    private long getNumberOfNodesUnprotected() {
        return getNumberOfNodesPrivate();
    }

    /**
     * Same protocol as setNumberOfKeysPrivate, using bit 32. The walk also tests bit 64 because
     * NumberOfKeys precedes this field.
     */
    private void setNumberOfNodesPrivate(long value) {
        //locate the current data area of the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and operate
        //on the data area of the forwarded object
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fieldOffset = 0;
        //check if the field that is being written equals nullObject
        if ((data[start + 1] & (128 >> 2)) != 0) {
            // Clearing bit 32 does not change the walk, which tests only bit 64.
            data[start + 1] &= ~(128 >> 2);
        } else {
            //advance the read pointer to the position of the first element
            int fieldPos = start;
            //advance the read pointer past the flags and version byte
            fieldPos += 2;
            //advance the read pointer past Rootpage
            fieldPos += packedLongLen(data, fieldPos);
            //advance the read pointer past Keytype
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past Valuetype
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past Valuesize
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past NumberOfKeys
            if ((data[start + 1] & (128 >> 1)) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            //compute the storage size of the old value of NumberOfNodes
            fieldOffset = fieldPos;
            assert fieldOffset < end;
            oldlen = packedLongLen(data, fieldOffset);
        }
        //check if the new value is to be set to nullObject
        if (value == -1) {
            data[start + 1] |= (128 >> 2);
            //shrink the object's data area
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            if (fieldOffset == 0) {
                //advance the read pointer to the position of the first element
                int fieldPos = start;
                //advance the read pointer past the flags and version byte
                fieldPos += 2;
                //advance the read pointer past Rootpage
                fieldPos += packedLongLen(data, fieldPos);
                //advance the read pointer past Keytype
                fieldPos += packedIntLen(data, fieldPos);
                //advance the read pointer past Valuetype
                fieldPos += packedIntLen(data, fieldPos);
                //advance the read pointer past Valuesize
                fieldPos += packedIntLen(data, fieldPos);
                //advance the read pointer past NumberOfKeys
                if ((data[start + 1] & (128 >> 1)) == 0) {
                    fieldPos += packedLongLen(data, fieldPos);
                }
                fieldOffset = fieldPos;
            }
            int len = packedLongLen(value);
            //if necessary enlarge or shrink the object's data area
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if ((len > oldlen) && enlarge(data, slot, fieldOffset, len - oldlen)) {
                //the new value of NumberOfNodes does not fit on its page next
                //to the other data and has been moved to a new page; locate
                //it there
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
            //store the new value
            packLong(data, fieldOffset, value);
        }
    }

    void setNumberOfNodes(long value) {
        checkWriteAuthority();
        setNumberOfNodesPrivate(value);
    }

    private void setNumberOfNodesUnprotected(long value) {
        setNumberOfNodesPrivate(value);
    }

    private long getNumberOfIndexedNodesPrivate() {
        //check if this transaction is still running
        checkInterrupt();
        //locate the data area for the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and unpack
        //the forwarded object's field data
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //check if the field that is being read equals nullObject and return
        //nullObject value in that case
        if ((data[start + 1] & (128 >> 3)) != 0) {
            // Bit 16 marks NumberOfIndexedNodes null; a stored -1 reads the same as null.
            return -1;
        }
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //advance the read pointer past Rootpage
        fieldPos += packedLongLen(data, fieldPos);
        //advance the read pointer past Keytype
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past Valuetype
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past Valuesize
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past NumberOfKeys
        if ((data[start + 1] & (128 >> 1)) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        //advance the read pointer past NumberOfNodes
        if ((data[start + 1] & (128 >> 2)) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        //read and return the value of NumberOfIndexedNodes
        assert fieldPos < end;
        return unpackLong(data, fieldPos);
    }

    @Override
    long getNumberOfIndexedNodes() {
        checkReadAuthority();
        return getNumberOfIndexedNodesPrivate();
    }

    private long getNumberOfIndexedNodesUnprotected() {
        return getNumberOfIndexedNodesPrivate();
    }

    /**
     * Same protocol as setNumberOfKeysPrivate, using bit 16. The walk tests bits 64 and 32 for the
     * two earlier optional counters.
     */
    private void setNumberOfIndexedNodesPrivate(long value) {
        //locate the current data area of the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and operate
        //on the data area of the forwarded object
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fieldOffset = 0;
        //check if the field that is being written equals nullObject
        if ((data[start + 1] & (128 >> 3)) != 0) {
            data[start + 1] &= ~(128 >> 3);
        } else {
            //advance the read pointer to the position of the first element
            int fieldPos = start;
            //advance the read pointer past the flags and version byte
            fieldPos += 2;
            //advance the read pointer past Rootpage
            fieldPos += packedLongLen(data, fieldPos);
            //advance the read pointer past Keytype
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past Valuetype
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past Valuesize
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past NumberOfKeys
            if ((data[start + 1] & (128 >> 1)) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            //advance the read pointer past NumberOfNodes
            if ((data[start + 1] & (128 >> 2)) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            //compute the storage size of the old value of NumberOfIndexedNodes
            fieldOffset = fieldPos;
            assert fieldOffset < end;
            oldlen = packedLongLen(data, fieldOffset);
        }
        //check if the new value is to be set to nullObject
        if (value == -1) {
            data[start + 1] |= (128 >> 3);
            //shrink the object's data area
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            if (fieldOffset == 0) {
                //advance the read pointer to the position of the first element
                int fieldPos = start;
                //advance the read pointer past the flags and version byte
                fieldPos += 2;
                //advance the read pointer past Rootpage
                fieldPos += packedLongLen(data, fieldPos);
                //advance the read pointer past Keytype
                fieldPos += packedIntLen(data, fieldPos);
                //advance the read pointer past Valuetype
                fieldPos += packedIntLen(data, fieldPos);
                //advance the read pointer past Valuesize
                fieldPos += packedIntLen(data, fieldPos);
                //advance the read pointer past NumberOfKeys
                if ((data[start + 1] & (128 >> 1)) == 0) {
                    fieldPos += packedLongLen(data, fieldPos);
                }
                //advance the read pointer past NumberOfNodes
                if ((data[start + 1] & (128 >> 2)) == 0) {
                    fieldPos += packedLongLen(data, fieldPos);
                }
                fieldOffset = fieldPos;
            }
            int len = packedLongLen(value);
            //if necessary enlarge or shrink the object's data area
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if ((len > oldlen) && enlarge(data, slot, fieldOffset, len - oldlen)) {
                //the new value of NumberOfIndexedNodes does not fit on its page
                //next to the other data and has been moved to a new page;
                //locate it there
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) :
                            slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
            //store the new value
            packLong(data, fieldOffset, value);
        }
    }

    void setNumberOfIndexedNodes(long value) {
        checkWriteAuthority();
        setNumberOfIndexedNodesPrivate(value);
    }

    private void setNumberOfIndexedNodesUnprotected(long value) {
        setNumberOfIndexedNodesPrivate(value);
    }

    /**
     * Returns null when bit 128 is set. Otherwise the field holds the target's page-and-slot as a
     * packed difference from this object's own page-and-slot.
     */
    private ConcurrentKeyTypeListNode getKeyTypeListHeadPrivate() {
        //check if this transaction is still running
        checkInterrupt();
        //locate the data area for the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and unpack
        //the forwarded object's field data
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        //check if the field that is being read equals nullObject and return
        //nullObject value in that case
        if ((data[start + 1] & 128) != 0) {
            return null;
        }
        //advance the read pointer to the position of the first element
        int fieldPos = start;
        //advance the read pointer past the flags and version byte
        fieldPos += 2;
        //advance the read pointer past Rootpage
        fieldPos += packedLongLen(data, fieldPos);
        //advance the read pointer past Keytype
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past Valuetype
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past Valuesize
        fieldPos += packedIntLen(data, fieldPos);
        //advance the read pointer past NumberOfKeys
        if ((data[start + 1] & (128 >> 1)) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        //advance the read pointer past NumberOfNodes
        if ((data[start + 1] & (128 >> 2)) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        //advance the read pointer past NumberOfIndexedNodes
        if ((data[start + 1] & (128 >> 3)) == 0) {
            fieldPos += packedLongLen(data, fieldPos);
        }
        //read and return the value of KeyTypeListHead
        assert fieldPos < end;
        // If the decoded difference is 3 and this object's page-and-slot is 1000, the node is read
        // from 1003.
        long encoded = unpackLong(data, fieldPos);
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return ConcurrentKeyTypeListNode.newConcurrentKeyTypeListNode(idpage, idslot);
    }

    @Override
    ConcurrentKeyTypeListNode getKeyTypeListHead() {
        checkReadAuthority();
        return getKeyTypeListHeadPrivate();
    }

    private ConcurrentKeyTypeListNode getKeyTypeListHeadUnprotected() {
        return getKeyTypeListHeadPrivate();
    }

    /**
     * Passing null sets bit 128 and removes the field's bytes. Any other node is stored relative
     * to this object.
     */
    private void setKeyTypeListHeadPrivate(ConcurrentKeyTypeListNode value) {
        //locate the current data area of the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and operate
        //on the data area of the forwarded object
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fieldOffset = 0;
        //check if the field that is being written equals nullObject
        if ((data[start + 1] & 128) != 0) {
            data[start + 1] &= ~128;
        } else {
            //advance the read pointer to the position of the first element
            int fieldPos = start;
            //advance the read pointer past the flags and version byte
            fieldPos += 2;
            //advance the read pointer past Rootpage
            fieldPos += packedLongLen(data, fieldPos);
            //advance the read pointer past Keytype
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past Valuetype
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past Valuesize
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past NumberOfKeys
            if ((data[start + 1] & (128 >> 1)) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            //advance the read pointer past NumberOfNodes
            if ((data[start + 1] & (128 >> 2)) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            //advance the read pointer past NumberOfIndexedNodes
            if ((data[start + 1] & (128 >> 3)) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            //compute the storage size of the old value of KeyTypeListHead
            fieldOffset = fieldPos;
            assert fieldOffset < end;
            oldlen = packedLongLen(data, fieldOffset);
        }
        //check if the new value is to be set to nullObject
        if (value == null) {
            // Null is marked in the second flag byte, the same byte data[start + 1] the other
            // setters use.
            int fieldPos = start;
            ++fieldPos;
            data[fieldPos] |= 128;
            //shrink the object's data area
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }
        // The stored value is the difference to this object's page-and-slot, encoded by
        // getAbsDiff; the getter reverses it with getRelDiff.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // A node cannot be this object itself. This is checked only with assertions enabled.
        assert diff != 0 : diff;
        long encoded = getAbsDiff(diff);
        // fieldOffset is 0 only if the head was null before this call.
        if (fieldOffset == 0) {
            //advance the read pointer to the position of the first element
            int fieldPos = start;
            //advance the read pointer past the flags and version byte
            fieldPos += 2;
            //advance the read pointer past Rootpage
            fieldPos += packedLongLen(data, fieldPos);
            //advance the read pointer past Keytype
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past Valuetype
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past Valuesize
            fieldPos += packedIntLen(data, fieldPos);
            //advance the read pointer past NumberOfKeys
            if ((data[start + 1] & (128 >> 1)) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            //advance the read pointer past NumberOfNodes
            if ((data[start + 1] & (128 >> 2)) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            //advance the read pointer past NumberOfIndexedNodes
            if ((data[start + 1] & (128 >> 3)) == 0) {
                fieldPos += packedLongLen(data, fieldPos);
            }
            fieldOffset = fieldPos;
        }
        int len = packedLongLen(encoded);
        //if necessary enlarge or shrink the object's data area
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if ((len > oldlen) && enlarge(data, slot, fieldOffset, len - oldlen)) {
            //the new value of KeyTypeListHead does not fit on its page next
            //to the other data and has been moved to a new page; locate it
            //there
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) :
                        slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        //store the new value
        packLong(data, fieldOffset, encoded);
    }

    /**
     * Write-authority wrapper; null clears the list head.
     */
    void setKeyTypeListHead(ConcurrentKeyTypeListNode value) {
        checkWriteAuthority();
        setKeyTypeListHeadPrivate(value);
    }

    private void setKeyTypeListHeadUnprotected(ConcurrentKeyTypeListNode value) {
        setKeyTypeListHeadPrivate(value);
    }

    //Pre: A transaction is active for both this session and the session of
    //     session
    //Post: Returns a mirror of this object on the same page and slot in the
    //      session of session
    @Override
    public ConcurrentIndex cloneObjectTo(Session session) {
        // flushIfWritable runs first, so the page fetched by number in the other session is read
        // after this session's writes to it have been flushed. The mirror reuses the same slot
        // number on that page.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return newConcurrentIndex(clonePage, getSlot());
    }

    //Post: Writes the fields of this object to serializer and returns the
    //      continuation stack for the referenced objects
    @Override
    protected com.minetra.core.SerialFrame
            serializeFields(com.minetra.core.DataStreamWriter serializer,
                            com.minetra.core.SerialFrame stack)
            throws java.io.IOException {
        //locate the current data area of the object
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        //if the object was forwarded, follow the forwarding pointer and read
        //the data from the forwarded object
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) :
                    slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Both flag bytes are written as stored, so the reader learns which optional fields
        // follow. Each present field is then copied as its on-page packed bytes.
        int fieldPos = start;
        int flag0 = data[fieldPos];
        serializer.writeByte((byte) flag0);
        ++fieldPos;
        int flag1 = data[fieldPos];
        serializer.writeByte((byte) flag1);
        ++fieldPos;
        //copy the value of the Rootpage field unchanged to the target data
        //area
        assert fieldPos < end;
        int len = packedLongLen(data, fieldPos);
        serializer.writeRawBytes(data, fieldPos, len);
        fieldPos += len;
        //copy the value of the Keytype field unchanged to the target data
        //area
        assert fieldPos < end;
        int len1 = packedIntLen(data, fieldPos);
        serializer.writeRawBytes(data, fieldPos, len1);
        fieldPos += len1;
        //copy the value of the Valuetype field unchanged to the target data
        //area
        assert fieldPos < end;
        int len2 = packedIntLen(data, fieldPos);
        serializer.writeRawBytes(data, fieldPos, len2);
        fieldPos += len2;
        //copy the value of the Valuesize field unchanged to the target data
        //area
        assert fieldPos < end;
        int len3 = packedIntLen(data, fieldPos);
        serializer.writeRawBytes(data, fieldPos, len3);
        fieldPos += len3;
        //copy the value of the NumberOfKeys field unchanged to the target data
        //area
        if ((data[start + 1] & (128 >> 1)) == 0) {
            assert fieldPos < end;
            int optionalLen = packedLongLen(data, fieldPos);
            serializer.writeRawBytes(data, fieldPos, optionalLen);
            fieldPos += optionalLen;
        }
        //copy the value of the NumberOfNodes field unchanged to the target data
        //area
        if ((data[start + 1] & (128 >> 2)) == 0) {
            assert fieldPos < end;
            int optionalLen = packedLongLen(data, fieldPos);
            serializer.writeRawBytes(data, fieldPos, optionalLen);
            fieldPos += optionalLen;
        }
        //copy the value of the NumberOfIndexedNodes field unchanged to the target data
        //area
        if ((data[start + 1] & (128 >> 3)) == 0) {
            assert fieldPos < end;
            int optionalLen = packedLongLen(data, fieldPos);
            serializer.writeRawBytes(data, fieldPos, optionalLen);
            fieldPos += optionalLen;
        }
        //queue serialization of the object referenced by KeyTypeListHead,
        //followed by post-processing of this object
        if ((data[start + 1] & 128) != 0) {
            // The post-processing continuation is pushed even when the head is null, so
            // serializePostProcess always runs.
            stack = new SerializerContinuationKeyTypeListHead(slotpage, start, end, fieldPos, stack);
        } else {
            long encoded = unpackLong(data, fieldPos);
            // fieldPos moves by the packed length of the decoded value.
            fieldPos += packedLongLen(encoded);
            long diff = getRelDiff(encoded);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            ConcurrentKeyTypeListNode keyTypeListHead = ConcurrentKeyTypeListNode.newConcurrentKeyTypeListNode(idpage, idslot);
            // Continuations form a stack, and the one pushed last runs first. The referenced node
            // is therefore serialized before this object's post-processing.
            stack = new SerializerContinuationKeyTypeListHead(slotpage, start, end, fieldPos, stack);
            stack = new ObjectSerializeStep(keyTypeListHead, stack);
        }
        return stack;
    }

    /**
     * Runs after the referenced node, if any, has been serialized, and finishes this object with
     * serializePostProcess.
     */
    private class SerializerContinuationKeyTypeListHead
            extends com.minetra.core.FieldSerializerContinuation {
        SerializerContinuationKeyTypeListHead(Page slotpage, int start, int end, int fieldPos, com.minetra.core.SerialFrame next) {
            super(slotpage, start, end, fieldPos, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack)
                throws java.io.IOException {
            slotpage.getDataReadOnly();
            ConcurrentIndexStore.this.serializePostProcess(serializer);
            return stack;
        }
    }

    //Pre: A transaction is active for the session of deserializer
    //Post: Creates a new object in the session of deserializer from the
    //      fields read from deserializer
    @Override
    protected com.minetra.core.DeserializeStep
            deserializeFields(com.minetra.core.Deserializer deserializer,
                              com.minetra.core.DeserializeStep stack)
            throws java.io.IOException {
        // The flag bytes are read first because they decide which optional fields follow in the
        // stream.
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // Reserves one byte per field as a starting size: 2 flag bytes, 4 for the always-present
        // fields, and one for each optional field whose null bit is clear. With every field
        // present that is 10; with only KeyTypeListHead null it is 9. The setters below enlarge
        // any field that needs more bytes.
        int len = 2;
        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & (128 >> 1)) == 0) {
            len++;
        }
        if ((flags[1] & (128 >> 2)) == 0) {
            len++;
        }
        if ((flags[1] & (128 >> 3)) == 0) {
            len++;
        }
        if ((flags[1] & 128) == 0) {
            len++;
        }
        // The new record is allocated for the page of the deserializer's current owner.
        com.minetra.core.StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flags must be in place before any setter runs, because the setters read the null
        // bits and walk the earlier fields according to them.
        for (int i = 0; i < numflags; ++i) {
            data[start + i] = flags[i];
        }
        // The mirror must point at the new record before the setters run, since they locate the
        // record through getPage and getSlot.
        setPageAndSlot(page, slot);
        long rootpage = deserializer.readLong();
        // Fields are set in stored order, so each setter finds all earlier fields already written.
        setRootpageUnprotected(rootpage);
        int keytype = deserializer.readInt();
        setKeytypeUnprotected(keytype);
        int valuetype = deserializer.readInt();
        setValuetypeUnprotected(valuetype);
        int valuesize = deserializer.readInt();
        setValuesizeUnprotected(valuesize);
        if ((flags[1] & (128 >> 1)) == 0) {
            long numberOfKeys = deserializer.readLong();
            setNumberOfKeysUnprotected(numberOfKeys);
        }
        if ((flags[1] & (128 >> 2)) == 0) {
            long numberOfNodes = deserializer.readLong();
            setNumberOfNodesUnprotected(numberOfNodes);
        }
        if ((flags[1] & (128 >> 3)) == 0) {
            long numberOfIndexedNodes = deserializer.readLong();
            setNumberOfIndexedNodesUnprotected(numberOfIndexedNodes);
        }
        if ((flags[1] & 128) == 0) {
            // The head's type byte is read only when bit 128 is clear, matching what the
            // serializer wrote.
            int type = deserializer.readByte();
            //-128 marks a null reference
            if (type == -128) {
                stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
            } else {
                // The node is created without a page. The object continuation pushed on top of it
                // runs first and deserializes the node, so the head continuation can then store it
                // as a difference to this record.
                ConcurrentKeyTypeListNode keyTypeListHead = ConcurrentKeyTypeListNode.newConcurrentKeyTypeListNode((Page) null, 0, type);
                stack = new DeserializerContinuationKeyTypeListHead(keyTypeListHead, flags, stack);
                stack = new com.minetra.core.ObjectDeserializeStep(keyTypeListHead, stack);
            }
        } else {
            // Post-processing still runs when the head is null.
            stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
        }
        return stack;
    }

    /**
     * Applies the deserialized head reference once its node exists, then runs
     * deserializePostProcess.
     */
    private class DeserializerContinuationKeyTypeListHead
            extends com.minetra.core.DeserializeStep {
        private final ConcurrentKeyTypeListNode value;
        private final byte[] flags;

        DeserializerContinuationKeyTypeListHead(ConcurrentKeyTypeListNode value, byte[] flags, com.minetra.core.DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack)
                throws java.io.IOException {
            // A null value leaves the head field untouched before post-processing.
            if (value != null) {
                ConcurrentIndexStore.this.setKeyTypeListHeadUnprotected(value);
            }
            ConcurrentIndexStore.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    //Pre: None
    //Post: All references from fields of this object are reported by
    //      calling addReference().
    @Override
    public void addAllReferences(Set<Long> seen,
                                 Collection<StoredObject> objectsToProcess) {
        // Reads the head without the read-authority check; it is null when bit 128 is set.
        ConcurrentKeyTypeListNode object = getKeyTypeListHeadUnprotected();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
