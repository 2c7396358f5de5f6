package com.minetra.dom;
import com.minetra.core.ObjectSerializerContinuation;
import com.minetra.core.Serializer;
import com.minetra.core.SerializerContinuation;
import com.minetra.dom.metadata.Metadata;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;

abstract class DomDocumentStore extends DomLibraryChild {
    /**
     * The internal setInputEncoding method without the authority check.
     * 
     * @param value New value for 'inputEncoding' (String).
     */
    private void setInputEncodingInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The end offset is read two bytes before the slot's start entry.
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end that is not past start means the slot holds no record. This is reported as error
        // 104, naming the class, page and slot.
        if (end <= start) throw new MinetraException(104, getClass().getName() + "("
            + getPageid() + ", " + getSlot() + ")");
        // A first byte of -128 or -127 marks a forwarded record. With -128 the target is stored
        // right after the tag as a packed distance from this page-and-slot; with -127 it comes
        // from getForwardedOid. All later reads and writes use the forwarded page, slot and
        // bounds.
        if (data[start] <= -127) {
            // the object has been forwarded to another slot
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOff = 0;
        long wasBigString = 0L;
        // Bit 0x80 of the third header byte marks 'inputEncoding' as null, and a null field takes
        // no bytes. Clearing the bit here leaves oldlen and valueOff at 0, which the write below
        // uses to insert the field.
        if ((data[start + 2] & 0x80) != 0) { // the current value is 'null'
            data[start + 2] = (byte)(data[start + 2] & ~0x80);
        } else {
            // skip the fields in front of 'inputEncoding'
            int pos = start;
            // This skip sequence must match the field order and flag bits used by every accessor
            // here and by serializeFields. A change in one place shifts every later field. A set
            // bit in header byte 1 or 2 means the matching optional field is absent and takes no
            // bytes.
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x40) == 0) pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x20) == 0) pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x10) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            // valueOff is now at 'inputEncoding'
            valueOff = pos;
            // check that the value is not 'null'
            assert valueOff < end;
            int stringlength = unpackInt(data, valueOff);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valueOff + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A first byte of 0 in a non-empty value marks a big-string reference, which is always
            // 8 bytes. The id is kept so the string can be repacked in place, or deleted if the
            // new value fits inline.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                // Remember the old value:
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // Setting null raises the flag and removes the old bytes, including any length prefix.
        if (value == null) {
            data[start + 2] = (byte)(data[start + 2] | 0x80);
            if (oldlen != 0) {
                shrinkObject(data, slot, valueOff, oldlen);
            }
        } else {
            // valueOff is still 0 only when the field was null, since a found position is at least
            // start + 3, so the position must be found here.
            if (valueOff == 0) {
                // skip the fields in front of 'inputEncoding'
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x40) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 0x20) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x40) == 0) pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x20) == 0) pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x10) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                // valueOff is now at 'inputEncoding'
                valueOff = pos;
            }
            int len = Page.packedLength(value);
            boolean bigString = false;
            // Values whose packed form is larger than an eighth of the page are stored out of
            // line, and the field then holds only an 8-byte id. With a 4096-byte page, a 600-byte
            // value goes out of line and a 512-byte one stays inline.
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // len now counts the length prefix, so it can be compared with oldlen, which counts it
            // too. A 10-byte packed value with a one-byte prefix needs 11 bytes.
            len += stringlengthlength;
            if (len < oldlen) {
                // shrink the field
                shrinkObject(data, slot, valueOff, (oldlen - len));
            } else if (len > oldlen) {
                // enlarge the field
                if (enlarge(data, slot, valueOff, (len - oldlen))) {
                    // A true result from enlarge means the record may have moved or been
                    // forwarded. The buffer, slot and bounds are resolved again, and valueOff is
                    // rebuilt from its distance to the record start, because the old offsets no
                    // longer apply.
                    int relative = valueOff - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass()
                        .getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data,
                                                                                                    start + 1))) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valueOff = start + relative;
                }
            }
            // For a big string the prefix holds 8, so readers know the inline part is only the id.
            packInt(data, valueOff, stringlength);
            valueOff += stringlengthlength;
            if (bigString) {
                // pack a 'bigString'
                if (wasBigString != 0L) {
                    // Repacking keeps the existing id, so the 8 bytes already in the record stay
                    // as they are.
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The id is written into a buffer fetched again after packBigString, not into
                    // the earlier data reference.
                    setBigStringId(slotpage.getDataReadWrite(), valueOff, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // if it used to be a bigstring, delete it
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    // The buffer is fetched again after the big string is deleted, before the
                    // inline value is written.
                    data = slotpage.getDataReadWrite();
                }
                Page.packString(data, valueOff, value);
            }
        }
    }

    /**
     * The internal setInputEncoding method.
     * 
     * @param value New value for 'inputEncoding' (String).
     */
    protected void setInputEncodingInternal(String value) {
        // Write authority is checked before any byte changes; the Unprotected variant calls the
        // same code without the check.
        checkWriteAuthority();
        setInputEncodingInternalPrivate(value);
    }

    /**
     * The internal setInputEncoding method without the authority check.
     * 
     * @param value New value for 'inputEncoding' (String).
     */
    private void setInputEncodingInternalUnprotected(String value) {
        setInputEncodingInternalPrivate(value);
    }

    /**
     * The internal getDocumentUri method without the authority check.
     * 
     * @return Current value of 'documentUri' (String).
     */
    private String getDocumentUriInternalPrivate() {
        // Only the read path checks for an interrupt before touching the page.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "("
            + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Bit 0x10 of the third header byte marks 'documentUri' as null.
        if ((data[start + 2] & 0x10) != 0) { // the current value is 'null'
            return null;
        }
        // skip the fields in front of 'documentUri'
        int pos = start;
        pos += 3;
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x40) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 0x20) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x40) == 0) pos += packedLongLen(data, pos);
        if ((data[start + 2] & 0x20) == 0) pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 0x10) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
        if ((data[start + 1] & 8) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
        pos += packedLongLen(data, pos);
        // 'inputEncoding' is length-prefixed and takes bytes only when its null bit 0x80 is clear.
        if ((data[start + 2] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip
                                                                                                  // 'inputEncoding'
        // 'documentUri' is in pos..end now:
        int stringend = end;
        assert pos <= end;
        assert stringend <= end;
        // 'documentUri' has no length prefix and runs to the record end. A first byte of 0 with
        // bytes present marks an 8-byte big-string id.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.unpackString(data, pos, stringend);
        }
    }

    /**
     * The internal getDocumentUri method.
     * 
     * @return Current value of 'documentUri' (String).
     */
    protected String getDocumentUriInternal() {
        // Read authority is checked first; the Unprotected variant calls the same code without the
        // check.
        checkReadAuthority();
        return getDocumentUriInternalPrivate();
    }

    /**
     * The internal getDocumentUri method without the authority check.
     * 
     * @return Current value of 'documentUri' (String).
     */
    private String getDocumentUriInternalUnprotected() {
        return getDocumentUriInternalPrivate();
    }

    /**
     * The internal setDocumentUri method without the authority check.
     * 
     * @param value New value for 'documentUri' (String).
     */
    private void setDocumentUriInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "("
            + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOff = 0;
        long wasBigString = 0L;
        if ((data[start + 2] & 0x10) != 0) { // the current value is 'null'
            data[start + 2] = (byte)(data[start + 2] & ~0x10);
        } else {
            // skip the fields in front of 'documentUri'
            int pos = start;
            pos += 3;
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x40) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 0x20) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x40) == 0) pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x20) == 0) pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 0x10) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            if ((data[start + 1] & 8) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 2] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip
                                                                                                      // 'inputEncoding'
            // valueOff is now at 'documentUri'
            valueOff = pos;
            // As the last field, 'documentUri' has no length prefix, so its old length is every
            // byte from valueOff to end.
            int stringlength = end - valueOff;
            int stringstart = valueOff;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                // Remember the old value:
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 2] = (byte)(data[start + 2] | 0x10);
            if (oldlen != 0) {
                shrinkObject(data, slot, valueOff, oldlen);
            }
        } else {
            if (valueOff == 0) {
                // skip the fields in front of 'documentUri'
                int pos = start;
                pos += 3;
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x40) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 0x20) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x40) == 0) pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x20) == 0) pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 0x10) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                if ((data[start + 1] & 8) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 2] & 0x80) == 0) pos += packedIntLen(data, pos) + unpackInt(data, pos); // skip
                                                                                                          // 'inputEncoding'
                // valueOff is now at 'documentUri'
                valueOff = pos;
            }
            int len = Page.packedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            // Unlike 'inputEncoding', len counts no prefix here because 'documentUri' has none.
            if (len < oldlen) {
                // shrink the field
                shrinkObject(data, slot, valueOff, (oldlen - len));
            } else if (len > oldlen) {
                // enlarge the field
                if (enlarge(data, slot, valueOff, (len - oldlen))) {
                    int relative = valueOff - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(104, getClass()
                        .getName()
                        + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data,
                                                                                                    start + 1))) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valueOff = start + relative;
                }
            }
            if (bigString) {
                // pack a 'bigString'
                if (wasBigString != 0L) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valueOff, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // if it used to be a bigstring, delete it
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.packString(data, valueOff, value);
            }
        }
    }

    /**
     * The internal setDocumentUri method.
     * 
     * @param value New value for 'documentUri' (String).
     */
    protected void setDocumentUriInternal(String value) {
        checkWriteAuthority();
        setDocumentUriInternalPrivate(value);
    }

    /**
     * The internal setDocumentUri method without the authority check.
     * 
     * @param value New value for 'documentUri' (String).
     */
    private void setDocumentUriInternalUnprotected(String value) {
        setDocumentUriInternalPrivate(value);
    }

    // ----------------------------------------------------------
    // internals
    // ----------------------------------------------------------

    @Override
	public DomDocument cloneObjectTo(Session session) {
        Page origPage = getPage();
        // Changes held by this page are flushed first, so the other session, reading the same page
        // number, sees the current record.
        origPage.flushIfWritable();
        Page clonePage = session.getPage(origPage.getNumber());
        // The clone addresses the same page number and slot, only through the given session.
        return new DomDocument(clonePage, getSlot());
    }

    @Override
    protected SerializerContinuation serializeFields(Serializer serializer, SerializerContinuation stack) throws IOException {
        // The segment id is written before any record bytes.
        serializer.writeString(getSegmentRef().getId());
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(104, getClass().getName() + "("
            + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        // the three header bytes
        int tag0 = data[pos];
        // The three header bytes are copied raw because their flag bits tell a reader which
        // optional fields follow.
        serializer.writeByte((byte)tag0);
        pos++;
        int tag1 = data[pos];
        serializer.writeByte((byte)tag1);
        pos++;
        int tag2 = data[pos];
        serializer.writeByte((byte)tag2);
        pos++;
        assert pos < end;
        int len = packedLongLen(data, pos);
        // The packed long and packed int are copied in their packed form, not decoded.
        serializer.writeByteArray(data, pos, len);
        pos += len;
        assert pos < end;
        int len1 = packedIntLen(data, pos);
        serializer.writeByteArray(data, pos, len1);
        pos += len1;
        if ((data[start + 1] & 0x40) == 0) {
            assert pos < end;
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            assert pos <= end;
            // A big-string reference is written through serializeBigString rather than as its raw
            // id bytes.
            if (data[pos] == 0 && len2 > 0) {
                assert len2 == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeString(data, pos, len2);
            }
            pos += len2;
        }
        if ((data[start + 1] & 0x20) == 0) {
            assert pos < end;
            int len2 = unpackInt(data, pos);
            pos += packedIntLen(len2);
            assert pos <= end;
            if (data[pos] == 0 && len2 > 0) {
                assert len2 == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeString(data, pos, len2);
            }
            pos += len2;
        }
        long d = unpackLong(data, pos);
        pos += packedLongLen(d);
        long d1 = unpackLong(data, pos);
        pos += packedLongLen(d1);
        long d2 = unpackLong(data, pos);
        pos += packedLongLen(d2);
        // metadata reference
        if ((data[start + 2] & 0x40) == 0) {
            long d3 = unpackLong(data, pos);
            pos += packedLongLen(d3);
            // The metadata reference is stored as a distance from this record's page-and-slot. A
            // base of 1000 with a distance of 24 gives 1024.
            long diff = getRelDiff(d3);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            Metadata metadata = Metadata.newMetadata(idpage, idslot);
            // The continuation that resumes at pos is pushed first and the metadata object's
            // continuation last, so the metadata one sits on top.
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
            stack = new ObjectSerializerContinuation(metadata, stack);
        } else {
            // Without a metadata reference, only the resuming continuation is pushed, at the
            // position after the three longs.
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
        }
        return stack;
    }
} // End of the 'DomDocumentStore' class
