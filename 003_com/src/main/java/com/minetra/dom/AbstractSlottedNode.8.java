package com.minetra.dom;

import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;

/**
 * Record layout helpers for a slotted node. Each record stores a target ref and then an owner ref,
 * both after a fixed run of packed fields. A flag bit marks each ref as absent: 4 for the target
 * ref and 2 for the owner ref.
 */
abstract class AbstractSlottedNode extends IndexedDomNode {

    /**
     * Writes the target ref as a packed distance from this node's own page-and-slot. A null value
     * clears it. The record is resized in place, so any offset read before a resize is stale
     * afterwards.
     */
    private void setTargetRef(PageSlotText value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int offset_ = Page.readUnsignedShort(data, offset);
        int offset1_ = Page.readUnsignedShort(data, offset - 2);
        // The slot's end offset must lie past its start, or the record is corrupt and error 104 is
        // raised with the class, page id and slot.
        if (offset1_ <= offset_) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 means the slot only forwards to the real record. -128
        // stores a relative distance after that byte, and -127 uses getForwardedOid. All later
        // reads and writes go to the forwarded page and slot.
        if (data[offset_] <= -127) {
            long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
            page = getPageFromPS(lpage);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(lpage);
            assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
            offset = getOffset(data, slot);
            offset_ = Page.readUnsignedShort(data, offset);
            offset1_ = Page.readUnsignedShort(data, offset - 2);
            assert (offset1_ > offset_);
        }
        int ownerpageOffset = 0, oldlen = 0;
        // The target ref is present only when the record is not large and flag bit 4 is clear.
        // Only then is there an old value whose length must be replaced.
        if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 4) == 0) {
            // This walk must skip every field in exactly the order the record stores them. Each
            // conditional step is an optional field guarded by its own flag bit. The ones that add
            // unpackInt skip a length-prefixed block. Changing the record layout means changing
            // every copy of this walk.
            ownerpageOffset = offset_;
            ownerpageOffset += getIdOffset(data, offset_);
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedIntLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x80) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x10) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 8) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += packedIntLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            // We are at the targetref
            assert (ownerpageOffset < offset1_);
            // oldlen is left at 0 when the ref is absent. The resize below then inserts the whole
            // new value instead of replacing bytes.
            oldlen = packedLongLen(data, ownerpageOffset);
        } else {
            // needsSearchableCopy may relocate or rewrite the record, so the page, slot and
            // offsets are resolved again before the flag byte is touched.
            if (needsSearchableCopy()) {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                offset_ = Page.readUnsignedShort(data, offset);
                offset1_ = Page.readUnsignedShort(data, offset - 2);
                if (offset1_ <= offset_) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[offset_] <= -127) {
                    long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
                    page = getPageFromPS(lpage);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(lpage);
                    assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
                    offset = getOffset(data, slot);
                    offset_ = Page.readUnsignedShort(data, offset);
                    offset1_ = Page.readUnsignedShort(data, offset - 2);
                    assert (offset1_ > offset_);
                }
            }
            // Clearing bit 4 marks the target ref as present before its bytes exist. The enlarge
            // below inserts them at the walked position.
            data[offset_ + getSearchableOffset(data, offset_)] &= ~4;
        }
        // For null, bit 4 is set again and any stored bytes are removed. A ref that was already
        // absent leaves the record size unchanged.
        if (value == null) {
            int flagsOffset = offset_;
            flagsOffset += getSearchableOffset(data, offset_);
            data[flagsOffset] |= 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, ownerpageOffset, oldlen);
            }
            return;
        }
        // Stored as a distance from this node, never as an absolute id. The assert rules out a
        // node referring to itself, which would give a distance of 0.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert (diff != 0) : (diff);
        diff = getAbsDiff(diff);
        // An ownerpageOffset of 0 means the walk above did not run because the ref was absent. The
        // insert position is found by the same walk, now that bit 4 is clear.
        if (ownerpageOffset == 0) {
            ownerpageOffset = offset_;
            ownerpageOffset += getIdOffset(data, offset_);
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedIntLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x80) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x10) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 8) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += packedIntLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
        }
        // Only the length difference is shrunk or inserted. For example, an old 2-byte value
        // replaced by a 3-byte one enlarges the record by 1 byte at the field.
        int len = packedLongLen(diff);
        if (len < oldlen) {
            shrinkObject(data, slot, ownerpageOffset, oldlen - len);
        } else if (len > oldlen) {
            // A true result from enlarge is handled as the record having moved. The field's
            // position relative to the record start is kept so it can be reapplied to the new
            // start.
            if (enlarge(data, slot, ownerpageOffset, len - oldlen)) {
                int recordRelOffset = ownerpageOffset - offset_;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                offset_ = Page.readUnsignedShort(data, offset);
                offset1_ = Page.readUnsignedShort(data, offset - 2);
                if (offset1_ <= offset_) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[offset_] <= -127) {
                    long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
                    page = getPageFromPS(lpage);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(lpage);
                    assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
                    offset = getOffset(data, slot);
                    offset_ = Page.readUnsignedShort(data, offset);
                    offset1_ = Page.readUnsignedShort(data, offset - 2);
                    assert (offset1_ > offset_);
                }
                ownerpageOffset = offset_ + recordRelOffset;
            }
        }
        packLong(data, ownerpageOffset, diff);
    }

    /**
     * Write path used by callers. The write-authority check runs before any page byte is modified.
     */
    void setTargetRefChecked(PageSlotText value) {
        checkWriteAuthority();
        setTargetRef(value);
    }

    /**
     * Skips the authority check. It is used while deserializing, where the check is not repeated
     * per field.
     */
    private void setTargetRefInternal(PageSlotText value) {
        setTargetRef(value);
    }

    /**
     * Returns the owner ref, or null when the record is large or flag bit 2 marks the owner ref as
     * absent.
     */
    private PageSlotText readOwnerRef() {
        checkInterrupt();
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int offset_ = Page.readUnsignedShort(data, offset);
        int offset1_ = Page.readUnsignedShort(data, offset - 2);
        if (offset1_ <= offset_) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[offset_] <= -127) {
            long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
            page = getPageFromPS(lpage);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(lpage);
            assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
            offset = getOffset(data, slot);
            offset_ = Page.readUnsignedShort(data, offset);
            offset1_ = Page.readUnsignedShort(data, offset - 2);
            assert (offset1_ > offset_);
        }

        int ownerpageOffset = 0;
        if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 2) == 0) {
            ownerpageOffset = offset_;
            ownerpageOffset += getIdOffset(data, offset_);
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedIntLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x80) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x10) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 8) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += packedIntLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            // Target ref
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 4) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
        } else {
            return null;
        }
        assert (ownerpageOffset < offset1_);
        // The stored value is turned back into a signed distance with getRelDiff and added to this
        // node's page-and-slot. This reverses the getAbsDiff encoding used by the setters.
        long d = unpackLong(data, ownerpageOffset);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return PageSlotText.of(idpage, idslot);
    }

    PageSlotText getOwnerRef() {
        checkReadAuthority();
        return readOwnerRef();
    }

    private PageSlotText getOwnerRefInternal() {
        return readOwnerRef();
    }

    /**
     * Same resize protocol as setTargetRef, but for the owner ref, guarded by bit 2. Its position
     * depends on whether a target ref is present, so it must be computed after any target ref
     * change.
     */
    private void setOwnerRef(PageSlotText value) {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int offset_ = Page.readUnsignedShort(data, offset);
        int offset1_ = Page.readUnsignedShort(data, offset - 2);
        if (offset1_ <= offset_) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[offset_] <= -127) {
            long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
            page = getPageFromPS(lpage);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(lpage);
            assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
            offset = getOffset(data, slot);
            offset_ = Page.readUnsignedShort(data, offset);
            offset1_ = Page.readUnsignedShort(data, offset - 2);
            assert (offset1_ > offset_);
        }
        int ownerpageOffset = 0, oldlen = 0;
        if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 2) == 0) {
            ownerpageOffset = offset_;
            ownerpageOffset += getIdOffset(data, offset_);
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedIntLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x80) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x10) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 8) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += packedIntLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            // Target ref
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 4) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            // We are at the ownerref
            assert (ownerpageOffset < offset1_);
            oldlen = packedLongLen(data, ownerpageOffset);
        } else {
            if (needsSearchableCopy()) {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                offset_ = Page.readUnsignedShort(data, offset);
                offset1_ = Page.readUnsignedShort(data, offset - 2);
                if (offset1_ <= offset_) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[offset_] <= -127) {
                    long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
                    page = getPageFromPS(lpage);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(lpage);
                    assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
                    offset = getOffset(data, slot);
                    offset_ = Page.readUnsignedShort(data, offset);
                    offset1_ = Page.readUnsignedShort(data, offset - 2);
                    assert (offset1_ > offset_);
                }
            }
            // Clearing bit 2 marks the owner ref as present. The enlarge below inserts its bytes.
            data[offset_ + getSearchableOffset(data, offset_)] &= ~2;
        }
        if (value == null) {
            int flagsOffset = offset_;
            flagsOffset += getSearchableOffset(data, offset_);
            // Setting bit 2 for null makes readOwnerRef return null without reading any bytes.
            data[flagsOffset] |= 2;
            if (oldlen != 0) {
                shrinkObject(data, slot, ownerpageOffset, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert (diff != 0) : (diff);
        diff = getAbsDiff(diff);
        if (ownerpageOffset == 0) {
            ownerpageOffset = offset_;
            ownerpageOffset += getIdOffset(data, offset_);
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedIntLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x80) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x40) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x10) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 8) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
            if (!isDetached(data, offset_) && (data[offset_ + getRefFlagOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += packedIntLen(data, ownerpageOffset);
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 0x20) == 0) {
                ownerpageOffset += (packedIntLen(data, ownerpageOffset) + unpackInt(data, ownerpageOffset));
            }
            ownerpageOffset += packedLongLen(data, ownerpageOffset);
            // Target ref
            if (!isLarge(data, offset_) && (data[offset_ + getSearchableOffset(data, offset_)] & 4) == 0) {
                ownerpageOffset += packedLongLen(data, ownerpageOffset);
            }
        }
        int len = packedLongLen(diff);
        if (len < oldlen) {
            shrinkObject(data, slot, ownerpageOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, ownerpageOffset, len - oldlen)) {
                int recordRelOffset = ownerpageOffset - offset_;
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                offset_ = Page.readUnsignedShort(data, offset);
                offset1_ = Page.readUnsignedShort(data, offset - 2);
                if (offset1_ <= offset_) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[offset_] <= -127) {
                    long lpage = (data[offset_] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, offset_ + 1))) : (getForwardedOid());
                    page = getPageFromPS(lpage);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(lpage);
                    assert (slot < Page.readUnsignedShort(data, 27)) : (slot);
                    offset = getOffset(data, slot);
                    offset_ = Page.readUnsignedShort(data, offset);
                    offset1_ = Page.readUnsignedShort(data, offset - 2);
                    assert (offset1_ > offset_);
                }
                // The record may have moved during enlarge, so the field offset is rebuilt from
                // the new record start.
                ownerpageOffset = offset_ + recordRelOffset;
            }
        }
        packLong(data, ownerpageOffset, diff);
    }

    void setOwnerRefChecked(PageSlotText value) {
        checkWriteAuthority();
        setOwnerRef(value);
    }

    private void setOwnerRefInternal(PageSlotText value) {
        setOwnerRef(value);
    }

    /**
     * Final serialization step. It writes the post-process data and then the owner fields, in the
     * same order DeserializeBlockFrame reads them back.
     */
    private class FinishSerialize extends PageSlotBase {

        FinishSerialize(Page page, int slot, int classid, int field, SerialFrame stack) {
            super(page, slot, classid, field, stack);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            page.getDataReadOnly();
            serializePostProcess(serializer);
            serializeOwnerFields(serializer);
            return stack;
        }
    }

    /**
     * Runs after the target object, if any, has been deserialized. It then reads the owner header
     * and schedules the owner object and the final block.
     */
    private class DeserializeHead extends DeserializeStep {

        DeserializeHead(PageSlotText pstext7, byte[] flags, int[] bytepos, DeserializeStep stack) {
            super(stack);
            entry = pstext7;
            this.flags = flags;
            this.bytePos = bytepos;
        }

        /** Executes this step related code and returns the new stack. */
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Target ref
            if (entry != null) {
                // The target ref is set before the owner ref because the owner ref's position in
                // the record depends on whether a target ref is stored.
                setTargetRefInternal(entry);
            }

            // The owner header byte is only in the stream when flag bit 2 is clear. Otherwise
            // nothing is read and the owner stays null.
            if ((flags[bytePos[1]] & 2) == 0) {
                int hdr = deserializer.readByte();
                // A header of -128 carries no object, so no owner ref is set.
                if (hdr == -128) {
                    stack = new DeserializeBlockFrame((PageSlotText) null, flags, bytePos, stack);
                } else {
                    PageSlotText pstext7 = PageSlotText.ofTyped(null, 0, hdr);
                    // Steps are pushed so that the last one pushed runs first. The owner object is
                    // deserialized before DeserializeBlockFrame stores a reference to it.
                    stack = new DeserializeBlockFrame(pstext7, flags, bytePos, stack);
                    stack = new ObjectDeserializeStep(pstext7, stack);
                }
            } else {
                stack = new DeserializeBlockFrame((PageSlotText) null, flags, bytePos, stack);
            }
            return stack;
        }
        private final PageSlotText entry;
        private final byte[] flags;
        private final int[] bytePos;
    }

    /**
     * First step of this node's chain. It stores the child ref, then reads the target header
     * guarded by flag bit 4.
     */
    private class ChildRefDeserializeFrame extends DeserializeStep {

        ChildRefDeserializeFrame(VersionNode veref, byte[] v, int[] b, DeserializeStep stack) {
            super(stack);
            childRef = veref;
            flags = v;
            bytePos = b;
        }

        /** Executes this step related code and returns the new stack. */
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Child refs, if available
            if (childRef != null) {
                storeChildRefDirect(childRef);
            }
            // Prepare for target ref handling
            if ((flags[bytePos[1]] & 4) == 0) {
                // The header byte is only read when bit 4 is clear. Reading it otherwise would
                // consume a byte belonging to the next field.
                int hdr = deserializer.readByte();
                if (hdr == -128) {
                    stack = new DeserializeHead((PageSlotText) null, flags, bytePos, stack);
                } else {
                    PageSlotText pstext7 = PageSlotText.ofTyped(null, 0, hdr);
                    stack = new DeserializeHead(pstext7, flags, bytePos, stack);
                    // ObjectDeserializeStep goes on top so the target object exists before
                    // DeserializeHead sets the target ref.
                    stack = new ObjectDeserializeStep(pstext7, stack);
                }
            } else {
                stack = new DeserializeHead((PageSlotText) null, flags, bytePos, stack);
            }
            return stack;
        }
        private final VersionNode childRef;
        private final byte[] flags;
        private final int[] bytePos;
    }

    /**
     * Last step of this node's chain. It sets the owner ref, reads the trailing fields in
     * serialization order and then pops the owner from the deserializer.
     */
    private class DeserializeBlockFrame extends DeserializeStep {

        DeserializeBlockFrame(PageSlotText pstext, byte[] v, int[] b, DeserializeStep stack) {
            super(stack);
            entry = pstext;
            flags = v;
            bytePos = b;
        }

        /** Executes this step related code and returns the new stack. */
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // Owner
            if (entry != null) {
                setOwnerRefInternal(entry);
            }
            deserializePostProcess(deserializer);
            deserializeOwnerFields(deserializer);
            // Must run after this node's own fields are read, so later steps see the enclosing
            // owner again.
            deserializer.popOwner();
            return stack;
        }
        private final PageSlotText entry;
        private final byte[] flags;
        private final int[] bytePos;
    }

    /**
     * Returns this node as seen through another session, at the same page id and slot.
     */
    public DomNode copyForSession(Session session) {
        Page origPage = getPage();
        // The original page is flushed before the other session fetches the page by id.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return fromPage(clonePage, getSlot());
    }
}
