package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * Reads and writes three fields of a record kept in a slot of a page: a child segment id string, a
 * version spaces list head and a segment id list head. Each field is found by walking the record's
 * packed fields in order. It is then resized in place, or the record is relocated when it grows.
 * Flag bits in the bytes at start + 1 and start + 2 mark which optional fields take no bytes.
 */
abstract class DomLibraryStore extends DomLibraryChild {

    /**
     * Null clears the field to zero bytes and sets bit 32. Any old out-of-record string is kept
     * only when the new value is also stored apart.
     */
    private void setChildSegmentIdInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An empty or inverted byte range means the slot holds no record, and error 104 reports
        // the class, page id and slot.
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // the record has moved: follow the forward reference
        if (data[start] <= -127) {
            // A first byte of -128 stores the target as a packed relative distance from this
            // record's own page and slot. -127 takes the target from getForwardedOid().
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // The slot must be below the slot count kept at byte 27 of the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        long bigStringId = 0;
        // Bit 32 set means the string is null and has no bytes. It is cleared here before the null
        // test below, which sets it again when value is null. -33 is ~32, so only that bit
        // changes.
        if ((data[start + 1] & 32) != 0) {
            data[start + 1] &= -33;
        } else {
            // skip the preceding fields to reach this one
            int pos = start;
            // Skips three header bytes, then each field before this one. Length-prefixed fields
            // advance by their prefix size plus their length.
            pos += 3;
            if ((data[start + 2] & 64) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            valueOffset = pos;
            assert valueOffset < end;
            int stringlength = unpackInt(data, valueOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert 0 <= stringlength;
            assert stringstart <= end;
            // A leading zero byte in a non-empty string marks an 8-byte id of a string stored
            // outside the record, not inline text.
            if (data[stringstart] == 0 && 0 < stringlength) {
                assert 8 == stringlength : stringlength;
                bigStringId = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= 32;
            if (oldlen != 0) {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
        } else {
            // The string was null and had no bytes, so its insertion point is right after the
            // seven trailing longs, where the version spaces list head begins.
            if (valueOffset == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 2] & 64) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 128) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & 64) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 8) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                valueOffset = pos;
            }
            int len = Page.packedLength(value);
            final boolean bigString;
            // long strings are stored apart; the record keeps only their 8-byte id
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            } else {
                bigString = false;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, valueOffset, oldlen - len);
            } else if (len > oldlen) {
                // A true result means the record was moved to make room, so the page, slot, start
                // and valueOffset held here are stale and must be found again before writing.
                if (enlarge(data, slot, valueOffset, len - oldlen)) {
                    // the record was relocated: locate it again
                    int relative = valueOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104,
                                getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valueOffset = start + relative;
                }
            }
            // The length prefix is written first. For a stored-apart string it is 8, the size of
            // the id.
            packInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                // The old id is reused. Its 8 bytes stay the same length, so the record is not
                // resized again.
                if (bigStringId != 0) {
                    repackBigString(getSession(), getOwnerId(), bigStringId, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The buffer is fetched again after packBigString before the id is written.
                    setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            } else {
                if (bigStringId != 0) {
                    // An old out-of-record string is deleted when the new value fits inline. The
                    // buffer is then fetched again before the inline write.
                    deleteBigString(getSession(), getOwnerId(), bigStringId);
                    data = slotpage.getDataReadWrite();
                }
                Page.packString(data, valueOffset, value);
            }
        }
    }

    /**
     * Checks write authority, then writes. The Unprotected variants skip that check.
     */
    protected void setChildSegmentIdInternal(String value) {
        checkWriteAuthority();
        setChildSegmentIdInternalPrivate(value);
    }

    private void setChildSegmentIdInternalUnprotected(String value) {
        setChildSegmentIdInternalPrivate(value);
    }

    /**
     * The field is a packed relative distance to a node. Zero encodes null, which
     * setVersionSpacesListHeadPrivate keeps possible by never storing a zero distance.
     */
    private VersionSpacesListNode getVersionSpacesListHeadPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // the record has moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((data[start + 2] & 64) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 128) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 64) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // The child segment id takes bytes only while bit 32 is clear.
        if ((data[start + 1] & 32) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        assert pos < end;
        long d = unpackLong(data, pos);
        if (d == 0) {
            return null;
        }
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return VersionSpacesListNode.newVersionSpacesListNode(idpage, idslot);
    }

    VersionSpacesListNode getVersionSpacesListHead() {
        checkReadAuthority();
        return getVersionSpacesListHeadPrivate();
    }

    private VersionSpacesListNode getVersionSpacesListHeadUnprotected() {
        return getVersionSpacesListHeadPrivate();
    }

    /**
     * This field is always present, so there is no flag to change. Null is written as the value 0.
     */
    private void setVersionSpacesListHeadPrivate(VersionSpacesListNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // the record has moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int valueOffset = 0;
        {
            int pos = start;
            pos += 3;
            if ((data[start + 2] & 64) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            valueOffset = pos;
            assert valueOffset < end;
            oldlen = packedLongLen(data, valueOffset);
        }
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            // A node at this record's own page and slot would encode as 0 and read back as null,
            // hence the assertion.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert 0 != diff : diff;
            encoded = getAbsDiff(diff);
        }
        // Only the size difference is inserted or removed, so an equal-length value is overwritten
        // in place.
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valueOffset, len - oldlen)) {
                // the record was relocated: locate it again
                int relative = valueOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valueOffset = start + relative;
            }
        }
        packLong(data, valueOffset, encoded);
    }

    void setVersionSpacesListHead(VersionSpacesListNode value) {
        checkWriteAuthority();
        setVersionSpacesListHeadPrivate(value);
    }

    private void setVersionSpacesListHeadUnprotected(VersionSpacesListNode value) {
        setVersionSpacesListHeadPrivate(value);
    }

    /**
     * Bit 4 of the byte at start + 1 marks a null head with no bytes stored. The distance is never
     * tested for zero here.
     */
    private SegmentId getSegmentIdListHeadPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // the record has moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 4) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        if ((data[start + 2] & 64) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 128) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 64) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 32) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The version spaces list head always occupies bytes, even when it encodes null.
        pos += packedLongLen(data, pos);
        assert pos < end;
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return SegmentId.newSegmentId(idpage, idslot);
    }

    SegmentId getSegmentIdListHead() {
        checkReadAuthority();
        return getSegmentIdListHeadPrivate();
    }

    private SegmentId getSegmentIdListHeadUnprotected() {
        return getSegmentIdListHeadPrivate();
    }

    /**
     * Null sets bit 4 and removes the field's bytes. A non-null value clears bit 4 and stores the
     * relative distance.
     */
    private void setSegmentIdListHeadPrivate(SegmentId value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // the record has moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int valueOffset = 0;
        if ((data[start + 1] & 4) != 0) {
            // -5 is ~4, so only the null flag is cleared. It is set again below when value is
            // null.
            data[start + 1] &= -5;
        } else {
            int pos = start;
            pos += 3;
            if ((data[start + 2] & 64) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            valueOffset = pos;
            assert valueOffset < end;
            oldlen = packedLongLen(data, valueOffset);
        }
        if (value == null) {
            // Marks the head as null. When the flag was already set, oldlen is 0 and nothing is
            // shrunk.
            int pos = start;
            pos++;
            data[pos] |= 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert 0 != diff : diff;
        long encoded = getAbsDiff(diff);
        // The field had no bytes, so it is inserted right after the version spaces list head.
        if (valueOffset == 0) {
            int pos = start;
            pos += 3;
            if ((data[start + 2] & 64) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            valueOffset = pos;
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valueOffset, len - oldlen)) {
                // the record was relocated: locate it again
                int relative = valueOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valueOffset = start + relative;
            }
        }
        // The distance is written only after the field has its final size and the record has been
        // located again.
        packLong(data, valueOffset, encoded);
    }

    void setSegmentIdListHead(SegmentId value) {
        checkWriteAuthority();
        setSegmentIdListHeadPrivate(value);
    }

}
