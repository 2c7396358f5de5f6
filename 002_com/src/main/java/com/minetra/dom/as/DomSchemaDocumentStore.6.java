package com.minetra.dom.as;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.versioning.Version;

/**
 * A document record sits in one page slot as three header bytes followed by packed fields in a
 * fixed order. Flag bits in bytes begPos + 1 and begPos + 2 mark fields that are null and take no
 * bytes. Every method here walks the same field sequence, so a layout change must be made in all
 * of them at once.
 */
abstract class DomSchemaDocumentStore extends DomDocument {

    /**
     * Set schema location.
     *
     * @param sl
     *            The schema location or null to clear it
     */
    private void setSchemaLocationInternalPrivate(String sl) {
        Page pg = getPage();
        byte[] data = pg.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int begPos = Page.readUnsignedShort(data, offset);
        int endPos = Page.readUnsignedShort(data, offset - 2);

        // A slot whose end is not past its start holds no record. The error reports class, page id
        // and slot.
        if (endPos <= begPos) { // invalid slot
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        // Only the byte values -127 and -128 pass this test. For -128 the real record's
        // page-and-slot is a relative distance packed after the marker; otherwise it comes from
        // getForwardedOid. All later offsets refer to that real record.
        if (data[begPos] <= -127) { // forwarded or start of pageset oid
            long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                    : getForwardedOid();

            pg = getPageFromPS(ps);
            data = pg.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            begPos = Page.readUnsignedShort(data, offset);
            endPos = Page.readUnsignedShort(data, offset - 2);
            assert endPos > begPos;
        }

        // oldLen is the total length of the stored value including its length prefix, and stays 0
        // when the field was null.
        int oldLen = 0;
        int pos = 0;
        long oldBigStringId = 0L;

        // Clearing the flag leaves pos and oldLen at 0. That makes the null branch a no-op and
        // tells the value branch to locate the field at 104. The test at 104 works only because a
        // real field position is always past begPos + 3.
        if ((data[begPos + 1] & (1 << 2)) != 0) { // field was set to null
            data[begPos + 1] &= ~(1 << 2); // reset this flag
        } else { // field was set
            pos = begPos;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
                pos += packedLongLen(data, pos);
            }
            if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
                pos += packedLongLen(data, pos);
            }

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            // This unconditional packed int sits just before schemaLocation and is always present.
            pos += packedIntLen(data, pos);

            // The schemaLocation value starts right after the int skipped above. The record must
            // still have bytes past this point.
            assert pos < endPos;

            int strLen = unpackInt(data, pos);
            int lenLen = packedIntLen(strLen);
            int pos2 = pos + lenLen;
            oldLen = lenLen + strLen;
            assert strLen >= 0;
            assert pos2 <= endPos;

            // A non-empty value whose first byte is 0 is read as an out-of-page big string id. The
            // assert holds it to exactly 8 bytes, and the id is kept so the stored string can be
            // reused or deleted below.
            if (data[pos2] == 0 && strLen > 0) { // BigString
                assert strLen == 8 : strLen;
                oldBigStringId = getBigStringId(data, pos2);
            }
        }
        // The flag is set and then the old bytes are cut out entirely, so a null value takes no
        // space and readers skip it by the flag alone.
        if (sl == null) { // set this field to null
            data[begPos + 1] |= (1 << 2);

            if (oldLen != 0) { // delete old value
                shrinkObject(data, slot, pos, oldLen);
            }
        } else {
            if (pos == 0) { // find pos of value
                pos = begPos;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);

                if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
                    pos += packedLongLen(data, pos);
                }
                if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
                    pos += packedLongLen(data, pos);
                }

                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);

                if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedIntLen(data, pos);
            }
            // The value is measured in packed form, not in characters.
            int newLen = Page.packedLength(sl);
            boolean bigString = false;

            // Values whose packed form exceeds a tenth of the page are stored outside the page,
            // leaving only an 8-byte id here. With a 4096-byte page the limit is 409, so a
            // 500-byte packed string is kept as 8 bytes plus its length prefix.
            if (newLen > getPageSize() / 10) { // store as "big"String
                bigString = true;
                newLen = 8;
            }
            // strLen is the value length written as the prefix; newLen then adds the prefix's own
            // size. If the prefix takes one byte, a 20-byte string needs 21 bytes.
            int strLen = newLen;
            int packedIntLen = packedIntLen(newLen);
            newLen += packedIntLen;

            // The record is resized at pos by the difference, shifting every later field. This is
            // why the schemaId and version lookups must skip this field by its stored length.
            if (newLen < oldLen) {
                shrinkObject(data, slot, pos, oldLen - newLen);
            } else if (newLen > oldLen) {
                // A true result means the record was relocated, so page, slot and begPos are
                // reloaded, including any forward. The field keeps its distance from the record
                // start, so pos is rebuilt from diff, which must be taken before the reload.
                if (enlarge(data, slot, pos, newLen - oldLen)) {
                    int diff = pos - begPos;

                    pg = getPage(); // may have changed because of the enlarge
                    data = pg.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    begPos = Page.readUnsignedShort(data, offset);
                    endPos = Page.readUnsignedShort(data, offset - 2);

                    if (endPos <= begPos) { // invalid slot
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    }
                    if (data[begPos] <= -127) { // forwarded or start of pageset oid
                        long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                                : getForwardedOid();

                        pg = getPageFromPS(ps);
                        data = pg.getDataReadWrite();
                        slot = getSlotFromPS(ps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        begPos = Page.readUnsignedShort(data, offset);
                        endPos = Page.readUnsignedShort(data, offset - 2);
                        assert endPos > begPos;
                    }
                    // The field's offset within the record is unchanged by the move.
                    pos = begPos + diff;
                }
            }
            // Store length first.
            packInt(data, pos, strLen);
            pos += packedIntLen;
            if (bigString) {
                // With no resize, an old big string keeps its 8-byte id in place, so only the
                // external string is rewritten and the id bytes stay as they are.
                if (oldBigStringId != 0L) {
                    repackBigString(getSession(), getOwnerId(), oldBigStringId, sl);
                } else {
                    long id = packBigString(getSession(), getOwnerId(), sl);

                    // The page array is fetched again after packBigString and is not taken from
                    // the local data, so the id lands in the current buffer.
                    setBigStringId(pg.getDataReadWrite(), pos, id);
                }
            } else {
                if (oldBigStringId != 0L) {
                    deleteBigString(getSession(), getOwnerId(), oldBigStringId);
                    // After the old external string is deleted, the page array is refetched before
                    // the inline value is written.
                    data = pg.getDataReadWrite();
                }
                Page.packString(data, pos, sl);
            }
        }
    }

    /**
     * Write authority is checked here. The Unprotected variant calls the same code without the
     * check.
     */
    @Override
    protected void setSchemaLocationInternal(String sl) {
        checkWriteAuthority();
        setSchemaLocationInternalPrivate(sl);
    }

    /**
     * Set schemaLocation without checking write authority.
     *
     * @param sl
     *            The new schemaLocation
     */
    private void setSchemaLocationInternalUnprotected(String sl) {
        // Skips checkWriteAuthority and is otherwise identical to setSchemaLocationInternal.
        setSchemaLocationInternalPrivate(sl);
    }

    /**
     * Get schema id.
     *
     * @return The schema id, or null if it is not set
     */
    private String getSchemaIdInternalPrivate() {
        // The read paths check for interruption before touching the page; the setters do not.
        checkInterrupt();

        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int begPos = Page.readUnsignedShort(data, offset);
        int endPos = Page.readUnsignedShort(data, offset - 2);

        if (endPos <= begPos) { // invalid slot
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[begPos] <= -127) { // forwarded or start of pageset oid
            long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                    : getForwardedOid();

            pg = getPageFromPS(ps);
            data = pg.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            begPos = Page.readUnsignedShort(data, offset);
            endPos = Page.readUnsignedShort(data, offset - 2);
            assert endPos > begPos;
        }

        // Bit 1 of the second header byte is the schemaId null flag. When it is set, no schemaId
        // bytes are stored.
        if ((data[begPos + 1] & (1 << 1)) != 0) { // field was set to null
            return null;
        }
        int pos = begPos;

        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }
        if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        pos += packedIntLen(data, pos);

        // Skips schemaLocation, which sits between the int at 288 and schemaId. Bit 2 is its null
        // flag.
        if ((data[begPos + 1] & (1 << 2)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        assert pos < endPos;

        int oldLen = unpackInt(data, pos);
        int lenLen = packedIntLen(oldLen);

        pos += lenLen;
        // pos2 is the exclusive end of the stored value, and it may not run past the record end.
        int pos2 = pos + oldLen;
        assert pos <= endPos;
        assert pos2 <= endPos;

        // Same big string test as the setters: a non-empty value starting with byte 0 is an 8-byte
        // id.
        if (data[pos] == 0 && pos2 > pos) { // is stored as a 64bit number
            assert pos2 - pos == 8;

            long oldBigStringId = getBigStringId(data, pos);
            // get schemaId from outside of this page, using the bigString id
            return unpackBigString(getSession(), oldBigStringId);
        }
        // get schemaId from inside this page
        return Page.unpackString(data, pos, pos2);
    }

    /**
     * Read authority is checked before the shared read path.
     */
    @Override
    protected String getSchemaIdInternal() {
        checkReadAuthority();
        return getSchemaIdInternalPrivate();
    }

    /**
     * Get schemaId without checking read authority.
     *
     * @return The schemaId
     */
    private String getSchemaIdInternalUnprotected() {
        // Skips checkReadAuthority and is otherwise identical to getSchemaIdInternal.
        return getSchemaIdInternalPrivate();
    }

    // -------------------------------------------------------------------------
    // schemaId
    // -------------------------------------------------------------------------

    /**
     * Set schema id.
     *
     * @param sid
     *            The schema id, or null to clear it
     */
    private void setSchemaIdInternalPrivate(String sid) {
        Page pg = getPage();
        byte[] data = pg.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int begPos = Page.readUnsignedShort(data, offset);
        int endPos = Page.readUnsignedShort(data, offset - 2);

        if (endPos <= begPos) { // invalid slot
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[begPos] <= -127) { // forwarded or start of pageset oid
            long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                    : getForwardedOid();

            pg = getPageFromPS(ps);
            data = pg.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            begPos = Page.readUnsignedShort(data, offset);
            endPos = Page.readUnsignedShort(data, offset - 2);
            assert endPos > begPos;
        }

        int oldLen = 0;
        int pos = 0;
        long oldBigStringId = 0L;

        // Bit 1 is the schemaId null flag. Clearing it here follows the same sentinel rule as in
        // the schemaLocation setter, with pos and oldLen left at 0.
        if ((data[begPos + 1] & (1 << 1)) != 0) { // field was set to null
            data[begPos + 1] &= ~(1 << 1); // reset this flag
        } else { // field was set
            pos = begPos;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);

            if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
                pos += packedLongLen(data, pos);
            }
            if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
                pos += packedLongLen(data, pos);
            }

            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);

            if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedIntLen(data, pos);
            // schemaLocation lies before schemaId and is skipped by its length prefix unless its
            // flag bit 2 is set.
            if ((data[begPos + 1] & (1 << 2)) == 0) { // not null
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }

            assert pos < endPos;

            int strLen = unpackInt(data, pos);
            int lenLen = packedIntLen(strLen);
            int pos2 = pos + lenLen;

            oldLen = lenLen + strLen;
            assert strLen >= 0;
            assert pos2 <= endPos;

            if (data[pos2] == 0 && strLen > 0) { // BigString
                assert strLen == 8 : strLen;

                oldBigStringId = getBigStringId(data, pos2);
            }
        }
        if (sid == null) { // set this field to null
            // As for schemaLocation, the flag is set and the old bytes are removed, so a null
            // schemaId occupies nothing.
            data[begPos + 1] |= (1 << 1);

            if (oldLen != 0) { // delete old value
                shrinkObject(data, slot, pos, oldLen);
            }
        } else {
            if (pos == 0) { // find pos of value
                pos = begPos;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);

                if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);

                if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
                    pos += packedLongLen(data, pos);
                }
                if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
                    pos += packedLongLen(data, pos);
                }

                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);

                if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }

                pos += packedIntLen(data, pos);

                if ((data[begPos + 1] & (1 << 2)) == 0) { // not null
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
            }

            int newLen = Page.packedLength(sid);
            boolean bigString = false;

            // The same one-tenth-of-page limit as schemaLocation decides between inline and big
            // string storage.
            if (newLen > getPageSize() / 10) { // store as "big"String
                bigString = true;
                newLen = 8;
            }
            int strLen = newLen;
            int packedIntLen = packedIntLen(newLen);
            newLen += packedIntLen;

            if (newLen < oldLen) {
                shrinkObject(data, slot, pos, oldLen - newLen);
            } else if (newLen > oldLen) {
                // Same reload as for schemaLocation: the record may move, and pos is restored from
                // its offset to begPos.
                if (enlarge(data, slot, pos, newLen - oldLen)) {
                    int diff = pos - begPos;

                    pg = getPage(); // may have changed because of the enlarge
                    data = pg.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    begPos = Page.readUnsignedShort(data, offset);
                    endPos = Page.readUnsignedShort(data, offset - 2);

                    if (endPos <= begPos) { // invalid slot
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                                + ", " + getSlot() + ")");
                    }
                    if (data[begPos] <= -127) { // forwarded or start of pageset
                        // oid
                        long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                                : getForwardedOid();

                        pg = getPageFromPS(ps);
                        data = pg.getDataReadWrite();
                        slot = getSlotFromPS(ps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        begPos = Page.readUnsignedShort(data, offset);
                        endPos = Page.readUnsignedShort(data, offset - 2);
                        assert endPos > begPos;
                    }
                    pos = begPos + diff;
                }
            }
            // Store length first.
            packInt(data, pos, strLen);
            pos += packedIntLen;
            if (bigString) {
                if (oldBigStringId != 0L) {
                    repackBigString(getSession(), getOwnerId(), oldBigStringId, sid);
                } else {
                    long id = packBigString(getSession(), getOwnerId(), sid);

                    setBigStringId(pg.getDataReadWrite(), pos, id);
                }
            } else {
                if (oldBigStringId != 0L) {
                    deleteBigString(getSession(), getOwnerId(), oldBigStringId);
                    data = pg.getDataReadWrite();
                }
                Page.packString(data, pos, sid);
            }
        }
    }

    @Override
    protected void setSchemaIdInternal(String sid) {
        checkWriteAuthority();
        setSchemaIdInternalPrivate(sid);
    }

    /**
     * Set schemaId without checking write authority.
     *
     * @param sid
     *            The schemaId or null to clear it
     */
    private void setSchemaIdInternalUnprotected(String sid) {
        // Skips checkWriteAuthority and is otherwise identical to setSchemaIdInternal.
        setSchemaIdInternalPrivate(sid);
    }

    // -------------------------------------------------------------------------
    // version
    // -------------------------------------------------------------------------

    /**
     * Get version.
     *
     * @return The version or null if it is not set
     */
    private Version getVersionInternalPrivate() {
        checkInterrupt();

        Page pg = getPage();
        byte[] data = pg.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int begPos = Page.readUnsignedShort(data, offset);
        int endPos = Page.readUnsignedShort(data, offset - 2);

        if (endPos <= begPos) { // invalid slot
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[begPos] <= -127) { // forwarded or start of pageset oid
            long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                    : getForwardedOid();

            pg = getPageFromPS(ps);
            data = pg.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            begPos = Page.readUnsignedShort(data, offset);
            endPos = Page.readUnsignedShort(data, offset - 2);
            assert endPos > begPos;
        }
        int pos = begPos;

        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }
        if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedIntLen(data, pos);

        if ((data[begPos + 1] & (1 << 2)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The version field follows schemaId, so both optional strings are skipped by their own
        // flags first.
        if ((data[begPos + 1] & (1 << 1)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        assert pos < endPos;

        // The version is a packed long relative to this record's page-and-slot, and 0 means no
        // version is set.
        long d = unpackLong(data, pos);

        if (d == 0L) {
            return null;
        }
        long l = getRelDiff(d);
        long ps = getPageAndSlot() + l;

        // The version object is built from the page and slot of the referenced record.
        pg = getPageFromPS(ps);
        slot = getSlotFromPS(ps);
        return Version.newVersion(pg, slot);
    }

    @Override
    public Version getVersionInternal() {
        checkReadAuthority();
        return getVersionInternalPrivate();
    }

    /**
     * Get version without checking read authority.
     *
     * @return The version
     */
    private Version getVersionInternalUnprotected() {
        // Skips checkReadAuthority and is otherwise identical to getVersionInternal.
        return getVersionInternalPrivate();
    }

    /**
     * Set version.
     *
     * @param v
     *            The version or null to clear it
     */
    private void setVersionInternalPrivate(Version v) {
        Page pg = getPage();
        byte[] data = pg.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int begPos = Page.readUnsignedShort(data, offset);
        int endPos = Page.readUnsignedShort(data, offset - 2);

        if (endPos <= begPos) { // invalid slot
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", "
                    + getSlot() + ")");
        }
        if (data[begPos] <= -127) { // forwarded or start of pageset oid
            long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                    : getForwardedOid();

            pg = getPageFromPS(ps);
            data = pg.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            begPos = Page.readUnsignedShort(data, offset);
            endPos = Page.readUnsignedShort(data, offset - 2);
            assert endPos > begPos;
        }

        int oldLen = 0;
        int pos = 0;

        pos = begPos;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);

        if ((data[begPos + 1] & (1 << 4)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[begPos + 1] & (1 << 3)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 2] & (1 << 5)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }
        if ((data[begPos + 2] & (1 << 4)) == 0) { // not null
            pos += packedLongLen(data, pos);
        }

        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if ((data[begPos + 1] & (1 << 5)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        pos += packedIntLen(data, pos);

        if ((data[begPos + 1] & (1 << 2)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[begPos + 1] & (1 << 1)) == 0) { // not null
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }

        assert pos < endPos;

        // The version field has no null flag and is always present, so its current packed length
        // is the size being replaced.
        oldLen = packedLongLen(data, pos);

        int diff = pos - begPos;
        long offs;

        if (v == null) {
            offs = 0L;
        } else {
            // The version is stored as a distance from this record. A distance of 0 would read
            // back as no version, hence the assert.
            long diffW = v.getPageAndSlot() - getPageAndSlot();

            assert diffW != 0L : diffW;
            offs = getAbsDiff(diffW);
        }
        // Null is written as 0, which reads back as null at 633.
        int newLen = packedLongLen(offs);

        if (newLen < oldLen) {
            shrinkObject(data, slot, pos, oldLen - newLen);
        } else if (newLen > oldLen) {
            // When the record moves, pos is rebuilt from its saved offset to begPos, because
            // packLong must write into the relocated record.
            if (enlarge(data, slot, pos, newLen - oldLen)) {
                pg = getPage();
                data = pg.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                begPos = Page.readUnsignedShort(data, offset);
                endPos = Page.readUnsignedShort(data, offset - 2);

                if (endPos <= begPos) { // invalid slot
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid()
                            + ", " + getSlot() + ")");
                }
                if (data[begPos] <= -127) { // forwarded or start of pageset
                    // oid
                    long ps = (data[begPos] == (byte) 128) ? getPageAndSlot() + getRelDiff(unpackLong(data, begPos + 1))
                            : getForwardedOid();

                    pg = getPageFromPS(ps);
                    data = pg.getDataReadWrite();
                    slot = getSlotFromPS(ps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    begPos = Page.readUnsignedShort(data, offset);
                    endPos = Page.readUnsignedShort(data, offset - 2);
                    assert endPos > begPos;
                }
                pos = begPos + diff;
            }
        }
        packLong(data, pos, offs);
    }

}
