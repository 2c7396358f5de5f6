/*
 * Stores an object whose record is a flag byte followed by up to three packed references to other
 * stored objects, each kept as a difference from this object's own page-and-slot id. Every read
 * and write first locates the record and follows a forwarding marker to the slot that really holds
 * the data. A clear 0x40 bit means the first reference is stored, a clear 0x20 bit means the
 * second is, and the third is always stored, with 0 meaning null. Writers shrink or enlarge the
 * record in place as a packed value's length changes. Serialization and deserialization walk the
 * three references in that same order through chains of frames, with each referenced object
 * handled before the frame that moves on to the next field.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base for records laid out as [flag byte][first ref if 0x40 clear][second ref if 0x20
 * clear][third ref]. Each reference is a packed long encoded with getAbsDiff from the distance
 * between the target's page-and-slot and this object's page-and-slot.
 */
abstract class PackedReferenceObject extends StoredObject {

    PackedReferenceObject(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Only wraps the given page and slot; nothing is read from the page until an accessor runs.
     */
    public static LibraryContextNode fromSlot(final Page page, final int slot) {
        return new LibraryContextNode(page, slot);
    }

    public static LibraryContextNode fromSlotTyped(final Page page, final int slot, final int type) {
        return new LibraryContextNode(page, slot);
    }

    /**
     * Allocates a fresh record on the owner's page and marks both optional references absent. The
     * third reference keeps the byte that follows the flag byte.
     */
    public static LibraryContextNode allocateFor(final DomLibrary owner) {
        final Session session = owner.getSession();
        // The size of 2 covers the flag byte plus one byte for the always-present third reference;
        // the optional references take no space while their bits are set.
        final long ps = StoredObject.allocateObject(session, owner.getPageid(), 2);
        final Page page = StoredObject.getPageFromPS(session, ps);
        final int slot = StoredObject.getSlotFromPS(ps);
        // A writable view is required because the flag byte is written directly into the page.
        final byte[] data = page.getDataReadWrite();
        final int offset = StoredObject.getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // Flag byte: 0x40 and 0x20 mark the first and second references as absent
        data[start] = 0x1F;
        // After these three writes the flag byte is 0x1F | 0x40 | 0x20 = 0x7F, so readRef and
        // readSecondRef both return null. As a positive byte it also stays clear of the -128 and
        // -127 forwarding markers.
        data[start] |= 64;
        data[start] |= 32;
        return new LibraryContextNode(page, slot);
    }

    /**
     * Loads the page named by this object's owner id and reads the library stored in slot 0 of
     * that page.
     */
    DomLibrary getLibrary() {
        final long ownerId = this.getOwnerId();
        final Page page = this.getSession().getPage(ownerId);
        return DomLibrary.libraryAt(page, 0);
    }

    private static int prefixSize(final byte[] data, final int start) {
        return 0;
    }

    private static boolean isAbsent(final byte[] data, final int start) {
        return false;
    }

    private boolean hasExtra() {
        return false;
    }

    /**
     * The flag prefix is a single byte, so the first field always begins at start + 1.
     */
    private static int flagSize(final byte[] data, final int start) {
        return 1;
    }

    /**
     * Resolves the record, follows any forwarding marker, then decodes the first reference. The
     * target id is computed from this object's logical page-and-slot, not from the forwarded
     * location, so stored distances stay valid when the record moves.
     */
    private StoredNode readRef() {
        // The interrupt check runs before any page access, so a cancelled operation stops without
        // reading.
        this.checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot table keeps the record's end two bytes before its start entry; end not greater
        // than start means the slot holds no record and ends in the exception below.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            // A leading marker byte means the object was moved; follow it to the actual slot
            if (data[start] <= -127) {
                long refPs;
                // -128 is followed by a packed relative distance to the real slot. The other
                // marker value, -127, takes the target id from getForwardedOid instead.
                if (data[start] == -128) {
                    refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(data, start + 1));
                }
                else {
                    refPs = this.getForwardedOid();
                }
                slotPage = this.getPageFromPS(refPs);
                data = slotPage.getDataReadOnly();
                slot = StoredObject.getSlotFromPS(refPs);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = StoredObject.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // A clear 0x40 bit means the first reference bytes are present right after the flag
            // byte.
            if (!isAbsent(data, start) && (data[start] & 0x40) == 0x0) {
                int fieldPos = start;
                fieldPos += flagSize(data, start);
                assert fieldPos < end;
                // Worked example: if the stored distance decodes to +5, the target is
                // this.getPageAndSlot() + 5, split into a page and a slot and wrapped as a node.
                final long encoded = StoredObject.unpackLong(data, fieldPos);
                final long diff = StoredObject.getRelDiff(encoded);
                final long targetId = this.getPageAndSlot() + diff;
                final Page targetPage = this.getPageFromPS(targetId);
                final int targetSlot = StoredObject.getSlotFromPS(targetId);
                return StoredNode.nodeAt(targetPage, targetSlot);
            }
            // The 0x40 bit is set, so the first reference is null and no bytes are read.
            return null;
        }
        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }

    /**
     * Public path that checks read authority first; readRefInner skips the check for internal
     * walks such as addAllReferences.
     */
    StoredNode getRef() {
        this.checkReadAuthority();
        return this.readRef();
    }

    private StoredNode readRefInner() {
        return this.readRef();
    }

    /**
     * Rewrites the first reference in place. It measures the current packed bytes (oldLen, 0 when
     * absent), updates the 0x40 bit, then shrinks or enlarges the record so the new packed value
     * fits exactly before writing it. Later fields shift with the resize, so the second and third
     * references keep their order.
     */
    private void writeRef(final StoredNode value) {
        Page slotPage = this.getPage();
        byte[] fbase = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(fbase, slot);
        int start = Page.readUnsignedShort(fbase, offset);
        int end = Page.readUnsignedShort(fbase, offset - 2);
        if (end > start) {
            if (fbase[start] <= -127) {
                long refPs;
                if (fbase[start] == -128) {
                    refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(fbase, start + 1));
                }
                else {
                    refPs = this.getForwardedOid();
                }
                slotPage = this.getPageFromPS(refPs);
                fbase = slotPage.getDataReadWrite();
                slot = StoredObject.getSlotFromPS(refPs);
                assert slot < Page.readUnsignedShort(fbase, 27) : slot;
                offset = StoredObject.getOffset(fbase, slot);
                start = Page.readUnsignedShort(fbase, offset);
                end = Page.readUnsignedShort(fbase, offset - 2);
                assert end > start;
            }
            // oldLen 0 and valueOffset 0 mark "no bytes stored yet"; both are later used to decide
            // whether to shrink and where to insert.
            int oldLen = 0;
            int valueOffset = 0;
            // Present case: the existing bytes start just after the flag byte and their packed
            // length becomes oldLen.
            if (!isAbsent(fbase, start) && (fbase[start] & 0x40) == 0x0) {
                int fieldPos = start;
                fieldPos += flagSize(fbase, start);
                valueOffset = fieldPos;
                assert valueOffset < end;
                oldLen = StoredObject.packedLongLen(fbase, valueOffset);
            }
            else {
                // When hasExtra reports true, the record is located again from this object's own
                // slot, including the forwarding step, before the flag bit is touched.
                if (this.hasExtra()) {
                    slotPage = this.getPage();
                    fbase = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = StoredObject.getOffset(fbase, slot);
                    start = Page.readUnsignedShort(fbase, offset);
                    end = Page.readUnsignedShort(fbase, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }
                    if (fbase[start] <= -127) {
                        long refPs;
                        if (fbase[start] == -128) {
                            refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(fbase, start + 1));
                        }
                        else {
                            refPs = this.getForwardedOid();
                        }
                        slotPage = this.getPageFromPS(refPs);
                        fbase = slotPage.getDataReadWrite();
                        slot = StoredObject.getSlotFromPS(refPs);
                        assert slot < Page.readUnsignedShort(fbase, 27) : slot;
                        offset = StoredObject.getOffset(fbase, slot);
                        start = Page.readUnsignedShort(fbase, offset);
                        end = Page.readUnsignedShort(fbase, offset - 2);
                        assert end > start;
                    }
                }
                // Clears bit 0x40 so the field counts as present. The null branch below sets it
                // again, so this is only kept when a value is written.
                fbase[start] &= 0xFFFFFFBF;
            }
            // Null: set the absent bit and remove any old bytes, so the record shrinks by oldLen
            // and later fields move down.
            if (value == null) {
                fbase[start] |= 0x40;
                if (oldLen != 0) {
                    StoredObject.shrinkObject(fbase, slot, valueOffset, oldLen);
                }
            }
            else {
                // The reference is stored as a distance, not an absolute id. For example, this at
                // id 100 and value at id 97 gives diff -3, which getAbsDiff encodes for packing. A
                // zero distance, a self reference, is ruled out by the assertion.
                final long diff = value.getPageAndSlot() - this.getPageAndSlot();
                assert diff != 0L : diff;
                final long encoded = StoredObject.getAbsDiff(diff);
                // valueOffset is still 0 only when the field was absent, so the new bytes are
                // inserted right after the flag byte.
                if (valueOffset == 0) {
                    int fieldPos = start;
                    fieldPos += flagSize(fbase, start);
                    valueOffset = fieldPos;
                }
                // Equal lengths need no resize; a shorter encoding frees the extra bytes at
                // valueOffset before packing.
                final int len = StoredObject.packedLongLen(encoded);
                if (len < oldLen) {
                    StoredObject.shrinkObject(fbase, slot, valueOffset, oldLen - len);
                }
                else if (len > oldLen && StoredObject.enlarge(fbase, slot, valueOffset, len - oldLen)) {
                    // The offset is kept relative to start so it can be reapplied to the record's
                    // new position after the enlargement.
                    final int relative = valueOffset - start;
                    slotPage = this.getPage();
                    fbase = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = StoredObject.getOffset(fbase, slot);
                    start = Page.readUnsignedShort(fbase, offset);
                    end = Page.readUnsignedShort(fbase, offset - 2);
                    if (end > start) {
                        if (fbase[start] <= -127) {
                            long refPs;
                            if (fbase[start] == -128) {
                                refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(fbase, start + 1));
                            }
                            else {
                                refPs = this.getForwardedOid();
                            }
                            slotPage = this.getPageFromPS(refPs);
                            fbase = slotPage.getDataReadWrite();
                            slot = StoredObject.getSlotFromPS(refPs);
                            assert slot < Page.readUnsignedShort(fbase, 27) : slot;
                            offset = StoredObject.getOffset(fbase, slot);
                            start = Page.readUnsignedShort(fbase, offset);
                            end = Page.readUnsignedShort(fbase, offset - 2);
                            assert end > start;
                        }
                        // Reapplies the saved distance: the field keeps the same place inside the
                        // record even though the record's start changed.
                        valueOffset = start + relative;
                    }
                    else {
                        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }
                }
                // Writes exactly len bytes at valueOffset; the resize above guarantees the space
                // matches, so neighbouring fields are not overwritten.
                StoredObject.packLong(fbase, valueOffset, encoded);
            }
        }
        else {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    /**
     * Checks write authority before changing the reference; the internal variant used during
     * deserialization skips this check.
     */
    void setRef(final StoredNode value) {
        this.checkWriteAuthority();
        this.writeRef(value);
    }

    private void setRefInternal(final StoredNode value) {
        this.writeRef(value);
    }

    /**
     * Same resolution as readRef, but the second reference lies after the first one's packed bytes
     * when 0x40 is clear. For example, with flags 0x00 and a 2-byte first reference, it begins at
     * start + 3.
     */
    private StoredNode readSecondRef() {
        this.checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            if (data[start] <= -127) {
                long refPs;
                if (data[start] == -128) {
                    refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(data, start + 1));
                }
                else {
                    refPs = this.getForwardedOid();
                }
                slotPage = this.getPageFromPS(refPs);
                data = slotPage.getDataReadOnly();
                slot = StoredObject.getSlotFromPS(refPs);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = StoredObject.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // A clear 0x20 bit means the second reference bytes exist; otherwise null is returned
            // without reading.
            if (!isAbsent(data, start) && (data[start] & 0x20) == 0x0) {
                int fieldPos = start;
                fieldPos += flagSize(data, start);
                // Skips over the first reference only when it is stored, using its packed length
                // to find the second field.
                if (!isAbsent(data, start) && (data[start] & 0x40) == 0x0) {
                    fieldPos += StoredObject.packedLongLen(data, fieldPos);
                }
                assert fieldPos < end;
                final long encoded = StoredObject.unpackLong(data, fieldPos);
                final long diff = StoredObject.getRelDiff(encoded);
                final long targetId = this.getPageAndSlot() + diff;
                final Page targetPage = this.getPageFromPS(targetId);
                final int targetSlot = StoredObject.getSlotFromPS(targetId);
                return StoredNode.nodeAt(targetPage, targetSlot);
            }
            return null;
        }
        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }

    StoredNode getSecondRef() {
        this.checkReadAuthority();
        return this.readSecondRef();
    }

    private StoredNode readSecondRefInner() {
        return this.readSecondRef();
    }

    /**
     * Mirror of writeRef for the second field, controlled by bit 0x20. Its position depends on
     * whether the first reference is stored, so that length is skipped each time the offset is
     * computed.
     */
    private void writeSecondRef(final StoredNode value) {
        Page slotPage = this.getPage();
        byte[] fbase = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(fbase, slot);
        int start = Page.readUnsignedShort(fbase, offset);
        int end = Page.readUnsignedShort(fbase, offset - 2);
        if (end > start) {
            if (fbase[start] <= -127) {
                long refPs;
                if (fbase[start] == -128) {
                    refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(fbase, start + 1));
                }
                else {
                    refPs = this.getForwardedOid();
                }
                slotPage = this.getPageFromPS(refPs);
                fbase = slotPage.getDataReadWrite();
                slot = StoredObject.getSlotFromPS(refPs);
                assert slot < Page.readUnsignedShort(fbase, 27) : slot;
                offset = StoredObject.getOffset(fbase, slot);
                start = Page.readUnsignedShort(fbase, offset);
                end = Page.readUnsignedShort(fbase, offset - 2);
                assert end > start;
            }
            int oldLen = 0;
            int valueOffset = 0;
            if (!isAbsent(fbase, start) && (fbase[start] & 0x20) == 0x0) {
                int fieldPos = start;
                fieldPos += flagSize(fbase, start);
                if (!isAbsent(fbase, start) && (fbase[start] & 0x40) == 0x0) {
                    fieldPos += StoredObject.packedLongLen(fbase, fieldPos);
                }
                valueOffset = fieldPos;
                assert valueOffset < end;
                oldLen = StoredObject.packedLongLen(fbase, valueOffset);
            }
            else {
                if (this.hasExtra()) {
                    slotPage = this.getPage();
                    fbase = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = StoredObject.getOffset(fbase, slot);
                    start = Page.readUnsignedShort(fbase, offset);
                    end = Page.readUnsignedShort(fbase, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }
                    if (fbase[start] <= -127) {
                        long refPs;
                        if (fbase[start] == -128) {
                            refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(fbase, start + 1));
                        }
                        else {
                            refPs = this.getForwardedOid();
                        }
                        slotPage = this.getPageFromPS(refPs);
                        fbase = slotPage.getDataReadWrite();
                        slot = StoredObject.getSlotFromPS(refPs);
                        assert slot < Page.readUnsignedShort(fbase, 27) : slot;
                        offset = StoredObject.getOffset(fbase, slot);
                        start = Page.readUnsignedShort(fbase, offset);
                        end = Page.readUnsignedShort(fbase, offset - 2);
                        assert end > start;
                    }
                }
                // Clears bit 0x20 to mark the second reference as present; the null branch sets it
                // again.
                fbase[start] &= 0xFFFFFFDF;
            }
            if (value == null) {
                // Null sets bit 0x20 and removes any existing bytes, which pulls the third
                // reference closer to the flag byte.
                fbase[start] |= 0x20;
                if (oldLen != 0) {
                    StoredObject.shrinkObject(fbase, slot, valueOffset, oldLen);
                }
            }
            else {
                final long diff = value.getPageAndSlot() - this.getPageAndSlot();
                assert diff != 0L : diff;
                final long encoded = StoredObject.getAbsDiff(diff);
                // The field was absent, so the insertion point is after the flag byte and after
                // the first reference when that one is stored.
                if (valueOffset == 0) {
                    int fieldPos = start;
                    fieldPos += flagSize(fbase, start);
                    if (!isAbsent(fbase, start) && (fbase[start] & 0x40) == 0x0) {
                        fieldPos += StoredObject.packedLongLen(fbase, fieldPos);
                    }
                    valueOffset = fieldPos;
                }
                final int len = StoredObject.packedLongLen(encoded);
                if (len < oldLen) {
                    StoredObject.shrinkObject(fbase, slot, valueOffset, oldLen - len);
                }
                else if (len > oldLen && StoredObject.enlarge(fbase, slot, valueOffset, len - oldLen)) {
                    // The distance from start is saved before the record is located again, as in
                    // writeRef.
                    final int relative = valueOffset - start;
                    slotPage = this.getPage();
                    fbase = slotPage.getDataReadWrite();
                    slot = this.getSlot();
                    offset = StoredObject.getOffset(fbase, slot);
                    start = Page.readUnsignedShort(fbase, offset);
                    end = Page.readUnsignedShort(fbase, offset - 2);
                    if (end > start) {
                        if (fbase[start] <= -127) {
                            long refPs;
                            if (fbase[start] == -128) {
                                refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(fbase, start + 1));
                            }
                            else {
                                refPs = this.getForwardedOid();
                            }
                            slotPage = this.getPageFromPS(refPs);
                            fbase = slotPage.getDataReadWrite();
                            slot = StoredObject.getSlotFromPS(refPs);
                            assert slot < Page.readUnsignedShort(fbase, 27) : slot;
                            offset = StoredObject.getOffset(fbase, slot);
                            start = Page.readUnsignedShort(fbase, offset);
                            end = Page.readUnsignedShort(fbase, offset - 2);
                            assert end > start;
                        }
                        valueOffset = start + relative;
                    }
                    else {
                        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                    }
                }
                StoredObject.packLong(fbase, valueOffset, encoded);
            }
        }
        else {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    void setSecondRef(final StoredNode value) {
        this.checkWriteAuthority();
        this.writeSecondRef(value);
    }

    private void setSecondRefInternal(final StoredNode value) {
        this.writeSecondRef(value);
    }

    /**
     * The third reference has no flag bit and is always stored after the optional fields. A packed
     * value of 0 stands for null, which is why writers never store a zero distance.
     */
    private ObjectRef readThirdRef() {
        this.checkInterrupt();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end > start) {
            if (data[start] <= -127) {
                long refPs;
                if (data[start] == -128) {
                    refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(data, start + 1));
                }
                else {
                    refPs = this.getForwardedOid();
                }
                slotPage = this.getPageFromPS(refPs);
                data = slotPage.getDataReadOnly();
                slot = StoredObject.getSlotFromPS(refPs);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = StoredObject.getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int fieldPos = start;
            fieldPos += flagSize(data, start);
            // The third field's position is found by skipping the flag byte, then each optional
            // reference that its bit says is stored.
            if (!isAbsent(data, start) && (data[start] & 0x40) == 0x0) {
                fieldPos += StoredObject.packedLongLen(data, fieldPos);
            }
            if (!isAbsent(data, start) && (data[start] & 0x20) == 0x0) {
                fieldPos += StoredObject.packedLongLen(data, fieldPos);
            }
            assert fieldPos < end;
            final long encoded = StoredObject.unpackLong(data, fieldPos);
            // 0 is the null encoding for this field, so no page lookup is attempted.
            if (encoded == 0L) {
                return null;
            }
            final long diff = StoredObject.getRelDiff(encoded);
            final long targetId = this.getPageAndSlot() + diff;
            final Page targetPage = this.getPageFromPS(targetId);
            final int targetSlot = StoredObject.getSlotFromPS(targetId);
            return ObjectRef.refAt(targetPage, targetSlot);
        }
        throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
    }

    ObjectRef getThirdRef() {
        this.checkReadAuthority();
        return this.readThirdRef();
    }

    private ObjectRef readThirdRefInner() {
        return this.readThirdRef();
    }

    /**
     * Rewrites the always-present third reference. Null is written as packed 0 instead of being
     * removed, so the field keeps at least the bytes packedLongLen(0) needs, and the record is
     * resized to match the new length.
     */
    private void writeThirdRef(final ObjectRef value) {
        Page slotPage = this.getPage();
        byte[] fbase = slotPage.getDataReadWrite();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(fbase, slot);
        int start = Page.readUnsignedShort(fbase, offset);
        int end = Page.readUnsignedShort(fbase, offset - 2);
        if (end > start) {
            if (fbase[start] <= -127) {
                long refPs;
                if (fbase[start] == -128) {
                    refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(fbase, start + 1));
                }
                else {
                    refPs = this.getForwardedOid();
                }
                slotPage = this.getPageFromPS(refPs);
                fbase = slotPage.getDataReadWrite();
                slot = StoredObject.getSlotFromPS(refPs);
                assert slot < Page.readUnsignedShort(fbase, 27) : slot;
                offset = StoredObject.getOffset(fbase, slot);
                start = Page.readUnsignedShort(fbase, offset);
                end = Page.readUnsignedShort(fbase, offset - 2);
                assert end > start;
            }
            int fieldPos = start;
            fieldPos += flagSize(fbase, start);
            if (!isAbsent(fbase, start) && (fbase[start] & 0x40) == 0x0) {
                fieldPos += StoredObject.packedLongLen(fbase, fieldPos);
            }
            if (!isAbsent(fbase, start) && (fbase[start] & 0x20) == 0x0) {
                fieldPos += StoredObject.packedLongLen(fbase, fieldPos);
            }
            int valueOffset = fieldPos;
            assert valueOffset < end;
            // Unlike the optional fields, old bytes always exist here, so oldLen is read directly.
            final int oldLen = StoredObject.packedLongLen(fbase, valueOffset);
            long encoded;
            if (value == null) {
                encoded = 0L;
            }
            else {
                final long diff = value.getPageAndSlot() - this.getPageAndSlot();
                assert diff != 0L : diff;
                encoded = StoredObject.getAbsDiff(diff);
            }
            final int len = StoredObject.packedLongLen(encoded);
            if (len < oldLen) {
                StoredObject.shrinkObject(fbase, slot, valueOffset, oldLen - len);
            }
            else if (len > oldLen && StoredObject.enlarge(fbase, slot, valueOffset, len - oldLen)) {
                // If enlarge reports true, the record is located again and valueOffset is rebuilt
                // from this saved distance.
                final int relative = valueOffset - start;
                slotPage = this.getPage();
                fbase = slotPage.getDataReadWrite();
                slot = this.getSlot();
                offset = StoredObject.getOffset(fbase, slot);
                start = Page.readUnsignedShort(fbase, offset);
                end = Page.readUnsignedShort(fbase, offset - 2);
                if (end > start) {
                    if (fbase[start] <= -127) {
                        long refPs;
                        if (fbase[start] == -128) {
                            refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(fbase, start + 1));
                        }
                        else {
                            refPs = this.getForwardedOid();
                        }
                        slotPage = this.getPageFromPS(refPs);
                        fbase = slotPage.getDataReadWrite();
                        slot = StoredObject.getSlotFromPS(refPs);
                        assert slot < Page.readUnsignedShort(fbase, 27) : slot;
                        offset = StoredObject.getOffset(fbase, slot);
                        start = Page.readUnsignedShort(fbase, offset);
                        end = Page.readUnsignedShort(fbase, offset - 2);
                        assert end > start;
                    }
                    valueOffset = start + relative;
                }
                else {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }
            }
            // Writes the encoded value, 0 for null, over the resized field.
            StoredObject.packLong(fbase, valueOffset, encoded);
        }
        else {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
    }

    void setThirdRef(final ObjectRef value) {
        this.checkWriteAuthority();
        this.writeThirdRef(value);
    }

    private void setThirdRefInternal(final ObjectRef value) {
        this.writeThirdRef(value);
    }

    /**
     * Flushes this page first so the other session reads current bytes, then wraps the same page
     * id and slot in that session.
     */
    public LibraryContextNode cloneAt(final Session session) {
        final Page origPage = this.getPage();
        origPage.flush();
        final Page clonePage = session.getPage(origPage.getPageId());
        return fromSlot(clonePage, this.getSlot());
    }

    @Override
    protected SerialFrame serializeFields(final DataStreamWriter serializer, final SerialFrame stack) throws IOException {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = this.getSlot();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refPs;
            if (data[start] == -128) {
                refPs = this.getPageAndSlot() + StoredObject.getRelDiff(StoredObject.unpackLong(data, start + 1));
            }
            else {
                refPs = this.getForwardedOid();
            }
            slotPage = this.getPageFromPS(refPs);
            data = slotPage.getDataReadOnly();
            slot = StoredObject.getSlotFromPS(refPs);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = StoredObject.getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fieldPos = start;
        // The flag byte is written as-is so the reader can tell which optional references follow;
        // fieldPos then moves past it.
        if (!isAbsent(data, start)) {
            final int value = data[fieldPos];
            serializer.writeByte((byte)value);
            ++fieldPos;
        }
        // Decodes the first reference and advances fieldPos past its bytes, so the next frame
        // starts reading at the second field.
        if (!isAbsent(data, start) && (data[start] & 0x40) == 0x0) {
            final long encoded = StoredObject.unpackLong(data, fieldPos);
            fieldPos += StoredObject.packedLongLen(encoded);
            final long diff = StoredObject.getRelDiff(encoded);
            final long targetId = this.getPageAndSlot() + diff;
            final Page targetPage = this.getPageFromPS(targetId);
            final int targetSlot = StoredObject.getSlotFromPS(targetId);
            final StoredNode value2 = StoredNode.nodeAt(targetPage, targetSlot);
            // The node's ObjectSerializeStep is returned on top of the chain, so the node is
            // written before FirstRefSerializeFrame continues with the second reference.
            SerialFrame next = new FirstRefSerializeFrame(slotPage, start, end, fieldPos, stack);
            next = new ObjectSerializeStep(value2, next);
            return next;
        }
        // With no first reference, the chain starts directly at the second field.
        return new FirstRefSerializeFrame(slotPage, start, end, fieldPos, stack);
    }

    @Override
    protected DeserializeStep deserializeFields(final Deserializer deserializer, final DeserializeStep stack) throws IOException {
        DeserializeStep next = stack;
        // One-element arrays shared by every frame in the chain, so all of them read the same flag
        // byte through flags[bytePos[0]].
        final byte[] flags = new byte[1];
        final int[] bytePos = new int[1];
        final byte firstByte = deserializer.readByte();
        bytePos[0] = 0;
        flags[0] = firstByte;
        final Session session = deserializer.getSession();
        // Starts at 1 for the flag byte and adds one byte per optional reference the flags
        // announce, plus one for the third reference. For example, flags 0x00 give 4 and flags
        // 0x60 give 2; the setters enlarge fields that need more bytes.
        int len = 1;
        if ((flags[bytePos[0]] & 0x40) == 0x0) {
            ++len;
        }
        if ((flags[bytePos[0]] & 0x20) == 0x0) {
            ++len;
        }
        ++len;
        final StoredObject owner = deserializer.currentOwner();
        final long ps = StoredObject.allocateObject(session, owner.getPageid(), len);
        final Page page = StoredObject.getPageFromPS(session, ps);
        final int slot = StoredObject.getSlotFromPS(ps);
        final byte[] data = page.getDataReadWrite();
        final int offset = StoredObject.getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // Only the flag byte is copied; reference bytes are filled later by the setters once each
        // target object exists.
        for (int i = 0; i < 1; ++i) {
            data[start + i] = flags[i];
        }
        // Binds this object to the new slot before any frame runs, since the setters compute
        // distances from getPageAndSlot().
        this.setPageAndSlot(page, slot);
        if ((flags[bytePos[0]] & 0x40) == 0x0) {
            final int type = deserializer.readByte();
            // A type byte of -128 marks a null reference, and no object follows in the stream.
            if (type == -128) {
                next = new FirstValueFrame(null, flags, bytePos, next);
            }
            else {
                // A placeholder node of the given type is filled by its ObjectDeserializeStep,
                // which is placed on top so it runs before FirstValueFrame stores the reference.
                final StoredNode value = StoredNode.newNode(null, 0, type);
                next = new FirstValueFrame(value, flags, bytePos, next);
                next = new ObjectDeserializeStep(value, next);
            }
        }
        else {
            next = new FirstValueFrame(null, flags, bytePos, next);
        }
        return next;
    }

    @Override
    public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
        final StoredNode firstRef = this.readRefInner();
        this.addReference(seen, objectsToProcess, firstRef);
        final StoredNode secondRef = this.readSecondRefInner();
        this.addReference(seen, objectsToProcess, secondRef);
        final ObjectRef thirdRef = this.readThirdRefInner();
        this.addReference(seen, objectsToProcess, thirdRef);
        this.addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public StoredObject cloneObjectTo(final Session session) {
        return this.cloneAt(session);
    }

    /**
     * Last deserialization frame: stores the third reference when one was read, then runs
     * deserializePostProcess. It always returns the remaining stack.
     */
    private class ValueRestoreFrame extends DeserializeStep
    {
        private final ObjectRef value;
        private final byte[] flags;
        private final int[] bytePos;
        
        ValueRestoreFrame(final ObjectRef value, final byte[] flags, final int[] bytePos, final DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
            this.bytePos = bytePos;
        }
        
        @Override
        protected DeserializeStep execute(final Deserializer deserializer, final DeserializeStep stack) throws IOException {
            // A null value leaves the third field untouched, so it keeps whatever the freshly
            // allocated record holds.
            if (this.value != null) {
                PackedReferenceObject.this.setThirdRefInternal(this.value);
            }
            PackedReferenceObject.this.deserializePostProcess(deserializer);
            return stack;
        }
    }
    
    /**
     * Stores the second reference, then always reads a type byte for the third reference, which
     * has no flag bit and so always appears in the stream.
     */
    private class SecondValueFrame extends DeserializeStep
    {
        private final StoredNode value;
        private final byte[] flags;
        private final int[] bytePos;
        
        SecondValueFrame(final StoredNode value, final byte[] flags, final int[] bytePos, final DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
            this.bytePos = bytePos;
        }
        
        @Override
        protected DeserializeStep execute(final Deserializer deserializer, final DeserializeStep stack) throws IOException {
            DeserializeStep next = stack;
            if (this.value != null) {
                PackedReferenceObject.this.setSecondRefInternal(this.value);
            }
            // -128 here means the third reference is null; any other value names the type of the
            // object to build.
            final int type = deserializer.readByte();
            if (type == -128) {
                next = new ValueRestoreFrame(null, this.flags, this.bytePos, next);
            }
            else {
                final ObjectRef value = ObjectRef.newRef(null, 0, type);
                next = new ValueRestoreFrame(value, this.flags, this.bytePos, next);
                next = new ObjectDeserializeStep(value, next);
            }
            return next;
        }
    }
    
    /**
     * Stores the first reference, then reads the second one only if the shared flag byte says it
     * was serialized.
     */
    private class FirstValueFrame extends DeserializeStep
    {
        private final StoredNode value;
        private final byte[] flags;
        private final int[] bytePos;
        
        FirstValueFrame(final StoredNode value, final byte[] flags, final int[] bytePos, final DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
            this.bytePos = bytePos;
        }
        
        @Override
        protected DeserializeStep execute(final Deserializer deserializer, final DeserializeStep stack) throws IOException {
            DeserializeStep next = stack;
            if (this.value != null) {
                PackedReferenceObject.this.setRefInternal(this.value);
            }
            // Reads the same flag byte that deserializeFields wrote, so the stream is read in the
            // same order the serializer wrote it.
            if ((this.flags[this.bytePos[0]] & 0x20) == 0x0) {
                final int type = deserializer.readByte();
                if (type == -128) {
                    next = new SecondValueFrame(null, this.flags, this.bytePos, next);
                }
                else {
                    final StoredNode value = StoredNode.newNode(null, 0, type);
                    next = new SecondValueFrame(value, this.flags, this.bytePos, next);
                    next = new ObjectDeserializeStep(value, next);
                }
            }
            else {
                next = new SecondValueFrame(null, this.flags, this.bytePos, next);
            }
            return next;
        }
    }
    
    /**
     * Final serialization frame; it runs serializePostProcess once all three references have been
     * queued.
     */
    private class SerializePostFrame extends PageSlotBase {
        SerializePostFrame(final Page slotPage, final int start, final int end, final int fieldPos, final SerialFrame next) {
            super(slotPage, start, end, fieldPos, next);
        }

        @Override
        protected SerialFrame serializeStep(final DataStreamWriter serializer, final SerialFrame stack) throws IOException {
            this.slotPage.getDataReadOnly();
            PackedReferenceObject.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Reads the third reference at the cursor and queues it, even when null, ahead of
     * SerializePostFrame. This matches the reader, which always expects a type byte for that
     * field.
     */
    private class SecondRefSerializeFrame extends PageSlotBase {
        SecondRefSerializeFrame(final Page slotPage, final int start, final int end, final int fieldPos, final SerialFrame next) {
            super(slotPage, start,
                end, fieldPos, next);
        }

        @Override
        protected SerialFrame serializeStep(final DataStreamWriter serializer, final SerialFrame stack) throws IOException {
            SerialFrame next = stack;
            final byte[] data = this.slotPage.getDataReadOnly();
            // freeSlots serves as the read cursor into the record; it starts at the fieldPos
            // handed to the constructor and moves past each packed value it reads.
            final long encoded = StoredObject.unpackLong(data, this.freeSlots);
            this.freeSlots += StoredObject.packedLongLen(encoded);
            ObjectRef value;
            // An encoded 0 is the third field's null, passed on as a null value.
            if (encoded == 0L) {
                value = null;
                }
            else {
                final long diff = PackedReferenceObject.getRelDiff(encoded);
                final long targetId = PackedReferenceObject.this.getPageAndSlot() + diff;
                final Page targetPage = PackedReferenceObject.this.getPageFromPS(targetId);
                final int targetSlot = StoredObject.getSlotFromPS(targetId);
                value = ObjectRef.refAt(targetPage, targetSlot);
                }
            // The post frame receives the advanced cursor, and the ObjectSerializeStep on top
            // writes the third reference before it.
            next = new SerializePostFrame(this.slotPage, this.start, this.end, this.freeSlots, next);
            next = new ObjectSerializeStep(value, next);
            return next;
        }
    }

    /**
     * Serializes the second reference when bit 0x20 is clear, then hands the advanced cursor to
     * SecondRefSerializeFrame for the third field.
     */
    private class FirstRefSerializeFrame extends PageSlotBase {
        FirstRefSerializeFrame(final Page slotPage, final int start, final int end, final int fieldPos, final SerialFrame next) {
            super(slotPage, start, end, fieldPos, next);
        }

        @Override
        protected SerialFrame serializeStep(final DataStreamWriter serializer, final SerialFrame stack) throws IOException {
            SerialFrame next = stack;
            final byte[] data = this.slotPage.getDataReadOnly();
            // The flag bit is read from the record's start, while the value itself is read at the
            // cursor left after the first reference.
            if (!isAbsent(data, this.start) && (data[this.start] & 0x20) == 0x0) {
                final long encoded = StoredObject.unpackLong(data, this.freeSlots);
                this.freeSlots += StoredObject.packedLongLen(encoded);
                final long diff = PackedReferenceObject.getRelDiff(encoded);
                final long targetId = PackedReferenceObject.this.getPageAndSlot() + diff;
                final Page targetPage = PackedReferenceObject.this.getPageFromPS(targetId);
                final int targetSlot = StoredObject.getSlotFromPS(targetId);
                final StoredNode value = StoredNode.nodeAt(targetPage, targetSlot);
                // The second node's ObjectSerializeStep goes on top, so it is written before the
                // third field's frame runs.
                next = new SecondRefSerializeFrame(this.slotPage, this.start, this.end, this.freeSlots, next);
                next = new ObjectSerializeStep(value, next);
            }
            else {
                // With no second reference stored, the cursor is passed on unchanged to the third
                // field.
                next = new SecondRefSerializeFrame(this.slotPage, this.start, this.end, this.freeSlots, next);
            }
            return next;
        }
    }
}
