package com.minetra.dom;
import com.minetra.core.PermissionsEntry;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/** The content store for a catalog node. */
abstract class DomCatalogStore extends DomLibrary {

    /**
     * Pointer to the metadata object for this node.
     */
    @Override
    public Metadata getMetadataInternal() {
        // checkReadAuthority runs before any page data is read. The Unprotected variant skips it.
        checkReadAuthority();
        return getMetadataInternalPrivate();
    }
    
    /**
     * Pointer to the metadata object for this node.
     */
    private Metadata getMetadataInternalUnprotected() {
        return getMetadataInternalPrivate();
    }
    
    /** Pointer to the metadata object for this node. */
    private Metadata getMetadataInternalPrivate() {
        // The slot directory entry at offset gives the record start, and the entry 2 bytes below
        // it gives the end, so the record spans start up to end.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end not past its start means the slot holds no readable record. The error names the
        // class, page id and slot.
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        /* The object has been forwarded to another slot. */
        if (data[start] <= -127) {
            // A first byte of -128 marks a forward stored inline as a packed relative offset from
            // this node's page-and-slot. A first byte of -127 marks a forward resolved by
            // getForwardedOid. After this block every read uses the target record, not the stub.
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The forwarded slot must be below the 2-byte value stored at byte 27 of the target
            // page before the slot directory is indexed with it.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Bit 8 of the flags byte at start+1 means the metadata field is left out of the record
        // entirely rather than stored as zero, so no bytes are read for it.
        if ((data[start + 1] & 8) != 0)
            /* Metadata is null. */         
            return null;
        /*
         * Skip the first part.
         */
        int fs = start;
        // Record layout up to the metadata field: three header bytes, a packed long, a packed int,
        // an optional length-prefixed field when bit 64 is clear, another when bit 32 is clear,
        // then three packed longs. Example: with bits 64 and 32 set and every packed value one
        // byte long, metadata starts at start + 8.
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 64) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 32) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        // References are stored as a packed distance from this node's own page-and-slot.
        // getRelDiff turns it back into a signed difference, and adding that difference recovers
        // the target.
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Metadata.newMetadata(idpage, idslot);
    }
    
    /**
     * Pointer to the metadata object for this node.
     */
    @Override
    public void setMetadataInternal(Metadata value) {
        // checkWriteAuthority runs before the record is touched. The Unprotected variant skips it.
        checkWriteAuthority();
        setMetadataInternalPrivate(value);
    }
    
    /**
     * Pointer to the metadata object for this node.
     */
    private void setMetadataInternalUnprotected(Metadata value) {
        setMetadataInternalPrivate(value);
    }
    
    /** Pointer to the metadata object for this node. */
    private void setMetadataInternalPrivate(Metadata value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        
        /*
         * Skip the first part.
         */
        int oldlen = 0;
        // 0 can mark "no field yet" because any real field offset is at least start + 3.
        int fo = 0;
        // When the field is absent, its null bit is cleared now and fo and oldlen stay 0, meaning
        // no bytes exist yet. A null value below sets the bit again, so writing null over null
        // leaves the record unchanged.
        if ((data[start + 1] & 8) != 0)
            /* Metadata is null. */
            data[start + 1] &= ~8;
        else {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start + 1] & 64) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start + 1] & 32) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // Writing null sets the flag back and removes the old field bytes with shrinkObject rather
        // than storing a zero.
        if(value == null) {
            int fs = start;
            fs++;
            data[fs] |= 8;
            if(oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // A zero difference would make the node refer to itself; the assertion rules that out.
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);
        // fo is still 0 only when the field was absent. Its position is found with the same scan
        // as the getter, so both must change together if the layout changes.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start + 1] & 64) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start + 1] & 32) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
        }
        // The field is resized to the packed length of the new value before writing. Example: an
        // old value taking 3 bytes replaced by one taking 1 shrinks the record by 2 bytes at fo.
        // The reverse enlarges it by 2.
        int len = packedLongLen(d);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen
                && enlarge(data, slot, fo, len - oldlen)
        ) {
            // When enlarge returns true, the old data array and offsets are not reused. The page,
            // slot and start are looked up again, following any forward, and fo is rebased by its
            // distance from start. The shrink path keeps data and fo as they are.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104,
                                         getClass().getName()
                                         + "("
                                         + getPageid()
                                         + ", "
                                         + getSlot()
                                         + ")");
            if (data[start] <= -127) {
                long refps;
                if(data[start] == -128) {
                    long v = unpackLong(data, start + 1);
                    long diff2 = getRelDiff(v);
                    refps = getPageAndSlot() + diff2;
                } else {
                    refps = getForwardedOid();
                }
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
        // packLong fills the len bytes just made room for at fo.
        packLong(data, fo, d);
    }
    
    private PermissionsEntry getPermissionsInternal() {
        checkReadAuthority();
        return getPermissionsInternalPrivate();
    }
    
    @Override
    protected PermissionsEntry getPermissionsInternalUnprotected() {
        return getPermissionsInternalPrivate();
    }
    
    private PermissionsEntry getPermissionsInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Bit 4 is the null flag for permissions and is handled the same way as bit 8 for
        // metadata.
        if ((data[start + 1] & 4) != 0)
            /* Permissions is null. */
            return null;
        /*
         * Skip the first part.
         */
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 64) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 32) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Permissions follow metadata, so the metadata field is skipped only when it is present
        // (bit 8 clear).
        if ((data[start + 1] & 8) == 0)
            fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return PermissionsEntry.newPermissionsEntry(idpage, idslot);
    }
    
    @Override
    protected void setPermissionsInternalUnprotected(PermissionsEntry value) {
        setPermissionsInternalPrivate(value);
    }
    
    private void setPermissionsInternal(PermissionsEntry value) {
        checkWriteAuthority();
        setPermissionsInternalPrivate(value);
    }
    
    private void setPermissionsInternalPrivate(PermissionsEntry value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        
        /*
         * Skip the first part.
         */
        int oldlen = 0;
        // 0 marks "no field yet"; a real offset is at least start + 3.
        int fo = 0;
        // Clearing bit 4 does not change where the later scan puts fo, since that scan depends
        // only on bits 64, 32 and 8.
        if ((data[start + 1] & 4) != 0)
            /* Permissions is null. */
            data[start + 1] &= ~4;
        else {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start + 1] & 64) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start + 1] & 32) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start + 1] & 8) == 0)
                fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // Writing null sets bit 4 again and removes the old permissions bytes, if there were any.
        if(value == null) {
            int fs = start;
            fs++;
            data[fs] |= 4;
            if(oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start + 1] & 64) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start + 1] & 32) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            // The same metadata skip as in the getter; both scans must stay in step.
            if ((data[start + 1] & 8) == 0)
                fs += packedLongLen(data, fs);
            fo = fs;
        }
        int len = packedLongLen(d);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen
                && enlarge(data, slot, fo, len - oldlen)
        ) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104,
                                         getClass().getName()
                                         + "("
                                         + getPageid()
                                         + ", "
                                         + getSlot()
                                         + ")");
            if (data[start] <= -127) {
                long refps;
                if(data[start] == -128) {
                    long v = unpackLong(data, start + 1);
                    long diff2 = getRelDiff(v);
                    refps = getPageAndSlot() + diff2;
                } else {
                    refps = getForwardedOid();
                }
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
    
    /**
     * The name base of this node.
     */
    private Namebase getNameBaseInternal() {
        checkReadAuthority();
        return getNameBaseInternalPrivate();
    }
    
    /**
     * The name base of this node.
     */
    @Override
    protected Namebase getNameBaseInternalUnprotected() {
        return getNameBaseInternalPrivate();
    }
    
    private Namebase getNameBaseInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        /*
         * Skip the first part.
         */
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 64) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 32) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // The name base follows the metadata and permissions fields, each skipped only when
        // present.
        if ((data[start + 1] & 8) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start + 1] & 4) == 0)
            fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        // Unlike metadata and permissions, the name base has no null flag. Its field is always
        // stored, and a stored 0 means null.
        if (d == 0)
            return null;
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return Namebase.newNamebase(idpage, idslot);
    }
    
    /**
     * The name base of this node.
     */
    @Override
    protected void setNameBaseInternal(Namebase value) {
        checkWriteAuthority();
        setNameBaseInternalPrivate(value);
    }
    
    private void setNameBaseInternalUnprotected(Namebase value) {
        setNameBaseInternalPrivate(value);
    }
    
    /**
     * The name base of this node.
     */
    private void setNameBaseInternalPrivate(Namebase value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        /*
         * Skip the first part.
         */
        int oldlen = 0;
        // The name base field is always present, so its position is found unconditionally and
        // oldlen is its current length. There is no null bit to clear.
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 64) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 32) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start + 1] & 4) == 0)
            fs += packedLongLen(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        long d;
        // Null is written as 0, matching the getter's test, and the field keeps its place in the
        // record.
        if (value == null)
            d = 0;
        else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero difference would make the node refer to itself; the assertion rules that out.
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen
                && enlarge(data, slot, fo, len - oldlen)
        ) {
            // Same re-lookup as in the other setters: offsets from before enlarge are not reused,
            // and fo is rebased from its distance to start.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104,
                                         getClass().getName()
                                         + "("
                                         + getPageid()
                                         + ", "
                                         + getSlot()
                                         + ")");
            if (data[start] <= -127) {
                long refps;
                if(data[start] == -128) {
                    long v = unpackLong(data, start + 1);
                    long diff = getRelDiff(v);
                    refps = getPageAndSlot() + diff;
                } else {
                    refps = getForwardedOid();
                }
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
    
    /**
     * The first node of the first child for this node,
     * if this node has any children, null otherwise.
     */
    @Override
    protected DomNode getFirstChildRef() {
        // checkReadAuthority runs before any page data is read. The Unprotected variant skips it.
        checkReadAuthority();
        return getFirstChildRefPrivate();
    }
    
    /**
     * The first node of the first child for this node,
     * if this node has any children, null otherwise.
     */
    private DomNode getFirstChildRefUnprotected() {
        return getFirstChildRefPrivate();
    }
    
    
    /**
     * The first node of the first child for this node,
     * if this node has any children, null otherwise.
     */
    private DomNode getFirstChildRefPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName()
                                     + "("
                                     + getPageid()
                                     + ", "
                                     + getSlot()
                                     + ")");
        if (data[start] <= -127) {
            long refps;
            if(data[start] == -128) {
                long v = unpackLong(data, start + 1);
                long diff = getRelDiff(v);
                refps = getPageAndSlot() + diff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        /*
         * Skip the first part.
         */
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 64) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 32) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start + 1] & 4) == 0)
            fs += packedLongLen(data, fs);
        // One more always-present packed long lies between the name base and the first child
        // reference.
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        // A stored 0 means this node has no children.
        if (d == 0)
            return null;
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }
}
