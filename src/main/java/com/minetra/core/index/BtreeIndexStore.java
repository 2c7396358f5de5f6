/*
 * Gives typed read and write access to the fields of a B-tree index record that is kept as packed
 * bytes in one page slot, and moves that record to and from a serialized stream. Each getter and
 * setter finds the record again through its slot entry and follows a forwarding marker to the
 * target page when there is one. It then reaches its field by walking the encoded lengths of every
 * earlier field, and reads flag byte 1 to decide which optional fields to skip. Setters shrink or
 * enlarge the record when a value's encoded length changes, and after an enlarge that reports a
 * move they find the record again before packing. Serialization copies the scalar bytes and hands
 * the three references to a stack of continuation frames. Deserialization rebuilds a new record in
 * the same order and writes the flags before any setter runs.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.ShortMapEntry;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stores the fields of one B-tree index record inside a single page slot. After the slot start
 * come flag byte 0, with the type in its low seven bits, and flag byte 1. Then keytype, valuetype,
 * valuesize and depth follow as packed ints and rootpage as a packed long. Three optional packed
 * longs come next: numberOfKeys, absent when flag 0x20 is set; numberOfNodes, absent under 0x10;
 * and numberOfIndexedNodes, absent under 8. Then come generation as a packed int, the optional
 * keyTypeListHead reference (0x40), the containingIndex reference (0 for null) and the optional
 * permissionsInternal reference (0x80). Every accessor finds its field by skipping the encoded
 * lengths of all earlier fields. This order must therefore match across the getters, setters,
 * createBtreeIndex, serializeFields and deserializeFields.
 */
abstract class BtreeIndexStore extends BtreeIndexBase {

    /**
     * Binds the view to an existing page and slot through the base class. No record bytes are read
     * or written here.
     */
    BtreeIndexStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps a record already stored at page and slot without checking its contents. An empty slot
     * is reported only when an accessor runs.
     */
    public static BtreeIndex newBtreeIndex(Page page, int slot) {
        return new BtreeIndex(page, slot);
    }

    public static BtreeIndex newBtreeIndex(Page page, int slot, int type) {
        return new BtreeIndex(page, slot);
    }

    /**
     * Takes a free page in segment and builds a BtreeIndex record in slot 0 of it. Only the type
     * bits, the flags, Keytype and Valuesize are written here. The other present fields keep
     * whatever bytes initializeOwnerPage left in their one-byte reservations.
     */
    public static BtreeIndex createBtreeIndex(final SegmentBase segment, final boolean temporary, final int Type, final int Keytype, final int Valuesize) {
        // The session supplies the free page taken below. The segment is passed along to say where
        // that page comes from.
        final Session session = segment.getSession();
        // header_len counts the bytes the new record needs: two flag bytes, the exact encoded
        // lengths of Keytype and Valuesize, and one byte for every other present field. For
        // example, if Keytype and Valuesize each pack into one byte, keytype sits at offset 2,
        // valuesize at 4, and header_len ends at 12.
        int header_len = 2;
        // If Keytype packs into 2 bytes and Valuesize into 1, valuetype moves to offset 4 and
        // valuesize to 5. Every later offset shifts by one, so header_len ends at 13 instead of
        // 12.
        int offsetKeytype = header_len;
        header_len += StoredObject.packedIntLen(Keytype);
        int offsetValuetype = header_len;
        // Valuetype is not a parameter, so only one byte is reserved for it. A later value grows
        // the field through the valuetype setter, which measures this byte as its old length.
        header_len += 1;
        int offsetValuesize = header_len;
        header_len += StoredObject.packedIntLen(Valuesize);
        int offsetDepth = header_len;
        header_len += 1;
        // Rootpage is a packed long but also gets a single reserved byte. The rootpage setter
        // measures that byte with the long encoding when it first writes a real value.
        int offsetRootpage = header_len;
        header_len += 1;
        // The three counts each get a byte because flag byte 1 is later given a value that leaves
        // 0x20, 0x10 and 8 clear, which marks all three as present.
        int offsetNumberOfKeys = header_len;
        header_len += 1;
        int offsetNumberOfNodes = header_len;
        header_len += 1;
        int offsetNumberOfIndexedNodes = header_len;
        header_len += 1;
        int offsetGeneration = header_len;
        header_len += 1;
        // keyTypeListHead starts out null, so it gets no byte and its offset equals that of
        // containingIndex, which does get one byte.
        int offsetKeyTypeListHead = header_len;
        int offsetContainingIndex = header_len;
        header_len += 1;
        // permissionsInternal also starts out null, so nothing is added for it and header_len is
        // complete here.
        int offsetPermissionsInternal = header_len;
        // Temporary indexes take page type 1 and the others 3; deserializeFields always uses 3.
        final int pagetype = temporary ? 1 : 3;
        final Page page = session.getFreePage(segment, pagetype);
        final int slot = 0;
        // initializeOwnerPage is given header_len as the record size, and the array it returns is
        // read next to find where slot 0's record starts.
        final byte[] data = initializeOwnerPage(page, header_len, 8);
        // getOffset gives the position of slot 0's entry in the page. The record start is the
        // unsigned short stored at that position.
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // flagbyte indexes the flag bytes relative to start: it is 0 while the type bits are
        // written and 1 afterwards.
        int flagbyte = 0;
        // Byte 0 is cleared first, so the OR below leaves exactly the type bits in it, whatever
        // the page held before.
        data[start] = 0;
        // Masking to seven bits keeps byte 0 non-negative, so a new record is never read as a
        // forwarding marker (-128 or -127).
        data[start + flagbyte] |= (Type & 0x7f) << 0;
        flagbyte += 1;
        // Flag byte 1 starts as 7, which leaves 0x20, 0x10 and 8 clear. numberOfKeys,
        // numberOfNodes and numberOfIndexedNodes therefore start out present, in their one-byte
        // reservations.
        data[start + flagbyte] = 7;

        // Both values are written at their exact packed length, which header_len already reserved,
        // so no resizing is needed.
        StoredObject.packInt(data, start + offsetKeytype, Keytype);
        StoredObject.packInt(data, start + offsetValuesize, Valuesize);
        // Setting 0x40 and 0x80 marks both references as null, which matches header_len reserving
        // no bytes for either of them.
        data[start + flagbyte] |= 0x40; /*reset keyTypeListHead*/
        data[start + flagbyte] |= 0x80; /*reset permissionsInternal*/
        // The returned view reads back the bytes just written. The remaining fields can then be
        // set through the setters, which resize each one-byte reservation as needed.
        return new BtreeIndex(page, slot);
    }

    /**
     * Reads keytype, the first packed int after the two flag bytes. Like every private getter, it
     * checks for interruption but not for read authority; the wrapper methods decide that.
     */
    private int getKeytypePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        // Only read access is taken, because this method decodes bytes and never changes them. The
        // setters call getDataReadWrite instead.
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // start is the first byte of the record, and every field offset below is measured from it.
        int start = Page.readUnsignedShort(data, offset);
        // The slot entry keeps the record start at offset and the record end two bytes before it.
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end not beyond start means the slot holds no record, and error 104 is raised naming
        // the class, page and slot.
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A first byte of -128 or -127 marks a forwarded record. With -128 the target is stored as
        // a relative packed long right after the marker; with -127 it comes from
        // getForwardedOid(). All further reads then use the target page and slot.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            // The combined page-and-slot id is split into the target page and its slot. The slot
            // entry is then read from the target page's bytes rather than the original ones.
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // With assertions on, the target slot must be below the unsigned short held at byte 27
            // of the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            // The target's first byte is not tested for a marker again, so the target is expected
            // to hold the record itself.
            assert end > start;
        }
        // Fields begin after flag bytes 0 and 1.
        int fs = start;
        fs += 2;
        // With assertions on, the field must begin inside the record. An offset walk that reaches
        // end means the flags or lengths disagree with the stored bytes.
        assert fs < end;
        // unpackInt decodes the packed int at whatever length it was stored with, so keytype still
        // reads correctly after any earlier resize.
        return StoredObject.unpackInt(data, fs);
    }

    /**
     * Checks read authority before reading. The Unprotected variant skips the check.
     */
    @Override
    int getKeytype() {
        checkReadAuthority();
        return getKeytypePrivate();
    }

    private int getKeytypeUnprotected() {
        return getKeytypePrivate();
    }

    /**
     * Rewrites keytype in place and resizes the record when the new packed length differs from the
     * old. Setters take write access and do not call checkInterrupt.
     */
    private void setKeytypePrivate(int value) {
        Page slotpage = getPage();
        // Write access is taken on whichever page holds the bytes, which is the forwarding target
        // when the record is forwarded.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // This is the same slot-entry lookup as in the getter, but on writable bytes, because this
        // method may shrink, enlarge or overwrite the record.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A forwarded record is rewritten at its target. The marker bytes at the original slot are
        // not touched by this method.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // fo will hold the field's offset and oldlen its current encoded length. Keytype is always
        // present, so both are set on every call.
        int oldlen = 0, fo = 0;
        int fs = start;
        fs += 2;
        // Keytype is the first field, so its offset is fixed at start + 2 and needs no walk.
        fo = fs;
        assert fo < end;
        // oldlen is the encoded length now at fo and len the length the new value needs. The
        // record is shrunk or enlarged by the difference at fo before packing, so later fields
        // keep their bytes behind this one.
        oldlen = StoredObject.packedIntLen(data, fo);
        // Example: if the stored keytype takes 1 byte and the new value needs 3, len is 3 and
        // oldlen is 1, so enlarge is asked for 2 more bytes at fo.
        int len = StoredObject.packedIntLen(value);
        // When len equals oldlen, or enlarge returns false, the current data, slot and fo are kept
        // and the value is packed straight into them.
        if (len < oldlen) {
            // Removing the surplus bytes at fo leaves exactly len bytes for the new value.
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            /* recalc fo */
            int relative = fo - start;
            // When enlarge returns true, the old data, slot and start are not reused. The record
            // is located again, forwarding included, and fo is rebuilt from its distance to start,
            // so the value lands in the current bytes.
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // Example: keytype always sits 2 bytes after start. If the enlarged record now starts
            // at 500, fo becomes 502.
            fo = start + relative;
        }
        // In every path fo now points into the current buffer with room for exactly len bytes.
        StoredObject.packInt(data, fo, value);
    }

    /**
     * Checks write authority before writing. The Unprotected variant skips the check.
     */
    private void setKeytype(int value) {
        checkWriteAuthority();
        setKeytypePrivate(value);
    }

    /**
     * Skips the write-authority check. deserializeFields uses it while rebuilding a record it has
     * just created.
     */
    private void setKeytypeUnprotected(int value) {
        setKeytypePrivate(value);
    }

    /**
     * Reads valuetype, the packed int right after keytype.
     */
    private int getValuetypePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        fs += 2;
        // Keytype is skipped by its encoded length, so a resized keytype never shifts this read
        // out of place.
        fs += StoredObject.packedIntLen(data, fs);
        assert fs < end;
        // Example: a 2-byte keytype puts valuetype at start + 4, and a 1-byte keytype puts it at
        // start + 3.
        return StoredObject.unpackInt(data, fs);
    }

    /**
     * Checks read authority and then reads. It is private, so only code in this class reaches
     * valuetype through this checked path.
     */
    private int getValuetype() {
        checkReadAuthority();
        return getValuetypePrivate();
    }

    private int getValuetypeUnprotected() {
        return getValuetypePrivate();
    }

    /**
     * Rewrites valuetype in place and resizes the record when its packed length changes.
     */
    private void setValuetypePrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        int fs = start;
        fs += 2;
        // Keytype is skipped by its measured length, so valuetype is found even after keytype has
        // been resized.
        fs += StoredObject.packedIntLen(data, fs);
        fo = fs;
        assert fo < end;
        // oldlen is measured from the stored bytes rather than assumed. This handles both a
        // one-byte reservation from a new record and a field that has already grown.
        oldlen = StoredObject.packedIntLen(data, fo);
        int len = StoredObject.packedIntLen(value);
        if (len < oldlen) {
            // Example: the stored valuetype takes 2 bytes and the new value needs 1, so
            // shrinkObject removes 1 byte at fo and leaves room for exactly 1.
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            /* recalc fo */
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // fo is rebuilt from its distance to start, which is 2 plus keytype's length. A move
            // of the record does not change that distance.
            fo = start + relative;
        }
        // The value is packed only after any resize, so exactly len bytes are written and the next
        // field's bytes are not overwritten.
        StoredObject.packInt(data, fo, value);
    }

    private void setValuetype(int value) {
        checkWriteAuthority();
        setValuetypePrivate(value);
    }

    /**
     * deserializeFields uses this in layout order, after keytype has already been written at its
     * final length.
     */
    private void setValuetypeUnprotected(int value) {
        setValuetypePrivate(value);
    }

    /**
     * Reads valuesize, the third packed int.
     */
    private int getValuesizePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        fs += 2;
        // Keytype and valuetype are skipped by their encoded lengths.
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        assert fs < end;
        // Example: with keytype and valuetype each taking 1 byte, valuesize is read at start + 4,
        // which is where createBtreeIndex packs it.
        return StoredObject.unpackInt(data, fs);
    }

    /**
     * Checks read authority before reading. Other code in the package reaches valuesize through
     * this method.
     */
    int getValuesize() {
        checkReadAuthority();
        return getValuesizePrivate();
    }

    private int getValuesizeUnprotected() {
        return getValuesizePrivate();
    }

    /**
     * Rewrites valuesize in place and resizes the record when its packed length changes.
     */
    private void setValuesizePrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        int fs = start;
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        // The two earlier packed ints are each skipped by their measured length.
        fs += StoredObject.packedIntLen(data, fs);
        fo = fs;
        assert fo < end;
        // A record built by createBtreeIndex already holds valuesize at its exact length, so
        // writing a value of the same packed length needs no resize.
        oldlen = StoredObject.packedIntLen(data, fo);
        int len = StoredObject.packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            /* recalc fo */
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // The offset of valuesize from start (two flag bytes plus keytype and valuetype) stays
            // the same after the move.
            fo = start + relative;
        }
        StoredObject.packInt(data, fo, value);
    }

    private void setValuesize(int value) {
        checkWriteAuthority();
        setValuesizePrivate(value);
    }

    /**
     * deserializeFields calls this after keytype and valuetype are set, so the walk above finds
     * their final lengths.
     */
    private void setValuesizeUnprotected(int value) {
        setValuesizePrivate(value);
    }

    /**
     * Reads depth, the fourth packed int.
     */
    private int getDepthPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        // Three packed ints come before depth, and each is skipped by its own measured length.
        fs += StoredObject.packedIntLen(data, fs);
        assert fs < end;
        return StoredObject.unpackInt(data, fs);
    }

    /**
     * Overrides the base accessor and adds the read-authority check.
     */
    @Override
    int getDepth() {
        checkReadAuthority();
        return getDepthPrivate();
    }

    private int getDepthUnprotected() {
        return getDepthPrivate();
    }

    /**
     * Rewrites depth in place and resizes the record when its packed length changes.
     */
    private void setDepthPrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        int fs = start;
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fo = fs;
        assert fo < end;
        // Example: depth stored in one byte and set to a value that packs into 2 gives len 2
        // against oldlen 1, so the record grows by 1 byte at fo.
        oldlen = StoredObject.packedIntLen(data, fo);
        int len = StoredObject.packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            /* recalc fo */
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        StoredObject.packInt(data, fo, value);
    }

    /**
     * Overrides the base setter and checks write authority before the resizing write in
     * setDepthPrivate runs.
     */
    @Override
    void setDepth(int value) {
        checkWriteAuthority();
        setDepthPrivate(value);
    }

    /**
     * deserializeFields calls this fourth, once the three ints before depth hold their final
     * lengths.
     */
    private void setDepthUnprotected(int value) {
        setDepthPrivate(value);
    }

    /**
     * Reads rootpage, the first packed long. Later accessors must skip it with packedLongLen, not
     * packedIntLen.
     */
    private long getRootpagePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        // Depth is the last packed int before rootpage.
        fs += StoredObject.packedIntLen(data, fs);
        assert fs < end;
        // Rootpage is decoded as a long, which matches the packedLongLen step that later accessors
        // use to pass over it.
        return StoredObject.unpackLong(data, fs);
    }

    /**
     * Overrides the base accessor with a read-authority check.
     */
    @Override
    long getRootpage() {
        checkReadAuthority();
        return getRootpagePrivate();
    }

    private long getRootpageUnprotected() {
        return getRootpagePrivate();
    }

    /**
     * Rewrites rootpage in place; lengths here are measured with the packed long encoding.
     */
    private void setRootpagePrivate(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        int fs = start;
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fo = fs;
        assert fo < end;
        // Both old and new lengths use the long encoding, matching how rootpage is stored.
        oldlen = StoredObject.packedLongLen(data, fo);
        int len = StoredObject.packedLongLen(value);
        // Example: with the one-byte reservation left by createBtreeIndex and a rootpage value
        // that packs into 4 bytes, enlarge inserts 3 bytes at fo.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            /* recalc fo */
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        // packLong writes exactly len bytes, which is the room prepared above.
        StoredObject.packLong(data, fo, value);
    }

    @Override
    void setRootpage(long value) {
        checkWriteAuthority();
        setRootpagePrivate(value);
    }

    /**
     * deserializeFields uses this for the fifth field, which is the last one always present before
     * the optional counts.
     */
    private void setRootpageUnprotected(long value) {
        setRootpagePrivate(value);
    }

    /**
     * Reads numberOfKeys, the first of the three optional counts. When flag 0x20 is clear it sits
     * right after rootpage.
     */
    private long getNumberOfKeysPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        // Flag 0x20 means the field has no bytes, and -1 is returned instead. A stored -1 and an
        // absent count therefore look the same to callers.
        if ((data[fs + 1] & 0x20) != 0)
            return -1;
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        // Rootpage is skipped with the long length because it is stored as a packed long.
        fs += StoredObject.packedLongLen(data, fs);
        assert fs < end;
        return StoredObject.unpackLong(data, fs);
    }

    /**
     * Overrides the base accessor. The -1 returned for an absent count passes through unchanged.
     */
    @Override
    long getNumberOfKeys() {
        checkReadAuthority();
        return getNumberOfKeysPrivate();
    }

    private long getNumberOfKeysUnprotected() {
        return getNumberOfKeysPrivate();
    }

    /**
     * Stores numberOfKeys, where -1 means absent. -1 sets flag 0x20 and removes the field's bytes;
     * any other value clears the flag and inserts or resizes the field.
     */
    private void setNumberOfKeysPrivate(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        // For an absent field, clearing 0x20 leaves fo and oldlen at 0, meaning there are no bytes
        // to reuse. If the value is -1 the flag is set again below and the record ends unchanged.
        if ((data[start + 1] & 0x20) != 0)
            data[start + 1] &= ~0x20;
        else {
            int fs = start;
            fs += 2;
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            // oldlen is the count's current packed long length. The -1 branch removes all of it,
            // and the other branch compares it with the new length.
            oldlen = StoredObject.packedLongLen(data, fo);
        }
        // On a present field, -1 removes all oldlen bytes at fo. On an absent field oldlen is 0
        // and nothing is removed.
        if (value == -1) {
            // Flag byte 1 lies before fo, so setting the flag before the shrink does not disturb
            // the bytes being removed.
            data[start + 1] |= 0x20;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        } else {
            // An fo of 0 means the offset is not yet computed; a real field offset is at least
            // start + 2.
            if (fo == 0) {
                int fs = start;
                fs += 2;
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedLongLen(data, fs);
                // This walk never reads 0x20, because numberOfKeys is the first optional field.
                // Clearing that flag just before therefore does not change fo.
                fo = fs;
            }
            // Example: an absent count set to 5 gives oldlen 0 and len = packedLongLen(5), so
            // enlarge inserts that many bytes at fo before the value is packed.
            int len = StoredObject.packedLongLen(value);
            // Coming from an absent field, oldlen is 0, so any value takes the enlarge path and
            // inserts len bytes at fo.
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
                /* recalc fo */
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
            // The value is written as a packed long. getNumberOfKeysPrivate reads it back now that
            // flag 0x20 is clear.
            StoredObject.packLong(data, fo, value);
        }
    }

    @Override
    void setNumberOfKeys(long value) {
        checkWriteAuthority();
        setNumberOfKeysPrivate(value);
    }

    /**
     * deserializeFields calls this only when the stream's flags leave numberOfKeys present, so the
     * reserved byte is measured as oldlen.
     */
    private void setNumberOfKeysUnprotected(long value) {
        setNumberOfKeysPrivate(value);
    }

    /**
     * Reads numberOfNodes, or returns -1 when flag 0x10 marks it absent.
     */
    private long getNumberOfNodesPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        // Flag 0x10 is tested before any walk, so an absent count returns without computing an
        // offset.
        if ((data[fs + 1] & 0x10) != 0)
            return -1;
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedLongLen(data, fs);
        // numberOfKeys lies between rootpage and this field only when flag 0x20 is clear.
        if ((data[start + 1] & 0x20) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        assert fs < end;
        // Example: with 0x20 set, numberOfNodes follows rootpage directly. With 0x20 clear, one
        // packed long lies between them.
        return StoredObject.unpackLong(data, fs);
    }

    /**
     * Overrides the base accessor. A return of -1 means the field is absent.
     */
    @Override
    long getNumberOfNodes() {
        checkReadAuthority();
        return getNumberOfNodesPrivate();
    }

    private long getNumberOfNodesUnprotected() {
        return getNumberOfNodesPrivate();
    }

    /**
     * Same scheme as numberOfKeys, with flag 0x10: -1 removes the field and any other value
     * inserts or resizes it.
     */
    private void setNumberOfNodesPrivate(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        // Flag 0x10 set means numberOfNodes has no bytes. Clearing it here starts an insert of the
        // field, unless value is -1.
        if ((data[start + 1] & 0x10) != 0)
            data[start + 1] &= ~0x10;
        else {
            int fs = start;
            fs += 2;
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedLongLen(data, fs);
            // The walk must honour 0x20 because numberOfKeys may have no bytes.
            if ((data[start + 1] & 0x20) == 0)
                fs += StoredObject.packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = StoredObject.packedLongLen(data, fo);
        }
        if (value == -1) {
            // Once 0x10 is set, readers no longer step over this field's bytes, so the bytes at fo
            // must be removed in the same call.
            data[start + 1] |= 0x10;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 2;
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedLongLen(data, fs);
                // This recomputation for an absent count must also check 0x20, since a present
                // numberOfKeys comes before it.
                if ((data[start + 1] & 0x20) == 0)
                    fs += StoredObject.packedLongLen(data, fs);
                fo = fs;
            }
            // len is the packed long length of the new count. For an inserted field oldlen is 0,
            // so any value grows the record.
            int len = StoredObject.packedLongLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
                /* recalc fo */
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
            StoredObject.packLong(data, fo, value);
        }
    }

    @Override
    void setNumberOfNodes(long value) {
        checkWriteAuthority();
        setNumberOfNodesPrivate(value);
    }

    /**
     * deserializeFields calls this only when flag 0x10 is clear in the stream.
     */
    private void setNumberOfNodesUnprotected(long value) {
        setNumberOfNodesPrivate(value);
    }

    /**
     * Reads numberOfIndexedNodes, or returns -1 when flag 8 marks it absent.
     */
    private long getNumberOfIndexedNodesPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        // The flag is read from the resolved record's bytes, so after forwarding it is the target
        // record's flags that decide.
        if ((data[fs + 1] & 8) != 0)
            return -1;
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedLongLen(data, fs);
        // Each optional count before this one is skipped only when its flag is clear.
        if ((data[start + 1] & 0x20) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        assert fs < end;
        // Example: with 0x20 clear and 0x10 set, one packed long (numberOfKeys) is skipped after
        // rootpage before this read.
        return StoredObject.unpackLong(data, fs);
    }

    /**
     * Public override with a read-authority check.
     */
    @Override
    public long getNumberOfIndexedNodes() {
        checkReadAuthority();
        return getNumberOfIndexedNodesPrivate();
    }

    private long getNumberOfIndexedNodesUnprotected() {
        return getNumberOfIndexedNodesPrivate();
    }

    /**
     * Same scheme as numberOfKeys, with flag 8 marking the field absent.
     */
    private void setNumberOfIndexedNodesPrivate(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        // Clearing flag 8 turns an absent count into one that is about to be inserted, unless
        // value is -1.
        if ((data[start + 1] & 8) != 0)
            data[start + 1] &= ~8;
        else {
            int fs = start;
            fs += 2;
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedLongLen(data, fs);
            if ((data[start + 1] & 0x20) == 0)
                fs += StoredObject.packedLongLen(data, fs);
            if ((data[start + 1] & 0x10) == 0)
                fs += StoredObject.packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            // oldlen is measured at fo, which lies past any present numberOfKeys and
            // numberOfNodes.
            oldlen = StoredObject.packedLongLen(data, fo);
        }
        if (value == -1) {
            // Setting flag 8 and removing the field's bytes together keep the flags and the layout
            // in agreement for every later walk.
            data[start + 1] |= 8;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 2;
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedLongLen(data, fs);
                if ((data[start + 1] & 0x20) == 0)
                    fs += StoredObject.packedLongLen(data, fs);
                if ((data[start + 1] & 0x10) == 0)
                    fs += StoredObject.packedLongLen(data, fs);
                fo = fs;
            }
            int len = StoredObject.packedLongLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
                /* recalc fo */
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
            // Stored as a packed long at the offset found after both earlier counts.
            StoredObject.packLong(data, fo, value);
        }
    }

    @Override
    void setNumberOfIndexedNodes(long value) {
        checkWriteAuthority();
        setNumberOfIndexedNodesPrivate(value);
    }

    /**
     * deserializeFields calls this last among the counts, after numberOfKeys and numberOfNodes are
     * settled as present or absent.
     */
    private void setNumberOfIndexedNodesUnprotected(long value) {
        setNumberOfIndexedNodesPrivate(value);
    }

    /**
     * Reads generation, the packed int that follows the three optional counts.
     */
    private int getGenerationPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedLongLen(data, fs);
        // Each optional count adds its packed long length only when its flag is clear.
        if ((data[start + 1] & 0x20) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        assert fs < end;
        // Example: with 0x20, 0x10 and 8 all set, generation follows rootpage directly. With all
        // three clear, three packed longs lie between them.
        return StoredObject.unpackInt(data, fs);
    }

    /**
     * Overrides the base accessor with a read-authority check.
     */
    @Override
    int getGeneration() {
        checkReadAuthority();
        return getGenerationPrivate();
    }

    private int getGenerationUnprotected() {
        return getGenerationPrivate();
    }

    /**
     * Rewrites generation in place. Its offset depends on flags 0x20, 0x10 and 8, so those must be
     * correct before this runs.
     */
    private void setGenerationPrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        int fs = start;
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x20) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        fo = fs;
        assert fo < end;
        // Generation is a packed int, so both the old and the new length use the int encoding.
        oldlen = StoredObject.packedIntLen(data, fo);
        int len = StoredObject.packedIntLen(value);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            /* recalc fo */
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        StoredObject.packInt(data, fo, value);
    }

    /**
     * Checks write authority, then runs the resizing write in setGenerationPrivate.
     */
    void setGeneration(int value) {
        checkWriteAuthority();
        setGenerationPrivate(value);
    }

    /**
     * deserializeFields calls this after all counts, so the flags this walk reads already match
     * the rebuilt record.
     */
    private void setGenerationUnprotected(int value) {
        setGenerationPrivate(value);
    }

    /**
     * Reads the keyTypeListHead reference, or returns null when flag 0x40 is set.
     */
    private BtreeKeyTypeListNode getKeyTypeListHeadPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        // The flag is read at start + 1 before fs moves, so an absent head returns without an
        // offset walk.
        if ((data[fs + 1] & 0x40) != 0)
            return null;
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x20) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        // Skips generation.
        fs += StoredObject.packedIntLen(data, fs);
        assert fs < end;
        // d is the stored, encoded difference, not an id. getRelDiff decodes it below.
        long d = StoredObject.unpackLong(data, fs);
        // References are stored as a packed difference to this record's page-and-slot. getRelDiff
        // recovers the signed difference, and adding this record's id gives the target.
        long id = getPageAndSlot() + getRelDiff(d);
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The result is a view bound to the target page and slot. The target's bytes are not read
        // here.
        return BtreeKeyTypeListNode.newBtreeKeyTypeListNode(idpage, idslot);
    }

    /**
     * Overrides the base accessor with a read-authority check.
     */
    @Override
    BtreeKeyTypeListNode getKeyTypeListHead() {
        checkReadAuthority();
        return getKeyTypeListHeadPrivate();
    }

    private BtreeKeyTypeListNode getKeyTypeListHeadUnprotected() {
        return getKeyTypeListHeadPrivate();
    }

    /**
     * Stores keyTypeListHead. null sets 0x40 and drops any stored bytes; a node clears the flag
     * and stores its relative difference.
     */
    private void setKeyTypeListHeadPrivate(BtreeKeyTypeListNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        // Flag 0x40 set means the reference has no bytes. Clearing it leaves fo and oldlen at 0
        // for the insert path.
        if ((data[start + 1] & 0x40) != 0)
            data[start + 1] &= ~0x40;
        else {
            int fs = start;
            fs += 2;
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedLongLen(data, fs);
            if ((data[start + 1] & 0x20) == 0)
                fs += StoredObject.packedLongLen(data, fs);
            if ((data[start + 1] & 0x10) == 0)
                fs += StoredObject.packedLongLen(data, fs);
            if ((data[start + 1] & 8) == 0)
                fs += StoredObject.packedLongLen(data, fs);
            // Generation comes before keyTypeListHead and is skipped by its int length.
            fs += StoredObject.packedIntLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = StoredObject.packedLongLen(data, fo);
        }
        if (value == null) {
            // Null sets the flag again and removes whatever bytes the reference held. After an
            // absent-to-null call the record is unchanged.
            data[start + 1] |= 0x40;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        } else {
            // The stored form is getAbsDiff of the difference to this record's id. The assert
            // rules out a reference to this record itself.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            // getAbsDiff turns the signed difference into the stored form, and getRelDiff reverses
            // it on read.
            long d = getAbsDiff(diff);
            if (fo == 0) {
                int fs = start;
                fs += 2;
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedLongLen(data, fs);
                if ((data[start + 1] & 0x20) == 0)
                    fs += StoredObject.packedLongLen(data, fs);
                if ((data[start + 1] & 0x10) == 0)
                    fs += StoredObject.packedLongLen(data, fs);
                if ((data[start + 1] & 8) == 0)
                    fs += StoredObject.packedLongLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fo = fs;
            }
            // len is measured on d, the encoded form that is actually written, not on the target's
            // id.
            int len = StoredObject.packedLongLen(d);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
                /* recalc fo */
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
            StoredObject.packLong(data, fo, d);
        }
    }

    /**
     * Overrides the base setter with a write-authority check.
     */
    @Override
    void setKeyTypeListHead(BtreeKeyTypeListNode value) {
        checkWriteAuthority();
        setKeyTypeListHeadPrivate(value);
    }

    /**
     * The deserializer continuation calls this once the node object has been read, so the node's
     * page and slot are known.
     */
    private void setKeyTypeListHeadUnprotected(BtreeKeyTypeListNode value) {
        setKeyTypeListHeadPrivate(value);
    }

    /**
     * Reads containingIndex. This field has no flag, so it always has bytes.
     */
    private MinetraIndexBase getContainingIndexPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x20) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        // keyTypeListHead is skipped only when present.
        if ((data[start + 1] & 0x40) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        assert fs < end;
        long d = StoredObject.unpackLong(data, fs);
        // A stored 0 means null, which is why a non-zero difference is required when storing.
        if (d == 0)
            return null;
        // A non-zero d is turned into the target's page-and-slot by adding getRelDiff(d) to this
        // record's own id.
        long id = getPageAndSlot() + getRelDiff(d);
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // A view over the target is built. The target's bytes are not read here.
        return MinetraIndexBase.newMinetraIndexBase(idpage, idslot);
    }

    /**
     * Public override with a read-authority check.
     */
    @Override
    public MinetraIndexBase getContainingIndex() {
        checkReadAuthority();
        return getContainingIndexPrivate();
    }

    private MinetraIndexBase getContainingIndexUnprotected() {
        return getContainingIndexPrivate();
    }

    /**
     * Stores containingIndex. Because the field is always present, null is written as 0 rather
     * than by removing bytes.
     */
    private void setContainingIndexPrivate(MinetraIndexBase value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        int fs = start;
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x20) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        if ((data[start + 1] & 0x40) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        fo = fs;
        assert fo < end;
        // The field always has bytes, so oldlen is always measured and there is no flag to set or
        // clear.
        oldlen = StoredObject.packedLongLen(data, fo);
        long d;
        // 0 is reserved for null.
        if (value == null)
            d = 0;
        else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        // Example: replacing a stored reference with null writes d = 0. If the old difference took
        // more bytes than 0 does, the surplus is removed at fo.
        int len = StoredObject.packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            /* recalc fo */
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        StoredObject.packLong(data, fo, d);
    }

    /**
     * Checks write authority before replacing the reference.
     */
    void setContainingIndex(MinetraIndexBase value) {
        checkWriteAuthority();
        setContainingIndexPrivate(value);
    }

    /**
     * The deserializer continuation calls this only with a non-null value.
     */
    private void setContainingIndexUnprotected(MinetraIndexBase value) {
        setContainingIndexPrivate(value);
    }

    /**
     * Reads permissionsInternal, or returns null when flag 0x80 is set.
     */
    private ShortMapEntry getPermissionsInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        // This test runs on the resolved record's flag byte before any offset walk, so an absent
        // entry returns early.
        if ((data[fs + 1] & 0x80) != 0)
            return null;
        fs += 2;
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x20) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        fs += StoredObject.packedIntLen(data, fs);
        if ((data[start + 1] & 0x40) == 0)
            fs += StoredObject.packedLongLen(data, fs);
        // Skips containingIndex, which always has bytes.
        fs += StoredObject.packedLongLen(data, fs);
        assert fs < end;
        long d = StoredObject.unpackLong(data, fs);
        // The id is decoded relative to this record's page-and-slot, as for the other references.
        long id = getPageAndSlot() + getRelDiff(d);
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // ShortMapEntry.of builds the entry for the target page and slot.
        return ShortMapEntry.of(idpage, idslot);
    }

    /**
     * Private wrapper with a read-authority check.
     */
    private ShortMapEntry getPermissionsInternal() {
        checkReadAuthority();
        return getPermissionsInternalPrivate();
    }

    /**
     * Overrides the base-class hook without an authority check.
     */
    @Override
    protected ShortMapEntry getPermissionsInternalUnprotected() {
        return getPermissionsInternalPrivate();
    }

    /**
     * Stores permissionsInternal. null sets 0x80 and drops the bytes; an entry clears the flag and
     * stores its relative difference.
     */
    private void setPermissionsInternalPrivate(ShortMapEntry value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0, fo = 0;
        // Clearing 0x80 for an absent field leaves fo at 0, so the insert path recomputes the
        // offset past containingIndex.
        if ((data[start + 1] & 0x80) != 0)
            data[start + 1] &= ~0x80;
        else {
            int fs = start;
            fs += 2;
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            fs += StoredObject.packedLongLen(data, fs);
            if ((data[start + 1] & 0x20) == 0)
                fs += StoredObject.packedLongLen(data, fs);
            if ((data[start + 1] & 0x10) == 0)
                fs += StoredObject.packedLongLen(data, fs);
            if ((data[start + 1] & 8) == 0)
                fs += StoredObject.packedLongLen(data, fs);
            fs += StoredObject.packedIntLen(data, fs);
            if ((data[start + 1] & 0x40) == 0)
                fs += StoredObject.packedLongLen(data, fs);
            // containingIndex is always present and is skipped by its long length.
            fs += StoredObject.packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = StoredObject.packedLongLen(data, fo);
        }
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            // Stored like keyTypeListHead, as the encoded difference from this record's id.
            long d = getAbsDiff(diff);
            if (fo == 0) {
                int fs = start;
                fs += 2;
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                fs += StoredObject.packedLongLen(data, fs);
                if ((data[start + 1] & 0x20) == 0)
                    fs += StoredObject.packedLongLen(data, fs);
                if ((data[start + 1] & 0x10) == 0)
                    fs += StoredObject.packedLongLen(data, fs);
                if ((data[start + 1] & 8) == 0)
                    fs += StoredObject.packedLongLen(data, fs);
                fs += StoredObject.packedIntLen(data, fs);
                if ((data[start + 1] & 0x40) == 0)
                    fs += StoredObject.packedLongLen(data, fs);
                fs += StoredObject.packedLongLen(data, fs);
                fo = fs;
            }
            int len = StoredObject.packedLongLen(d);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
                /* recalc fo */
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
            StoredObject.packLong(data, fo, d);
        }
    }

    /**
     * Private wrapper with a write-authority check.
     */
    private void setPermissionsInternal(ShortMapEntry value) {
        checkWriteAuthority();
        setPermissionsInternalPrivate(value);
    }

    /**
     * Overrides the base-class hook without an authority check.
     */
    @Override
    protected void setPermissionsInternalUnprotected(ShortMapEntry value) {
        setPermissionsInternalPrivate(value);
    }

    /**
     * Gives session its own BtreeIndex over the same page number and slot. The page is flushed
     * first if writable, before the other session fetches it by number.
     */
    @Override
    public BtreeIndex cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        // The clone's page is fetched by id from the target session, so the clone reads that
        // session's copy of the page.
        Page clonePage = session.getPage(origPage.getPageId());
        // The slot number is reused unchanged, so the clone addresses the same record position.
        return new BtreeIndex(clonePage, getSlot());
    }

    /**
     * Writes the segment id, both flag bytes, then each scalar field's packed bytes as stored,
     * skipping optional counts whose flag is set. References follow through the continuation stack
     * in the order keyTypeListHead, containingIndex, permissionsInternal, and serializePostProcess
     * and serializeOwnerFields come last. deserializeFields reads in this same order.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        // The segment id comes first. deserializeFields reads it to choose the segment for the new
        // page.
        serializer.writeString(getSegmentRef().getId());
        Page slotpage = getPage();
        // Only read access is needed, because the record is not changed while it is serialized.
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // Forwarding is followed so that the record's real bytes, not the marker, go into the
        // stream.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start + 1)) : getForwardedOid();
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
        // The flag bytes are copied unchanged so the reader knows which optional fields follow.
        int b = data[fs];
        serializer.writeByte((byte) b);
        fs++;
        b = data[fs];
        serializer.writeByte((byte) b);
        fs++;
        assert fs < end;
        // Each packed field is copied as raw bytes of its measured length, starting with keytype.
        int len = StoredObject.packedIntLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        assert fs < end;
        len = StoredObject.packedIntLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        assert fs < end;
        len = StoredObject.packedIntLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        assert fs < end;
        len = StoredObject.packedIntLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        assert fs < end;
        // Rootpage is measured as a long. It is the last field that is always present before the
        // counts.
        len = StoredObject.packedLongLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        // An optional count is written only when its flag is clear, so the stream holds exactly
        // the fields the copied flags announce.
        if ((data[start + 1] & 0x20) == 0) {
            assert fs < end;
            len = StoredObject.packedLongLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
        }
        if ((data[start + 1] & 0x10) == 0) {
            assert fs < end;
            len = StoredObject.packedLongLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
        }
        if ((data[start + 1] & 8) == 0) {
            assert fs < end;
            len = StoredObject.packedLongLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
        }
        assert fs < end;
        // Generation is the last scalar copied. The references follow through continuations.
        len = StoredObject.packedIntLen(data, fs);
        serializer.writeRawBytes(data, fs, len);
        fs += len;
        // The node object is pushed on top of the continuation that resumes at fs, so it is
        // handled before containingIndex is reached.
        if ((data[start + 1] & 0x40) == 0) {
            // d is read only to find the node. Its raw bytes are not copied, because the node
            // object is serialized in its place.
            long d = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(d);
            long id = getPageAndSlot() + getRelDiff(d);
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            BtreeKeyTypeListNode value2 = BtreeKeyTypeListNode.newBtreeKeyTypeListNode(idpage, idslot);
            // The continuation keeps slotpage, start, end and fs as offsets. The record must not
            // be resized before the continuation runs.
            stack = new SerializerContinuationKeyTypeListHead(slotpage, start, end, fs, stack);
            stack = new ObjectSerializeStep(value2, stack);
        } else {
            // With no keyTypeListHead, fs already points at containingIndex.
            stack = new SerializerContinuationKeyTypeListHead(slotpage, start, end, fs, stack);
        }
        // The caller runs the frames on the returned stack. This method itself writes only the
        // segment id, the flags and the scalar fields.
        return stack;
    }

    /**
     * Resumes after keyTypeListHead. It reads containingIndex at fs and pushes that object above
     * the continuation for permissionsInternal.
     */
    private class SerializerContinuationKeyTypeListHead extends FieldSerializerContinuation {
        /**
         * The base class keeps slotpage, start, end and fs for serializeStep to use.
         */
        SerializerContinuationKeyTypeListHead(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // The bytes are fetched again from slotpage because this frame can run after the node
            // object has been serialized.
            byte[] data = slotpage.getDataReadOnly();
            long d = StoredObject.unpackLong(data, fs);
            // fs is moved past containingIndex and handed to the next continuation, which starts
            // at permissionsInternal.
            fs += StoredObject.packedLongLen(d);
            MinetraIndexBase value;
            // 0 encodes null. The null value is still pushed, matching the reader, which always
            // reads a type byte for containingIndex.
            if (d == 0)
                value = null;
            else {
                // The difference is decoded against the outer record's page-and-slot, as in
                // getContainingIndexPrivate.
                long id = BtreeIndexStore.this.getPageAndSlot() + BtreeIndexStore.getRelDiff(d);
                Page idpage = BtreeIndexStore.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                value = MinetraIndexBase.newMinetraIndexBase(idpage, idslot);
            }
            // The next continuation goes under the object step, so the containingIndex object is
            // written before permissionsInternal.
            stack = new SerializerContinuationContainingIndex(slotpage, start, end, fs, stack);
            stack = new ObjectSerializeStep(value, stack);
            return stack;
        }
    }

    /**
     * Resumes at permissionsInternal and reads it only when flag 0x80 is clear; the reader reads
     * its type byte under the same condition.
     */
    private class SerializerContinuationContainingIndex extends FieldSerializerContinuation {
        SerializerContinuationContainingIndex(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            byte[] data = slotpage.getDataReadOnly();
            if ((data[start + 1] & 0x80) == 0) {
                // fs points at permissionsInternal here, just past containingIndex.
                long d = StoredObject.unpackLong(data, fs);
                fs += StoredObject.packedLongLen(d);
                long id = BtreeIndexStore.this.getPageAndSlot() + BtreeIndexStore.getRelDiff(d);
                Page idpage = BtreeIndexStore.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                ShortMapEntry value = ShortMapEntry.of(idpage, idslot);
                stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                // With 0x80 set, nothing is written for permissionsInternal and only the final
                // continuation is pushed.
                stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    /**
     * Last step: all record fields are done, so post-processing and owner fields are written.
     */
    private class SerializerContinuationPermissionsInternal extends FieldSerializerContinuation {
        SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            slotpage.getDataReadOnly();
            // Post-processing data is written before owner fields.
            // DeserializerContinuationPermissionsInternal reads them in the same order.
            BtreeIndexStore.this.serializePostProcess(serializer);
            BtreeIndexStore.this.serializeOwnerFields(serializer);
            return stack;
        }
    }

    /**
     * Rebuilds the record on a free page of the named segment. The flags come first, then the
     * scalar fields in serialization order, then the references through continuations.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        String segmentId = deserializer.readString();
        // The segment is resolved from the id that serializeFields wrote first.
        SegmentBase segment = deserializer.getNodeById(segmentId);
        int numflags = 2;
        // Both flag bytes come first in the stream, as serializeFields copied them.
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();
        Session session = deserializer.getSession();
        // header_len reserves two flag bytes and one byte per field present under the read flags;
        // the setters below grow each field to its real length. For example, with 0x80, 0x40,
        // 0x20, 0x10 and 8 all set, the reservation is 2 + 5 + 1 + 1 = 9 bytes. With none of them
        // set it is 14.
        int header_len = 2;
        // The five fields that are always present each get one byte: keytype, valuetype,
        // valuesize, depth and rootpage.
        header_len++;
        header_len++;
        header_len++;
        header_len++;
        header_len++;
        if ((flags[1] & 0x20) == 0) {
            header_len++;
        }
        if ((flags[1] & 0x10) == 0) {
            header_len++;
        }
        if ((flags[1] & 8) == 0) {
            header_len++;
        }
        // One byte for generation, which is always present.
        header_len++;
        if ((flags[1] & 0x40) == 0) {
            header_len++;
        }
        // One byte for containingIndex, which has no flag.
        header_len++;
        if ((flags[1] & 0x80) == 0) {
            header_len++;
        }
        final int pagetype = 3;
        // The rebuilt record goes on a newly taken free page, in slot 0 as in createBtreeIndex.
        final Page page = session.getFreePage(segment, pagetype);
        final int slot = 0;
        // header_len is passed as the record size, so every reservation counted above exists
        // before any setter grows it.
        final byte[] data = initializeOwnerPage(page, header_len, 8);
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // The flags go in before any setter runs, because every setter's offset walk reads them.
        for (int i = 0; i < numflags; i++)
            data[start + i] = flags[i];
        // Binds this object to the new page and slot, which the setters below use to find the
        // record.
        setPageAndSlot(page, slot);
        // Paired with endOwner in the last continuation.
        deserializer.pushOwner(this);
        // Scalars are read as plain ints and longs, and the setters re-encode each one into its
        // packed form.
        int b = deserializer.readInt();
        // Fields are set in layout order. Each setter measures the reserved byte at its own offset
        // as oldlen, so every reservation has to decode as a one-byte value until it is rewritten.
        setKeytypeUnprotected(b);
        b = deserializer.readInt();
        setValuetypeUnprotected(b);
        b = deserializer.readInt();
        setValuesizeUnprotected(b);
        b = deserializer.readInt();
        setDepthUnprotected(b);
        // Rootpage is read as a long, matching its long encoding in the record.
        long lng = deserializer.readLong();
        setRootpageUnprotected(lng);
        // Optional counts are read only when their flag is clear, matching what serializeFields
        // wrote.
        if ((flags[1] & 0x20) == 0) {
            lng = deserializer.readLong();
            setNumberOfKeysUnprotected(lng);
        }
        if ((flags[1] & 0x10) == 0) {
            lng = deserializer.readLong();
            setNumberOfNodesUnprotected(lng);
        }
        if ((flags[1] & 8) == 0) {
            lng = deserializer.readLong();
            setNumberOfIndexedNodesUnprotected(lng);
        }
        b = deserializer.readInt();
        setGenerationUnprotected(b);
        if ((flags[1] & 0x40) == 0) {
            // A type byte of -128 stands for a null reference. Any other type builds an empty node
            // that ObjectDeserializerContinuation fills; it is pushed on top so it runs before the
            // continuation that stores the reference.
            int type = deserializer.readByte();
            if (type == -128)
                stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
            else {
                BtreeKeyTypeListNode value6 = BtreeKeyTypeListNode.newBtreeKeyTypeListNode(null, 0, type);
                stack = new DeserializerContinuationKeyTypeListHead(value6, flags, stack);
                stack = new ObjectDeserializeStep(value6, stack);
            }
        } else {
            stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
        }
        // The returned stack holds the continuations for the three references. The caller runs
        // them to finish the record.
        return stack;
    }

    /**
     * Stores keyTypeListHead only after its object has been read, since the setter needs that
     * object's page and slot to compute the difference. It then reads the type byte for
     * containingIndex.
     */
    private class DeserializerContinuationKeyTypeListHead extends DeserializeStep {
        /**
         * The node to store, or null when flag 0x40 was set or the stream held a null reference.
         */
        private final BtreeKeyTypeListNode value;
        /**
         * The flag bytes read from the stream. They are passed down so later steps know whether
         * permissionsInternal follows.
         */
        private final byte[] flags;

        DeserializerContinuationKeyTypeListHead(BtreeKeyTypeListNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // With a null value the setter is not called, and the record keeps the flag bit and
            // bytes it was created with.
            if (this.value != null)
                BtreeIndexStore.this.setKeyTypeListHeadUnprotected(this.value);
            // A type byte for containingIndex is always read here, since that field has no flag.
            int type = deserializer.readByte();
            if (type == -128)
                stack = new DeserializerContinuationContainingIndex(null, flags, stack);
            else {
                // An empty index object of the read type is created and then filled by the
                // ObjectDeserializeStep pushed above the next continuation.
                MinetraIndexBase value = MinetraIndexBase.newMinetraIndexBase(null, 0, type);
                stack = new DeserializerContinuationContainingIndex(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Stores containingIndex, then reads the permissionsInternal type byte only when flag 0x80 is
     * clear.
     */
    private class DeserializerContinuationContainingIndex extends DeserializeStep {
        /**
         * The index to store, or null when the stream's type byte was -128.
         */
        private final MinetraIndexBase value;
        private final byte[] flags;

        DeserializerContinuationContainingIndex(MinetraIndexBase value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // With a null value nothing is written, so containingIndex keeps its reserved byte.
            if (this.value != null)
                BtreeIndexStore.this.setContainingIndexUnprotected(this.value);
            if ((flags[1] & 0x80) == 0) {
                int type = deserializer.readByte();
                if (type == -128)
                    stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
                else {
                    // ShortMapEntry.ofTyped creates an empty entry of the read type for the object
                    // step to fill.
                    ShortMapEntry value8 = ShortMapEntry.ofTyped(null, 0, type);
                    stack = new DeserializerContinuationPermissionsInternal(value8, flags, stack);
                    stack = new ObjectDeserializeStep(value8, stack);
                }
            } else {
                stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Final step: stores permissionsInternal, reads post-processing and owner fields, and closes
     * the owner opened in deserializeFields.
     */
    private class DeserializerContinuationPermissionsInternal extends DeserializeStep {
        private final ShortMapEntry value;
        private final byte[] flags;

        DeserializerContinuationPermissionsInternal(ShortMapEntry value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The entry is stored only now, after its own object step has run, because the setter
            // needs the entry's page and slot.
            if (value != null)
                BtreeIndexStore.this.setPermissionsInternalUnprotected(value);
            // Post-processing and owner fields are read in the order that serializeFields' last
            // continuation wrote them.
            BtreeIndexStore.this.deserializePostProcess(deserializer);
            BtreeIndexStore.this.deserializeOwnerFields(deserializer);
            // popOwner closes the owner pushed before the scalar setters. It runs only after all
            // references are stored.
            deserializer.popOwner();
            return stack;
        }
    }

    /**
     * Collects the records this index refers to. Unprotected getters avoid the read-authority
     * check. Each getter may return null (keyTypeListHead under 0x40, containingIndex when 0,
     * permissionsInternal under 0x80), and that value is passed to addReference as is.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // Special owner objects are added to seen before this record's own references are
        // collected.
        addSpecialOwnerObjects(seen);
        BtreeKeyTypeListNode object = getKeyTypeListHeadUnprotected();
        addReference(seen, objectsToProcess, object);
        MinetraIndexBase object1 = getContainingIndexUnprotected();
        addReference(seen, objectsToProcess, object1);
        ShortMapEntry object2 = getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, object2);
        // References outside the record's fields are added last.
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
