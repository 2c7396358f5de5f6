package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.DatabaseRef;
import com.minetra.kernel.Page;

/**
 * The underlying store
 */
abstract class DomCatalogStore extends DomLibrary {

    /**
     * Setters without the Unprotected suffix check write authority first. The Unprotected variants
     * skip the check, and both delegate to the same private method.
     */
    @Override
    void setDatabaseRef(DatabaseRef value) {
        checkWriteAuthority();
        setDatabaseRefPrivate(value);
    }

    @Override
    protected void setDatabaseRefUnprotected(DatabaseRef value) {
        setDatabaseRefPrivate(value);
    }

    /**
     * Every accessor here finds its field by walking the same variable-length layout from the
     * record start. That layout is three header bytes, a packed long, a packed int, then two
     * length-prefixed blocks present only when bits 64 and 32 of the flags byte at start + 1 are
     * clear. Next come three packed longs, two packed longs present only when bits 8 and 4 are
     * clear, and five more packed longs. The last id follows them. Changing the layout means
     * changing every walk in this class in step.
     */
    private long getLastIdPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        // getOffset points into the slot table. The record start is stored there and its end two
        // bytes before it. An end not after start means the slot holds no record, reported as
        // error 104 with the class, page id and slot.
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        // A first byte of -128 or -127 marks a forwarding stub, not the record itself. With -128
        // the target is a packed relative difference stored after the marker, added to this
        // object's page-and-slot. With -127 the target comes from getForwardedOid. Only one hop is
        // followed, so the target must hold the real record, which the asserts check when enabled.
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The two-byte value at page offset 27 bounds the valid slot indexes.
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 64) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 32) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        assert fs < end;
        return unpackLong(bytes, fs);
    }

    /**
     * Getters check read authority, while their private Unprotected twins skip it. The getters'
     * private workers also call checkInterrupt before reading, and the setters do not.
     */
    @Override
    public long getLastId() {
        checkReadAuthority();
        return getLastIdPrivate();
    }

    private long getLastIdUnprotected() {
        return getLastIdPrivate();
    }

    private void setLastIdPrivate(long value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 64) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 32) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fo = fs;
        assert fo < end;
        // The new value may pack to a different number of bytes than the old one, so the record is
        // shrunk or grown by the difference at fo. Example: an old value packing to 2 bytes and a
        // new one packing to 3 insert one byte at fo.
        oldlen = packedLongLen(bytes, fo);
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, the page, array, slot or start may have changed. So the
            // record is resolved again, forwarding included, and fo is rebuilt from its distance
            // to the record start. The shrink path relies on positions staying valid.
            if (enlarge(bytes, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(
                            104,
                            getClass().getName() + "(" + getPageid() + ", "
                                    + getSlot() + ")");
                if (bytes[start] <= -127) {
                    long refps;
                    refps = (bytes[start] == -128) ? getPageAndSlot()
                            + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packLong(bytes, fo, value);
    }

    @Override
    public void setLastId(long value) {
        checkWriteAuthority();
        setLastIdPrivate(value);
    }

    @Override
    public void setLastIdUnprotected(long value) {
        setLastIdPrivate(value);
    }

    /**
     * The catalog reference is the packed long right after the last id. It holds a relative
     * difference from this object's page-and-slot, and 0 means no catalog, giving null.
     */
    private DomCatalog getCatalogRefPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 64) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 32) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        assert fs < end;
        long otheref = unpackLong(bytes, fs);
        if (otheref == 0)
            return null;
        long diff = getRelDiff(otheref);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        DomCatalog other = DomCatalog.newDomCatalog(idpage, idslot);
        return other;
    }

    @Override
    DomCatalog getCatalogRef() {
        checkReadAuthority();
        return getCatalogRefPrivate();
    }

    private DomCatalog getCatalogRefUnprotected() {
        return getCatalogRefPrivate();
    }

    private void setCatalogRefPrivate(DomCatalog value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 64) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 32) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(bytes, fo);
        long otheref;
        if (value == null) {
            otheref = 0;
        } else {
            // The difference from this object's page-and-slot is stored, not the absolute
            // position. Since 0 encodes null, this object's own position cannot be referenced,
            // which the assert guards.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            otheref = getAbsDiff(diff);
        }
        int len = packedLongLen(otheref);
        if (len < oldlen) {
            shrinkObject(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(bytes, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(
                            104,
                            getClass().getName() + "(" + getPageid() + ", "
                                    + getSlot() + ")");
                if (bytes[start] <= -127) {
                    long refps;
                    refps = (bytes[start] == -128) ? getPageAndSlot()
                            + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        packLong(bytes, fo, otheref);
    }

    @Override
    void setCatalogRef(DomCatalog value) {
        checkWriteAuthority();
        setCatalogRefPrivate(value);
    }

    @Override
    protected void setCatalogRefUnprotected(DomCatalog value) {
        setCatalogRefPrivate(value);
    }

    /**
     * Bit 16 of the flags byte set means null, and the field is then absent from the record.
     * Otherwise it follows the catalog reference as a packed int length and that many bytes.
     * Content with a first byte of 0 and a nonzero length is the 8-byte id of an out-of-line
     * string. An empty string has length 0 and is read inline.
     */
    private String getChildSegmentIdInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start + 1] & 16) != 0)
            return null;
        int fs = start;
        fs += 3;
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if ((bytes[start + 1] & 64) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 32) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if ((bytes[start + 1] & 8) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        if ((bytes[start + 1] & 4) == 0) {
            fs += packedLongLen(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        assert fs < end;
        int stringlength = unpackInt(bytes, fs);
        // fs moves past the encoded length so that stringend marks the end of the content.
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        String fieldValue;
        // The 0 test applies only to non-empty content, so an empty string is never taken for an
        // out-of-line id.
        if ((bytes[fs] == 0) && (stringend > fs)) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(bytes, fs);
            fieldValue = unpackBigString(getSession(), stringId);
        } else {
            fieldValue = Page.unpackString(bytes, fs, stringend);
        }
        return fieldValue;
    }

    @Override
    protected String getChildSegmentIdInternal() {
        checkReadAuthority();
        return getChildSegmentIdInternalPrivate();
    }

    private String getChildSegmentIdInternalUnprotected() {
        return getChildSegmentIdInternalPrivate();
    }

    /**
     * Bit 16 set means the field is absent. Clearing it leaves fo and oldlen at 0, and the
     * insertion point is found further down. Otherwise oldlen gets the existing field's full size,
     * prefix plus content. An out-of-line string's id is kept in wasBigString so it can be reused
     * or deleted.
     */
    private void setChildSegmentIdInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(
                    104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        if (bytes[start] <= -127) {
            long refps;
            refps = (bytes[start] == -128) ? getPageAndSlot()
                    + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // assume that it is not a big string
        long wasBigString = 0;
        // Clearing the bit first does not disturb the walk below, because bit 16 is not among the
        // flags it reads.
        if ((bytes[start + 1] & 16) != 0) {
            bytes[start + 1] &= ~16;
        } else {
            int fs = start;
            fs += 3;
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            if ((bytes[start + 1] & 64) == 0) {
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            }
            if ((bytes[start + 1] & 32) == 0) {
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            }
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            if ((bytes[start + 1] & 8) == 0) {
                fs += packedLongLen(bytes, fs);
            }
            if ((bytes[start + 1] & 4) == 0) {
                fs += packedLongLen(bytes, fs);
            }
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(bytes, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if ((bytes[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        // Null sets bit 16 and removes the whole old field, length prefix included. Nothing is
        // removed when the field was already absent.
        if (value == null) {
            bytes[start + 1] |= 16;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, fo, oldlen);
            }
        } else {
            // An fo of 0 can only mean the field was absent, since any walk starts at start + 3 or
            // later. This walk finds the insertion point directly after the catalog reference.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += packedLongLen(bytes, fs);
                fs += packedIntLen(bytes, fs);
                if ((bytes[start + 1] & 64) == 0) {
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                }
                if ((bytes[start + 1] & 32) == 0) {
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                }
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                if ((bytes[start + 1] & 8) == 0) {
                    fs += packedLongLen(bytes, fs);
                }
                if ((bytes[start + 1] & 4) == 0) {
                    fs += packedLongLen(bytes, fs);
                }
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fo = fs;
            }
            // Page.packedLength gives the inline size, used to decide between inline and
            // out-of-line storage.
            int len = Page.packedLength(value);
            boolean bigString = false;
            // A string whose packed length exceeds a fifth of the page size is stored out of line,
            // and only an 8-byte id is kept in the record. Example: with 4096-byte pages the limit
            // is 4096 / 5 = 819, so a string packing to 1000 bytes keeps 8 content bytes plus its
            // length prefix.
            if (len > getPageSize() / 5) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // From here len covers prefix plus content, like oldlen, so the difference is exactly
            // the number of bytes to remove or insert.
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(bytes, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    if (end <= start)
                        throw new MinetraException(
                                104,
                                getClass().getName() + "(" + getPageid() + ", "
                                        + getSlot() + ")");
                    if (bytes[start] <= -127) {
                        long refps;
                        refps = (bytes[start] == -128) ? getPageAndSlot()
                                + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                        offset = getOffset(bytes, slot);
                        start = Page.readUnsignedShort(bytes, offset);
                        end = Page.readUnsignedShort(bytes, offset - 2);
                        assert end > start;
                    }
                    fo = start + relative;
                }
            }
            // pack the length prefix
            packInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // repackBigString reuses the existing out-of-line id, so the 8 id bytes already in
                // the record stay as they are.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The writable array is fetched again after the out-of-line store call and
                    // before the id is written into it.
                    bytes = slotpage.getDataReadWrite();
                    setBigStringId(bytes, fo, stringId);
                }
            } else {
                // Going from out of line to inline deletes the old out-of-line string before the
                // inline bytes are packed, and refetches the array afterwards.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.packString(bytes, fo, value);
            }
        }
    }

    @Override
    protected void setChildSegmentIdInternal(String value) {
        checkWriteAuthority();
        setChildSegmentIdInternalPrivate(value);
    }

    private void setChildSegmentIdInternalUnprotected(String value) {
        setChildSegmentIdInternalPrivate(value);
    }

}
