/*
 * Stores a DOM notation node as a variable-length record in a page slot, and reads, rewrites,
 * serializes and deserializes its name, system id and public id directly in the page bytes.
 * createDomNotation lays out a new record. The getters and setters find the record through the
 * slot directory and follow one redirect when the first byte marks one, and each setter grows or
 * shrinks the record in place before rewriting its field. Strings whose encoded length is more
 * than a quarter of the page size are stored as a separate big string, and only its 8-byte id
 * stays in the record. serializeFields and deserializeFields write and read the two flag bytes and
 * then the present strings in the same order, so the two must change together.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout from start: byte 0 packs Type&3 into bits 7-6 and NodeType&63 into bits 5-0. Byte
 * 1 has bit 7 set when the system id is absent and bit 6 set when the public id is absent. Then
 * comes the name as a packed length followed by its bytes, then the system id in the same form
 * when present, then the public id with no length prefix, which runs to the record end. For
 * example, Type 1 and NodeType 12 give byte 0 = 64 | 12 = 76.
 */
abstract class DomNotationStore extends DomNode {

    DomNotationStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps the Notation stored at the given page and slot.
     * 
     * @param page
     *            The page on which Notation.
     * @param slot
     *            The slot with the Notation.
     */
    public static DomNotation newDomNotation(Page page, int slot) {
        // Only wraps the existing slot; nothing is read or checked until a getter or setter runs
        // on the result.
        return new DomNotation(page, slot);
    }

    // the type argument is ignored
    public static DomNotation newDomNotation(Page page, int slot, int type) {
        return new DomNotation(page, slot);
    }

    /**
     * 
     * Object format is as follows: two flag bytes; String Name; String
     * SystemId; String PublicId;
     */
    public static DomNotation createDomNotation(final DomDocument owner,
            final int Type, final int NodeType, final String Name,
            final String SystemId, final String PublicId) {
        Page page;
        int slot;
        byte[] data;
        int offset;
        int start;
        // Every offset computed below is relative to the record start, and len grows field by
        // field until it is the exact size to allocate.
        final Session session = owner.getSession();
        // allocate memory
        int len = 2;
        final int offsetName;
        int lengthName = 0;
        boolean bigName = false;
        // len starts at 2 to leave room for the two flag bytes, so the name's length prefix always
        // sits at offset 2.
        final int offsetlengthName = len;
        lengthName = Page.encodedLength(Name);
        // A name longer than a quarter of the page is kept as a big string, and only an 8-byte id
        // is reserved in the record. With a 4096-byte page the limit is 1024, so a 1500-byte
        // encoded name takes 8 bytes plus the packed length of 8.
        if (lengthName > session.getPageSize() / 4) {
            bigName = true;
            lengthName = 8;
        }
        len += packedIntLen(lengthName);
        offsetName = len;
        len += lengthName;
        int offsetSystemId = len;
        int lengthSystemId = 0;
        boolean bigSystemId = false;
        final int offsetlengthSystemId = len;
        // A null system id takes no bytes at all; its absence is recorded below only as a bit in
        // flag byte 1.
        if (SystemId != null) {
            lengthSystemId = Page.encodedLength(SystemId);
            if (lengthSystemId > session.getPageSize() / 4) {
                bigSystemId = true;
                lengthSystemId = 8;
            }
            len += packedIntLen(lengthSystemId);
            offsetSystemId = len;
            len += lengthSystemId;
        }
        // The public id gets no length prefix, because it is the last field and readers take its
        // length as the record end minus its start.
        final int offsetPublicId = len;
        int lengthPublicId = 0;
        boolean bigPublicId = false;
        if (PublicId != null) {
            lengthPublicId = Page.encodedLength(PublicId);
            if (lengthPublicId > session.getPageSize() / 4) {
                bigPublicId = true;
                lengthPublicId = 8;
            }
            // Only the content length is added here, unlike the two earlier fields, which also add
            // packedIntLen for their prefix.
            len += lengthPublicId;
        }
        // The record is allocated at its final size before any byte is written, passing the owner
        // document's page id. The page and slot come from the returned combined value.
        long ps = allocateObject(session, owner.getPageid(), len);
        page = getPageFromPS(session, ps);
        slot = getSlotFromPS(ps);
        data = page.getDataReadWrite();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        // Byte 0 is cleared before the two ORs so that Type and NodeType are not mixed with
        // leftover content.
        data[start] = 0;
        data[start] |= (Type & 3) << 6;
        data[start] |= (NodeType & 63) << 0;
        // Flag byte 1 starts at 63, with bits 7 and 6 clear, which means both ids are present;
        // each of those bits is set below only for a null id.
        data[start + 1] = 63;

        // set fields
        packInt(data, start + offsetlengthName, lengthName);
        if (bigName) {
            final long oid = packBigString(session, owner.getPageid(), Name);
            // The buffer is fetched again from the page after packBigString, so the id is written
            // into the array the page holds after that call.
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetName, oid);
        } else {
            Page.writeString(data, start + offsetName, Name);
        }
        if (SystemId == null) {
            // A set bit 7 marks an absent system id; the getters return null and the other methods
            // skip the field when it is set.
            data[start + 1] |= 1 << 7;
        } else {
            packInt(data, start + offsetlengthSystemId, lengthSystemId);
            if (bigSystemId) {
                final long oid = packBigString(session, owner.getPageid(),
                        SystemId);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetSystemId, oid);
            } else {
                Page.writeString(data, start + offsetSystemId, SystemId);
            }
        }
        if (PublicId == null) {
            // A set bit 6 marks an absent public id, which likewise occupies no bytes.
            data[start + 1] |= 1 << 6;
        } else {
            if (bigPublicId) {
                final long oid = packBigString(session, owner.getPageid(),
                        PublicId);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetPublicId, oid);
            } else {
                Page.writeString(data, start + offsetPublicId, PublicId);
            }
        }
        return new DomNotation(page, slot);
    }

    /**
     * The owner id is used as a page id, and the document is taken to be at slot 0 of that page.
     */
    DomDocument getOwnerObject() {
        final long id = getOwnerId();
        final Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }

    // get the name using direct method access.
    private String getNamePrivate() {
        // Aborts early if the current operation has been interrupted, before any page bytes are
        // touched.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        // The slot directory entry at offset holds the record's start, and the two bytes before it
        // hold its end. If end is not after start, the slot holds no live object, and this is
        // reported as OBJECT_DEAD.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        }
        // A first byte of -128 or -127 marks a redirect. With -128, a relative difference is
        // stored after the marker and added to this object's own page-and-slot value; with -127,
        // getForwardedOid supplies the target. The target record's start and end are then read the
        // same way, and only this one step is followed.
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        // Skips the two flag bytes; the name is always the first field, so no flag check is
        // needed.
        pos += 2;
        assert pos < end;
        final int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        final int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A zero first byte in a nonempty field is read as a big-string id rather than inline
        // text, and such a field must be exactly 8 bytes, as the assert checks.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            final long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {

            return Page.decodeString(data, pos, stringend);
        }
    }

    /**
     * Checks read authority before decoding; getNameUnprotected reaches the same code without this
     * check.
     */
    String getName() {
        checkReadAuthority();
        return getNamePrivate();
    }

    // get the name using direct method access.
    private String getNameUnprotected() {
        return getNamePrivate();
    }

    // set the name using direct method access.
    private void setNamePrivate(final String value) {
        // Resolves the record exactly as the getter does, but with a read-write buffer, because
        // the field is rewritten and the record may be resized.
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        }
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen counts the old length prefix plus the old content, so it can be compared directly
        // with the new total to choose between shrinking and enlarging.
        int oldlen = 0;
        int fieldPos = 0;
        long wasBigString = 0;
        int pos = start;
        pos += 2;
        fieldPos = pos;
        assert fieldPos < end;
        final int stringlength = unpackInt(data, fieldPos);
        final int stringlengthlength = packedIntLen(stringlength);
        final int stringstart = fieldPos + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // If the old name was a big string, its id is kept so that the external string can be
        // rewritten in place, or deleted if the new value fits inline.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        // The new size follows the same quarter-page rule as createDomNotation, and len then adds
        // the packed prefix. Example: a 20-byte value replacing a 30-byte one, both with one-byte
        // prefixes, gives len 21 against oldlen 31, so 10 bytes are removed at fieldPos.
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 4) {
            bigString = true;
            len = 8;
        }
        int newStringLength = len;
        final int newStringLengthLength = packedIntLen(newStringLength);
        len += newStringLengthLength;
        if (len < oldlen) {
            // Removes the surplus bytes at the start of the field; the new prefix and content are
            // then written from fieldPos over what remains.
            shrinkObject(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen
                && enlarge(data, slot, fieldPos, len - oldlen)) {
            // When enlarge returns true, the record's earlier position can no longer be used. The
            // slot and any redirect are resolved again, and fieldPos is rebuilt from its offset
            // within the record. When it returns false, data and fieldPos are used as they are.
            final int relative = fieldPos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD,
                        getClass().getName() + "(" + getPageid() + ", "
                                + getSlot() + ")");
            }
            if (data[start] <= -127) {
                final long refps = data[start] == -128 ? getPageAndSlot()
                        + getRelDiff(unpackLong(data, start + 1))
                        : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        // The new length prefix is written first, and fieldPos then moves past it to where the
        // content begins.
        packInt(data, fieldPos, newStringLength);
        fieldPos += newStringLengthLength;
        if (bigString) {
            // An existing big string is rewritten under its old id, so the 8-byte id already in
            // the record stays valid and is not written again.
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                final long stringId = packBigString(getSession(), getOwnerId(),
                        value);
                // The buffer is fetched again from slotpage because packBigString ran after data
                // was last read.
                setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
            }
        } else {
            if (wasBigString != 0) {
                // When switching from a big string to inline text, the external string is deleted
                // first, and the buffer is fetched again before the inline bytes overwrite the old
                // id.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fieldPos, value);
        }
    }

    /**
     * Checks write authority; deserializeFields calls setNameUnprotected, which skips this check.
     */
    void setName(final String value) {
        checkWriteAuthority();
        setNamePrivate(value);
    }

    // set the name using direct method access.
    private void setNameUnprotected(final String value) {
        setNamePrivate(value);
    }

    // get the system id using direct method access
    private String getSystemIdPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        }
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // If bit 7 of flag byte 1 is set, no system id is stored, so null is returned without
        // reading the field bytes.
        if ((data[start + 1] & 1 << 7) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        // Skips the name by adding its prefix size to its stored length, which leaves pos at the
        // system id's length prefix.
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        assert pos < end;
        final int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        final int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            final long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {

            return Page.decodeString(data, pos, stringend);
        }
    }

    /**
     * Returns the XML 1.0 System ID for this notation node, or null if it is
     * not defined.
     * 
     * @return A string containing the System ID of this notation node, possibly
     *         null, if the System ID is not defined.
     */
    public String getSystemId() {
        // Checks read authority first; the private variant does the record lookup and decoding.
        checkReadAuthority();
        return getSystemIdPrivate();
    }

    // get the system id using direct method access
    private String getSystemIdUnprotected() {
        return getSystemIdPrivate();
    }

    private void setSystemIdPrivate(final String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        }
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        int fieldPos = 0;
        long wasBigString = 0;
        // If the id was absent, the flag is cleared and oldlen stays 0, so the field is built from
        // nothing. Otherwise the old field's total size and any big-string id are recorded.
        if ((data[start + 1] & 1 << 7) != 0) {
            data[start + 1] &= ~(1 << 7);
        } else {
            int pos = start;
            pos += 2;
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            fieldPos = pos;
            assert fieldPos < end;
            final int stringlength = unpackInt(data, fieldPos);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = fieldPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // Setting null marks the id absent again and removes the whole old field, prefix included;
        // if the field was already absent, nothing is removed.
        if (value == null) {
            data[start + 1] |= 1 << 7;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // A fieldPos of 0 means no field existed, and the new one is placed right after the
            // name. A real position can never be 0, because any field starts at least two bytes
            // past start.
            if (fieldPos == 0) {
                int pos = start;
                pos += 2;
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
                fieldPos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Since oldlen is 0 for a new field, a new field always goes through enlarge with its
            // full prefix-plus-content size.
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen
                    && enlarge(data, slot, fieldPos, len - oldlen)) {
                final int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            getClass().getName() + "(" + getPageid() + ", "
                                    + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
            // The prefix is written only after resizing, so it lands at the possibly rebuilt
            // fieldPos.
            packInt(data, fieldPos, stringlength);
            fieldPos += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString,
                            value);
                } else {
                    final long stringId = packBigString(getSession(),
                            getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldPos,
                            stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldPos, value);
            }
        }
    }

    void setSystemId(final String value) {
        // Checks write authority; the deserializer uses setSystemIdUnprotected instead.
        checkWriteAuthority();
        setSystemIdPrivate(value);
    }

    // set the system id using direct method access.
    private void setSystemIdUnprotected(final String value) {
        setSystemIdPrivate(value);
    }

    // get the public id using direct method access
    private String getPublicIdPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        }
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // If bit 6 of flag byte 1 is set, no public id is stored, and null is returned.
        if ((data[start + 1] & 1 << 6) != 0) {
            return null;
        }
        final int stringstart;
        int pos = start;
        pos += 2;
        // Skips the name, and also the system id only when bit 7 says it is present, so pos lands
        // on the public id.
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 1 << 7) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        stringstart = pos;
        // The public id has no prefix, so the record end serves as its end; an empty id decodes
        // from zero bytes.
        final int stringend = end;
        assert pos <= end;
        assert stringend <= end;
        if (data[stringstart] == 0 && stringend > stringstart) {
            assert stringend - stringstart == 8;
            final long stringId = getBigStringId(data, stringstart);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, stringstart, stringend);
        }
    }

    /**
     * Returns the XML 1.0 Public ID for this notation node, or null if it is
     * not defined.
     * 
     * @return A string containing the Public ID of this notation node, possibly
     *         null, if the Public ID is not defined.
     */
    public String getPublicId() {
        // Checks read authority, then delegates to the private reader.
        checkReadAuthority();
        return getPublicIdPrivate();
    }

    // get the public id using direct method access
    private String getPublicIdUnprotected() {
        return getPublicIdPrivate();
    }

    private void setPublicIdPrivate(final String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        }
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        int fieldPos = 0;
        long wasBigString = 0;
        // An absent id has its flag cleared and keeps oldlen 0; otherwise the old content size and
        // any big-string id are recorded.
        if ((data[start + 1] & 1 << 6) != 0) {
            data[start + 1] &= ~(1 << 6);
        } else {
            int pos = start;
            pos += 2;
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 1 << 7) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            fieldPos = pos;
            // With no prefix, the old length is end minus fieldPos, and oldlen holds content bytes
            // only.
            final int stringlength = end - fieldPos;
            final int stringstart = fieldPos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null) {
            // Setting null sets bit 6 again and cuts the old content off the end of the record.
            data[start + 1] |= 1 << 6;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // A new public id always goes at the current record end, after the name and any system
            // id.
            if (fieldPos == 0) {
                int pos = start;
                pos += 2;
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 1 << 7) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                fieldPos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            // Unlike the other setters, len here has no prefix added and no packInt follows, so
            // the size comparison uses content bytes only. Example: replacing 12 bytes with 5
            // removes 7 bytes at fieldPos.
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen
                    && enlarge(data, slot, fieldPos, len - oldlen)) {
                final int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            getClass().getName() + "(" + getPageid() + ", "
                                    + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refps = data[start] == -128 ? getPageAndSlot()
                            + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
            if (bigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString,
                            value);
                } else {
                    final long stringId = packBigString(getSession(),
                            getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldPos,
                            stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldPos, value);
            }
        }
    }

    void setPublicId(final String value) {
        // Checks write authority before the private setter runs.
        checkWriteAuthority();
        setPublicIdPrivate(value);
    }

    // set the public id using direct method access.
    private void setPublicIdUnprotected(final String value) {
        setPublicIdPrivate(value);
    }

    @Override
    protected void deleteAnyBigStrings() {
        int pos;
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        }
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Walks the same layout as the getters and deletes each field's external big string, if it
        // has one; the record bytes themselves are left unchanged.
        int nameStart = start + 2;
        pos = nameStart;
        assert pos < end;

        final int nameLength = unpackInt(data, pos);
        nameStart += packedIntLen(nameLength);
        assert nameStart <= end;
        if (data[nameStart] == 0 && nameLength > 0) {
            assert nameLength == 8 : nameLength;
            final long stringId = getBigStringId(data, nameStart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
        // pos still points at the name's prefix, so this step moves it to the system id.
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 1 << 7) == 0) { // systemid
            int systemIdStart = pos;
            assert pos < end;
            final int systemIdLength = unpackInt(data, pos);
            systemIdStart += packedIntLen(systemIdLength);
            assert systemIdStart <= end;
            if (data[systemIdStart] == 0 && systemIdLength > 0) {
                assert systemIdLength == 8 : systemIdLength;
                final long stringId = getBigStringId(data, systemIdStart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // Skips the system id in a separate step, only when it is present, so pos reaches the
        // unprefixed public id.
        if ((data[start + 1] & 1 << 7) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 1 << 6) == 0) { // publicid
            int publicIdStart = pos;
            final int publicIdLength = end - publicIdStart;
            assert publicIdStart <= end;
            if (data[publicIdStart] == 0 && publicIdLength > 0) {
                assert publicIdLength == 8 : publicIdLength;
                final long stringId = getBigStringId(data, publicIdStart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    @Override
    public DomNotation cloneObjectTo(final Session session) {
        final Page origPage = getPage();
        // The page is flushed before the other session opens it by id, so the clone sees this
        // page's current bytes at the same slot.
        origPage.flush();
        final Page clonePage = session.getPage(origPage.getPageId());
        return new DomNotation(clonePage, getSlot());

    }

    /*
     * Serialization
     */

    @Override
    protected SerialFrame serializeFields(final DataStreamWriter s,
            final SerialFrame cc) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot()
                            + ")");
        }
        if (data[start] <= -127) {
            final long refps = data[start] == -128 ? getPageAndSlot()
                    + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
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
        // The flag bytes are written unchanged, so deserializeFields can rebuild the same Type,
        // NodeType and absence bits.
        int flag0 = data[pos];
        s.writeByte((byte) flag0);
        pos += 1;
        int flag1 = data[pos];
        s.writeByte((byte) flag1);
        pos += 1;
        assert pos < end;
        int nameLen = unpackInt(data, pos);
        pos += packedIntLen(nameLen);
        assert pos <= end;
        // Big strings are written through serializeBigString rather than as their 8-byte id, so
        // the stream carries the text itself.
        if (data[pos] == 0 && nameLen > 0) {
            assert nameLen == 8;
            final long stringId = getBigStringId(data, pos);
            serializeBigString(s, getSession(), stringId);
        } else {
            s.writeUtf8Bytes(data, pos, nameLen);
        }
        pos += nameLen;
        // The system id is written only when bit 7 is clear; the reader checks the same bit, so
        // the strings stay aligned.
        if ((data[start + 1] & 1 << 7) == 0) {
            // system id present
            assert pos < end;
            int systemIdLen = unpackInt(data, pos);
            pos += packedIntLen(systemIdLen);
            assert pos <= end;
            if (data[pos] == 0 && systemIdLen > 0) {
                assert systemIdLen == 8;
                final long stringId = getBigStringId(data, pos);
                serializeBigString(s, getSession(), stringId);
            } else {
                s.writeUtf8Bytes(data, pos, systemIdLen);
            }
            pos += systemIdLen;
        }
        if ((data[start + 1] & 1 << 6) == 0) {
            // The public id's length is whatever bytes remain up to the record end.
            int publicIdLen = end - pos;
            assert pos <= end;
            if (data[pos] == 0 && publicIdLen > 0) {
                assert publicIdLen == 8;
                final long stringId = getBigStringId(data, pos);
                serializeBigString(s, getSession(), stringId);
            } else {
                s.writeUtf8Bytes(data, pos, publicIdLen);
            }
            pos += publicIdLen;
        }

        // The two post-processing calls run after all fields, matching deserializePostProcess on
        // the reading side.
        serializePostProcess(s);
        return cc;
    }

    @Override
    protected DeserializeStep deserializeFields(final Deserializer s,
            final DeserializeStep cc) throws IOException {
        final int numflags = 2;
        final byte[] flags = new byte[numflags];

        for (int i = 0; i < numflags; i++) {
            flags[i] = s.readByte();
        }
        final Session session = s.getSession();

        // The new record gets two flag bytes, one byte for the name field, and one more when the
        // system id is present. The public id needs none, because an empty unprefixed field is
        // zero bytes. The setters below then grow each field to fit.
        int len = 2;
        len++;
        if ((flags[1] & 1 << 7) == 0) {
            len++;
        }

        final StoredObject owner = s.currentOwner();
        final long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // set flags
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // Binds this object to the new slot before the setters run, since they find the record
        // through getPage and getSlot.
        setPageAndSlot(page, slot);
        final String value = s.readString();
        // Strings are read in the order serializeFields wrote them, through the Unprotected
        // setters, which skip the write-authority check.
        setNameUnprotected(value);

        // Because the flags were copied in, the system id setter finds bit 7 clear and treats the
        // reserved byte as an existing field to enlarge.
        if ((flags[1] & 1 << 7) == 0) {
            final String systemIdValue = s.readString();
            setSystemIdUnprotected(systemIdValue);
        }
        // The public id setter likewise finds bit 6 clear and an empty field at the record end, so
        // it enlarges from zero bytes.
        if ((flags[1] & 1 << 6) == 0) {
            final String publicIdValue = s.readString();
            setPublicIdUnprotected(publicIdValue);
        }
        deserializePostProcess(s);
        return cc;
    }

    @Override
    public void addAllReferences(final Set<Long> seen,
            final Collection<StoredObject> objectsToProcess) {
        // Collects references only through the base-class helper; nothing is added from this
        // record's fields here.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
