/*
 * Reads and rewrites the header fields of a packed array kept in a single page slot, and reads or
 * replaces the byte tail that follows them. Most methods first locate the record through the
 * page's offset table, throw OBJECT_DEAD if its end is not past its start, and follow at most one
 * forwarding hop before decoding the fields in their stored order. Writers that change a packed
 * field's length shrink or enlarge the record at that field. When enlarge reports a move, they
 * locate the record again and restore the field position from its saved distance to start. The
 * array nodes themselves are handled by inherited helpers that receive the decoded capacity and
 * absolute root.
 */
package com.minetra.core.util;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.kernel.Page;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

// ----------------------------------------------------------------------

/**
 * Slot-stored array: flag byte, packed size, packed capacity, packed root diff, then a tail blob.
 */
abstract class PackedArrayBase extends PagedBlob {

    // ------------ construction/initialization ------------

    PackedArrayBase(final Page page, final int slotnr) {
        super(page, slotnr);
    }

    public static Blob ofSlot(final Page page, final int slotnr) {
        return new Blob(page, slotnr);
    }

    public static Blob ofSlotTyped(final Page page, final int slotnr, final int type) {
        return new Blob(page, slotnr);
    }


    //create array on page near owner
    public static Blob create(final StoredObject owner) {
        final Session session = owner.getSession();
        // The owner's page id is passed to allocateObject, and the returned value combines page
        // and slot, which the next two calls split apart.
        final long ps = allocateObject(session, owner.getPageid(), 4);
        final Page page = PagedBlob.getPageFromPS(session, ps);
        final int slot = PagedBlob.getSlotFromPS(ps);
        final byte[] data = page.getDataReadWrite();
        final int offset = getOffset(data, slot);
        // The offset table entry holds the record's start position, and the byte at that position
        // is the flag.
        final int start = Page.readUnsignedShort(data, offset);
        // 127 lies above the -127 threshold that the readers test, so a freshly created record is
        // never taken for a forwarded slot.
        data[start] = (byte) 0x7f;
        return new Blob(page, slot);
    }

    // ------------ flags ------------

    private static int noFlagLen(final byte[] data, final int start) {
        return 0;
    }

    private static boolean hasFlag(final byte[] data, final int start) {
        return false;
    }

    private boolean hasExtraFlag() {
        return false;
    }

    /**
     * Every offset computation adds this value to step over the single flag byte that opens the
     * record.
     */
    private static int flagLen(final byte[] data, final int start) {
        return 1;
    }


    // ------------ size ------------

    private long readSize() {
        // readSize serves getSize, and it resolves the record with the same block that recurs in
        // most methods below.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The offset table stores each record's start at offset and its end two bytes below it; an
        // end not past the start means the slot holds no live record.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot, pointing to an
         * overflow page*/
        if (data[start] <= -127) {
            // A first byte of -128 is followed by a packed relative diff from this object's
            // page-and-slot to the real record, while -127 takes the target from
            // getForwardedOid(). Only this one hop is followed.
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The target slot must be below the count stored at offset 27 of its page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Size is the first packed field and sits directly after the flag byte; for example, start
        // 40 puts it at 41.
        int fs = start;
        fs += flagLen(data, start);
        assert fs < end;
        return unpackLong(data, fs);
    }

    @Override
    public long getSize() {
        // Only this public getter checks read authority, and the private readers skip that check.
        checkReadAuthority();
        return readSize();
    }

    private long peekSize() {
        return readSize();
    }

    /**
     * Rewrites the size in place, which can change the record's length, and throws OBJECT_DEAD
     * before any write if the slot is dead.
     */
    private void writeSize(final long pp) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += flagLen(data, start);
        final int fo = fs;
        assert fo < end;
        // A new size can pack to a different byte count, so the record is resized at the size
        // field by the difference. For example, an old 1-byte value replaced by a 3-byte value
        // enlarges the record by 2, and the reverse shrinks it by 2.
        final int oldlen = packedLongLen(data, fo);
        final int len = packedLongLen(pp);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            /** enlarge() may move the object, so re-read the slot afterwards */
            if (enlarge(data, slot, fo, len - oldlen)) {
                //relative offset after enlarge() causes reallocation
                final int relative = fo - start;
                //recompute slotpage and slot
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                /** re-point to actual slot in case it is a forwarded slot */
                if (data[start] <= -127) {
                    // After a move, the same live check and one-hop forwarding resolution run
                    // again before the size field is located from its saved distance.
                    final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fs = start + relative;
            }
        }
        // When enlarge returns false, fs and data are the values from before the call, so the size
        // is packed at the original field position.
        packLong(data, fs, pp);
    }

    @Override
    public void setSize(final long pp) {
        /** check that we are allowed to write the size */
        checkWriteAuthority();
        writeSize(pp);
    }

    private void writeSizeDirect(final long size) {
        // Writes without the authority check, and deserializeFields uses it while filling a newly
        // allocated record.
        writeSize(size);
    }

    // ------------ capacity fields ------------

    //return the capacity of this packedarray in this object

    int getCapacity() {
        // Capacity is decoded from the record on every call and is never cached, so it reflects
        // growCapacity at once.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += flagLen(data, start);
        // Capacity follows the variable-length size field, so the size's packed length is skipped
        // first.
        fs += packedLongLen(data, fs);
        return unpackInt(data, fs);
    }

    //grow the capacity of the packedarray

    private void growCapacity() {
        // Each call lets extendArrayCapacity build the node structure for the larger capacity. It
        // then rewrites capacity and root diff, and the packed lengths of both can change.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += flagLen(data, start);
        fs += packedLongLen(data, fs);
        final int capacity = unpackInt(data, fs);
        final int capacitylen = packedIntLen(data, fs);
        // The root is stored as a diff relative to this object's own page-and-slot; 0 means no
        // root and is passed on as 0.
        final long rootdiff = unpackLong(data, fs + capacitylen);
        final long root = rootdiff == 0 ? 0 : getPageAndSlot() + getRelDiff(rootdiff);
        // Growth is fixed at 32 per call whatever the current capacity is, so 64 becomes 96.
        final int newcapacity = capacity + 32;
        // The field's distance from start is saved because extendArrayCapacity can move the
        // record, and afterwards only this distance locates the capacity field again.
        int rel = fs - start;
        final long newroot = extendArrayCapacity(capacity, root);
        /** re-read the slot, extendArrayCapacity() may have moved it */
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        fs = start + rel;
        // The new root is turned back into a diff against this object's page-and-slot, which is
        // the inverse of the decode above.
        final long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
        // Capacity and root diff are resized together as one region; for example, old lengths 1+2
        // and new lengths 2+2 enlarge it by 1 byte at fs.
        final int oldlen = capacitylen + packedLongLen(rootdiff);
        final int newcapacitylen = packedIntLen(newcapacity);
        final int len = newcapacitylen + packedLongLen(newrootdiff);
        if (len < oldlen) {
            shrinkObject(data, slot, fs, oldlen - len);
        } else if (len > oldlen) {
            /** enlarge() may move the object, so re-read the slot afterwards */
            if (enlarge(data, slot, fs, len - oldlen)) {
                //relative offset after enlarge() causes reallocation
                final int relative = fs - start;
                //recompute slotpage and slot
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                /** re-point to actual slot in case it is a forwarded slot */
                if (data[start] <= -127) {
                    final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fs = start + relative;
            }
        }
        // Capacity is packed first and the root diff follows at its new length, which is the same
        // order the readers decode.
        packInt(data, fs, newcapacity);
        packLong(data, fs + newcapacitylen, newrootdiff);
    }

    @Override
    public void ensureCapacity(final int newcapacity) {
        // Grows in steps of 32 until the target is reached, so capacity 32 with target 100 takes
        // three calls and ends at 128. A target at or below the current capacity changes nothing.
        while (getCapacity() < newcapacity) {
            growCapacity();
        }
    }

    // ------------ fields abstracting over nodes ------------

    @Override
    public long getRootPage(final int fn) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += flagLen(data, start);
        fs += packedLongLen(data, fs);
        // The entry lookup needs both the capacity and the absolute root, so both header fields
        // are decoded on every call.
        final int capacity = unpackInt(data, fs);
        fs += packedIntLen(data, fs);
        assert fs < end;
        long root = unpackLong(data, fs);
        if (root != 0) {
            root = getPageAndSlot() + getRelDiff(root);
        }
        // This method does not compare fn with capacity.
        return getPackedArrayEntry(capacity, root, fn);
    }

    @Override
    public void setRootPage(final int fn, final long ii) {
        Page slotpage = getPage();
        // Read-only page data is enough because the header is only read here, and the entry itself
        // is stored by setPackedArrayEntry.
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += flagLen(data, start);
        fs += packedLongLen(data, fs);
        final int capacity = unpackInt(data, fs);
        fs += packedIntLen(data, fs);
        assert fs < end;
        long root = unpackLong(data, fs);
        if (root != 0) {
            root = getPageAndSlot() + getRelDiff(root);
        }
        setPackedArrayEntry(capacity, root, fn, ii);
    }

    // ------------ deleting Node subtrees ------------

    private void deleteNodes() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += flagLen(data, start);
        fs += packedLongLen(data, fs);
        final int capacity = unpackInt(data, fs);
        fs += packedIntLen(data, fs);
        assert fs < end;
        long root = unpackLong(data, fs);
        if (root != 0) {
            root = getPageAndSlot() + getRelDiff(root);
        }
        // The decoded capacity and absolute root go to deleteArrayNodes, and this method leaves
        // the header bytes as they are.
        deleteArrayNodes(capacity, root);
    }

    // ------------ tail blob ------------

    @Override
    public int getTailSize() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += flagLen(data, start);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        // The tail is everything after the root diff up to the record end. For example, header
        // fields ending at 50 with end 58 give 8, and fields ending exactly at end give 0.
        return end - fs;
    }

    @Override
    public int readTail(int srcPos, byte[] dest, int destPos, int length) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += flagLen(data, start);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs <= end; //fs may equal end (empty blob)
        // srcPos counts from the tail's first byte. With an 8-byte tail, srcPos 5 and length 10
        // copy 3 bytes and return 3. A srcPos past the tail end gives a negative count, which
        // System.arraycopy rejects with IndexOutOfBoundsException.
        int copystart = fs + srcPos;
        final int copylen = Math.min(end - copystart, length);
        System.arraycopy(data, fs + srcPos, dest, destPos, copylen);
        return copylen;
    }

    @Override
    public int getTailCapacity() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The result comes from the page rather than from this record: the value stored at the
        // offset-table position for index nslots is subtracted from that position. The resolved
        // start and end are used only for the dead-slot check and forwarding.
        final int nslots = Page.readUnsignedShort(data, 27);
        final int endoffset = getOffset(data, nslots);
        final int freespace = Page.readUnsignedShort(data, endoffset);
        return endoffset - freespace;
    }

    @Override
    public void writeTail(byte[] src, int srcPos, int len) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += flagLen(data, start);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        fs += packedLongLen(data, fs);
        // The whole tail is replaced by len bytes. The record is first resized by the difference
        // at the tail start and src is copied in afterwards; for example, an old 10-byte tail with
        // len 4 shrinks it by 6.
        final int oldlen = end - fs;
        if (len < oldlen) {
            shrinkObject(data, slot, fs, oldlen - len);
        } else if (len > oldlen) {
            /** enlarge() may move the object, so re-read the slot afterwards */
            if (enlarge(data, slot, fs, len - oldlen)) {
                //relative offset after enlarge() causes reallocation
                final int relative = fs - start;
                //recompute slotpage and slot
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                /** re-point to actual slot in case it is a forwarded slot */
                if (data[start] <= -127) {
                    final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fs = start + relative;
            }
        }
        // After a move, fs was rebuilt from its distance to start, so the copy lands at the tail's
        // new position.
        System.arraycopy(src, srcPos, data, fs, len);
    }

    /**
     * Deletes the array nodes the array consists of
     */
    @Override
    protected void deleteAnyArrayNodes() {
        // Deletion goes through deleteNodes, which decodes capacity and root from the record
        // first.
        deleteNodes();
    }

    public Blob cloneTo(Session session) {
        Page origPage = getPage();
        // The page is flushed before the other session fetches the same page id, and the result
        // wraps the same slot number on that session's page.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return ofSlot(clonePage, getSlot());
    }
    
    // ==================== Serialization ====================
    
    @Override
    protected SerialFrame serializeFields(final DataStreamWriter serializer, SerialFrame stack) throws java.io.IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        // hasFlag returns false, so the flag byte is always written.
        if (!hasFlag(data, start)) {
            int value = data[fs];
            serializer.writeByte((byte) value);
            fs += 1;
        }
        assert fs < end;
        int len = packedLongLen(data, fs);
        // The size is written as its packed bytes, copied raw rather than encoded again.
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        // Capacity and root diff are decoded only to step past them, and neither is passed to the
        // serializer here.
        int capacity = unpackInt(data, fs);
        fs += packedIntLen(capacity);
        long rootdiff = unpackLong(data, fs);
        len = packedLongLen(rootdiff);
        serializePostProcess(serializer);
        return stack;
    }
    
    @Override
    protected com.minetra.core.DeserializeStep deserializeFields(
            final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException {
        byte[] flags = new byte[1];
        final int[] bytepos = new int[1];
        // The flag byte is read first, in the same order serializeFields writes it.
        byte flag = deserializer.readByte();
        bytepos[0] = 0;
        flags[0] = flag;
        final Session session = deserializer.getSession();
        final com.minetra.core.StoredObject owner = deserializer.currentOwner();
        // A new record is allocated using the current owner's page id, and the flag is copied to
        // its first byte.
        final long ps = allocateObject(session, owner.getPageid(), 4);
        final Page page = getPageFromPS(session, ps);
        final int slot = getSlotFromPS(ps);
        final byte[] data = page.getDataReadWrite();
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < 1; i++) {
            data[start + i] = flags[i];
        }
        // The instance must be bound to the new page and slot before writeSizeDirect runs, because
        // writeSize locates the record through getPage and getSlot.
        setPageAndSlot(page, slot);
        long value = deserializer.readLong();
        // The size goes through the path without a write-authority check.
        writeSizeDirect(value);
        deserializePostProcess(deserializer);
        return stack;
    }

    @Override
    public void addAllReferences(final java.util.Set<Long> seen, final Collection<com.minetra.core.StoredObject> objectsToProcess) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /** re-point to actual slot in case it is a forwarded slot */
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += flagLen(data, start);
        fs += packedLongLen(data, fs);
        final int capacity = unpackInt(data, fs);
        fs += packedIntLen(data, fs);
        assert fs < end;
        long root = unpackLong(data, fs);
        if (root != 0) {
            root = getPageAndSlot() + getRelDiff(root);
        }
        // Nodes are collected from the decoded capacity and root first, and then
        // addNonXodObjectReferences is called with the same seen set and objectsToProcess.
        addPackedArrayNodes(seen, capacity, root);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public com.minetra.core.StoredObject cloneObjectTo(final Session session) {
        // Delegates to cloneTo, which flushes this page and fetches it again through the target
        // session.
        return cloneTo(session);
    }
}
