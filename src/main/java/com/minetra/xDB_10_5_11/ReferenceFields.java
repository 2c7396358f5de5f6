/*
 * Keeps a five-field record in a page slot and reads and writes its fields in place. The record is
 * a flag byte followed by packed fields: target and secondary references always, then an
 * attachment reference, a long and a tail reference, each of which is read only while its header
 * bit is clear. Every accessor first resolves the slot to its record, following at most one
 * forwarding hop. It then adds up the packed lengths of the fields before its own to find its
 * offset. Setters grow or shrink the record around the field, and they resolve it again when
 * enlarge reports a move. References are stored as differences from this object's own
 * page-and-slot value, and serializeFields and deserializeFields stream the header, attachment,
 * long and tail in a fixed order through chained step objects.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base for objects bound to a page and slot through StoredObject. The constructor passes that
 * binding on and reads no record bytes itself.
 */
abstract class ReferenceFields extends StoredObject {
    ReferenceFields(Page slotPage, int slot) {
        super(slotPage, slot);
    }
    
    /**
     * Wraps an existing slot as a Branch without reading or checking the record. The first
     * accessor call is what resolves and validates it.
     */
    public static Branch ofSlot(Page slotPage, int slot) {
        return new Branch(slotPage, slot);
    }
    
    public static Branch ofSlotTyped(Page slotPage, int slot, int typeCode) {
        return new Branch(slotPage, slot);
    }
    
    /**
     * Creates a fresh record on the page id that obj reports, in obj's session, and writes only
     * its header byte before wrapping the slot. Target and secondary keep whatever bytes
     * allocateObject left in their one-byte places until a setter writes them.
     */
    public static Branch allocateFor(DomBasicLibraryChild obj) {
        Session sess = obj.getSession();
        // Three bytes are reserved on the owner's page id, one each for header, target and
        // secondary. The optional fields start out absent and take no bytes.
        long ps = allocateObject(sess, obj.getPageid(), 3);
        Page slotPage = getPageFromPS(sess, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = slotPage.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot entry at offset gives the record's start position in the page data, and the
        // header byte is written there.
        int start = Page.readUnsignedShort(data, offset);
        // 15 combined with the three absence bits below gives 0x7F. That value stays positive, so
        // it is never read as a forwarding marker.
        int flags = 15;
        data[start] = ((byte)flags);
        // the bits 0x40, 0x20 and 0x10 mark the optional, long and tail fields as not stored
        data[start] |= 0x40;
        data[start] |= 0x20;
        data[start] |= 0x10;
        return new Branch(slotPage, slot);
    }
    
    /**
     * The owner id is resolved through the session that getSession returns for this object, so the
     * element comes from the same session as this record.
     */
    DomBasicLibraryChild getOwnerElement() {
        long owner = getOwnerId();
        Session sess = getSession();
        Page ownerPage = sess.getPage(owner);
        // The owner is always taken from slot 0 of the page named by the owner id.
        return DomBasicLibraryChild.newDomBasicLibraryChild(ownerPage, 0);
    }
    
    private static int zeroOffset(byte[] data, int offset) {
        return 0;
    }
    
    private static boolean isAbsent(byte[] data, int offset) {
        return false;
    }
    
    private boolean needsPageReload() {
        return false;
    }
    
    /**
     * The header is one flag byte, and all field offsets begin right after it.
     */
    private static int headerSize(byte[] data, int offset) {
        return 1;
    }
    
    /**
     * Each read begins with checkInterrupt and then locates the record. The stored packed value
     * becomes a page-and-slot value by adding getRelDiff of it to this object's own
     * getPageAndSlot, not to the forwarded location. For example, if this object's value is 1000
     * and getRelDiff yields 5, the target is read from page-and-slot 1005.
     */
    private Version2 readTarget() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot entry gives the record start at offset and its end two bytes below. A record
        // whose end isn't past its start fails with error 104, naming class, page and slot.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // the slot holds a forward reference; continue at the object it points to
        if (data[start] <= -127) {
            long ps;
            // A header of 0x80 (-128) forwards by a packed relative difference stored right after
            // the marker byte. 0x81 (-127) takes the id from getForwardedOid instead. Because the
            // byte is signed, only these two values pass the test, so a flag header must keep bit
            // 0x80 clear.
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            // The forwarded slot must be below the count read at page offset 27. Only one hop is
            // followed, so the target record is used as found.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // The record holds a header byte, target, secondary, then optional, long and tail. Each of
        // the last three is present only while its bit in the header is clear. Target comes right
        // after the header.
        int fs = start;
        fs += headerSize(data, start);
        assert fs < end;
        // A stored 0 is the null marker, so the method returns null without opening another page.
        long d = unpackLong(data, fs);
        if (d != 0L) {
            long diff = getRelDiff(d);
            long ps2 = getPageAndSlot() + diff;
            Page slotPage2 = getPageFromPS(ps2);
            int slot2 = getSlotFromPS(ps2);
            return Version2.fromSlot(slotPage2, slot2);
        }
        return null;
    }
    
    Version2 getTarget() {
        // Accessors check authority first. The Unchecked variants skip it; in this class they
        // serve the restorers and addAllReferences.
        checkReadAuthority();
        return readTarget();
    }
    
    private Version2 getTargetUnchecked() {
        return readTarget();
    }
    
    /**
     * Writes the target in place. The record is resolved as readTarget does it, but with writable
     * data. The length already stored at fo is compared with the length the new value needs, and
     * the record is resized only by the difference before packLong writes. Each later field's
     * offset is the sum of the lengths before it, so a resize here shifts where those fields are
     * found.
     */
    private void writeTarget(Version2 n) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            // Writable data is fetched from the forwarded page, because the bytes that change
            // belong to the forwarded record.
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += headerSize(data, start);
        int fo = fs;
        assert fo < end;
        // oldlen is measured from the bytes stored now, before anything changes, so the resize
        // below matches the change in encoding size exactly.
        int oldlen = packedLongLen(data, fo);
        long d;
        // Zero is the null marker for target, and readTarget treats a stored 0 as null. The assert
        // keeps a real reference from having a zero difference.
        if (n == null) {
            d = 0L;
        }
        else {
            // The difference is taken against this object's own page-and-slot value, which is the
            // same base that readTarget adds back to.
            long diff = n.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        // A shorter encoding gives back the spare bytes at fo. An equal length is overwritten in
        // place.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            // relative is the field's distance from the record start. It is saved before the
            // reload so fo can be rebuilt on the new start. For the target field it is always
            // headerSize, which is 1.
            int relative = fo - start;
            slotPage = getPage();
            data = slotPage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long ps2;
                if (data[start] == -128) {
                    ps2 = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                }
                else {
                    ps2 = getForwardedOid();
                }
                slotPage = getPageFromPS(ps2);
                data = slotPage.getDataReadWrite();
                slot = getSlotFromPS(ps2);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        // packLong writes the new encoding at fo, which after the resize holds exactly len bytes
        // for it.
        packLong(data, fo, d);
    }
    
    void setTarget(Version2 n) {
        checkWriteAuthority();
        writeTarget(n);
    }
    
    void setTargetUnchecked(Version2 n) {
        writeTarget(n);
    }
    
    /**
     * Reads as readTarget does, but skips the target's current packed length after the header.
     * Secondary's offset therefore depends on how many bytes target takes now. For example, a
     * two-byte target puts secondary at start + 3.
     */
    private VersionSpace readSecondary() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += headerSize(data, start);
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        if (d != 0L) {
            long diff = getRelDiff(d);
            long ps2 = getPageAndSlot() + diff;
            Page slotPage2 = getPageFromPS(ps2);
            int slot2 = getSlotFromPS(ps2);
            return VersionSpace.fromSlot(slotPage2, slot2);
        }
        return null;
    }
    
    VersionSpace getSecondary() {
        checkReadAuthority();
        return readSecondary();
    }
    
    private VersionSpace getSecondaryUnchecked() {
        return readSecondary();
    }
    
    /**
     * Takes the same steps as writeTarget, one field later. A resize here shifts only the fields
     * after secondary, because target's offset is counted from the record start alone.
     */
    private void writeSecondary(VersionSpace n) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += headerSize(data, start);
        // Secondary follows target, so target's current packed length is skipped first.
        fs += packedLongLen(data, fs);
        int fo = fs;
        assert fo < end;
        // oldlen is the current encoded size of secondary, read at its offset before the new value
        // is encoded.
        int oldlen = packedLongLen(data, fo);
        long d;
        if (n == null) {
            d = 0L;
        }
        else {
            long diff = n.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotPage = getPage();
            data = slotPage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long ps2;
                if (data[start] == -128) {
                    ps2 = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                }
                else {
                    ps2 = getForwardedOid();
                }
                slotPage = getPageFromPS(ps2);
                data = slotPage.getDataReadWrite();
                slot = getSlotFromPS(ps2);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(data, fo, d);
    }
    
    void setSecondary(VersionSpace n) {
        checkWriteAuthority();
        writeSecondary(n);
    }
    
    void setSecondaryUnchecked(VersionSpace n) {
        writeSecondary(n);
    }
    
    /**
     * The attachment is read only while header bit 0x40 is clear. With the bit set, the method
     * returns null without reading any field bytes. Its offset is start + 1 plus the packed
     * lengths of target and secondary.
     */
    private BranchAttachment readOptional() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if (!isAbsent(data, start)) {
            if ((data[start] & 0x40) == 0) {
                int fs = start;
                fs += headerSize(data, start);
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                assert fs < end;
                // There is no zero check here, because absence is carried only by the 0x40 bit.
                long d = unpackLong(data, fs);
                long diff = getRelDiff(d);
                long ps2 = getPageAndSlot() + diff;
                Page slotPage2 = getPageFromPS(ps2);
                int slot2 = getSlotFromPS(ps2);
                return BranchAttachment.fromSlot(slotPage2, slot2);
            }
        }
        return null;
    }
    
    public BranchAttachment getOptional() {
        checkReadAuthority();
        return readOptional();
    }
    
    private BranchAttachment getOptionalUnchecked() {
        return readOptional();
    }
    
    /**
     * Unlike target and secondary, the attachment can be dropped from the record entirely. First
     * the method decides whether bytes exist: an absent field has its bit cleared and leaves fo
     * and oldlen at 0, while a present field has its offset and length measured. Null then sets
     * the bit and removes any bytes. Any other value is encoded, and the field is resized from
     * oldlen to the new length.
     */
    private void writeOptional(BranchAttachment na) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        // An absent field has no bytes. Its bit is cleared here and fo stays 0, which a real field
        // offset can't be, since every field lies at start + 1 or later. oldlen 0 makes the code
        // below insert the full packed length.
        if (isAbsent(data, start) || (data[start] & 0x40) != 0) {
            if (needsPageReload()) {
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long ps2;
                    if (data[start] == -128) {
                        ps2 = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        ps2 = getForwardedOid();
                    }
                    slotPage = getPageFromPS(ps2);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(ps2);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // From here until packLong the bit says present while the bytes are still to be
            // inserted. A null value sets the bit again below.
            data[start] &= ~0x40;
        }
        else {
            // A present attachment sits after target and secondary, and oldlen is its current
            // encoded size. A record rebuilt by deserializeFields takes this path on its first
            // write, because its header arrives with the bit clear and a one-byte placeholder in
            // place.
            fo = start;
            fo += headerSize(data, start);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // Null is stored only as the set 0x40 bit, and the field's bytes, if any, are removed.
        // When the field was already absent, oldlen is 0 and nothing shrinks.
        if (na == null) {
            // Setting the bit here undoes the earlier clear. A null write on a field that was
            // already absent therefore leaves the header as it was.
            int flags = start;
            data[flags] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        // The stored form is getAbsDiff of the difference between the two page-and-slot values.
        // The assert keeps a record from referring to itself.
        long diff = na.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        long d = getAbsDiff(diff);
        // fo is computed only now, after the bit was cleared, so it lands where the new field
        // belongs. With one-byte target and secondary, fo is start + 3, and oldlen 0 then makes
        // enlarge insert all len bytes there.
        if (fo == 0) {
            fo = start;
            fo += headerSize(data, start);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotPage = getPage();
            data = slotPage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long ps2;
                if (data[start] == -128) {
                    ps2 = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                }
                else {
                    ps2 = getForwardedOid();
                }
                slotPage = getPageFromPS(ps2);
                data = slotPage.getDataReadWrite();
                slot = getSlotFromPS(ps2);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(data, fo, d);
    }
    
    public void setOptional(BranchAttachment na) {
        checkWriteAuthority();
        writeOptional(na);
    }
    
    private void setOptionalUnchecked(BranchAttachment na) {
        writeOptional(na);
    }
    
    /**
     * Unlike the reference fields, the long is stored as its own packed value, with no difference
     * and no page lookup. With bit 0x20 set, the result is 0.
     */
    private long readLong() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if (!isAbsent(data, start)) {
            if ((data[start] & 0x20) == 0) {
                int fs = start;
                fs += headerSize(data, start);
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                // The optional reference sits between secondary and the long only when its 0x40
                // bit is clear.
                if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
                    fs += packedLongLen(data, fs);
                }
                assert fs < end;
                return unpackLong(data, fs);
            }
        }
        return 0L;
    }
    
    long getLong() {
        checkReadAuthority();
        return readLong();
    }
    
    private long getLongUnchecked() {
        return readLong();
    }
    
    /**
     * Uses the same absent-or-present split as writeOptional, keyed on bit 0x20, but packs n
     * directly instead of a difference.
     */
    private void writeLong(long n) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        if (isAbsent(data, start) || (data[start] & 0x20) != 0) {
            if (needsPageReload()) {
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long ps2;
                    if (data[start] == -128) {
                        ps2 = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        ps2 = getForwardedOid();
                    }
                    slotPage = getPageFromPS(ps2);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(ps2);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start] &= ~0x20;
        }
        else {
            fo = start;
            fo += headerSize(data, start);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            // The attachment's bytes lie before the long only while 0x40 is clear, so they are
            // skipped only in that case.
            if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
                fo += packedLongLen(data, fo);
            }
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // Zero is never stored: it sets the 0x20 bit and drops any bytes. readLong returns 0 for
        // an absent field, so a stored 0 and an absent long read the same.
        if (n == 0L) {
            int flags = start;
            data[flags] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        }
        else {
            // After the bit is cleared, the offset is recomputed past the header, target,
            // secondary and any attachment. With one-byte target and secondary and a two-byte
            // attachment present, fo is start + 5.
            if (fo == 0) {
                fo = start;
                fo += headerSize(data, start);
                fo += packedLongLen(data, fo);
                fo += packedLongLen(data, fo);
                if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
                    fo += packedLongLen(data, fo);
                }
            }
            // len is the packed size of n itself. Comparing it with oldlen decides how many bytes
            // to insert or drop at fo.
            int len = packedLongLen(n);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            }
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long ps2;
                    if (data[start] == -128) {
                        ps2 = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        ps2 = getForwardedOid();
                    }
                    slotPage = getPageFromPS(ps2);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(ps2);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            packLong(data, fo, n);
        }
    }
    
    void setLong(long n) {
        checkWriteAuthority();
        writeLong(n);
    }
    
    private void setLongUnchecked(long n) {
        writeLong(n);
    }
    
    /**
     * The tail is the last field. Its offset adds the attachment's length when 0x40 is clear and
     * the long's length when 0x20 is clear. With bit 0x10 set, the result is null.
     */
    private CheckoutData readTail() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if (!isAbsent(data, start)) {
            if ((data[start] & 0x10) == 0) {
                int fs = start;
                fs += headerSize(data, start);
                fs += packedLongLen(data, fs);
                fs += packedLongLen(data, fs);
                if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
                    fs += packedLongLen(data, fs);
                }
                // Tail offset = start + 1 + target + secondary, plus optional when 0x40 is clear,
                // plus long when 0x20 is clear. With one-byte fields and both present, that is
                // start + 5.
                if (!isAbsent(data, start) && (data[start] & 0x20) == 0) {
                    fs += packedLongLen(data, fs);
                }
                assert fs < end;
                // There is no zero check here either, because presence comes only from bit 0x10.
                long d = unpackLong(data, fs);
                long diff = getRelDiff(d);
                long ps2 = getPageAndSlot() + diff;
                Page slotPage2 = getPageFromPS(ps2);
                int slot2 = getSlotFromPS(ps2);
                return CheckoutData.fromSlot(slotPage2, slot2);
            }
        }
        return null;
    }
    
    CheckoutData getTail() {
        checkReadAuthority();
        return readTail();
    }
    
    private CheckoutData getTailUnchecked() {
        return readTail();
    }
    
    /**
     * Uses the same absent-or-present split as writeOptional, keyed on bit 0x10. The tail is the
     * last field, so resizing it changes no other field's offset.
     */
    private void writeTail(CheckoutData na) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        if (isAbsent(data, start) || (data[start] & 0x10) != 0) {
            if (needsPageReload()) {
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long ps2;
                    if (data[start] == -128) {
                        ps2 = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    }
                    else {
                        ps2 = getForwardedOid();
                    }
                    slotPage = getPageFromPS(ps2);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(ps2);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            data[start] &= ~0x10;
        }
        else {
            fo = start;
            fo += headerSize(data, start);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!isAbsent(data, start) && (data[start] & 0x20) == 0) {
                fo += packedLongLen(data, fo);
            }
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        if (na == null) {
            int flags = start;
            data[flags] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = na.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        long d = getAbsDiff(diff);
        // Each of the two preceding optional fields is counted only when its bit is clear. With
        // one-byte target and secondary, no attachment and a two-byte long, fo is start + 1 + 1 +
        // 1 + 2, which is start + 5.
        if (fo == 0) {
            fo = start;
            fo += headerSize(data, start);
            fo += packedLongLen(data, fo);
            fo += packedLongLen(data, fo);
            if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
                fo += packedLongLen(data, fo);
            }
            if (!isAbsent(data, start) && (data[start] & 0x20) == 0) {
                fo += packedLongLen(data, fo);
            }
        }
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotPage = getPage();
            data = slotPage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long ps2;
                if (data[start] == -128) {
                    ps2 = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                }
                else {
                    ps2 = getForwardedOid();
                }
                slotPage = getPageFromPS(ps2);
                data = slotPage.getDataReadWrite();
                slot = getSlotFromPS(ps2);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(data, fo, d);
    }
    
    void setTail(CheckoutData na) {
        checkWriteAuthority();
        writeTail(na);
    }
    
    private void setTailUnchecked(CheckoutData na) {
        writeTail(na);
    }
    
    /**
     * The page is flushed before sess opens the same page id. The result reuses this slot number,
     * so no record bytes are copied here.
     */
    public Branch copyToSession(Session sess) {
        Page oldPage = getPage();
        oldPage.flush();
        Page newPage = sess.getPage(oldPage.getPageId());
        return ReferenceFields.ofSlot(newPage, getSlot());
    }
    
    /**
     * Resolves the record read-only, writes the header byte, then returns a chain of frames
     * instead of writing everything at once. The attachment object, when present, is handed to
     * ObjectSerializeStep ahead of SerializeStep. SerializeStep copies the long and queues the
     * tail, and SerializeTail ends the record with serializePostProcess.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame frame) throws IOException {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + 
                    getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long ps;
            if (data[start] == -128) {
                ps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            }
            else {
                ps = this.getForwardedOid();
            }
            slotPage = getPageFromPS(ps);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(ps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // freeSlots is a byte cursor into the record that moves field by field. It is handed to
        // SerializeStep so that step continues where this method stops.
        int freeSlots = start;
        if (!isAbsent(data, start)) {
            // The header byte goes out first. deserializeFields reads it back to size the new
            // record and to decide which fields follow.
            int flags = data[freeSlots];
            serializer.writeByte((byte)flags);
            ++freeSlots;
        }
        // Target and secondary are stepped over but not written. The stream carries the header,
        // the attachment, the long and the tail.
        long d1 = unpackLong(data, freeSlots);
        freeSlots += packedLongLen(d1);
        long d2 = unpackLong(data, freeSlots);
        freeSlots += packedLongLen(d2);
        if (!isAbsent(data, start) && (data[start] & 0x40) == 0) {
            long d3 = unpackLong(data, freeSlots);
            freeSlots += packedLongLen(d3);
            // The attachment reference is resolved as readOptional does it, so ObjectSerializeStep
            // receives the attachment object rather than the stored difference.
            long diff = getRelDiff(d3);
            long ps = this.getPageAndSlot() + diff;
            Page slotPage2 = getPageFromPS(ps);
            int slot2 = getSlotFromPS(ps);
            BranchAttachment value = BranchAttachment.fromSlot(slotPage2, slot2);
            // Frames run from the head, so the attachment object is written first. SerializeStep
            // then writes the long and the tail. freeSlots already points past the attachment
            // field.
            frame = new SerializeStep(slotPage, start, end, freeSlots, frame);
            frame = new ObjectSerializeStep(value, frame);
        }
        else {
            // Without an attachment, SerializeStep starts with the cursor just past secondary.
            frame = new SerializeStep(slotPage, start, end, freeSlots, frame);
        }
        return frame;
    }
    
    /**
     * Rebuilds a record from the stream in the order serializeFields wrote it. The header byte is
     * read first and decides the record size, a record is allocated on the current owner's page
     * id, and the remaining fields are left to chained steps. Any attachment object is rebuilt
     * first. GaRestorer then stores it, reads the long and queues the tail, and FiRestorer stores
     * the tail and finishes with deserializePostProcess.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep frame) throws IOException {
        // These are one-element arrays so the header and its index can be shared with GaRestorer
        // and FiRestorer, which test the same bits later.
        int[] bytePos = new int[1];
        byte[] flags = new byte[1];
        byte flagsByte = deserializer.readByte();
        bytePos[0] = 0;
        flags[0] = flagsByte;
        Session sess = deserializer.getSession();
        // Each field gets one byte: header, target and secondary always, plus one for each
        // optional field whose bit is clear. With all three present len is 6; with none it is 3,
        // the size allocateFor reserves. A setter replaces its one-byte placeholder and resizes it
        // as needed.
        int len = 1;
        ++len;
        ++len;
        // Bits 0x40, 0x20 and 0x10 mark optional, long and tail as absent, as they do in the page
        // header.
        if ((flags[bytePos[0]] & 0x40) == 0) {
            ++len;
        }
        if ((flags[bytePos[0]] & 0x20) == 0) {
            ++len;
        }
        if ((flags[bytePos[0]] & 0x10) == 0) {
            ++len;
        }
        // The new record goes on the page id of the deserializer's current owner, whatever page
        // this object was bound to before.
        StoredObject parent = deserializer.currentOwner();
        int pageId = parent.getPageid();
        long ps = StoredObject.allocateObject(sess, pageId, len);
        Page slotPage = getPageFromPS(sess, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = slotPage.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Only the header byte is copied. The field bytes stay as allocateObject left them until
        // the restorers fill them.
        for (int i = 0; i < 1; ++i) {
            data[start + i] = flags[i];
        }
        // The new slot is bound before any restorer runs, so the unchecked setters write into this
        // record and measure differences from it.
        this.setPageAndSlot(slotPage, slot);
        // ObjectDeserializeStep rebuilds the attachment before GaRestorer runs.
        // setOptionalUnchecked stores the difference between the two page-and-slot values, so both
        // must exist by then. A type byte of -128 means no object follows, and the restorer gets
        // null.
        if ((flags[bytePos[0]] & 0x40) == 0) {
            // The type byte is read from the stream. For any value other than -128, an attachment
            // of that type is created with a null page and slot 0, and ObjectDeserializeStep then
            // fills it.
            int type = deserializer.readByte();
            if (type == -128) {
                frame = new GaRestorer(null, flags, bytePos, frame);
            }
            else {
                BranchAttachment value = BranchAttachment.fromType(null, 0, type);
                frame = new GaRestorer(value, flags, bytePos, frame);
                frame = new ObjectDeserializeStep(value, frame);
            }
        }
        else {
            frame = new GaRestorer(null, flags, bytePos, frame);
        }
        return frame;
    }
    
    /**
     * Collects the four stored references in field order: target, secondary, attachment, tail. It
     * then calls addNonXodObjectReferences with the same set and collection. The long holds no
     * reference and is not visited.
     */
    @Override
    public void addAllReferences(Set<Long> set, Collection<StoredObject> collection) {
        // The unchecked reads skip the read-authority check. An absent or zero-valued reference
        // comes back as null.
        Version2 n = getTargetUnchecked();
        addReference(set, collection, n);
        VersionSpace n2 = getSecondaryUnchecked();
        addReference(set, collection, n2);
        BranchAttachment n3 = getOptionalUnchecked();
        addReference(set, collection, n3);
        CheckoutData n4 = getTailUnchecked();
        addReference(set, collection, n4);
        addNonXodObjectReferences(set, collection);
    }
    
    /**
     * Cloning reuses copyToSession, so the clone is the same slot number on the page that sess
     * opens for this page id, not a new allocation.
     */
    @Override
    public StoredObject cloneObjectTo(Session sess) {
        Branch tn = this.copyToSession(sess);
        return tn;
    }
    
    /**
     * This restorer stores the attachment and the long, then queues the tail. flags and bytePos
     * are holders created by deserializeFields, and bytePos[0] is always 0.
     */
    private class GaRestorer extends DeserializeStep
    {
        /**
         * gaValue is the attachment to store, or null when the stream carried none. flags and
         * bytePos are the holders shared with deserializeFields.
         */
        private final BranchAttachment gaValue;
        private final byte[] flags;
        private final int[] bytePos;
        
        GaRestorer(BranchAttachment gaValue, byte[] flags, int[] bytePos, DeserializeStep next) {
            super(next);
            this.gaValue = gaValue;
            this.flags = flags;
            this.bytePos = bytePos;
        }
        
        /**
         * Runs after any attachment object has been rebuilt. It stores that attachment against the
         * record bound in deserializeFields and reads the long from the stream when 0x20 is clear.
         * It then reads the tail's type byte under the same -128 rule and pushes the tail's steps.
         */
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep frame) throws IOException {
            if (this.gaValue != null) {
                ReferenceFields.this.setOptionalUnchecked(this.gaValue);
            }
            // Presence is decided from the header as read from the stream. The order here is
            // attachment, long, tail, and it must match what SerializeStep and serializeFields
            // write.
            if ((this.flags[this.bytePos[0]] & 0x20) == 0) {
                // readLong here pairs with SerializeStep's raw copy of the packed bytes. Passing 0
                // to setLongUnchecked sets bit 0x20 in the record header again.
                long value = deserializer.readLong();
                ReferenceFields.this.setLongUnchecked(value);
            }
            if ((this.flags[this.bytePos[0]] & 0x10) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    frame = new FiRestorer(null, this.flags, this.bytePos, frame);
                }
                else {
                    CheckoutData value2 = CheckoutData.fromType(null, 0, type);
                    frame = new FiRestorer(value2, this.flags, this.bytePos, frame);
                    // ObjectDeserializeStep is pushed last so it runs before FiRestorer, which
                    // means the tail object is built by the time FiRestorer stores it.
                    frame = new ObjectDeserializeStep(value2, frame);
                }
            }
            else {
                frame = new FiRestorer(null, this.flags, this.bytePos, frame);
            }
            return frame;
        }
    }
    
    /**
     * This is the last deserialization step for the record: it stores the tail, then
     * post-processes.
     */
    private class FiRestorer extends DeserializeStep
    {
        private final CheckoutData fiValue;
        private final byte[] flags;
        private final int[] bytePos;
        
        FiRestorer(CheckoutData fiValue, byte[] flags, int[] bytePos, DeserializeStep next) {
            super(next);
            this.fiValue = fiValue;
            this.flags = flags;
            this.bytePos = bytePos;
        }
        
        /**
         * When fiValue is null, no write happens, and the tail keeps the header and bytes that
         * deserializeFields set up.
         */
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep frame) throws IOException {
            if (this.fiValue != null) {
                ReferenceFields.this.setTailUnchecked(this.fiValue);
            }
            // This runs only after the tail is stored, making post-processing the final step, as
            // serializePostProcess is on the write side.
            ReferenceFields.this.deserializePostProcess(deserializer);
            return frame;
        }
    }
    
    /**
     * This is the final frame for the record.
     */
    private class SerializeTail extends PageSlotBase
    {
        SerializeTail(Page slotPage, int start, int end, int freeSlots, SerialFrame next) {
            super(slotPage, start, end, freeSlots, next);
        }
        
        /**
         * Only fetches the page data and triggers serializePostProcess, then passes the frame on
         * unchanged.
         */
        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame frame) throws IOException {
            this.slotPage.getDataReadOnly();
            ReferenceFields.this.serializePostProcess(serializer);
            return frame;
        }
    }
    
    /**
     * freeSlots is a cursor that starts just past the attachment field and moves over each field
     * written.
     */
    private class SerializeStep extends PageSlotBase
    {
        SerializeStep(Page slotPage, int start, int end, int freeSlots, SerialFrame next) {
            super(slotPage, start, end, freeSlots, next);
        }
        
        /**
         * Runs after the attachment object, if there is one. It continues from freeSlots, copies
         * the long's raw bytes, and pushes the tail object ahead of SerializeTail.
         */
        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame frame) throws IOException {
            byte[] data = this.slotPage.getDataReadOnly();
            // The long is copied as its raw packed bytes. GaRestorer reads it back with readLong
            // at the same position in the stream.
            if (!isAbsent(data, this.start) && (data[this.start] & 0x20) == 0) {
                assert this.freeSlots < this.end;
                int len = packedLongLen(data, this.freeSlots);
                serializer.writeRawBytes(data, this.freeSlots, len);
                this.freeSlots += len;
            }
            // The tail object is written before SerializeTail, so serializePostProcess stays the
            // last step for this record.
            if (!isAbsent(data, this.start) && (data[this.start] & 0x10) == 0) {
                // The tail reference becomes an object as it does in readTail. The cursor moves
                // past its packed bytes before SerializeTail receives it.
                long d1 = unpackLong(data, this.freeSlots);
                this.freeSlots += StoredObject.packedLongLen(d1);
                long diff = getRelDiff(d1);
                long ps = ReferenceFields.this.getPageAndSlot() + diff;
                Page slotPage2 = ReferenceFields.this.getPageFromPS(ps);
                int slot2 = StoredObject.getSlotFromPS(ps);
                CheckoutData value = CheckoutData.fromSlot(slotPage2, slot2);
                frame = new SerializeTail(this.slotPage, this.start, this.end, this.freeSlots, frame);
                frame = new ObjectSerializeStep(value, frame);
            }
            else {
                frame = new SerializeTail(this.slotPage, this.start, this.end, this.freeSlots, frame);
            }
            return frame;
        }
    }
}
