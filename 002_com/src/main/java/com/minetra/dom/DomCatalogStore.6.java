package com.minetra.dom;

/**
 * Reads and writes three list-head references kept in this object's packed record: version spaces,
 * segment id and descendant segment id. Every access finds the record through the slot table,
 * follows at most one forward, and then walks the earlier fields in a fixed order to reach the
 * wanted field.
 */
abstract class DomCatalogStore extends DomLibrary
{
    /**
     * Returns null when the stored reference is 0. Otherwise it returns the list node at the
     * referenced page and slot.
     */
    private com.minetra.dom.VersionSpacesListNode getVersionSpacesListHeadPrivate() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot entry holds the record's start at offset and its end two bytes below.
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        // A record whose end is not past its start is rejected with error 104, which names the
        // class, page id and slot.
        if (end <= start)
            throw new com.minetra.error.MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        // the record may be forwarded to another page and slot
        if (data[start] <= (byte)0x81) {
            long refps;
            // (byte)0x81 is -127, so only the markers -128 and -127 count as forwards. With -128
            // the target is a packed difference stored right after the marker, relative to this
            // object's page-and-slot. With -127 the target comes from getForwardedOid.
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // skip the fields stored before this one; flag bits in data[start+1] mark absent fields
        int fs;
        fs = start;
        // Three header bytes come first, and data[start+1] is the flag byte. An optional field is
        // present only while its flag bit is clear. A length-prefixed field advances fs by the
        // prefix length plus the unpacked byte count, so a one-byte prefix holding 5 moves fs by
        // 6. This chain is repeated in every accessor, so adding, removing or reordering a field
        // means changing every copy.
        fs += 3;
        int fo;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start+1]&(byte)0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start+1]&(byte)0x20) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x08) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x04) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fo = fs;
        assert fo < end;
        long d = unpackLong(data, fo);
        // The version spaces field is always present. A stored 0 means null, and the setter writes
        // 0 for a null value.
        if (d == 0) return null;
        long diff = getRelDiff(d);
        // The reference is stored as a difference from this object's own page-and-slot. For
        // example, an own value of 1000 and a difference of 40 give 1040.
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return com.minetra.dom.VersionSpacesListNode.newVersionSpacesListNode(idpage, idslot);
    }
    @Override
    /*package*/ com.minetra.dom.VersionSpacesListNode getVersionSpacesListHead() {
        // Read access is checked before the record is touched. The Unprotected variant runs the
        // same read without this check.
        checkReadAuthority();
        return getVersionSpacesListHeadPrivate();
    }
    private com.minetra.dom.VersionSpacesListNode getVersionSpacesListHeadUnprotected() {
        return getVersionSpacesListHeadPrivate();
    }

    /**
     * Writes value as a relative reference, with null stored as 0, resizing the record if the
     * encoded length changes.
     */
    private void setVersionSpacesListHeadPrivate(com.minetra.dom.VersionSpacesListNode value) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new com.minetra.error.MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= (byte)0x81) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs;
        fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start+1]&(byte)0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start+1]&(byte)0x20) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x08) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x04) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);
        long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // The assert rules out an object referring to itself.
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        // The field is resized in place so that packLong writes exactly len bytes. A shorter
        // encoding removes the surplus bytes at fo, and a longer one inserts bytes there.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                // the record moved: locate it again and restore the field offset
                int relative = fo - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new com.minetra.error.MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= (byte)0x81) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // Rebase fo from the new start, because an offset taken in the old location does
                // not point into the moved record.
                fo = start + relative;
            }
        }
        packLong(data, fo, d);
    }
    @Override
    /*package*/ void setVersionSpacesListHead(com.minetra.dom.VersionSpacesListNode value) {
        // Write access is checked before the record is changed. The Unprotected variant skips this
        // check.
        checkWriteAuthority();
        setVersionSpacesListHeadPrivate(value);
    }
    private void setVersionSpacesListHeadUnprotected(com.minetra.dom.VersionSpacesListNode value) {
        setVersionSpacesListHeadPrivate(value);
    }
    /**
     * Returns null when flag 0x02 marks the field absent. Otherwise it returns the segment id at
     * the referenced page and slot.
     */
    private com.minetra.dom.SegmentId getSegmentIdListHeadPrivate() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new com.minetra.error.MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= (byte)0x81) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // flag 0x02 marks an absent segment id list head
        if ((data[start+1]&(byte)0x02) != 0) return null;
        int fs;
        fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start+1]&(byte)0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start+1]&(byte)0x20) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x08) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x04) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // Step over the version spaces field, which always precedes the segment id field.
        fs += packedLongLen(data, fs);
        assert fs < end;
        // This getter has no zero check, because absence is signalled only by flag 0x02.
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return com.minetra.dom.SegmentId.newSegmentId(idpage, idslot);
    }
    @Override
    /*package*/ com.minetra.dom.SegmentId getSegmentIdListHead() {
        checkReadAuthority();
        return getSegmentIdListHeadPrivate();
    }
    private com.minetra.dom.SegmentId getSegmentIdListHeadUnprotected() {
        return getSegmentIdListHeadPrivate();
    }

    /**
     * Setting null drops the field and sets flag 0x02. Setting a value inserts the field if it is
     * missing, or resizes it in place if it exists.
     */
    private void setSegmentIdListHeadPrivate(com.minetra.dom.SegmentId value) {
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new com.minetra.error.MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= (byte)0x81) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // If flag 0x02 is set, the segment id field has no bytes yet. Clearing the flag here
        // leaves fo and oldlen at 0, and fo 0 then means "not yet located", since a real offset is
        // always at least start + 3.
        if ((data[start+1]&(byte)0x02) != 0) {
            data[start+1] &= ~(byte)0x02;
        } else {
            int fs;
            fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start+1]&(byte)0x40) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start+1]&(byte)0x20) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x08) == 0)
                fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x04) == 0)
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x10) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        if (value == null) {
            int fs;
            fs = start+1;
            // Null is stored as absence: the flag is set again and all of the field's bytes are
            // removed. If the field was already absent, oldlen is 0 and nothing is removed.
            data[fs] |= (byte)0x02;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);
        // The field was absent, so find its insertion point right after the version spaces field.
        // Because oldlen is 0, enlarge below then opens a gap of the full encoded length.
        if (fo == 0) {
            int fs;
            fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start+1]&(byte)0x40) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if ((data[start+1]&(byte)0x20) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x08) == 0)
                fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x04) == 0)
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if ((data[start+1]&(byte)0x10) == 0)
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // Moving the record invalidates data, slot and start, so the same rebasing as in the
            // version spaces setter is needed.
            if (enlarge(data, slot, fo, len - oldlen)) {
                // the record moved: locate it again and restore the field offset
                int relative = fo - start;

                slotpage = this.getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new com.minetra.error.MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= (byte)0x81) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packLong(data, fo, d);
    }
    @Override
    /*package*/ void setSegmentIdListHead(com.minetra.dom.SegmentId value) {
        checkWriteAuthority();
        setSegmentIdListHeadPrivate(value);
    }
    private void setSegmentIdListHeadUnprotected(com.minetra.dom.SegmentId value) {
        setSegmentIdListHeadPrivate(value);
    }
    /**
     * Returns null when flag 0x01 marks the field absent.
     */
    private com.minetra.dom.SegmentId getDescendantSegmentIdListHeadPrivate() {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = this.getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new com.minetra.error.MinetraException(104, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= (byte)0x81) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // flag 0x01 marks an absent descendant segment id list head
        if ((data[start+1]&(byte)0x01) != 0) return null;
        int fs;
        fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start+1]&(byte)0x40) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start+1]&(byte)0x20) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x08) == 0)
            fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x04) == 0)
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if ((data[start+1]&(byte)0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        // The segment id field comes before this one and takes bytes only while flag 0x02 is
        // clear.
        if ((data[start+1]&(byte)0x02) == 0)
            fs += packedLongLen(data, fs);
        assert fs < end;
        // Like the segment id, this reference is relative to this object's page-and-slot and is
        // never treated as null by value.
        long d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        com.minetra.kernel.Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return com.minetra.dom.SegmentId.newSegmentId(idpage, idslot);
    }
    @Override
    /*package*/ com.minetra.dom.SegmentId getDescendantSegmentIdListHead() {
        checkReadAuthority();
        return getDescendantSegmentIdListHeadPrivate();
    }
    private com.minetra.dom.SegmentId getDescendantSegmentIdListHeadUnprotected() {
        return getDescendantSegmentIdListHeadPrivate();
    }

}
