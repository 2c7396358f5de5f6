/*
 * Stores an element-name index as a variable-length record in a page slot, and reads and writes
 * each field directly in the page bytes. The record has three header bytes, then in fixed order:
 * an optional name string, an optional description string, two packed relative references (an
 * index implementation and a context object), and a packed options integer. The low seven bits of
 * the first header byte hold a type value, and the second header byte has one absence bit for each
 * string. Each field accessor resolves the slot, follows one forwarding redirect, then walks past
 * the earlier fields to reach its own, so every method must agree on field order and on those
 * absence bits. Setters resize the record in place, and strings longer than a third of the page
 * size are stored out of line as big strings, with only their 8-byte id held in the field.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Element name index.
 */
abstract class MinetraElementNameIndexStore extends MinetraElementIndex {

    /**
     * Creates a new instance representing the object
     * identified by the given Page and slot number.
     *
     * Not to be used by normal application code; exported
     * for implementation purposes only.
     *
     * @param _page The page containing the representation
     *              of the requested object.
     * @param _slot The slot number of the object.
     */

    MinetraElementNameIndexStore(Page _page, int _slot) {
        super(_page, _slot);
    }

    /**
     * Returns a wrapper for the record already stored at the given page and slot; no storage is
     * allocated here.
     */
    public static MinetraElementNameIndex newMinetraElementNameIndex(
            final Page _page, final int _slot) {
        return new MinetraElementNameIndex(_page, _slot);
    }

    /**
     * Same as the two-argument form; the third argument is ignored.
     */
    public static MinetraElementNameIndex newMinetraElementNameIndex(
            final Page _page, final int _slot, final int unused) {
        return new MinetraElementNameIndex(_page, _slot);
    }

    /**
     * Allocates and fills a new record in the owner's page. Field sizes are summed first, the slot
     * is allocated at that exact size, and then header bytes, name and options are written at the
     * offsets computed on the way. The description always starts absent, and one byte is reserved
     * for each of the two references.
     */
    public static MinetraElementNameIndex createMinetraElementNameIndex(
            final DomLibraryChild owner,
                final int Type,
                final String NameInternal,
                final int OptionsInternal) {
        final Session session = owner.getSession();
        // len starts at 3 for the header bytes and grows field by field; each offset_ value is a
        // position relative to the record start. For example, if the name encodes to 10 bytes and
        // packedIntLen(10) is 1, the name takes offsets 3 to 13, and the two reserved reference
        // bytes are at 14 and 15. Options then start at 16.
        int len = 3;
        int offset_NameInternal = len, length_NameInternal = 0; boolean big_NameInternal = false;
        int offset_length_NameInternal = len;
        if (NameInternal != null) {
            length_NameInternal = Page.encodedLength(NameInternal);
            // With a page size of 4096 the limit is 1365, so a name encoding to 2000 bytes goes
            // out of line and one encoding to 1000 bytes stays inline.
            if (length_NameInternal > session.getPageSize()/3) {
                // Try using big string
                big_NameInternal = true;
                // The field then holds only the 8-byte big string id, so the length prefix records
                // 8 rather than the string's real length.
                length_NameInternal = 8;
            }
            len += packedIntLen(length_NameInternal);
            offset_NameInternal = len; len += length_NameInternal;
        }
        // The description is absent at creation, so it takes no bytes and shares its offset with
        // the index reference; the len++ steps reserve one byte each for the index and context
        // references.
        int offset_Description = len; int offset_IndexImpl = len; len++;
        int offset_DomContext = len; len++;
        final int offset_OptionsInternal = len; len += packedIntLen(OptionsInternal);
        // The record is allocated in the owner's page id; the returned packed page-and-slot value
        // is split into page and slot below.
        final long ps = allocateObject(session, owner.getPageid(), len);
        final Page page = getPageFromPS(session, ps);
        final int slot = getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        // The slot's offset entry gives the position of the record's first byte within the page.
        int offset = getOffset(bytes, slot), start = Page.readUnsignedShort(bytes, offset);
        bytes[start] = (byte)0;
        // Masking with 0x7f keeps the first byte between 0 and 127, so a fresh record never
        // matches the test for values of -127 or less that the accessors treat as a forwarding
        // marker.
        bytes[start] |= (Type<<0) & 0x7f;
        // Bits 0x40 and 0x80 of the second header byte are the absence bits for name and
        // description; both start clear here and are set below as needed.
        bytes[start+1] = (byte)0x3f;
        bytes[start+2] = (byte)-1;
        // A null name only sets its absence bit; no length prefix is written, which matches the
        // size calculation that skipped the name.
        if (NameInternal == null) bytes[start+1] |= 0x40;
        else {
            // The length prefix goes at offset 3 and the string data directly after it, at
            // offset_NameInternal.
            packInt(bytes, start + offset_length_NameInternal, length_NameInternal);
            if (big_NameInternal) {
                long _NameInternal = owner.getPageid();
                // The big string is stored under the owner's page id, and the page buffer is
                // fetched again before the returned id is written into the field.
                final long _bigNameInternal = packBigString(session, _NameInternal, NameInternal);
                bytes = page.getDataReadWrite();
                setBigStringId(bytes, start + offset_NameInternal, _bigNameInternal);
            }
            else Page.writeString(bytes, start + offset_NameInternal, NameInternal);
        }
        // Marks the description absent, so readers skip straight from the name to the index
        // reference.
        bytes[start+1] |= (byte)0x80;
        packInt(bytes, start + offset_OptionsInternal, OptionsInternal);
        return new MinetraElementNameIndex(page, slot);
    }

    /** {@inheritDoc} */
    @Override
    DomLibraryChild getOwnerObject() {
        // Looks up the page of the owner id and wraps slot 0 of that page as the owner.
        final long id = getOwnerId();
        final Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    /**
     * Reads the name. It returns null when the absence bit is set, otherwise the inline string or
     * the big string named by the stored id.
     */
    private String getNameInternalPrivate() {
        // Lets a long read be interrupted before any page bytes are touched.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        // The record's end is read from the two bytes just before its start entry, and the record
        // must span at least one byte.
        int end = Page.readUnsignedShort(bytes, offset - 2);
        // An empty or inverted span means the slot holds no valid record, so a MinetraException
        // carrying this object's class name, page id and slot is thrown.
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // A first byte of -128 or -127 marks a forwarding stub rather than field data; every
        // accessor makes this same check and follows it once.
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The forwarded slot number must be less than the count stored at offset 0x1b of the
            // target page.
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Absence bit 0x40 set means no name field exists at all.
        if ((bytes[start+1] & 0x40) != 0) return null;
        int pos = start;
        // The name, when present, is the first field after the three header bytes.
        pos += 3;
        assert pos < end : pos + " >= " + end;
        final int stringlength = unpackInt(bytes, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end : pos + " > " + end;
        assert stringend <= end : stringend + " > " + end;
        // A zero first data byte with a nonzero length marks a big string id. The stringend > pos
        // test keeps an empty string (length 0) inline, because bytes[pos] is then the first byte
        // of the next field.
        if (bytes[pos] == (byte) 0x00 && stringend > pos) {
            assert stringend - pos == 8 : stringend - pos;
            final long bigid = getBigStringId(bytes, pos);
            return unpackBigString(getSession(), bigid);
        } else return Page.decodeString(bytes, pos, stringend);
    }

    /** {@inheritDoc} */
    @Override
    String getNameInternal() {
        // Checks read authority before the unchecked read; the Unprotected variant skips this
        // check.
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    private String getNameInternalUnprotected() {
        return getNameInternalPrivate();
    }

    /**
     * Replaces the name in place. The old field is measured first (prefix length plus data, and
     * any big string id). The record is then shrunk or enlarged by the size difference before the
     * new prefix and data are written, and old big strings are reused, deleted or left untouched
     * as needed.
     */
    private void setNameInternalPrivate(final String NameInternal) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // follow forwarding pointers
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        {int oldlen = 0, fieldOffset = 0;
            long wasBigString = 0;
        // Clears the absence bit so the field is treated as present. If the new value is null, the
        // bit is set again below, so an absent name stays absent.
        if ((bytes[start+1] & 0x40) != 0) bytes[start+1] &=~0x40;
        else {
            int pos = start;
            pos += 3;
            fieldOffset = pos;
            assert fieldOffset < end : fieldOffset + " >= " + end;
            final int stringlength = unpackInt(bytes, fieldOffset);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = fieldOffset + stringlengthlength;
            // oldlen covers both the packed length prefix and the data; for a 5-byte inline name
            // with a 1-byte prefix it is 6.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0 : stringlength;
            assert stringstart <= end : stringstart + " > " + end;
            // The old id is kept so the big string can be repacked in place, deleted, or released
            // when the name changes form.
            if (bytes[stringstart] == (byte) 0x00 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        if (NameInternal == null) {
            bytes[start+1] |= 0x40;
            // The field bytes and any big string are removed; the set absence bit tells readers to
            // skip the name entirely.
            if (oldlen != 0) shrinkObject(bytes, slot, fieldOffset, oldlen);
            if (wasBigString != 0) deleteBigString(getSession(), getOwnerId(), wasBigString);
        }
        else {
            // A zero fieldOffset means there was no old field; the new one is inserted right after
            // the header.
            if (fieldOffset == 0) {
                int pos = start;
                pos += 3;
                fieldOffset = pos;
            }
            int len = Page.encodedLength(NameInternal);
            boolean bigString = false;
            // Same threshold as at creation: above a third of the page size only an 8-byte id is
            // stored inline.
            if (len > getPageSize()/3) {
                // Try using big string
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The record is resized only by the difference. For example, oldlen 6 and a new
            // 10-byte name with a 1-byte prefix (len 11) enlarges by 5 at fieldOffset; equal sizes
            // need no resize.
            if (len < oldlen) shrinkObject(bytes, slot, fieldOffset, oldlen - len);
            else if (len > oldlen && enlarge(bytes, slot, fieldOffset, len-oldlen)) {
                // The field's distance from the record start is kept so its new position can be
                // rebuilt after the record is read again.
                final int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot(); offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (bytes[start] <= -127) {
                    final long refps = bytes[start] == -128 ?
                        getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                        slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
            // The prefix records the inline data length, or 8 for a big string id, and the data
            // begins right after it.
            packInt(bytes, fieldOffset, stringlength);
            fieldOffset += stringlengthlength;
            if (bigString) {
                // Repacking reuses the existing id, so the 8 bytes already in the field stay valid
                // and nothing more is written.
                if (wasBigString != 0) repackBigString(getSession(), getOwnerId(), wasBigString, NameInternal);
                else {
                    final long _bigNameInternal = packBigString(getSession(), getOwnerId(), NameInternal);
                    // A fresh buffer from slotpage is used because packBigString runs between the
                    // prefix write and the id write.
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, _bigNameInternal);
                }
            }
            else {
                if (wasBigString != 0) {
                    // The old out-of-line string is deleted when the name becomes short enough to
                    // store inline, and the buffer is fetched again before writing.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, fieldOffset, NameInternal);
            }
        }
    }}

    /** {@inheritDoc} */
    @Override
    void setNameInternal(final String NameInternal) {
        // Checks write authority before changing the record.
        checkWriteAuthority();
        setNameInternalPrivate(NameInternal);
    }

    private void setNameInternalUnprotected(final String NameInternal) {
        setNameInternalPrivate(NameInternal);
    }

    /**
     * Reads the description. It uses the same steps as the name getter but first skips the name
     * field when that field is present.
     */
    private String getDescriptionPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // Absence bit 0x80 set means no description field exists.
        if ((bytes[start+1] & 0x80) != 0) return null;
        int pos = start;
        pos += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            // Skips the name as its prefix size plus its data length; a 5-byte name with a 1-byte
            // prefix advances pos by 6.
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        assert pos < end : pos + " >= " + end;
        final int stringlength = unpackInt(bytes, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end : pos + " > " + end;
        assert stringend <= end : stringend + " > " + end;
        // The same big-string test as for the name: a zero first byte and a nonzero length mean an
        // 8-byte id.
        if (bytes[pos] == (byte) 0x00 && stringend > pos) {
            assert stringend - pos == 8 : stringend - pos;
            final long bigid = getBigStringId(bytes, pos);
            return unpackBigString(getSession(), bigid);
        } else return Page.decodeString(bytes, pos, stringend);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        // Checks read authority before the unchecked read.
        checkReadAuthority();
        return getDescriptionPrivate();
    }

    private String getDescriptionUnprotected() {
        return getDescriptionPrivate();
    }

    /**
     * Replaces the description. It mirrors the name setter, but every offset is computed after the
     * name field, so a present name's size shifts where the description lives.
     */
    private void setDescriptionPrivate(final String Description) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // follow forwarding pointers
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        {int oldlen = 0, fieldOffset = 0;
            long wasBigString = 0;
        // Clears absence bit 0x80 when there was no description; a null value sets it again below.
        if ((bytes[start+1] & 0x80) != 0) bytes[start+1] &= ~0x80;
        else {
            int pos = start;
            pos += 3;
            // The description's field starts after the name only when the name is present.
            if ((bytes[start+1] & 0x40) == 0) {
                pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
            }
            fieldOffset = pos;
            assert fieldOffset < end : fieldOffset + " >= " + end;
            final int stringlength = unpackInt(bytes, fieldOffset);
            final int stringlengthlength = packedIntLen(stringlength);
            final int stringstart = fieldOffset + stringlengthlength;
            // oldlen includes the prefix so the resize below compares whole field sizes.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0 : stringlength;
            assert stringstart <= end : stringstart + " > " + end;
            // The old big string id is remembered so it can be reused, replaced or deleted.
            if (bytes[stringstart] == (byte) 0x00 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        if (Description == null) {
            bytes[start+1] |= 0x80;
            // The field bytes are removed, and then any out-of-line string is deleted.
            if (oldlen != 0) shrinkObject(bytes, slot, fieldOffset, oldlen);
            if (wasBigString != 0) deleteBigString(getSession(), getOwnerId(), wasBigString);
        }
        else {
            // With no old field, the new description is inserted right after the name (or the
            // header when the name is absent).
            if (fieldOffset == 0) {
                int pos = start;
                pos += 3;
                if ((bytes[start+1] & 0x40) == 0) {
                    pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
                }
                fieldOffset = pos;
            }
            int len = Page.encodedLength(Description);
            boolean bigString = false;
            if (len > getPageSize()/3) {
                // Try using big string
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // The record is resized by the size difference only; equal old and new sizes leave it
            // unchanged.
            if (len < oldlen) shrinkObject(bytes, slot, fieldOffset, oldlen - len);
            else if (len > oldlen && enlarge(bytes, slot, fieldOffset, len-oldlen)) {
                final int relative = fieldOffset - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot(); offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (bytes[start] <= -127) {
                    final long refps = bytes[start] == -128 ?
                        getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                        slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fieldOffset = start + relative;
            }
            // The prefix is written first and fieldOffset is moved past it to where the data
            // begins.
            packInt(bytes, fieldOffset, stringlength);
            fieldOffset += stringlengthlength;
            if (bigString) {
                // Repacking keeps the same id, so the inline 8 bytes need no rewrite.
                if (wasBigString != 0) repackBigString(getSession(), getOwnerId(), wasBigString, Description);
                else {
                    final long _bigDescription = packBigString(getSession(), getOwnerId(), Description);
                    // The buffer is fetched again because packBigString has run since the prefix
                    // was written.
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, _bigDescription);
                }
            }
            else {
                if (wasBigString != 0) {
                    // The old big string is released when the description now fits inline, and the
                    // buffer is fetched again before writing.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, fieldOffset, Description);
            }
        }
    }}

    /** {@inheritDoc} */
    @Override
    public void setDescription(final String Description) {
        // Checks write authority before changing the record.
        checkWriteAuthority();
        setDescriptionPrivate(Description);
    }

    private void setDescriptionUnprotected(final String Description) {
        setDescriptionPrivate(Description);
    }

    /**
     * Reads the index reference with lock mode 0.
     */
    private IndexBase getIndexImplPrivate() {
        return getIndexImplPrivate(0);
    }

    /**
     * Follows the index reference. The getter skips any present name and description, unpacks the
     * relative reference, and returns null for a stored value of 0. Otherwise it returns the
     * target after taking a lock in the given mode on its page.
     */
    private IndexBase getIndexImplPrivate(final int mode) {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // follow forwarding pointers
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        // Skips the description only when it is present, so the reference offset depends on both
        // absence bits.
        if ((bytes[start+1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        assert pos < end : pos + " >= " + end;
        // A stored 0 is the null reference; setIndexImpl writes 0 for a null argument.
        final long val = unpackLong(bytes, pos);
        if (val == 0) return null;
        final long diff = getRelDiff(val);
        // The target's page-and-slot is this object's own page-and-slot plus the decoded
        // difference.
        final long id = getPageAndSlot() + diff;
        final Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        // The target page is fetched with the caller's lock mode before it is wrapped.
        idpage.getDataWithLock(mode);
        return IndexBase.newIndexBase(idpage, idslot);
    }

    /** {@inheritDoc} */
    @Override
    public IndexBase getIndexImpl() {
        // Checks read authority, then reads with lock mode 0.
        checkReadAuthority();
        return getIndexImplPrivate();
    }

    private IndexBase getIndexImplUnprotected() {
        return getIndexImplPrivate();
    }

    /** {@inheritDoc} */
    @Override
    IndexBase getIndexImplUpdateLocked() {
        // Same read as getIndexImpl without an authority check, but the target page is locked in
        // mode 2.
        return getIndexImplPrivate(2);
    }

    /**
     * Stores the index reference as a packed difference from this object's own page-and-slot, with
     * 0 for null, and resizes the record when the packed width changes.
     */
    private void setIndexImplPrivate(final IndexBase IndexImpl) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // follow forwarding pointers
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        {int oldlen = 0, fieldOffset = 0;
        int pos = start;
        pos += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        fieldOffset = pos;
        assert fieldOffset < end : fieldOffset + " >= " + end;
        // The old width is measured from the packed bytes themselves, since the value is not
        // needed.
        oldlen = packedLongLen(bytes, fieldOffset);
        final long newval;
        if (IndexImpl == null) newval = 0;
        else {
            // The stored value is the target's page-and-slot minus this object's, converted by
            // getAbsDiff; the getter reverses this with getRelDiff.
            final long val = IndexImpl.getPageAndSlot() - getPageAndSlot();
            // The target must not be this object itself.
            assert val != 0 : val;
            newval = getAbsDiff(val);
        }

        final int len = packedLongLen(newval);
        // A narrower encoding shrinks the record and a wider one enlarges it, so the context and
        // options fields after it move with it.
        if (len < oldlen) shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        else if (len > oldlen && enlarge(bytes, slot, fieldOffset, len-oldlen)) {
            final int relative = fieldOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot(); offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104,
                        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            }
            if (bytes[start] <= -127) {
                final long refps = bytes[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                    slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        // The new packed value is written at the field's possibly rebuilt position.
        packLong(bytes, fieldOffset, newval);
    }}

    /** {@inheritDoc} */
    @Override
    void setIndexImpl(final IndexBase IndexImpl) {
        checkWriteAuthority();
        // Checks write authority before changing the reference.
        setIndexImplPrivate(IndexImpl);
    }

    private void setIndexImplUnprotected(final IndexBase IndexImpl) {
        setIndexImplPrivate(IndexImpl);
    }

    /**
     * Follows the context reference: skips any present strings and the index reference, then
     * decodes the relative value the same way as the index getter, returning null for 0. The
     * target's page is not locked here.
     */
    private DomLibraryChild getDomContextPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        // The index reference always takes space, even when null, so its packed width is always
        // skipped.
        pos += packedLongLen(bytes, pos);
        assert pos < end : pos + " >= " + end;
        final long val = unpackLong(bytes, pos);
        if (val == 0) return null;
        final long diff = getRelDiff(val);
        final long id = getPageAndSlot() + diff;
        final Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return DomLibraryChild.newDomLibraryChild(idpage, idslot);
    }

    /** {@inheritDoc} */
    @Override
    public DomLibraryChild getDomContext() {
        // Checks read authority before the unchecked read.
        checkReadAuthority();
        return getDomContextPrivate();
    }

    private DomLibraryChild getDomContextUnprotected() {
        return getDomContextPrivate();
    }

    /**
     * Stores the context reference as a packed difference from this object's own page-and-slot,
     * with 0 for null. It skips the same fields as the getter and resizes when the width changes.
     */
    private void setDomContextPrivate(final DomLibraryChild DomContext) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // follow forwarding pointers
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        {int oldlen = 0, fieldOffset = 0;
        int pos = start;
        pos += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        // Skips the index reference to reach the context field.
        pos += packedLongLen(bytes, pos);
        fieldOffset = pos;
        assert fieldOffset < end : fieldOffset + " >= " + end;
        oldlen = packedLongLen(bytes, fieldOffset);
        final long newval;
        if (DomContext == null) newval = 0;
        else {
            // The same difference-then-getAbsDiff encoding as the index reference.
            final long val = DomContext.getPageAndSlot() - getPageAndSlot();
            assert val != 0 : val;
            newval = getAbsDiff(val);
        }

        final int len = packedLongLen(newval);
        // Only the options field follows, so resizing here shifts just that field.
        if (len < oldlen) shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        else if (len > oldlen && enlarge(bytes, slot, fieldOffset, len-oldlen)) {
            final int relative = fieldOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot(); offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104,
                        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            }
            if (bytes[start] <= -127) {
                final long refps = bytes[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                    slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        // The new packed value is written at the field's possibly rebuilt position.
        packLong(bytes, fieldOffset, newval);
    }}

    /** {@inheritDoc} */
    @Override
    void setDomContext(final DomLibraryChild DomContext) {
        // Checks write authority before changing the reference.
        checkWriteAuthority();
        setDomContextPrivate(DomContext);
    }

    private void setDomContextUnprotected(final DomLibraryChild DomContext) {
        setDomContextPrivate(DomContext);
    }

    /**
     * Reads the options integer, which is the last field; it skips any present strings and both
     * packed references.
     */
    private int getOptionsInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        // Skips the index reference and then the context reference; both are always present.
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        assert pos < end : pos + " >= " + end;
        return unpackInt(bytes, pos);
    }

    /**
     * Checks read authority before reading options.
     */
    @Override
    int getOptionsInternal() {
        checkReadAuthority();
        return getOptionsInternalPrivate();
    }

    private int getOptionsInternalUnprotected() {
        return getOptionsInternalPrivate();
    }

    /**
     * Rewrites the options integer in place, resizing the record only when its packed width
     * differs from the old one.
     */
    private void setOptionsInternalPrivate(final int OptionsInternal) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // follow forwarding pointers
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        {int oldlen = 0, fieldOffset = 0;
        int pos = start;
        pos += 3;
        if ((bytes[start+1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        if ((bytes[start+1] & 0x80) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        pos += packedLongLen(bytes, pos);
        pos += packedLongLen(bytes, pos);
        fieldOffset = pos;
        assert fieldOffset < end : fieldOffset + " >= " + end;
        // The old width comes from the stored packed bytes.
        oldlen = packedIntLen(bytes, fieldOffset);

        // Any difference in packed width is applied at fieldOffset before the value is written.
        final int len = packedIntLen(OptionsInternal);
        if (len < oldlen) shrinkObject(bytes, slot, fieldOffset, oldlen - len);
        else if (len > oldlen && enlarge(bytes, slot, fieldOffset, len-oldlen)) {
            final int relative = fieldOffset - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot(); offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104,
                        getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
            }
            if (bytes[start] <= -127) {
                final long refps = bytes[start] == -128 ?
                    getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                    slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        // The packed value is written at the final field position.
        packInt(bytes, fieldOffset, OptionsInternal);
    }}

    private void setOptionsInternal(final int OptionsInternal) {
        // Checks write authority, then delegates to the unchecked setter.
        checkWriteAuthority();
        setOptionsInternalPrivate(OptionsInternal);
    }

    private void setOptionsInternalUnprotected(final int OptionsInternal) {
        setOptionsInternalPrivate(OptionsInternal);
    }

    /** {@inheritDoc} */
    @Override protected void deleteAnyBigStrings() {
        // Deletes any out-of-line name and description strings the record points to, using the
        // same field walk as the getters. It reads the record but does not change it.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // follow forwarding pointers
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // The name, when present, starts right after the three header bytes.
        int pos = start + 3;
        if ((bytes[start+1] & 0x40) == 0) {
            int stringstart = pos;
            assert pos < end : pos + " >= " + end;
            final int stringlength = unpackInt(bytes, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end : stringstart + " > " + end;
            // An id is recognised the same way as in the getters: a zero first data byte with a
            // nonzero length; an empty string is not treated as an id.
            if (bytes[stringstart] == (byte) 0x00 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                final long bigId = getBigStringId(bytes, stringstart);
                deleteBigString(getSession(), getOwnerId(), bigId);
            }
        }
        // pos moves past the name only after the name's big string check, so the description check
        // starts at the right field.
        if ((bytes[start+1] & 0x40) == 0) {
            pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
        }
        // The description is checked only when its absence bit is clear.
        if ((bytes[start+1] & 0x80) == 0) {
            int stringstart = pos;
            assert pos < end : pos + " >= " + end;
            final int stringlength = unpackInt(bytes, pos);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end : stringstart + " > " + end;
            if (bytes[stringstart] == (byte) 0x00 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                final long bigId = getBigStringId(bytes, stringstart);
                deleteBigString(getSession(), getOwnerId(), bigId);
            }
        }
}

    //////////////////////////////////////////////////////////
    //             Cloning/Serialization methods            //
    //////////////////////////////////////////////////////////

    @Override
    public MinetraElementNameIndex cloneObjectTo(Session to) {
        // Flushes the original page first so the other session, reading the same page id, sees the
        // current bytes; the clone uses the same slot.
        final Page origPage = getPage();
        origPage.flush();
        final Page clonePage = to.getPage(origPage.getPageId());
        return new MinetraElementNameIndex(clonePage, getSlot());
    }

    //////////
    //  SER
    //////////


    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws java.io.IOException {
        // Writes the record in stream form. It writes the three header bytes, then each present
        // string as big string content or as its inline UTF-8 bytes, then the raw packed options
        // bytes. The two references are stepped over and not written.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot(), offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // follow forwarding pointers
        if (bytes[start] <= -127) {
            final long refps = bytes[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 0x1b) :
                slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        // The header bytes are written as stored, so the absence bits in the second byte tell the
        // reader which strings follow.
        int flag0 = bytes[pos];
        serializer.writeByte((byte)flag0);
        pos+=1;
        int flag1 = bytes[pos];
        serializer.writeByte((byte)flag1);
        pos+=1;
        int flag2 = bytes[pos];
        serializer.writeByte((byte)flag2);
        pos+=1;
        if ((bytes[start+1] & 0x40) == 0) {
            assert pos < end : pos + " >= " + end;
            final int len = unpackInt(bytes, pos);
            pos += packedIntLen(len);
            assert pos <= end : pos + " > " + end;
            // A big string's content is written through serializeBigString rather than writing its
            // 8-byte id.
            if (bytes[pos] == (byte) 0x00 && len > 0) {
                assert len == 8;
                final long bigId = getBigStringId(bytes, pos);
                serializeBigString(serializer, getSession(), bigId);
            }
            else {
                // Inline data is written as its stored UTF-8 bytes of length len.
                serializer.writeUtf8Bytes(bytes, pos, len);
            }
            // Moves past the string data, either the 8-byte id or the inline bytes.
            pos += len;
        }
        if ((bytes[start+1] & 0x80) == 0) {
            assert pos < end : pos + " >= " + end;
            final int len = unpackInt(bytes, pos);
            pos += packedIntLen(len);
            assert pos <= end : pos + " > " + end;
            if (bytes[pos] == (byte) 0x00 && len > 0) {
                assert len == 8;
                final long bigId = getBigStringId(bytes, pos);
                serializeBigString(serializer, getSession(), bigId);
            }
            else {
                serializer.writeUtf8Bytes(bytes, pos, len);
            }
            pos += len;
        }
        // The two references are unpacked only to measure their widths, which moves pos to the
        // options field.
        final long indexImplRef = unpackLong(bytes, pos);
        pos += packedLongLen(indexImplRef);
        final long domContextRef = unpackLong(bytes, pos);
        pos += packedLongLen(domContextRef);
        assert pos < end : pos + " >= " + end;
        // The options integer is copied as its packed bytes, without decoding.
        final int len = packedIntLen(bytes, pos);
        serializer.writeRawBytes(bytes, pos, len);
        pos += len;
        // Finishing steps of the base serialization run after all fields are written.
        serializePostProcess(serializer);
        return stack;
    }

    //////////
    //  DESER
    //////////

     @Override
     protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws java.io.IOException {
        // Rebuilds a record from the stream. The record is allocated at a small size with the
        // header flags copied first, so the setters can walk it. The setters then grow each field
        // to its real size.
        final int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) flags[i] = deserializer.readByte();

        // One byte is reserved for each present string, one each for the two references, and one
        // for options. For example, with the name present and the description absent, len is 3 + 1
        // + 2 + 1 = 7.
        Session session = deserializer.getSession(); int len = 3;
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        len++; len++;
        len++;
        final StoredObject owner = deserializer.currentOwner();
        // The record is allocated in the page of the object currently being rebuilt as owner.
        long ps = allocateObject(session, owner.getPageid(), len);
        final Page page = getPageFromPS(session, ps);
        final int slot = getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot), start = Page.readUnsignedShort(bytes, offset);
        // The flags must be in place before any setter runs, because each setter finds its field
        // by testing the absence bits.
        for (int i = 0; i < numflags; i++) bytes[start + i] = flags[i];
        // Binds this object to the new page and slot so the setters below operate on that record.
        setPageAndSlot(page, slot);

        // The name is read only when its absence bit is clear, which matches what serializeFields
        // wrote.
        if ((flags[1] & 0x40) == 0) {
            String name = deserializer.readString();
            setNameInternalUnprotected(name);
        }
        if ((flags[1] & 0x80) == 0) {
            String description = deserializer.readString();
            // The description is set after the name because its offset depends on the name field's
            // final size.
            setDescriptionUnprotected(description);
        }
        // Options are read last and written after the two reserved reference bytes.
        int options = deserializer.readInt();
        setOptionsInternalUnprotected(options);
        // Finishing steps of the base deserialization run after all fields are set.
        deserializePostProcess(deserializer);
        return stack;
    }

    /** {@inheritDoc} */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Collects both stored references without authority checks, then the remaining references
        // handled by addNonXodObjectReferences, adding each to the seen set and the work
        // collection through addReference.
        final IndexBase indexImpl = getIndexImplUnprotected();
        addReference(seen, objectsToProcess, indexImpl);
        final DomLibraryChild domContext = getDomContextUnprotected();
        addReference(seen, objectsToProcess, domContext);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
