package com.minetra.dom;
import com.minetra.core.PermissionsEntry;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

abstract class DomLibraryStore extends DomLibraryChild {

    @Override
    protected void setParentLibraryRef(DomLibrary value) {
        // The public and protected entry points check authority first. The Unprotected variants
        // skip that check and go straight to the shared implementation.
        checkWriteAuthority();
        setParentLibraryRefPrivate(value);
    }

    private void setParentLibraryRefUnprotected(DomLibrary value) {
        setParentLibraryRefPrivate(value);
    }

    /**
     * Reads the child context reference stored in this record, following an extended slot to the
     * record's real location first. Returns null when the stored value is 0.
     */
    private DomLibraryChildContext getLibraryChildContextPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        // The getters use read-only page data; the setters request read-write data.
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end offset is not past its start does not hold a valid record. Error 104
        // names the class, page id and slot.
        if(end <= start) // check for slot version
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A first byte of -128 means the record lives elsewhere, with its location stored as a
        // relative diff right after that byte. -127 means the location comes from getForwardedOid.
        // All field reads below use the resolved page.
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The slot index must be below the count stored at byte 27 of the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Record layout: 3 header bytes, an optional NodeAddr, a packed long, a packed int,
        // optional name and value strings each prefixed with their length, then two packed longs.
        // Flags in byte start+1 (0x80 no name, 0x40 no value) and byte start+2 (0x40 no NodeAddr)
        // decide which fields are present. Every field must be skipped in this exact order.
        int fs = start;
        fs += 3;
        if((data[start + 2] & 0x40) == 0) // NodeAddr
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if((data[start + 1] & 0x80) == 0) // name string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if((data[start + 1] & 0x40) == 0) // value string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d;
        long id;
        // References are stored as an encoded diff from this object's page-and-slot. A stored 0
        // means there is no child context.
        d = unpackLong(data, fs);
        if(d == 0L) {
            return null;
        }
        long diff = getRelDiff(d);
        id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomLibraryChildContext.newDomLibraryChildContext(idpage, idslot);
    }

    private DomLibraryChildContext getLibraryChildContext() {
        checkReadAuthority();
        return getLibraryChildContextPrivate();
    }

    @Override
    protected DomLibraryChildContext getLibraryChildContextUnprotected() {
        return getLibraryChildContextPrivate();
    }

    /**
     * Stores the child context as a diff from this object; null is stored as 0. The record is
     * resized whenever the packed length changes.
     */
    private void setLibraryChildContextPrivate(DomLibraryChildContext value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if((data[start + 2] & 0x40) == 0) // NodeAddr
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if((data[start + 1] & 0x80) == 0) // name string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if((data[start + 1] & 0x40) == 0) // value string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        long d;
        if(value == null) {
            d = 0L;
        } else {
            // The diff must not be 0, because a stored 0 is reserved for null.
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }
        // Packed longs vary in length, so the record is shrunk or enlarged by the difference
        // before the new value is written. Writing without this would overlap the following
        // fields.
        int len = packedLongLen(d);
        if(len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if(len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            // enlarge returning true means the record was moved, so the old data, slot and start
            // are stale. The field is re-found by its distance from the record start: if fo -
            // start was 25 and the record now starts at 140, the value is written at 165.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start) // check for slot version
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127) // EXTENDED SLOT
            {
                long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(data, fo, d);
    }

    @Override
    protected void setLibraryChildContext(DomLibraryChildContext value) {
        checkWriteAuthority();
        setLibraryChildContextPrivate(value);
    }

    private void setLibraryChildContextUnprotected(DomLibraryChildContext value) {
        setLibraryChildContextPrivate(value);
    }

    private Metadata getMetadataInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Bit 0x10 in the flags byte marks Metadata as unbound, with no bytes stored, so there is
        // nothing to read.
        if((data[start + 1] & 0x10) != 0) // testing unbound
            return null;
        int fs = start;
        fs += 3;
        if((data[start + 2] & 0x40) == 0) // NodeAddr
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if((data[start + 1] & 0x80) == 0) // name string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if((data[start + 1] & 0x40) == 0) // value string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Metadata comes after the child context field, one packed long further than where
        // getLibraryChildContextPrivate stops.
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d;
        long id;
        // Unlike the child context, a bound Metadata has no 0 value for null; being unbound is
        // expressed only by the flag.
        d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Metadata.newMetadata(idpage, idslot);
    }

    @Override
    public Metadata getMetadataInternal() {
        checkReadAuthority();
        return getMetadataInternalPrivate();
    }

    private Metadata getMetadataInternalUnprotected() {
        return getMetadataInternalPrivate();
    }

    /**
     * Binds, replaces or unbinds the Metadata reference. Unbinding removes the field's bytes
     * rather than storing 0.
     */
    private void setMetadataInternalPrivate(Metadata value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // An unbound Metadata has no bytes in the record. Clearing the flag here leaves oldlen at
        // 0 and fo at 0, so any later write inserts the field rather than overwriting. If value is
        // null, the flag is set again below, so the net change is none.
        if((data[start + 1] & 0x10) != 0) // testing unbound
            data[start + 1] &= ~0x10;
        else {
            int fs = start;
            fs += 3;
            if((data[start + 2] & 0x40) == 0) // NodeAddr
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if((data[start + 1] & 0x80) == 0) // name string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if((data[start + 1] & 0x40) == 0) // value string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // Unbinding sets flag 0x10 and removes the field's bytes entirely. When the field was
        // already unbound, oldlen is 0 and nothing is shrunk.
        if(value == null) {
            int fs = start;
            fs++;
            data[fs] |= 0x10;
            if(oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        long d;
        long diff = value.getPageAndSlot() - this.getPageAndSlot();
        assert diff != 0L : diff;
        d = getAbsDiff(diff);
        // fo is still 0 only when the field was unbound, so its position is found now. That
        // happens after the flag was cleared, because the skip logic reads the flags.
        if(fo == 0) {
            int fs = start;
            fs += 3;
            if((data[start + 2] & 0x40) == 0) // NodeAddr
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if((data[start + 1] & 0x80) == 0) // name string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if((data[start + 1] & 0x40) == 0) // value string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
        }
        int len = packedLongLen(d);
        if(len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if(len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start) // check for slot version
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127) // EXTENDED SLOT
            {
                long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(data, fo, d);
    }

    @Override
    public void setMetadataInternal(Metadata value) {
        checkWriteAuthority();
        setMetadataInternalPrivate(value);
    }

    private void setMetadataInternalUnprotected(Metadata value) {
        setMetadataInternalPrivate(value);
    }

    /**
     * The Permissions field follows Metadata, whose presence is governed by flag 0x10, so skipping
     * Metadata depends on that flag.
     */
    private PermissionsEntry getPermissionsInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Bit 0x8 marks Permissions as unbound; no field bytes are present.
        if((data[start + 1] & 0x8) != 0) // testing unbound
            return null;
        int fs = start;
        fs += 3;
        if((data[start + 2] & 0x40) == 0) // NodeAddr
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if((data[start + 1] & 0x80) == 0) // name string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if((data[start + 1] & 0x40) == 0) // value string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if((data[start + 1] & 0x10) == 0) // Metadata
        {
            fs += packedLongLen(data, fs);
        }
        assert fs < end;
        long d;
        long id;
        d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return PermissionsEntry.newPermissionsEntry(idpage, idslot);
    }

    private PermissionsEntry getPermissionsInternal() {
        checkReadAuthority();
        return getPermissionsInternalPrivate();
    }

    @Override
    protected PermissionsEntry getPermissionsInternalUnprotected() {
        return getPermissionsInternalPrivate();
    }

    /**
     * Binds, replaces or unbinds the Permissions reference, following the same rules as the
     * Metadata setter but using flag 0x8.
     */
    private void setPermissionsInternalPrivate(PermissionsEntry value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // Bit 0x8 marks Permissions unbound, with no bytes stored for it. Clearing it first means
        // the field is inserted at fo with oldlen 0.
        if((data[start + 1] & 0x8) != 0) // testing unbound
            data[start + 1] &= ~0x8;
        else {
            int fs = start;
            fs += 3;
            if((data[start + 2] & 0x40) == 0) // NodeAddr
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if((data[start + 1] & 0x80) == 0) // name string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if((data[start + 1] & 0x40) == 0) // value string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            // The Metadata field comes before the permissions field only when it is bound. Its
            // flag must therefore be read before Permissions can be located.
            if((data[start + 1] & 0x10) == 0) // Metadata
            {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        if(value == null) {
            int fs = start;
            fs++;
            data[fs] |= 0x8;
            if(oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        long d;
        long diff = value.getPageAndSlot() - this.getPageAndSlot();
        assert diff != 0L : diff;
        d = getAbsDiff(diff);
        if(fo == 0) {
            int fs = start;
            fs += 3;
            if((data[start + 2] & 0x40) == 0) // NodeAddr
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if((data[start + 1] & 0x80) == 0) // name string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if((data[start + 1] & 0x40) == 0) // value string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if((data[start + 1] & 0x10) == 0) // Metadata
            {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
        }
        int len = packedLongLen(d);
        if(len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if(len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start) // check for slot version
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127) // EXTENDED SLOT
            {
                long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(data, fo, d);
    }

    private void setPermissionsInternal(PermissionsEntry value) {
        checkWriteAuthority();
        setPermissionsInternalPrivate(value);
    }

    @Override
    protected void setPermissionsInternalUnprotected(PermissionsEntry value) {
        setPermissionsInternalPrivate(value);
    }

    /**
     * Reads the Namebase reference, which sits after all optional fields. This class provides no
     * setter for it.
     */
    private Namebase getNameBaseInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
        fs += 3;
        if((data[start + 2] & 0x40) == 0) // NodeAddr
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if((data[start + 1] & 0x80) == 0) // name string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if((data[start + 1] & 0x40) == 0) // value string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Namebase follows Metadata and Permissions, and each of those occupies bytes only when
        // its unbound flag is clear.
        if((data[start + 1] & 0x10) == 0) // Metadata
            fs += packedLongLen(data, fs);
        if((data[start + 1] & 0x8) == 0) // PermissionsEntry
            fs += packedLongLen(data, fs);
        assert fs < end;
        long d;
        long id;
        d = unpackLong(data, fs);
        // A stored 0 means there is no Namebase; this field has no unbound flag.
        if(d == 0L) {
            return null;
        }
        long diff = getRelDiff(d);
        id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Namebase.newNamebase(idpage, idslot);
    }

    private Namebase getNameBaseInternal() {
        checkReadAuthority();
        return getNameBaseInternalPrivate();
    }

    @Override
    protected Namebase getNameBaseInternalUnprotected() {
        return getNameBaseInternalPrivate();
    }
}
