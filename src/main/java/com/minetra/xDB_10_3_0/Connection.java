/*
 * Keeps a small metadata record inside a page slot: one tag-and-flag byte, an optional packed
 * relative link to another entry, a length-prefixed key string and an optional value string that
 * runs to the end of the slot. Strings longer than a third of the page size are replaced in the
 * slot by an 8-byte big-string id. Every accessor first reads the slot's start and end from the
 * page's slot table, follows a single forwarding hop if the tag byte marks one, and then walks the
 * fields in that fixed order. Writers resize the slot in place with shrinkObject or enlarge, and
 * they reload their cached page data when enlarge returns true. Public get and set methods add an
 * authority check around private read and write methods, which the restore and peek variants call
 * directly during deserialization and reference collection.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stores a key string, an optional value string and an optional link to
 * another {@link MetadataEntry} within a page slot.
 */

abstract class Connection extends StoredObject {

    /**
     * Only records the page and slot through the superclass; every accessor below re-reads the
     * slot bytes on each call.
     */
    Connection(Page page, int slot) {
        super(page, slot);
    }

    // bit masks

    private static final int CCV_ISVERSIONABLE = 16;

    /**
     * Set in the first slot byte when no link field follows it, so readers find the key length
     * directly at start + 1. Value 64 is bit 6, above the low four bits that createKeyValue fills
     * with its tag.
     */
    private static final int CCV_ISNULLLINK = 64;

    /**
     * Set in the first slot byte when the entry has no value string, so nothing follows the key
     * field. Value 32 is bit 5, distinct from bit 4 used for the versionable flag.
     */
    private static final int CCV_ISNULLVALUE = 32;

    /**
     * Wraps an existing slot without reading it; the slot's layout is checked only when an
     * accessor runs.
     */
    public static MetadataEntry atSlot(Page page, int slot) {
        return new MetadataEntry(page, slot);
    }

    public static MetadataEntry atSlotOfType(Page page, int slot, int type) {
        return new MetadataEntry(page, slot);
    }

    /**
     * Allocates and fills a fresh slot for a key and an optional value, summing the layout in len
     * before allocating. For example, with a 4096-byte page a 2000-byte key exceeds 4096 / 3 =
     * 1365, so it is stored as an 8-byte big-string id, and len = 1 + packedIntLen(8) + 8, plus
     * the value bytes. The new entry always starts without a link.
     */
    public static MetadataEntry createKeyValue(DomBasicLibraryChild owner, String KeyString, String ValueString) {
        Session session = owner.getSession();
        // One byte for the tag and flags; no link bytes are reserved because the entry is created
        // with CCV_ISNULLLINK set.
        int len = 1; // byte
        int offsetNext = len;
        int offsetKeyString = len;
        int lengthKeyString = 0;
        boolean bigKeyString = false;
        int offsetlengthKeyString = len;
        lengthKeyString = Page.encodedLength(KeyString);
        // Integer division sets the threshold, so any key whose encoded length exceeds a third of
        // the page is moved out to a big string.
        if (lengthKeyString > session.getPageSize() / 3) {
            bigKeyString = true;
            lengthKeyString = 8; // only big-string index is stored in this object
        }
        // The key keeps a packed length prefix because the value that follows it has none.
        len += packedIntLen(lengthKeyString);
        offsetKeyString = len;
        len += lengthKeyString;
        // valuestring with nullflag
        int offsetValueString = len;
        int lengthValueString = 0;
        boolean bigValueString = false;
        if (ValueString != null) {
            lengthValueString = Page.encodedLength(ValueString);
            if (lengthValueString > session.getPageSize() / 3) {
                bigValueString = true;
                lengthValueString = 8; // only bigstring index is stored in this object
            }
            // A null value adds no bytes; CCV_ISNULLVALUE is set after allocation instead.
            len += lengthValueString;
        }
        // Allocation is requested with the owner's page id, and page and slot are then split out
        // of the combined pageSlot value.
        long pageSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageSlot);
        int slot = getSlotFromPS(pageSlot);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot table entry at offset holds the start of the object's bytes within the page
        // array.
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 15; // tag
        // Tag 15 fills the low four bits, and OR-ing bit 6 gives 79, marking the link as absent so
        // the key length sits directly at start + 1.
        data[start] |= CCV_ISNULLLINK; // nulllink for cloning/creating
        // store keystring:
        packInt(data, start + offsetlengthKeyString, lengthKeyString);
        if (bigKeyString) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, KeyString);
            data = page.getDataReadWrite(); // string may have created new pages !
            // The 8-byte id takes the place of the key bytes, directly after the length prefix.
            setBigStringId(data, start + offsetKeyString, stringId);
        } else {
            Page.writeString(data, start + offsetKeyString, KeyString);
        }
        // store valuestring if there is one:
        if (ValueString == null) {
            // No bytes were allocated for the value, so only the flag records its absence.
            data[start] |= CCV_ISNULLVALUE;
        } else if (bigValueString) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, ValueString);
            data = page.getDataReadWrite(); // string may have created new pages !
            setBigStringId(data, start + offsetValueString, stringId);
        } else {
            Page.writeString(data, start + offsetValueString, ValueString);
        }
        // Returns a new wrapper for the filled slot; a link must be attached afterwards through
        // setLinkTarget.
        return new MetadataEntry(page, slot);
    }

    /**
     * Get the node that owns this object.
     *
     * @return owner as {@link DomBasicLibraryChild}
     */
    DomBasicLibraryChild getOwnerElement() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        // The owner element is always taken as slot 0 of the page whose id getOwnerId returns.
        return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }

    /**
     * Check if object is versionable.
     *
     * @return true if object is versionable.
     */
    public boolean isVersionable2() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot table entry stores the object's start at offset and its end two bytes earlier.
        // An end that is not past start means the slot holds no object, and this is reported as
        // MinetraException 104.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // if this object is fwd-ed, then lookup the real one:
        if (data[start] <= -127) {
            // A tag of -128 stores the target as a packed relative diff right after the tag,
            // resolved against this object's own page-and-slot; -127 takes the target from
            // getForwardedOid. Only one hop is followed.
            long refps = (data[start] == -128)
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
        // Only bit 4 of the resolved object's first byte is tested; the tag bits and the other
        // flags are ignored.
        return (data[pos] & CCV_ISVERSIONABLE) != 0;
    }

    /**
     * Sets or clears the versionable flag of this object.
     *
     * @param versionable new value for isVersionable
     */
    void setVersionable(boolean versionable) {
        Page slotpage = getPage();
        // Writable data is requested up front because the flag byte is changed in place.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // if this object is fwd-ed, then lookup the real one:
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            // The forwarded target is also opened writable, so the flag lands on the object that
            // holds the real bytes.
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        if (versionable) {
            data[pos] |= CCV_ISVERSIONABLE;
        } else {
            // Clearing uses the complement mask, so the tag and the link and value flags keep
            // their bits.
            data[pos] &= ~CCV_ISVERSIONABLE;
        }
    }

    /**
     * Retrieve the {@link MetadataEntry} this Object links to. Returns null
     * when this Object refers to no other Object.
     *
     * @return MetadataEntry this Object refers to, or null if it doesn't refer to
     *         another Object.
     *
     */
    private MetadataEntry readLinkTarget() {
        // Checks for interruption before touching page data; this path runs under getLinkTarget
        // and, without the authority check, under peekLinkTarget.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // if this object is fwd-ed, then lookup the real one:
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
        // An absent link returns null before any link bytes are decoded.
        if ((data[start] & CCV_ISNULLLINK) != 0) {
            return null;
        }
        int pos = start;
        // unpack the link...
        pos++; // skip flag byte
        assert pos < end;
        // The stored value is an encoded diff; getRelDiff turns it into a signed offset, which is
        // added to this object's page-and-slot. For example, a diff of +3 from page-and-slot 1000
        // gives 1003.
        long relDiff = unpackLong(data, pos);
        long diff = getRelDiff(relDiff);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // A new wrapper is created on every call; nothing is cached on this object.
        return MetadataEntry.atSlot(idpage, idslot);
    }

    /**
     * Read path guarded by checkReadAuthority; peekLinkTarget reaches the same code without the
     * check.
     */
    MetadataEntry getLinkTarget() {
        checkReadAuthority();
        return readLinkTarget();
    }

    /**
     * Used by addAllReferences to follow the link without the read-authority check.
     */
    private MetadataEntry peekLinkTarget() {
        return readLinkTarget();
    }

    /**
     * Set the {@link MetadataEntry} this Object links to, set to null to disconnect
     * from other objects
     *
     * @param value MetadataEntry to link to, null to disconnect from other
     *              objects.
     *
     */
    private void writeLinkTarget(MetadataEntry value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // if this object is fwd-ed, then lookup the real one:
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
        // store new value, there are a few cases:
        int oldlen = 0;
        int fieldPos = 0; // 0 == inactive
        // if the link field is null there is no oldlen,
        // otherwise the old link field starts right after the flag byte
        if ((data[start] & Connection.CCV_ISNULLLINK) != 0) {
            // Clearing the flag makes room for a present link; if value is null the flag is set
            // again below, so a null-to-null write leaves the byte as it was.
            data[start] &= ~Connection.CCV_ISNULLLINK;
        } else {
            int pos = start;
            ++pos; // skip cctag
            fieldPos = pos;
            assert fieldPos < end;
            // oldlen is the byte width of the existing packed link, measured from the stored
            // bytes.
            oldlen = packedLongLen(data, fieldPos);
        }
        if (value == null) {
            int pos = start;
            data[pos] |= Connection.CCV_ISNULLLINK;
            if (oldlen != 0) {
                // Removes the old link bytes, so the key length prefix moves back to start + 1.
                shrinkObject(data, slot, fieldPos, oldlen);
            }
        } else {
            // The diff is taken against this wrapper's page-and-slot, the same base readLinkTarget
            // adds back, and getAbsDiff encodes it for packing. A link to the object itself would
            // give 0, which the assertion rejects.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            long d = getAbsDiff(diff);

            // if fieldpos==0 then this object had a null-link, compute fieldPos
            if (fieldPos == 0) {
                int pos = start;
                ++pos; // skip cctag
                fieldPos = pos;
            }

            // Three cases follow. A shorter encoding shrinks the slot, a longer one enlarges it,
            // and an equal width is overwritten in place. Adding a link where there was none has
            // oldlen 0, so it always enlarges.
            int len = packedLongLen(d);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
                // NO RELOADS required
            } else if (len > oldlen) {
                // When enlarge returns true, the cached array, slot and offsets are treated as
                // stale. They are read again, a forwarding hop is followed again, and fieldPos is
                // rebuilt from its distance to start, which is 1 for the link field.
                if (enlarge(data, slot, fieldPos, len - oldlen)) {
                    int relative = fieldPos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    // if this object is fwd-ed, then lookup the real one:
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128)
                                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
            }

            // Writes the encoded diff into exactly len bytes, which the resizing above has made
            // available.
            packLong(data, fieldPos, d);
        }
    }

    /**
     * Public write path guarded by checkWriteAuthority; restoreLinkTarget reaches the same code
     * without the check during deserialization.
     */
    void setLinkTarget(MetadataEntry value) {
        checkWriteAuthority();
        writeLinkTarget(value);
    }

    private void restoreLinkTarget(MetadataEntry value) {
        writeLinkTarget(value);
    }

    /**
     * Retrieve the key string of this metadata object.
     *
     * @return the key string of this metadata object
     *
     */
    private String readKeyString() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // if this object is fwd-ed, then lookup the real one:
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
        ++pos; // skip first byte containing the tag and flags
        // skip the link field, if any:
        if ((data[start] & CCV_ISNULLLINK) == 0) {
            // A present link has variable width, so its packed length is measured to find where
            // the key starts.
            pos += packedLongLen(data, pos);
        }
        // now the stringfield
        assert pos < end;
        // The key field is its packed length followed by that many bytes. For example, a length of
        // 5 with a one-byte prefix puts the key bytes at pos + 1 up to pos + 6.
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A non-empty field whose first byte is zero is read as an 8-byte big-string id and
        // fetched through unpackBigString. An empty key skips this test and decodes an empty
        // range.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            // this is a pointer to a big string left in the object
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Read path guarded by checkReadAuthority.
     */
    String getKeyString() {
        checkReadAuthority();
        return readKeyString();
    }

    /**
     * Set the key string of this metadata object
     *
     * @param value the new key string
     */
    private void writeKeyString(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // if this object is fwd-ed, then lookup the real one:
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
        int fieldPos = 0; // points to old string length
        // Nonzero only when the current key is stored as a big string; this id decides below
        // between repacking and deleting.
        long wasBigString = 0;
        int pos = start;
        ++pos; // skip flag byte
        // skip the link field, if any:
        if ((data[start] & CCV_ISNULLLINK) == 0) {
            pos += packedLongLen(data, pos);
        }
        fieldPos = pos; // remember for possible update later
        assert fieldPos < end;
        int stringlength = unpackInt(data, fieldPos);
        int stringlengthlength = packedIntLen(stringlength);
        int stringstart = fieldPos + stringlengthlength;
        // oldlen covers the prefix and the bytes together because the whole key field is resized
        // as one unit.
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        // write new string:
        // set the string value, check if the stringlength changes:
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // Uses the same one-third threshold as createKeyValue, here based on the object's own page
        // size.
        if (len > getPageSize() / 3) {
            bigString = true;
            len = 8; // there's only storage for the pointer to the big string
        }
        int stringlength1 = len;
        int stringlengthlength1 = packedIntLen(stringlength1);
        // The new width includes the length prefix. For example, a 200-byte key with a one-byte
        // prefix needs 201 bytes, compared against oldlen.
        len += stringlengthlength1;
        if (len < oldlen) {
            shrinkObject(data, slot, fieldPos, oldlen - len);
            // NO RELOADS required
        } else if (len > oldlen) {
            // Reloads as writeLinkTarget does; relative keeps the key field's position within the
            // object in case its bytes moved.
            if (enlarge(data, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                // if this object is fwd-ed, then lookup the real one:
                if (data[start] <= -127) {
                    long refps = (data[start] == -128)
                            ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
        }
        // The prefix is written first, then fieldPos advances past it to where the string bytes or
        // the id go.
        packInt(data, fieldPos, stringlength1);
        fieldPos += stringlengthlength1;
        if (bigString) {
            // An existing big string is repacked under its old id, so the 8 id bytes already in
            // the slot stay valid and need no rewrite.
            if (wasBigString != 0)
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                // A fresh array is fetched because packBigString may have allocated pages, leaving
                // data stale.
                setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
            }
        } else {
            if (wasBigString != 0) {
                // Switching from a big string to an inline one deletes the old big string before
                // the inline bytes overwrite the id.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite(); // string may have created new pages !
            }
            Page.writeString(data, fieldPos, value);
        }
    }

    /**
     * Write path without the authority check, used when deserialization restores the key.
     */
    private void restoreKeyString(String value) {
        writeKeyString(value);
    }

    /**
     * Retrieve the String value of this metadata object. Returns null when not
     * associated with a value.
     *
     * @return the String value, or null if not associated with a value.
     *
     */
    private String readValueString() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // if this object is fwd-ed, then lookup the real one:
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
        // if no valuestring, then return null:
        if ((data[start] & Connection.CCV_ISNULLVALUE) != 0) {
            // A null value is reported before any field offsets are computed.
            return null;
        }
        int pos = start;
        ++pos; // skip flag byte
        // skip the link field, if any:
        if ((data[start] & CCV_ISNULLLINK) == 0) {
            pos += packedLongLen(data, pos);
        }
        // skip the key string:
        pos += MetadataEntry.packedIntLen(data, pos) + MetadataEntry.unpackInt(data, pos);
        // the value string runs up to the end of the object
        int stringend = end;
        // pos now points past the key field, and the value occupies every byte up to end. For
        // example, start 100, a two-byte link, a one-byte prefix and a 4-byte key give pos 108;
        // with end 115 the value is 7 bytes.
        assert pos <= end;
        assert stringend <= end;
        // Same zero-first-byte rule as the key: a non-empty field beginning with zero is an 8-byte
        // id that redirects to the big string.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            // this is a pointer to a big string left in the object
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Read path guarded by checkReadAuthority.
     */
    String getValueString() {
        checkReadAuthority();
        return readValueString();
    }

    /**
     * Associate this metadata object with a String value. Setting it to null
     * results in no longer being associated with a String value.
     *
     * @param value the new String value, null to disassociate with a String
     *              value.
     *
     */
    private void writeValueString(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // if this object is fwd-ed, then lookup the real one:
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
        // determine oldlen and check if there is an old string
        int oldlen = 0;
        int fieldPos = 0; // points to old string
        long wasBigString = 0;
        // Clearing the null flag here is undone below if the new value is null, so a null-to-null
        // write leaves the byte unchanged.
        if ((data[start] & Connection.CCV_ISNULLVALUE) != 0) {
            // if this was a null value, then reset the nullvalue bit
            data[start] &= ~Connection.CCV_ISNULLVALUE;
        } else {
            int pos = start;
            ++pos; // skip flag byte
            // skip the link field, if any:
            if ((data[start] & CCV_ISNULLLINK) == 0) {
                pos += packedLongLen(data, pos);
            }
            // skip the key string:
            pos += MetadataEntry.packedIntLen(data, pos) + MetadataEntry.unpackInt(data, pos);
            fieldPos = pos;
            // Without a length prefix, the old value's size is its distance to the object end.
            int stringlength = end - fieldPos;
            int stringstart = fieldPos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // store new value
        if (value == null) {
            // Setting the flag before shrinking means the shortened object is read as having no
            // value field.
            data[start] |= CCV_ISNULLVALUE;
            // Removes the trailing value bytes, including an 8-byte big-string id. The big string
            // itself is deleted as well.
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldPos, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // if fieldpos==0 this meta value had a null-value,
            // so compute the fieldPos before writing
            if (fieldPos == 0) {
                // Recomputes the value position from the tag, link and key, because a previously
                // null value left fieldPos at 0.
                int pos = start;
                ++pos; // skip flag byte
                if ((data[start] & CCV_ISNULLLINK) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += MetadataEntry.packedIntLen(data, pos) + MetadataEntry.unpackInt(data, pos);
                fieldPos = pos;
            }
            // set the string value, check if the stringlength changes:
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 3) {
                bigString = true;
                // Unlike the key, no prefix is added, so len is the whole field width.
                len = 8; // there's only storage for the pointer to the big string
            }
            // Growing from a null value has oldlen 0, so enlarge must add every new byte.
            if (len < oldlen) {
                shrinkObject(data, slot, fieldPos, oldlen - len);
                // NO RELOADS required
            } else if (len > oldlen) {
                if (enlarge(data, slot, fieldPos, len - oldlen)) {
                    int relative = fieldPos - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104,
                                getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    // if this object is fwd-ed, then lookup the real one:
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128)
                                ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
            }
            // Big-string handling follows writeKeyString: repack under the old id, or store a new
            // id into freshly fetched data.
            if (bigString) {
                if (wasBigString != 0)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldPos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite(); // string may have created new pages !
                }
                Page.writeString(data, fieldPos, value);
            }
        }
    }

    /**
     * Public write path guarded by checkWriteAuthority.
     */
    void setValueString(String value) {
        checkWriteAuthority();
        writeValueString(value);
    }

    /**
     * Write path without the authority check, used when deserialization restores the value.
     */
    private void restoreValueString(String value) {
        writeValueString(value);
    }

    /**
     * Remove any big strings
     */
    @Override
    protected void deleteAnyBigStrings() {
        // Frees the big strings held by the key and by the value; the slot's own bytes are not
        // modified here.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // if this object is fwd-ed, then lookup the real one:
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
        int pos = start + 1; // skip tag
        // skip the link field, if any:
        if ((data[start] & CCV_ISNULLLINK) == 0) {
            pos += packedLongLen(data, pos);
        }
        int stringstart = pos;
        assert pos < end;
        // The key length is read once for the big-string test, while pos stays at the prefix until
        // the key is skipped below.
        int stringlength = unpackInt(data, pos);
        stringstart += packedIntLen(stringlength);
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
        // skip the key string
        pos += MetadataEntry.packedIntLen(data, pos) + MetadataEntry.unpackInt(data, pos);
        // A present value runs to end, so its width alone decides whether it can hold an 8-byte
        // id.
        if ((data[start] & CCV_ISNULLVALUE) == 0) {
            int stringstart1 = pos;
            int stringlength1 = end - stringstart1;
            assert stringstart1 <= end;
            if (data[stringstart1] == 0 && stringlength1 > 0) {
                assert stringlength1 == 8 : stringlength1;
                long stringId = getBigStringId(data, stringstart1);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    @Override
    public MetadataEntry cloneObjectTo(Session session) {
        // Flushes the original page before the target session loads the page with the same id,
        // then wraps the same slot number there; no slot bytes are copied by this method.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new MetadataEntry(clonePage, getSlot());
    }

    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        // Emits the raw flag byte, so the reader learns link and value presence from the same
        // bits; the link and the strings are handed to tasks.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // if this object is fwd-ed, then lookup the real one:
        if (data[start] <= -127) {
            long refps = (data[start] == -128)
                    ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
        int value = data[pos];
        serializer.writeByte((byte) value);
        pos++; // update for link field
        // unpack the link...
        if ((data[start] & CCV_ISNULLLINK) == 0) {
            // pos advances by the packed width of the decoded value, so the string task starts at
            // the key length prefix.
            long relDiff = unpackLong(data, pos);
            pos += packedLongLen(relDiff);
            long diff = getRelDiff(relDiff);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            MetadataEntry value1 = MetadataEntry.atSlot(idpage, idslot);
            // The SerializeObjectStep pushed next ends up ahead of StringFieldsWriter in the
            // returned chain, so the linked entry comes before this entry's strings.
            stack = new StringFieldsWriter(slotpage, start, end, pos, stack);
            stack = new SerializeObjectStep(value1, stack);
        } else {
            // Without a link, the string task starts at start + 1.
            stack = new StringFieldsWriter(slotpage, start, end, pos, stack);
        }
        return stack;
    }

    /**
     * Writes the key and, when present, the value of one slot, using the inherited freeSpace as a
     * cursor that begins at the key length prefix.
     */
    private class StringFieldsWriter extends SlotPageStep {

        StringFieldsWriter(Page slotpage, int start, int end, int pos, WriteTask next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            // The page array is fetched again at write time, while start, end and the cursor were
            // fixed when the task was built.
            byte[] data = slotPage.getDataReadOnly();
            assert freeSpace < end;
            int len = StoredObject.unpackInt(data, freeSpace);
            freeSpace += StoredObject.packedIntLen(len);
            assert freeSpace <= end;
            // Big strings are streamed from their own storage through serializeBigString; inline
            // bytes go out as UTF-8 of the stored length.
            if (data[freeSpace] == 0 && len > 0) {
                assert len == 8;
                long stringId = Connection.getBigStringId(data, freeSpace);
                Connection.serializeBigString(serializer, Connection.this.getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, freeSpace, len);
            }
            freeSpace += len;
            if ((data[start] & CCV_ISNULLVALUE) == 0) {
                // The value has no prefix, so its width is end minus the cursor after the key.
                int len1 = end - freeSpace;
                assert freeSpace <= end;
                if (data[freeSpace] == 0 && len1 > 0) {
                    assert len1 == 8;
                    long stringId = Connection.getBigStringId(data, freeSpace);
                    Connection.serializeBigString(serializer, Connection.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, freeSpace, len1);
                }
                freeSpace += len1;
            }
            // Post-processing runs after the strings, whether or not a value was present.
            Connection.this.serializePostProcess(serializer);
            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // Exactly one flag byte is read, matching the single byte serializeFields writes.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // The initial slot is minimal: one flag byte, one byte for a link if the flags say one
        // follows, and one byte for a zero key length. That is 3 bytes with a link and 2 without;
        // restoring the strings later enlarges it.
        int len = 1; // for flag byte
        // also add size for reference link
        if ((flags[0] & CCV_ISNULLLINK) == 0) {
            len++;
        }
        len++; // keystring length 0
        StoredObject owner = deserializer.currentOwner();
        long pageSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageSlot);
        int slot = getSlotFromPS(pageSlot);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // Points this wrapper at the new slot, so the restore calls in StringFieldsReader write
        // there.
        setPageAndSlot(page, slot);
        if ((flags[0] & CCV_ISNULLLINK) == 0) {
            // A type byte of -128 yields a reader with no link target. Any other type creates an
            // entry for DeserializeObjectStep, which precedes the reader in the returned chain.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new StringFieldsReader(null, flags, stack);
            } else {
                MetadataEntry value = MetadataEntry.atSlotOfType(null, 0, type);
                stack = new StringFieldsReader(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
        } else {
            stack = new StringFieldsReader(null, flags, stack);
        }
        return stack;
    }

    /**
     * Completes an entry after its linked object: it restores the link, then the key, then the
     * value if the saved flags mark one, all through the write methods that skip authority checks.
     */
    private class StringFieldsReader extends DeserializeStep {

        private final MetadataEntry linkTarget;
        private final byte[] flagBytes;

        StringFieldsReader(MetadataEntry value, byte[] flags, DeserializeStep stack) {
            super(stack);
            linkTarget = value;
            flagBytes = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (linkTarget != null) {
                Connection.this.restoreLinkTarget(linkTarget);
            }

            String value = deserializer.readString();
            Connection.this.restoreKeyString(value);

            // The saved flags decide whether a value string follows in the stream, mirroring the
            // check in StringFieldsWriter.
            if ((flagBytes[0] & CCV_ISNULLVALUE) == 0) {
                String value1 = deserializer.readString();
                Connection.this.restoreValueString(value1);
            }
            // Post-processing runs once the slot holds all restored fields.
            Connection.this.deserializePostProcess(deserializer);

            return stack;
        }
    }

    @Override
    public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
        // Uses the unchecked peek, so reference collection proceeds without the read-authority
        // check; a null result means the entry has no link.
        final MetadataEntry object = peekLinkTarget();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
