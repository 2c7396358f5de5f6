/*
 * Stores one index record inside a page slot and reads and rewrites its fields in place. The
 * record is a three-byte header followed by an optional name, an optional description, two packed
 * relative references (an index base, then an owner node) and a packed options int; bits 0x40 and
 * 0x80 of header byte 1 mark the name and description as absent. Every accessor first resolves the
 * slot, following a forwarding stub if there is one, and then walks the fields in this fixed
 * order. Writers resize the record with shrinkObject or enlarge and re-resolve it when enlarge
 * reports a move. Public accessors check read or write authority, while private wrappers skip the
 * check for deserialization and reference walking.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Accessors over a record held at a page and slot; the constructor only binds that location and
 * reads nothing from the page.
 */
abstract class PersistentIndexRecord extends LibraryIndex {
    PersistentIndexRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Computes the record size from the name and options, allocates a slot, then fills the header,
     * the name and the options; the description starts absent and both references get one byte
     * each.
     */
    public static LibraryNameIndex create(SegmentBackedNode owner, int type, String name, int options) {
        Session session = owner.getSession();
        // The three header bytes come first; every field offset below is relative to the record's
        // start.
        int len = 3;
        int nameOffset = len;
        int nameLength = 0;
        boolean bigName = false;
        int nameLengthOffset = len;
        if (name != null) {
            nameLength = Page.encodedLength(name);
            // Names longer than a third of the page go out of line, e.g. with a 4096-byte page the
            // limit is 4096 / 3 = 1365, so a 1366-byte encoding is stored elsewhere and only its
            // 8-byte id is kept inline.
            if (nameLength > session.getPageSize() / 3) {
                bigName = true;
                nameLength = 8;
            }
            // Adds the packed length prefix; for a name encoding to 3 bytes whose length packs
            // into one byte, len goes 3 → 4 → 7.
            len += packedIntLen(nameLength);
            nameOffset = len;
            len += nameLength;
        }

        // The description is flagged absent below, so it takes no bytes and the index reference
        // begins where the description would.
        int descriptionOffset = len;
        int indexOffset = len;
        // One byte is reserved for the index-base reference, which readers unpack as a packed long
        // and treat as null when it decodes to 0.
        len++;

        int domContextOffset = len;
        // One byte is reserved for the owner-node reference, laid out the same way as the index
        // reference.
        len++;

        int optionsOffset = len;
        len += packedIntLen(options);

        // The allocation is sized exactly from the offsets above, so every later write in this
        // method must stay within len bytes; the owner's page id is passed to allocateObject.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();

        int offset = getOffset(data, slot);
        // The slot directory entry at offset holds the record's start; the entry two bytes earlier
        // holds its end.
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 0;
        // The type is masked to seven bits, so a live record's first byte is 0 to 127; this keeps
        // -128 and -127 free for the forwarding markers the readers test for.
        data[start] |= ((type) & 0x7f) << 0;

        // data[start + 1] = 0x3f
        data[start + 1] = 63;

        // data[start + 2] = 0xff
        data[start + 2] = -1;
        // With no name, bit 0x40 tells every reader and writer to skip the name field entirely.
        if (name == null) {
            data[start + 1] |= 0x40;
        } else {
            // nameLengthOffset is 3 here, so the length prefix sits right after the header,
            // followed by the bytes or the 8-byte id.
            packInt(data, start + nameLengthOffset, nameLength);
            if (bigName) {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, name);
                // The page's array is fetched again after packBigString, and the id is written
                // into that array rather than the one read before the call.
                data = page.getDataReadWrite();
                setBigStringId(data, start + nameOffset, stringId);
            } else {
                Page.writeString(data, start + nameOffset, name);
            }
        }

        // the description starts out as null
        data[start + 1] |= 0x80;

        // Only the options are written here; the index and node bytes keep whatever allocateObject
        // left in them.
        packInt(data, start + optionsOffset, options);

        return new LibraryNameIndex(page, slot);
    }

    /**
     * Loads the page whose id is the stored owner id and wraps it at slot 0.
     */
    @Override
    SegmentBackedNode resolveOwner() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return SegmentBackedNode.wrap(page, 0);
    }

    /**
     * Resolves the slot (following any forward), then returns null if flag 0x40 is set, the
     * out-of-line string if the inline bytes are a big-string id, or the decoded inline bytes.
     */
    private String readName() {
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end does not exceed its start holds no bytes, so there is no record to read
        // and the call fails.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 cannot be a type byte, so the slot is a stub pointing at
        // the real record.
        if (data[start] <= -127) {
            long refps;
            // With -128 the stub stores a packed distance after the marker; getRelDiff turns it
            // into a signed offset added to this record's page-and-slot value.
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                // With -127 the target id comes from getForwardedOid instead of the stub's own
                // bytes.
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The slot must fall below the 16-bit count stored at byte 27 of the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        if ((data[start + 1] & 0x40) != 0) return null;

        int pos = start;
        // Skips the three header bytes; the name, when present, always starts at start + 3.
        pos += 3;
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // An out-of-line string is recognised by a zero first content byte with a non-zero length,
        // in which case the length must be exactly the 8 bytes of its id.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, pos, stringend);
        }
    }

    /**
     * Read-authority check, then the same lookup used internally.
     */
    @Override
    String getStoredName() {
        checkReadAuthority();

        return readName();
    }

    /**
     * Replaces the name field in place: it measures the old field, then clears it, shrinks it or
     * grows it, and deletes, reuses or creates out-of-line storage as the sizes require.
     */
    private void writeName(String value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0L;
        // The name was absent: the flag is cleared now, and valuePos stays 0 to mean no field
        // bytes exist yet (a real position is always at least 3).
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int pos = start;
            pos += 3;
            valuePos = pos;
            assert valuePos < end;
            int stringlength = unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            // oldlen counts the prefix and the content together, e.g. a 1-byte prefix plus 5 bytes
            // gives 6, which is the amount shrink and enlarge compare against.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null) {
            // Setting the flag first keeps the record readable as "no name" once the field's bytes
            // are removed.
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                // Removes the whole old field, prefix included; a name that was already absent has
                // oldlen 0 and nothing to remove.
                shrinkObject(data, slot, valuePos, oldlen);
            } 
            if (wasBigString != 0L) {
                // The out-of-line copy is released only after the inline id is gone from the
                // record.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // No old field existed, so the new one is placed right after the header.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Sizes compare whole fields (prefix plus content or id); equal sizes need no resize
            // and are overwritten directly.
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
                // The field's distance from the record start survives a move, so valuePos is
                // rebuilt as the new start plus this distance.
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
                valuePos = start + relative;
            }
            // The prefix always records the inline size: the encoded length, or 8 for an
            // out-of-line id.
            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) {
                // Reusing the existing id through repackBigString means the 8 id bytes already in
                // the record stay correct and are not rewritten.
                if (wasBigString != 0L) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The id is written into a freshly obtained array, since packBigString was
                    // called after data was last fetched.
                    setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                // Switching from an out-of-line string to an inline one frees the old storage and
                // refetches the array before writing the bytes.
                if (wasBigString != 0L) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Write-authority check, then the shared name writer.
     */
    @Override
    void storeName(String value) {
        checkWriteAuthority();

        writeName(value);
    }

    /**
     * Sets the name without an authority check; deserializeFields uses it while rebuilding a
     * record.
     */
    private void storeName3(String value) {
        writeName(value);
    }

    /**
     * Like readName, but when flag 0x40 is clear it first skips the name's prefix and bytes, since
     * the description follows the name.
     */
    private String readDescription() {
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        // Bit 0x80 marks the description as absent.
        if ((data[start + 1] & 0x80) != 0) return null;

        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0) {
            // The skip uses the stored prefix, so an out-of-line name is skipped as its 8 id
            // bytes.
            pos += packedIntLen(data, pos) +
                    unpackInt(data, pos);
        }
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, pos, stringend);
        }
    }

    /**
     * Read-authority check, then the shared description reader.
     */
    @Override
    public String getDescription() {
        checkReadAuthority();

        return readDescription();
    }

    /**
     * Same algorithm as writeName, applied to the description field and using flag 0x80; the
     * field's position depends on whether a name is present.
     */
    private void writeDescription(String value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 0x80) != 0) {
            // The description was absent: the flag is cleared and valuePos stays 0 until the
            // position is computed below.
            data[start + 1] &= ~0x80;
        } else {
            int pos = start;
            pos += 3;
            if ((data[start + 1] & 0x40) == 0) {
                pos += packedIntLen(data, pos) +
                        unpackInt(data, pos);
            }
            valuePos = pos;
            assert valuePos < end;
            int stringlength = unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            } 
            if (wasBigString != 0L) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // No old field existed, so the position is computed by skipping the header and any
            // name.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0) {
                    pos += packedIntLen(data, pos) +
                            unpackInt(data, pos);
                }
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The name before this field is unchanged, so only the bytes from valuePos onward
            // shift during a resize.
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
                valuePos = start + relative;
            }
            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Write-authority check, then the shared description writer.
     */
    @Override
    public void setDescription(String value) {
        checkWriteAuthority();

        writeDescription(value);
    }

    /**
     * Sets the description without an authority check, for deserializeFields.
     */
    private void storeDescription(String value) {
        writeDescription(value);
    }

    /**
     * Reads the index-base reference with lock type 0.
     */
    private IndexBase readIndex() {
        return loadIndex(0);
    }

    /**
     * Skips both optional strings as their flags require, unpacks the index reference, turns it
     * into an absolute page-and-slot, and locks the target page with lockType before wrapping it.
     */
    private IndexBase loadIndex(int lockType) {
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        assert pos < end;
        long encoded = unpackLong(data, pos);
        // An encoded value of 0 is the null reference.
        if (encoded == 0L) {
            return null;
        }
        long diff = getRelDiff(encoded);
        // References are stored as distances from this record; e.g. a decoded distance of -5
        // points five page-and-slot units below this record's own value.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The target page is taken with the requested lock before the index object is built on it.
        idpage.getDataWithLock(lockType);
        return IndexBase.newIndexBase(idpage, idslot);
    }

    /**
     * Read-authority check, then the lock-0 lookup.
     */
    @Override
    public IndexBase getIndexBase() {
        checkReadAuthority();
        return readIndex();
    }

    /**
     * Index lookup without an authority check, used by addAllReferences.
     */
    private IndexBase peekIndex() {
        return readIndex();
    }

    /**
     * Same lookup but with lock type 2 instead of 0.
     */
    @Override
    IndexBase getIndexBaseForRebuild() {
        return loadIndex(2);
    }

    /**
     * Rewrites the index-base reference as a packed distance from this record, resizing the record
     * when the packed length changes.
     */
    private void storeIndex(IndexBase value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        int oldlen = 0;
        int valuePos = 0;

        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        valuePos = pos;
        assert valuePos < end;
        // oldlen is the size of the packed long already stored, which decides whether the record
        // shrinks or grows.
        oldlen = packedLongLen(data, valuePos);
        long encoded;
        // A null value is stored as 0, the marker loadIndex returns null for.
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero distance is excluded so that a stored reference never points at this record
            // itself.
            assert diff != 0L : diff;
            encoded = getAbsDiff(diff);
        }
        // getAbsDiff and getRelDiff are used as an encode/decode pair, so the stored width depends
        // on the size of the distance.
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            // After a move the same relative-offset rebuild as in writeName recovers the field
            // position.
            int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
            valuePos = start + relative;
        }

        packLong(data, valuePos, encoded);
    }

    /**
     * Write-authority check, then the index writer.
     */
    @Override
    void setIndex(IndexBase value) {
        checkWriteAuthority();

        storeIndex(value);
    }

    /**
     * Skips both optional strings and the index reference, then decodes the owner-node reference
     * the same way loadIndex decodes the index, returning null for 0.
     */
    private SegmentBackedNode readNode() {
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The index reference is skipped by its packed width, which storeIndex may have changed
        // from the single byte create reserved.
        pos += packedLongLen(data, pos);
        assert pos < end;
        long encoded = unpackLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return SegmentBackedNode.wrap(idpage, idslot);
    }

    /**
     * Read-authority check, then the node lookup.
     */
    @Override
    public SegmentBackedNode getOwnerNode() {
        checkReadAuthority();

        return readNode();
    }

    /**
     * Node lookup without an authority check, used by addAllReferences.
     */
    private SegmentBackedNode peekNode() {
        return readNode();
    }

    /**
     * Same as storeIndex, but for the owner-node reference that follows the index reference.
     */
    private void storeNode(SegmentBackedNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        int oldlen = 0;
        int valuePos = 0;

        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        // Only this field is resized; the options int after it moves with the rest of the record.
        oldlen = packedLongLen(data, valuePos);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
            valuePos = start + relative;
        }

        packLong(data, valuePos, encoded);
    }

    /**
     * Stores value (or null) as the owner-node reference after a write-authority check.
     */
    @Override
    void detach(SegmentBackedNode value) {
        checkWriteAuthority();
        storeNode(value);
    }

    /**
     * Returns the packed options int, found after both strings and both references.
     */
    private int readCount() {
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Two packed longs are skipped: the index reference, then the node reference.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos < end;
        return unpackInt(data, pos);
    }

    /**
     * Read-authority check, then the options reader.
     */
    @Override
    int getOptionsValue() {
        checkReadAuthority();

        return readCount();
    }

    /**
     * Rewrites the options int, resizing the record when the packed width of the new value differs
     * from the stored one.
     */
    private void writeCount(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        int oldlen = 0;
        int valuePos = 0;

        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        // The old width is read from the stored bytes, while the new width is computed from value.
        oldlen = packedIntLen(data, valuePos);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
            valuePos = start + relative;
        }

        // The record is the right size at this point, so the packed value exactly fills the field.
        packInt(data, valuePos, value);
    }

    /**
     * Options writer without an authority check, for deserializeFields.
     */
    private void storeCount(int value) {
        writeCount(value);
    }

    /**
     * Walks the name and then the description, and deletes the out-of-line storage of each one
     * whose inline bytes are an 8-byte id.
     */
    @Override
    protected void deleteAnyBigStrings() {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        // The name, when present, sits right after the header.
        int pos = start + 3;
        if ((data[start + 1] & 0x40) == 0) {
            int stringstart = pos;
            assert pos < end;
            int stringlength = unpackInt(data, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            // The same zero-first-byte test as readName picks out an out-of-line name.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }

        // pos moves past the name only after it has been examined, so it then points at the
        // description.
        if ((data[start + 1] & 0x40) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            int stringstart = pos;
            assert pos < end;
            int stringlength = unpackInt(data, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Wraps the same page id and slot in the given session.
     */
    @Override
    public LibraryNameIndex cloneObjectTo(Session session) {
        Page origPage = getPage();
        // The page is flushed first so that the other session loads this record's current bytes.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new LibraryNameIndex(clonePage, getSlot());
    }

    /**
     * Writes the three header bytes as they are, then each present string (out-of-line strings
     * through serializeBigString), then the raw packed options bytes; the two references are
     * skipped and not written.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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

        int pos = start;
        // The flags are copied raw so the reader can tell which strings follow.
        int flag0 = data[pos];
        serializer.writeByte((byte) flag0);
        ++pos;
        int flag1 = data[pos];
        serializer.writeByte((byte) flag1);
        ++pos;
        int flag2 = data[pos];
        serializer.writeByte((byte) flag2);
        ++pos;

        if ((data[start + 1] & 0x40) == 0) {
            assert pos < end;
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert pos <= end;
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                // The string is emitted from its out-of-line storage, so the serialized form holds
                // text, not the 8-byte id.
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            // Skipping by the stored length also covers the 8 id bytes of an out-of-line string.
            pos += len;
        }
        if ((data[start + 1] & 0x80) == 0) {
            assert pos < end;
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert pos <= end;
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }
        long encoded;
        // The index and node references are passed over; they are not part of the stream.
        encoded = unpackLong(data, pos);
        pos += packedLongLen(encoded);
        encoded = unpackLong(data, pos);
        pos += packedLongLen(encoded);
        assert pos < end;
        int len = packedIntLen(data, pos);
        // The options are written as their packed bytes, and their width comes from the stored
        // prefix.
        serializer.writeRawBytes(data, pos, len);
        pos += len;
        serializePostProcess(serializer);
        return stack;
    }

    /**
     * Rebuilds a record from the stream: it allocates a minimal slot under the current owner,
     * restores the flags, then grows the record through the internal writers for each present
     * string and the options.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        int len = 3;
        // One byte per present string gives writeName and writeDescription, which find the
        // presence flag clear, an existing length field to read and resize.
        if ((flags[1] & 0x40) == 0) ++len;
        if ((flags[1] & 0x80) == 0) ++len;
        // One byte each for the index reference, the node reference and the options int, mirroring
        // create.
        ++len;
        ++len;
        ++len;
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            // The flags go in before any field is written, because the writers locate each field
            // by reading them.
            data[start + i] = flags[i];
        }
        // writeName, writeDescription and writeCount find the record through getPage and getSlot,
        // so the location must be set before they run.
        setPageAndSlot(page, slot);
        if ((flags[1] & 0x40) == 0) {
            String value = deserializer.readString();
            // Strings are read and stored in the same order serializeFields wrote them: name
            // first, then description.
            storeName3(value);
        }
        if ((flags[1] & 0x80) == 0) {
            String value = deserializer.readString();
            storeDescription(value);
        }
        int value;
        // The options come last, matching the end of the serialized form; the references stay as
        // allocated.
        value = deserializer.readInt();
        storeCount(value);

        deserializePostProcess(deserializer);
        return stack;
    }

    /**
     * Adds the index base and the owner node (either may be null) through the unchecked lookups,
     * then the references addNonXodObjectReferences adds.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        IndexBase index = peekIndex();
        addReference(seen, objectsToProcess, index);

        SegmentBackedNode node = peekNode();
        addReference(seen, objectsToProcess, node);

        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
