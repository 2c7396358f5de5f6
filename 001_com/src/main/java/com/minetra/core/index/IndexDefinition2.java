/*
 * Reads and writes the fields of an element-name index definition stored as a variable-length
 * record in a page slot, with one private reader and writer per field and accessors that first
 * check read or write authority. Each method finds the record through its slot's start and end
 * offsets and follows a forwarding marker in the first byte when there is one. It then walks
 * forward over the earlier fields, so where a field lies depends on the null flags and packed
 * lengths before it. Writers shrink or enlarge the record in place and find it again when
 * enlarging moves it. Long strings are kept out of line as big strings whose ids are created,
 * replaced and deleted along with the record, and serialization, deserialization and reference
 * gathering walk the same layout in the same field order.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Slot-backed record layout: three header bytes (type, null flags, reserved), then the optional name,
 * the optional description, the packed index reference, the packed target reference and the packed options.
 */
abstract class IndexDefinition2 extends AbstractElementIndex {
    IndexDefinition2(Page page, int slot) {
        super(page, slot);
    }
    /**
     * Allocates a new record near the owner's page and fills in the type, the null flags and the
     * name if one is given. One byte each is reserved for the index and target references, which
     * this method leaves unwritten, followed by the packed options. The description is always null
     * here. The size is worked out before allocation: a 10-byte name with options 5 needs 3 +
     * packedIntLen(10) + 10 + 1 + 1 + packedIntLen(5) bytes.
     */
    public static ElementNameIndex create(SegmentBackedNode owner, int Type, String NameInternal, int OptionsInternal) {
        Session session = owner.getSession();
        // len adds up the record size, starting with the three header bytes.
        int len = 3;
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        // The name's length prefix always starts right after the header, while offsetNameInternal
        // moves past the prefix once the prefix's packed size is known.
        int offsetlengthNameInternal = len;
        if (NameInternal != null) {
            lengthNameInternal = Page.encodedLength(NameInternal);
            // strings larger than a third of a page are stored out of line, referenced by an 8-byte id
            if (lengthNameInternal > session.getPageSize() / 3) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // The prefix stores the length kept in the record, which is 8 for a big name, so the
            // prefix's own size can only be measured at this point.
            len += packedIntLen(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        int offsetDescription = len;
        // No description is written, so the index reference follows the name directly.
        int offsetIndexImpl = len;
        ++len;
        int offsetDomContext = len;
        ++len;
        int offsetOptionsInternal = len;
        len += packedIntLen(OptionsInternal);
        // allocateObject returns the page and slot packed into one long, which the next two calls
        // split apart.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot);
        // The slot directory entry at offset holds the record's start, and the readers take its
        // end from the two bytes just before that entry.
        int start = Page.readUnsignedShort(bytes, offset);
        bytes[start] = 0;
        // Only the low seven bits of Type are kept, so the first byte stays between 0 and 127. It
        // can never equal the negative forwarding markers -128 and -127 that every reader tests
        // for.
        bytes[start] |= (Type & 0x7F) << 0;
        // Byte 1 holds the null flags: 0x40 marks a null name and 0x80 a null description. The
        // other bits start as 63, and this class only ever sets or clears 0x40 and 0x80.
        bytes[start + 1] = 63;
        // The third header byte is set to -1 and is only ever copied, by serialization and
        // deserialization.
        bytes[start + 2] = -1;
        if (NameInternal == null) {
            bytes[start + 1] |= 0x40;
        } else {
            packInt(bytes, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = owner.getPageid();
                // packBigString stores the text outside the record under the owner's page id and
                // returns an id, which takes the text's place. The page data is fetched again
                // after the call instead of reusing the array read before it.
                long stringId = packBigString(session, ownerId, NameInternal);
                bytes = page.getDataReadWrite();
                setBigStringId(bytes, start + offsetNameInternal, stringId);
            } else {
                Page.writeString(bytes, start + offsetNameInternal, NameInternal);
            }
        }
        // setDescription can add a description later by growing the record.
        bytes[start + 1] |= 0x80;
        // The options come after the two one-byte reference fields.
        packInt(bytes, start + offsetOptionsInternal, OptionsInternal);
        return new ElementNameIndex(page, slot);
    }
    /**
     * The owner is the object in slot 0 of the page whose id getOwnerId returns.
     */
    @Override
	SegmentBackedNode resolveOwner() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return SegmentBackedNode.wrap(page, 0);
    }
    /**
     * Returns the name, or null when flag 0x40 is set. A non-empty value whose first stored byte
     * is zero is read as an 8-byte big-string id and loaded through the session. Any other value
     * is decoded from the bytes between the length prefix and the end of the field.
     */
    private String readName() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        // The record's end is the unsigned short just before its start entry. An end that is not
        // past the start means the slot holds no live record, and error 104 is raised naming the
        // class, page and slot.
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        // the record may have been forwarded to another page and slot
        if (bytes[start] <= -127) {
            // -128 means the new location is stored as a packed relative difference right after
            // the marker, which is added to this object's own page-and-slot. -127 means the
            // location comes from getForwardedOid. From here on, page, slot, start and end all
            // refer to the forwarded record.
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The slot must be below the unsigned short at offset 27 of the target page.
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start + 1] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        // When present, the name sits right after the three header bytes.
        fs += 3;
        assert fs < end;
        int stringlength = unpackInt(bytes, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // The stringend > fs test keeps an empty name from being taken as a big-string reference.
        if (bytes[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(bytes, fs);
            return unpackBigString(this.getSession(), stringId);
        }
        return Page.decodeString(bytes, fs, stringend);
    }
    /**
     * Checks read authority before reading. readName itself does no such check.
     */
    @Override
	String getStoredName() {
        this.checkReadAuthority();
        return this.readName();
    }
    /**
     * Replaces the name in place. It measures the old field (prefix plus body, or zero when
     * absent), resizes the record by the difference and writes the new prefix and body. fo stays 0
     * while there is no old name, which works as a marker because a real field starts at least 3
     * bytes into the record. An old big-string id is reused by repackBigString when the new value
     * is also big, and deleted when the new value is null or small.
     */
    private void writeName(String value) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        long wasBigString = 0L;
        // Writes go to the forwarded record if there is one, so both branches below work on the
        // array that was opened for writing.
        if ((bytes[start + 1] & 0x40) != 0) {
            // A null name has no bytes to measure. Clearing the flag here is undone below if the
            // new value is null as well.
            bytes[start + 1] = (byte)(bytes[start + 1] & 0xFFFFFFBF);
        } else {
            int fs = start;
            fs += 3;
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(bytes, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen covers the prefix and the body: a 5-byte name with a one-byte prefix gives 6,
            // the number of bytes that are removed or resized below.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // The old id is kept so it can be reused or deleted once the form of the new value is
            // known.
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        if (value == null) {
            bytes[start + 1] = (byte)(bytes[start + 1] | 0x40);
            if (oldlen != 0) {
                // The whole old field is removed, so the fields after it move down, and the null
                // flag tells readers to skip it.
                this.shrinkObject(bytes, slot, fo, oldlen);
            }
            if (wasBigString != 0L) {
                // The out-of-line text is deleted only after the record no longer refers to it.
                deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fo = fs;
            }
            // len becomes the new field size including its prefix. Comparing it with oldlen
            // chooses between shrinking, growing and overwriting in place. An old big string
            // replaced by a new big string gives equal sizes, so no resize happens.
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                this.shrinkObject(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen && this.enlarge(bytes, slot, fo, len - oldlen)) {
                // the record moved while growing, so locate it again
                int relative = fo - start;
                slotpage = this.getPage();
                bytes = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                // fo is rebuilt from the new start so the prefix is written into the moved record.
                fo = start + relative;
            }
            packInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    // The existing id stays in the record, and only the out-of-line text behind it
                    // is replaced.
                    repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // The 8-byte id gives way to inline text, so the old out-of-line text is
                    // released first.
                    deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, fo, value);
            }
        }
    }
    /**
     * Public writes go through the authority check. restoreName skips it and is used while
     * deserializing.
     */
    @Override
	void storeName(String value) {
        this.checkWriteAuthority();
        this.writeName(value);
    }
    /**
     * Called by deserializeFields to fill a newly allocated record without an authority check.
     */
    private void restoreName(String value) {
        this.writeName(value);
    }
    /**
     * Returns the description, or null when flag 0x80 is set. The description starts after the
     * name, so the name's prefix and body are skipped first when flag 0x40 is clear.
     */
    private String readDescription() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start + 1] & 0x80) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 0x40) == 0) {
            // packedIntLen(bytes, fs) measures the prefix where it lies and unpackInt gives the
            // body length. A 5-byte name with a one-byte prefix moves fs forward by 6.
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        assert fs < end;
        int stringlength = unpackInt(bytes, fs);
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        if (bytes[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(bytes, fs);
            return unpackBigString(this.getSession(), stringId);
        }
        return Page.decodeString(bytes, fs, stringend);
    }
    /**
     * Checks read authority, then reads through readDescription.
     */
    @Override
	public String getDescription() {
        this.checkReadAuthority();
        return this.readDescription();
    }
    /**
     * Follows the same steps as writeName, but for the field after the name and for flag 0x80. Its
     * start is worked out from the name's current length, so name and description changes can be
     * made in either order.
     */
    private void writeDescription(String value) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        long wasBigString = 0L;
        // When the description was null there is nothing to measure, and the new field is inserted
        // right after the name.
        if ((bytes[start + 1] & 0x80) != 0) {
            bytes[start + 1] = (byte)(bytes[start + 1] & 0xFFFFFF7F);
        } else {
            int fs = start;
            fs += 3;
            if ((bytes[start + 1] & 0x40) == 0) {
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            }
            fo = fs;
            assert fo < end;
            int stringlength = unpackInt(bytes, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = getBigStringId(bytes, stringstart);
            }
        }
        if (value == null) {
            bytes[start + 1] = (byte)(bytes[start + 1] | 0x80);
            if (oldlen != 0) {
                this.shrinkObject(bytes, slot, fo, oldlen);
            }
            if (wasBigString != 0L) {
                deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
            }
        } else {
            // The insertion point is worked out again from the flags, skipping the name when it is
            // present.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((bytes[start + 1] & 0x40) == 0) {
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                }
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                this.shrinkObject(bytes, slot, fo, oldlen - len);
            } else if (len > oldlen && this.enlarge(bytes, slot, fo, len - oldlen)) {
                // The description's distance from the record start is unchanged by the move,
                // because the name before it was not touched.
                int relative = fo - start;
                slotpage = this.getPage();
                bytes = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            packInt(bytes, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = packBigString(this.getSession(), this.getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, fo, value);
            }
        }
    }
    /**
     * Checks write authority and then writes. restoreDescription calls writeDescription directly
     * for deserialization.
     */
    @Override
	public void setDescription(String value) {
        this.checkWriteAuthority();
        this.writeDescription(value);
    }
    private void restoreDescription(String value) {
        this.writeDescription(value);
    }
    /**
     * Reads the index reference with lock type 0, while getIndexBaseForRebuild uses lock type 2.
     */
    private IndexBase readIndex() {
        return this.readIndexLocked(0);
    }
    /**
     * Skips the name and description when they are present, then reads the packed index reference.
     * A stored 0 means there is no index. Any other value is turned by getRelDiff into a
     * difference from this object's page-and-slot, and the target page is locked with lockType
     * before it is wrapped.
     */
    private IndexBase readIndexLocked(int lockType) {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 0x40) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        assert fs < end;
        long encoded = unpackLong(bytes, fs);
        if (encoded == 0L) {
            return null;
        }
        long diff = getRelDiff(encoded);
        // References are stored as differences from this object's own page-and-slot, not as
        // absolute ids, so the decoded id depends on which object reads it.
        long id = this.getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The lock is taken before the wrapper is built, so the caller gets an index whose page is
        // already locked at the requested type.
        idpage.lock(lockType);
        return IndexBase.newIndexBase(idpage, idslot);
    }
    @Override
	public IndexBase getIndexBase() {
        this.checkReadAuthority();
        return this.readIndex();
    }
    private IndexBase readIndexRef() {
        return this.readIndex();
    }
    /**
     * Unlike getIndexBase, this skips the read-authority check and asks for lock type 2.
     */
    @Override
	IndexBase getIndexBaseForRebuild() {
        return this.readIndexLocked(2);
    }
    /**
     * Stores the value as getAbsDiff of its difference from this object, or 0 for null, and
     * resizes the packed field when its width changes. The assert rules out a reference to this
     * object itself.
     */
    private void writeIndex(IndexBase value) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 0x40) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fo = fs;
        assert fo < end;
        // oldlen is measured from the stored bytes because a packed long's width depends on its
        // value.
        oldlen = packedLongLen(bytes, fo);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert diff != 0L : diff;
            encoded = getAbsDiff(diff);
        }
        // A null reference shrinks or grows the field to the width of a packed 0.
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            this.shrinkObject(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen && this.enlarge(bytes, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
            if (bytes[start] <= -127) {
                long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(bytes, fo, encoded);
    }
    /**
     * Checks write authority before writeIndex, which has no other caller.
     */
    @Override
	void setIndex(IndexBase value) {
        this.checkWriteAuthority();
        this.writeIndex(value);
    }
    /**
     * The target reference comes after the index reference. A stored 0 gives null, and any other
     * value is wrapped at the decoded page and slot without the page locking that readIndexLocked
     * does.
     */
    private SegmentBackedNode readTarget() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 0x40) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        // The index reference's width is measured from its bytes, so the target can be found
        // without decoding the index.
        fs += packedLongLen(bytes, fs);
        assert fs < end;
        long encoded = unpackLong(bytes, fs);
        if (encoded == 0L) {
            return null;
        }
        long diff = getRelDiff(encoded);
        long id = this.getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return SegmentBackedNode.wrap(idpage, idslot);
    }
    /**
     * Returns the target reference after the read-authority check.
     */
    @Override
	public SegmentBackedNode getOwnerNode() {
        this.checkReadAuthority();
        return this.readTarget();
    }
    /**
     * Used by addAllReferences, which runs without an authority check.
     */
    private SegmentBackedNode readTargetInternal() {
        return this.readTarget();
    }
    /**
     * Uses the same encoding and resizing as writeIndex, applied to the second reference. Only the
     * target field changes size, so the index reference before it keeps its position within the
     * record.
     */
    private void writeTarget(SegmentBackedNode value) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 0x40) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(bytes, fo);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert diff != 0L : diff;
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            this.shrinkObject(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen && this.enlarge(bytes, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
            if (bytes[start] <= -127) {
                long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(bytes, fo, encoded);
    }
    /**
     * Writes value, which may be null, as the target reference after the write-authority check.
     */
    @Override
	void detach(SegmentBackedNode value) {
        this.checkWriteAuthority();
        this.writeTarget(value);
    }
    /**
     * Reads the packed options integer, the last field, after skipping both strings when present
     * and both references.
     */
    private int readCount() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 0x40) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        // Both references are skipped by measuring their packed widths, one after the other.
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        assert fs < end;
        return unpackInt(bytes, fs);
    }
    /**
     * Returns readCount after the read-authority check.
     */
    @Override
	int getOptionsValue() {
        this.checkReadAuthority();
        return this.readCount();
    }
    /**
     * Resizes the options field to the packed width of value and writes it. No field follows it
     * within the record, although enlarge can still move the whole record.
     */
    private void writeCount(int value) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        int fs = start;
        fs += 3;
        if ((bytes[start + 1] & 0x40) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fo = fs;
        assert fo < end;
        oldlen = packedIntLen(bytes, fo);
        int len = packedIntLen(value);
        if (len < oldlen) {
            this.shrinkObject(bytes, slot, fo, oldlen - len);
        } else if (len > oldlen && this.enlarge(bytes, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
            if (bytes[start] <= -127) {
                long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packInt(bytes, fo, value);
    }
    /**
     * Called by deserializeFields to set the options on the new record.
     */
    private void restoreCount(int value) {
        this.writeCount(value);
    }
    /**
     * Releases the out-of-line text of the name and of the description, for each one that is
     * present and stored as a big-string id; inline strings need nothing. The record bytes
     * themselves are not changed.
     */
    @Override
	protected void deleteAnyBigStrings() {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start + 3;
        if ((bytes[start + 1] & 0x40) == 0) {
            int stringstart = fs;
            assert fs < end;
            int stringlength = unpackInt(bytes, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(bytes, stringstart);
                deleteBigString(this.getSession(), this.getOwnerId(), stringId);
            }
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            // fs is moved past the name only after the name's big string is handled, so the
            // description is then read from its own start.
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            int stringstart = fs;
            assert fs < end;
            int stringlength = unpackInt(bytes, fs);
            stringstart += packedIntLen(stringlength);
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = getBigStringId(bytes, stringstart);
                deleteBigString(this.getSession(), this.getOwnerId(), stringId);
            }
        }
    }
    /**
     * Prepares the page for cloning and returns a wrapper for the same slot on the page with the
     * same id in the target session. This method copies no record bytes itself.
     */
    @Override
	public ElementNameIndex cloneObjectTo(Session session) {
        Page origPage = this.getPage();
        origPage.prepareClone();
        Page clonePage = session.getPage(origPage.getId());
        return new ElementNameIndex(clonePage, this.getSlot());
    }
    /**
     * Writes the three header bytes, then each present string, then the options in packed form.
     * Big strings go through serializeBigString and other strings are written as length-prefixed
     * raw bytes. The two references are skipped and left to reference gathering. deserializeFields
     * reads in the same order, so the two methods have to change together.
     */
    @Override
	protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        // The flags go first because the reader needs them to know which strings follow.
        int first = bytes[fs];
        serializer.writeByte((byte)first);
        ++fs;
        int second = bytes[fs];
        serializer.writeByte((byte)second);
        ++fs;
        int third = bytes[fs];
        serializer.writeByte((byte)third);
        ++fs;
        if ((bytes[start + 1] & 0x40) == 0) {
            assert fs < end;
            int len = unpackInt(bytes, fs);
            fs += packedIntLen(len);
            assert fs <= end;
            // The test uses the field length len, as the zero-byte check alone would also match an
            // empty string.
            if (bytes[fs] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(bytes, fs);
                serializeBigString(serializer, this.getSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(bytes, fs, len);
            }
            // For a big string len is 8, so fs steps over the id just as it would over inline
            // bytes.
            fs += len;
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            assert fs < end;
            int len = unpackInt(bytes, fs);
            fs += packedIntLen(len);
            assert fs <= end;
            if (bytes[fs] == 0 && len > 0) {
                assert len == 8;
                long stringId = getBigStringId(bytes, fs);
                serializeBigString(serializer, this.getSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(bytes, fs, len);
            }
            fs += len;
        }
        // object references are not serialized with the fields
        long refA = unpackLong(bytes, fs);
        // Only the widths of the two references are needed, to reach the options field.
        fs += packedLongLen(refA);
        long refB = unpackLong(bytes, fs);
        fs += packedLongLen(refB);
        assert fs < end;
        // The options are copied in their packed form, with their width measured from the bytes.
        int len = packedIntLen(bytes, fs);
        serializer.writeBytes(bytes, fs, len);
        fs += len;
        this.serializePostProcess(serializer);
        return stack;
    }
    /**
     * Rebuilds a record from the stream. It reads the three header bytes, allocates a minimal
     * record near the current owner, copies the flags in and binds this object to it, then lets
     * the restore methods grow each field to its real size. The record is sized at 3 header bytes
     * plus one byte per present string and one each for the two references and the options. With a
     * name present and the description null, that gives 3 + 1 + 3 = 7.
     */
    @Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        int len = 3;
        if ((flags[1] & 0x40) == 0) {
            ++len;
        }
        if ((flags[1] & 0x80) == 0) {
            ++len;
        }
        ++len;
        ++len;
        ++len;
        // The owner on top of the deserializer's stack decides where the record is placed.
        StoredObject owner = deserializer.peekOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        for (int i = 0; i < numflags; ++i) {
            bytes[start + i] = flags[i];
        }
        // This object has to be bound to the new slot before the restore calls, because the write
        // methods find the record through getPage and getSlot.
        this.setPageAndSlot(page, slot);
        if ((flags[1] & 0x40) == 0) {
            // The name is read before the description because serializeFields writes it first.
            String value = deserializer.readString();
            this.restoreName(value);
        }
        if ((flags[1] & 0x80) == 0) {
            String value = deserializer.readString();
            this.restoreDescription(value);
        }
        // The options come last in the stream, as in serializeFields. The references are not read
        // here.
        int value = deserializer.readInt();
        this.restoreCount(value);
        this.deserializePostProcess(deserializer);
        return stack;
    }
    /**
     * Adds the index and target references, each read as null when its stored value is 0, to the
     * objects to visit, then adds the references held outside these fields. It uses the internal
     * readers, so no read-authority check applies.
     */
    @Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        IndexBase object = this.readIndexRef();
        this.addReference(seen, objectsToProcess, object);
        SegmentBackedNode object1 = this.readTargetInternal();
        this.addReference(seen, objectsToProcess, object1);
        this.addNonXodObjectReferences(seen, objectsToProcess);
    }
}
