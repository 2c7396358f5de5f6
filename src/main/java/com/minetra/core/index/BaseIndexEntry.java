/*
 * Reads and edits one full-text index metadata record stored as a variable-length object in a page
 * slot, working directly on the page byte array. After a three-byte header (type, null-flag byte,
 * second flag byte) come Name, Description, an Index reference, an owner-document reference, an
 * options integer, KeyName, SerializedConfiguration, and finally AnalyzerClassName, which has no
 * length prefix and runs to the object's end. Each accessor resolves the slot, following any
 * forwarding marker, then skips earlier fields by packed length and flag bit. Setters resize the
 * object in place and re-resolve it after relocation; strings over a sixth of the page size go to
 * big-string storage.
 */
package com.minetra.core.index;

import com.minetra.core.SerialFrame;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Represents entry in an Index.
 */
abstract class BaseIndexEntry extends MetadataIndex {

    BaseIndexEntry(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without reading its contents; cloneIn uses this to rebind the same
     * slot under another session's page.
     */
    public static MetadataFullTextIndex ofSlot(Page page, int slot) {
        return new MetadataFullTextIndex(page, slot);
    }

    public static MetadataFullTextIndex ofSlotTyped(Page page, int slot, int type) {
        return new MetadataFullTextIndex(page, slot);
    }

    /**
     * Creates a new persistent index entry near the owner.
     *
     * @param owner the owning node
     * @return the new persistent entry.
     */
    public static MetadataFullTextIndex create(DomLibraryChild owner
            , int Type,String NameInternal,  int OptionsInternal, String KeyName, String AnalyzerClassName, String SerializedConfiguration) {
        // Sizing runs as a first pass over the arguments so allocateObject can reserve the exact
        // byte count; the second pass below writes at the offsets recorded here. len starts at 3
        // for the type, flags and second-flags bytes, and offsetType 0 puts the type in the first
        // of them.
        Session session = owner.getSession();
        int len = 3;
        int offsetType = 0;
        // offsetNameInternal starts right after the header; when Name is present it is moved past
        // the packed length so it points at the text itself.
        int offsetNameInternal = 3;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        // A null Name adds nothing to len; its absence is recorded only by flag 0x40 in the write
        // pass, so the reference bytes then follow the header directly.
        if (NameInternal != null) {
            lengthNameInternal = Page.encodedLength(NameInternal);
            // Strings whose encoded length exceeds a sixth of the page size are stored out of line
            // and the record keeps only an 8-byte big-string id. With a 4096-byte page the cutoff
            // is 4096 / 6 = 682, so a 683-byte name takes 8 bytes plus its packed length in the
            // record.
            if (lengthNameInternal > session.getPageSize() / 6) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // The prefix is sized from the stored length, so for a big string it encodes 8 rather
            // than the text's real length.
            len += packedIntLen(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // One byte each is reserved for the Index and owner-document references, which readers
        // decode as packed longs; create writes neither. No Description bytes are reserved because
        // create always marks Description absent.
        len++;
        len++;
        // Example: with only a 3-byte Name and packedIntLen giving 1 for both its length and the
        // options, len is 3 + 1 + 3 + 2 = 9, so the options sit at offset 9 and the total becomes
        // 10.
        int offsetOptionsInternal = len;
        len += packedIntLen(OptionsInternal);
        int offsetKeyName = len;
        int lengthKeyName = 0;
        boolean bigKeyName = false;
        // offsetlengthKeyName fixes where KeyName's packed length goes, while offsetKeyName then
        // moves past that prefix to where the text goes; SerializedConfiguration uses the same
        // split below.
        final int offsetlengthKeyName = len;
        if (KeyName != null) {
            lengthKeyName = Page.encodedLength(KeyName);
            if (lengthKeyName > session.getPageSize() / 6) {
                bigKeyName = true;
                lengthKeyName = 8;
            }
            len += packedIntLen(lengthKeyName);
            offsetKeyName = len;
            len += lengthKeyName;
        }
        int offsetSerializedConfiguration = len;
        int lengthSerializedConfiguration = 0;
        boolean bigSerializedConfiguration = false;
        final int offsetlengthSerializedConfiguration = len;
        if (SerializedConfiguration != null) {
            lengthSerializedConfiguration = Page.encodedLength(SerializedConfiguration);
            // Same sixth-of-page cutoff as for Name; a configuration over it is stored as an
            // 8-byte id.
            if (lengthSerializedConfiguration > session.getPageSize() / 6) {
                bigSerializedConfiguration = true;
                lengthSerializedConfiguration = 8;
            }
            len += packedIntLen(lengthSerializedConfiguration);
            offsetSerializedConfiguration = len;
            len += lengthSerializedConfiguration;
        }
        // AnalyzerClassName is the last field and carries no length prefix, since readers take
        // everything up to the object's end; only the text, or the 8-byte id, is added to len.
        int offsetAnalyzerClassName = len;
        boolean bigAnalyzerClassName = false;
        if (AnalyzerClassName != null) {
            int lengthAnalyzerClassName = Page.encodedLength(AnalyzerClassName);
            if (lengthAnalyzerClassName > session.getPageSize() / 6) {
                bigAnalyzerClassName = true;
                lengthAnalyzerClassName = 8;
            }
            len += lengthAnalyzerClassName;
        }
        {
            // allocateObject places the object near the owner's page and returns one combined
            // page-and-slot value, split into page and slot below; start is read from the slot's
            // directory entry returned by getOffset.
            long ps = allocateObject(session, owner.getPageid(), len);
            Page page = getPageFromPS(session, ps);
            int slot = getSlotFromPS(ps);
            byte[] data = page.getDataReadWrite();
            int offset = getOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset);

            // set flags
            data[start + offsetType] = 0;
            data[start + offsetType] |= (Type & 0x7f) << 0;
            // The flags byte starts at 0x07 and gains one bit per absent field below: 0x40 Name,
            // 0x80 Description, 0x20 KeyName, 0x08 SerializedConfiguration, 0x10
            // AnalyzerClassName. Readers, writers, deleteAnyBigStrings and deserializeFields all
            // use these same bits to decide which fields exist.
            data[start + flagsOffset(data, start)] = (byte) 0x07;
            // The second flags byte is set to 0xff; in this class it is only copied by
            // serializeFields and restored by deserializeFields, never tested.
            data[start + secondFlagsOffset(data, start)] = (byte) 0xff;

            // start of Name
            if (NameInternal == null) {
                data[start + flagsOffset(data, start)] |= 0x40;
            } else {
                // Name's length prefix always sits right after the three header bytes, so start +
                // 3 is used directly; the text goes at offsetNameInternal, just past that prefix.
                packInt(data, start + 3, lengthNameInternal);
                if (bigNameInternal) {
                    long ownerId = owner.getPageid();
                    // packBigString stores the text elsewhere and returns its id; the page array
                    // is fetched again after the call before the id is written into the record.
                    long stringId = packBigString(session, ownerId, NameInternal);
                    data = page.getDataReadWrite();
                    setBigStringId(data, start + offsetNameInternal, stringId);
                } else {
                    Page.writeString(data, start + offsetNameInternal, NameInternal);
                }
            }

            // start of Description
            data[start + flagsOffset(data, start)] |= 0x80;

            // start of OptionsInternal
            packInt(data, start + offsetOptionsInternal, OptionsInternal);

            // start of KeyName
            if (KeyName == null) {
                data[start + flagsOffset(data, start)] |= 0x20;
            } else {
                // The prefix goes at offsetlengthKeyName and the text at offsetKeyName, which was
                // moved past the prefix during sizing.
                packInt(data, start + offsetlengthKeyName, lengthKeyName);
                if (bigKeyName) {
                    long ownerId = owner.getPageid();
                    long stringId = packBigString(session, ownerId, KeyName);
                    data = page.getDataReadWrite();
                    setBigStringId(data, start + offsetKeyName, stringId);
                } else {
                    Page.writeString(data, start + offsetKeyName, KeyName);
                }
            }

            // start of SerializedConfiguration
            if (SerializedConfiguration == null) {
                data[start + flagsOffset(data, start)] |= 0x08;
            } else {
                // Same prefix-then-text layout as KeyName, placed after KeyName's bytes or
                // directly after the options if KeyName is null.
                packInt(data, start + offsetlengthSerializedConfiguration, lengthSerializedConfiguration);
                if (bigSerializedConfiguration) {
                    long ownerId = owner.getPageid();
                    long stringId = packBigString(session, ownerId, SerializedConfiguration);
                    data = page.getDataReadWrite();
                    setBigStringId(data, start + offsetSerializedConfiguration, stringId);
                } else {
                    Page.writeString(data, start + offsetSerializedConfiguration, SerializedConfiguration);
                }
            }

            // start of AnalyzerClassName
            if (AnalyzerClassName == null) {
                // With AnalyzerClassName null the object simply ends after the previous field, and
                // flag 0x10 tells readers there is nothing there.
                data[start + flagsOffset(data, start)] |= 0x10;
            } else {
                if (bigAnalyzerClassName) {
                    long ownerId = owner.getPageid();
                    long stringId = packBigString(session, ownerId, AnalyzerClassName);
                    data = page.getDataReadWrite();
                    setBigStringId(data, start + offsetAnalyzerClassName, stringId);
                } else {
                    // No length is packed for AnalyzerClassName; its extent is implied by the
                    // object's end.
                    Page.writeString(data, start + offsetAnalyzerClassName, AnalyzerClassName);
                }
            }
            return new MetadataFullTextIndex(page, slot);
        }
    }

    @Override
    DomLibraryChild newDocumentNode() {
        // Looks up the page whose id is this entry's owner id through the entry's own session and
        // wraps slot 0 of it as the document node.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    private static int typeOffset(byte[] data, int start) {
        return 0;
    }

    /**
     * Always false, so serializeFields always copies the type byte as the first header byte.
     */
    private static boolean hasTypeByte(byte[] data, int start) {
        return false;
    }

    private boolean hasPendingChange() {
        return false;
    }

    /**
     * Always 1: the null-flag byte is the second header byte, and every flag test and flag update
     * in this class indexes through this.
     */
    private static int flagsOffset(byte[] data, int start) {
        return 1;
    }

    /**
     * Always false, so each "if compact return null" never returns and each "!isCompact" guard
     * passes, leaving the flag bits as the only test of whether a field is present.
     */
    private static boolean isCompact(byte[] data, int start) {
        return false;
    }

    /**
     * Always false, so the reload blocks inside the writers never run and the position resolved at
     * the start of each writer stays in use.
     */
    private boolean needsReload() {
        return false;
    }

    /**
     * Always 2: the second flag byte, which create sets to 0xff.
     */
    private static int secondFlagsOffset(byte[] data, int start) {
        return 2;
    }

    /**
     * Always false, so serializeFields always copies the third header byte.
     */
    private static boolean hasTrailingByte(byte[] data, int start) {
        return false;
    }

    private boolean isDeleted() {
        return false;
    }

    /**
     * Always 3: every field walk starts after the type, flags and second-flags bytes, matching the
     * base of 3 used when create and deserializeFields size a new object.
     */
    private static int headerLength(byte[] data, int start) {
        return 3;
    }

    private String readName() {
        // checkInterrupt runs before any page access, so a long read can be stopped before it
        // starts.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The unsigned short at the slot's entry is the object's start and the one two bytes
        // before it is its end; end <= start means the slot no longer holds an object, which
        // raises OBJECT_DEAD naming the class, page and slot.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Byte comparison is signed: (byte) 0x80 is -128 and (byte) 0x81 is -127, so only those
        // two first bytes pass, and a live record's type byte (0 to 0x7f) never does. 0x80 means a
        // packed relative offset to the moved object follows; 0x81 means its location comes from
        // getForwardedOid.
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            // From here on data, slot, start and end describe the destination object, which
            // carries the real header and fields.
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // check for blank string
        {
            if (isCompact(data, start)) return null;
            // Flag 0x40 set means no Name bytes are stored, so null is returned without reading
            // the field area.
            if ((data[start + flagsOffset(data, start)] & 0x40) != 0)
                return null;

        }

        // move to packed string length
        int fs = start;
        fs += headerLength(data, start);
        assert fs < end;
        // The packed prefix holds the stored byte count; for a big string it is 8, the width of
        // the id.
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;

        // A big string is recognised by a zero first byte with a non-zero stored length; the 8
        // bytes are then an id passed to unpackBigString. An empty string has length 0, so it
        // skips this branch even if the byte after it is zero.
        if ((data[fs] == 0) && (stringend > fs)) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }

        // Inline text is decoded from the bytes between the end of the prefix and stringend.
        return Page.decodeString(data, fs, stringend);
    }

    @Override
    String fetchName() {
        // fetchName checks read authority before reading; readName itself performs no authority
        // check.
        checkReadAuthority();
        return readName();
    }

    private String getNameUnchecked() {
        return readName();
    }

    private void writeName(String value) {
        // Updates Name in place: the field is inserted, resized or removed while every later field
        // shifts with it, and big-string storage is reused, created or freed to match the new
        // value.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Forwarding is followed as in readName, but with writable arrays, since the destination
        // object is the one that gets changed.
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // check for already blank value
        // fo is start of packed string length
        // oldlen is old string length, including packed string length
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // If Name was absent, its 0x40 bit is cleared at once and fo and oldlen stay 0, so the
        // code below inserts a fresh field; if value is also null, the bit is set again below and
        // nothing is shrunk.
        if ((isCompact(data, start)) || (0x40 & data[start + flagsOffset(data, start)]) != 0) {
            // needsReload returns false here, so this block is skipped and the resolution done
            // above is kept.
            if (needsReload()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    // follow forwarding to the destination
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start + flagsOffset(data, start)] &= (byte) 0xbf/*~0x40*/;
        } else {
            {
                int fs = start;
                fs += headerLength(data, start);
                // Name is the first field, so its prefix starts immediately after the header.
                fo = fs;
            }
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen counts the prefix and the stored bytes together, because both are removed or
            // resized as one unit. Example: a 5-byte inline name with a 1-byte prefix gives oldlen
            // 6.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;

            // A zero first byte with a non-zero length marks an existing big string; its id is
            // kept so the storage can be reused by repackBigString or freed later in this method.
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength ;
                // bigstring already was stored outside currently used page(s)
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null) {
            // Setting null marks the field absent, cuts its whole prefix-plus-bytes span out of
            // the object, and then frees any big-string storage the record no longer points at.
            data[start + flagsOffset(data, start)] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // fo is still 0 only when the field was absent, because a real field offset is at
            // least start + 3; the insertion point is computed here in that case.
            if (fo == 0) {
                int fs = start;
                fs += headerLength(data, start);
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Same cutoff as create: beyond a sixth of the page size the record keeps only an
            // 8-byte id.
            if (len > getPageSize() / 6) {
                bigString = true;
                len = 8;
            }
            // stringlength is what the prefix will hold; len then adds the prefix width so it can
            // be compared with oldlen, which also includes its prefix.
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            // Only the difference is cut or inserted at fo. Example with 1-byte prefixes: old 1 +
            // 5 = 6 bytes and new 1 + 9 = 10 bytes enlarges by 4; new 1 + 2 = 3 bytes shrinks by
            // 3; equal sizes leave the object as it is.
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // The field's position is saved relative to start so it can be recomputed if the
                // object's bytes move.
                int relative = fo - start;
                // When enlarge returns true the code discards its cached page, slot and start,
                // resolves the object again including any forwarding, and rebuilds fo from the
                // saved relative offset.
                if (enlarge(data, slot, fo, len - oldlen)) {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= (byte) 0x81) {
                        long refps = (data[start] == (byte) 0x80)
                                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        // follow forwarding to the destination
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
            // The prefix is always rewritten, since the stored length can change while its packed
            // width stays the same.
            packInt(data, fo, stringlength);
            // fo now moves past the prefix to where the text or the id goes.
            fo += stringlengthlength;

            // For an existing big string, repackBigString is given the same id, so the 8 id bytes
            // already in the record are left untouched.
            if (bigString) {
                if (wasBigString != 0) {
                    // overwrite already used page(s)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The array is fetched again from slotpage after packBigString before the new
                    // id is stored.
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                // big string is now not used, so delete again
                if (wasBigString != 0) {
                    // A value that now fits inline frees the old big-string storage before its
                    // text overwrites the id bytes; the array is re-fetched after the delete.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    @Override
    void storeName(String value) {
        // Write authority is checked first; setNameUnchecked performs the same write without it
        // and is what deserializeFields calls.
        checkWriteAuthority();
        writeName(value);
    }

    private void setNameUnchecked(String value) {
        writeName(value);
    }

    private String readDescription() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The same slot resolution as readName: start and end come from the slot entry, and
        // OBJECT_DEAD is raised when the object is gone.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // check for blank string
        {
            if (isCompact(data, start)) return null;
            // Flag 0x80 marks Description absent; records made by create always have it set until
            // setDescription stores a value.
            if ((data[start + flagsOffset(data, start)] & 0x80) != 0)
                return null;

        }

        // move to packed string length
        int fs = start;
        fs += headerLength(data, start);
        // Description follows Name, so a present Name is skipped by its prefix width plus stored
        // length. Example: a Name stored as 1 prefix byte plus 5 bytes moves fs from start + 3 to
        // start + 9.
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                // include Name in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        assert fs < end;
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;

        // Same big-string test as for Name: zero first byte and non-zero length mean the 8 bytes
        // are an id.
        if ((data[fs] == 0) && (stringend > fs)) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }

        return Page.decodeString(data, fs, stringend);
    }

    @Override
    public String getDescription() {
        // Public read path with the read-authority check; readDescriptionUnchecked reads without
        // it.
        checkReadAuthority();
        return readDescription();
    }

    private String readDescriptionUnchecked() {
        return readDescription();
    }

    private void writeDescription(String value) {
        // Same in-place update as writeName, but Description's position depends on whether Name is
        // present before it.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // check for already blank value
        // fo is start of packed string length
        // oldlen is old string length, including packed string length
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // If Description was absent, its 0x80 bit is cleared and fo stays 0, so the insertion
        // point is computed after any Name further below.
        if ((isCompact(data, start)) || (0x80 & data[start + flagsOffset(data, start)]) != 0) {
            if (needsReload()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    // follow forwarding to the destination
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Clearing 0x80 makes later field walks treat Description as present once its bytes
            // are inserted at fo.
            data[start + flagsOffset(data, start)] &= (byte) 0x7f/*~0x80*/;
        } else {
            {
                int fs = start;
                fs += headerLength(data, start);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                        // include Name in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                // fo is the start of Description's packed length, right after the header or after
                // a present Name.
                fo = fs;
            }
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength ;
                // bigstring already was stored outside currently used page(s)
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null) {
            // Marking absent and cutting the whole prefix-plus-bytes span leaves the Index
            // reference directly after Name again.
            data[start + flagsOffset(data, start)] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // Insertion point for a newly present Description: after the header and any present
            // Name.
            if (fo == 0) {
                int fs = start;
                fs += headerLength(data, start);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                        // include Name in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 6) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                int relative = fo - start;
                // Relocation is handled as in writeName: re-resolve the object and rebuild fo from
                // its offset relative to start.
                if (enlarge(data, slot, fo, len - oldlen)) {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= (byte) 0x81) {
                        long refps = (data[start] == (byte) 0x80)
                                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        // follow forwarding to the destination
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
            // The prefix is written before the text so a later walk can skip this field by prefix
            // width plus length.
            packInt(data, fo, stringlength);
            fo += stringlengthlength;

            if (bigString) {
                if (wasBigString != 0) {
                    // overwrite already used page(s)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                // big string is now not used, so delete again
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    @Override
    public void setDescription(String value) {
        checkWriteAuthority();
        writeDescription(value);
    }

    private void setDescriptionUnchecked(String value) {
        // Used by deserializeFields, which fills a freshly allocated object without a
        // write-authority check.
        writeDescription(value);
    }

    private IndexBase readIndex() {
        // Reads the Index reference with lock type 0; loadSerialIndexBase reads the same field
        // with lock type 2.
        return loadIndex(0);
    }

    /**
     * Decodes the Index reference, which follows Name and Description, as a packed long relative
     * to this object's own page-and-slot value; 0 means no reference.
     */
    private IndexBase loadIndex(int lockType) {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // move to packed long
        int fs = start;
        // Name and Description, when present, are skipped by prefix width plus stored length to
        // reach the packed long.
        fs += headerLength(data, start);
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                // include Name in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                // include Description in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        assert fs < end;
        long d = unpackLong(data, fs);
        // A stored 0 means null, which is why the writers assert a non-zero difference: a
        // reference to this object itself could not be told apart from null.
        if (d == 0) return null;
        // getRelDiff turns the stored packed value back into a difference that is added to this
        // object's page-and-slot to get the target's page-and-slot.
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The target page's data is requested with the caller's lock type before the IndexBase
        // view is created; the returned array itself is not used here.
        idpage.getDataWithLock(lockType);
        return IndexBase.newIndexBase(idpage, idslot);
    }

    @Override
    public IndexBase loadIndexBase() {
        // Checks read authority and loads the
        // stored Index reference.
        checkReadAuthority();
        return readIndex();
    }

    private IndexBase getIndexUnchecked() {
        // Used by addAllReferences, which gathers references without the read-authority check.
        return readIndex();
    }

    @Override
    IndexBase loadSerialIndexBase() {
        // Same read as loadIndexBase but with lock type 2 and without the read-authority check.
        return loadIndex(2);
    }

    private void writeIndex(IndexBase value) {
        // Replaces the Index reference in place, resizing the object only by the change in the
        // reference's packed width.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // move to packed long
        int fs = start;
        fs += headerLength(data, start);
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                // include Name in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                // include Description in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        int fo = fs;
        assert fo < end;
        // oldlen is the width of the packed long currently stored; the new value's width may be
        // larger, smaller or equal.
        int oldlen = packedLongLen(data, fo);
        long d;
        // A null reference is stored as 0, the value loadIndex treats as absent.
        if (value == null) d = 0;
        else {
            // References are stored as the difference from this object's page-and-slot, encoded by
            // getAbsDiff; a zero difference would collide with the null marker, hence the
            // assertion.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        // Example: if the old difference packed to 2 bytes and the new one to 3, the object grows
        // by 1 byte at fo and every later field shifts along.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            int relative = fo - start;
            if (enlarge(data, slot, fo, len - oldlen)) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    // follow forwarding to the destination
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
        // The value is written only after any resize, at the possibly recomputed fo.
        packLong(data, fo, d);
    }

    @Override
    void assignIndexBase(IndexBase value) {
        checkWriteAuthority();
        writeIndex(value);
    }

    private void setIndexUnchecked(IndexBase value) {
        writeIndex(value);
    }

    /**
     * Reads the owner-document reference, the packed long right after the Index reference, with
     * the same relative encoding and 0-as-null rule.
     */
    private DomLibraryChild readReference() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // move to packed long
        int fs = start;
        fs += headerLength(data, start);
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                // include Name in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                // include Description in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        // The Index reference is skipped by its packed width; its value is not decoded.
        fs  += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        if (d == 0) return null;
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Unlike loadIndex, no lock is requested on the target page before the view is built.
        return DomLibraryChild.newDomLibraryChild(idpage, idslot);
    }

    @Override
    public DomLibraryChild getOwnerDocument() {
        checkReadAuthority();
        return readReference();
    }

    private DomLibraryChild getReferenceUnchecked() {
        // Used by addAllReferences to reach the owner document without the read-authority check.
        return readReference();
    }

    private void writeReference(DomLibraryChild value) {
        // Same encoding and resizing as writeIndex, applied to the owner-document reference after
        // it.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // move to packed long
        int fs = start;
        fs += headerLength(data, start);
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                // include Name in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                // include Description in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        // Skipping the Index reference's packed width puts fo on the owner-document reference.
        fs += packedLongLen(data, fs);
        int fo = fs;
        assert fo < end;
        int oldlen = packedLongLen(data, fo);
        long d;
        if (value == null) d = 0;
        else {
            // The difference is taken against this object's page-and-slot, so the stored value
            // stays valid only while both objects keep those positions.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            int relative = fo - start;
            if (enlarge(data, slot, fo, len - oldlen)) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    // follow forwarding to the destination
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
        // Written at fo after any resize, exactly as in writeIndex.
        packLong(data, fo, d);
    }

    @Override
    void attach(DomLibraryChild value) {
        checkWriteAuthority();
        writeReference(value);
    }

    private void setReferenceUnchecked(DomLibraryChild value) {
        writeReference(value);
    }

    /**
     * Reads the packed int that create fills from OptionsInternal; it follows both references.
     */
    private int readOrdinal() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // move to packed int
        int fs = start;
        fs += headerLength(data, start);
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                // include Name in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                // include Description in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        // Both references are skipped by their packed widths without decoding their values.
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        // The packed int is returned as stored, with no further interpretation here.
        return unpackInt(data,fs);
    }

    @Override
    int getRawOptions() {
        checkReadAuthority();
        // getRawOptions exposes this field with the read-authority check.
        return readOrdinal();
    }

    private int getOrdinalUnchecked() {
        return readOrdinal();
    }

    private void writeOrdinal(int value) {
        // Rewrites the options integer, growing or shrinking the object only if its packed width
        // changes.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // move to packed int
        int fs = start;
        fs += headerLength(data, start);
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                // include Name in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                // include Description in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        int fo = fs;
        assert fo < end;
        // Widths, not values, decide the resize; replacing a value with another of the same packed
        // width rewrites the bytes in place.
        int oldlen = packedIntLen(data, fo);
        int len = packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            int relative = fo - start;
            if (enlarge(data, slot, fo, len - oldlen)) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    // follow forwarding to the destination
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
        // The new value is packed at fo, which was rebuilt if enlarge relocated the object.
        packInt(data, fo, value);
    }

    @Override
    void setRawOptions(int value) {
        checkWriteAuthority();
        // setRawOptions checks write authority; setOrdinalUnchecked, used by deserializeFields,
        // does not.
        writeOrdinal(value);
    }

    private void setOrdinalUnchecked(int value) {
        writeOrdinal(value);
    }

    /**
     * KeyName follows the options integer; flag 0x20 marks it absent.
     */
    private String readKeyName() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // check for blank string
        {
            if (isCompact(data, start)) return null;
            if ((data[start + flagsOffset(data, start)] & 0x20) != 0)
                return null;
        }

        // move to packed string length
        int fs = start;
        fs += headerLength(data, start);
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                // include Name in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                // include Description in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // The options integer is skipped by its packed width to reach KeyName's length prefix.
        fs += packedIntLen(data, fs);
        assert fs < end;
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;

        // Same big-string test as the other prefixed strings.
        if ((data[fs] == 0) && (stringend > fs)) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }

        return Page.decodeString(data, fs, stringend);
    }

    @Override
    String getKeyName() {
        checkReadAuthority();
        return readKeyName();
    }

    private String getKeyNameUnchecked() {
        return readKeyName();
    }

    private void writeKeyName(String value) {
        // In-place update of KeyName, whose offset depends on Name, Description, both references
        // and the options integer before it.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // check for already blank value
        // fo is start of packed string length
        // oldlen is old string length, including packed string length
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // If KeyName was absent, its 0x20 bit is cleared and fo stays 0, so the insertion point
        // after the options integer is computed below.
        if ((isCompact(data, start)) || (0x20 & data[start + flagsOffset(data, start)]) != 0) {
            if (needsReload()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    // follow forwarding to the destination
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start + flagsOffset(data, start)] &= (byte) 0xdf/*~0x20*/;
        } else {
            {
                int fs = start;
                fs += headerLength(data, start);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                        // include Name in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                    if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                        // include Description in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fo = fs;
            }
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen again covers the prefix plus the stored bytes, so setting null removes both.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength ;
                // bigstring already was stored outside currently used page(s)
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null) {
            // Flag 0x20 marks KeyName absent again; SerializedConfiguration then follows the
            // options integer directly.
            data[start + flagsOffset(data, start)] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // A newly present KeyName is inserted right after the options integer.
            if (fo == 0) {
                int fs = start;
                fs += headerLength(data, start);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                        // include Name in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                    if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                        // include Description in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 6) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // len includes the prefix width so it compares directly with oldlen.
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                int relative = fo - start;
                // Relocation is handled as in the other writers, rebuilding fo from its position
                // relative to start.
                if (enlarge(data, slot, fo, len - oldlen)) {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= (byte) 0x81) {
                        long refps = (data[start] == (byte) 0x80)
                                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        // follow forwarding to the destination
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
            packInt(data, fo, stringlength);
            fo += stringlengthlength;

            if (bigString) {
                if (wasBigString != 0) {
                    // overwrite already used page(s)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                // big string is now not used, so delete again
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    private void setKeyName(String value) {
        // Checks write authority before delegating; setKeyNameUnchecked, used by
        // deserializeFields, skips the check.
        checkWriteAuthority();
        writeKeyName(value);
    }

    private void setKeyNameUnchecked(String value) {
        writeKeyName(value);
    }

    /**
     * Flag 0x08 marks SerializedConfiguration absent; the field follows KeyName.
     */
    private String readSerializedConfiguration() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // check for blank string
        {
            if (isCompact(data, start)) return null;
            if ((data[start + flagsOffset(data, start)] & 0x08) != 0)
                return null;
        }

        // move to packed string length
        int fs = start;
        fs += headerLength(data, start);
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                // include Name in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                // include Description in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        // A present KeyName is skipped by its prefix plus length before SerializedConfiguration's
        // own prefix.
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x20) == 0) {
                // include KeyName in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        assert fs < end;
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;

        // Same big-string test as the other prefixed strings.
        if ((data[fs] == 0) && (stringend > fs)) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }

        return Page.decodeString(data, fs, stringend);
    }

    String getSerializedConfiguration() {
        // Read path with the read-authority check.
        checkReadAuthority();
        return readSerializedConfiguration();
    }

    private String getSerializedConfigurationUnchecked() {
        return readSerializedConfiguration();
    }

    private void writeSerializedConfiguration(String value) {
        // In-place update of SerializedConfiguration; every field before it, including KeyName,
        // must be walked to find fo.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // check for already blank value
        // fo is start of packed string length
        // oldlen is old string length, including packed string length
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // If the field was absent, its 0x08 bit is cleared and fo stays 0, so the insertion point
        // after KeyName is computed below.
        if ((isCompact(data, start)) || (0x08 & data[start + flagsOffset(data, start)]) != 0) {
            if (needsReload()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    // follow forwarding to the destination
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start + flagsOffset(data, start)] &= (byte) 0xf7/*~0x08*/;
        } else {
            {
                int fs = start;
                fs += headerLength(data, start);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                        // include Name in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                    if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                        // include Description in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x20) == 0) {
                        // include KeyName in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fo = fs;
            }
            assert fo < end;
            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength ;
                // bigstring already was stored outside currently used page(s)
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null) {
            // Sets 0x08 to mark the field absent; the explicit cast keeps the int result of the OR
            // within a byte.
            data[start + flagsOffset(data, start)] = (byte) (data[start + flagsOffset(data, start)] | 0x08);
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            // A newly present configuration is inserted after the options integer and any present
            // KeyName.
            if (fo == 0) {
                int fs = start;
                fs += headerLength(data, start);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                        // include Name in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                    if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                        // include Description in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x20) == 0) {
                        // include KeyName in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Configurations over a sixth of the page size are kept as an 8-byte big-string id.
            if (len > getPageSize() / 6) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                int relative = fo - start;
                if (enlarge(data, slot, fo, len - oldlen)) {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= (byte) 0x81) {
                        long refps = (data[start] == (byte) 0x80)
                                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        // follow forwarding to the destination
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
            packInt(data, fo, stringlength);
            fo += stringlengthlength;

            // The big-string handling mirrors the other writers: reuse, create or free the
            // external storage to match the new size.
            if (bigString) {
                if (wasBigString != 0) {
                    // overwrite already used page(s)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                // big string is now not used, so delete again
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    private void writeSerializedConfigurationChecked(String value) {
        // Checks write authority first; setSerializedConfigurationUnchecked, used by
        // deserializeFields, skips the check.
        checkWriteAuthority();
        writeSerializedConfiguration(value);
    }

    private void setSerializedConfigurationUnchecked(String value) {
        writeSerializedConfiguration(value);
    }

    /**
     * AnalyzerClassName is the last field and has no prefix, so its length is end minus its start
     * once every earlier present field has been skipped.
     */
    private String readAnalyzerClassName() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // check for blank string
        {
            if (isCompact(data, start)) return null;
            // Flag 0x10 marks AnalyzerClassName absent.
            if ((data[start + flagsOffset(data, start)] & 0x10) != 0)
                return null;
        }

        // move to the string, which runs to the end of the object
        int fs = start;
        fs += headerLength(data, start);
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                // include Name in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                // include Description in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x20) == 0) {
                // include KeyName in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        // A present SerializedConfiguration is skipped too, since AnalyzerClassName follows it.
        if (!isCompact(data, start)) {
            if ((data[start + flagsOffset(data, start)] & 0x08) == 0) {
                // include SerializedConfiguration in move offset
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        }
        int stringstart = fs;
        int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        // Example: if the field starts 8 bytes before end and its first byte is 0, those 8 bytes
        // are a big-string id; otherwise they are 8 bytes of inline text.
        int stringlength = (stringend - stringstart);

        if ((data[stringstart] == 0) && (stringlength > 0)) {
            assert stringlength == 8;
            long stringId = getBigStringId(data, stringstart);
            return unpackBigString(getSession(), stringId);
        }

        return Page.decodeString(data, stringstart, stringend);
    }

    @Override
    public String getAnalyzerClassName() {
        checkReadAuthority();
        return readAnalyzerClassName();
    }

    private String getAnalyzerClassNameUnchecked() {
        return readAnalyzerClassName();
    }

    private void writeAnalyzerClassName(String value) {
        // Updates the trailing AnalyzerClassName; with no prefix, oldlen is simply the number of
        // bytes from its start to end.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // check for already blank value
        // fo is start of the string
        // oldlen is old string length
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // If the field was absent, its 0x10 bit is cleared and fo stays 0, so the insertion point,
        // which is then the object's end, is computed below.
        if ((isCompact(data, start)) || (0x10 & data[start + flagsOffset(data, start)]) != 0) {
            if (needsReload()) {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80)
                            ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                            : getForwardedOid();
                    // follow forwarding to the destination
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start + flagsOffset(data, start)] &= (byte) 0xef/*~0x10*/;
        } else {
            {
                int fs = start;
                fs += headerLength(data, start);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                        // include Name in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                    if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                        // include Description in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x20) == 0) {
                        // include KeyName in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x08) == 0) {
                        // include SerializedConfiguration in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fo = fs;
            }
            int stringstart = fo;
            int stringlength = (end - stringstart);
            // oldlen has no prefix component here, unlike the other string writers.
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength ;
                // bigstring already was stored outside currently used page(s)
                wasBigString = getBigStringId(data, stringstart);
            }
        }

        if (value == null) {
            // Marking absent and cutting the remaining bytes makes the object end after
            // SerializedConfiguration again.
            data[start + flagsOffset(data, start)] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += headerLength(data, start);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x40) == 0) {
                        // include Name in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                    if ((data[start + flagsOffset(data, start)] & 0x80) == 0) {
                        // include Description in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x20) == 0) {
                        // include KeyName in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                if (!isCompact(data, start)) {
                    if ((data[start + flagsOffset(data, start)] & 0x08) == 0) {
                        // include SerializedConfiguration in move offset
                        fs += packedIntLen(data, fs) + unpackInt(data, fs);
                    }
                }
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 6) {
                bigString = true;
                len = 8;
            }
            // Only the text length, or 8 for a big string, is compared, since no prefix is stored.
            // Example: replacing 10 bytes with 14 enlarges by 4 at fo.
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                int relative = fo - start;
                if (enlarge(data, slot, fo, len - oldlen)) {
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= (byte) 0x81) {
                        long refps = (data[start] == (byte) 0x80)
                                ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                                : getForwardedOid();
                        // follow forwarding to the destination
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

            // No prefix is written before the text, so fo already points at where the text or id
            // goes.
            if (bigString) {
                if (wasBigString != 0) {
                    // overwrite already used page(s)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                // big string is now not used, so delete again
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                // The text fills the bytes up to end; nothing follows this field, so readers find
                // its end from the object bounds.
                Page.writeString(data, fo, value);
            }
        }
    }

    void setAnalyzerClassName(String value) {
        // Checks write authority first; writeAnalyzerClassNameUnchecked, used by
        // deserializeFields, skips the check.
        checkWriteAuthority();
        writeAnalyzerClassName(value);
    }

    private void writeAnalyzerClassNameUnchecked(String value) {
        writeAnalyzerClassName(value);
    }

    @Override
    protected void deleteAnyBigStrings() {
        // Frees the out-of-line storage of every present string field holding a big-string id,
        // walking the record once in layout order; the record bytes themselves are only read.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80)
                    ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The walk alternates: inspect a field for a big-string id, then advance past it by prefix
        // plus length, so each offset is correct when the next field is examined.
        int fs = start + headerLength(data, start);

        if (!isCompact(data, start))
            if ((0x40 & data[start + flagsOffset(data, start)]) == 0) {
                // delete a big Name string
                int stringstart = fs;
                assert fs < end;
                int stringlength = unpackInt(data, fs);
                stringstart += packedIntLen(stringlength);
                assert stringstart <= end;
                // A zero first byte with non-zero length is the big-string marker; inline strings
                // are left alone.
                if ((data[stringstart] == 0) && (stringlength > 0)) {
                    assert stringlength == 8 : stringlength ;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        if (!isCompact(data, start))
            if ((0x40 & data[start + flagsOffset(data, start)]) == 0) {
                // move past Name
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        if (!isCompact(data, start))
            if ((0x80 & data[start + flagsOffset(data, start)]) == 0) {
                // delete a big Description string
                int stringstart = fs;
                assert fs < end;
                int stringlength = unpackInt(data, fs);
                stringstart += packedIntLen(stringlength);
                assert stringstart <= end;
                if ((data[stringstart] == 0) && (stringlength > 0)) {
                    assert stringlength == 8 : stringlength ;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        if (!isCompact(data, start))
            if ((0x80 & data[start + flagsOffset(data, start)]) == 0) {
                // move past Description
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        // Both references and the options integer hold no strings and are skipped by packed width.
        fs += packedLongLen(data, fs);
        {
            fs += packedLongLen(data, fs);
        }
        {
            fs += packedIntLen(data, fs);
        }
        if (!isCompact(data, start))
            if ((0x20 & data[start + flagsOffset(data, start)]) == 0) {
                // delete a big KeyName string
                int stringstart = fs;
                assert fs < end;
                int stringlength = unpackInt(data, fs);
                stringstart += packedIntLen(stringlength);
                assert stringstart <= end;
                if ((data[stringstart] == 0) && (stringlength > 0)) {
                    assert stringlength == 8 : stringlength ;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        if (!isCompact(data, start))
            if ((0x20 & data[start + flagsOffset(data, start)]) == 0) {
                // move past KeyName
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        if (!isCompact(data, start))
            if ((0x08 & data[start + flagsOffset(data, start)]) == 0) {
                // delete a big SerializedConfiguration string
                int stringstart = fs;
                assert fs < end;
                int stringlength = unpackInt(data, fs);
                stringstart += packedIntLen(stringlength);
                assert stringstart <= end;
                if ((data[stringstart] == 0) && (stringlength > 0)) {
                    assert stringlength == 8 : stringlength ;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
        if (!isCompact(data, start))
            if ((0x08 & data[start + flagsOffset(data, start)]) == 0) {
                // move past SerializedConfiguration
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
        // The trailing field is measured to end and needs no advance afterwards, since nothing
        // follows it.
        if (!isCompact(data, start))
            if ((0x10 & data[start + flagsOffset(data, start)]) == 0) {
                // delete a big AnalyzerClassName string
                int stringstart = fs;
                int stringlength = (end - stringstart);
                assert stringstart <= end;
                if ((data[stringstart] == 0) && (stringlength > 0)) {
                    assert stringlength == 8 : stringlength ;
                    long stringId = getBigStringId(data, stringstart);
                    deleteBigString(getSession(), getOwnerId(), stringId);
                }
            }
    }

    public MetadataFullTextIndex cloneIn(Session session) {
        // Rebinds this entry in another session: the page is flushed first, then fetched there by
        // the same id and wrapped with ofSlot; no bytes are copied into a new slot.
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return ofSlot(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
            throws IOException {
        // Writes the record to the stream: the three header bytes raw, each present string as
        // UTF-8 bytes or through serializeBigString, and the options integer in its packed form;
        // the two references are skipped, not written.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                    : getForwardedOid();
            // follow forwarding to the destination
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        // hasTypeByte, isCompact and hasTrailingByte return constants here, so all three header
        // bytes are always copied, in the order deserializeFields reads them back.
        if (!hasTypeByte(data, start)) {
            int value = data[fs];
            serializer.writeByte((byte) value);
            fs++;
        }
        if (!isCompact(data, start)) {
            int value = data[fs];
            serializer.writeByte((byte) value);
            fs++;
        }
        if (!hasTrailingByte(data, start)) {
            int value = data[fs];
            serializer.writeByte((byte) value);
            fs++;
        }

        // Name
        if (!isCompact(data,start) && (0x40 & data[start + flagsOffset(data, start)]) == 0) {
            assert fs < end;
            int len = unpackInt(data, fs);
            fs += packedIntLen(len);
            assert fs <= end;
            // Big strings go through serializeBigString, so the stream carries the string contents
            // rather than the 8-byte id.
            if ((data[fs] == 0) && (len > 0)) {
                assert len == 8;
                // bigstring, copy referred string
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, fs, len);
            }
            // fs advances by the stored length, 8 for a big string, to reach the next field.
            fs += len;
        }

        // Description
        if (!isCompact(data,start) && (0x80 & data[start + flagsOffset(data, start)]) == 0) {
            assert fs < end;
            int len = unpackInt(data, fs);
            fs += packedIntLen(len);
            assert fs <= end;
            if ((data[fs] == 0) && (len > 0)) {
                assert len == 8;
                // bigstring, copy referred string
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, fs, len);
            }
            fs += len;
        }

        // Index
        {
            // The Index reference is decoded only to learn its width; its value is not written.
            long l = unpackLong(data, fs);
            fs += packedLongLen(l);
        }

        // OwnerDocument
        {
            // The owner-document reference is skipped in the same way, by its packed width.
            long l = unpackLong(data, fs);
            fs += packedLongLen(l);
        }

        // Ordinal
        {
            assert fs < end;
            int len = packedIntLen(data, fs);
            // The options integer goes out as its packed bytes unchanged.
            serializer.writeRawBytes(data, fs, len);
            fs += len;
        }

        // KeyName
        if (!isCompact(data,start) && (0x20 & data[start + flagsOffset(data, start)]) == 0) {
            assert fs < end;
            int len = unpackInt(data, fs);
            fs += packedIntLen(len);
            assert fs <= end;
            if ((data[fs] == 0) && (len > 0)) {
                assert len == 8;
                // bigstring, copy referred string
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, fs, len);
            }
            fs += len;
        }

        // SerializedConfiguration
        if (!isCompact(data,start) && (0x08 & data[start + flagsOffset(data, start)]) == 0) {
            assert fs < end;
            int len = unpackInt(data, fs);
            fs += packedIntLen(len);
            assert fs <= end;
            if ((data[fs] == 0) && (len > 0)) {
                assert len == 8;
                // bigstring, copy referred string
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, fs, len);
            }
            fs += len;
        }

        // AnalyzerClassName
        if (!isCompact(data,start) && (0x10 & data[start + flagsOffset(data, start)]) == 0) {
            // The trailing field has no prefix, so its length is end - fs.
            int len = end - fs;
            assert fs <= end;
            if ((data[fs] == 0) && (len > 0)) {
                assert len == 8;
                // bigstring, copy referred string
                long stringId = getBigStringId(data, fs);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, fs, len);
            }
        }

        // serializePostProcess runs only after every field has been written.
        serializePostProcess(serializer);

        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
            throws IOException {
        // Reads the three header bytes in the order serializeFields wrote them; bytepos maps each
        // header position to itself, so flags[bytepos[1]] is the null-flag byte.
        byte[] flags = new byte[3];
        int [] bytepos = new int[3];
        {
            byte b = deserializer.readByte();
            bytepos[0] = 0;
            flags[0] = b;
        }
        {
            byte b = deserializer.readByte();
            bytepos[1] = 1;
            flags[1] = b;
        }
        {
            byte b = deserializer.readByte();
            bytepos[2] = 2;
            flags[2] = b;
        }

        Session session = deserializer.getSession();
        // Initial size: 3 header bytes, one prefix byte per present prefixed string, and one byte
        // each for the two references and the options integer. With every field present that is 3
        // + 4 + 3 = 10; AnalyzerClassName adds nothing because it has no prefix.
        int len = 3;
        if ((flags[bytepos[1]] & 0x40) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 0x80) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        if ((flags[bytepos[1]] & 0x20) == 0) {
            len++;
        }
        if ((flags[bytepos[1]] & 0x08) == 0) {
            len++;
        }
        StoredObject owner = deserializer.currentOwner();
        // The object is placed near the deserializer's current owner, and the three flag bytes are
        // copied into its header before any field is filled.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < 3; i++) data[start + i] = flags[i];
        // Binding this view to the new slot must come before the setters below, which locate the
        // record through getPage and getSlot.
        setPageAndSlot(page, slot);

        // Name
        if ((flags[bytepos[1]] & 0x40) == 0) {
            String value = deserializer.readString();
            // A present field's flag bit is clear, so its setter treats the reserved byte as the
            // field's existing length prefix and resizes from there; setters run in layout order,
            // matching the order the values were written.
            setNameUnchecked(value);
        }

        // Description
        if ((flags[bytepos[1]] & 0x80) == 0) {
            String value = deserializer.readString();
            setDescriptionUnchecked(value);
        }

        // Ordinal
        {
            int value = deserializer.readInt();
            // The options value is always present; its setter resizes the single reserved byte to
            // the value's packed width.
            setOrdinalUnchecked(value);
        }

        // KeyName
        if ((flags[bytepos[1]] & 0x20) == 0) {
            String value = deserializer.readString();
            setKeyNameUnchecked(value);
        }

        // SerializedConfiguration
        if ((flags[bytepos[1]] & 0x08) == 0) {
            String value = deserializer.readString();
            setSerializedConfigurationUnchecked(value);
        }

        // AnalyzerClassName
        if ((flags[bytepos[1]] & 0x10) == 0) {
            String value = deserializer.readString();
            // With no bytes reserved for AnalyzerClassName, its setter sees an old length of end
            // minus its start, zero here, and enlarges by the full text length.
            writeAnalyzerClassNameUnchecked(value);
        }

        // post processing
        deserializePostProcess(deserializer);
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // scan references: the index and the owner document
        {
            // The unchecked getters are used so gathering references skips the read-authority
            // check; a stored 0 yields null, which is passed on to addReference as it is.
            IndexBase object = getIndexUnchecked();
            addReference(seen, objectsToProcess, object);
        }
        {
            DomLibraryChild object = getReferenceUnchecked();
            addReference(seen, objectsToProcess, object);
        }
        // References beyond these two fields are added by addNonXodObjectReferences.
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public StoredObject cloneObjectTo(Session session) {
        // Cloning for another session is the page rebinding done by cloneIn, returning a view of
        // the same slot.
        return cloneIn(session);
    }

}
