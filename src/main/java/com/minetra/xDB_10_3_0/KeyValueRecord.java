/*
 * Stores and edits one key/value entry inside a slotted page: a flags byte, then an optional
 * reference to another entry, then a length-prefixed key string and an optional value string that
 * runs to the end of the slot. A key or value longer than a third of the page size is kept as a
 * separate big string, and only its 8-byte id is written in the slot. Every accessor first finds
 * the slot's start and end through the slot table and follows a forwarded slot to the bytes it
 * points to. The write paths shrink or enlarge the slot to the new field size and, after a move,
 * find the bytes again before writing. Serialization writes the flags, then the referenced entry,
 * then the strings; deserialization reads them back in the same order through chained steps and
 * stores them with the unchecked store methods.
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
 * Record layout: a flags byte (0x10 delete, 0x20 no value, 0x40 no reference),
 * an optional packed reference, the key string and an optional value string.
 */
abstract class KeyValueRecord extends StoredObject {

    KeyValueRecord(Page p, int slot) {
        super(p, slot);
    }

    /**
     * Wraps a page and slot in a MetadataEdits handle without reading or checking the slot's
     * bytes.
     */
    public static MetadataEdits ofSlot(Page page, int slot) {
        return new MetadataEdits(page, slot);
    }

    /**
     * Builds the handle from the page and slot alone, exactly as ofSlot does.
     */
    public static MetadataEdits ofSlotTyped(Page page, int slot, int type) {
        return new MetadataEdits(page, slot);
    }

    /**
     * Creates a new entry from the key and optional value and returns a handle to its slot. The
     * new entry never holds a reference, so no bytes are reserved for one. The slot length is
     * worked out before allocation: for example, a 5-byte key whose length packs into one byte and
     * a 4-byte value give 1 + 1 + 5 + 4 = 11 bytes, with the key at offset 2 and the value at
     * offset 7.
     */
    public static MetadataEdits createEntry(DomBasicLibraryChild definingNode, String KeyString, String ValueString, boolean IsDelete) {
        Session session = definingNode.getSession();
        int len = 1; // flags
        // key
        int offsetNext = 1; // flags
        int offsetKeyString = 1;
        int lengthKeyString = 0;
        boolean bigKeyString = false;
        int offsetlengthKeyString = 1;
        lengthKeyString = Page.encodedLength(KeyString);
        // A string longer than a third of the page size is not stored inline. For a page size of
        // 8192 the limit is 2730, so a 3000-byte key keeps only an 8-byte big string id in the
        // slot.
        if (lengthKeyString > session.getPageSize() / 3) {
            bigKeyString = true;
            lengthKeyString = 8;
        }
        // The packed key length goes right after the flags byte, so the key bytes start after it.
        len += packedIntLen(lengthKeyString);
        offsetKeyString = len;

        len += lengthKeyString;
        // value
        int offsetValueString = len;
        int lengthValueString = 0;
        boolean bigValueString = false;
        if (ValueString != null) {
            lengthValueString = Page.encodedLength(ValueString);
            if (lengthValueString > session.getPageSize() / 3) {
                bigValueString = true;
                lengthValueString = 8;
            }
            len += lengthValueString;
        }
        // Allocation is requested on the defining node's page id, so the page and slot it returns
        // come from the packed page-and-slot value and not from definingNode.
        long ps = allocateObject(session, definingNode.getPageid(), len);
        Page page = StoredObject.getPageFromPS(session, ps);
        int slot = StoredObject.getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        int offset = StoredObject.getOffset(bytes, slot);
        // The slot table entry holds the record's start position in the page. Here flags names
        // that byte position, not a flag value.
        int start = Page.readUnsignedShort(bytes, offset);
        final int flags = start;

        bytes[flags] = 15;
        bytes[flags] |= ((IsDelete ? 1 : 0) << 4);


        // Bit 6 marks that no reference follows the flags byte, which matches the layout sized
        // above.
        bytes[flags] |= 1 << 6;
        packInt(bytes, start + offsetlengthKeyString, lengthKeyString);

        if (bigKeyString) {
            long ownerId = definingNode.getPageid();
            long stringId = StoredObject.packBigString(session, ownerId, KeyString);
            // The page's read-write array is fetched again after the big string is stored, and the
            // id is written into that array.
            bytes = page.getDataReadWrite();
            StoredObject.setBigStringId(bytes, start + offsetKeyString, stringId);
        } else {
            Page.writeString(bytes, start + offsetKeyString, KeyString);
        }
        // A null value sets bit 5 and writes nothing after the key. Readers then return null
        // instead of reading to the end of the slot.
        if (ValueString == null) {
            bytes[flags] |= 1 << 5;
        } else {
            if (bigValueString) {
                long ownerId = definingNode.getPageid();
                long stringId = StoredObject.packBigString(session, ownerId, ValueString);
                bytes = page.getDataReadWrite();

                StoredObject.setBigStringId(bytes, start + offsetValueString, stringId);
            } else {
                Page.writeString(bytes, start + offsetValueString, ValueString);
            }
        }
        return new MetadataEdits(page, slot);
    }

    /**
     * Returns bit 4 of the flags byte of the record's real bytes, after any forwarding has been
     * followed.
     */
    boolean isDelete() {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(bytes, slot);
        // The slot's start comes from the table entry and its end from the two bytes just before
        // it.
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        // A slot whose end is not past its start holds no record bytes, so error 104 is raised
        // with the class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarded slot. With -128 the target is this
        // object's page-and-slot plus a packed relative difference stored after the marker;
        // otherwise the target comes from getForwardedOid(). Every later offset is read from the
        // target slot.
        if (bytes[start] <= -127) { // unpack forwaded object
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = StoredObject.getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        return ((bytes[pos] & 16) != 0);
    }

    /**
     * Sets or clears bit 4 in place on the resolved record. The record size never changes, so no
     * shrinking or enlarging is needed.
     */
    void setDelete(boolean v) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) { // unpack forwaded object
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = StoredObject.getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        if (v) {
            bytes[pos] |= 1 << 4;
        } else {
            bytes[pos] &= ~(1 << 4);
        }
    }

    /**
     * Returns null when bit 6 is set. Otherwise it decodes the packed difference after the flags
     * byte and adds it to this object's own page-and-slot, not the forwarded target's, to find the
     * referenced entry. For example, a decoded difference of +3 from page-and-slot 1000 gives
     * 1003.
     */
    private MetadataEdits readRef() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) { // unpack forwaded object
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = StoredObject.getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start] & 64) != 0) {
            return null;
        }
        int pos = start;
        ++pos;
        assert pos < end;
        long d = StoredObject.unpackLong(bytes, pos);
        long diff = StoredObject.getRelDiff(d);
        long id = this.getPageAndSlot() + diff;
        Page idpage = StoredObject.getPageFromPS(id);
        int idslot = StoredObject.getSlotFromPS(id);
        return KeyValueRecord.ofSlot(idpage, idslot);
    }

    /**
     * Checks read authority, then decodes the reference. The unchecked variant below skips that
     * check for reference walking.
     */
    MetadataEdits getRef() {
        this.checkReadAuthority();
        return this.readRef();
    }

    private MetadataEdits readRefUnchecked() {
        return this.readRef();
    }

    /**
     * Rewrites the packed reference directly after the flags byte, growing or shrinking the slot
     * to the new packed length. The stored value is the difference from this object's
     * page-and-slot, so a reference to itself cannot be stored, and an assertion guards against
     * it.
     */
    private void writeRef(MetadataEdits value) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) { // unpack forwaded object
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = StoredObject.getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        // When no reference was present, bit 6 is cleared here and oldlen stays 0. A null value
        // then sets the bit again and nothing needs removing.
        if ((bytes[start] & 64) != 0) {
            bytes[start] &= ~(1 << 6);
        } else {
            int pos = start;
            ++pos;
            dataPos = pos;

            assert dataPos < end;
            oldlen = StoredObject.packedLongLen(bytes, dataPos);
        }
        // Clearing the reference sets bit 6 and removes the old packed bytes, if any, from the
        // slot.
        if (value == null) {
            int pos = start;
            bytes[pos] |= (1 << 6);
            if (oldlen != 0) {
                this.shrinkObject(bytes, slot, dataPos, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - this.getPageAndSlot();
        assert diff != 0L : diff;
        // The signed difference is converted to the form that packLong writes and that getRelDiff
        // turns back into a signed difference when the reference is read.
        long d = StoredObject.getAbsDiff(diff);
        if (dataPos == 0) {
            int pos = start;
            ++pos;
            dataPos = pos;
        }
        int len = StoredObject.packedLongLen(d);
        // The slot is resized by exactly the change in packed length. For example, an old
        // reference packed in 3 bytes and a new one in 2 bytes removes 1 byte at dataPos.
        if (len < oldlen) {
            this.shrinkObject(bytes, slot, dataPos, oldlen - len);
        } else if (len > oldlen && this.enlarge(bytes, slot, dataPos, len - oldlen)) { // enlarged the object
            int relative = dataPos - start;
            slotpage = this.getPage();
            bytes = slotpage.getDataReadWrite();
            slot = this.getSlot();
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            }
            if (bytes[start] <= -127) { // unpack forwaded object
                long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
                slotpage = StoredObject.getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = StoredObject.getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = StoredObject.getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            dataPos = start + relative;
        }
        StoredObject.packLong(bytes, dataPos, d);
    }

    /**
     * Checks write authority, then rewrites the reference. storeRef does the same write without
     * the check and is used during deserialization.
     */
    void setRef(MetadataEdits value) {
        this.checkWriteAuthority();
        this.writeRef(value);
    }

    private void storeRef(MetadataEdits value) {
        this.writeRef(value);
    }

    /**
     * Skips the flags byte and any packed reference, then reads the packed key length and the key
     * bytes. A key whose first byte is 0 and whose length is nonzero is an 8-byte big string id
     * and is loaded from the session. A zero-length key decodes to an empty string.
     */
    private String readKey() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) { // unpack forwaded object
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = StoredObject.getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        ++pos;

        // The reference bytes are only present when bit 6 is clear. Their packed length decides
        // where the key begins.
        if ((bytes[start] & 64) == 0) {
            pos += StoredObject.packedLongLen(bytes, pos);
        }
        assert pos < end;
        int stringlength = StoredObject.unpackInt(bytes, pos);
        pos += StoredObject.packedIntLen(stringlength);
        int stringstart = pos;
        int stringend = stringstart + stringlength;
        assert stringstart <= end;
        assert stringend <= end;
        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8;
            long stringId = StoredObject.getBigStringId(bytes, stringstart);
            return StoredObject.unpackBigString(this.getSession(), stringId);
        } else {
            return Page.decodeString(bytes, stringstart, stringend);
        }
    }

    /**
     * Checks read authority, then decodes the key.
     */
    String getKeyString() {
        this.checkReadAuthority();
        return this.readKey();
    }

    /**
     * Replaces the key, which sits between the optional reference and the value. The old length
     * prefix and key bytes are treated as one field of size oldlen. The slot is resized around
     * dataPos so that the value after it keeps its bytes.
     */
    private void writeKey(String value) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) { // unpack forwaded object
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = StoredObject.getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        long wasBigString = 0;
        // whether we have a reference
        int pos = start;
        // The key starts after the flags byte and, when bit 6 is clear, after the packed
        // reference.
        ++pos;
        if ((bytes[start] & 64) == 0) {
            pos += StoredObject.packedLongLen(bytes, pos);
        }
        dataPos = pos;
        assert dataPos < end;
        int stringlength = StoredObject.unpackInt(bytes, dataPos);
        int stringlengthlength = StoredObject.packedIntLen(stringlength);
        int stringstart = dataPos + stringlengthlength;
        // oldlen counts both the packed length prefix and the key bytes, because the new prefix
        // may pack into a different number of bytes.
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // A first byte of 0 with nonzero length marks a stored big string id. The id is kept so it
        // can be reused or deleted after the rewrite.
        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = StoredObject.getBigStringId(bytes, stringstart);
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > this.getPageSize() / 3) {
            bigString = true;
            len = 8; // only the big string id is stored
        }
        int stringlength1 = len;
        int stringlengthlength1 = StoredObject.packedIntLen(stringlength1);

        // For example, a new 10-byte key whose length packs into one byte needs 11 bytes. If the
        // old field was 1 + 2 = 3 bytes, the slot is enlarged by 8.
        len += stringlengthlength1;

        if (len < oldlen) {
            this.shrinkObject(bytes, slot, dataPos, oldlen - len);
        } else {
            // After enlarge reports a move, the record is resolved again, and dataPos is rebuilt
            // from its distance to start before anything is written.
            if (len > oldlen && this.enlarge(bytes, slot, dataPos, len - oldlen)) { // enlarged the object
                int relative = dataPos - start;
                slotpage = this.getPage();
                bytes = slotpage.getDataReadWrite();
                slot = this.getSlot();
                offset = StoredObject.getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
                if (bytes[start] <= -127) { // unpack forwaded object
                    long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
                    slotpage = StoredObject.getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = StoredObject.getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = StoredObject.getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                dataPos = start + relative;
            }
        }
        // The new length prefix is written first, and dataPos is moved past it to where the key
        // bytes or big string id go.
        StoredObject.packInt(bytes, dataPos, stringlength1);
        dataPos += stringlengthlength1;
        // we know len != 0
        if (bigString) {
            // When the old key was already a big string, its contents are replaced under the same
            // id. The 8 id bytes in the slot are left as they are.
            if (wasBigString != 0) {
                // it was a bigString in the previous value
                StoredObject.repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
            } else {
                // we need to start a new bigString
                long stringId = StoredObject.packBigString(this.getSession(), this.getOwnerId(), value);
                bytes = slotpage.getDataReadWrite();
                StoredObject.setBigStringId(bytes, dataPos, stringId);
            }
        } else {
            // A key that shrinks back to inline form first deletes its old big string and then
            // writes the inline bytes.
            if (wasBigString != 0) {
                // remove the old bigString
                StoredObject.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                bytes = slotpage.getDataReadWrite();
            }
            Page.writeString(bytes, dataPos, value);
        }
    }

    /**
     * Writes the key without an authority check and is used by deserialization.
     */
    private void storeKey(String value) {
        this.writeKey(value);
    }

    /**
     * Returns null when bit 5 is set. Otherwise it skips the flags byte, any reference and the
     * whole key field, and reads the value from there to the slot's end.
     */
    private String readValue() {
        this.checkInterrupt();
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) { // unpack forwaded object
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = StoredObject.getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start] & 32) != 0) {
            return null;
        }
        int pos = start;
        ++pos;

        if ((bytes[start] & 64) == 0) {
            pos += StoredObject.packedLongLen(bytes, pos);
        }

        // The whole key field is skipped: its packed length prefix plus the length it holds.
        pos += StoredObject.packedIntLen(bytes, pos) + StoredObject.unpackInt(bytes, pos);
        int stringstart = pos;
        int stringend = end;
        assert stringstart <= end;
        assert stringend <= end;
        // A value whose first byte is 0 and which is not empty is an 8-byte big string id. An
        // empty value decodes to an empty string.
        if (bytes[stringstart] == 0 && stringend > stringstart) {
            assert stringend - stringstart == 8;

            long stringId = StoredObject.getBigStringId(bytes, stringstart);
            return StoredObject.unpackBigString(this.getSession(), stringId);
        }
        return Page.decodeString(bytes, stringstart, stringend);
    }

    /**
     * Checks read authority, then decodes the value.
     */
    String getValueString() {
        this.checkReadAuthority();
        return this.readValue();
    }

    /**
     * Replaces the value at the tail of the slot, or removes it when the new value is null.
     * Because the value runs to the end of the slot, its old size is end minus its start, and no
     * length prefix is written.
     */
    private void writeValue(String value) {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) { // unpack forwaded object
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = StoredObject.getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        long wasBigString = 0;
        int dataPos = 0;
        // If the value was absent, bit 5 is cleared here with oldlen 0. A null value sets the bit
        // again and there is nothing to remove.
        if ((bytes[start] & 32) != 0) {
            bytes[start] &= ~(1 << 5);
        } else {
            int pos = start;
            ++pos;

            if ((bytes[start] & 64) == 0) {
                pos += StoredObject.packedLongLen(bytes, pos);
            }

            pos += StoredObject.packedIntLen(bytes, pos) + StoredObject.unpackInt(bytes, pos);
            dataPos = pos;
            int stringlength = end - dataPos;
            int stringstart = dataPos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = StoredObject.getBigStringId(bytes, stringstart);
            }
        }
        // Removing the value sets bit 5, drops the tail bytes and deletes any big string the old
        // value used.
        if (value == null) {
            bytes[start] |= 1 << 5;
            if (oldlen != 0) {
                this.shrinkObject(bytes, slot, dataPos, oldlen);
            }
            if (wasBigString != 0) {
                // remove the old bigString
                StoredObject.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
            }
        } else {
            // dataPos is still 0 only when no value was present. Its position is then worked out
            // from the reference and key fields.
            if (dataPos == 0) {
                int pos = start;
                ++pos;

                if ((bytes[start] & 64) == 0) {
                    pos += StoredObject.packedLongLen(bytes, pos);
                }

                pos += StoredObject.packedIntLen(bytes, pos) + StoredObject.unpackInt(bytes, pos);
                dataPos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 3) {
                bigString = true;
                len = 8; // only the big string id is stored
            }
            // now try to resize the object as needed
            if (len < oldlen) {
                // For example, an old 20-byte inline value replaced by a 5-byte one removes 15
                // bytes at dataPos. A new big string always takes exactly 8 bytes.
                this.shrinkObject(bytes, slot, dataPos, oldlen - len);
            } else {
                if (len > oldlen && this.enlarge(bytes, slot, dataPos, len - oldlen)) { // enlarged the object
                    int relative = dataPos - start;
                    slotpage = this.getPage();
                    bytes = slotpage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = StoredObject.getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }
                    if (bytes[start] <= -127) { // unpack forwaded object
                        long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
                        slotpage = StoredObject.getPageFromPS(refps);
                        bytes = slotpage.getDataReadWrite();
                        slot = StoredObject.getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                        offset = StoredObject.getOffset(bytes, slot);
                        start = Page.readUnsignedShort(bytes, offset);
                        end = Page.readUnsignedShort(bytes, offset - 2);
                        assert end > start;
                    }
                    dataPos = start + relative;
                }
            }
            // As with the key, an existing big string is refilled under its id. A new one gets its
            // id written at dataPos. A value that becomes inline deletes the old big string first.
            if (bigString) {
                if (wasBigString != 0) {
                    // it was a bigString in the previous value
                    StoredObject.repackBigString(this.getSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    // we need to start a new bigString
                    long stringId = StoredObject.packBigString(this.getSession(), this.getOwnerId(), value);
                    bytes = slotpage.getDataReadWrite();
                    StoredObject.setBigStringId(bytes, dataPos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // remove the old bigString
                    StoredObject.deleteBigString(this.getSession(), this.getOwnerId(), wasBigString);
                    bytes = slotpage.getDataReadWrite();
                }
                Page.writeString(bytes, dataPos, value);
            }
        }
    }

    /**
     * Checks write authority, then rewrites the value.
     */
    void setValue(String value) {
        this.checkWriteAuthority();
        this.writeValue(value);
    }

    /**
     * Writes the value without an authority check and is used by deserialization.
     */
    private void storeValue(String value) {
        this.writeValue(value);
    }

    /**
     * Deletes the big strings held by the key and by the value, if present. It reads the record
     * only and does not change the slot.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) { // unpack forwaded object
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = StoredObject.getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        ++pos;

        if ((bytes[start] & 64) == 0) {
            pos += StoredObject.packedLongLen(bytes, pos);
        }

        int stringstart = pos;
        assert stringstart < end;
        int stringlength = StoredObject.unpackInt(bytes, stringstart);
        stringstart += StoredObject.packedIntLen(stringlength);
        assert stringstart <= end;
        // A key is a big string id only when its first byte is 0 and its length is nonzero.
        if (bytes[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8;

            long stringId = StoredObject.getBigStringId(bytes, stringstart);

            StoredObject.deleteBigString(this.getSession(), this.getOwnerId(), stringId);
        }
        // pos moves past the key field so that it lands on the value, which runs to end.
        pos += StoredObject.packedIntLen(bytes, pos) + StoredObject.unpackInt(bytes, pos);
        // The value is only checked when bit 5 is clear.
        if ((bytes[start] & 32) == 0) {
            stringstart = pos;
            stringlength = end - stringstart;
            assert stringstart <= end;
            if (bytes[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8;

                long stringId = StoredObject.getBigStringId(bytes, stringstart);

                StoredObject.deleteBigString(this.getSession(), this.getOwnerId(), stringId);
            }
        }
    }

    /**
     * Returns a handle to the same slot on the page with the same page id in session s. The
     * original page is flushed before s fetches that page id.
     */
    @Override
    public MetadataEdits cloneObjectTo(Session s) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = s.getPage(origPage.getPageId());
        return new MetadataEdits(clonePage, this.getSlot());
    }

    /**
     * Writes the flags byte at once, then pushes the rest as steps. When a reference exists,
     * SerializeObjectStep is pushed last and sits at the head of the chain, so the referenced
     * entry is written before the key and value strings.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page slotpage = this.getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (bytes[start] <= -127) { // unpack forwaded object
            long refps = bytes[start] == -128 ? this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(bytes, start + 1)) : this.getForwardedOid();
            slotpage = StoredObject.getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = StoredObject.getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        // flags
        serializer.writeByte((byte) bytes[pos]);
        ++pos;
        // current
        if ((bytes[start] & 64) == 0) {
            // The reference is decoded relative to this object's page-and-slot, as in readRef, and
            // pos is moved past it so the string frame starts at the key.
            long d = StoredObject.unpackLong(bytes, pos);
            pos += StoredObject.packedLongLen(d);
            long diff = StoredObject.getRelDiff(d);
            long id = this.getPageAndSlot() + diff;
            Page idpage = StoredObject.getPageFromPS(id);
            int idslot = StoredObject.getSlotFromPS(id);
            MetadataEdits valueRef = KeyValueRecord.ofSlot(idpage, idslot);
            // The frame captures the resolved page, start, end and the key position. The strings
            // are read from these bytes later, when the frame runs.
            stack = new StringSerialFrame(slotpage, start, end, pos, stack);
            stack = new SerializeObjectStep(valueRef, stack);
        } else {
            stack = new StringSerialFrame(slotpage, start, end, pos, stack);
        }

        return stack;
    }

    /**
     * Deferred step that writes the key and, unless bit 5 is set, the value from the captured slot
     * bytes. freeSpace serves as its read cursor.
     */
    private class StringSerialFrame extends SlotPageStep {

        StringSerialFrame(Page slotpage, int start, int end, int pos, WriteTask next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            byte[] bytes = this.slotPage.getDataReadOnly();
            // key string

            assert this.freeSpace < end;
            // The key is written as its length prefix is read. It is sent either as a big string
            // from the session or as raw UTF-8 bytes.
            int length = StoredObject.unpackInt(bytes, this.freeSpace);
            this.freeSpace += StoredObject.packedIntLen(length);
            assert this.freeSpace <= end;
            if (bytes[this.freeSpace] == 0 && length > 0) {
                assert length == 8;

                long stringId = KeyValueRecord.getBigStringId(bytes, this.freeSpace);

                KeyValueRecord.serializeBigString(serializer, KeyValueRecord.this.getSession(), stringId);
            } else {
                serializer.writeUtf8Bytes(bytes, this.freeSpace, length);
            }
            // After the key, the cursor sits at the value, which takes the rest of the slot up to
            // end.
            this.freeSpace += length;
            // value string, unless absent

            if ((bytes[start] & 32) == 0) {
                int tailLength = end - this.freeSpace;
                assert this.freeSpace <= end;
                if (bytes[this.freeSpace] == 0 && tailLength > 0) {
                    assert tailLength == 8;

                    long stringId = KeyValueRecord.getBigStringId(bytes, this.freeSpace);

                    KeyValueRecord.serializeBigString(serializer, KeyValueRecord.this.getSession(), stringId);
                } else {
                    serializer.writeUtf8Bytes(bytes, this.freeSpace, tailLength);
                }
                this.freeSpace += tailLength;
            }

            // Post-processing runs only after both strings are written.
            KeyValueRecord.this.serializePostProcess(serializer);

            return stack;
        }
    }

    /**
     * Reads the flags byte, allocates a small placeholder slot under the current owner, and binds
     * this object to it. The reference, key and value are filled in later by the store methods,
     * which resize the slot. When a reference is present, a DeserializeObjectStep is chained ahead
     * of the DeserialFrame so the referenced entry is read first.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        int numFlags = 1;
        byte[] flags = new byte[numFlags];
        for (int i = 0; i < numFlags; ++i) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();

        // The placeholder holds one byte for the flags, one more when bit 6 is clear, and one more
        // after that. For example, flags with a reference give 3 bytes.
        int len = 1;
        if ((flags[0] & 64) == 0) {
            ++len;
        }
        len++;
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = StoredObject.getPageFromPS(session, ps);
        int slot = StoredObject.getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        for (int i = 0; i < numFlags; ++i) {
            bytes[start + i] = flags[i];
        }
        // The flags are copied in and the object is bound to its new slot before any store method
        // runs, because those methods locate the slot through this object.
        this.setPageAndSlot(page, slot);
        // get current oid
        if ((flags[0] & 64) == 0) {
            // A type byte of -128 stands for a null reference and leads to a frame without a
            // reference object. Any other type byte leads to a handle that is read by the object
            // step.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserialFrame(null, flags, stack);
            } else {
                MetadataEdits value = KeyValueRecord.ofSlotTyped(null, 0, type);
                stack = new DeserialFrame(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
        } else {
            stack = new DeserialFrame(null, flags, stack);
        }
        return stack;
    }

    /**
     * Step that finishes an entry after any referenced entry has been read. It stores the
     * reference, the key and then the value.
     */
    private class DeserialFrame extends DeserializeStep {

        private final MetadataEdits ref;
        private final byte[] flags;

        DeserialFrame(MetadataEdits value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.ref = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // storeRef runs before storeKey, because the key position depends on the reference
            // bytes in front of it.
            if (ref != null) {
                // store the reference
                KeyValueRecord.this.storeRef(ref);
            }
            String stringvalue = deserializer.readString();
            KeyValueRecord.this.storeKey(stringvalue);
            // The value is read only when bit 5 was clear in the serialized flags. It is stored
            // after the key, because writeValue finds the value's position by skipping over the
            // key field.
            if ((flags[0] & 32) == 0) {
                String valueString = deserializer.readString();
                KeyValueRecord.this.storeValue(valueString);
            }
            KeyValueRecord.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * Passes the referenced entry, read without an authority check and possibly null, to
     * addReference, then adds the non-Xod object references.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        MetadataEdits object = readRefUnchecked();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

}
