package com.minetra.dom;
import com.minetra.core.PermissionsEntry;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * DomDocumentStore defines how document fields are stored in the kernel pages.
 */
abstract class DomDocumentStore extends DomLibraryChild {

    /**
     * Stores the context as a packed distance from this object, with 0 for null. The record is
     * resized when the new value packs to a different width.
     */
    private void setLibraryChildContextPrivate(DomLibraryChildContext value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        // The slot entry gives the record start at offset and its end two bytes below.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        // An empty or inverted range means the slot holds no record. It is reported as error 104
        // with the class and page/slot.
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            // Java bytes are signed, so (byte) 0x80 is -128 and (byte) 0x81 is -127, and the test
            // above admits only these two marker values. 0x80 carries a relative target packed at
            // start + 1, while 0x81 takes the target from getForwardedOid().
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // The forwarded slot must be below the 2-byte value at offset 27 of the target page.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int valueOffset = 0;
        int pos = start;
        // Skip the three header bytes: the marker at start and the two flag bytes at start + 1 and
        // start + 2.
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        // Each length-prefixed field is skipped by its prefix width plus the length it holds. A
        // one-byte prefix holding 5 skips 6 bytes. Flag 0x40 or 0x20 in start + 1 means the field
        // is absent.
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        // Two fixed packed longs follow, and the context field comes after them. The context is
        // always present, with no flag.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        valueOffset = pos;
        assert valueOffset < end;
        // oldlen is the width of the current value, which is needed to resize the record.
        oldlen = packedLongLen(data, valueOffset);

        long packed;
        if (value == null)
        {
            packed = 0L;
        }
        else
        {
            // A zero distance is never stored for a real context, because packed 0 is the null
            // value here.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0L) : diff;
            packed = getAbsDiff(diff);
        }

        int len = packedLongLen(packed);
        // Packed longs vary in width, so the field is shrunk or enlarged by the byte difference
        // first. An equal width is overwritten in place.
        if (len < oldlen)
            shrinkObject(data, slot, valueOffset, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen))
        {
            // When enlarge returns true, the old data, slot and start are treated as stale, so the
            // field is kept as a distance from the record start and rebuilt afterwards. For
            // example, valueOffset 212 with start 200 gives relative 12, and if the record now
            // starts at 340 the field is written at 352.
            int relative = valueOffset - start;

            // Re-resolve from this object's own page and slot, following forwarding again, because
            // the record may now be reached differently than before enlarge.
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

            // forwarded object: continue at its new location
            if (data[start] <= (byte) 0x81)
            {
                long refps = (data[start] == (byte) 0x80) ?
                            (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                            getForwardedOid(); // data[start] == (byte)0x81

                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }

            valueOffset = start + relative;
        }
        // Write last, after any resize, so the bytes land at the final field position.
        packLong(data, valueOffset, packed);
    }

    /**
     * Sets the context object of this object.
     * @param value is the Context object of this object.
     */
    @Override
    protected void setLibraryChildContext(DomLibraryChildContext value) {
        // The write authority check runs before any byte of the page is changed.
        checkWriteAuthority();
        setLibraryChildContextPrivate(value);
    }

    /**
     * Sets the context object of this object without the write authority check.
     * @param value is the Context object of this object.
     */
    private void setLibraryChildContextUnprotected(DomLibraryChildContext value) {
        // Bypasses the authority check, so the caller must already hold write rights.
        setLibraryChildContextPrivate(value);
    }

    /**
     * Gets the metadata of this object.
     * @return the Metadata object, or null if none is set.
     */
    private Metadata getMetadataInternalPrivate() {

        // Readers check for interruption before reading the page.
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // null ?
        if ((data[start + 2] & 0x40) != 0)
            return null;

        // Metadata sits right after the context. Its presence comes only from the flag, so no zero
        // check follows.
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos); // skip context
        assert (pos < end);

        // The stored value is getAbsDiff of the distance from this object. getRelDiff turns it
        // back into a distance, and adding it to this page-and-slot gives the target.
        long packed = unpackLong(data, pos);
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return Metadata.newMetadata(idpage, idslot);
    }

    /**
     * Gets the metadata of this object after checking read authority.
     * @return the Metadata object, or null if none is set.
     */
    @Override
    public Metadata getMetadataInternal() {
        // The read authority check runs before the record is read.
        checkReadAuthority();
        return getMetadataInternalPrivate();
    }

    /**
     * Gets the metadata of this object without the read authority check.
     * @return the Metadata object, or null if none is set.
     */
    private Metadata getMetadataInternalUnprotected() {
        // Bypasses the read check, so the caller must already hold read rights.
        return getMetadataInternalPrivate();
    }

    /**
     * Metadata is optional. Bit 0x40 of start + 2 set means the field is absent, not zero. Setting
     * null sets the bit and removes the field's bytes; setting a value clears the bit and inserts
     * or resizes the field.
     */
    private void setMetadataInternalPrivate(Metadata value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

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
        int valueOffset = 0;

        // Clearing the flag first makes the field count as present. valueOffset stays 0 and oldlen
        // stays 0, so the field is located below and grown from nothing.
        if ((data[start + 2] & 0x40) != 0)
        {
            // remove flag from storage
            data[start + 2] &= ~0x40;
        }
        else
        {
            // skip to the metadata field
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            valueOffset = pos;
            assert (valueOffset < end);
            oldlen = packedLongLen(data, valueOffset);
        }

        // If the flag was already set, it is cleared and set again and oldlen is 0, so a
        // null-to-null call leaves the bytes as they were.
        if (value == null)
        {
            // set flag
            data[start + 2] |= 0x40;
            // oldlen is nonzero only when the field existed, and then all of its bytes are
            // removed.
            if (oldlen != 0)
                shrinkObject(data, slot, valueOffset, oldlen);
            return;
        }

        // ensure that valueOffset is set

        long diff = value.getPageAndSlot() - getPageAndSlot();
        // Zero is kept distinct from any real target, and the getters never decode a zero distance
        // for a present field.
        assert (diff != 0L) : diff;
        long packed = getAbsDiff(diff);

        // 0 serves as the sentinel here because a real field offset is at least start + 3.
        if (valueOffset == 0)
        {
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            valueOffset = pos;
        }

        int len = packedLongLen(packed);
        if (len < oldlen)
            shrinkObject(data, slot, valueOffset, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen))
        {
            int relative = valueOffset - start;

            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

            // forwarded object: continue at its new location
            if (data[start] <= (byte) 0x81)
            {
                long refps = (data[start] == (byte) 0x80) ?
                            (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                            getForwardedOid(); // data[start] == (byte)0x81

                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }

            valueOffset = start + relative;
        }
        packLong(data, valueOffset, packed);
    }

    /**
     * Sets the metadata of this object after checking write authority.
     * @param value is the Metadata object, or null to remove it.
     */
    @Override
    public void setMetadataInternal(Metadata value) {
        // The write authority check runs before the record is touched.
        checkWriteAuthority();
        setMetadataInternalPrivate(value);
    }

    /**
     * Sets the metadata of this object without the write authority check.
     * @param value is the Metadata object, or null to remove it.
     */
    private void setMetadataInternalUnprotected(Metadata value) {
        // Bypasses the write check.
        setMetadataInternalPrivate(value);
    }

    /**
     * Permissions presence is told by bit 0x20 of start + 2 only. The field follows the context
     * and the optional metadata.
     */
    private PermissionsEntry getPermissionsInternalPrivate() {

        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // null ?
        if ((data[start + 2] & 0x20) != 0)
            return null;

        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos); // skip context
        // The metadata field takes space only when its absence bit is clear, so the permissions
        // position depends on it.
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos); // skip metadata
        assert (pos < end);

        // Decoded in the same way as the metadata value.
        long packed = unpackLong(data, pos);

        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return PermissionsEntry.newPermissionsEntry(idpage, idslot);
    }

    private PermissionsEntry getPermissionsInternal() {
        // The read authority check runs before the record is read.
        checkReadAuthority();
        return getPermissionsInternalPrivate();
    }

    @Override
    protected PermissionsEntry getPermissionsInternalUnprotected() {
        // Reads without an authority check.
        return getPermissionsInternalPrivate();
    }

    /**
     * Same scheme as setMetadataInternalPrivate, using bit 0x20 of start + 2 for permissions.
     */
    private void setPermissionsInternalPrivate(PermissionsEntry value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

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
        int valueOffset = 0;

        // Clearing the flag first makes the field count as present. Its offset is computed later,
        // with oldlen 0.
        if ((data[start + 2] & 0x20) != 0)
        {
            // remove flag from storage
            data[start + 2] &= ~0x20;
        }
        else
        {
            // skip to the permissions field
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            // Skip the metadata only if it is stored, because the permissions field sits right
            // after it.
            if ((data[start + 2] & 0x40) == 0)
                pos += packedLongLen(data, pos);

            valueOffset = pos;
            assert (valueOffset < end);
            oldlen = packedLongLen(data, valueOffset);
        }

        if (value == null)
        {
            // set flag
            data[start + 2] |= 0x20;
            // The permissions bytes are removed only when the field had existed.
            if (oldlen != 0)
                shrinkObject(data, slot, valueOffset, oldlen);
            return;
        }

        // ensure that valueOffset is set

        long diff = value.getPageAndSlot() - getPageAndSlot();
        // Zero is kept distinct from any real target.
        assert (diff != 0L) : diff;
        long packed = getAbsDiff(diff);

        if (valueOffset == 0)
        {
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x40) == 0)
                pos += packedLongLen(data, pos);

            valueOffset = pos;
        }

        int len = packedLongLen(packed);
        if (len < oldlen)
            shrinkObject(data, slot, valueOffset, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen))
        {
            int relative = valueOffset - start;

            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

            // forwarded object: continue at its new location
            if (data[start] <= (byte) 0x81)
            {
                long refps = (data[start] == (byte) 0x80) ?
                            (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                            getForwardedOid(); // data[start] == (byte)0x81

                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }

            valueOffset = start + relative;
        }
        packLong(data, valueOffset, packed);
    }

    private void setPermissionsInternal(PermissionsEntry value) {
        // The write authority check runs before the record is changed.
        checkWriteAuthority();
        setPermissionsInternalPrivate(value);
    }

    @Override
    protected void setPermissionsInternalUnprotected(PermissionsEntry value) {
        // Writes without an authority check.
        setPermissionsInternalPrivate(value);
    }

    /**
     * The namebase field is always present and follows every other field. Packed 0 means none.
     */
    private Namebase getNameBaseInternalPrivate() {

        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos); // skip context
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos); // skip metadata
        // Skip the permissions only when stored, because the namebase offset depends on both
        // optional fields.
        if ((data[start + 2] & 0x20) == 0)
            pos += packedLongLen(data, pos); // skip permissions
        assert (pos < end);

        long packed = unpackLong(data, pos);
        // Zero is the stored form of no namebase, matching what the setter writes for null.
        if (packed == 0L)
            return null;

        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return Namebase.newNamebase(idpage, idslot);
    }

    private Namebase getNameBaseInternal() {
        // The read authority check runs before the record is read.
        checkReadAuthority();
        return getNameBaseInternalPrivate();
    }

    @Override
    protected Namebase getNameBaseInternalUnprotected() {
        // Reads without an authority check.
        return getNameBaseInternalPrivate();
    }

    /**
     * The namebase is always stored, so null is written as 0 instead of using a flag. The setter
     * resizes the field the same way the context setter does.
     */
    private void setNameBaseInternalPrivate(Namebase value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

        // forwarded object: continue at its new location
        if (data[start] <= (byte) 0x81)
        {
            long refps = (data[start] == (byte) 0x80) ?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                        getForwardedOid(); // data[start] == (byte)0x81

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
        int valueOffset = 0;

        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos); // skip context
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos); // skip metadata
        // Both optional fields must be skipped by their flags, or valueOffset would point into the
        // permissions or metadata bytes.
        if ((data[start + 2] & 0x20) == 0)
            pos += packedLongLen(data, pos); // skip permissions

        valueOffset = pos;
        assert (valueOffset < end);
        oldlen = packedLongLen(data, valueOffset);

        long packed;
        if (value == null)
        {
            packed = 0L;
        }
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // Zero is reserved for null.
            assert (diff != 0L) : diff;
            packed = getAbsDiff(diff);
        }

        int len = packedLongLen(packed);
        if (len < oldlen)
            shrinkObject(data, slot, valueOffset, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, valueOffset, len - oldlen))
        {
            int relative = valueOffset - start;

            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start)
                throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');

            // forwarded object: continue at its new location
            if (data[start] <= (byte) 0x81)
            {
                long refps = (data[start] == (byte) 0x80) ?
                            (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) :
                            getForwardedOid(); // data[start] == (byte)0x81

                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }

            valueOffset = start + relative;
        }
        packLong(data, valueOffset, packed);
    }

}
