package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * Reads and writes three fields of a document record held in a page slot. After three header bytes
 * and a run of fixed and optional packed fields come, in order, the encoding string, the
 * configuration settings int and the schema location string. A set 0x80 bit in header byte 1 means
 * no encoding, and a set 0x10 bit means no schema location. The settings int is always stored.
 * Every accessor skips the same leading fields, so a layout change must be repeated in each of
 * them.
 */
abstract class DomDocumentStore extends DomLibraryChild {

    private void setEncodingPrivate(String value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An empty or inverted byte range means the slot holds no record. Error 104 names the
        // class, page and slot.
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        // A header byte of -128 or -127 marks a forwarder. -128 stores a packed difference
        // relative to this object's page-and-slot, and -127 uses the forwarded oid. All further
        // reads and writes go to the target record.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0;
        if ((data[start + 1] & 0x80) != 0) {
            // The encoding is marked present before its bytes exist. If value is null the flag is
            // set again below, and because oldlen stays 0 nothing is shrunk.
            data[start + 1] &= ~0x80;
        }
        else {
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
            if ((data[start + 2] & 0x20) == 0)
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
            // oldlen spans the prefix and the payload, so shrinking by oldlen removes the whole
            // field.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A zero first byte with a nonzero length marks these 8 bytes as a big-string id
            // rather than inline text. The id is kept so the out-of-line string can be rewritten
            // or deleted below.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }

        }
        if (value == null) {
            // set noValue flag
            data[start + 1] |= 0x80;
            // The old value and its prefix are released only if the field was stored before.
            if (oldlen != 0)
                // remove prior encoding by deallocating prior value
                shrinkObject(data, slot, valueOffset, oldlen);
        }
        else {
            // A valueOffset of 0 means the field was absent, since a real offset is always at
            // least start + 3. The position is computed here, and enlarge inserts the new bytes at
            // it.
            if (valueOffset == 0) {
                // compute offset to string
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
                if ((data[start + 2] & 0x20) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                valueOffset = pos;
            }
            int len = Page.packedLength(value);
            boolean bigString = false;
            // A value whose packed length exceeds an eighth of the page size is stored out of
            // line, and the record keeps only an 8-byte big-string id. For example, with a page
            // size of 8192 the limit is 1024 bytes.
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Both len and oldlen count the length prefix plus the payload. For example, replacing
            // a 20-byte inline value with a 12-byte one releases 8 bytes, plus any difference in
            // prefix size, at valueOffset. The new prefix and value are then written from
            // valueOffset.
            if (len < oldlen) {
                // still fits in prior space; release diff
                shrinkObject(data, slot, valueOffset, oldlen - len);
            }
            else if (len > oldlen) {
                // try to enlarge existing room
                if (enlarge(data, slot, valueOffset, len - oldlen)) {
                    // Save this stuff over the enlarge action, may
                    // have lead to a new allocation whereby all
                    // pointers are reset to their original values.
                    int relative = valueOffset - start;
                    // When enlarge returns true the record may have moved, so page, slot, start
                    // and end are read again from the home slot, following any forwarder again.
                    // valueOffset is rebuilt from its distance to start, which the move does not
                    // change. When enlarge returns false the earlier values still hold.
                    page = getPage();
                    data = page.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot()
                                + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        page = getPageFromPS(refps);
                        data = page.getDataReadWrite();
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
            // Writes the length prefix. For a big string it is 8, and the id follows.
            packInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                // Both the old and the new value are big. The same id is kept and only its content
                // is rewritten, so the in-record length 8 and id stay as they are.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(page.getDataReadWrite(), valueOffset, stringId);
                }
            }
            else {
                // out with the old (big string)
                if (wasBigString != 0) {
                    // oldlen already counted the 8-byte id, so the room above was resized to the
                    // inline length before the old string is dropped.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = page.getDataReadWrite(); // In case deleteBigString
                    // gave us a new page...
                }
                Page.packString(data, valueOffset, value);
            }
        }
    }

    /**
     * Checks write authority, then writes. setEncodingUnprotected performs the same write without
     * the check.
     */
    public void setEncoding(String value) {
        checkWriteAuthority();
        setEncodingPrivate(value);
    }

    private void setEncodingUnprotected(String value) {
        setEncodingPrivate(value);
    }

    private int getConfigurationSettingsPrivate() {
        // Reads only, so the read-only page buffer is enough. The setters take the read-write
        // buffer instead.
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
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
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x20) == 0)
            pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // skip the encoding string when present
        if ((data[start + 1] & 0x80) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        assert pos < end;
        return unpackInt(data, pos);
    }

    /**
     * Checks read authority. getConfigurationSettingsUnprotected reads without it.
     */
    public int getConfigurationSettings() {
        checkReadAuthority();
        return getConfigurationSettingsPrivate();
    }

    private int getConfigurationSettingsUnprotected() {
        return getConfigurationSettingsPrivate();
    }

    private void setConfigurationSettingsPrivate(int value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;

        // compute offset to settings int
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
        if ((data[start + 2] & 0x20) == 0)
            pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        valueOffset = pos;

        assert valueOffset < end;
        // The stored packed int is resized to packedIntLen(value) before packInt overwrites it.
        // This keeps the schema location that follows intact.
        oldlen = packedIntLen(data, valueOffset);

        int len = packedIntLen(value);
        if (len < oldlen) {
            // still fits in prior space; release diff
            shrinkObject(data, slot, valueOffset, oldlen - len);
        }
        else if (len > oldlen) {
            // try to enlarge existing room
            if (enlarge(data, slot, valueOffset, len - oldlen)) {
                // Save this stuff over the enlarge action, may
                // have lead to a new allocation whereby all
                // pointers are reset to their original values.
                int relative = valueOffset - start;
                // Same re-read after relocation as in setEncodingPrivate.
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                            + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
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
        packInt(data, valueOffset, value);
    }

    /**
     * Set the configuration settings.
     * 
     * @see #getConfigurationSettings()
     */
    protected void setConfigurationSettings(int value) {
        checkWriteAuthority();
        setConfigurationSettingsPrivate(value);
    }

    private void setConfigurationSettingsUnprotected(int value) {
        setConfigurationSettingsPrivate(value);
    }

    private String getSchemaLocationInternalPrivate() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // A set 0x10 bit means no schema location. The check is made only after forwarding,
        // because the flags live in the target record.
        if ((data[start + 1] & 0x10) != 0)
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
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x40) == 0)
            pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x20) == 0)
            pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0)
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        // Skips the configuration settings int, which always precedes the schema location.
        pos += packedIntLen(data, pos);
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // Same big-string marker as when writing: a zero first byte with nonzero length means an
        // 8-byte id.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return Page.unpackString(data, pos, stringend);
    }

    protected String getSchemaLocationInternal() {
        checkReadAuthority();
        return getSchemaLocationInternalPrivate();
    }

    private String getSchemaLocationInternalUnprotected() {
        return getSchemaLocationInternalPrivate();
    }

    private void setSchemaLocationInternalPrivate(String value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0;
        // Same present-flag handling as for the encoding, using bit 0x10. The encoding and the
        // settings int before it are left untouched.
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        }
        else {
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
            if ((data[start + 2] & 0x20) == 0)
                pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0)
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            // Skips the settings int, so valueOffset points at the schema location's length
            // prefix.
            pos += packedIntLen(data, pos);
            valueOffset = pos;
            assert valueOffset < end;
            int stringlength = unpackInt(data, valueOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // set noValue flag
            data[start + 1] |= 0x10;
            if (oldlen != 0)
                // remove prior schema location by deallocating prior value
                shrinkObject(data, slot, valueOffset, oldlen);
        }
        else {
            if (valueOffset == 0) {
                // compute offset to string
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
                if ((data[start + 2] & 0x20) == 0)
                    pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0)
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);
                valueOffset = pos;
            }
            int len = Page.packedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                // still fits in prior space; release diff
                shrinkObject(data, slot, valueOffset, oldlen - len);
            }
            else if (len > oldlen) {
                // try to enlarge existing room
                if (enlarge(data, slot, valueOffset, len - oldlen)) {
                    // Save this stuff over the enlarge action, may
                    // have lead to a new allocation whereby all
                    // pointers are reset to their original values.
                    int relative = valueOffset - start;
                    page = getPage();
                    data = page.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot()
                                + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        page = getPageFromPS(refps);
                        data = page.getDataReadWrite();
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
            packInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                }
                else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(page.getDataReadWrite(), valueOffset, stringId);
                }
            }
            else {
                // out with the old (big string)
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = page.getDataReadWrite(); // In case deleteBigString
                    // gave us a new page...
                }
                Page.packString(data, valueOffset, value);
            }
        }
    }

    protected void setSchemaLocationInternal(String value) {
        checkWriteAuthority();
        setSchemaLocationInternalPrivate(value);
    }

    private void setSchemaLocationInternalUnprotected(String value) {
        setSchemaLocationInternalPrivate(value);
    }
}
