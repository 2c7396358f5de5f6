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
 * Objects of this type hold the meta data for a Full Text Index.
 *
 * Header byte 1 marks defaulted (null) fields: 0x40 NameInternal, 0x80 Description,
 * 0x20 KeyName, 0x08 SerializedConfiguration, 0x10 AnalyzerClassName.
 */
abstract class MinetraMetadataFullTextIndexStore extends MinetraMetadataIndex {

    /**
     * Create an xod object referencing an existing persistent object.
     * For internal use only.
     *
     * @param page
     * @param slot
     */
    MinetraMetadataFullTextIndexStore(Page page, int slot) {
        // Binds the wrapper to an already allocated record; no bytes are read or written here, so
        // the getters and setters do all later work against this page and slot.
        super(page, slot);
    }

    /**
     * Create an xod object referencing an existing persistent object.
     * For internal use only.
     *
     * @param page
     * @param slot
     */
    public static MinetraMetadataFullTextIndex newMinetraMetadataFullTextIndex(Page page, int slot) {
        // Returns the concrete subclass wrapping the given page and slot, without checking what
        // record is stored there.
        return new MinetraMetadataFullTextIndex(page, slot);
    }

    /**
     * Create an xod object referencing an existing persistent object.
     * For internal use only.
     *
     * @param page
     * @param slot
     * @param type
     */
    public static MinetraMetadataFullTextIndex newMinetraMetadataFullTextIndex(Page page, int slot, int type) {
        // Builds the wrapper from page and slot exactly as the two-argument factory does.
        return new MinetraMetadataFullTextIndex(page, slot);
    }

    /**
     * Makes two passes: the first adds up the record size and the offset of every field from the
     * arguments, and the second writes the header and the fields at those offsets after one
     * allocateObject call. A null string sets its bit in header byte 1 and reserves no bytes, so
     * later offsets shift down. Description is never taken as an argument and always starts
     * defaulted. IndexImpl and DomContext reserve one byte each.
     */
    public static MinetraMetadataFullTextIndex createMinetraMetadataFullTextIndex(DomLibraryChild owner, int Type, String NameInternal, int OptionsInternal, String KeyName, String AnalyzerClassName, String SerializedConfiguration) {
        // The session is used both for the page size that decides the big-string cutoff and for
        // allocating the record and any big strings.
        Session session = owner.getSession();
        // calculate object size, starting with the 3 header bytes
        int len = 3;
        // DataField: String NameInternal;
        int LenNameInternal = 0;
        // For a null string both offsets stay equal to len and nothing is added, so the next field
        // begins where this one would have.
        int OffsetLengthNameInternal = len;
        boolean myNameInternalIsBigString = false;
        int OffsetNameInternal = len;
        if (NameInternal != null) {
            LenNameInternal = Page.encodedLength(NameInternal);
            // The cutoff is an integer sixth of the page size: with a 4096-byte page, 4096 / 6 =
            // 682, so a 700-byte encoding is replaced by an 8-byte big-string id, and its recorded
            // length becomes 8.
            if (LenNameInternal > session.getPageSize() / 6) {
                LenNameInternal = 8;
                myNameInternalIsBigString = true;
            }
            // The length prefix comes first and the payload after it, so OffsetNameInternal points
            // just past the prefix. For example, with 5 payload bytes and a one-byte prefix, len
            // grows from 3 to 9.
            len += packedIntLen(LenNameInternal);
            OffsetNameInternal = len;
            len += LenNameInternal;
        }
        // DataField: IndexBase IndexImpl;
        len++;
        // DataField: DomLibraryChild DomContext;
        len++;
        // DataField: int OptionsInternal;
        int OffsetOptionsInternal = len;
        // OptionsInternal has no default bit and always takes packedIntLen(OptionsInternal) bytes,
        // which is the same width its setter later compares against.
        len += packedIntLen(OptionsInternal);
        // DataField: String KeyName;
        int LenKeyName = 0;
        int OffsetLengthKeyName = len;
        boolean myKeyNameIsBigString = false;
        int OffsetKeyName = len;
        if (KeyName != null) {
            LenKeyName = Page.encodedLength(KeyName);
            if (LenKeyName > session.getPageSize() / 6) {
                LenKeyName = 8;
                myKeyNameIsBigString = true;
            }
            len += packedIntLen(LenKeyName);
            OffsetKeyName = len;
            len += LenKeyName;
        }
        // DataField: String SerializedConfiguration;
        int LenSerializedConfiguration = 0;
        int OffsetLengthSerializedConfiguration = len;
        boolean mySerializedConfigurationIsBigString = false;
        int OffsetSerializedConfiguration = len;
        if (SerializedConfiguration != null) {
            LenSerializedConfiguration = Page.encodedLength(SerializedConfiguration);
            if (LenSerializedConfiguration > session.getPageSize() / 6) {
                LenSerializedConfiguration = 8;
                mySerializedConfigurationIsBigString = true;
            }
            len += packedIntLen(LenSerializedConfiguration);
            OffsetSerializedConfiguration = len;
            len += LenSerializedConfiguration;
        }
        // DataField: String AnalyzerClassName; last field, stored without length
        int OffsetAnalyzerClassName = len;
        // AnalyzerClassName is the last field, so only its payload is counted; readers find its
        // end from the record's end offset rather than from a prefix.
        int LenAnalyzerClassName = 0;
        boolean myAnalyzerClassNameIsBigString = false;
        if (AnalyzerClassName != null) {
            LenAnalyzerClassName = Page.encodedLength(AnalyzerClassName);
            if (LenAnalyzerClassName > session.getPageSize() / 6) {
                LenAnalyzerClassName = 8;
                myAnalyzerClassNameIsBigString = true;
            }
            len += LenAnalyzerClassName;
        }
        // All strings are measured before this call, so the record is allocated once at its final
        // size, with the owner's page id passed along; the returned value packs page and slot
        // together and is split on the next two lines.
        long psAndSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, psAndSlot);
        int slot = getSlotFromPS(psAndSlot);
        byte[] page_data = page.getDataReadWrite();
        int offset = getOffset(page_data, slot);
        // objBase is the record's start offset read from the slot entry, and every write below is
        // relative to it.
        int objBase = Page.readUnsignedShort(page_data, offset);
        // DataField: Type
        page_data[objBase] = 0;
        // Masking Type with 127 keeps byte 0 in 0..127, so a new record's first byte is never -128
        // or -127, the two values the accessors treat as forwarding markers.
        page_data[objBase] |= (Type & 127) << 0;
        // Byte 1 starts from a fixed base value, and the steps below OR in one bit for each string
        // left null; byte 2 is set to -1.
        page_data[objBase + 1] = 7;
        page_data[objBase + 2] = -1;
        // DataField: String NameInternal;
        if (NameInternal == null) {
            // Only the bit is set for a null NameInternal, because the sizing pass reserved no
            // bytes for it.
            page_data[objBase + 1] |= 0x40;
        } else {
            // The length prefix is written even for a big string, where it holds 8, so readers can
            // skip the field by prefix plus payload whether it is inline or not.
            packInt(page_data, objBase + OffsetLengthNameInternal, LenNameInternal);
            if (myNameInternalIsBigString) {
                long ownerOid = owner.getPageid();
                final long bigStringId = packBigString(session, ownerOid, NameInternal);
                // The page buffer is fetched again after packBigString, so the id goes into the
                // page's current buffer rather than one obtained before the call.
                page_data = page.getDataReadWrite();
                setBigStringId(page_data, objBase + OffsetNameInternal, bigStringId);
            } else {
                Page.writeString(page_data, objBase + OffsetNameInternal, NameInternal);
            }
        }
        // DataField: String Description; always defaulted on creation
        page_data[objBase + 1] |= 0x80;
        // Description is always defaulted and reserves nothing, so OptionsInternal sits at the
        // offset computed in the sizing pass, right after the two reference bytes.
        packInt(page_data, objBase + OffsetOptionsInternal, OptionsInternal);
        // DataField: String KeyName;
        if (KeyName == null) {
            // A null KeyName only sets bit 0x20 and leaves no prefix, matching the sizing pass
            // that skipped it.
            page_data[objBase + 1] |= 0x20;
        } else {
            packInt(page_data, objBase + OffsetLengthKeyName, LenKeyName);
            if (myKeyNameIsBigString) {
                long ownerOid = owner.getPageid();
                final long bigStringId = packBigString(session, ownerOid, KeyName);
                page_data = page.getDataReadWrite();
                setBigStringId(page_data, objBase + OffsetKeyName, bigStringId);
            } else {
                Page.writeString(page_data, objBase + OffsetKeyName, KeyName);
            }
        }
        // DataField: String SerializedConfiguration;
        if (SerializedConfiguration == null) {
            page_data[objBase + 1] |= 8;
        } else {
            // The prefix is written at the length offset and the payload or id at the offset after
            // it, as for NameInternal.
            packInt(page_data, objBase + OffsetLengthSerializedConfiguration, LenSerializedConfiguration);
            if (mySerializedConfigurationIsBigString) {
                long ownerOid = owner.getPageid();
                final long bigStringId = packBigString(session, ownerOid, SerializedConfiguration);
                page_data = page.getDataReadWrite();
                setBigStringId(page_data, objBase + OffsetSerializedConfiguration, bigStringId);
            } else {
                Page.writeString(page_data, objBase + OffsetSerializedConfiguration, SerializedConfiguration);
            }
        }

        // DataField: AnalyzerClassName;
        if (AnalyzerClassName == null) {
            // A null AnalyzerClassName leaves the record ending right after
            // SerializedConfiguration, or after whichever field came last.
            page_data[objBase + 1] |= 0x10;
        } else if (myAnalyzerClassNameIsBigString) {
            // With no length prefix, the big-string id is written directly at the field offset,
            // and its 8 bytes make up the whole tail of the record.
            long ownerOid = owner.getPageid();
            final long bigStringId = packBigString(session, ownerOid, AnalyzerClassName);
            page_data = page.getDataReadWrite();
            setBigStringId(page_data, objBase + OffsetAnalyzerClassName, bigStringId);
        } else {
            // Only the payload is written; its length is known later as end minus the field's
            // start.
            Page.writeString(page_data, objBase + OffsetAnalyzerClassName, AnalyzerClassName);
        }

        // The wrapper is built from the allocated page and slot, the same as the public factories.
        return new MinetraMetadataFullTextIndex(page, slot);
    }

    /**
     * Treats the stored owner id as a page id and wraps slot 0 of that page as the owning
     * DomLibraryChild.
     */
    @Override
    DomLibraryChild getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    // Name Internal

    private String getNameInternalPrivate() {
        // Getters call checkInterrupt before touching the page, so a long scan over many records
        // can be interrupted between reads.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot entry holds the record's start as an unsigned short at offset and its end two
        // bytes earlier, so the record spans [start, end).
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            // An object whose end does not lie past its start cannot hold the header, so the read
            // stops here with MinetraException 104, naming the class, page id and slot.
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // Because bytes are signed, data[start] <= -127 matches only -128 and -127. A -128 stores
        // a relative distance in a packed long after the marker byte, while -127 defers to
        // getForwardedOid; either way the page, slot, start and end are replaced by the target
        // record's.
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            // The forwarded slot is asserted to be below the unsigned short read at page byte 27
            // before its entry is read.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x40 of byte 1 means NameInternal is absent, so null is returned without reading any
        // field bytes.
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        } else {
            // NameInternal is the first field, so its prefix begins right after the three header
            // bytes.
            int cursor = start;
            cursor += 3;
            assert (cursor < end);

            // DataField: String NameInternal;
            int stringlength = unpackInt(data, cursor);
            // For example, a length of 6 with a one-byte prefix puts the payload at start + 4 and
            // stringend at start + 10.
            cursor += packedIntLen(stringlength);
            int stringend = cursor + stringlength;
            assert (cursor <= end);
            assert (stringend <= end);
            // A payload whose first byte is 0 and whose length is non-zero is read as an 8-byte
            // big-string id. An empty string, with length 0, falls to decodeString over an empty
            // range, so it comes back as empty text rather than null.
            if ((data[cursor] == 0) && (stringend > cursor)) {
                // This is a 'big string'
                assert ((stringend - cursor) == 8);
                final long stringId = getBigStringId(data, cursor);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, cursor, stringend);
            }
        }
    }

    @Override
    String getNameInternal() {
        // The public getter adds the read-authority check; the Unprotected variant below calls the
        // same private reader without it.
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    // For internal use - as getNameInternal, but performs no authority checking
    private String getNameInternalUnprotected() {
        return getNameInternalPrivate();
    }

    /**
     * Rewrites NameInternal in place. It notes the old field's byte count and any big-string id,
     * resizes the record by the difference, writes the new prefix, and then stores the value
     * inline or as a big string. A null value sets bit 0x40 and removes the old bytes. The other
     * string setters below follow the same steps and differ only in their bit and in which fields
     * they skip to reach theirs.
     */
    private void setNameInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // oldlen stays 0 and fieldOffset stays 0 when the field was defaulted, since such a field
        // holds no bytes. fieldOffset 0 can never be a real field position, because every field
        // starts at least three bytes into the record, so later code uses it to know the position
        // must still be computed.
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;

        // Clearing the bit before resizing is harmless, because finding this field's position
        // depends only on the bits of the fields before it.
        if ((data[start + 1] & 0x40) != 0) {
            // field is defaulted, now not
            data[start + 1] &= ~0x40;
        } else {
            int cursor = start;
            cursor += 3;
            // DataField: String NameInternal;
            fieldOffset = cursor;
            assert (fieldOffset < end);

            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            // oldlen counts the prefix plus the payload. For example, an inline 4-byte value with
            // a one-byte prefix gives oldlen 5, and a big string gives 8 plus its prefix.
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);

            // Remembering an old big-string id lets the update reuse it with repackBigString or
            // release it with deleteBigString, instead of leaving it unreferenced.
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                // bigstring: get id
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // prepare for update
        if (value == null) {
            // Setting null re-marks the field as defaulted and drops all oldlen bytes at
            // fieldOffset, so later fields move up; when the field was already defaulted, oldlen
            // is 0 and nothing is shrunk.
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            // make sure there is room
            if (fieldOffset == 0) {
                // The field position is computed here only when the field was defaulted before
                // this call, since otherwise the branch above already set it.
                int cursor = start;
                cursor += 3;
                // DataField: String NameInternal;
                fieldOffset = cursor;
            }
            // The length and big-string cutoff here must match createMinetraMetadataFullTextIndex
            // and the getters, or the prefix and payload would disagree with what readers expect.
            int len = Page.encodedLength(value);
            boolean myNameInternalIsBigString = false;
            // String will be a BigString
            if (len > getPageSize() / 6) {
                // Any oversized value is stored as an 8-byte id, so an oversized field always has
                // the same size whatever the value's real length.
                len = 8;
                myNameInternalIsBigString = true;
            }
            int stringlength = len;
            int lenlen = packedIntLen(stringlength);
            len += lenlen;
            // The record changes by exactly the difference between new and old sizes. For example,
            // oldlen 5 and a new 10-byte value with a one-byte prefix give len 11, so enlarge
            // inserts 6 bytes at fieldOffset; a shorter value shrinks instead.
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                // When enlarge returns true, the local page, buffer, slot and offsets can no
                // longer be used. They are read again from getPage and getSlot, forwarding is
                // followed again, and fieldOffset is rebuilt from its distance to start.
                if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        long pageAndSlot;
                        if (data[start] == -128)
                            pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            pageAndSlot = getForwardedOid();
                        // forward object
                        slotpage = getPageFromPS(pageAndSlot);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(pageAndSlot);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    // relative is taken from the old start, so the field keeps the same position
                    // inside the record even if the record's start moved.
                    fieldOffset = start + relative;
                }
            }
            // update string
            packInt(data, fieldOffset, stringlength);
            // The prefix is written first and fieldOffset then moves past it, so the payload or id
            // lands just after the prefix.
            fieldOffset += lenlen;
            // Four cases follow. Big to big keeps the stored id and repacks its content; small to
            // big creates a new big string and writes its id; big to small deletes the old big
            // string; small to small just overwrites the inline bytes.
            if (myNameInternalIsBigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long bigStringId = packBigString(getSession(), getOwnerId(), value);
                    // The buffer is taken from slotpage again after packBigString, so the id is
                    // written into the page's current data.
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, bigStringId);
                }
            } else {
                // free ref to BigString
                if (wasBigString != 0) {
                    // The old big string is freed before the inline write, and data is refreshed
                    // afterwards because deleteBigString runs between the resize and the write.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    @Override
    void setNameInternal(String value) {
        // Writes go through checkWriteAuthority first; deserializeFields uses the Unprotected
        // setter to fill new records without this check.
        checkWriteAuthority();
        setNameInternalPrivate(value);
    }

    // For internal use - as setNameInternal, but performs no authority checking
    private void setNameInternalUnprotected(String value) {
        setNameInternalPrivate(value);
    }

    // Description

    private String getDescriptionPrivate() {
        // Reads Description the same way as NameInternal, except that NameInternal's bytes are
        // skipped first whenever bit 0x40 is clear.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x80 marks Description as absent, and records made by
        // createMinetraMetadataFullTextIndex always start with it set.
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        } else {
            int cursor = start;
            cursor += 3;
            // A present string is skipped by its prefix width plus the length it encodes; this
            // works for big strings too, whose stored length is 8.
            if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            assert (cursor < end);
            // DataField: String Description;
            int stringlength = unpackInt(data, cursor);
            cursor += packedIntLen(stringlength);
            int stringend = cursor + stringlength;
            assert (cursor <= end);
            assert (stringend <= end);
            if ((data[cursor] == 0) && (stringend > cursor)) {
                // This is a 'big string'
                assert ((stringend - cursor) == 8);
                final long stringId = getBigStringId(data, cursor);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, cursor, stringend);
            }
        }
    }

    @Override
    public String getDescription() {
        checkReadAuthority();
        return getDescriptionPrivate();
    }

    // For internal use - as getDescription, but performs no authority checking
    private String getDescriptionUnprotected() {
        return getDescriptionPrivate();
    }

    /**
     * Updates Description with the same resize and big-string steps as setNameInternalPrivate,
     * with bit 0x80 and a field position found after NameInternal.
     */
    private void setDescriptionPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;

        // When Description was absent, only the bit is cleared here; its bytes are inserted later
        // by enlarge, at the position found after NameInternal.
        if ((data[start + 1] & 0x80) != 0) {
            // field is defaulted, now not
            data[start + 1] &= ~0x80;
        } else {
            int cursor = start;
            cursor += 3;
            if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            // DataField: String Description;
            fieldOffset = cursor;
            assert (fieldOffset < end);

            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                // bigstring: get id
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // prepare for update
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            // make sure there is room
            if (fieldOffset == 0) {
                // The position is worked out again from NameInternal's bit, since a defaulted
                // Description had no position before this call.
                int cursor = start;
                cursor += 3;
                if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                // DataField: String Description;
                fieldOffset = cursor;
            }
            // Size, cutoff and the four big-string cases work as in setNameInternalPrivate.
            int len = Page.encodedLength(value);
            boolean myDescriptionIsBigString = false;
            // String will be a BigString
            if (len > getPageSize() / 6) {
                len = 8;
                myDescriptionIsBigString = true;
            }
            int stringlength = len;
            int lenlen = packedIntLen(stringlength);
            len += lenlen;
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        long pageAndSlot;
                        if (data[start] == -128)
                            pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            pageAndSlot = getForwardedOid();
                        // forward object
                        slotpage = getPageFromPS(pageAndSlot);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(pageAndSlot);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }
            // update string
            packInt(data, fieldOffset, stringlength);
            fieldOffset += lenlen;
            if (myDescriptionIsBigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long bigStringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, bigStringId);
                }
            } else {
                // free ref to BigString
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    @Override
    public void setDescription(String value) {
        checkWriteAuthority();
        setDescriptionPrivate(value);
    }

    // For internal use - as setDescription, but performs no authority checking
    private void setDescriptionUnprotected(String value) {
        setDescriptionPrivate(value);
    }

    // IndexImpl

    private IndexBase getIndexImplPrivate() {
        // The plain getter passes lockType 0; getIndexImplUpdateLocked passes 2.
        return getIndexImplPrivate(0);
    }

    /**
     * Finds the IndexImpl reference after the two optional leading strings and turns the stored
     * packed value back into a page-and-slot id. The reference has no default bit, so its bytes
     * are always present.
     */
    private IndexBase getIndexImplPrivate(int lockType) {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int cursor = start;
        cursor += 3;
        if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        // Both leading strings are skipped only when their bits say they are present; for example,
        // with only 0x80 set, the cursor passes NameInternal and then lands straight on the
        // reference.
        if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        assert (cursor < end);
        {
            // DataField: IndexBase IndexImpl;
            long ref = unpackLong(data, cursor);
            // A stored 0 means no index object, so null is returned without touching another page.
            if (ref == 0L)
                return null;
            long diff = getRelDiff(ref);
            // References are stored relative to this record: the target id is this record's
            // pageAndSlot plus getRelDiff of the stored value.
            final long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            // The target page's data is requested with the given lockType before the IndexBase
            // wrapper is built on it.
            idpage.getDataWithLock(lockType);
            return IndexBase.newIndexBase(idpage, idslot);
        }
    }

    @Override
    public IndexBase getIndexImpl() {
        checkReadAuthority();
        return getIndexImplPrivate();
    }

    // For internal use - as getIndexImpl, but performs no authority checking
    private IndexBase getIndexImplUnprotected() {
        return getIndexImplPrivate();
    }

    @Override
    IndexBase getIndexImplUpdateLocked() {
        // Same lookup as getIndexImpl, but without the read-authority check and with lockType 2 on
        // the target page.
        return getIndexImplPrivate(2);
    }


    /**
     * Writes the IndexImpl reference as a packed long relative to this record, resizing the record
     * when the new packed width differs from the old one.
     */
    private void setIndexImplPrivate(IndexBase value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldOffset = 0;

        int cursor = start;
        cursor += 3;
        if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        // DataField: IndexBase IndexImpl;
        fieldOffset = cursor;
        assert (fieldOffset < end);
        // oldlen is the width of the packed long already stored, so a value of the same width
        // overwrites it with no resize.
        oldlen = packedLongLen(data, fieldOffset);
        long ref;
        // null is stored as 0, matching the getter's ref == 0 check.
        if (value == null) {
            ref = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();

            // A distance of 0 would point the reference at this record itself, so the assert rules
            // it out before getAbsDiff turns the distance into a stored value.
            assert (diff != 0) : diff;
            ref = getAbsDiff(diff);
        }
        // Packed longs vary in width with their value, so changing the target can grow or shrink
        // the record and move all later fields.
        int len = packedLongLen(ref);
        // update packed long
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            // After a true return from enlarge, the record is located again and fieldOffset is
            // rebuilt from its distance to start, as in the string setters.
            if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long pageAndSlot;
                    if (data[start] == -128)
                        pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        pageAndSlot = getForwardedOid();
                    // forward object
                    slotpage = getPageFromPS(pageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(pageAndSlot);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fieldOffset = start + relative;
            }
        }
        // The value is packed only after the resize, so it lands in a gap of exactly len bytes.
        packLong(data, fieldOffset, ref);
    }

    @Override
    void setIndexImpl(IndexBase value) {
        checkWriteAuthority();
        setIndexImplPrivate(value);
    }

    // For internal use - as setIndexImpl, but performs no authority checking
    private void setIndexImplUnprotected(IndexBase value) {
        setIndexImplPrivate(value);
    }

    // DomContext

    private DomLibraryChild getDomContextPrivate() {
        // Reads DomContext, which comes right after IndexImpl; it is found by skipping the leading
        // strings and then one packed long.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int cursor = start;
        cursor += 3;
        if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        // The IndexImpl packed long is skipped by its own encoded width, so it works whatever
        // value it holds.
        cursor += packedLongLen(data, cursor);
        assert (cursor < end);
        {
            // DataField: DomLibraryChild DomContext;
            long ref = unpackLong(data, cursor);
            // As for IndexImpl, 0 means null, and any other value is a distance from this record's
            // pageAndSlot.
            if (ref == 0L)
                return null;
            long diff = getRelDiff(ref);
            final long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            // Unlike the IndexImpl getter, no lock is requested on the target page before it is
            // wrapped.
            return DomLibraryChild.newDomLibraryChild(idpage, idslot);
        }
    }

    @Override
    public DomLibraryChild getDomContext() {
        checkReadAuthority();
        return getDomContextPrivate();
    }

    // For internal use - as getDomContext, but performs no authority checking
    private DomLibraryChild getDomContextUnprotected() {
        return getDomContextPrivate();
    }

    /**
     * Stores DomContext with the same relative packed-long encoding and resize steps as
     * setIndexImplPrivate, one packed long further on.
     */
    private void setDomContextPrivate(DomLibraryChild value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldOffset = 0;

        int cursor = start;
        cursor += 3;
        if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        // The IndexImpl reference comes first, so its width is skipped before this field's own
        // width is read.
        cursor += packedLongLen(data, cursor);
        // DataField: DomLibraryChild DomContext;
        fieldOffset = cursor;
        assert (fieldOffset < end);
        // The old width is read at the field itself, and the new width comes from the value about
        // to be stored.
        oldlen = packedLongLen(data, fieldOffset);
        long ref;
        if (value == null) {
            ref = 0;
        } else {
            // The stored value is the target's distance from this record; the getter adds
            // getRelDiff of it back to reach the target.
            long diff = value.getPageAndSlot() - getPageAndSlot();

            assert (diff != 0) : diff;
            ref = getAbsDiff(diff);
        }
        int len = packedLongLen(ref);
        // update packed long
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long pageAndSlot;
                    if (data[start] == -128)
                        pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        pageAndSlot = getForwardedOid();
                    // forward object
                    slotpage = getPageFromPS(pageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(pageAndSlot);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fieldOffset = start + relative;
            }
        }
        packLong(data, fieldOffset, ref);
    }

    @Override
    void setDomContext(DomLibraryChild value) {
        checkWriteAuthority();
        setDomContextPrivate(value);
    }

    // For internal use - as setDomContext, but performs no authority checking
    private void setDomContextUnprotected(DomLibraryChild value) {
        setDomContextPrivate(value);
    }


    // OptionsInternal (no default or null)

    private int getOptionsInternalPrivate() {
        // OptionsInternal has no default bit, so this getter never returns a default. It skips
        // both leading strings when present and then the two reference packed longs.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int cursor = start;
        cursor += 3;
        if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        // Two packed longs are skipped, IndexImpl and then DomContext, each by the width encoded
        // at the cursor.
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        // The options value is read directly, since it has no length prefix: its packed form is
        // self-delimiting.
        assert (cursor < end);
        {
            // DataField: int OptionsInternal;
            return unpackInt(data, cursor);
        }
    }

    @Override
    int getOptionsInternal() {
        checkReadAuthority();
        return getOptionsInternalPrivate();
    }

    // For internal use - as getOptionsInternal, but performs no authority checking
    private int getOptionsInternalUnprotected() {
        return getOptionsInternalPrivate();
    }

    /**
     * Rewrites OptionsInternal in place, growing or shrinking the record only when the new value
     * packs to a different width than the old one.
     */
    private void setOptionsInternalPrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldOffset = 0;

        int cursor = start;
        cursor += 3;
        if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        // DataField: int OptionsInternal;
        fieldOffset = cursor;
        assert (fieldOffset < end);
        // The stored width is read from the bytes, so, for example, a change from a small value to
        // a large one grows the record by the difference in widths.
        oldlen = packedIntLen(data, fieldOffset);

        int len = packedIntLen(value);
        // update packed int
        if (len < oldlen) {
            // Shrinking removes the surplus bytes at fieldOffset, pulling KeyName and the later
            // fields up by that many bytes.
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long pageAndSlot;
                    if (data[start] == -128)
                        pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    else
                        pageAndSlot = getForwardedOid();
                    // forward object
                    slotpage = getPageFromPS(pageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(pageAndSlot);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fieldOffset = start + relative;
            }
        }
        // The packed int is written last, after any resize, so it exactly fills the space left for
        // it.
        packInt(data, fieldOffset, value);
    }

    /**
     * This setter with the authority check is private, so OptionsInternal can be changed only from
     * inside this class.
     */
    private void setOptionsInternal(int value) {
        checkWriteAuthority();
        setOptionsInternalPrivate(value);
    }

    // For internal use - as setOptionsInternal, but performs no authority checking
    private void setOptionsInternalUnprotected(int value) {
        // deserializeFields calls this variant to copy the serialized options into a new record.
        setOptionsInternalPrivate(value);
    }

    // KeyName

    private String getKeyNamePrivate() {
        // Reads KeyName, which follows the fixed fields: any present leading strings, the two
        // reference longs and the options int are skipped first.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x20 marks KeyName as absent, so null is returned before any skipping is done.
        if ((data[start + 1] & 0x20) != 0) {
            return null;
        } else {
            int cursor = start;
            cursor += 3;
            if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            // The options int is skipped by its own packed width, which leaves the cursor on
            // KeyName's length prefix.
            cursor += packedIntLen(data, cursor);
            assert (cursor < end);
            // DataField: String KeyName;
            int stringlength = unpackInt(data, cursor);
            // The payload starts after the prefix and ends at cursor plus the stored length, and
            // the asserts keep that range inside the record.
            cursor += packedIntLen(stringlength);
            int stringend = cursor + stringlength;
            assert (cursor <= end);
            assert (stringend <= end);
            if ((data[cursor] == 0) && (stringend > cursor)) {
                // This is a 'big string'
                assert ((stringend - cursor) == 8);
                final long stringId = getBigStringId(data, cursor);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, cursor, stringend);
            }
        }
    }

    @Override
    String getKeyName() {
        checkReadAuthority();
        return getKeyNamePrivate();
    }

    // For internal use - as getKeyName, but performs no authority checking
    private String getKeyNameUnprotected() {
        return getKeyNamePrivate();
    }

    /**
     * Updates KeyName with the same steps as the other string setters, using bit 0x20 and a
     * position found after the options int.
     */
    private void setKeyNamePrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;

        // A defaulted KeyName only has its bit cleared here; the bytes it needs are added below
        // when len exceeds the oldlen of 0.
        if ((data[start + 1] & 0x20) != 0) {
            // field is defaulted, now not
            data[start + 1] &= ~0x20;
        } else {
            int cursor = start;
            cursor += 3;
            if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            // This walk must match the getter's exactly, since a one-byte difference would place
            // the new prefix inside a neighbouring field.
            cursor += packedIntLen(data, cursor);
            // DataField: String KeyName;
            fieldOffset = cursor;
            assert (fieldOffset < end);

            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                // bigstring: get id
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // prepare for update
        if (value == null) {
            // Nulling KeyName sets bit 0x20 and removes its prefix and payload, so
            // SerializedConfiguration and AnalyzerClassName move up by oldlen bytes.
            data[start + 1] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            // make sure there is room
            if (fieldOffset == 0) {
                // Recomputed only for a previously absent KeyName; the walk skips the same fields
                // as the branch above.
                int cursor = start;
                cursor += 3;
                if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedIntLen(data, cursor);

                fieldOffset = cursor;
            }
            // The cutoff and the four big-string cases work as in setNameInternalPrivate.
            int len = Page.encodedLength(value);
            boolean myKeyNameIsBigString = false;
            // String will be a BigString
            if (len > getPageSize() / 6) {
                len = 8;
                myKeyNameIsBigString = true;
            }
            int stringlength = len;
            int lenlen = packedIntLen(stringlength);
            len += lenlen;
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        long pageAndSlot;
                        if (data[start] == -128)
                            pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            pageAndSlot = getForwardedOid();
                        // forward object
                        slotpage = getPageFromPS(pageAndSlot);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(pageAndSlot);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }
            // update string
            packInt(data, fieldOffset, stringlength);
            fieldOffset += lenlen;
            // A big KeyName is kept as an 8-byte id behind a prefix of 8; the id is reused when
            // the old value was also big.
            if (myKeyNameIsBigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long bigStringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, bigStringId);
                }
            } else {
                // free ref to BigString
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    /**
     * Private with the write-authority check, so KeyName is set from outside this class only
     * through creation or deserialization.
     */
    private void setKeyName(String value) {
        checkWriteAuthority();
        setKeyNamePrivate(value);
    }

    // For internal use - as setKeyName, but performs no authority checking
    private void setKeyNameUnprotected(String value) {
        setKeyNamePrivate(value);
    }

    // SerializedConfiguration
    private String getSerializedConfigurationPrivate() {
        // Reads SerializedConfiguration, the last prefixed field, reached after KeyName when bit
        // 0x20 is clear.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x08 marks SerializedConfiguration as absent.
        if ((data[start + 1] & 8) != 0) {
            return null;
        } else {
            int cursor = start;
            cursor += 3;
            if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedIntLen(data, cursor);

            // KeyName is skipped only when present. For example, when byte 1 has 0x20 set, the
            // cursor goes straight from the options int to this field.
            if ((data[start + 1] & 0x20) == 0) { // DataField: String KeyName;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }


            // At least one byte must remain, because the length prefix is read next.
            assert (cursor < end);
            // DataField: String SerializedConfiguration;
            int stringlength = unpackInt(data, cursor);
            cursor += packedIntLen(stringlength);
            int stringend = cursor + stringlength;
            assert (cursor <= end);
            assert (stringend <= end);
            if ((data[cursor] == 0) && (stringend > cursor)) {
                // This is a 'big string'
                assert ((stringend - cursor) == 8);
                final long stringId = getBigStringId(data, cursor);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, cursor, stringend);
            }
        }
    }

    String getSerializedConfiguration() {
        checkReadAuthority();
        return getSerializedConfigurationPrivate();
    }

    // For internal use - as getSerializedConfiguration, but performs no authority checking
    private String getSerializedConfigurationUnprotected() {
        return getSerializedConfigurationPrivate();
    }

    /**
     * Updates SerializedConfiguration with the shared string-setter steps, using bit 0x08 and a
     * position found after KeyName.
     */
    private void setSerializedConfigurationPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;

        // A defaulted SerializedConfiguration only has bit 0x08 cleared here; space for it is
        // inserted later by enlarge.
        if ((data[start + 1] & 8) != 0) {
            // field is defaulted, now not
            data[start + 1] &= ~8;
        } else {
            int cursor = start;
            cursor += 3;
            if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedIntLen(data, cursor);
            if ((data[start + 1] & 0x20) == 0) { // DataField: String KeyName;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            // The field begins where KeyName ends, or right after the options int when KeyName is
            // absent.
            fieldOffset = cursor;
            assert (fieldOffset < end);

            int stringlength = unpackInt(data, fieldOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fieldOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                // bigstring: get id
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // prepare for update
        if (value == null) {
            data[start + 1] |= 8;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            // make sure there is room
            if (fieldOffset == 0) {
                int cursor = start;
                cursor += 3;
                if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedIntLen(data, cursor);

                // The position is rebuilt here for a previously defaulted field, using KeyName's
                // bit just as the branch above does.
                if ((data[start + 1] & 0x20) == 0) { // DataField: String KeyName;
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                fieldOffset = cursor;
            }
            // Size, cutoff and big-string handling work as in setNameInternalPrivate.
            int len = Page.encodedLength(value);
            boolean mySerializedConfigurationIsBigString = false;
            // String will be a BigString
            if (len > getPageSize() / 6) {
                len = 8;
                mySerializedConfigurationIsBigString = true;
            }
            int stringlength = len;
            int lenlen = packedIntLen(stringlength);
            len += lenlen;
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        long pageAndSlot;
                        if (data[start] == -128)
                            pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            pageAndSlot = getForwardedOid();
                        // forward object
                        slotpage = getPageFromPS(pageAndSlot);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(pageAndSlot);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }
            // update string
            packInt(data, fieldOffset, stringlength);
            fieldOffset += lenlen;
            if (mySerializedConfigurationIsBigString) {
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long bigStringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, bigStringId);
                }
            } else {
                // free ref to BigString
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    /**
     * Private, like the KeyName and options setters, so outside callers cannot change this field
     * directly.
     */
    private void setSerializedConfiguration(String value) {
        checkWriteAuthority();
        setSerializedConfigurationPrivate(value);
    }

    // For internal use - as setSerializedConfiguration, but performs no authority checking
    private void setSerializedConfigurationUnprotected(String value) {
        // Used by deserializeFields when bit 0x08 in the serialized flags is clear.
        setSerializedConfigurationPrivate(value);
    }

    // AnalyzerClassName

    private String getAnalyzerClassNamePrivate() {
        // Reads AnalyzerClassName, the final field, which has no length prefix: its bytes run from
        // the cursor to the record's end offset.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 0x10 marks the field as absent; otherwise every earlier field is skipped according
        // to its own bit.
        if ((data[start + 1] & 0x10) != 0) {
            return null;
        } else {
            int cursor = start;
            int stringend;
            cursor += 3;
            if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedIntLen(data, cursor);
            if ((data[start + 1] & 0x20) == 0) { // DataField: String KeyName;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            // SerializedConfiguration is the last prefixed field, and once it is skipped the
            // cursor sits on AnalyzerClassName's first byte.
            if ((data[start + 1] & 8) == 0) { // DataField: String SerializedConfiguration;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            // last field: runs to the end of the object
            stringend = end;
            // cursor may equal end, which means a present but empty AnalyzerClassName that decodes
            // to empty text.
            assert (cursor <= end);
            assert (stringend <= end);
            // The big-string test checks the payload's first byte and its non-zero length, exactly
            // as the prefixed fields do, but the length here is measured against end.
            if ((data[cursor] == 0) && (stringend > cursor)) {
                // This is a 'big string'
                assert ((stringend - cursor) == 8);
                final long stringId = getBigStringId(data, cursor);
                return unpackBigString(getSession(), stringId);
            } else {
                return Page.decodeString(data, cursor, stringend);
            }
        }
    }

    @Override
    public String getAnalyzerClassName() {
        checkReadAuthority();
        return getAnalyzerClassNamePrivate();
    }

    // For internal use - as getAnalyzerClassName, but performs no authority checking
    private String getAnalyzerClassNameUnprotected() {
        return getAnalyzerClassNamePrivate();
    }

    /**
     * Updates AnalyzerClassName with no length prefix: the old size is end minus the field's
     * start, and only the payload or an 8-byte big-string id is written.
     */
    private void setAnalyzerClassNamePrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fieldOffset = 0;
        long wasBigString = 0;

        // A defaulted field only has bit 0x10 cleared; oldlen stays 0, so the whole payload is
        // added by enlarge at the end of the record.
        if ((data[start + 1] & 0x10) != 0) {
            // field is defaulted, now not
            data[start + 1] &= ~0x10;
        } else {
            int cursor = start;
            cursor += 3;
            if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            cursor += packedLongLen(data, cursor);
            cursor += packedLongLen(data, cursor);
            cursor += packedIntLen(data, cursor);
            if ((data[start + 1] & 0x20) == 0) { // DataField: String KeyName;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            if ((data[start + 1] & 8) == 0) { // DataField: String SerializedConfiguration;
                cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
            }
            // Every earlier field is skipped, the same walk the getter uses, so fieldOffset marks
            // where the tail begins.
            fieldOffset = cursor;
            // With no prefix, the old size is just the tail length; for example, end 60 and
            // fieldOffset 48 give oldlen 12.
            int stringlength = end - fieldOffset;
            oldlen = stringlength;
            int stringstart = fieldOffset;
            assert (stringlength >= 0);
            assert (stringstart <= end);

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                // bigstring: get id
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        // prepare for update
        if (value == null) {
            // Nulling removes the whole tail, so the record then ends where
            // SerializedConfiguration, or the last field before it, ends.
            data[start + 1] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            // make sure there is room
            if (fieldOffset == 0) {
                int cursor = start;
                cursor += 3;
                if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                cursor += packedLongLen(data, cursor);
                cursor += packedLongLen(data, cursor);
                cursor += packedIntLen(data, cursor);
                if ((data[start + 1] & 0x20) == 0) { // DataField: String KeyName;
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                if ((data[start + 1] & 8) == 0) { // DataField: String SerializedConfiguration;
                    cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
                }
                fieldOffset = cursor;
            }
            // Unlike the prefixed setters, no prefix width is added, so len is just the encoded
            // payload size or 8 for a big string.
            int len = Page.encodedLength(value);
            boolean myAnalyzerClassNameIsBigString = false;
            // String will be a BigString
            if (len > getPageSize() / 6) {
                len = 8;
                myAnalyzerClassNameIsBigString = true;
            }
            // The record is resized by new payload size minus old tail size, so end again equals
            // the payload's end.
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else if (len > oldlen) {
                // After a true return from enlarge, the record is located again and fieldOffset is
                // restored from its distance to start.
                if (enlarge(data, slot, fieldOffset, len - oldlen)) {
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        long pageAndSlot;
                        if (data[start] == -128)
                            pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        else
                            pageAndSlot = getForwardedOid();
                        // forward object
                        slotpage = getPageFromPS(pageAndSlot);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(pageAndSlot);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fieldOffset = start + relative;
                }
            }
            // update string
            if (myAnalyzerClassNameIsBigString) {
                // No prefix is written before the id or the text, because the field's length is
                // always taken from end.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long bigStringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fieldOffset, bigStringId);
                }
            } else {
                // free ref to BigString
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                // The inline text fills the tail exactly, because the resize above made the tail
                // len bytes long.
                Page.writeString(data, fieldOffset, value);
            }
        }
    }

    /**
     * Package-private with the write-authority check, unlike the private setters for KeyName and
     * SerializedConfiguration.
     */
    void setAnalyzerClassName(String value) {
        checkWriteAuthority();
        setAnalyzerClassNamePrivate(value);
    }

    // For internal use - as setAnalyzerClassName, but performs no authority checking
    private void setAnalyzerClassNameUnprotected(String value) {
        setAnalyzerClassNamePrivate(value);
    }


    @Override
    protected void deleteAnyBigStrings() {
        // Walks the record once and calls deleteBigString for each present string field whose
        // payload is a big-string id; the references and the options int are skipped by their
        // widths. Inline strings and defaulted fields are left alone.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // One cursor is moved through every field in layout order, so each string's check must run
        // before the cursor passes that string.
        int cursor = start;
        cursor += 3;
        int stringlength;
        int stringstart;
        // Each string is handled in two steps under the same bit: first its payload is tested for
        // a big-string id, then the cursor is moved past it.
        if ((data[start + 1] & 0x40) == 0) {
            stringstart = cursor;
            assert (cursor < end);
            stringlength = unpackInt(data, cursor);
            stringstart += packedIntLen(stringlength);
            assert (stringstart <= end);

            // The test matches the getters': first payload byte 0 and non-zero length mean an
            // 8-byte id.
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                final long bigStringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), bigStringId);
            }
        }
        if ((data[start + 1] & 0x40) == 0) { // DataField: String NameInternal;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if ((data[start + 1] & 0x80) == 0) {
            stringstart = cursor;
            assert (cursor < end);
            stringlength = unpackInt(data, cursor);
            stringstart += packedIntLen(stringlength);
            assert (stringstart <= end);

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                final long bigStringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), bigStringId);
            }
        }
        if ((data[start + 1] & 0x80) == 0) { // DataField: String Description;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        // IndexImpl, DomContext and OptionsInternal hold no strings and are only skipped.
        cursor += packedLongLen(data, cursor);
        cursor += packedLongLen(data, cursor);
        cursor += packedIntLen(data, cursor);

        if ((data[start + 1] & 0x20) == 0) {
            stringstart = cursor;
            assert (cursor < end);
            stringlength = unpackInt(data, cursor);
            stringstart += packedIntLen(stringlength);
            assert (stringstart <= end);

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                final long bigStringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), bigStringId);
            }
        }
        if ((data[start + 1] & 0x20) == 0) { // DataField: String KeyName;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        if ((data[start + 1] & 8) == 0) {
            stringstart = cursor;
            assert (cursor < end);
            stringlength = unpackInt(data, cursor);
            stringstart += packedIntLen(stringlength);
            assert (stringstart <= end);

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                final long bigStringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), bigStringId);
            }
        }
        if ((data[start + 1] & 8) == 0) { // DataField: String SerializedConfiguration;
            cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
        }
        // The last field has no prefix, so its length is end minus its start, as in its getter and
        // setter.
        if ((data[start + 1] & 0x10) == 0) {
            // last field: runs to the end of the object
            stringstart = cursor;
            stringlength = end - stringstart;
            assert (stringstart <= end);

            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert (stringlength == 8) : stringlength;
                final long bigStringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), bigStringId);
            }
        }
    }


    @Override
    public MinetraMetadataFullTextIndex cloneObjectTo(Session session) {
        // No record bytes are copied: the clone wraps the same page id and slot in the other
        // session.
        Page origPage = getPage();
        // The page is flushed before the other session loads the same page id.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new MinetraMetadataFullTextIndex(clonePage, getSlot());
    }

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        // Writes the record to serializer in layout order: the three header bytes, each present
        // string as UTF-8 bytes or through serializeBigString, and the options int as its raw
        // packed bytes. The two references are skipped. deserializeFields reads the values back in
        // this same order.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long pageAndSlot;
            if (data[start] == -128)
                pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            else
                pageAndSlot = getForwardedOid();
            // forward object
            slotpage = getPageFromPS(pageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(pageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int cursor = start;

        // the three header bytes
        int flag0 = data[cursor];
        // The header goes out unchanged, so the reader learns from byte 1 which strings follow.
        serializer.writeByte((byte) flag0);
        cursor++;
        int flag1 = data[cursor];
        serializer.writeByte((byte) flag1);
        cursor++;
        int flag2 = data[cursor];
        serializer.writeByte((byte) flag2);
        cursor++;
        long bigStringId;
        int length;
        // Each prefixed string is handled only when its bit is clear, so a defaulted string adds
        // nothing to the stream.
        if ((data[start + 1] & 0x40) == 0) {
            assert (cursor < end);
            length = unpackInt(data, cursor);
            cursor += packedIntLen(length);
            assert (cursor <= end);

            // A big string is written out through serializeBigString by its id, and an inline one
            // as its bytes.
            if ((data[cursor] == 0) && (length > 0)) {
                assert (length == 8);
                bigStringId = getBigStringId(data, cursor);
                serializeBigString(serializer, getSession(), bigStringId);
            } else {
                serializer.writeUtf8Bytes(data, cursor, length);
            }
            // The cursor moves by the stored length in both cases, which is 8 for a big-string id.
            cursor += length;
        }
        if ((data[start + 1] & 0x80) == 0) {
            assert (cursor < end);
            length = unpackInt(data, cursor);
            cursor += packedIntLen(length);
            assert (cursor <= end);

            if ((data[cursor] == 0) && (length > 0)) {
                assert (length == 8);
                bigStringId = getBigStringId(data, cursor);
                serializeBigString(serializer, getSession(), bigStringId);
            } else {
                serializer.writeUtf8Bytes(data, cursor, length);
            }
            cursor += length;
        }

        // object references are not serialized
        long objectIdentifierValue = unpackLong(data, cursor);
        // The IndexImpl reference is skipped by its packed width and nothing is written for it.
        cursor += packedLongLen(objectIdentifierValue);

        // DomContext is skipped the same way, leaving the cursor on the options int.
        objectIdentifierValue = unpackLong(data, cursor);
        cursor += packedLongLen(objectIdentifierValue);

        assert (cursor < end);

        int len = packedIntLen(data, cursor);
        // The options int is copied in its packed form, with its width taken from the bytes.
        serializer.writeRawBytes(data, cursor, len);
        cursor += len;
        // KeyName and SerializedConfiguration follow the same present-only rule and inline-or-big
        // handling as the leading strings.
        if ((data[start + 1] & 0x20) == 0) {
            assert (cursor < end);
            length = unpackInt(data, cursor);
            cursor += packedIntLen(length);
            assert (cursor <= end);

            if ((data[cursor] == 0) && (length > 0)) {
                assert (length == 8);
                bigStringId = getBigStringId(data, cursor);
                serializeBigString(serializer, getSession(), bigStringId);
            } else {
                serializer.writeUtf8Bytes(data, cursor, length);
            }
            cursor += length;

        }
        if ((data[start + 1] & 8) == 0) {
            assert (cursor < end);
            length = unpackInt(data, cursor);
            cursor += packedIntLen(length);
            assert (cursor <= end);

            if ((data[cursor] == 0) && (length > 0)) {
                assert (length == 8);
                bigStringId = getBigStringId(data, cursor);
                serializeBigString(serializer, getSession(), bigStringId);
            } else {
                serializer.writeUtf8Bytes(data, cursor, length);
            }
            cursor += length;

        }
        if ((data[start + 1] & 0x10) == 0) {
            // The final field's length is what remains up to end, since it has no prefix.
            length = end - cursor;
            assert (cursor <= end);

            if ((data[cursor] == 0) && (length > 0)) {
                assert (length == 8);
                bigStringId = getBigStringId(data, cursor);
                serializeBigString(serializer, getSession(), bigStringId);
            } else {
                serializer.writeUtf8Bytes(data, cursor, length);
            }
            cursor += length;

        }
        // serializePostProcess runs after all fields, and the given stack is returned unchanged.
        serializePostProcess(serializer);
        return stack;
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // Rebuilds a record from the stream written by serializeFields. It reads the three header
        // bytes, allocates a small record under the current owner and copies the header into it.
        // It then binds this object to the record and fills each field through the Unprotected
        // setters, which grow the record as needed. Only the fields whose bits are clear are read,
        // in the same order they were written.
        byte[] flags = new byte[3];
        for (int i = 0; i < 3; i++) flags[i] = deserializer.readByte();
        // The session comes from the deserializer, not from this object, because the object has no
        // page or slot until setPageAndSlot runs.
        Session session = deserializer.getSession();
        // initial size; the setters below enlarge the object as needed
        int len = 3;

        // One byte is counted for each present prefixed string; for example, flags with only 0x80
        // set give 3 + 1 + 3 + 1 + 1 = 9. No byte is counted for AnalyzerClassName.
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        // IndexImpl, DomContext and OptionsInternal
        len++;
        // IndexImpl, DomContext and OptionsInternal are always counted, since none of them can be
        // defaulted.
        len++;
        len++;
        if ((flags[1] & 0x20) == 0) {
            len++;
        }
        if ((flags[1] & 8) == 0) {
            len++;
        }


        StoredObject owner = deserializer.currentOwner();
        // The new record is allocated under the owner that the deserializer reports as current.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The serialized header bytes are copied unchanged, so the defaulted bits are already in
        // place before any setter runs.
        for (int i = 0; i < 3; i++) {
            data[start + i] = flags[i];
        }
        // Binding this object to the new page and slot must come before the setters, because every
        // setter finds its record through getPage and getSlot.
        setPageAndSlot(page, slot);

        String value;

        // Strings are read only for clear bits, and the read order must match the write order in
        // serializeFields, or later values would land in the wrong fields.
        if ((flags[1] & 0x40) == 0) {
            value = deserializer.readString();
            // NameInternal
            setNameInternalUnprotected(value);
        }
        if ((flags[1] & 0x80) == 0) {
            value = deserializer.readString();
            // Description
            setDescriptionUnprotected(value);
        }
        // OptionsInternal is always present in the stream and is read between Description and
        // KeyName, where serializeFields wrote it.
        int intValue = deserializer.readInt();
        // OptionsInternal
        setOptionsInternalUnprotected(intValue);
        // KeyName and SerializedConfiguration are read only when their bits in the serialized
        // header are clear.
        if ((flags[1] & 0x20) == 0) {
            value = deserializer.readString();
            // KeyName
            setKeyNameUnprotected(value);
        }

        if ((flags[1] & 8) == 0) {
            value = deserializer.readString();
            // SerializedConfiguration
            setSerializedConfigurationUnprotected(value);
        }

        // AnalyzerClassName is read last, and its setter sizes the tail from end.
        if ((flags[1] & 0x10) == 0) {
            value = deserializer.readString();
            // AnalyzerClassName
            setAnalyzerClassNameUnprotected(value);
        }

        // deserializePostProcess runs once all fields are set, and the incoming stack is returned
        // unchanged.
        deserializePostProcess(deserializer);
        return stack;
    }


    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // IndexImpl and DomContext are passed to addReference as this record's outgoing
        // references, read through the Unprotected getters so that no read-authority check runs.
        IndexBase object = getIndexImplUnprotected();
        addReference(seen, objectsToProcess, object);
        DomLibraryChild object1 = getDomContextUnprotected();
        addReference(seen, objectsToProcess, object1);
        // References not held in this record's own fields are then added by
        // addNonXodObjectReferences.
        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
