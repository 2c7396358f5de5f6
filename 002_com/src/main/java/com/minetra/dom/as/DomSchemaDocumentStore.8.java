package com.minetra.dom.as;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentType;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * Reads and writes three fields of a document record kept in a page slot: the system id string, a
 * document type reference and an int content type, stored in that order. The plain accessors check
 * authority first, and the Unprotected ones skip that check.
 */
abstract class DomSchemaDocumentStore extends DomDocument {

    private String getSystemIdInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            // An end at or before start means the slot holds no record. Error 104 names the class
            // with its page and slot.
            throw new MinetraException(104, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarded slot. With -128 the target follows as a
        // packed diff from this document's own page-and-slot; with -127 it comes from
        // getForwardedOid. Only one hop is followed, so the target must hold the record itself.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The slot must be below the two-byte value at offset 27 of the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Bit 0x80 of header byte 1 set means the system id is null and occupies no bytes.
        if ((data[start + 1] & (byte) 0x80) != 0) {
            /* singular: null */
            return null;
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x08) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & (byte) 0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & (byte) 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x02) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // String
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A zero first byte with a nonzero length is read as an out-of-line string, and the 8
        // bytes are its id rather than characters.
        if (data[pos] == 0 && stringend > pos) {
            // big string
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.unpackString(data, pos, stringend);
        }
    }

    /**
     * Checks read authority and returns the system id, or null when none is set.
     */
    String getSystemIdInternal() {
        checkReadAuthority();
        return getSystemIdInternalPrivate();
    }

    private String getSystemIdInternalUnprotected() {
        return getSystemIdInternalPrivate();
    }

    /**
     * Replaces the system id inside the record. Null clears it and frees its bytes, and an
     * out-of-line old value is reused, kept or deleted depending on the new size.
     */
    private void setSystemIdInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int valuePos = 0;
        long wasBigString = 0;
        // Clearing the null bit before the walk does not move any skipped field, because the bit
        // governs only the system id, which comes after all of them. A null value sets it again
        // below.
        if ((data[start + 1] & (byte) 0x80) != 0) {
            /* singular: null */
            data[start + 1] &= ~(byte) 0x80;
        } else {
            // skip the fields stored in front of this one
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & (byte) 0x10) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & (byte) 0x08) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & (byte) 0x20) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 2] & (byte) 0x10) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & (byte) 0x20) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & (byte) 0x04) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & (byte) 0x02) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & (byte) 0x40) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 2] & (byte) 0x04) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            // valuePos stays 0 while the old value is null. A real position is never 0, since the
            // walk starts three bytes past start, so the branch below treats 0 as not yet located.
            valuePos = pos;
            // String
            assert valuePos < end;
            int stringlength = unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            // oldlen counts the length prefix as well, so resizing by it covers the whole field.
            // For example, a 1-byte prefix and 20 content bytes give 21.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                // big string
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // Null sets the flag and removes the old prefix and content, if there were any.
            data[start + 1] |= (byte) 0x80;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            if (valuePos == 0) {
                // skip the fields stored in front of this one
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & (byte) 0x10) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & (byte) 0x08) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & (byte) 0x20) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 2] & (byte) 0x10) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & (byte) 0x20) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & (byte) 0x04) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & (byte) 0x02) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & (byte) 0x40) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 2] & (byte) 0x04) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                valuePos = pos;
            }
            int len = Page.packedLength(value);
            boolean bigString = false;
            // A value whose packed form exceeds a tenth of the page size is stored out of line,
            // and the record keeps only an 8-byte id. With a 4096-byte page the limit is 409, so a
            // 410-byte packed value takes 8 bytes plus its length prefix here.
            if (len > getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The field is resized by the difference in total bytes. With oldlen 21 and len 6,
            // shrinkObject removes 15 bytes at valuePos. Equal sizes are overwritten in place.
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                // When enlarge returns true, the page, array, slot and bounds held here are no
                // longer used. They are all read again and the forward is followed anew. valuePos
                // is rebuilt from its offset inside the record, because absolute positions from
                // the old array do not carry over.
                if (enlarge(data, slot, valuePos, len - oldlen)) {
                    int relative = valuePos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "("
                                + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot()
                                + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            // The length prefix is written first. For an out-of-line value it is 8, the size of
            // the id.
            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) {
                // When both the old and new values are out of line, the existing id is reused and
                // the 8 id bytes in the record are left as they are.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                // Going from out of line to inline deletes the old big string first. The array is
                // then taken from slotpage again before packString writes into it.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.packString(data, valuePos, value);
            }
        }
    }

    void setSystemIdInternal(String value) {
        checkWriteAuthority();
        setSystemIdInternalPrivate(value);
    }

    private void setSystemIdInternalUnprotected(String value) {
        setSystemIdInternalPrivate(value);
    }

    /**
     * Returns null when no type is referenced, otherwise a DomDocumentType for the target page and
     * slot.
     */
    private DomDocumentType getDocumentTypeParentPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x08) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & (byte) 0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & (byte) 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x02) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The system id comes before the reference, so its prefix and content are skipped only
        // when the id is not null.
        if ((data[start + 1] & (byte) 0x80) == 0) {
            // system id not unset
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // ReferenceToDocumentType
        assert pos < end;
        long d = unpackLong(data, pos);
        // A stored 0 means no document type is referenced.
        if (d == 0) {
            return null;
        }
        // The reference is kept as a diff from this document's own page-and-slot, not as an
        // absolute id.
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomDocumentType.newDomDocumentType(idpage, idslot);
    }

    DomDocumentType getDocumentTypeParent() {
        checkReadAuthority();
        return getDocumentTypeParentPrivate();
    }

    private DomDocumentType getDocumentTypeParentUnprotected() {
        return getDocumentTypeParentPrivate();
    }

    /**
     * Rewrites the packed reference in place, resizing the record when the new diff packs to a
     * different length.
     */
    private void setDocumentTypeParentPrivate(DomDocumentType value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int valuePos = 0;
        // skip the fields stored in front of this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x08) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & (byte) 0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & (byte) 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x02) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x80) == 0) {
            // system id not unset
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        valuePos = pos;
        // ReferenceToDocumentType
        assert valuePos < end;
        // oldlen is the byte count of the current packed reference, since a new diff may pack into
        // more or fewer bytes.
        oldlen = packedLongLen(data, valuePos);
        long d;
        if (value == null) {
            d = 0;
        } else {
            // The referenced type must be a different record from this document. Its position is
            // stored relative to this one, and null is stored as 0.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, every position is read again the same way as in the
            // system id setter, and valuePos is restored from its offset inside the record.
            if (enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(data, valuePos, d);
    }

    void setDocumentTypeParent(DomDocumentType value) {
        checkWriteAuthority();
        setDocumentTypeParentPrivate(value);
    }

    /**
     * This setter is public and makes no authority check, unlike setDocumentTypeParent.
     */
    public void setDocumentTypeParentUnprotected(DomDocumentType value) {
        setDocumentTypeParentPrivate(value);
    }

    /**
     * Reads the int stored right after the document type reference.
     */
    private int getContentTypePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // skip the fields stored in front of this one
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x10) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x08) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x20) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 2] & (byte) 0x10) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & (byte) 0x20) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x02) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & (byte) 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 2] & (byte) 0x04) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (byte) 0x80) == 0) {
            // system id not unset
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The content type follows the document type reference, which is skipped by its packed
        // length even when it is 0.
        pos += packedLongLen(data, pos);
        // int
        assert pos < end;
        return unpackInt(data, pos);
    }

    int getContentType() {
        checkReadAuthority();
        return getContentTypePrivate();
    }

    private int getContentTypeUnprotected() {
        return getContentTypePrivate();
    }
}
