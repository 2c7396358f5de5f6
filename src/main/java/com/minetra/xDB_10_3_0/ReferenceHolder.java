/*
 * Keeps a variable-length record in a page slot: one flag byte, then packed longs in a fixed
 * order. The order is a LibraryChildVersion reference, a VersionSpace reference, then an optional
 * LabelNode reference, an optional plain long and an optional CheckoutData reference. Each
 * optional field is present only while its flag bit (0x40, 0x20, 0x10) is clear, and references
 * are stored as the packed difference between the target's page-and-slot and this object's own.
 * Every read and write first locates the record and follows a forwarding stub when the flag byte
 * is -128. It then walks past the preceding fields using the same flag tests, and writes resize
 * the record with shrinkObject or enlarge before packing. Serialization and deserialization push
 * step objects onto a stack so a referenced object is handled before the frame that continues with
 * the later fields.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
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
 * Persistent object owned by a {@link com.minetra.dom.DomBasicLibraryChild} that stores packed references to related objects.
 */
abstract class ReferenceHolder extends StoredObject {

    ReferenceHolder(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Returns a Branch view of the record at this page and slot; no check of the record's contents
     * is made here.
     */
    public static Branch wrap(final Page page, final int slot) {
        return new Branch(page, slot);
    }

    /**
     * The type is not used.
     */
    public static Branch wrapTyped(final Page page, final int slot, final int type) {
        return new Branch(page, slot);
    }

    /**
     * Creates a new record on the owner's page and returns it as a Branch. The size count len ends
     * at 3: one for the flag byte and one each for the always-present ref and fc fields, the same
     * count deserializeFields reaches when all three optional bits are set. The three later offset
     * variables all equal 3.
     */
    public static Branch allocate(final DomBasicLibraryChild owner) {
        final Session session = owner.getSession();
        int len = 1;
        int offsetHead = len++;
        int offsetVersionSpace = len++;
        int offsetVersionLabelListHead = len;
        int offsetNextCheckoutId = len;
        int offsetFirstCheckoutData = len;

        // allocateObject returns a combined page-and-slot value, which is split into page and
        // slot; the record's start is then read from the slot's offset entry.
        final long ps = StoredObject.allocateObject(session, owner.getPageid(), len);
        final Page page = getPageFromPS(session, ps);
        final int slot = StoredObject.getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        final int offset = StoredObject.getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);

        // The flag byte starts as 0x0F and the three ORs below raise it to 0x7F, so a fresh record
        // reports no label node, no long value and no checkout data.
        bytes[start] = (byte) 0xF;

        // mark the label node, the long value and the checkout data as unset
        bytes[start] |= 0x40;
        bytes[start] |= 0x20;
        bytes[start] |= 0x10;

        return new Branch(page, slot);
    }

    /**
     * Loads the page named by the owner id and wraps slot 0 of it, so the owner is expected at the
     * first slot of its page.
     */
    DomBasicLibraryChild getOwner() {
        final long id = getOwnerId();
        final Page page = getSession().getPage(id);
        return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }

    // ______________________________________________________________________

    private LibraryChildVersion readRef() {
        // Reads the first field after the flag byte. A stored 0 means no reference and gives null.
        // Any other value is turned back into a signed difference by getRelDiff and added to this
        // object's own page-and-slot, so the target is found relative to this object even when the
        // record itself was forwarded elsewhere.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();

        // The slot's offset entry holds the record start, and the unsigned short two bytes before
        // it bounds the record; a record whose end is not after its start is reported as error 104
        // with the class name, page id and slot.
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // A flag byte of -128 marks a forwarding stub. The packed relative difference right after
        // that byte, added to this object's page-and-slot, gives the page and slot of the real
        // record, and offset, start and end are recomputed there.
        if (bytes[start] <= -1 << 7) {
            long refps = (bytes[start] == -1 << 7) ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        // pos skips the flag byte; ref is the first packed long of the record.
        int pos = start + 1;
        assert pos < end;
        long packed = unpackLong(bytes, pos);
        if (packed == 0) {
            return null;
        }
        // Example: with this object at page-and-slot P and the target at P+5, writeRef stored
        // getAbsDiff(5); here getRelDiff turns that back into 5, and P+5 is split into page and
        // slot.
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryChildVersion.wrap(idpage, idslot);
    }

    /**
     * Checks read authority before reading; the unchecked variant below skips the check.
     */
    LibraryChildVersion getRef() {
        checkReadAuthority();
        return readRef();
    }

    /**
     * Used by addAllReferences, which reads the field without an authority check.
     */
    private LibraryChildVersion readRefUnchecked() {
        return readRef();
    }

    /**
     * Replaces the ref field in place. The new value takes packedLongLen bytes, and the record is
     * first resized by the difference from the old field length so the later fields stay aligned:
     * shrinkObject removes surplus bytes at the field and enlarge inserts missing ones. A null
     * value is stored as 0, the marker readRef turns back into null.
     */
    private void writeRef(LibraryChildVersion value) {

        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Forwarding is resolved with writable bytes so the update lands in the real record rather
        // than in the stub.
        if (bytes[start] <= -1 << 7) {
            long refps = bytes[start] == -1 << 7 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                getForwardedOid();

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        int pos;
        int valuePos = 0;
        int oldlen = 0;

        pos = start + 1;
        valuePos = pos;
        assert valuePos < end;
        // oldlen is the byte length of the current packed value; it decides how far to shrink or
        // grow.
        oldlen = packedLongLen(bytes, valuePos);

        long d;
        if (value == null) {
            d = 0;
        } else {
            // The stored value is relative to this object's own page-and-slot, not to the page of
            // a forwarded record, matching how readRef resolves it. A difference of 0 would point
            // at this object itself, and the assertion rules that out.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }

        int len = packedLongLen(d);
        // Example: replacing a value that packs into 3 bytes with one that packs into 1 byte
        // removes 2 bytes at valuePos; the reverse inserts 2 bytes. Equal lengths need no resize.
        if (len < oldlen) {
            shrinkObject(bytes, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            // enlarging may move the object, so its location is looked up again
            boolean moved = enlarge(bytes, slot, valuePos, len - oldlen);
            if (moved) {
                // relative is the field's distance from start, 1 for ref, and is reapplied to the
                // new start once the record is located again below, through a stub if there is
                // one.
                int relative = valuePos - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // Same stub check as before the resize, since the moved record may again be
                // reached through a forwarding stub.
                if (bytes[start] <= -1 << 7) {
                    long refps = bytes[start] == -1 << 7 ?
                        getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                        getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        // Writes the packed value into exactly len bytes, which the resize above made available.
        packLong(bytes, valuePos, d);
    }

    /**
     * Checks write authority before writeRef; setRefUnchecked does the same write without the
     * check.
     */
    void setRef(LibraryChildVersion value) {
        checkWriteAuthority();
        writeRef(value);
    }

    void setRefUnchecked(LibraryChildVersion value) {
        writeRef(value);
    }


    // ______________________________________________________________________

    private VersionSpace readFc() {
        // Reads the second packed long, after skipping the ref field by its measured length. As
        // with ref, 0 means null, and any other value is a relative difference from this object's
        // page-and-slot to a VersionSpace.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Same forwarding step as in readRef.
        if (bytes[start] <= -1 << 7) {
            long refps = bytes[start] == -1 << 7 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                getForwardedOid();

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        int pos = start + 1;
        pos += packedLongLen(bytes, pos); // ref
        assert pos < end;

        long packed = unpackLong(bytes, pos);
        if (packed == 0) {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return VersionSpace.wrap(idpage, idslot);
    }

    /**
     * Checked entry point; readFcUnchecked serves addAllReferences.
     */
    VersionSpace getFc() {
        checkReadAuthority();
        return readFc();
    }

    private VersionSpace readFcUnchecked() {
        return readFc();
    }

    /**
     * Same resize-then-pack sequence as writeRef, applied to the field after ref. The ref length
     * is measured from the bytes each time because packed longs vary in size.
     */
    private void writeFc(VersionSpace value) {

        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Forwarding is resolved with writable bytes, as in writeRef.
        if (bytes[start] <= -1 << 7) {
            long refps = bytes[start] == -1 << 7 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                getForwardedOid();

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        int pos;
        int valuePos = 0;
        int oldlen = 0;

        pos = start + 1;
        pos += packedLongLen(bytes, pos); // ref

        valuePos = pos;
        assert valuePos < end;
        oldlen = packedLongLen(bytes, valuePos);

        long d;
        if (value == null) {
            d = 0;
        } else {
            // 0 stays reserved for null, as readFc treats it, so a non-null target must not be
            // this object itself.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }

        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(bytes, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            boolean moved = enlarge(bytes, slot, valuePos, len - oldlen);
            if (moved) {
                // relative here is 1 plus the ref field's length, reapplied to the relocated
                // start.
                int relative = valuePos - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                // The relocated record is checked for a forwarding stub again, as in writeRef.
                if (bytes[start] <= -1 << 7) {
                    long refps = bytes[start] == -1 << 7 ?
                        getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                        getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(bytes, valuePos, d);
    }

    /**
     * setFc checks write authority; writeFcUnchecked writes directly.
     */
    void setFc(VersionSpace value) {
        checkWriteAuthority();
        writeFc(value);
    }

    void writeFcUnchecked(VersionSpace value) {
        writeFc(value);
    }

    // ______________________________________________________________________

    private LabelNode readEv() {
        // Reads the optional label-node field. Unlike ref and fc, absence is shown by flag bit
        // 0x40 rather than by a stored 0, and when present the field follows ref and fc.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Same forwarding step as the other readers.
        if (bytes[start] <= -1 << 7) {
            long refps = bytes[start] == -1 << 7 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                getForwardedOid();

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }


        // Bit 0x40 set means no label node is stored, so nothing past fc is read.
        if ((bytes[start] & 0x40) != 0) {
            return null;
        }

        int pos = start + 1;

        pos += packedLongLen(bytes, pos); // ref
        pos += packedLongLen(bytes, pos); // fc

        assert pos < end;

        // No zero check here: the flag alone decides presence, so the packed value is always
        // decoded as a relative difference.
        long packed = unpackLong(bytes, pos);
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        return LabelNode.wrap(idpage, idslot);
    }

    /**
     * @return the label node, or null if it is not set
     */
    public LabelNode getLabelHead() {
        checkReadAuthority();
        return readEv();
    }

    private LabelNode readEvUnchecked() {
        return readEv();
    }

    /**
     * Sets or clears the label-node field while keeping flag bit 0x40 in step with whether its
     * bytes exist. An absent field is first marked present by clearing the bit, leaving valuePos
     * and oldlen at 0 so a later step computes where to insert. A present field has its position
     * and old length measured.
     */
    private void writeEv(LabelNode value) {

        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Forwarding is resolved with writable bytes so the flag change and the value both go to
        // the real record.
        if (bytes[start] <= -1 << 7) {
            long refps = bytes[start] == -1 << 7 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                getForwardedOid();

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        int pos;
        int valuePos = 0;
        int oldlen = 0;

        if ((bytes[start] & 0x40) != 0) {
            pos = start;
            bytes[pos] &= ~0x40;
        } else {
            pos = start + 1;
            pos += packedLongLen(bytes, pos); // ref

            pos += packedLongLen(bytes, pos); // fc
            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(bytes, valuePos);
        }

        // Clearing sets the bit again and, when bytes existed (oldlen not 0), removes all of them.
        // Example: clearing an already absent field clears and then sets the bit and removes
        // nothing, so the record is unchanged.
        if (value == null) {
            pos = start;
            bytes[pos] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, valuePos, oldlen);
            }
            return;
        }

        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);

        // valuePos is still 0 only when the field was absent; the insertion point is right after
        // fc, so with oldlen 0 the enlarge below inserts all len bytes there.
        if (valuePos == 0) {
            pos = start + 1;
            pos += packedLongLen(bytes, pos); // ref

            pos += packedLongLen(bytes, pos); // fc
            valuePos = pos;
        }

        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(bytes, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            boolean moved = enlarge(bytes, slot, valuePos, len - oldlen);
            if (moved) {
                // relative is the label field's distance from start, 1 plus the ref and fc
                // lengths, reapplied once the record is found again.
                int relative = valuePos - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (bytes[start] <= -1 << 7) {
                    long refps = bytes[start] == -1 << 7 ?
                        getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                        getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(bytes, valuePos, d);
    }

    /**
     * Replaces whatever label node is stored rather than adding to a list; null removes the field
     * and sets bit 0x40.
     */
    public void addLabelNode(LabelNode value) {
        checkWriteAuthority();
        writeEv(value);
    }

    /**
     * Used by DeserializeFieldsFrame to store a rebuilt label node without an authority check.
     */
    private void writeEvUnchecked(LabelNode value) {
        writeEv(value);
    }

    // ______________________________________________________________________

    private long readLong() {
        // Reads the optional plain long, which follows ref, fc and the label node when that is
        // present. It is stored as the packed value itself, not as a relative difference, and an
        // absent field (bit 0x20 set) reads as 0.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Same forwarding step as the other readers.
        if (bytes[start] <= -1 << 7) {
            long refps = bytes[start] == -1 << 7 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        if ((bytes[start] & 0x20) != 0) {
            return 0L;
        }

        int pos = start + 1;

        pos += packedLongLen(bytes, pos); // ref

        pos += packedLongLen(bytes, pos); // fc

        // The label field is skipped only when bit 0x40 is clear, since an absent label takes no
        // bytes.
        if((bytes[start] & 0x40) == 0)
        	pos += packedLongLen(bytes, pos); // label node

        assert pos < end;
        long packed = unpackLong(bytes, pos);
        return packed;
    }

    /**
     * Checked read; addAllReferences never reads this field because it holds no reference.
     */
    long getLong() {
        checkReadAuthority();
        return readLong();
    }

    /**
     * Stores a plain long using the same presence scheme as writeEv, with bit 0x20. Zero is never
     * stored as bytes: writing 0L removes the field and sets the bit, and readLong then returns 0L
     * from the flag. Example: writing 0 over a value that packed into 2 bytes sets 0x20 and
     * shrinks those 2 bytes away.
     */
    private void writeLong(long value) {

        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Forwarding is resolved with writable bytes, as in the other writers.
        if (bytes[start] <= -1 << 7) {
            long refps = bytes[start] == -1 << 7 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                getForwardedOid();

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        int pos;
        int valuePos = 0;
        int oldlen = 0;

        if ((bytes[start] & 0x20) != 0) {
            pos = start;
            bytes[pos] &= ~0x20;
        } else {
            pos = start + 1;
            pos += packedLongLen(bytes, pos);
            pos += packedLongLen(bytes, pos);
            if ((bytes[start] & 0x40)==0){
                pos += packedLongLen(bytes, pos);
            }
            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(bytes, valuePos);
        }


        if (value == 0L) {
            pos = start;
            bytes[pos] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, valuePos, oldlen);
            }
            return;
        }

        // The field was absent before this call, so the insertion point comes after ref, fc and,
        // if present, the label node.
        if (valuePos == 0) {
            pos = start + 1;
            pos += packedLongLen(bytes, pos); // ref

            pos += packedLongLen(bytes, pos); // fc
            if ((bytes[start] & 0x40)==0){
                pos += packedLongLen(bytes, pos);
            }
            valuePos = pos;
        }

        // The length comes from the raw value, because no relative encoding applies to this field.
        int len = packedLongLen(value);
        if (len < oldlen) {
            shrinkObject(bytes, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            boolean moved = enlarge(bytes, slot, valuePos, len - oldlen);
            if (moved) {
                int relative = valuePos - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (bytes[start] <= -1 << 7) {
                    long refps = bytes[start] == -1 << 7 ?
                        getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                        getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(bytes, valuePos, value);

    }

    /**
     * setLong checks write authority; writeLongUnchecked is called from deserialization.
     */
    void setLong(long value) {
        checkWriteAuthority();
        writeLong(value);
    }

    private void writeLongUnchecked(long value) {
        writeLong(value);
    }

    // ______________________________________________________________________

    private CheckoutData readHandle() {
        // Reads the optional CheckoutData reference, the last field. Reaching it needs every
        // earlier flag test: ref and fc are always skipped, the label node only if 0x40 is clear
        // and the long only if 0x20 is clear. Bit 0x10 set means absent and gives null.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Same forwarding step as the other readers.
        if (bytes[start] <= -1 << 7) {
            long refps = bytes[start] == -1 << 7 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                getForwardedOid();

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        if ((bytes[start] & 0x10) != 0) {
            return null;
        }

        int pos = start + 1;

        pos += packedLongLen(bytes, pos); // ref
        pos += packedLongLen(bytes, pos); // fc
        if((bytes[start] & 0x40)==0){ // skip the label node
           pos += packedLongLen(bytes, pos);
        }
        if((bytes[start] & 0x20)==0){
           pos += packedLongLen(bytes, pos);
        }

        assert pos < end;
        // As with the label node, presence is decided by the flag, and the value is a relative
        // difference from this object's page-and-slot.
        long packed = unpackLong(bytes, pos);
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return CheckoutData.wrap(idpage, idslot);
    }

    /**
     * Checked entry point; readHandleUnchecked serves addAllReferences.
     */
    CheckoutData getHandle() {
        checkReadAuthority();
        return readHandle();
    }

    private CheckoutData readHandleUnchecked() {
        return readHandle();
    }

    /**
     * Same presence-flag scheme as writeEv, with bit 0x10. Because this field comes last,
     * inserting or removing its bytes shifts no other field, but its position still depends on
     * which earlier optional fields are present.
     */
    private void writeHandle(CheckoutData value) {

        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadWrite();
        int slot = getSlot();

        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Forwarding is resolved with writable bytes, as in the other writers.
        if (bytes[start] <= -1 << 7) {
            long refps = bytes[start] == -1 << 7 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                    getForwardedOid();

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        int pos;
        int valuePos = 0;
        int oldlen = 0;


        if ((bytes[start] & 0x10) != 0) {
            pos = start;
            bytes[pos] &= ~0x10;
        } else {
            pos = start + 1;
            pos += packedLongLen(bytes, pos); // ref
            pos += packedLongLen(bytes, pos); // fc
            if ((bytes[start] & 0x40)==0){
               pos += packedLongLen(bytes, pos);
            }
            if ((bytes[start] & 0x20)==0){
                pos += packedLongLen(bytes, pos);
            }
            valuePos = pos;
            assert valuePos < end;
            oldlen = packedLongLen(bytes, valuePos);
        }

        // Clearing sets bit 0x10 and removes any existing bytes; clearing an absent field leaves
        // the record unchanged.
        if (value == null) {
            pos = start;
            bytes[pos] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(bytes, slot, valuePos, oldlen);
            }
            return;
        }

        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);

        // The field was absent, so it is placed after every preceding field that is present.
        if (valuePos == 0) {
            pos = start + 1;
            pos += packedLongLen(bytes, pos); // ref
            pos += packedLongLen(bytes, pos); // fc
            if ((bytes[start] & 0x40)==0){
               pos += packedLongLen(bytes, pos);
            }
            if ((bytes[start] & 0x20)==0){
                pos += packedLongLen(bytes, pos);
            }
            valuePos = pos;
        }

        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(bytes, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            boolean moved = enlarge(bytes, slot, valuePos, len - oldlen);
            if (moved) {
                // relative is the checkout field's distance from start, reapplied once the
                // relocated record is found.
                int relative = valuePos - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();

                offset = getOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                }

                if (bytes[start] <= -1 << 7) {
                    long refps = bytes[start] == -1 << 7 ?
                        getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                        getForwardedOid();

                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();

                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = Page.readUnsignedShort(bytes, offset);
                    end = Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        packLong(bytes, valuePos, d);
    }

    /**
     * setHandle checks write authority first; writeHandleUnchecked is used by
     * DeserializePostFrame.
     */
    void setHandle(CheckoutData value) {

        checkWriteAuthority();
        writeHandle(value);
    }

    private void writeHandleUnchecked(CheckoutData value) {
        writeHandle(value);
    }

    // ______________________________________________________________________

    @Override
    public Branch cloneObjectTo(Session session) {
        // The original page is flushed before the target session fetches the page with the same
        // id. The clone keeps the same slot, so it addresses the same record position in that
        // session's copy of the page.
        Page origPage = getPage();
        origPage.flush();

        Page clonePage = session.getPage(origPage.getPageId());

        return new Branch(clonePage, getSlot());
    }

    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        // Writes the flag byte to the stream and starts the chain of steps that writes the rest.
        // When a label node is present, its SerializeObjectStep is pushed on top of a
        // SerializeFieldsFrame, so the node is written first and the frame then resumes from pos,
        // just past the label field.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        }

        // Same forwarding step as the readers, so serialization reads the real record.
        if (bytes[start] <= -1 << 7) {
            long refps = bytes[start] == -1 << 7 ?
                getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) :
                getForwardedOid();

            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();

            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }

        int pos = start;

        // The flag byte is written as read, so the reader learns which optional fields follow.
        int type = bytes[pos];
        serializer.writeByte((byte) type);
        pos++;

        // ref and fc are skipped
        long offset1 = unpackLong(bytes, pos);
        pos += packedLongLen(offset1);
        long offset2 = unpackLong(bytes, pos);
        pos += packedLongLen(offset2);

        if ((bytes[start] & 0x40) == 0) {
            long packed = unpackLong(bytes, pos);
            pos += packedLongLen(packed);
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            LabelNode valueNode = LabelNode.wrap(idpage, idslot);

            // slotpage, start, end and pos go to the frame so it can resume without walking the
            // earlier fields again.
            stack = new SerializeFieldsFrame(slotpage, start, end, pos, stack);
            stack = new SerializeObjectStep(valueNode, stack);
        } else {
            // With no label node the frame is pushed alone and runs next.
            stack = new SerializeFieldsFrame(slotpage, start, end, pos, stack);
        }
	   return stack;
    }

    /**
     * Second stage of serialization: copies the long field if present and, if a checkout data
     * reference is present, pushes its object step on top of the final SerializePostFrame.
     * freeSpace serves as the read cursor, starting where serializeFields stopped.
     */
    private class SerializeFieldsFrame extends SlotPageStep {

        SerializeFieldsFrame(Page slotpage, int start, int end, int pos, WriteTask next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            // The page bytes are fetched again because other steps may have run since
            // serializeFields.
            byte[] bytes = slotPage.getDataReadOnly();

            if ((bytes[start] & 0x20) == 0){
                // the packed long value is copied as is
                assert freeSpace < end;
                int len = packedLongLen(bytes, freeSpace);
                serializer.writeRawBytes(bytes, freeSpace, len);
                freeSpace += len;
            }

            // The checkout data reference is resolved against the enclosing object's
            // page-and-slot, as in readHandle.
            if ((bytes[start] & 0x10) == 0){
               CheckoutData value;
               long offset = unpackLong(bytes, freeSpace);
               freeSpace += packedLongLen(offset);
               long diff = StoredObject.getRelDiff(offset);
               long id = ReferenceHolder.this.getPageAndSlot() + diff;
               Page idpage = ReferenceHolder.this.getPageFromPS(id);
               int idslot = StoredObject.getSlotFromPS(id);
               value = CheckoutData.wrap(idpage, idslot);
               // Post frame below, object step on top: the checkout data is written before
               // post-processing runs.
               stack = new SerializePostFrame(slotPage, start, end, freeSpace, stack);
               stack = new SerializeObjectStep(value, stack);
            } else {
                stack = new SerializePostFrame(slotPage, start, end, freeSpace, stack);
            }
            return stack;
        }
    }

    /**
     * Final serialization step; it runs serializePostProcess on the enclosing object and returns
     * the rest of the stack unchanged.
     */
    private class SerializePostFrame extends SlotPageStep {

        SerializePostFrame(Page slotpage, int start, int end, int pos, WriteTask next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
            slotPage.getDataReadOnly();
            ReferenceHolder.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Rebuilds a record from the stream. It reads the flag byte, sizes a new record from it,
     * allocates that record, writes the flag byte and makes this object point at it with
     * setPageAndSlot. The optional fields are filled in later by the frames, through the unchecked
     * writers.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        byte[] flags = new byte[1];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = deserializer.readByte();
        }

        Session session = deserializer.getSession();

        // len counts 1 for the flag byte, 2 for ref and fc, and 1 for each optional field whose
        // bit is clear. Example: flags 0x7F give 3, as in allocate; flags 0x0F give 6.
        int len = 1;

        len++;
        len++;


        if ((flags[0] & 0x40) == 0) {
            len++;
        }

        if ((flags[0] & 0x20) == 0) {
            len++;
        }

		if ((flags[0] & 0x10) == 0) {
            len++;
        }

        // The new record goes on the page of the deserializer's current owner, just as allocate
        // uses the owner's page.
        StoredObject owner = deserializer.currentOwner();
        long ps = StoredObject.allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = StoredObject.getSlotFromPS(ps);

        byte[] bytes = page.getDataReadWrite();
        int offset = getOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);

        for (int i = 0; i < flags.length; i++) {
            bytes[start + i] = flags[i];
        }

        // setPageAndSlot must run before any frame writes, since the writers locate the record
        // through this object's page and slot.
        setPageAndSlot(page, slot);

        if ((flags[0] & 0x40) == 0) {
            // A type byte of -128 means no label node object follows. Otherwise an unplaced
            // LabelNode of that type (null page, slot 0) is created and its DeserializeObjectStep
            // is pushed on top, so it is read before the frame stores it.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializeFieldsFrame(null, flags, stack);
            } else {
                LabelNode value = LabelNode.wrapTyped(null, 0, type);
                stack = new DeserializeFieldsFrame(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
        } else {
            stack = new DeserializeFieldsFrame(null, flags, stack);
        }
        return stack;
    }

    /**
     * Runs after the label node, if any, has been read. It stores the node, reads and stores the
     * long if bit 0x20 is clear, then handles the checkout data type byte the same way as the
     * label node. The order of reads must match what serializeFields and SerializeFieldsFrame
     * wrote.
     */
    private class DeserializeFieldsFrame extends DeserializeStep {

        private final LabelNode value;
        private final byte[] flags;

        DeserializeFieldsFrame(LabelNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // value is null when the label bit was set or the type byte was -128; then writeEv is
            // not called and the flag byte stays as written from the stream.
            if (value != null) {
                ReferenceHolder.this.writeEvUnchecked(value);
            }

			// Fields are written in record order, so each writer finds the preceding fields
			// already in their final form when it skips them.
			if ((flags[0] & 0x20) == 0){
                long value = deserializer.readLong();
                ReferenceHolder.this.writeLongUnchecked(value);
            }

            // The checkout data type byte follows the long in the stream; -128 again means no
            // object follows.
            if ((flags[0] & 0x10) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializePostFrame(null, flags, stack);
                } else {
                    CheckoutData value = CheckoutData.wrapTyped(null, 0, type);
                    stack = new DeserializePostFrame(value, flags, stack);
                    stack = new DeserializeObjectStep(value, stack);
                }
            } else {
                stack = new DeserializePostFrame(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Last deserialization step: stores the checkout data read by the step above it, if any, then
     * runs deserializePostProcess.
     */
    private class DeserializePostFrame extends DeserializeStep {

        private final CheckoutData value;
        private final byte[] flags;

        DeserializePostFrame(CheckoutData value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (value != null) {
                ReferenceHolder.this.writeHandleUnchecked(value);
            }

            ReferenceHolder.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * Reports the four reference fields through addReference, reading them without authority
     * checks; the plain long holds no reference and is not reported. Absent or zero fields reach
     * addReference as null. addNonXodObjectReferences then adds its own references.
     */
    @Override
    public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
        LibraryChildVersion object = readRefUnchecked();
        addReference(seen, objectsToProcess, object);
        VersionSpace object1 = readFcUnchecked();
        addReference(seen, objectsToProcess, object1);
        LabelNode object2 = readEvUnchecked();
        addReference(seen, objectsToProcess, object2);
        CheckoutData object3 = readHandleUnchecked();
        addReference(seen, objectsToProcess, object3);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
