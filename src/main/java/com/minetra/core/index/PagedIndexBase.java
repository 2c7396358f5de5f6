/*
 * Stores an index record in a page slot as three header bytes followed by variable-length fields,
 * and reads, rewrites, serializes and restores each field in place. Every accessor first finds the
 * record through the slot directory and follows a forwarding entry to the real slot if there is
 * one. It then walks past the earlier fields to reach its own, because name and description are
 * optional and all later fields are packed to varying widths. Writers resize the record with
 * shrinkObject or enlarge, and when enlarge reports a move they find the record again before
 * writing. Serialization and restore run as chains of stack frames, so the path spec and document
 * objects are handled between the record's own bytes and a final post-processing step.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

// Abstract base for indexes whose record holds three flag bytes followed by the
// name, description, child index, referencing document, options, path spec and
// document fields. Flag 0x40 marks a missing name, flag 0x80 a missing
// description. A first byte of -128 or -127 marks a forwarded record.
abstract class PagedIndexBase extends PathValueIndexBase {

    /**
     * The body only hands page and slot to the superclass; no record bytes are read or checked
     * here.
     */
    PagedIndexBase(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing record as a MinetraMultiPathIndex without reading it; create is the path
     * that allocates a new record.
     */
    public static MinetraMultiPathIndex attach(final Page page, final int slot) {
        return new MinetraMultiPathIndex(page, slot);
    }

    /**
     * Returns the same kind of wrapper as attach for the given page and slot.
     */
    public static MinetraMultiPathIndex attachTyped(final Page page, final int slot, final int type) {
        return new MinetraMultiPathIndex(page, slot);
    }
    
    // INSTANTIATION Methods

    public static MinetraMultiPathIndex create(DomLibraryChild referenceNode, int indexType, String name, int options) {
        // Allocates a record near referenceNode's page and fills in the header, the optional name
        // and the options. The description starts absent, and the child index, referencing
        // document, path spec and document each get one reserved byte.
        Session session = referenceNode.getSession();

        // len counts the bytes of the new record: three header bytes, then the name's length
        // prefix and body, then one byte per reference and the packed options.
        int len = 3;
        // Name.
        boolean nameIsBig = false;
        int nameLen = 0;
        int nameOffset = 3;
        if (name != null) {
            nameLen = Page.encodedLength(name);
            // Names whose encoded length exceeds a third of the page size are stored as an 8-byte
            // big-string id instead. With a page size of 4096 the limit is 1365, so a 2000-byte
            // name takes its prefix plus 8 bytes in the record.
            if (nameLen > (session.getPageSize() / 3)) {
                nameIsBig = true;
                nameLen = 8;
            }
            len += packedIntLen(nameLen);
            // nameOffset is relative to start and points past the length prefix, at the first byte
            // of the name body.
            nameOffset = len;
            len += nameLen;
        }

        len++; // Child index.
        len++; // Referencing document.

        // The options int is packed after the child index and referencing document bytes, so its
        // offset is taken only after those two are counted.
        int optionsOffset = len;
        len += packedIntLen(options);

        len++; // Path spec.
        len++; // Document.

        // allocateObject returns page and slot packed into one long, which getPageFromPS and
        // getSlotFromPS split apart.
        long pageAndSlot = allocateObject(session, referenceNode.getPageid(), len);
        Page page = getPageFromPS(session, pageAndSlot);
        int slot = getSlotFromPS(pageAndSlot);

        byte[] d = page.getDataReadWrite();
        int str = getOffset(d, slot);
        // The slot directory entry at str holds the record's start offset within the page data.
        int start = Page.readUnsignedShort(d, str);

        d[start] = 0;
        // Masking to seven bits keeps the first byte between 0 and 127. A new record therefore
        // never reads as one of the negative forwarding markers.
        d[start] |= (indexType & 0x7F) << 0; // Store the index type.
        // Flag bits start as 0x3F. Bit 0x40 is added below only when there is no name, and bit
        // 0x80 is always added, so a new index never has a description.
        d[start + getFlagOffset(d, start)] = 0x3F;
        // The header's options byte at offset 2 is set to 0xFF; the packed options value itself
        // goes in the later options field.
        d[start + getOptionsOffset(d, start)] = (byte) 0xFF;

        if (name == null) {
            d[start + getFlagOffset(d, start)] |= 0x40;
        } else {
            // The length prefix goes at start+3, right after the header, and holds 8 when the name
            // is a big string.
            packInt(d, start + 3, nameLen);
            if (nameIsBig) {
                // Ref to big string.
                long ownerId = referenceNode.getPageid();
                // The writable array is fetched again after packBigString and before the id is
                // written into the name body.
                long stringId = packBigString(session, ownerId, name);
                d = page.getDataReadWrite();
                setBigStringId(d, start + nameOffset, stringId);
            } else {
                // Short names are encoded inline, directly after their length prefix.
                Page.writeString(d, start + nameOffset, name);
            }
        }

        d[start + getFlagOffset(d, start)] |= 0x80;

        // len reserved exactly packedIntLen(options) bytes at this offset, so the packed value
        // fills its field without resizing.
        packInt(d, start + optionsOffset, options);

        return new MinetraMultiPathIndex(page, slot);
    }

    @Override
    DomLibraryChild newDocumentNode() {
        // Uses the owner id directly as a page id and wraps slot 0 of that page as a
        // DomLibraryChild.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    // Field offset and presence helpers.

    private static int getTypeOffset(byte[] d, int str) {
        // The header layout is fixed: type at offset 0, flags at 1, the options byte at 2 and
        // variable fields from 3. The offset helpers therefore ignore their arguments.
        return 0;
    }

    /**
     * The presence predicates in this group each return a constant false, so fields are included
     * or skipped only according to the 0x40 and 0x80 flag bits.
     */
    private static boolean hasNoType(byte[] d, int str) {
        return false;
    }

    private boolean hasPendingWork() {
        return false;
    }

    /**
     * Offset of the flags byte; every name and description presence test reads start plus this
     * value.
     */
    private static int getFlagOffset(byte[] d, int str) {
        return 1;
    }

    private static boolean isFieldAbsent(byte[] d, int str) {
        return false;
    }

    private boolean hasSecondaryFlag() {
        return false;
    }

    private static int getOptionsOffset(byte[] d, int str) {
        return 2;
    }

    private static boolean isOptionsAbsent(byte[] d, int str) {
        return false;
    }

    private boolean isDetached() {
        return false;
    }

    /**
     * Offset of the first variable field. That is the name's length prefix when a name is present,
     * otherwise the description or the child index.
     */
    private static int getValueOffset(byte[] d, int str) {
        return 3;
    }

    // Read/update routines for fields that may be stored as big strings.

    private String readName() {
        // Returns null when flag 0x40 is set. Otherwise it decodes the inline name bytes, or loads
        // the big string whose id fills the 8-byte body.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadOnly();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        // The slot's end offset sits two bytes before its start offset in the directory. If end <=
        // start the slot holds no live record, and OBJECT_DEAD is thrown.
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            // Forwarded record: follow the reference.
            long refps;
            // Marker 0x80 carries a packed relative offset right after it, added to this object's
            // own page-and-slot. The other marker takes its target from getForwardedOid.
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            // From here on, d, slot, start and end describe the target slot, so every later offset
            // is read from the forwarded record.
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        // With flag 0x40 set nothing is stored for the name, and the description or child index
        // begins at offset 3.
        if (isFieldAbsent(d, start) || (d[start + getFlagOffset(d, start)] & 0x40) != 0) { return null; }
        int fs = start;
        fs += getValueOffset(d, start);
        assert fs < end;
        // The name field is a packed length followed by that many bytes; fs is moved past the
        // prefix by the prefix's own width.
        int stringlength = unpackInt(d, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // A zero first byte with a non-zero length marks a big-string reference. An empty name has
        // length 0 and always takes the inline branch.
        if (d[fs] == 0 && stringend > fs) {
            // Big String.
            assert stringend - fs == 8;
            long stringId = getBigStringId(d, fs);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(d, fs, stringend);
        }
    }

    @Override
    String fetchName() {
        // fetchName puts the read-authority check in front of the shared readName.
        checkReadAuthority();
        return readName();
    }

    private String getNameUnchecked() {
        return readName();
    }

    /**
     * Replaces the name in place. It measures the old field, adjusts the record by the size
     * difference, then writes the new prefix and body, creating, refilling or deleting the
     * big-string object when the old or new value is big.
     */
    private void writeName(String value) {
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadWrite();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        // Writers follow forwarding the same way as readers but take writable arrays, so every
        // change lands in the target slot.
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        // oldlen is prefix plus body of the current name, fo is its offset and wasBigString is its
        // big-string id; all three stay 0 when the name is absent.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            int fs = start;
            fs += getValueOffset(d, start);
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(d, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // If the prefix takes one byte, an inline 5-byte name gives oldlen 6 and a big name
            // gives oldlen 9.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (d[stringstart] == 0 && stringlength > 0) {
                // Big String.
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(d, stringstart);
            }
        } else {
            if (hasSecondaryFlag()) {
                slotpage = getPage();
                d = slotpage.getDataReadWrite();
                slot = getSlot();
                str = getOffset(d, slot);
                start = Page.readUnsignedShort(d, str);
                end = Page.readUnsignedShort(d, str - 2);
                if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                    .getName() + "(" + getPageid() + ", " + getSlot() + ")"); }
                if (d[start] <= (byte) 0x81) {
                    long refps;
                    if (d[start] == (byte) 0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    d = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(d, 27) : slot;
                    str = getOffset(d, slot);
                    start = Page.readUnsignedShort(d, str);
                    end = Page.readUnsignedShort(d, str - 2);
                    assert end > start;
                }
            }
            // Clearing 0x40 marks the name present before it is written; when value is null the
            // bit is set again just below.
            d[start + getFlagOffset(d, start)] &= ~0x40;
        }
        if (value == null) {
            // A null value restores the absent flag, removes the old bytes from the record and
            // then deletes any old big string, so it is not left behind.
            d[start + getFlagOffset(d, start)] |= 0x40;
            if (oldlen != 0) shrinkObject(d, slot, fo, oldlen);
            if (wasBigString != 0) deleteBigString(getSession(), getOwnerId(), wasBigString);
        } else {
            // With no old name, fo is the first variable field, and enlarge opens room there ahead
            // of the fields that follow.
            if (fo == 0) {
                int fs = start;
                fs += getValueOffset(d, start);
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Same threshold as in create: more than a third of the page size switches to an
            // 8-byte big-string id.
            if (len > (getPageSize() / 3)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Only the size difference is removed or added at fo, so later fields shift rather
            // than being rewritten. Replacing one big name with another gives equal sizes, so no
            // resize happens and the old id stays in place.
            if (len < oldlen) {
                shrinkObject(d, slot, fo, oldlen - len);
            } else if (len > oldlen && enlarge(d, slot, fo, len - oldlen)) {
                // Page may have changed position in course of enlarging.
                int relative = fo - start;
                // A true result from enlarge is treated as the record having moved. The record is
                // found again, and fo is rebuilt from its distance to start, which enlarging at fo
                // does not change.
                slotpage = getPage();
                d = slotpage.getDataReadWrite();
                slot = getSlot();
                str = getOffset(d, slot);
                start = Page.readUnsignedShort(d, str);
                end = Page.readUnsignedShort(d, str - 2);
                if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                    .getName() + "(" + getPageid() + ", " + getSlot() + ")"); }
                if (d[start] <= (byte) 0x81) {
                    long refps;
                    if (d[start] == (byte) 0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    d = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(d, 27) : slot;
                    str = getOffset(d, slot);
                    start = Page.readUnsignedShort(d, str);
                    end = Page.readUnsignedShort(d, str - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            // The new length prefix is written first; fo then advances to the start of the body.
            packInt(d, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // An existing big string is refilled under its old id, which already sits in the
                // body. A new big string gets a fresh id, written into the body after the array is
                // fetched again.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    d = slotpage.getDataReadWrite();
                    setBigStringId(d, fo, stringId);
                }
            } else {
                // Going from big to inline deletes the old big string and fetches the writable
                // array again before the inline bytes are written.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    d = slotpage.getDataReadWrite();
                }
                Page.writeString(d, fo, value);
            }
        }
    }

    @Override
    void storeName(String value) {
        // storeName checks write authority before delegating to writeName.
        checkWriteAuthority();
        writeName(value);
    }

    /**
     * Skips the write-authority check; deserializeFields calls it while restoring a record.
     */
    private void writeNameUnchecked(String value) {
        writeName(value);
    }

    private String readDescription() {
        checkInterrupt();
        // Follows the same steps as readName but tests flag 0x80, and starts after the name when
        // one is present.
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadOnly();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        // Flag 0x80 set means no description is stored, so null is returned.
        if (isFieldAbsent(d, start) || (d[start + getFlagOffset(d, start)] & 0x80) != 0) { return null; }
        int fs = start;
        fs += getValueOffset(d, start);
        // A present name is skipped by adding its prefix width and body length. With a 1-byte
        // prefix and a 5-byte name, fs moves from start+3 to start+9.
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        assert fs < end;
        int stringlength = unpackInt(d, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // Big-string detection matches the name: a zero first byte with non-zero length means the
        // body is an 8-byte id.
        if (d[fs] == 0 && stringend > fs) {
            // Big String.
            assert stringend - fs == 8;
            long stringId = getBigStringId(d, fs);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(d, fs, stringend);
        }
    }

    @Override
    public String getDescription() {
        // getDescription checks read authority before readDescription.
        checkReadAuthority();
        return readDescription();
    }

    private String readDescriptionUnchecked() {
        return readDescription();
    }

    private void writeDescription(String value) {
        // Mirrors writeName for the description: the field is found past any name, and its
        // presence bit is 0x80.
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadWrite();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // An existing description is measured at its own offset, after the name has been skipped
        // when present.
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            int fs = start;
            fs += getValueOffset(d, start);
            if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
                fs += packedIntLen(d, fs) + unpackInt(d, fs);
            }
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(d, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (d[stringstart] == 0 && stringlength > 0) {
                // Big String.
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(d, stringstart);
            }
        } else {
            if (hasSecondaryFlag()) {
                slotpage = getPage();
                d = slotpage.getDataReadWrite();
                slot = getSlot();
                str = getOffset(d, slot);
                start = Page.readUnsignedShort(d, str);
                end = Page.readUnsignedShort(d, str - 2);
                if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                    .getName() + "(" + getPageid() + ", " + getSlot() + ")"); }
                if (d[start] <= (byte) 0x81) {
                    long refps;
                    if (d[start] == (byte) 0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    d = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(d, 27) : slot;
                    str = getOffset(d, slot);
                    start = Page.readUnsignedShort(d, str);
                    end = Page.readUnsignedShort(d, str - 2);
                    assert end > start;
                }
            }
            // Clearing 0x80 marks the description present while it is written; a null value sets
            // it again below.
            d[start + getFlagOffset(d, start)] &= ~0x80;
        }
        if (value == null) {
            d[start + getFlagOffset(d, start)] |= 0x80;
            if (oldlen != 0) shrinkObject(d, slot, fo, oldlen);
            if (wasBigString != 0) deleteBigString(getSession(), getOwnerId(), wasBigString);
        } else {
            // With no existing description, the insertion point is just after the name, or at the
            // first variable field when there is no name.
            if (fo == 0) {
                int fs = start;
                fs += getValueOffset(d, start);
                if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
                    fs += packedIntLen(d, fs) + unpackInt(d, fs);
                }
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Descriptions use the same page-size-third threshold as names for switching to a big
            // string.
            if (len > (getPageSize() / 3)) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // As for names, only the size difference is shrunk or grown at fo, and two big values
            // of equal size need no resize.
            if (len < oldlen) {
                shrinkObject(d, slot, fo, oldlen - len);
            } else if (len > oldlen && enlarge(d, slot, fo, len - oldlen)) {
                // Page may have changed position in course of enlarging.
                int relative = fo - start;
                // The record may have moved during enlarge, so it is found again and fo is rebuilt
                // from its offset relative to start.
                slotpage = getPage();
                d = slotpage.getDataReadWrite();
                slot = getSlot();
                str = getOffset(d, slot);
                start = Page.readUnsignedShort(d, str);
                end = Page.readUnsignedShort(d, str - 2);
                if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                    .getName() + "(" + getPageid() + ", " + getSlot() + ")"); }
                if (d[start] <= (byte) 0x81) {
                    long refps;
                    if (d[start] == (byte) 0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    d = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(d, 27) : slot;
                    str = getOffset(d, slot);
                    start = Page.readUnsignedShort(d, str);
                    end = Page.readUnsignedShort(d, str - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            packInt(d, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // An old big string is refilled under its id; otherwise a new one is allocated and
                // its id written after the array is fetched again.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    d = slotpage.getDataReadWrite();
                    setBigStringId(d, fo, stringId);
                }
            } else {
                // A big description replaced by an inline one has its big string deleted before
                // the inline bytes are written.
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    d = slotpage.getDataReadWrite();
                }
                Page.writeString(d, fo, value);
            }
        }
    }

    @Override
    public void setDescription(String value) {
        // setDescription checks write authority before writeDescription.
        checkWriteAuthority();
        writeDescription(value);
    }

    private void writeDescriptionUnchecked(String value) {
        // Skips the write-authority check; deserializeFields uses it to restore a present
        // description.
        writeDescription(value);
    }

    private IndexBase readChildIndex() {
        // Reads the child index with lock type 0.
        return loadChildIndex(0);
    }

    private IndexBase loadChildIndex(int lockType) {
        // Walks past the header, name and description to the child index field, a packed relative
        // reference in which 0 means none.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadOnly();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        fs += getValueOffset(d, start);
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        assert fs < end;
        // A stored value is turned into a page-and-slot difference by getRelDiff and added to this
        // object's page-and-slot. The writers use the same base, so the reference stays valid
        // whether or not the record is forwarded.
        long packedRef = unpackLong(d, fs);
        if (packedRef == 0) return null;
        long diff = getRelDiff(packedRef);
        long pageAndSlot = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(pageAndSlot);
        int idslot = getSlotFromPS(pageAndSlot);
        // Takes the page with the requested lock type before the index is built.
        // loadSerialIndexBase passes 2 and readChildIndex passes 0.
        idpage.getDataWithLock(lockType);
        return IndexBase.newIndexBase(idpage, idslot);
    }

    @Override
    public IndexBase loadIndexBase() {
        // loadIndexBase checks read authority before reading the child index with lock type 0.
        checkReadAuthority();
        return readChildIndex();
    }

    private IndexBase readChildIndexUnchecked() {
        return readChildIndex();
    }

    @Override
    IndexBase loadSerialIndexBase() {
        // No authority check here; the child index page is taken with lock type 2 before the index
        // is built.
        return loadChildIndex(2);
    }

    private void writeChildIndex(IndexBase value) {
        // Stores value as a packed difference from this object's page-and-slot, or 0 for null, and
        // resizes the record when the packed width changes.
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadWrite();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        fs += getValueOffset(d, start);
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        int fo = fs;
        assert fo < end;
        // oldlen is the width of the long currently packed at fo, read from the bytes themselves.
        int oldlen = packedLongLen(d, fo);
        long packedRef;
        if (value == null) {
            packedRef = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // Readers treat a stored 0 as null, and the assertion rules out a zero difference.
            assert diff != 0 : diff;
            packedRef = getAbsDiff(diff);
        }
        // When the new packed width differs, the later fields shift by the difference; a wider
        // value may cause enlarge to move the record.
        int len = packedLongLen(packedRef);
        if (len < oldlen) {
            shrinkObject(d, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(d, slot, fo, len - oldlen)) {
            // Page may have changed position in course of enlarging.
            int relative = fo - start;
            // After a move the record is found again, and fo is recomputed from its offset
            // relative to start.
            slotpage = getPage();
            d = slotpage.getDataReadWrite();
            slot = getSlot();
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                .getName() + "(" + getPageid() + ", " + getSlot() + ")"); }
            if (d[start] <= (byte) 0x81) {
                long refps;
                if (d[start] == (byte) 0x80) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                d = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(d, 27) : slot;
                str = getOffset(d, slot);
                start = Page.readUnsignedShort(d, str);
                end = Page.readUnsignedShort(d, str - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(d, fo, packedRef);
    }

    @Override
    void assignIndexBase(IndexBase value) {
        // assignIndexBase checks write authority before writing the child index reference.
        checkWriteAuthority();
        writeChildIndex(value);
    }

    public void writeChildIndexUnchecked(IndexBase value) {
        // Public writer without the authority check.
        writeChildIndex(value);
    }

    private DomLibraryChild readOwnerNode() {
        // The referencing document follows the child index, so that packed long is skipped by its
        // encoded width before this field is read.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadOnly();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        fs += getValueOffset(d, start);
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        fs += packedLongLen(d, fs);
        assert fs < end;
        long packedRef = unpackLong(d, fs);
        // A stored 0 means no referencing document, and null is returned.
        if (packedRef == 0) return null;
        long diff = getRelDiff(packedRef);
        long pageAndSlot = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(pageAndSlot);
        int idslot = getSlotFromPS(pageAndSlot);
        return DomLibraryChild.newDomLibraryChild(idpage, idslot);
    }

    @Override
    public DomLibraryChild getOwnerDocument() {
        checkReadAuthority();
        // getOwnerDocument checks read authority before readOwnerNode.
        return readOwnerNode();
    }

    private DomLibraryChild readOwnerNodeUnchecked() {
        return readOwnerNode();
    }

    private void writeOwnerNode(DomLibraryChild value) {
        // Mirrors writeChildIndex one field later, after the child index reference has been
        // skipped.
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadWrite();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        fs += getValueOffset(d, start);
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        fs += packedLongLen(d, fs);
        int fo = fs;
        assert fo < end;
        int oldlen = packedLongLen(d, fo);
        long packedRef;
        if (value == null) {
            packedRef = 0;
        } else {
            // The difference is taken from this object's page-and-slot, matching how readOwnerNode
            // resolves it.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packedRef = getAbsDiff(diff);
        }
        int len = packedLongLen(packedRef);
        if (len < oldlen) {
            shrinkObject(d, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(d, slot, fo, len - oldlen)) {
            // Page may have changed position in course of enlarging.
            int relative = fo - start;
            slotpage = getPage();
            d = slotpage.getDataReadWrite();
            slot = getSlot();
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                .getName() + "(" + getPageid() + ", " + getSlot() + ")"); }
            if (d[start] <= (byte) 0x81) {
                long refps;
                if (d[start] == (byte) 0x80) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                d = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(d, 27) : slot;
                str = getOffset(d, slot);
                start = Page.readUnsignedShort(d, str);
                end = Page.readUnsignedShort(d, str - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(d, fo, packedRef);
    }

    @Override
    void attach(DomLibraryChild value) {
        // attach(DomLibraryChild) checks write authority, then stores the referencing document
        // reference.
        checkWriteAuthority();
        writeOwnerNode(value);
    }

    private void writeOwnerNodeUnchecked(DomLibraryChild value) {
        writeOwnerNode(value);
    }

    private int readOptions() {
        // Options lie after both references; the packed int is returned exactly as stored.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadOnly();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        fs += getValueOffset(d, start);
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        fs += packedLongLen(d, fs);
        fs += packedLongLen(d, fs);
        assert fs < end;
        return unpackInt(d, fs);
    }

    @Override
    int getRawOptions() {
        // getRawOptions checks read authority before readOptions.
        checkReadAuthority();
        return readOptions();
    }

    private int readOptionsUnchecked() {
        return readOptions();
    }

    private void writeOptions(int value) {
        // Repacks options at their offset and resizes when the packed width differs; if a larger
        // value needs more bytes, enlarge makes room and may move the record.
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadWrite();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        fs += getValueOffset(d, start);
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        fs += packedLongLen(d, fs);
        fs += packedLongLen(d, fs);
        int fo = fs;
        assert fo < end;
        // oldlen is the width of the options int packed at fo, compared with the width the new
        // value needs.
        int oldlen = packedIntLen(d, fo);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(d, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(d, slot, fo, len - oldlen)) {
            // Page may have changed position in course of enlarging.
            int relative = fo - start;
            slotpage = getPage();
            d = slotpage.getDataReadWrite();
            slot = getSlot();
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                .getName() + "(" + getPageid() + ", " + getSlot() + ")"); }
            if (d[start] <= (byte) 0x81) {
                long refps;
                if (d[start] == (byte) 0x80) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                d = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(d, 27) : slot;
                str = getOffset(d, slot);
                start = Page.readUnsignedShort(d, str);
                end = Page.readUnsignedShort(d, str - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packInt(d, fo, value);
    }

    @Override
    void setRawOptions(int value) {
        // setRawOptions checks write authority before writeOptions.
        checkWriteAuthority();
        writeOptions(value);
    }

    private void writeOptionsUnchecked(int value) {
        // Skips the write-authority check; deserializeFields restores options through it.
        writeOptions(value);
    }

    private PersistentPathSpec readReferencedIndex() {
        // The path spec reference follows the options field and is resolved through
        // PersistentPathSpec.fromPageSlot.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadOnly();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        fs += getValueOffset(d, start);
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        fs += packedLongLen(d, fs);
        fs += packedLongLen(d, fs);
        // Options are skipped by their own packed width, read from the bytes at fs.
        fs += packedIntLen(d, fs);
        assert fs < end;
        long packedRef = unpackLong(d, fs);
        if (packedRef == 0) return null;
        long diff = getRelDiff(packedRef);
        long pageAndSlot = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(pageAndSlot);
        int idslot = getSlotFromPS(pageAndSlot);
        return PersistentPathSpec.fromPageSlot(idpage, idslot);
    }

    @Override
    PersistentPathSpec getHead() {
        // getHead checks read authority, then returns the path spec or null when the stored
        // reference is 0.
        checkReadAuthority();
        return readReferencedIndex();
    }

    private PersistentPathSpec readReferencedIndexUnchecked() {
        return readReferencedIndex();
    }

    private void writeReferencedIndex(PersistentPathSpec value) {
        // Writes the path spec reference as a packed difference from this object's page-and-slot,
        // or 0 for null.
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadWrite();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        fs += getValueOffset(d, start);
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        fs += packedLongLen(d, fs);
        fs += packedLongLen(d, fs);
        fs += packedIntLen(d, fs);
        int fo = fs;
        assert fo < end;
        int oldlen = packedLongLen(d, fo);
        long packedRef;
        if (value == null) {
            packedRef = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packedRef = getAbsDiff(diff);
        }
        int len = packedLongLen(packedRef);
        if (len < oldlen) {
            shrinkObject(d, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(d, slot, fo, len - oldlen)) {
            // Page may have changed position in course of enlarging.
            int relative = fo - start;
            slotpage = getPage();
            d = slotpage.getDataReadWrite();
            slot = getSlot();
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                .getName() + "(" + getPageid() + ", " + getSlot() + ")"); }
            if (d[start] <= (byte) 0x81) {
                long refps;
                if (d[start] == (byte) 0x80) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                d = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(d, 27) : slot;
                str = getOffset(d, slot);
                start = Page.readUnsignedShort(d, str);
                end = Page.readUnsignedShort(d, str - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(d, fo, packedRef);
    }

    void setReferencedIndex(PersistentPathSpec value) {
        // Checks write authority, then stores the path spec reference.
        checkWriteAuthority();
        writeReferencedIndex(value);
    }

    private void writeReferencedIndexUnchecked(PersistentPathSpec value) {
        // Skips the authority check; IndexRestoreFrame stores the restored path spec through it.
        writeReferencedIndex(value);
    }

    private DomDocument readDocument() {
        // The document reference is the last field, reached after skipping the path spec's packed
        // width.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadOnly();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        fs += getValueOffset(d, start);
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        fs += packedLongLen(d, fs);
        fs += packedLongLen(d, fs);
        fs += packedIntLen(d, fs);
        fs += packedLongLen(d, fs);
        assert fs < end;
        long packedRef = unpackLong(d, fs);
        if (packedRef == 0) return null;
        long diff = getRelDiff(packedRef);
        long pageAndSlot = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(pageAndSlot);
        int idslot = getSlotFromPS(pageAndSlot);
        return DomDocument.newDomDocument(idpage, idslot);
    }

    public DomDocument getDocument() {
        // Checks read authority, then returns the document or null.
        checkReadAuthority();
        return readDocument();
    }

    private DomDocument readDocumentUnchecked() {
        return readDocument();
    }

    private void writeDocument(DomDocument value) {
        // Writes the document reference last in the record, resizing it when the packed width
        // changes.
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadWrite();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        fs += getValueOffset(d, start);
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        fs += packedLongLen(d, fs);
        fs += packedLongLen(d, fs);
        fs += packedIntLen(d, fs);
        fs += packedLongLen(d, fs);
        int fo = fs;
        assert fo < end;
        int oldlen = packedLongLen(d, fo);
        long packedRef;
        if (value == null) {
            packedRef = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packedRef = getAbsDiff(diff);
        }
        int len = packedLongLen(packedRef);
        if (len < oldlen) {
            shrinkObject(d, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(d, slot, fo, len - oldlen)) {
            // Page may have changed position in course of enlarging.
            int relative = fo - start;
            slotpage = getPage();
            d = slotpage.getDataReadWrite();
            slot = getSlot();
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
                .getName() + "(" + getPageid() + ", " + getSlot() + ")"); }
            if (d[start] <= (byte) 0x81) {
                long refps;
                if (d[start] == (byte) 0x80) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                d = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(d, 27) : slot;
                str = getOffset(d, slot);
                start = Page.readUnsignedShort(d, str);
                end = Page.readUnsignedShort(d, str - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(d, fo, packedRef);
    }

    public void setDocument(DomDocument value) {
        // Checks write authority, then stores the document reference.
        checkWriteAuthority();
        writeDocument(value);
    }

    private void writeDocumentUnchecked(DomDocument value) {
        // Skips the authority check; DocumentRestoreFrame stores the restored document through it.
        writeDocument(value);
    }

    @Override
    protected void deleteAnyBigStrings() {
        // Deletes the big-string objects behind name and description while reading the record; the
        // record's own bytes are not changed.
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadOnly();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")"); }
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        // fs starts at the first variable field, where the name's prefix sits when a name is
        // present.
        int fs = start + getValueOffset(d, start);
        // delete Name if it's big.
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            int stringstart = fs;
            assert fs < end;
            int stringlength = unpackInt(d, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (d[stringstart] == 0 && stringlength > 0) {
                // Big String.
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(d, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // fs moves past the name only after its big string has been handled, so the description
        // check reads the right offset.
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            fs += packedIntLen(d, fs) + unpackInt(d, fs);
        }
        // delete Description if it's big.
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            int stringstart = fs;
            assert fs < end;
            int stringlength = unpackInt(d, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (d[stringstart] == 0 && stringlength > 0) {
                // Big String.
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(d, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    public MinetraMultiPathIndex cloneIndex(Session clusterInSession) {
        // Flushes this page, then opens the page with the same id in clusterInSession and wraps
        // the same slot there; this method copies no record bytes itself.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = clusterInSession.getPage(origPage.getPageId());
        return attach(clonePage, getSlot());
    }

    // Writes the record's own fields, then queues the referenced path spec and
    // document for serialization.
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        // Output order is the three header bytes, then each present string, then the options'
        // packed bytes. The child index and referencing document references are skipped and not
        // written.
        Page slotpage = getPage();
        byte[] d = slotpage.getDataReadOnly();
        int slot = getSlot();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);
        int end = Page.readUnsignedShort(d, str - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
            + "(" + getPageid() + ", " + getSlot() + ")");
        // The record's bytes come from the forwarded slot when there is one, while references are
        // still resolved against this object's page-and-slot.
        if (d[start] <= (byte) 0x81) {
            long refps;
            if (d[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(d, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            d = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(d, 27) : slot;
            str = getOffset(d, slot);
            start = Page.readUnsignedShort(d, str);
            end = Page.readUnsignedShort(d, str - 2);
            assert end > start;
        }
        int fs = start;
        // These three guards always pass, so every header byte is copied in order and fs ends at
        // start+3.
        if (!hasNoType(d, start)) {
            // Copy Index type (start + getTypeOffset(d, start)).
            int value = (d[fs] & 0xFF);
            serializer.writeByte((byte) value);
            fs += 1;
        }
        if (!isFieldAbsent(d, start)) {
            // Copy flags (start + getFlagOffset(d, start)).
            int value = (d[fs] & 0xFF);
            serializer.writeByte((byte) value);
            fs += 1;
        }
        if (!isOptionsAbsent(d, start)) {
            // Copy options (start + getOptionsOffset(d, start)).
            int value = (d[fs] & 0xFF);
            serializer.writeByte((byte) value);
            fs += 1;
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x40) == 0) {
            assert fs < end;
            int len = unpackInt(d, fs);
            fs += packedIntLen(len);
            assert fs <= end;
            // A big name goes through serializeBigString instead of copying its 8-byte id.
            if (d[fs] == 0 && len > 0) {
                // Name refers to a big string.
                assert len == 8;
                long stringId = getBigStringId(d, fs);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                // Inline names are copied as their stored encoded bytes, len of them.
                serializer.writeUtf8Bytes(d, fs, len);
            }
            fs += len;
        }
        if (!isFieldAbsent(d, start) && (d[start + getFlagOffset(d, start)] & 0x80) == 0) {
            assert fs < end;
            int len = unpackInt(d, fs);
            fs += packedIntLen(len);
            assert fs <= end;
            if (d[fs] == 0 && len > 0) {
                // Description refers to a big string.
                assert len == 8;
                long stringId = getBigStringId(d, fs);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(d, fs, len);
            }
            fs += len;
        }
        // The child index and referencing document are read only to learn their widths and skip
        // them.
        long childRef = unpackLong(d, fs);
        fs += packedLongLen(childRef);
        long ownerRef = unpackLong(d, fs);
        fs += packedLongLen(ownerRef);
        assert fs < end;
        // Options are copied as their packed bytes, packedIntLen(d, fs) of them, without
        // unpacking.
        int len = packedIntLen(d, fs);
        serializer.writeRawBytes(d, fs, len);
        fs += len;
        // The path spec reference is unpacked and fs moves to the document field, which
        // SerializeRefFrame reads later.
        long specRef = unpackLong(d, fs);
        fs += packedLongLen(specRef);

        // Handle the reference entry.
        PersistentPathSpec value; // Referenced object.
        if (specRef == 0) {
            value = null;
        } else {
            long diff = getRelDiff(specRef);
            long pageAndSlot = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(pageAndSlot);
            int idslot = getSlotFromPS(pageAndSlot);
            value = PersistentPathSpec.fromPageSlot(idpage, idslot);
        }

        // SerializeRefFrame gets fs pointing at the document field. The ObjectSerializeStep for
        // the path spec is linked on top of it, so the path spec comes before the document.
        stack = new SerializeRefFrame(slotpage, start, end, fs, stack);

        // SERIALIZATION OF REFERENCED OBJECT(S).

        stack = new ObjectSerializeStep(value, stack);

        return stack;
    }

    /**
     * Last frame for this record: once reached, it calls serializePostProcess on the enclosing
     * index.
     */
    private class SerializePostFrame extends PageSlotBase {
        SerializePostFrame(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            slotPage.getDataReadOnly();
            PagedIndexBase.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Reads the document reference at the offset kept in freeSlots and builds the DomDocument it
     * names. It then links SerializePostFrame under an ObjectSerializeStep for that document.
     */
    private class SerializeRefFrame extends PageSlotBase {
        SerializeRefFrame(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // The array is taken from the page again because this step runs after serializeFields
            // has returned.
            byte[] d = slotPage.getDataReadOnly();
            long documentRef = StoredObject.unpackLong(d, freeSlots);
            // freeSlots is advanced past the document reference before it is passed to
            // SerializePostFrame.
            freeSlots += StoredObject.packedLongLen(documentRef);
            // Handle the reference entry.
            DomDocument value; // Referenced object.
            if (documentRef == 0) {
                value = null;
            } else {
                // Resolved against the enclosing index's page-and-slot, as in readDocument.
                long diff = PagedIndexBase.getRelDiff(documentRef);
                long pageAndSlot = PagedIndexBase.this.getPageAndSlot() + diff;
                Page idpage = PagedIndexBase.this.getPageFromPS(pageAndSlot);
                int idslot = StoredObject.getSlotFromPS(pageAndSlot);
                value = DomDocument.newDomDocument(idpage, idslot);
            }

            stack = new SerializePostFrame(slotPage, start, end, freeSlots, stack);

            // SERIALIZATION OF REFERENCED OBJECT(S)
            // DATA.
            stack = new ObjectSerializeStep(value, stack);
            return stack;
        }
    }

    // Restore steps for the referenced path spec and document, run after the
    // record has been created.

    private class IndexRestoreFrame extends DeserializeStep {
        /**
         * The path spec being restored, or null when the stream held the -128 marker.
         */
        private final PersistentPathSpec indexValue;
        /**
         * The three header bytes read by deserializeFields, passed on unchanged to
         * DocumentRestoreFrame.
         */
        private final byte[] flags;
        private final int[] bytePos;

        IndexRestoreFrame(PersistentPathSpec value, final byte[] flags, final int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.indexValue = value;
            this.flags = flags;
            this.bytePos = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // A non-null path spec's reference is stored first; then the document's type byte is
            // read from the stream.
            if (indexValue != null) PagedIndexBase.this.writeReferencedIndexUnchecked(indexValue);
            int type = deserializer.readByte();
            // A type of -128 means no document. Otherwise a DomDocument of that type is created,
            // and its ObjectDeserializeStep is linked above DocumentRestoreFrame.
            if (type == -128) {
                stack = new DocumentRestoreFrame(null, flags, bytePos, stack);
            } else {
                DomDocument value = DomDocument.newDomDocument(null, 0, type);
                stack = new DocumentRestoreFrame(value, flags, bytePos, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    private class DocumentRestoreFrame extends DeserializeStep {
        /**
         * The document being restored, or null when the stream held the -128 marker.
         */
        private final DomDocument document;
        private final byte[] flags;
        private final int[] bytePos;

        DocumentRestoreFrame(DomDocument value, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            this.document = value;
            this.flags = flags;
            this.bytePos = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Stores the document reference if there is one, then runs deserializePostProcess as
            // the final step for this record.
            if (document != null) PagedIndexBase.this.writeDocumentUnchecked(document);
            PagedIndexBase.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // flags holds the three header bytes in stream order. bytepos maps header positions to
        // indexes in flags, here one to one, so flags[bytepos[1]] is the flags byte.
        final byte[] flags = new byte[3];
        final int[] bytepos = new int[3];

        byte flag0 = deserializer.readByte();
        bytepos[0] = 0;
        flags[0] = flag0;

        byte flag1 = deserializer.readByte();
        bytepos[1] = 1;
        flags[1] = flag1;

        byte flag2 = deserializer.readByte();
        bytepos[2] = 2;
        flags[2] = flag2;

        Session session = deserializer.getSession();

        // len reserves three header bytes, one byte per present string and one per remaining
        // field; the string writers below grow the record to full size. With both 0x40 and 0x80
        // clear len is 10, with both set it is 8.
        int len = 3;
        // Name.
        if ((flags[bytepos[1]] & 0x40) == 0) {
            len++;
        }
        // Description.
        if ((flags[bytepos[1]] & 0x80) == 0) {
            len++;
        }
        len++; // Child index.
        len++; // Referencing document.
        len++; // Options.
        len++; // Path spec.
        len++; // Document.

        StoredObject owner = deserializer.currentOwner();
        // The record is allocated near the page of the deserializer's current owner.
        long pageAndSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageAndSlot);
        int slot = getSlotFromPS(pageAndSlot);
        byte[] d = page.getDataReadWrite();
        int str = getOffset(d, slot);
        int start = Page.readUnsignedShort(d, str);

        // Write flags.
        for (int i = 0; i < 3; i++) {
            // The header bytes are copied as read, including the type byte and the header options
            // byte.
            d[start + i] = flags[i];
        }

        // setPageAndSlot binds this object to the new slot before any write, since every writer
        // finds the record through getPage and getSlot.
        setPageAndSlot(page, slot);

        if ((flags[bytepos[1]] & 0x40) == 0) {
            String value = deserializer.readString();
            // writeNameUnchecked measures the reserved byte as the old name field and resizes the
            // record to fit the restored value.
            writeNameUnchecked(value);
        }

        if ((flags[bytepos[1]] & 0x80) == 0) {
            String value = deserializer.readString();
            // The description is restored the same way, after the name, so it lands past the
            // name's bytes.
            writeDescriptionUnchecked(value);
        }

        int value = deserializer.readInt();
        // Options come next in the stream and are repacked into the record by
        // writeOptionsUnchecked.
        writeOptionsUnchecked(value);

        int type = deserializer.readByte();
        // A path spec type of -128 means none. Otherwise an object of that type is created, and
        // its ObjectDeserializeStep is linked above IndexRestoreFrame, which then stores the
        // reference.
        if (type == -128) {
            stack = new IndexRestoreFrame(null, flags, bytepos, stack);
        } else {
            PersistentPathSpec value2 = PersistentPathSpec.createForType(null, 0, type);
            stack = new IndexRestoreFrame(value2, flags, bytepos, stack);
            stack = new ObjectDeserializeStep(value2, stack);
        }

        return stack;
    }

    @Override
    public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
        // Reads each of the four references without authority checks, and a missing reference
        // reaches addReference as null. addNonXodObjectReferences is called last.
        IndexBase index = readChildIndexUnchecked();
        addReference(seen, objectsToProcess, index);
        DomLibraryChild ownerNode = readOwnerNodeUnchecked();
        addReference(seen, objectsToProcess, ownerNode);
        PersistentPathSpec referencedIndex = readReferencedIndexUnchecked();
        addReference(seen, objectsToProcess, referencedIndex);
        DomDocument document = readDocumentUnchecked();
        addReference(seen, objectsToProcess, document);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public StoredObject cloneObjectTo(final Session clusterSession) {
        // Delegates to cloneIndex with the given session.
        return cloneIndex(clusterSession);
    }

}
