/*
 * Keeps the persisted fields of an index object as one variable-length record in a page slot, and
 * reads and rewrites them in place in the page's byte array. createMinetraPathValueIndex lays the
 * record out. Each get or set pair finds its field by walking the record from its three header
 * bytes, first following a forwarded slot, and the setters shrink or enlarge the slot when a
 * field's encoded size changes. Strings longer than a quarter of the page live in separate
 * big-string objects, and the record keeps only their 8-byte id. serializeFields and
 * deserializeFields stream the same fields through a step stack, with the spec list head handled
 * by its own object step between the fixed fields and the trailing configuration string.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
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
 * Record layout after three header bytes (type, null flags, a third byte): nameInternal, then
 * description, each as a packed length plus bytes and present only while its flag bit in byte 1 (6
 * and 7) is clear; then the packed indexImpl and domContext references; then optionsInternal as a
 * packed int; then the specListHead reference; and last serializedConfiguration, which has no
 * length prefix, runs to the slot end and is present while bit 5 is clear. Every accessor
 * recomputes positions from this order.
 */
abstract class MinetraPathValueIndexStore extends MinetraPathIndexBase {

    MinetraPathValueIndexStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Returns a handle on the record already stored at the given page and slot.
     */
    public static MinetraPathValueIndex newMinetraPathValueIndex(final Page page, final int slot) {
        return new MinetraPathValueIndex(page, slot);
    }

    public static MinetraPathValueIndex newMinetraPathValueIndex(final Page page, final int slot,
                                                             final int type) {
        return new MinetraPathValueIndex(page, slot);
    }

    /** Create a new persistent object.
     * @param owner    owner of this object
     */
    public static MinetraPathValueIndex
    createMinetraPathValueIndex(final DomLibraryChild owner, final int type, final String nameInternal,
                              final int optionsInternal, final String serializedConfiguration) {
        // The session's page size decides, for each string, whether it is stored inline or as a
        // big string.
        Session session = owner.getSession();
        // Size starts with the three header bytes: type, null flags and a third byte.
        int len = 3;
        // A null nameInternal reserves no bytes; its flag bit is set after allocation. If present,
        // its length prefix sits right after the header.
        int offsetNameInternal = len; int lengthNameInternal = 0; boolean bigNameInternal = false; /*optional*/
        int offsetlengthNameInternal = len;
        if (nameInternal != null) {
            lengthNameInternal = Page.encodedLength(nameInternal);
            // Above a quarter of the page, the text goes to a separate big-string object and the
            // record keeps an 8-byte id. With a 4096-byte page, for example, a 2000-byte name is
            // stored as a prefix holding 8 plus the 8-byte id.
            if (lengthNameInternal > (session.getPageSize() / 4)) {
                bigNameInternal = true;
                lengthNameInternal = 8;//length of big string objectid
            }
            len += packedIntLen(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // description always starts null (bit 7 is set below), so it takes no bytes, and indexImpl
        // begins where description would have been.
        int offsetDescription = len; int offsetIndexImpl = len;
        // Each of the three references gets one byte here and is not written by this method. The
        // getters read a packed value of 0 as no reference.
        len += 1; /*indexImpl*/
        int offsetDomContext = len; len += 1; /*domContext*/
        // optionsInternal is sized to the packed form of its actual value, because it is written
        // below.
        int offsetOptionsInternal = len; len += packedIntLen(optionsInternal); /*optionsInternal*/
        int offsetSpecListHead = len; len += 1; /*specListHead*/
        // serializedConfiguration has no length prefix. Readers take everything from its start to
        // the slot end, so the slot size itself carries its length.
        int offsetSerializedConfiguration = len; int lengthSerializedConfiguration = 0; boolean bigSerializedConfiguration = false; /*optional*/
        if (serializedConfiguration != null) {
            lengthSerializedConfiguration = Page.encodedLength(serializedConfiguration);
            if (lengthSerializedConfiguration > (session.getPageSize() / 4)) {
                bigSerializedConfiguration = true;
                lengthSerializedConfiguration = 8;//length of big string objectid
            }
            // Only the encoded bytes (or the 8-byte id) are added here, with no prefix, unlike
            // nameInternal above.
            len += lengthSerializedConfiguration;
        }
        // The slot is allocated with the owner's page id and this exact length. The returned value
        // packs page and slot, which the next two lines split apart.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot directory entry at offset gives the record start. Readers take the end from the
        // entry two bytes before it.
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 0;
        // Byte 0 holds the type in its low 7 bits, so it is never negative and cannot be mistaken
        // for the -128 or -127 markers that accessors treat as a forwarded record.
        data[start] |= (type & 0x7f) << 0;
        // Byte 1 carries the null flags: bit 6 for nameInternal, bit 7 for description, bit 5 for
        // serializedConfiguration. The value 31 starts with all three clear.
        data[start + 1] = 31;
        data[start + 2] = (byte) 0xff;
        if (nameInternal == null) {
            // Marks nameInternal absent, matching the zero bytes reserved for it.
            data[start + 1] |= (byte) (1 << 6);
        } else {
            // For a big string, the prefix written here is 8, the size of the id, not the length
            // of the text.
            packInt(data, (start + offsetlengthNameInternal), lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, nameInternal);
                // The buffer is fetched again after packBigString, which allocates another object,
                // before the id goes into it.
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetNameInternal, stringId);
            } else {
                Page.writeString(data, start + offsetNameInternal, nameInternal);
            }
        }
        // description is always created null, so its flag is set unconditionally.
        data[start + 1] |= (byte) (1 << 7);
        // optionsInternal fills exactly the packedIntLen bytes reserved for it.
        packInt(data, start + offsetOptionsInternal, optionsInternal);
        if (serializedConfiguration == null) {
            // Marks serializedConfiguration absent. Its zero reserved bytes mean the record ends
            // right after specListHead.
            data[start + 1] |= (byte) (1 << 5);
        } else {
            if (bigSerializedConfiguration) {
                long ownerId = owner.getPageid();
                long stringId = packBigString(session, ownerId, serializedConfiguration);
                data = page.getDataReadWrite();
                setBigStringId(data, start + offsetSerializedConfiguration, stringId);
            } else {
                // Written without a prefix. Its end is the slot end, so the allocation must match
                // its encoded length exactly.
                Page.writeString(data, start + offsetSerializedConfiguration, serializedConfiguration);
            }
        }
        return new MinetraPathValueIndex(page, slot);
    }

    /* Get method for reference field ownerObject.*/
    @Override
    DomLibraryChild getOwnerObject() {//owner
        // The owner is resolved to slot 0 of the page given by getOwnerId.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    /**
     * Returns null when bit 6 is set. Otherwise it decodes the length-prefixed bytes right after
     * the header, or loads the big string whose id is stored there.
     */
    private String getNameInternalPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The record occupies [start, end): start comes from the slot directory entry at offset,
        // and end from the entry two bytes before it.
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        // An empty or inverted range means the slot holds no record. Error 104 reports the class
        // name, page id and slot.
        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        // A byte 0 of -128 or -127 marks a record that lives in another slot. For -128, a relative
        // page-and-slot distance is packed after the marker; for -127, the target comes from
        // getForwardedOid. All field reads then use the target slot.
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refPs);
            // The unsigned short at byte 27 of the target page must exceed the target slot number.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & (1 << 6)) != 0) {
            return null;
        }
        // nameInternal is the first field, directly after the three header bytes.
        int pos = start + 3;
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        // pos moves past the prefix; stringlength is the stored byte count, which is 8 for a big
        // string.
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert (stringend <= end);
        // A zero first byte with a nonzero length marks an 8-byte big-string id instead of inline
        // text.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, pos, stringend);
        }
    }

    @Override
    String getNameInternal() {
        // Read authority is checked here; the Private and Unprotected variants skip this check.
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    private String getNameInternalUnprotected() {
        return getNameInternalPrivate();
    }

    /**
     * Rewrites nameInternal in place. It finds the stored field (or the spot where it belongs),
     * resizes the slot by the difference between old and new encoded sizes, then writes the prefix
     * and either inline bytes or a big-string id.
     */
    private void setNameInternalPrivate(String value) {
        Page slotPage = getPage();
        // The buffer is writable from the start, because flags and slot size may both change.
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen is the stored field's total size (prefix plus bytes) and stays 0 when absent.
        // valuePos 0 means no position has been found yet. wasBigString keeps the id of a big
        // string being replaced.
        int oldlen = 0; int valuePos = 0; long wasBigString = 0;
        if ((data[start + 1] & (1 << 6)) != 0) {
            // Clearing the null flag makes the field present with oldlen 0, so the whole new
            // encoding is inserted at its position below.
            data[start + 1] &= ~(byte) (1 << 6);
        } else {
            int pos = start + 3;
            valuePos = pos;
            assert valuePos < end;
            int stringlength = unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            // oldlen counts the prefix bytes plus the stored bytes. A big string counts its prefix
            // plus 8.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert (stringstart <= end);
            // Same zero-first-byte test the getter uses to spot a big-string id.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // Setting null sets the flag and removes the old prefix and bytes completely, so later
            // fields move up.
            data[start + 1] |= (byte) (1 << 6);
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // The field was absent: it belongs right after the header.
            if (valuePos == 0) {
                int pos = start + 3;
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Same threshold as at creation. Above a quarter of the page, only an 8-byte id is
            // kept inline.
            if (len > (getPageSize() / 4)) {
                bigString = true;
                len = 8;//length of big string objectid
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // len becomes the full new size: prefix plus bytes, compared against oldlen below.
            len += stringlengthlength;
            // Shrinking removes the surplus at valuePos. When growing, enlarge returns true if the
            // record did not stay where it was, and the block below locates it again.
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
                // The field's offset within the record is saved so it can be reapplied to the new
                // start.
                int relative = valuePos - start;
                // Page, slot and buffer are reread because the old values no longer describe where
                // the record is.
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
                if (data[start] <= (byte) -127) {
                    long refPs;
                    if (data[start] == (byte) -128) {
                        refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refPs = getForwardedOid();
                    }
                    slotPage = getPageFromPS(refPs);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refPs);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // Example: if the field sat 3 bytes into the record, it is again 3 bytes past the
                // new start.
                valuePos = start + relative;
            }
            // The prefix goes first; for a big string it holds 8.
            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) {
                // The existing big-string object is reused. repackBigString overwrites it under
                // the same id, so the id bytes already in the record stay valid.
                if (wasBigString != 0) {
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    // A new big-string object is created, and its id is written after the prefix
                    // into a freshly fetched buffer.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotPage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // Switching from a big string to inline text deletes the old big-string
                    // object, then refreshes the buffer before writing.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /** SetMethod for attribute nameInternal.*/
    @Override
    void setNameInternal(String value) {//nameInternal
        // Write authority is checked here; setNameInternalUnprotected skips this check.
        checkWriteAuthority();
        setNameInternalPrivate(value);
    }

    private void setNameInternalUnprotected(String value) {
        setNameInternalPrivate(value);
    }

    /**
     * Same as the nameInternal getter, but the position is found by first skipping nameInternal
     * when its flag shows it present. Bit 7 set means null.
     */
    private String getDescriptionPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & (1 << 7)) != 0) {
            return null;
        }
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            // A present nameInternal is skipped by its prefix size plus its stored byte count; for
            // a big name that count is 8.
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        assert pos < end;
        int stringlength = unpackInt(data, pos);
        pos += packedIntLen(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert (stringend <= end);
        // An inline description whose first byte is zero would be read as a big-string id, so the
        // writer and this test must agree.
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, pos, stringend);
        }
    }

    /** Access method for attribute description.*/
    @Override
    public String getDescription() {//description
        // Read authority is checked here before delegating.
        checkReadAuthority();
        return getDescriptionPrivate();
    }

    private String getDescriptionUnprotected() {
        return getDescriptionPrivate();
    }

    /**
     * Same resize-and-write procedure as setNameInternalPrivate, applied to the field after
     * nameInternal. Any resize therefore moves every later field.
     */
    private void setDescriptionPrivate(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0; int valuePos = 0; long wasBigString = 0;
        if ((data[start + 1] & (1 << 7)) != 0) {
            // Clearing bit 7 makes description present with no stored bytes yet.
            data[start + 1] &= ~(byte) (1 << 7);
        } else {
            int pos = start + 3;
            if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            valuePos = pos;
            assert valuePos < end;
            int stringlength = unpackInt(data, valuePos);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valuePos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= (byte) (1 << 7);
            if (oldlen != 0) {
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // An absent description is placed after nameInternal, or right after the header when
            // nameInternal is absent too.
            if (valuePos == 0) {
                int pos = start + 3;
                if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > (getPageSize() / 4)) {
                bigString = true;
                len = 8;//length of big string objectid
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
                if (data[start] <= (byte) -127) {
                    long refPs;
                    if (data[start] == (byte) -128) {
                        refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refPs = getForwardedOid();
                    }
                    slotPage = getPageFromPS(refPs);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refPs);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
            packInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    // The same id is kept, so only the big-string object changes.
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotPage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // The old big-string object is freed before the inline bytes replace its id.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataReadWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /** SetMethod for attribute description.*/
    @Override
    public void setDescription(String value) {//description
        // Write authority is checked here before delegating.
        checkWriteAuthority();
        setDescriptionPrivate(value);
    }

    private void setDescriptionUnprotected(String value) {
        setDescriptionPrivate(value);
    }

    /**
     * Plain read with lock type 0.
     */
    private IndexBase getIndexImplPrivate() {
        return getIndexImplPrivate(0);
    }

    /**
     * Resolves the stored relative reference to an index object. Before returning, it calls
     * getDataWithLock on the target page with lockType: 0 from the plain getters, 2 from
     * getIndexImplUpdateLocked.
     */
    private IndexBase getIndexImplPrivate(int lockType) {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            // Both strings are skipped only when present; absent ones take no bytes.
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        assert pos < end;
        // References are stored as a packed, converted difference from this object's page-and-slot
        // value, and 0 means null.
        long packed = unpackLong(data, pos);
        if (packed == 0) {
            return null;
        }
        long diff = getRelDiff(packed);
        // getRelDiff turns the stored form back into a signed distance, which is added to this
        // object's own page-and-slot value.
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = getSlotFromPS(id);
        // The target page's data is requested with the given lock before the handle is built.
        idPage.getDataWithLock(lockType);
        return IndexBase.newIndexBase(idPage, idSlot);
    }

    /** Get method for reference field indexImpl.*/
    @Override
    public IndexBase getIndexImpl() {//indexImpl
        checkReadAuthority();
        return getIndexImplPrivate();
    }

    private IndexBase getIndexImplUnprotected() {
        return getIndexImplPrivate();
    }

    @Override
    IndexBase getIndexImplUpdateLocked() {
        // Same lookup, but the target page is accessed with lock type 2.
        return getIndexImplPrivate(2);
    }

    /**
     * Stores a reference as the packed difference between the target's page-and-slot value and
     * this object's, resizing the slot when the packed length changes.
     */
    private void setIndexImplPrivate(IndexBase value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0; int valuePos = 0;
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        valuePos = pos;
        assert valuePos < end;
        // oldlen is the byte length of the packed long already stored. A fresh record has one byte
        // here.
        oldlen = packedLongLen(data, valuePos);
        long packed;
        if (value == null) {
            packed = 0;
        } else {
            // A target equal to this object would give a difference of 0, which reads back as
            // null; the assert excludes it.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }
        // The new packed length decides the resize. For example, one stored byte replaced by a
        // three-byte encoding enlarges the slot by two.
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            int relative = valuePos - start;
            slotPage = getPage();
            data = slotPage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
            if (data[start] <= (byte) -127) {
                long refPs;
                if (data[start] == (byte) -128) {
                    refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refPs = getForwardedOid();
                }
                slotPage = getPageFromPS(refPs);
                data = slotPage.getDataReadWrite();
                slot = getSlotFromPS(refPs);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        // The packed reference is written at the position valid after any resize.
        packLong(data, valuePos, packed);
    }

    /** SetMethod for attribute indexImpl.*/
    @Override
    void setIndexImpl(IndexBase value) {//indexImpl
        checkWriteAuthority();
        setIndexImplPrivate(value);
    }

    private void setIndexImplUnprotected(IndexBase value) {
        setIndexImplPrivate(value);
    }

    /**
     * Reads the second reference, found after both strings and the indexImpl reference. Unlike
     * indexImpl, it requests no page lock.
     */
    private DomLibraryChild getDomContextPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The indexImpl reference is skipped by the length of its packed encoding.
        pos += packedLongLen(data, pos);
        assert pos < end;
        long packed = unpackLong(data, pos);
        // A stored 0 means no DOM context.
        if (packed == 0) {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = getSlotFromPS(id);
        return DomLibraryChild.newDomLibraryChild(idPage, idSlot);
    }

    /** Access method for attribute domContext.*/
    @Override
    public DomLibraryChild getDomContext() {//domContext
        checkReadAuthority();
        return getDomContextPrivate();
    }

    private DomLibraryChild getDomContextUnprotected() {
        return getDomContextPrivate();
    }

    /**
     * Same procedure as setIndexImplPrivate, one field further along.
     */
    private void setDomContextPrivate(DomLibraryChild value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0; int valuePos = 0;
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips indexImpl to reach domContext.
        pos += packedLongLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(data, valuePos);
        long packed;
        if (value == null) {
            packed = 0;
        } else {
            // The difference is measured from this object, as getDomContextPrivate expects when
            // adding it back.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            int relative = valuePos - start;
            slotPage = getPage();
            data = slotPage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
            if (data[start] <= (byte) -127) {
                long refPs;
                if (data[start] == (byte) -128) {
                    refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refPs = getForwardedOid();
                }
                slotPage = getPageFromPS(refPs);
                data = slotPage.getDataReadWrite();
                slot = getSlotFromPS(refPs);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        packLong(data, valuePos, packed);
    }

    /** SetMethod for attribute domContext.*/
    @Override
    void setDomContext(DomLibraryChild value) {//domContext
        checkWriteAuthority();
        setDomContextPrivate(value);
    }

    private void setDomContextUnprotected(DomLibraryChild value) {
        setDomContextPrivate(value);
    }

    /**
     * optionsInternal follows the two references; its value is returned as decoded from its packed
     * form.
     */
    private int getOptionsInternalPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips indexImpl and then domContext, each by its packed length.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        assert pos < end;
        // No null case: optionsInternal is always present.
        return unpackInt(data, pos);
    }

    /** Access method for attribute optionsInternal.*/
    @Override
    int getOptionsInternal() {//optionsInternal
        checkReadAuthority();
        return getOptionsInternalPrivate();
    }

    private int getOptionsInternalUnprotected() {
        return getOptionsInternalPrivate();
    }

    /**
     * Rewrites optionsInternal; only the packed size of the old and new value decides whether the
     * slot shrinks or grows.
     */
    private void setOptionsInternalPrivate(int value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0; int valuePos = 0;
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        // oldlen is the size of the stored packed int, and len the size the new value needs.
        oldlen = packedIntLen(data, valuePos);
        int len = packedIntLen(value);
        // For example, if the new value packs into one more byte than the old one, enlarge inserts
        // one byte at valuePos before packInt writes it.
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            int relative = valuePos - start;
            slotPage = getPage();
            data = slotPage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
            if (data[start] <= (byte) -127) {
                long refPs;
                if (data[start] == (byte) -128) {
                    refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refPs = getForwardedOid();
                }
                slotPage = getPageFromPS(refPs);
                data = slotPage.getDataReadWrite();
                slot = getSlotFromPS(refPs);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        packInt(data, valuePos, value);
    }

    /** SetMethod for attribute optionsInternal.*/
    private void setOptionsInternal(int value) {//optionsInternal
        // Write authority is checked here before delegating.
        checkWriteAuthority();
        setOptionsInternalPrivate(value);
    }

    private void setOptionsInternalUnprotected(int value) {
        setOptionsInternalPrivate(value);
    }

    /**
     * Reads the specListHead reference, which follows optionsInternal. 0 means no head node.
     */
    private PISpecNode getSpecListHeadPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // optionsInternal is skipped by the length of its packed encoding.
        pos += packedIntLen(data, pos);
        assert pos < end;
        long packed = unpackLong(data, pos);
        if (packed == 0) {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idPage = getPageFromPS(id);
        int idSlot = getSlotFromPS(id);
        // The node handle is built on the target page and slot with no lock request.
        return PISpecNode.newPISpecNode(idPage, idSlot);
    }

    /** Get method for reference field specListHead.*/
    @Override
    PISpecNode getSpecListHead() {//specListHead
        checkReadAuthority();
        return getSpecListHeadPrivate();
    }

    private PISpecNode getSpecListHeadUnprotected() {
        return getSpecListHeadPrivate();
    }

    /**
     * Same reference-writing procedure, for the field after optionsInternal.
     */
    private void setSpecListHeadPrivate(PISpecNode value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0; int valuePos = 0;
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        valuePos = pos;
        assert valuePos < end;
        // The stored reference length decides whether the slot must shrink or grow.
        oldlen = packedLongLen(data, valuePos);
        long packed;
        if (value == null) {
            packed = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        if (len < oldlen) {
            shrinkObject(data, slot, valuePos, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
            int relative = valuePos - start;
            slotPage = getPage();
            data = slotPage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
            if (data[start] <= (byte) -127) {
                long refPs;
                if (data[start] == (byte) -128) {
                    refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                } else {
                    refPs = getForwardedOid();
                }
                slotPage = getPageFromPS(refPs);
                data = slotPage.getDataReadWrite();
                slot = getSlotFromPS(refPs);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }
        packLong(data, valuePos, packed);
    }

    /** SetMethod for attribute specListHead.*/
    void setSpecListHead(PISpecNode value) {//specListHead
        // Write authority is checked here before delegating.
        checkWriteAuthority();
        setSpecListHeadPrivate(value);
    }

    private void setSpecListHeadUnprotected(PISpecNode value) {
        setSpecListHeadPrivate(value);
    }

    /**
     * Reads the trailing string. It skips every earlier field, then takes all remaining bytes of
     * the record as the string or as a big-string id. Bit 5 set means null.
     */
    private String getSerializedConfigurationPrivate() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & (1 << 5)) != 0) {
            return null;
        }
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        // After the specListHead reference comes only serializedConfiguration.
        pos += packedLongLen(data, pos);
        // No length prefix: the string ends at the record end. For example, if 8 bytes remain and
        // the first is zero, they are read as a big-string id.
        int stringend = end;
        assert pos <= end;
        assert (stringend <= end);
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = getBigStringId(data, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, pos, stringend);
        }
    }

    /** Access method for attribute serializedConfiguration.*/
    String getSerializedConfiguration() {//serializedConfiguration
        checkReadAuthority();
        return getSerializedConfigurationPrivate();
    }

    private String getSerializedConfigurationUnprotected() {
        return getSerializedConfigurationPrivate();
    }

    /**
     * Rewrites the trailing string. Because it has no prefix, the slot is resized so that its end
     * lands exactly after the new encoding.
     */
    private void setSerializedConfigurationPrivate(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0; int valuePos = 0; long wasBigString = 0;
        if ((data[start + 1] & (1 << 5)) != 0) {
            // Clearing bit 5 makes the field present with no bytes, at the record end.
            data[start + 1] &= ~(byte) (1 << 5);
        } else {
            int pos = start + 3;
            if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & (1 << 7)) == 0) {//description
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            pos += packedLongLen(data, pos);
            valuePos = pos;
            // The old length is whatever remains between the field start and the record end.
            int stringlength = end - valuePos;
            int stringstart = valuePos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            data[start + 1] |= (byte) (1 << 5);
            if (oldlen != 0) {
                // Dropping the bytes makes the record end right after specListHead again.
                shrinkObject(data, slot, valuePos, oldlen);
            }
        } else {
            // The field was absent; its position is right after specListHead.
            if (valuePos == 0) {
                int pos = start + 3;
                if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & (1 << 7)) == 0) {//description
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                pos += packedLongLen(data, pos);
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > (getPageSize() / 4)) {
                bigString = true;
                len = 8;//length of big string objectid
            }
            // Resizing to exactly len bytes (or 8 for a big string) is what tells readers where
            // the string stops, because no length is written.
            if (len < oldlen) {
                shrinkObject(data, slot, valuePos, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
                if (data[start] <= (byte) -127) {
                    long refPs;
                    if (data[start] == (byte) -128) {
                        refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refPs = getForwardedOid();
                    }
                    slotPage = getPageFromPS(refPs);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(refPs);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
            if (bigString) {
                if (wasBigString != 0) {
                    // The id bytes already in the record stay valid, since the big string keeps
                    // its id.
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotPage.getDataReadWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataReadWrite();
                }
                // Written with no prefix, directly at valuePos.
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /** SetMethod for attribute serializedConfiguration.*/
    private void setSerializedConfiguration(String value) {//serializedConfiguration
        // Write authority is checked here before delegating.
        checkWriteAuthority();
        setSerializedConfigurationPrivate(value);
    }

    private void setSerializedConfigurationUnprotected(String value) {
        setSerializedConfigurationPrivate(value);
    }

    /**
     * Frees every big-string object the record refers to. It walks nameInternal, description and
     * serializedConfiguration in layout order and deletes each stored 8-byte id; inline strings
     * need no cleanup.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            int stringlength;
            int stringstart;
            int startFile = pos;
            assert pos < end;
            stringlength = unpackInt(data, pos);
            stringstart = startFile + packedIntLen(stringlength);
            assert (stringstart <= end);
            // Same zero-first-byte test as the getters identifies a big-string id to delete.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // After nameInternal has been checked, pos moves past it so description is read at its own
        // position.
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            int stringlength;
            int stringstart;
            int startFile = pos;
            assert pos < end;
            stringlength = unpackInt(data, pos);
            stringstart = startFile + packedIntLen(stringlength);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
        // Moves past description in the same way before skipping the fixed fields.
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // Skips indexImpl, domContext, optionsInternal and specListHead to reach the trailing
        // string.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & (1 << 5)) == 0) {//serializedConfiguration
            int startFile = pos;
            // The trailing string's length is the remainder of the record.
            int stringlength = end - startFile;
            int stringstart = startFile;
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(data, stringstart);
                deleteBigString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    @Override
    public MinetraPathValueIndex cloneObjectTo(Session session) {
        Page origPage = getPage();
        // The page is flushed before the other session loads the same page id, so the clone is
        // read from the flushed state.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        // The clone uses the same slot on the page with the same id in the given session.
        return new MinetraPathValueIndex(clonePage, getSlot());
    }

    /**
     * Writes the header bytes, the present strings and optionsInternal directly. It then returns a
     * stack with an object step for specListHead on top of a continuation that writes
     * serializedConfiguration, the same push order that deserializeFields uses.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) { throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')'); }
        if (data[start] <= (byte) -127) {
            long refPs;
            if (data[start] == (byte) -128) {
                refPs = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refPs = getForwardedOid();
            }
            slotPage = getPageFromPS(refPs);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        // The three header bytes go out verbatim, so the reader receives the same null flags and
        // knows which fields follow.
        serializer.writeByte(data[start]); pos++;
        serializer.writeByte(data[start + 1]); pos++;
        serializer.writeByte(data[start + 2]); pos++;
        if ((data[start + 1] & (1 << 6)) == 0) {//nameInternal
            assert pos < end;
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert (pos <= end);
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                // A big string is written through serializeBigString instead of its 8-byte id.
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            // pos advances by the stored length, which is 8 for a big string, whatever the output
            // contained.
            pos += len;
        }
        if ((data[start + 1] & (1 << 7)) == 0) {//description
            assert pos < end;
            int len = unpackInt(data, pos);
            pos += packedIntLen(len);
            assert (pos <= end);
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(data, pos);
                serializeBigString(serializer, getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(data, pos, len);
            }
            pos += len;
        }
        // indexImpl and domContext are only skipped; their values are not written to the stream.
        long packedA = unpackLong(data, pos);
        pos += packedLongLen(packedA);
        long packedB = unpackLong(data, pos);
        pos += packedLongLen(packedB);
        assert pos < end;
        // optionsInternal is copied as its raw packed bytes; deserializeFields reads this field
        // with readInt.
        int len = packedIntLen(data, pos);
        serializer.writeRawBytes(data, pos, len);
        pos += len;
        long packedC = unpackLong(data, pos);
        pos += packedLongLen(packedC);
        final PISpecNode specListHead;
        // A stored 0 gives no head node, and the object step gets null.
        if (packedC == 0) {
            specListHead = null;
        } else {
            long diff = getRelDiff(packedC);
            long id = getPageAndSlot() + diff;
            Page idPage = getPageFromPS(id);
            int idSlot = getSlotFromPS(id);
            specListHead = PISpecNode.newPISpecNode(idPage, idSlot);
        }
        // The continuation keeps the page, the record bounds and the position after specListHead,
        // so it can write serializedConfiguration after the node's step.
        stack = new SerializerContinuationSpecListHead(slotPage, start, end, pos, stack);
        stack = new ObjectSerializeStep(specListHead, stack);
        return stack;
    }

    /**
     * Finishes the record after the spec list head step: writes serializedConfiguration when
     * present, then runs serializePostProcess.
     */
    private class SerializerContinuationSpecListHead extends FieldSerializerContinuation {
        SerializerContinuationSpecListHead(Page slotPage, int start, int end, int pos, SerialFrame next) {
            super(slotPage, start, end, pos, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // The buffer is reread from the stored page, not carried over from serializeFields.
            byte[] data = slotpage.getDataReadOnly();
            if ((data[start + 1] & (1 << 5)) == 0) {//serializedConfiguration
                // As in the getter, the string runs from fs to the record end.
                int len = end - fs;
                assert (fs <= end);
                if (data[fs] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = getBigStringId(data, fs);
                    serializeBigString(serializer, getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(data, fs, len);
                }
                // fs moves past the stored bytes, whether they held text or an id.
                fs += len;
            }
            serializePostProcess(serializer);
            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // Reads the three header bytes first, because their null flags decide which fields follow
        // in the stream.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // Initial size: three header bytes, one byte per present string for its length prefix, and
        // one byte each for the three references and optionsInternal. serializedConfiguration
        // starts empty at the record end. For example, with both strings present the slot starts
        // at 3 + 2 + 4 = 9 bytes, and the setters below enlarge it as real values arrive.
        int len = 3;
        if ((flags[1] & (1 << 6)) == 0) {//NameInternal
            len++;
        }
        if ((flags[1] & (1 << 7)) == 0) {//Description
            len++;
        }
        len++;
        len++;
        len++;
        len++;
        // The new slot is allocated with the page id of the deserializer's current owner.
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flags are copied verbatim, so the null bits already say which fields the setters
        // below fill in.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // This object is bound to the new slot before the setters run, because they find the
        // record through getPage and getSlot.
        setPageAndSlot(page, slot);
        if ((flags[1] & (1 << 6)) == 0) {//NameInternal
            String value = deserializer.readString();
            // The setter skips the write-authority check. The reserved byte is read as the old
            // prefix, and the slot grows to fit the string.
            setNameInternalUnprotected(value);
        }
        if ((flags[1] & (1 << 7)) == 0) {//Description
            String value = deserializer.readString();
            setDescriptionUnprotected(value);
        }
        // optionsInternal is always present and is read as a plain int.
        int value = deserializer.readInt();
        setOptionsInternalUnprotected(value);
        // A type byte of -128 means no spec list head. Any other value is passed to
        // PISpecNode.newPISpecNode as the node's type.
        int type = deserializer.readByte();
        if (type == -128) {
            stack = new DeserializerContinuationSpecListHead(null, flags, stack);
        } else {
            // The node is created with no page. The continuation is pushed beneath the node's own
            // step, so serializedConfiguration is read after the node's data, mirroring
            // serializeFields.
            PISpecNode specNode = PISpecNode.newPISpecNode(null, 0, type);
            stack = new DeserializerContinuationSpecListHead(specNode, flags, stack);
            stack = new ObjectDeserializeStep(specNode, stack);
        }
        return stack;
    }

    /**
     * Completes deserialization after the spec list head: stores the reference if there is one,
     * reads serializedConfiguration when bit 5 is clear, then runs deserializePostProcess.
     */
    private class DeserializerContinuationSpecListHead extends DeserializeStep {

        private final PISpecNode value;
        private final byte[] flags;

        DeserializerContinuationSpecListHead(PISpecNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // A null value stands for the -128 case, where the reference stays at its reserved
            // byte.
            if (value != null) {
                setSpecListHeadUnprotected(value);
            }
            // Uses the flags captured in deserializeFields, which match those already written into
            // the record.
            if ((flags[1] & (1 << 5)) == 0) {//SerializedConfiguration
                String value = deserializer.readString();
                setSerializedConfigurationUnprotected(value);
            }
            deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * If this object has one or more pointers to other virtual database objects,
     * add these pointers to the list objectsToProcess (unless they are already in the seen set).
     * @param seen set with the pagenumbers and slots that are already seen
     * @param objectsToProcess Collection where the found pointers to other objects must be added (unless they already are in seen).
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        IndexBase object;
        // The unprotected getters skip the read-authority check while references are collected.
        // The indexImpl lookup still goes through the lock-type-0 path.
        object = getIndexImplUnprotected(); addReference(seen, objectsToProcess, object );
        DomLibraryChild object1;
        object1 = getDomContextUnprotected(); addReference(seen, objectsToProcess, object1 );
        PISpecNode object2;
        object2 = getSpecListHeadUnprotected(); addReference(seen, objectsToProcess, object2 );
        // After the three stored references, addNonXodObjectReferences adds any further ones.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
