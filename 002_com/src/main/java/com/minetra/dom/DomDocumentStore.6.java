package com.minetra.dom;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.versioning.Version;

/**
 * Reads and writes document fields packed into a slotted page record. Every accessor follows a
 * forward reference if the record was moved and walks the same field layout.
 */
abstract class DomDocumentStore extends DomLibraryChild {

    /**
     * This is the implementation of {@link #getSchemaIdInternal}.
     */
    private String getSchemaIdInternalPrivate() {
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);

        int start, end;
        start = Page.readUnsignedShort(data, offset);
        // The slot table holds the record start at offset and the end two bytes before it.
        end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end does not lie after its start is reported with error 104, naming the
        // class, page id and slot.
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" +
                                     getPageid() + ", " + getSlot() + ")");

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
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

        // Bit 8 set in the first flag byte means no schema id is stored at all.
        if ((data[start + 1] & 8) != 0)
            return null;

        // skip the fields stored before the schema id
        int o;
        // This skip sequence encodes the record layout and must stay identical in every accessor
        // of this class. Fields come in this order: a 3-byte header, then the packed fields. A
        // clear bit in the flag bytes at start + 1 and start + 2 means that optional field is
        // present. The length-prefixed fields are skipped by prefix width plus content length.
        o = start;
        o += 3;

        o += packedLongLen(data, o);

        o += packedIntLen(data, o);
        if ((data[start + 1] & 0x40) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        if ((data[start + 1] & 0x20) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 2] & 0x40) == 0)
            o += packedLongLen(data, o);

        if ((data[start + 2] & 0x20) == 0)
            o += packedLongLen(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 1] & 0x80) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);
        o += packedIntLen(data, o);

        if ((data[start + 1] & 0x10) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        assert o < end;

        // The string is stored as a packed length followed by that many bytes. The length does not
        // include its own prefix.
        int stringlength = unpackInt(data, o);
        o += packedIntLen(stringlength);
        int stringend = o + stringlength;
        assert o <= end;

        assert stringend <= end;

        // a leading zero byte marks a string kept in the big string store
        if (data[o] == 0 && stringend > o) {
            assert stringend - o == 8;
            long stringId = getBigStringId(data, o);
            return unpackBigString(getSession(), stringId);
        }
        else {
            String s = Page.unpackString(data, o, stringend);

            return s;
        }
    }

    /**
     * Gets the schema id of this document,
     * or returns <code>null</code> if document has no schema.
     *
     */
    protected String getSchemaIdInternal() {
        // Checks read authority and then reads the field.
        this.checkReadAuthority();
        return this.getSchemaIdInternalPrivate();
    }

    /**
     * Same as getSchemaIdInternal, without the read authority check.
     */
    private String getSchemaIdInternalUnprotected() {
        return this.getSchemaIdInternalPrivate();
    }

    /**
     * This is the actual implementation of
     * {@link #setSchemaIdInternal}.
     */
    private void setSchemaIdInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);

        int start, end;
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" +
                                     getPageid() + ", " + getSlot() + ")");

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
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

        int o;

        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((data[start + 1] & 8) != 0) {

            // The absent flag is cleared first. If value is null, it is set again further down.
            // Otherwise fo stays 0, oldlen stays 0, and the new field bytes are inserted at the
            // walked position.
            data[start + 1] &= ~8;
        } else {
            // skip the fields stored before the schema id
            o = start;
            o += 3;

            o += packedLongLen(data, o);

            o += packedIntLen(data, o);
            if ((data[start + 1] & 0x40) == 0)
                o += packedIntLen(data, o) + unpackInt(data, o);

            if ((data[start + 1] & 0x20) == 0)
                o += packedIntLen(data, o) + unpackInt(data, o);

            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);

            if ((data[start + 2] & 0x40) == 0)
                o += packedLongLen(data, o);

            if ((data[start + 2] & 0x20) == 0)
                o += packedLongLen(data, o);

            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);
            o += packedLongLen(data, o);

            if ((data[start + 1] & 0x80) == 0)
                o += packedIntLen(data, o) + unpackInt(data, o);

            o += packedIntLen(data, o);

            if ((data[start + 1] & 0x10) == 0)
                o += packedIntLen(data, o) + unpackInt(data, o);

            fo = o;
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen spans the length prefix plus the content. This is the whole span that
            // shrinkObject or enlarge adjusts. It stays 0 when no schema id was stored.
            oldlen = stringlengthlength + stringlength;

            assert stringlength >= 0;

            assert stringstart <= end;

            // A zero first byte with a nonzero length is the big string marker. The id is
            // remembered so the old big string can be replaced or deleted later.
            if (data[stringstart] == 0 &&
                stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // Marking the field absent is not enough. The stored bytes (prefix plus content) are
            // also removed so the later fields move up.
            data[start + 1] |= 8;

            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        }
        else {
            // fo is still 0 when no schema id was stored, so the insertion point is found by
            // walking the fields again.
            if (fo == 0) {
                // skip the fields stored before the schema id
                o = start;
                o += 3;

                o += packedLongLen(data, o);

                o += packedIntLen(data, o);
                if ((data[start + 1] & 0x40) == 0)
                    o += packedIntLen(data, o) + unpackInt(data, o);

                if ((data[start + 1] & 0x20) == 0)
                    o += packedIntLen(data, o) + unpackInt(data, o);

                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);

                if ((data[start + 2] & 0x40) == 0)
                    o += packedLongLen(data, o);

                if ((data[start + 2] & 0x20) == 0)
                    o += packedLongLen(data, o);

                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);
                o += packedLongLen(data, o);

                if ((data[start + 1] & 0x80) == 0)
                    o += packedIntLen(data, o) + unpackInt(data, o);

                o += packedIntLen(data, o);

                if ((data[start + 1] & 0x10) == 0)
                    o += packedIntLen(data, o) + unpackInt(data, o);

                fo = o;
            }

            int len = Page.packedLength(value);
            boolean bigString = false;
            // long strings go to the big string store; only their id is kept here
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }

            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;

            // The field is resized in place before writing. If the old field took 12 bytes and the
            // new one needs 7, shrinkObject removes 5 bytes at fo.
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen) {
                // enlarge returns true when it had to move the object. data, slot and start are
                // then stale, so the record is located again, including any new forward reference.
                // fo is rebuilt from its distance to start, which the move does not change.
                if (enlarge(data, slot, fo, len - oldlen)) {
                    // the object was relocated: look it up again
                    int relative = fo - start;

                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104,
                                                 getClass().getName() + "(" +
                                                 getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        }
                        else {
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
            }

            // The length prefix goes first. Its width was already added to len, so the content
            // starts right after it.
            packInt(data, fo, stringlength);

            fo += stringlengthlength;
            if (bigString) {
                // Both the old and the new value are big strings. The field keeps the same 8-byte
                // length and the id already stored at fo, which is not rewritten. This relies on
                // repackBigString keeping the same id.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(),
                                    wasBigString, value);
                }
                else {
                    // set string id as string
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The writable buffer is taken from slotpage again after packBigString instead
                    // of reusing data.
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else {
                // The record is switching from a big string to an inline string, so the old big
                // string is deleted. The writable buffer is then taken again before packing.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.packString(data, fo, value);
            }
        }
    }

    /**
     * Sets the schema id of this document.
     *
     */
    protected void setSchemaIdInternal(String value) {
        // Checks write authority and then rewrites the field.
        this.checkWriteAuthority();
        this.setSchemaIdInternalPrivate(value);
    }

    /**
     * Same as setSchemaIdInternal, without the write authority check.
     */
    private void setSchemaIdInternalUnprotected(String value) {
        this.setSchemaIdInternalPrivate(value);
    }

    /**
     * This is the implementation of {@link #getVersionInternal}.
     */
    private Version getVersionInternalPrivate()
    {
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);

        int start, end;
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" +
                                     getPageid() + ", " + getSlot() + ")");

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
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


        // skip the fields stored before the version
        int o;
        o = start;
        o += 3;

        o += packedLongLen(data, o);

        o += packedIntLen(data, o);
        if ((data[start + 1] & 0x40) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        if ((data[start + 1] & 0x20) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 2] & 0x40) == 0)
            o += packedLongLen(data, o);

        if ((data[start + 2] & 0x20) == 0)
            o += packedLongLen(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 1] & 0x80) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedIntLen(data, o);

        if ((data[start + 1] & 0x10) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        // schema id
        if ((data[start + 1] & 8) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        // The version diff follows. It is always present, with 0 meaning no version.
        assert o < end;

        long encodedDiff = unpackLong(data, o);

        // An encoded diff of 0 means the document is not versioned.
        if (encodedDiff == 0)
            return null;

        long diff = getRelDiff(encodedDiff);
        // The version is stored as an offset from this object's own page and slot, not as an
        // absolute id.
        long id = getPageAndSlot() + diff;

        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return Version.newVersion(idpage, idslot);
    }

    /**
     * Returns the version of this object if this object is versioned, or
     * <code>null</code> if it isn't.
     *
     */
    @Override
    public Version getVersionInternal() {
        this.checkReadAuthority();
        return this.getVersionInternalPrivate();
    }

    /**
     * Same as getVersionInternal, without the read authority check.
     */
    private Version getVersionInternalUnprotected() {
        return this.getVersionInternalPrivate();
    }

    /**
     * This is the actual implementation of {@link #setVersionInternal}.
     */
    private void setVersionInternalPrivate(Version value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);

        int start, end;
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" +
                                     getPageid() + ", " + getSlot() + ")");

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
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

        int o;

        int oldlen = 0;
        int fo = 0;

        // skip the fields stored before the version
        o = start;
        o += 3;

        o += packedLongLen(data, o);

        o += packedIntLen(data, o);
        if ((data[start + 1] & 0x40) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        if ((data[start + 1] & 0x20) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 2] & 0x40) == 0)
            o += packedLongLen(data, o);

        if ((data[start + 2] & 0x20) == 0)
            o += packedLongLen(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 1] & 0x80) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedIntLen(data, o);

        if ((data[start + 1] & 0x10) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        // schema id
        if ((data[start + 1] & 8) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        fo = o;
        assert fo < end;
        // oldlen is the current width of the packed diff. The width depends on the value, so the
        // field is resized to the new width before packLong writes into it.
        oldlen = packedLongLen(data, fo);

        long encodedDiff;
        if (value == null) {
            encodedDiff = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A stored diff of 0 is read back as "no version", so a document can never be its own
            // version.
            assert diff != 0 : diff;

            // getAbsDiff is the inverse of the getRelDiff used when reading. Both sides must use
            // the matching pair.
            encodedDiff = getAbsDiff(diff);
        }

        int len = packedLongLen(encodedDiff);

        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen) {
            if (enlarge(data, slot, fo, len - oldlen)) {
                // the object was relocated: look it up again
                int relative = fo - start;

                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);

                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104,
                                             getClass().getName() + "(" +
                                             getPageid() + ", " + getSlot() + ")");

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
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
        }

        packLong(data, fo, encodedDiff);
    }

    /**
     * Sets the version id of this document.
     *
     */
    @Override
    protected void setVersionInternal(Version value) {
        this.checkWriteAuthority();
        this.setVersionInternalPrivate(value);
    }

    /**
     * Sets the version id of this document without checking write authority.
     *
     */
    @Override
    public void setVersionInternalUnprotected(Version value) {
        this.setVersionInternalPrivate(value);
    }

    /**
     * This is the implementation of {@link #getInputEncodingInternal}.
     */
    private String getInputEncodingInternalPrivate() {
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);

        int start, end;
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104,
                                     getClass().getName() + "(" +
                                     getPageid() + ", " + getSlot() + ")");

        // the object has been moved: follow the forward reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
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

        // Bit 0x80 set in the second flag byte means no input encoding is stored.
        if ((data[start + 2] & 0x80) != 0)
            return null;

        // skip the fields stored before the input encoding
        int o;
        o = start;
        o += 3;

        o += packedLongLen(data, o);

        o += packedIntLen(data, o);
        if ((data[start + 1] & 0x40) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        if ((data[start + 1] & 0x20) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 2] & 0x40) == 0)
            o += packedLongLen(data, o);

        if ((data[start + 2] & 0x20) == 0)
            o += packedLongLen(data, o);

        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);
        o += packedLongLen(data, o);

        if ((data[start + 1] & 0x80) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        o += packedIntLen(data, o);

        if ((data[start + 1] & 0x10) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        // schema id
        if ((data[start + 1] & 8) == 0)
            o += packedIntLen(data, o) + unpackInt(data, o);

        // version
        o += packedLongLen(data, o);

        // The input encoding is the last field read here, stored as a packed length plus its
        // bytes.
        assert o < end;

        int stringlength = unpackInt(data, o);
        o += packedIntLen(stringlength);
        int stringend = o + stringlength;
        assert o <= end;

        assert stringend <= end;

        // a leading zero byte marks a string kept in the big string store
        if (data[o] == 0 && stringend > o) {
            assert stringend - o == 8;
            long stringId = getBigStringId(data, o);

            return unpackBigString(getSession(), stringId);
        }
        else {
            return Page.unpackString(data, o, stringend);

        }
    }

    /**
     * Gets the input encoding of this document.
     */
    protected String getInputEncodingInternal() {
        this.checkReadAuthority();
        return this.getInputEncodingInternalPrivate();
    }

    /**
     * Gets the input encoding of this document without checking read authority.
     */
    private String getInputEncodingInternalUnprotected() {
        return this.getInputEncodingInternalPrivate();
    }
}
