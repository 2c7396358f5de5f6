package com.minetra.dom.as;
import com.minetra.core.index.IndexListNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

/**
 * Stores the fields of a schema document directly in a slotted page. After a fixed 3-byte header
 * and some optional blocks come four packed longs, in this order: nameBaseInternal, firstChildRef,
 * lastChildRef and indexListHead. Each accessor finds its field by skipping the same prefix, then
 * one more packed long per earlier field. If the layout changes, the skip sequence must change the
 * same way in all eight private accessors.
 */
abstract class DomSchemaDocumentStore extends DomDocument {

    //-------------------------------------------------------------------------------
    // field:   nameBaseInternal
    //-------------------------------------------------------------------------------

    private void setNameBaseInternalPrivate(Namebase value) {
        // Writes nameBaseInternal as a relative reference, resizing the object when the packed
        // width changes. Callers must already hold write permission, because this method does not
        // check it.
        Page slotpage = getPage();
        // Write access is taken up front because the same array is resized and written below.
        // After a redirect, data and slot refer to the target page, so shrinkObject and enlarge
        // act on the target.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end not past start means the slot holds no bytes for this object. The error is
        // reported with the class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a redirect to another page and slot. With -128, a
        // packed long after the marker holds a relative offset, decoded the same way as a field
        // reference. With -127, getForwardedOid supplies the target. Only one hop is followed, and
        // the target is expected to hold the real object bytes.
        if (data[start] <= -127) {
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int varOffsetWithoutOptional = 0;
        int oldLength = 0;
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        // The three fixed header bytes are skipped first. The flag bytes read below are at start +
        // 1 and start + 2 and are checked against the original start, not the moving offset.
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        // When bit 0x10 of the second header byte is clear, a length-prefixed block is present. It
        // is skipped whole: the width of the prefix plus the length it holds. Bit 0x08 controls
        // the next block in the same way.
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        // Bits 0x20 and 0x10 of the third header byte, when clear, each add one packed long before
        // nameBaseInternal.
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        //Begin nameBaseInternal
        // offsetTempVar has the offset of nameBaseInternal itself
        assert offsetTempVar < end;
        oldLength = packedLongLen(data, offsetTempVar);
        long initial;
        if (value == null) {
            // 0 is the null encoding; the matching getter returns null when it reads 0.
            initial = 0L;
        } else {
            // References are stored relative to this object's own page-and-slot rather than as
            // absolute ids. Example: this object is at P and the target at P + 12. The setter
            // stores getAbsDiff(12), and the getter rebuilds P + getRelDiff(stored), which is P +
            // 12.
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero diff would point at this object itself and would be written as 0, which reads
            // back as null.
            assert diff != 0L : diff;
            initial = getAbsDiff(diff);
        }
        int newLength = packedLongLen(initial);
        // A packed value's width depends on its magnitude, so the slot is resized by the exact
        // byte difference before the write. packLong must come after the resize, or it would
        // overwrite the next field or leave stray bytes. Example: the old value packs into 2 bytes
        // and the new one into 4, so the object grows by 2 at this offset.
        if (newLength < oldLength) {
            shrinkObject(data, slot, offsetTempVar, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, offsetTempVar, newLength - oldLength)) {
                // When enlarge returns true, the object's bytes may have moved, so data, slot and
                // start are all stale. The field's distance from the object start is saved before
                // the slot is resolved again, then reapplied. That distance stays valid because
                // the header and the earlier fields keep their size. When enlarge returns false,
                // the old data and offsetTempVar are used unchanged.
                varOffsetWithoutOptional = offsetTempVar - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                // The grown object can now sit behind a redirect marker even if it did not before,
                // so the marker check runs again on the freshly read slot.
                if (data[start] <= -127) {
                    long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refPageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refPageAndSlot);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // Re-derives the field position from the new start. Positions from before the
                // resize must not be reused after it.
                offsetTempVar = start + varOffsetWithoutOptional;
            }
        }
        packLong(data, offsetTempVar, initial);
        //End nameBaseInternal
    }

    /**
     * Checks write authority before any page access. The Unprotected variant performs the same
     * write without the check.
     */
    @Override
    protected void setNameBaseInternal(Namebase value) {
        checkWriteAuthority();
        setNameBaseInternalPrivate(value);
    }

    /**
     * Skips the write-authority check.
     */
    private void setNameBaseInternalUnprotected(Namebase value) {
        setNameBaseInternalPrivate(value);
    }

    //-------------------------------------------------------------------------------
    // field:   firstChildRef
    //-------------------------------------------------------------------------------

    private DomNode getFirstChildRefPrivate() {
        // Reads firstChildRef. Only the read paths call checkInterrupt.
        checkInterrupt();
        Page slotpage = getPage();
        // Getters only read and never resize, so a read-only view is enough.
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // Skips nameBaseInternal, which comes right before firstChildRef.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        // offsetTempVar has the offset of firstChildRef itself
        assert offsetTempVar < end;
        // A stored 0 means there is no child. Otherwise the value is turned back into an absolute
        // page-and-slot, and a node is built at that page and slot.
        long initial = unpackLong(data, offsetTempVar);
        if (initial == 0L) {
            return null;
        }
        long diff = getRelDiff(initial);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    /**
     * Checks read authority. The Unprotected variant reads without the check.
     */
    @Override
    protected DomNode getFirstChildRef() {
        checkReadAuthority();
        return getFirstChildRefPrivate();
    }

    private DomNode getFirstChildRefUnprotected() {
        return getFirstChildRefPrivate();
    }

    /**
     * Same write sequence as for nameBaseInternal, one packed long further in.
     */
    private void setFirstChildRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int varOffsetWithoutOptional = 0;
        int oldLength = 0;
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // This extra skip is what separates firstChildRef from nameBaseInternal. It must match the
        // getter.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        //Begin firstChildRef
        // offsetTempVar has the offset of firstChildRef itself
        assert offsetTempVar < end;
        oldLength = packedLongLen(data, offsetTempVar);
        long initial;
        if (value == null) {
            initial = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            initial = getAbsDiff(diff);
        }
        int newLength = packedLongLen(initial);
        if (newLength < oldLength) {
            // shrinkObject removes the surplus bytes at this offset. No earlier field moves, so
            // offsetTempVar stays valid for the write below.
            shrinkObject(data, slot, offsetTempVar, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, offsetTempVar, newLength - oldLength)) {
                varOffsetWithoutOptional = offsetTempVar - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refPageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refPageAndSlot);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                offsetTempVar = start + varOffsetWithoutOptional;
            }
        }
        packLong(data, offsetTempVar, initial);
        //End firstChildRef
    }

    @Override
    protected void setFirstChildRef(DomNode value) {
        checkWriteAuthority();
        setFirstChildRefPrivate(value);
    }

    private void setFirstChildRefUnprotected(DomNode value) {
        setFirstChildRefPrivate(value);
    }

    //-------------------------------------------------------------------------------
    // field:   lastChildRef
    //-------------------------------------------------------------------------------

    private DomNode getLastChildRefPrivate() {
        // Reads lastChildRef, the third packed long after the header prefix.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // Skips nameBaseInternal and then firstChildRef.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        // offsetTempVar has the offset of lastChildRef itself
        assert offsetTempVar < end;
        long initial = unpackLong(data, offsetTempVar);
        if (initial == 0L) {
            return null;
        }
        long diff = getRelDiff(initial);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    @Override
    protected DomNode getLastChildRef() {
        checkReadAuthority();
        return getLastChildRefPrivate();
    }

    private DomNode getLastChildRefUnprotected() {
        return getLastChildRefPrivate();
    }

    /**
     * Writes lastChildRef using the same resize-then-write sequence as the other setters.
     */
    private void setLastChildRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int varOffsetWithoutOptional = 0;
        int oldLength = 0;
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // The two skips must match the getter's, or reads and writes would land on different
        // fields.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        //Begin lastChildRef
        // offsetTempVar has the offset of lastChildRef itself
        assert offsetTempVar < end;
        oldLength = packedLongLen(data, offsetTempVar);
        long initial;
        if (value == null) {
            initial = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            initial = getAbsDiff(diff);
        }
        int newLength = packedLongLen(initial);
        if (newLength < oldLength) {
            shrinkObject(data, slot, offsetTempVar, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, offsetTempVar, newLength - oldLength)) {
                varOffsetWithoutOptional = offsetTempVar - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refPageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refPageAndSlot);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                offsetTempVar = start + varOffsetWithoutOptional;
            }
        }
        packLong(data, offsetTempVar, initial);
        //End lastChildRef
    }

    @Override
    protected void setLastChildRef(DomNode value) {
        checkWriteAuthority();
        setLastChildRefPrivate(value);
    }

    private void setLastChildRefUnprotected(DomNode value) {
        setLastChildRefPrivate(value);
    }

    /**
     * Reads indexListHead, the fourth packed long after the header prefix.
     */
    private IndexListNode getIndexListHeadPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // Skips nameBaseInternal, firstChildRef and lastChildRef.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        // offsetTempVar has the offset of indexListHead itself
        assert offsetTempVar < end;
        long initial = unpackLong(data, offsetTempVar);
        if (initial == 0L) {
            return null;
        }
        long diff = getRelDiff(initial);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // This field decodes to an IndexListNode, not a DomNode. The reference is decoded the same
        // way as in the other getters.
        return com.minetra.core.index.IndexListNode.newIndexListNode(idpage, idslot);
    }

    /**
     * Checks read authority. This accessor is public, unlike the child references.
     */
    @Override
    public com.minetra.core.index.IndexListNode getIndexListHead() {
        checkReadAuthority();
        return getIndexListHeadPrivate();
    }

    private IndexListNode getIndexListHeadUnprotected() {
        return getIndexListHeadPrivate();
    }

    /**
     * Writes indexListHead. A null value stores 0, which clears the list head.
     */
    private void setIndexListHeadPrivate(com.minetra.core.index.IndexListNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refPageAndSlot);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refPageAndSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int varOffsetWithoutOptional = 0;
        int oldLength = 0;
        // offsetTempVar walks over the object header and the fields stored before this one
        int offsetTempVar = start;
        offsetTempVar += 3;
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedIntLen(data, offsetTempVar);
        if ((data[start + 1] & 0x10) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        if ((data[start + 1] & 8) == 0) {
            offsetTempVar += packedIntLen(data, offsetTempVar) + unpackInt(data, offsetTempVar);
        }
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        if ((data[start + 2] & 0x20) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        if ((data[start + 2] & 0x10) == 0) {
            offsetTempVar += packedLongLen(data, offsetTempVar);
        }
        // Three skips, matching getIndexListHeadPrivate.
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        offsetTempVar += packedLongLen(data, offsetTempVar);
        //Begin indexListHead
        // offsetTempVar has the offset of indexListHead itself
        assert offsetTempVar < end;
        oldLength = packedLongLen(data, offsetTempVar);
        long initial;
        if (value == null) {
            initial = 0L;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            initial = getAbsDiff(diff);
        }
        int newLength = packedLongLen(initial);
        if (newLength < oldLength) {
            shrinkObject(data, slot, offsetTempVar, oldLength - newLength);
        } else if (newLength > oldLength) {
            if (enlarge(data, slot, offsetTempVar, newLength - oldLength)) {
                varOffsetWithoutOptional = offsetTempVar - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refPageAndSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                    slotpage = getPageFromPS(refPageAndSlot);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refPageAndSlot);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // Same re-derivation as in the other setters. offsetTempVar now indexes the array
                // returned by the fresh read-write access.
                offsetTempVar = start + varOffsetWithoutOptional;
            }
        }
        packLong(data, offsetTempVar, initial);
        //End indexListHead
    }

    /**
     * Checks write authority, then writes.
     */
    @Override
    public void setIndexListHead(com.minetra.core.index.IndexListNode value) {
        checkWriteAuthority();
        setIndexListHeadPrivate(value);
    }

    /**
     * Skips the write-authority check.
     */
    private void setIndexListHeadUnprotected(com.minetra.core.index.IndexListNode value) {
        setIndexListHeadPrivate(value);
    }

}
