package com.minetra.dom;

import com.minetra.error.MinetraException;

import java.io.IOException;

abstract class AbstractSlottedNode extends IndexedDomNode {

    /*** Option access **********************************************************************/

    /**
     * Writes the packed options value into this node's slot.
     */
    private void writeOptions(final int options) {
        com.minetra.kernel.Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slotIndex = getSlot();
        int offset = getOffset(data, slotIndex);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        // The limit sits in the two bytes just before the start entry of the slot table. An empty
        // or inverted range means the slot holds no object.
        int limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
        if (limit <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarded slot. The node's bytes then live in
        // another slot, possibly on another page, and every offset below must refer to that
        // target.
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                // With -128, the slot holds a packed difference from this node's own page-and-slot
                // value. With -127, the target comes from getForwardedOid instead.
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                ps = getForwardedOid();
            }
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slotIndex = getSlotFromPS(ps);
            // After forwarding, the slot index must be below the unsigned short stored at byte 27
            // of the target page.
            assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
            offset = getOffset(data, slotIndex);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
            assert limit > start;
        }
        int pos = start;
        // The layout walk is shared by every accessor. It skips the id header, then a packed long
        // that is present only when the node is attached and ref-flag bit 0x40 is clear, then one
        // packed long that is always present. The options int comes next.
        pos += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        int oPos = pos; // position of options out of data[start,limit-1]
        assert oPos < limit;
        // The packed width can change with the value, so the field is resized before packInt
        // writes into it. For example, a one-byte old value replaced by a two-byte one enlarges
        // the object by 1.
        final int oldlen = packedIntLen(data, oPos);
        final int len = packedIntLen(options);
        if (len < oldlen) {
            shrinkObject(data, slotIndex, oPos, oldlen - len);
        } else if (len > oldlen) {
            // A true result from enlarge means the object was relocated. Offsets into the old
            // array are then stale, so the position is kept relative to the object's start and the
            // slot is resolved again, including forwarding.
            if (enlarge(data, slotIndex, oPos, len - oldlen)) {
                pos = oPos - start; // save position relative to this object's start
                p = getPage();
                data = p.getDataReadWrite();
                slotIndex = getSlot();
                offset = getOffset(data, slotIndex);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                if (limit <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                            + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long ps;
                    if (data[start] == -128) {
                        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slotIndex = getSlotFromPS(ps);
                    assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
                    offset = getOffset(data, slotIndex);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                    assert limit > start;
                }
                // Rebases the saved relative position onto the object's new start.
                oPos = start + pos;
            }
        }
        packInt(data, oPos, options);
    }

    @Override
    protected void setOptions(final int options) {
        checkWriteAuthority();
        writeOptions(options);
    }

    /**
     * Same write as setOptions but without the write-authority check.
     */
    protected void writeOptionsUnchecked(final int options) {
        writeOptions(options);
    }

    /**** String Value *************************************************************************/

    private String readStringValue() {
        checkInterrupt();
        com.minetra.kernel.Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slotIndex = getSlot();
        int offset = getOffset(data, slotIndex);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
        if (limit <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                ps = getForwardedOid();
            }
            p = getPageFromPS(ps);
            data = p.getDataReadOnly();
            slotIndex = getSlotFromPS(ps);
            assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
            offset = getOffset(data, slotIndex);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
            assert limit > start;
        }
        // no string value stored
        if (isLarge(data, start) || (data[start + getSearchableOffset(data, start)] & 0x80) != 0) {
            return null;
        }
        int pos = start;
        pos += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos); // skip options
        assert pos < limit;
        final int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        final int stringEnd = pos + stringlength;
        assert pos <= limit;
        assert stringEnd <= limit;
        // A zero first byte with a nonzero length marks an 8-byte id of a separately stored big
        // string. A zero-length value skips this test and decodes as an empty string.
        if (data[pos] == 0 && stringEnd > pos) {
            // this is a big string
            assert stringEnd - pos == 8;
            final long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return com.minetra.kernel.Page.decodeString(data, pos, stringEnd);
    }

    private String readStringChecked() {
        checkReadAuthority();
        return readStringValue();
    }

    @Override
    protected String readStringUnchecked() {
        return readStringValue();
    }

    private void writeStringValue(final String s) {
        com.minetra.kernel.Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slotIndex = getSlot();
        int offset = getOffset(data, slotIndex);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
        if (limit <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                ps = getForwardedOid();
            }
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slotIndex = getSlotFromPS(ps);
            assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
            offset = getOffset(data, slotIndex);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
            assert limit > start;
        }
        int oSS = 0, oldlen = 0;
        long wasBigString = 0;
        // Bit 0x80 of the searchable byte decides whether an old value exists. When it does not,
        // oSS and oldlen stay 0, and zero oldlen later means there is nothing to shrink or free.
        if (isLarge(data, start) || (data[start + getSearchableOffset(data, start)] & 0x80) != 0) {
            // no value stored yet
            if (needsSearchableCopy()) {
                p = getPage();
                data = p.getDataReadWrite();
                slotIndex = getSlot();
                offset = getOffset(data, slotIndex);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                if (limit <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                            + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long ps;
                    if (data[start] == -128) {
                        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slotIndex = getSlotFromPS(ps);
                    assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
                    offset = getOffset(data, slotIndex);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                    assert limit > start;
                }
            }
            // Clearing the bit before computing the value position is harmless here, because the
            // options walk does not look at bit 0x80.
            data[start + getSearchableOffset(data, start)] &= ~0x80; // set 'has value'
        } else { // read old string length
            int pos = start;
            pos += getIdOffset(data, start);
            if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos); // skip options
            oSS = pos;
            assert oSS < limit;
            final int stringlength = unpackInt(data, oSS);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = oSS + stringlengthlength;
            // oldlen covers the length prefix plus the stored bytes. For a big string that is the
            // packed length of 8 plus 8 id bytes.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= limit;
            // Remembers the old big-string id so it can be replaced in place or deleted once the
            // new size is known.
            if (data[stringstart] == 0 && stringlength > 0) { // old string was a bigString
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (s == null) {
            // Setting null removes both the length prefix and the bytes, leaving no field in the
            // object.
            data[start + getSearchableOffset(data, start)] |= 0x80; // set 'has no value'
            if (oldlen != 0) {
                shrinkObject(data, slotIndex, oSS, oldlen);
            }
        } else {
            // oSS is still 0 only on the no-old-value path, so the position has to be computed
            // here.
            if (oSS == 0) { // compute oSS
                int pos = start;
                pos += getIdOffset(data, start);
                if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos); // skip options
                oSS = pos;
            }
            // set new string length
            int len = com.minetra.kernel.Page.encodedLength(s);
            boolean bigString = false;
            // Strings whose encoded length is over a quarter of the page are stored outside the
            // object, and only an 8-byte id is kept inline. With a 4096-byte page, anything over
            // 1024 encoded bytes goes out of line.
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The difference between the new and old field sizes, length prefix included, decides
            // whether to shrink or enlarge in place.
            if (len < oldlen) {
                shrinkObject(data, slotIndex, oSS, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slotIndex, oSS, len - oldlen)) {
                    // oSS is made relative to start because enlarge can relocate or forward the
                    // object.
                    oSS -= start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slotIndex = getSlot();
                    offset = getOffset(data, slotIndex);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                    if (limit <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long ps;
                        if (data[start] == -128) {
                            ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            ps = getForwardedOid();
                        }
                        p = getPageFromPS(ps);
                        data = p.getDataReadWrite();
                        slotIndex = getSlotFromPS(ps);
                        assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
                        offset = getOffset(data, slotIndex);
                        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                        limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                        assert limit > start;
                    }
                    oSS += start;
                }
            }
            // The length must be packed before the payload position is advanced by its encoded
            // width.
            packInt(data, oSS, stringlength);
            oSS += stringlengthlength;
            if (bigString) {
                // Repacking reuses the existing id, so the inline 8 bytes stay valid and are not
                // rewritten.
                if (wasBigString != 0) { // replace old big string
                    repackBigString(getSession(), getOwnerId(), wasBigString, s);
                } else { // create new big string
                    long stringId = packBigString(getSession(), getOwnerId(), s);
                    // The writable buffer of p is requested again after the big-string store
                    // rather than reusing data.
                    setBigStringId(p.getDataReadWrite(), oSS, stringId);
                }
            } else {
                if (wasBigString != 0) { // remove old big string
                    // Switching from a big string to an inline one frees the external string
                    // before the inline bytes are written. The writable buffer is then requested
                    // again.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite();
                }
                com.minetra.kernel.Page.writeString(data, oSS, s);
            }
        }
    }

    @Override
    protected void setStringValue(final String s) {
        checkWriteAuthority();
        writeStringValue(s);
    }

    /**
     * Same write as setStringValue but without the write-authority check.
     */
    private void writeStringUnchecked(final String s) {
        writeStringValue(s);
    }

    /**** Description string access ***************************/

    private String readDescriptionValue() {
        checkInterrupt();
        com.minetra.kernel.Page p = getPage();
        byte[] data = p.getDataReadOnly();
        int slotIndex = getSlot();
        int offset = getOffset(data, slotIndex);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
        if (limit <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                ps = getForwardedOid();
            }
            p = getPageFromPS(ps);
            data = p.getDataReadOnly();
            slotIndex = getSlotFromPS(ps);
            assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
            offset = getOffset(data, slotIndex);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
            assert limit > start;
        }
        // no description stored
        if (isLarge(data, start) || (data[start + getSearchableOffset(data, start)] & 0x40) != 0) {
            return null;
        }
        int pos = start;
        pos += getIdOffset(data, start);
        if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos); // skip options
        // The description follows the string value. The value field, length prefix plus bytes, is
        // skipped only when bit 0x80 says it exists.
        if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip string value and its length
        }
        assert pos < limit;
        final int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        final int stringEnd = pos + stringlength;
        assert pos <= limit;
        assert stringEnd <= limit;
        // Uses the same big-string marker as the string value: a zero first byte with a nonzero
        // length means an 8-byte external id.
        if (data[pos] == 0 && stringEnd > pos) { // this is a big string
            assert stringEnd - pos == 8;
            final long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return com.minetra.kernel.Page.decodeString(data, pos, stringEnd);
    }

    @Override
    public String getDescription() {
        checkReadAuthority();
        return readDescriptionValue();
    }

    private String readDescriptionUnchecked() {
        return readDescriptionValue();
    }

    private void writeDescriptionValue(final String s) {
        com.minetra.kernel.Page p = getPage();
        byte[] data = p.getDataReadWrite();
        int slotIndex = getSlot();
        int offset = getOffset(data, slotIndex);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
        if (limit <= start) {
            throw new MinetraException(104, getClass().getName()
                    + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                ps = getForwardedOid();
            }
            p = getPageFromPS(ps);
            data = p.getDataReadWrite();
            slotIndex = getSlotFromPS(ps);
            assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
            offset = getOffset(data, slotIndex);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
            assert limit > start;
        }
        int oSS = 0, oldlen = 0;
        long wasBigString = 0;
        // The layout rules match writeStringValue, with bit 0x40 standing in for 0x80 and the
        // description placed after any string value.
        if (isLarge(data, start) || (data[start + getSearchableOffset(data, start)] & 0x40) != 0) {
            // no description stored yet
            if (needsSearchableCopy()) {
                p = getPage();
                data = p.getDataReadWrite();
                slotIndex = getSlot();
                offset = getOffset(data, slotIndex);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                if (limit <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                            + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long ps;
                    if (data[start] == -128) {
                        ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        ps = getForwardedOid();
                    }
                    p = getPageFromPS(ps);
                    data = p.getDataReadWrite();
                    slotIndex = getSlotFromPS(ps);
                    assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
                    offset = getOffset(data, slotIndex);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                    assert limit > start;
                }
            }
            // Clearing 0x40 does not change where the description starts, because that position
            // depends only on bit 0x80.
            data[start + getSearchableOffset(data, start)] &= ~0x40; // set 'has description'
        } else { // read old string length
            int pos = start;
            pos += getIdOffset(data, start);
            if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos); // skip options
            if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip string value and its length
            }
            oSS = pos;
            assert oSS < limit;
            final int stringlength = unpackInt(data, oSS);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = oSS + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= limit;
            if (data[stringstart] == 0 && stringlength > 0) { // old string was a bigString
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (s == null) {
            // Setting null removes the description field entirely. The string value placed before
            // it is left untouched.
            data[start + getSearchableOffset(data, start)] |= 0x40; // set 'has no value'
            if (oldlen != 0) {
                shrinkObject(data, slotIndex, oSS, oldlen);
            }
        } else {
            if (oSS == 0) { // compute oSS
                int pos = start;
                pos += getIdOffset(data, start);
                if (!isDetached(data, start) && (data[start + getRefFlagOffset(data, start)] & 0x40) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos); // skip options
                if (!isLarge(data, start) && (data[start + getSearchableOffset(data, start)] & 0x80) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip string value and its length
                }
                oSS = pos;
            }
            // set new string length
            int len = com.minetra.kernel.Page.encodedLength(s);
            boolean bigString = false;
            // The big-string threshold is shared with the string value: over a quarter page of
            // encoded bytes goes out of line under an 8-byte id.
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slotIndex, oSS, oldlen - len);
            } else if (len > oldlen) {
                // Relocation handling is the same as for the string value. The position is saved
                // relative to start and rebased after the slot is resolved again.
                if (enlarge(data, slotIndex, oSS, len - oldlen)) {
                    oSS -= start;
                    p = getPage();
                    data = p.getDataReadWrite();
                    slotIndex = getSlot();
                    offset = getOffset(data, slotIndex);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                    if (limit <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long ps;
                        if (data[start] == -128) {
                            ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
                            ps = getForwardedOid();
                        }
                        p = getPageFromPS(ps);
                        data = p.getDataReadWrite();
                        slotIndex = getSlotFromPS(ps);
                        assert slotIndex < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slotIndex;
                        offset = getOffset(data, slotIndex);
                        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                        limit = com.minetra.kernel.Page.readUnsignedShort(data, offset -= 2);
                        assert limit > start;
                    }
                    oSS += start;
                }
            }
            packInt(data, oSS, stringlength);
            oSS += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) { // replace old big string
                    repackBigString(getSession(), getOwnerId(), wasBigString, s);
                } else { // create new big string
                    long stringId = packBigString(getSession(), getOwnerId(), s);
                    setBigStringId(p.getDataReadWrite(), oSS, stringId);
                }
            } else {
                if (wasBigString != 0) { // remove old big string
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = p.getDataReadWrite();
                }
                com.minetra.kernel.Page.writeString(data, oSS, s);
            }
        }
    }

    @Override
    public void setDescription(final String s) {
        checkWriteAuthority();
        writeDescriptionValue(s);
    }

    private void writeDescriptionUnchecked(final String s) {
        writeDescriptionValue(s);
    }

    /*** Serialization interface *****************************************************************/

    private class FinishSerialize extends com.minetra.core.PageSlotBase {
        FinishSerialize(final com.minetra.kernel.Page page, final int start, final int end, final int fs, final com.minetra.core.SerialFrame next) {
            super(page, start, end, fs, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(final com.minetra.core.DataStreamWriter s, com.minetra.core.SerialFrame st) throws IOException {
            // access the slot page; the data itself is not needed here
            slotPage.getDataReadOnly();
            // Post-processing is written before the owner fields, and the reading side consumes
            // them in the same order.
            serializePostProcess(s);
            serializeOwnerFields(s);
            return st;
        }
    }

    /*** Deserialization interface ***************************************************************/

    private class DeserializeBlockFrame extends com.minetra.core.DeserializeStep {
        private final Server2 entry;
        private final byte[] flags;
        private final int[] bytePos;

        DeserializeBlockFrame(final Server2 entry, byte[] flags, int[] bytePos, final com.minetra.core.DeserializeStep next) {
            super(next);
            this.entry = entry;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(final com.minetra.core.Deserializer d, com.minetra.core.DeserializeStep st) throws IOException {
            // The owner reference is restored before post-processing so the steps below can rely
            // on it.
            if (entry != null)
                setOwnerRefInternal(entry);
            deserializePostProcess(d);
            deserializeOwnerFields(d);
            // The owner is popped only after its fields are read, so they are read while this node
            // is still the current owner.
            d.popOwner();
            return st;
        }
    }

    private class ChildRefDeserializeFrame extends com.minetra.core.DeserializeStep {
        private final VersionNode childRef;
        private final byte[] flags;
        private final int[] bytePos;

        ChildRefDeserializeFrame(final VersionNode entry, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep next) {
            super(next);
            this.childRef = entry;
            this.flags = flags;
            this.bytePos = bytePos;

        }

        @Override
        protected com.minetra.core.DeserializeStep execute(final com.minetra.core.Deserializer d, com.minetra.core.DeserializeStep st) throws IOException {
            // The child reference is stored before the head that follows it is read.
            if (childRef != null)
                storeChildRefDirect(childRef);
            // When flag bit 4 at bytePos[1] is clear, a version byte follows in the stream. -128
            // means there is no previous version.
            if ((flags[bytePos[1]] & 4) == 0) {
                int version = d.readByte();
                if (version == -128) {
                    st = new DeserializeHead(null, flags, bytePos, st);
                } else {
                    final Server2 prev = Server2.create(null, 0, version);
                    st = new DeserializeHead(prev, flags, bytePos, st);
                    // Pushed after the head, so the previous version's object is read first and
                    // the head step runs next.
                    st = new com.minetra.core.ObjectDeserializeStep(prev, st);
                }
            } else {
                st = new DeserializeHead(null, flags, bytePos, st);
            }
            return st;
        }
    }

}
