/*
 * Keeps an index record as a variable-length byte record in a slot of a session page, and reads
 * and writes its fields in place. The record opens with three header bytes. The second header byte
 * holds null bits for the two strings. The fields then follow in fixed order: name string,
 * description string, two packed relative references, and a packed options integer. Each accessor
 * reaches its field by skipping every field before it, so a layout change must be mirrored in all
 * of them. Every accessor first resolves the slot, following a forwarding header to the record's
 * current place, and setters resize the record before writing. Strings longer than a third of the
 * page size are stored outside the record and referenced by an 8-byte id.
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
 * Generated storage layer for the index record; the factories, the clone method and
 * deserialization here all produce MinetraLibraryIdIndex instances.
 */
abstract class MinetraLibraryIdIndexStore extends MinetraLibraryIndex {
/** Constructor, for internal use only. */
MinetraLibraryIdIndexStore(Page p, int s) {
    super(p, s);
}

/** Create an instance of the appropriate class for the indicated type. */
public static MinetraLibraryIdIndex newMinetraLibraryIdIndex(Page p, int s) {
    return new MinetraLibraryIdIndex(p, s);
}
public static MinetraLibraryIdIndex newMinetraLibraryIdIndex(Page p, int s, int persistentShapeNum) {
    return new MinetraLibraryIdIndex(p, s); 
}

/** Create an object with given field-values. */
public static MinetraLibraryIdIndex createMinetraLibraryIdIndex(DomLibraryChild owner, int Type, String NameInternal, int OptionsInternal) {
    Session session = owner.getSession();
    // Starts the size count with the three header bytes.
    int len = 3;
    int offsetNameInternal = len;
    int lengthNameInternal = 0;
    boolean bigNameInternal = false;
    // The name's length prefix always sits right after the header; offsetNameInternal moves past
    // the prefix once the prefix's packed size is known.
    int offsetlengthNameInternal = len;
    if (NameInternal != null) {
        lengthNameInternal = Page.encodedLength(NameInternal);
        // Example: with a page size of 4096 the limit is 1365, so a name encoding to 2000 bytes is
        // stored as an 8-byte big-string id, and its length prefix records 8.
        if (lengthNameInternal > session.getPageSize() / 3) {
            bigNameInternal = true;
            lengthNameInternal = 8;
        }
        len += packedIntLen(lengthNameInternal);
        offsetNameInternal = len;
        len += lengthNameInternal;
    }
    int offsetDescription = len;
    // Each of the two references takes one placeholder byte; with the description null, no bytes
    // come before them except the name.
    int offsetIndexImpl = len;
    len++;
    int offsetDomContext = len;
    len++;
    int offsetOptionsInternal = len;
    len += packedIntLen(OptionsInternal);
    // allocateObject returns a combined page-and-slot value, which is split into the page and the
    // slot just below.
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] a = page.getDataReadWrite();
    int offset = getOffset(a, slot);
    // start is the record's first byte, read as an unsigned short from the slot entry.
    int start = Page.readUnsignedShort(a, offset);
    a[start] = (byte) 0;
    // Masking to seven bits keeps the first byte in 0..127, so it can never equal the values at or
    // below -127 that mark a forwarded record.
    a[start] |= (Type & 0x7f) << 0;
    a[start+1] = (byte) 63;
    a[start+2] = (byte) 0xff;
    // Bit 0x40 marks the name as null, and no name bytes were reserved for it.
    if (NameInternal == null) {
        a[start+1] |= 0x40;
    } else {
        packInt(a, start + offsetlengthNameInternal, lengthNameInternal);
        if (bigNameInternal) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, NameInternal);
            // The array is fetched again after packBigString, so the id is written into the array
            // the page currently returns.
            a = page.getDataReadWrite();
            setBigStringId(a, start + offsetNameInternal, stringId);
        } else {
            Page.writeString(a, start + offsetNameInternal, NameInternal);
        }
    }
    // Bit 0x80 creates the description as null, so no bytes follow for it before the references.
    a[start+1] |= 0x80;
    packInt(a, start + offsetOptionsInternal, OptionsInternal);
    return new MinetraLibraryIdIndex(page, slot);
}


@Override
DomLibraryChild getOwnerObject() {
    // The owner is always wrapped at slot 0 of the owner's page.
    long id = getOwnerId();
    Page page = getSession().getPage(id);
    return DomLibraryChild.newDomLibraryChild(page, 0);
}

// Field access methods follow

private String getNameInternalPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    // The record's end comes from the unsigned short stored two bytes before its slot entry, so
    // the record spans start up to end.
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    // An empty or inverted span is reported as error 104, with the class, page and slot in the
    // message.
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    // A first byte of 0x80 (-128) or 0x81 (-127) marks a forwarded record. With 0x80 the target is
    // this object's page-and-slot plus the relative difference packed after the marker; otherwise
    // getForwardedOid supplies it. All later reads use the target record.
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        // Checks the target slot against the unsigned short that the target page holds at offset
        // 27.
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }
    if ((a[start+1] & 0x40) != 0) {
        return null;
    }
    // The name is always the first field after the three header bytes.
    int fs = start + 3;
    assert (fs < end);
    int stringlength = unpackInt(a, fs);
    fs += packedIntLen(stringlength);
    int stringend = fs + stringlength;
    assert (fs <= end);
    assert (stringend <= end);
    // A zero first payload byte with a nonzero length is the big-string marker, and such a payload
    // is always exactly the 8-byte id.
    if (a[fs] == (byte) 0 && stringend > fs) {
        assert (stringend - fs == 8);
        long stringId = getBigStringId(a, fs);
        return unpackBigString(getSession(), stringId);
    }
    return Page.decodeString(a, fs, stringend);
}
@Override
String getNameInternal() { // Get a reference to the disk-cache and return NameInternal spread over 1 or more pages
    // Read authority is checked here, so internal callers that must skip it go through the private
    // method directly.
    checkReadAuthority();
    return getNameInternalPrivate();
}
private String getNameInternalUnprotected() { // Get a reference to the disk-cache and return NameInternal spread over 1 or more pages
    return getNameInternalPrivate();
}

/**
 * Rewrites the name in place. It reads the old span and any old big-string id, then either removes
 * the field and sets the null bit, or resizes the span to the new prefix plus payload and writes
 * it. An old big string is reused, deleted or left alone depending on whether the new value is
 * also big.
 */
private void setNameInternalPrivate(String value) { // Get a reference to the disk-cache and set NameInternal spread over 1 or more pages
    Page slotpage = getPage();
    // The writable array is taken from the start because the record may be resized and rewritten.
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }

    // For a null name both stay 0. An fo of 0 means the offset is not computed yet, which works
    // because a real field offset is at least start + 3.
    int oldlen = 0, fo = 0;
    long wasBigString = 0L;
    if ((a[start+1] & 0x40) != 0) {
        // Clearing the null bit here means the record already claims a present name. The branch
        // below must then add the name's bytes, or set the bit again for a null value.
        a[start+1] &= ~0x40;
    } else {
        int fs = start + 3;
        fo = fs;
        assert (fo < end);
        int stringlength = unpackInt(a, fo);
        int stringlengthlength = packedIntLen(stringlength);
        int stringstart = fo + stringlengthlength;
        // oldlen covers the prefix and the payload, the whole span the old value occupies and the
        // amount a shrink must remove.
        oldlen = stringlengthlength + stringlength;
        assert (stringlength >= 0);
        assert (stringstart <= end);
        // Remembers an old big-string id so its external storage can be reused or deleted below.
        if (a[stringstart] == (byte) 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            wasBigString = getBigStringId(a, stringstart);
        }
    }
    if (value == null) {
        if (wasBigString != 0) {
            // The big string is deleted before the span shrinks, and the array is fetched again
            // after the deletion.
            deleteBigString(getSession(), getOwnerId(), wasBigString);
            a = slotpage.getDataReadWrite();
        }
        a[start+1] |= 0x40;
        if (oldlen != 0) {
            // Removes the old prefix and payload; skipped when the name was already null and
            // oldlen is 0.
            shrinkObject(a, slot, fo, oldlen);
        }
    } else {
        // The name was null, so its field goes directly after the header.
        if (fo == 0) {
            int fs = start + 3;
            fo = fs;
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // The same one-third-of-page limit as at creation decides between inline bytes and an
        // 8-byte big-string id.
        if (len > getPageSize() / 3) {
            bigString = true;
            len = 8;
        }
        int stringlength = len;
        int stringlengthlength = packedIntLen(stringlength);
        len += stringlengthlength;
        // Example: an old span of 11 bytes and a new span of 5 shrink the record by 6 bytes at fo.
        // Equal spans need no resize.
        if (len < oldlen) {
            shrinkObject(a, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(a, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            a = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (a[start] <= -127) {
                long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                a = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(a, 27)) : slot;
                offset = getOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);
                assert (end > start);
            }
            fo = start + relative;
        }
        // The prefix is written before the payload, so the payload offset advances by the prefix
        // width.
        packInt(a, fo, stringlength);
        fo += stringlengthlength;
        if (bigString) {
            // Old and new values are both big, so the spans match and the stored 8-byte id stays
            // in place. Only the big string's contents are replaced.
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                // A fresh writable array is requested after packBigString before the id is stored.
                setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
            }
        } else {
            // Moving from a big string to inline bytes frees the old external storage before the
            // bytes are written.
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                a = slotpage.getDataReadWrite();
            }
            Page.writeString(a, fo, value);
        }
    }
}
@Override
void setNameInternal(String value) { // Get a reference to the disk-cache and set NameInternal spread over 1 or more pages
    // Checks write authority before any byte of the record changes.
    checkWriteAuthority();
    setNameInternalPrivate(value);
}
private void setNameInternalUnprotected(String value) { // Get a reference to the disk-cache and set NameInternal spread over 1 or more pages
    setNameInternalPrivate(value);
}

/**
 * Works like the name getter, but bit 0x80 marks the description null, and the name is skipped
 * first when bit 0x40 is clear.
 */
private String getDescriptionPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }
    if ((a[start+1] & 0x80) != 0) {
        return null;
    }
    int fs = start + 3;
    if ((a[start+1] & 0x40) == 0) {
        // Skips the name as its prefix width plus its stored length. Example: a 1-byte prefix
        // holding 12 moves fs forward 13 bytes.
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    assert (fs < end);
    int stringlength = unpackInt(a, fs);
    fs += packedIntLen(stringlength);
    int stringend = fs + stringlength;
    assert (fs <= end);
    assert (stringend <= end);
    if (a[fs] == (byte) 0 && stringend > fs) {
        assert (stringend - fs == 8);
        long stringId = getBigStringId(a, fs);
        return unpackBigString(getSession(), stringId);
    }
    return Page.decodeString(a, fs, stringend);
}
@Override
public String getDescription() { // Get a reference to the disk-cache and return Description spread over 1 or more pages
    checkReadAuthority();
    return getDescriptionPrivate();
}
private String getDescriptionUnprotected() { // Get a reference to the disk-cache and return Description spread over 1 or more pages
    return getDescriptionPrivate();
}

/**
 * Follows the same steps as setNameInternalPrivate, using bit 0x80 and an offset found after the
 * name. Resizing the description never moves the name, but every later field shifts with it.
 */
private void setDescriptionPrivate(String value) { // Get a reference to the disk-cache and set Description spread over 1 or more pages
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }

    int oldlen = 0, fo = 0;
    long wasBigString = 0L;
    // A null description has no bytes; clearing the bit makes the record claim one that the code
    // below must supply or re-mark as null.
    if ((a[start+1] & 0x80) != 0) {
        a[start+1] &= ~0x80;
    } else {
        int fs = start + 3;
        if ((a[start+1] & 0x40) == 0) {
            // Uses the stored name length, so it depends on the name field being intact.
            fs += packedIntLen(a, fs) + unpackInt(a, fs);
        }
        fo = fs;
        assert (fo < end);
        int stringlength = unpackInt(a, fo);
        int stringlengthlength = packedIntLen(stringlength);
        int stringstart = fo + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert (stringlength >= 0);
        assert (stringstart <= end);
        if (a[stringstart] == (byte) 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            wasBigString = getBigStringId(a, stringstart);
        }
    }
    if (value == null) {
        if (wasBigString != 0) {
            deleteBigString(getSession(), getOwnerId(), wasBigString);
            a = slotpage.getDataReadWrite();
        }
        a[start+1] |= 0x80;
        if (oldlen != 0) {
            shrinkObject(a, slot, fo, oldlen);
        }
    } else {
        // For a description that was null, its field goes right after the name, or after the
        // header when the name is null too.
        if (fo == 0) {
            int fs = start + 3;
            if ((a[start+1] & 0x40) == 0) {
                fs += packedIntLen(a, fs) + unpackInt(a, fs);
            }
            fo = fs;
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > getPageSize() / 3) {
            bigString = true;
            len = 8;
        }
        int stringlength = len;
        int stringlengthlength = packedIntLen(stringlength);
        // The new span is the prefix plus payload, compared with oldlen to pick shrink, enlarge or
        // neither.
        len += stringlengthlength;
        if (len < oldlen) {
            shrinkObject(a, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(a, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            a = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (a[start] <= -127) {
                long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                a = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert (slot < Page.readUnsignedShort(a, 27)) : slot;
                offset = getOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);
                assert (end > start);
            }
            fo = start + relative;
        }
        packInt(a, fo, stringlength);
        fo += stringlengthlength;
        if (bigString) {
            if (wasBigString != 0) {
                // Both values big: the existing id stays and only the external contents change.
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
            }
        } else {
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                a = slotpage.getDataReadWrite();
            }
            Page.writeString(a, fo, value);
        }
    }
}
@Override
public void setDescription(String value) { // Get a reference to the disk-cache and set Description spread over 1 or more pages
    checkWriteAuthority();
    setDescriptionPrivate(value);
}
private void setDescriptionUnprotected(String value) { // Get a reference to the disk-cache and set Description spread over 1 or more pages
    setDescriptionPrivate(value);
}

/**
 * Read path with lock type 0; the update-locked accessor passes a different type.
 */
private IndexBase getIndexImplPrivate() {
    return getIndexImplPrivate(0);
}
/**
 * Skips both strings to reach the first packed long. A stored 0 means no index. Any other value is
 * turned into a relative difference and added to this object's page-and-slot to find the target.
 * The target page's data is requested with lockType before the target is wrapped.
 */
private IndexBase getIndexImplPrivate(int lockType) {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }
    int fs = start + 3;
    if ((a[start+1] & 0x40) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    // The description is skipped only when bit 0x80 shows it is present.
    if ((a[start+1] & 0x80) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    assert (fs < end);
    long d = unpackLong(a, fs);
    if (d == 0L) {
        return null;
    }
    long diff = getRelDiff(d);
    // Example: if this object's page-and-slot is P and the decoded difference is d, the target is
    // P + d, then split into page and slot.
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    // The returned data is discarded; the call is made to request the page with lockType.
    idpage.getDataWithLock(lockType);
    return IndexBase.newIndexBase(idpage, idslot);
}
@Override
public IndexBase getIndexImpl() { // Get a reference to the disk-cache and return IndexImpl
    checkReadAuthority();
    return getIndexImplPrivate();
}
private IndexBase getIndexImplUnprotected() { // Get a reference to the disk-cache and return IndexImpl
    return getIndexImplPrivate();
}
@Override
IndexBase getIndexImplUpdateLocked() { // Get a reference to the disk-cache and return IndexImpl with update lock
    // Passes lock type 2, the update lock this accessor's comment names.
    return getIndexImplPrivate(2);
}

/**
 * Stores value as a packed difference from this object's page-and-slot, or 0 for null. The packed
 * width varies with the difference, so the field is resized in place before writing.
 */
private void setIndexImplPrivate(IndexBase value) {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }

    int oldlen = 0, fo = 0;
    int fs = start + 3;
    if ((a[start+1] & 0x40) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start+1] & 0x80) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    fo = fs;
    assert (fo < end);
    // oldlen is the width of the packed long now stored, read from its own bytes.
    oldlen = packedLongLen(a, fo);
    long d;
    if (value == null) {
        d = 0L;
    } else {
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // The assertion rules out a reference to the object itself; a stored 0 is what the getter
        // reads as null.
        assert (diff != 0L) : diff;
        d = getAbsDiff(diff);
    }
    int len = packedLongLen(d);
    // Example: if the old value packs into 1 byte and the new into 3, enlarge adds 2 bytes at fo,
    // and later fields shift by 2.
    if (len < oldlen) {
        shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen && enlarge(a, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert (end > start);
        }
        // Rebuilds the field offset in the possibly relocated record from its distance to start.
        fo = start + relative;
    }
    packLong(a, fo, d);
}
@Override
void setIndexImpl(IndexBase value) { // Get a reference to the disk-cache and set IndexImpl
    checkWriteAuthority();
    setIndexImplPrivate(value);
}
private void setIndexImplUnprotected(IndexBase value) { // Get a reference to the disk-cache and set IndexImpl
    setIndexImplPrivate(value);
}

/**
 * Like getIndexImplPrivate, but reads one packed long further on and requests no lock; a stored 0
 * yields null.
 */
private DomLibraryChild getDomContextPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }
    int fs = start + 3;
    if ((a[start+1] & 0x40) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start+1] & 0x80) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    // Steps over the IndexImpl packed long by its stored width.
    fs += packedLongLen(a, fs);
    assert (fs < end);
    long d = unpackLong(a, fs);
    if (d == 0L) {
        return null;
    }
    long diff = getRelDiff(d);
    long id = getPageAndSlot() + diff;
    Page idpage = getPageFromPS(id);
    int idslot = getSlotFromPS(id);
    return DomLibraryChild.newDomLibraryChild(idpage, idslot);
}
@Override
public DomLibraryChild getDomContext() { // Get a reference to the disk-cache and return DomContext
    checkReadAuthority();
    return getDomContextPrivate();
}
private DomLibraryChild getDomContextUnprotected() { // Get a reference to the disk-cache and return DomContext
    return getDomContextPrivate();
}

/**
 * Same scheme as setIndexImplPrivate, applied to the second packed long, after the IndexImpl
 * field.
 */
private void setDomContextPrivate(DomLibraryChild value) {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }

    int oldlen = 0, fo = 0;
    int fs = start + 3;
    if ((a[start+1] & 0x40) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start+1] & 0x80) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    fs += packedLongLen(a, fs);
    fo = fs;
    assert (fo < end);
    // The width of the current value decides whether the record shrinks, grows or keeps its size.
    oldlen = packedLongLen(a, fo);
    long d;
    if (value == null) {
        d = 0L;
    } else {
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert (diff != 0L) : diff;
        d = getAbsDiff(diff);
    }
    int len = packedLongLen(d);
    if (len < oldlen) {
        shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen && enlarge(a, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert (end > start);
        }
        fo = start + relative;
    }
    packLong(a, fo, d);
}
@Override
void setDomContext(DomLibraryChild value) { // Get a reference to the disk-cache and set DomContext
    checkWriteAuthority();
    setDomContextPrivate(value);
}
private void setDomContextUnprotected(DomLibraryChild value) { // Get a reference to the disk-cache and set DomContext
    setDomContextPrivate(value);
}

/**
 * Skips both strings and both packed longs to reach the options integer, the last field of the
 * record. It has no null state, so the stored value is always returned.
 */
private int getOptionsInternalPrivate() {
    checkInterrupt();
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }
    int fs = start + 3;
    if ((a[start+1] & 0x40) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start+1] & 0x80) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    assert (fs < end);
    return unpackInt(a, fs);
}
@Override
int getOptionsInternal() { // Get a reference to the disk-cache and return OptionsInternal
    checkReadAuthority();
    return getOptionsInternalPrivate();
}
private int getOptionsInternalUnprotected() { // Get a reference to the disk-cache and return OptionsInternal
    return getOptionsInternalPrivate();
}

/**
 * Resizes the packed options integer in place when its width changes, then writes it. Because it
 * is the last field, no other field shifts.
 */
private void setOptionsInternalPrivate(int value) {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadWrite();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }

    int oldlen = 0, fo = 0;
    int fs = start + 3;
    if ((a[start+1] & 0x40) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start+1] & 0x80) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fo = fs;
    assert (fo < end);
    // With no null state, oldlen is just the current packed width.
    oldlen = packedIntLen(a, fo);
    int len = packedIntLen(value);
    if (len < oldlen) {
        shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen && enlarge(a, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            a = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(a, 27)) : slot;
            offset = getOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert (end > start);
        }
        fo = start + relative;
    }
    packInt(a, fo, value);
}
/**
 * Checks write authority before writing; declared protected here.
 */
protected void setOptionsInternal(int value) { // Get a reference to the disk-cache and set OptionsInternal
    checkWriteAuthority();
    setOptionsInternalPrivate(value);
}
private void setOptionsInternalUnprotected(int value) { // Get a reference to the disk-cache and set OptionsInternal
    setOptionsInternalPrivate(value);
}

/**
 * Frees the external storage of both strings: each present string is checked for the big-string
 * marker and its id deleted. The record's bytes and null bits are left unchanged.
 */
@Override
protected void deleteAnyBigStrings() {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }
    int fs = start + 3;
    if ((a[start+1] & 0x40) == 0) {
        int stringstart = fs;
        assert (fs < end);
        int stringlength = unpackInt(a, fs);
        stringstart += packedIntLen(stringlength);
        assert (stringstart <= end);
        if (a[stringstart] == (byte) 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            long stringId = getBigStringId(a, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }
    // Skips past the name so the description check starts at its own offset.
    if ((a[start+1] & 0x40) == 0) {
        fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start+1] & 0x80) == 0) {
        int stringstart = fs;
        assert (fs < end);
        int stringlength = unpackInt(a, fs);
        stringstart += packedIntLen(stringlength);
        assert (stringstart <= end);
        if (a[stringstart] == (byte) 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            long stringId = getBigStringId(a, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }
}
/**
 * Flushes the page first, so pending changes are written before the page with the same id is
 * opened through the given session and the same slot is wrapped there.
 */
@Override
public MinetraLibraryIdIndex cloneObjectTo(Session session) {
    Page origPage = getPage();
    origPage.flush();
    Page clonePage = session.getPage(origPage.getPageId());
    return new MinetraLibraryIdIndex(clonePage, getSlot());
}

// (De)Serialization methods follow

@Override
protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
        throws IOException {

    // Writes the resolved record's three header bytes, then each present string as text, then the
    // raw options bytes. Both references are stepped over and not written, so the stream carries
    // values but not links.
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    int end = Page.readUnsignedShort(a, offset - 2);
    if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    if (a[start] <= -127) {
        long refps = (a[start] == (byte) 0x80) ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1)) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        a = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert (slot < Page.readUnsignedShort(a, 27)) : slot;
        offset = getOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        assert (end > start);
    }
    int fs = start;
    int header0 = (a[fs]);
    // Header bytes are copied as stored, so the reader gets the null bits that decide which
    // strings follow.
    serializer.writeByte((byte) header0);
    fs++;
    int header1 = (a[fs]);
    serializer.writeByte((byte) header1);
    fs++;
    int header2 = (a[fs]);
    serializer.writeByte((byte) header2);
    fs++;
    if ((a[start+1] & 0x40) == 0) {
        assert (fs < end);
        int len = unpackInt(a, fs);
        fs += packedIntLen(len);
        assert (fs <= end);
        if (a[fs] == (byte) 0 && len > 0) {
            assert (len == 8);
            long stringId = getBigStringId(a, fs);
            // A big string is written out through its id, not as the 8-byte id itself.
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(a, fs, len);
        }
        fs += len;
    }
    if ((a[start+1] & 0x80) == 0) {
        assert (fs < end);
        int len = unpackInt(a, fs);
        fs += packedIntLen(len);
        assert (fs <= end);
        if (a[fs] == (byte) 0 && len > 0) {
            assert (len == 8);
            long stringId = getBigStringId(a, fs);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(a, fs, len);
        }
        fs += len;
    }
    // The two packed references are only stepped over by their widths.
    long d = unpackLong(a, fs);
    fs += packedLongLen(d);
    long d1 = unpackLong(a, fs);
    fs += packedLongLen(d1);
    assert (fs < end);
    int len = packedIntLen(a, fs);
    // Options are copied as their packed bytes, without decoding.
    serializer.writeRawBytes(a, fs, len);
    fs += len;

    serializePostProcess(serializer);

    return stack;
}

@Override
protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
        throws IOException {
    // Reads the three header bytes first, because the null bits in the second byte decide which
    // strings the stream holds.
    int numflags = 3;
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++) {
        flags[i] = deserializer.readByte();
    }

    Session session = deserializer.getSession();
    // Sizes a minimal record: three header bytes, one byte per present string, and one byte each
    // for the two references and options. The setters below grow it to fit.
    int len = 3;
    if ((flags[1] & 0x40) == 0) {
        len++;
    }
    if ((flags[1] & 0x80) == 0) {
        len++;
    }
    len++;
    len++;
    len++;
    StoredObject owner = deserializer.currentOwner();
    // The new record is allocated for the deserializer's current owner, under that owner's page
    // id.
    long ps = allocateObject(session, owner.getPageid(), len);
    Page page = getPageFromPS(session, ps);
    int slot = getSlotFromPS(ps);
    byte[] a = page.getDataReadWrite();
    int offset = getOffset(a, slot);
    int start = Page.readUnsignedShort(a, offset);
    for (int i = 0; i < numflags; i++) {
        a[start + i] = flags[i];
    }
    // Binds this object to the new slot before the setters run, since they locate the record
    // through getPage and getSlot.
    setPageAndSlot(page, slot);

    // Fields are restored in layout order. Each setter finds its offset by skipping the earlier
    // fields, so the name must be in place before the description and the options.
    if ((flags[1] & 0x40) == 0) {
        String value = deserializer.readString();
        setNameInternalUnprotected(value);
    }
    if ((flags[1] & 0x80) == 0) {
        String value = deserializer.readString();
        setDescriptionUnprotected(value);
    }
    int value = deserializer.readInt();
    // Options are written last; the references keep the bytes reserved at allocation.
    setOptionsInternalUnprotected(value);

    deserializePostProcess(deserializer);

    return stack;
}

// Methods that support the graph walk over referenced objects.

@Override
public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
    IndexBase object;
    // The unprotected getters skip read-authority checks during the walk; a null reference is
    // passed to addReference as returned.
    object = getIndexImplUnprotected();
    addReference(seen, objectsToProcess, object);
    DomLibraryChild object1;
    object1 = getDomContextUnprotected();
    addReference(seen, objectsToProcess, object1);
    // After the two stored references, references to objects of other kinds are added.
    addNonXodObjectReferences(seen, objectsToProcess);
}

}
