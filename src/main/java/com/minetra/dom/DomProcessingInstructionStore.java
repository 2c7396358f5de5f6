/*
 * Stores a DOM processing-instruction node as a variable-length record in a page slot, and reads
 * and writes its fields straight from the page byte array. Each accessor first finds the record's
 * start and end in the slot directory, follows a forwarding tag to the real slot, then walks the
 * layout: a tag byte, a flag byte, optional packed relative references to parent, next sibling and
 * previous sibling, a length-prefixed target, and a value that runs to the end of the slot.
 * Strings longer than a third of a page are kept outside the slot as big strings and stand in the
 * record as an 8-byte id. Setters resize the slot in place and, when the resize returns true, look
 * the slot up again before writing. Serialization writes the flags and both strings;
 * deserialization allocates a small slot and grows it through the same setters.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Declares no fields of its own: all state lives in the page bytes at the page and slot given to
 * the constructor, so two wrappers of the same page and slot see the same data.
 */
abstract class DomProcessingInstructionStore extends DomNode {

    DomProcessingInstructionStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without reading or writing any of its bytes.
     */
    public static DomProcessingInstruction newDomProcessingInstruction(Page page, int slot) {
        return new DomProcessingInstruction(page, slot);
    }

    public static DomProcessingInstruction newDomProcessingInstruction(Page page, int slot, int type) {
        return new DomProcessingInstruction(page, slot);
    }

    /**
     * Builds a new record. It first computes the slot size from both strings, then allocates the
     * slot on the owner's page and writes the header, the target length and both strings. The
     * layout is 2 header bytes, 1 byte reserved for the parent reference, the packed target
     * length, the target bytes, then the value bytes with no length prefix. The next-sibling and
     * previous-sibling fields take no bytes because the flags mark both as null.
     */
    public static DomProcessingInstruction createDomProcessingInstruction(DomDocument owner, int type, int nodeType, String target, String value) {
        Session session = owner.getSession();
        // len is a running byte offset; after the header it stands at 2, and the increment below
        // reserves one byte for the parent field.
        int len = 2;
        int offsetParentRef = len;
        len++;
        int offsetNextSiblingRef = len;
        int offsetPrevSiblingRef = len;
        int offsetTarget = len;
        boolean bigTarget = false;
        // The target length prefix therefore starts at byte 3 of the record, right after the
        // reserved parent byte.
        int offsetlengthTarget = len;
        int lengthTarget = Page.encodedLength(target);
        // strings larger than a third of a page are stored as a separate big string
        if (lengthTarget > session.getPageSize() / 3) {
            bigTarget = true;
            // With a page size of 4096 the threshold is 4096 / 3 = 1365, so a 1366-byte target is
            // replaced by an 8-byte id and the prefix records 8.
            lengthTarget = 8;
        }
        // The width of the prefix depends on the value packed, so the target offset is known only
        // after the prefix width is counted.
        len += packedIntLen(lengthTarget);
        offsetTarget = len;
        len += lengthTarget;
        int offsetValue = len;
        boolean bigValue = false;
        int lengthValue = Page.encodedLength(value);
        // The value follows the same big-string rule but has no length prefix, because it runs to
        // the end of the slot.
        if (lengthValue > session.getPageSize() / 3) {
            bigValue = true;
            lengthValue = 8;
        }
        len += lengthValue;
        // allocateObject returns one combined page-and-slot number, which is split below into the
        // page and the slot index.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        // The slot directory entry gives the position where the record starts in the page array.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Tag byte: the top two bits hold type and the low six bits hold nodeType; for example,
        // type 1 and nodeType 7 give 0x40 | 0x07 = 0x47.
        data[start] = (byte) 0;
        data[start] = (byte) (data[start] | ((type & 3) << 6));
        data[start] = (byte) (data[start] | ((nodeType & 63) << 0));
        // Flag byte: the low bits start as 7, 0x40 marks the next sibling as null and 0x10 marks
        // the previous sibling as null; 0x08 stays clear, so the parent is read from the reserved
        // byte.
        data[start + 1] = (byte) 7;
        data[start + 1] = (byte) (data[start + 1] | 0x40);
        data[start + 1] = (byte) (data[start + 1] | 0x10);
        packInt(data, start + offsetlengthTarget, lengthTarget);
        // After packBigString the array is fetched again, and only then is the 8-byte id written
        // into the slot.
        if (bigTarget) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, target);
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetTarget, stringId);
        } else {
            Page.writeString(data, start + offsetTarget, target);
        }
        if (bigValue) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, value);
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetValue, stringId);
        } else {
            Page.writeString(data, start + offsetValue, value);
        }
        // The returned wrapper points at the newly allocated slot, not at the owner.
        return new DomProcessingInstruction(page, slot);
    }

    /**
     * Finds the owning document by loading the page whose id is the owner id and wrapping slot 0
     * of that page.
     */
    DomDocument getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }

    /**
     * Reads bit 0x80 of the flag byte. The prelude that every accessor shares reads the record's
     * start and end from the slot directory, throws OBJECT_DEAD when the range is empty, and
     * redirects to another slot when the tag is -128 or -127.
     */
    @Override
    public boolean getReadOnly() {
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] dataReadOnly = slotpage.getDataReadOnly();
        long ps = getPageAndSlot();
        int offset = getOffset(dataReadOnly, slot);
        int start = Page.readUnsignedShort(dataReadOnly, offset);
        int end = Page.readUnsignedShort(dataReadOnly, offset - 2);
        // An end that is not past start means the slot holds no bytes, so the object is reported
        // as dead.
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = dataReadOnly[start];
        int pos = start;
        // follow a forwarded object to its real slot
        if (tag <= -127) {
            // For tag -128 the packed long after the tag is a relative distance from this object's
            // page-and-slot number; for -127 the target comes from getForwardedOid.
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(dataReadOnly, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            dataReadOnly = slotpage.getDataReadOnly();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(dataReadOnly, 27) : slot;
            offset = getOffset(dataReadOnly, slot);
            start = Page.readUnsignedShort(dataReadOnly, offset);
            end = Page.readUnsignedShort(dataReadOnly, offset - 2);
            assert end > start;
            pos = start;
        }
        // pos now points at the flag byte of the real record, which may be the forwarded one.
        pos++;
        return (dataReadOnly[pos] & 0x80) != 0;
    }

    /**
     * Sets or clears only bit 0x80 of the flag byte. The record keeps its size, so no shrink or
     * grow is needed, and the write goes to the forwarded record when the tag points there.
     */
    @Override
    public void setReadOnly(boolean v) {
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] data = slotpage.getDataReadWrite();
        long ps = getPageAndSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = data[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
            pos = start;
        }
        pos++;
        if (v) {
            data[pos] = (byte) (data[pos] | 0x80);
        } else {
            data[pos] = (byte) (data[pos] & ((byte) ~(0x80)));
        }
    }

    /**
     * Returns the parent as a node, or null when the stored packed value is 0. A zero distance is
     * never stored, so 0 is free to mean null.
     */
    private DomNode getParentRefPrivate() {
        checkInterrupt();
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] dataReadOnly = slotpage.getDataReadOnly();
        long ps = getPageAndSlot();
        int offset = getOffset(dataReadOnly, slot);
        int start = Page.readUnsignedShort(dataReadOnly, offset);
        int end = Page.readUnsignedShort(dataReadOnly, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = dataReadOnly[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(dataReadOnly, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            dataReadOnly = slotpage.getDataReadOnly();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(dataReadOnly, 27) : slot;
            offset = getOffset(dataReadOnly, slot);
            start = Page.readUnsignedShort(dataReadOnly, offset);
            end = Page.readUnsignedShort(dataReadOnly, offset - 2);
            assert end > start;
            pos = start;
        }
        long diff;
        // flag 0x08: the parent is the object directly before this one
        if ((dataReadOnly[pos + 1] & 0x08) != 0) {
            diff = -1L;
        } else {
            pos += 2;
            assert pos < end;
            // Without the flag, the field right after the two header bytes holds getAbsDiff of the
            // distance, and getRelDiff turns it back into a signed offset.
            long x = unpackLong(dataReadOnly, pos);
            if (x == 0L) return null; else diff = getRelDiff(x);
        }
        // Page-and-slot numbers are plain longs, so the parent is this object's number plus the
        // distance; with the 0x08 flag set and this object at 1000, the parent is 999.
        long id = ps + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return newDomNode(idpage, idslot);
    }

    /**
     * Checks read authority before reading; getParentRefUnprotected skips the check and is used
     * while collecting references.
     */
    DomNode getParentRef() {
        checkReadAuthority();
        return getParentRefPrivate();
    }

    private final DomNode getParentRefUnprotected() {
        return getParentRefPrivate();
    }

    /**
     * Rewrites the parent field in place. It first notes whether a field exists (flag 0x08 clear)
     * and how many bytes it takes, then picks the new encoding: null as packed 0, a distance of -1
     * as the flag with no bytes, and any other distance as a packed absolute diff. The record is
     * then shrunk or grown by the difference in width before the new value is packed.
     */
    private void setParentRefPrivate(DomNode v) {
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] data = slotpage.getDataReadWrite();
        long ps = getPageAndSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = data[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
            pos = start;
        }
        int oldlen = 0;
        int off = 0;
        // After clearing the flag here, off and oldlen stay 0, so the field is inserted later at
        // the byte right after the header.
        if ((data[pos + 1] & 0x08) != 0) {
            data[pos + 1] = (byte) (data[pos + 1] & ((byte) ~(0x08)));
        } else {
            pos += 2;
            off = pos;
            assert pos < end;
            // oldlen is the byte width of the current packed value and sets how far the record is
            // shrunk or grown.
            oldlen = packedLongLen(data, pos);
        }
        long newv = 0L;
        long diff = 0L;
        if (v == null) {
            newv = 0L;
        } else {
            diff = v.getPageAndSlot() - getPageAndSlot();
            // A zero distance is asserted away, which keeps packed 0 reserved for null.
            assert diff != 0L : diff;
            // A parent at distance -1 costs no field bytes: the flag is set and any old field
            // bytes are removed.
            if (diff == -1) {
                data[start + 1] = (byte) (data[start + 1] | 0x08);
                if (oldlen != 0) shrinkObject(data, slot, off, oldlen);
                return;
            }
            newv = getAbsDiff(diff);
        }
        // off is still 0 only when the flag was set on entry, so the field position is the byte
        // after the header.
        if (off == 0) {
            pos += 2;
            off = pos;
        }
        int newlen = packedLongLen(newv);
        // Example: replacing an old 1-byte field with a value that needs 3 bytes grows the record
        // by 2 at off; going back shrinks it by 2.
        if (newlen < oldlen) {
            shrinkObject(data, slot, off, oldlen - newlen);
        } else if (newlen > oldlen) {
            // When enlarge returns true, the earlier array, start and offset are dropped: the slot
            // is looked up again, forwarding is followed, and off is rebuilt from its distance to
            // the record start.
            if (enlarge(data, slot, off, newlen - oldlen)) {
                int relative = off - start;
                page = getPage();
                slot = getSlot();
                slotpage = page;
                data = slotpage.getDataReadWrite();
                ps = getPageAndSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                tag = data[start];
                pos = start;
                if (tag <= -127) {
                    long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(nOid);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(nOid);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                    pos = start;
                }
                off = start + relative;
            }
        }
        // The value is packed only after the record has exactly the width it needs.
        packLong(data, off, newv);
    }

    /**
     * Write authority is checked before the change; the unprotected variant skips the check.
     */
    void setParentRef(DomNode v) {
        checkWriteAuthority();
        setParentRefPrivate(v);
    }

    private final void setParentRefUnprotected(DomNode v) {
        setParentRefPrivate(v);
    }

    /**
     * Returns null when flag 0x40 is set, returns the following object when 0x20 is set, and
     * otherwise reads a packed relative distance stored after the parent field.
     */
    private DomNode getNextSiblingRefPrivate() {
        checkInterrupt();
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] dataReadOnly = slotpage.getDataReadOnly();
        long ps = getPageAndSlot();
        int offset = getOffset(dataReadOnly, slot);
        int start = Page.readUnsignedShort(dataReadOnly, offset);
        int end = Page.readUnsignedShort(dataReadOnly, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = dataReadOnly[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(dataReadOnly, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            dataReadOnly = slotpage.getDataReadOnly();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(dataReadOnly, 27) : slot;
            offset = getOffset(dataReadOnly, slot);
            start = Page.readUnsignedShort(dataReadOnly, offset);
            end = Page.readUnsignedShort(dataReadOnly, offset - 2);
            assert end > start;
            pos = start;
        }
        if ((dataReadOnly[pos + 1] & 0x40) != 0) {
            return null;
        }
        long diff;
        // flag 0x20: the next sibling is the object directly after this one
        if ((dataReadOnly[pos + 1] & 0x20) != 0) {
            diff = 1L;
        } else {
            pos += 2;
            // The parent field is skipped only when it is stored (flag 0x08 clear); pos + 1 - 2
            // points at the flag byte again.
            if ((dataReadOnly[pos + 1 - 2] & 0x08) == 0) {
                pos += packedLongLen(dataReadOnly, pos);
            }
            assert pos < end;
            long x = unpackLong(dataReadOnly, pos);
            diff = getRelDiff(x);
        }
        // With 0x20 set and this object at 1000, the result is object 1001.
        long id = ps + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return newDomNode(idpage, idslot);
    }

    DomNode getNextSiblingRef() {
        checkReadAuthority();
        return getNextSiblingRefPrivate();
    }

    private final DomNode getNextSiblingRefUnprotected() {
        return getNextSiblingRefPrivate();
    }

    /**
     * Uses the same resize scheme as the parent setter, but with two flags: 0x40 for null and 0x20
     * for distance +1. A set flag is cleared on entry, at most one flag is set again before
     * returning, and the packed field exists only when neither flag is set.
     */
    private void setNextSiblingRefPrivate(DomNode v) {
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] data = slotpage.getDataReadWrite();
        long ps = getPageAndSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = data[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
            pos = start;
        }
        int oldlen = 0;
        int off = 0;
        if ((data[pos + 1] & 0x40) != 0) {
            data[pos + 1] = (byte) (data[pos + 1] & ((byte) ~(0x40)));
        } else if ((data[pos + 1] & 0x20) != 0) {
            data[pos + 1] = (byte) (data[pos + 1] & ((byte) ~(0x20)));
        } else {
            pos += 2;
            // The next-sibling field sits after the parent field, whose width is skipped when that
            // field is present.
            if ((data[start + 1] & 0x08) == 0) {
                pos += packedLongLen(data, pos);
            }
            off = pos;
            assert pos < end;
            oldlen = packedLongLen(data, pos);
        }
        long newv = 0L;
        long diff = 0L;
        // Unlike the parent, a null next sibling is stored as a flag with no field bytes.
        if (v == null) {
            data[start + 1] = (byte) (data[start + 1] | 0x40);
            if (oldlen != 0) shrinkObject(data, slot, off, oldlen);
            return;
        }
        diff = v.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        // A next sibling at distance +1 also needs no field bytes.
        if (diff == 1) {
            data[start + 1] = (byte) (data[start + 1] | 0x20);
            if (oldlen != 0) shrinkObject(data, slot, off, oldlen);
            return;
        }
        newv = getAbsDiff(diff);
        // off is 0 when a flag was set on entry, so the insertion point is computed now from the
        // header and the parent field.
        if (off == 0) {
            pos += 2;
            if ((data[start + 1] & 0x08) == 0) {
                pos += packedLongLen(data, pos);
            }
            off = pos;
        }
        int newlen = packedLongLen(newv);
        if (newlen < oldlen) {
            shrinkObject(data, slot, off, oldlen - newlen);
        } else if (newlen > oldlen) {
            // As in the parent setter, a true result from enlarge makes the method resolve the
            // slot again before it writes.
            if (enlarge(data, slot, off, newlen - oldlen)) {
                int relative = off - start;
                page = getPage();
                slot = getSlot();
                slotpage = page;
                data = slotpage.getDataReadWrite();
                ps = getPageAndSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                tag = data[start];
                pos = start;
                if (tag <= -127) {
                    long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(nOid);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(nOid);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                    pos = start;
                }
                off = start + relative;
            }
        }
        packLong(data, off, newv);
    }

    void setNextSiblingRef(DomNode v) {
        checkWriteAuthority();
        setNextSiblingRefPrivate(v);
    }

    private final void setNextSiblingRefUnprotected(DomNode v) {
        setNextSiblingRefPrivate(v);
    }

    /**
     * Returns null when flag 0x10 is set. Otherwise it skips the parent field and, unless 0x40 or
     * 0x20 is set, the next-sibling field, then decodes the distance. There is no adjacency flag
     * for the previous sibling, so any non-null value is a packed field.
     */
    private DomNode getPrevSiblingRefPrivate() {
        checkInterrupt();
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] dataReadOnly = slotpage.getDataReadOnly();
        long ps = getPageAndSlot();
        int offset = getOffset(dataReadOnly, slot);
        int start = Page.readUnsignedShort(dataReadOnly, offset);
        int end = Page.readUnsignedShort(dataReadOnly, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = dataReadOnly[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(dataReadOnly, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            dataReadOnly = slotpage.getDataReadOnly();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(dataReadOnly, 27) : slot;
            offset = getOffset(dataReadOnly, slot);
            start = Page.readUnsignedShort(dataReadOnly, offset);
            end = Page.readUnsignedShort(dataReadOnly, offset - 2);
            assert end > start;
            pos = start;
        }
        if ((dataReadOnly[pos + 1] & 0x10) != 0) {
            return null;
        }
        long diff = ((long) 0);
        pos += 2;
        if ((dataReadOnly[pos + 1 - 2] & 0x08) == 0) {
            pos += packedLongLen(dataReadOnly, pos);
        }
        // The empty branches mean the next-sibling field takes no bytes when either of those flags
        // is set.
        if ((dataReadOnly[start + 1] & 0x40) != 0) {
        } else if ((dataReadOnly[start + 1] & 0x20) != 0) {
        } else {
            pos += packedLongLen(dataReadOnly, pos);
        }
        assert pos < end;
        long x = unpackLong(dataReadOnly, pos);
        diff = getRelDiff(x);
        long id = ps + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return newDomNode(idpage, idslot);
    }

    DomNode getPrevSiblingRef() {
        checkReadAuthority();
        return getPrevSiblingRefPrivate();
    }

    private final DomNode getPrevSiblingRefUnprotected() {
        return getPrevSiblingRefPrivate();
    }

    /**
     * Only flag 0x10 (null) applies here. Any non-null previous sibling, including one at distance
     * -1, is stored as a packed absolute diff after the parent and next-sibling fields.
     */
    private void setPrevSiblingRefPrivate(DomNode v) {
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] data = slotpage.getDataReadWrite();
        long ps = getPageAndSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = data[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
            pos = start;
        }
        int oldlen = 0;
        int off = 0;
        // Clearing 0x10 leaves off at 0, so the field is placed later, once the fields before it
        // have been skipped.
        if ((data[pos + 1] & 0x10) != 0) {
            data[pos + 1] = (byte) (data[pos + 1] & ((byte) ~(0x10)));
        } else {
            pos += 2;
            if ((data[start + 1] & 0x08) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) != 0) {
            } else if ((data[start + 1] & 0x20) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            off = pos;
            assert pos < end;
            oldlen = packedLongLen(data, pos);
        }
        long newv = 0L;
        long diff = 0L;
        // A null previous sibling sets the flag and drops the old field bytes.
        if (v == null) {
            data[start + 1] = (byte) (data[start + 1] | 0x10);
            if (oldlen != 0) shrinkObject(data, slot, off, oldlen);
            return;
        }
        diff = v.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        newv = getAbsDiff(diff);
        if (off == 0) {
            pos += 2;
            if ((data[start + 1] & 0x08) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 0x40) != 0) {
            } else if ((data[start + 1] & 0x20) != 0) {
            } else {
                pos += packedLongLen(data, pos);
            }
            off = pos;
        }
        int newlen = packedLongLen(newv);
        if (newlen < oldlen) {
            shrinkObject(data, slot, off, oldlen - newlen);
        } else if (newlen > oldlen) {
            // A true result from enlarge leads to the same slot lookup again as in the other
            // setters.
            if (enlarge(data, slot, off, newlen - oldlen)) {
                int relative = off - start;
                page = getPage();
                slot = getSlot();
                slotpage = page;
                data = slotpage.getDataReadWrite();
                ps = getPageAndSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                tag = data[start];
                pos = start;
                if (tag <= -127) {
                    long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(nOid);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(nOid);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                    pos = start;
                }
                off = start + relative;
            }
        }
        packLong(data, off, newv);
    }

    void setPrevSiblingRef(DomNode v) {
        checkWriteAuthority();
        setPrevSiblingRefPrivate(v);
    }

    private final void setPrevSiblingRefUnprotected(DomNode v) {
        setPrevSiblingRefPrivate(v);
    }

    /**
     * Skips the stored reference fields in the order parent, next sibling, previous sibling, then
     * reads the packed target length and the bytes after it.
     */
    private String getTargetPrivate() {
        checkInterrupt();
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] dataReadOnly = slotpage.getDataReadOnly();
        long ps = getPageAndSlot();
        int offset = getOffset(dataReadOnly, slot);
        int start = Page.readUnsignedShort(dataReadOnly, offset);
        int end = Page.readUnsignedShort(dataReadOnly, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = dataReadOnly[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(dataReadOnly, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            dataReadOnly = slotpage.getDataReadOnly();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(dataReadOnly, 27) : slot;
            offset = getOffset(dataReadOnly, slot);
            start = Page.readUnsignedShort(dataReadOnly, offset);
            end = Page.readUnsignedShort(dataReadOnly, offset - 2);
            assert end > start;
            pos = start;
        }
        pos += 2;
        // Each reference field is skipped only when the flags say it is stored.
        if ((dataReadOnly[start + 1] & 0x08) == 0) {
            pos += packedLongLen(dataReadOnly, pos);
        }
        if ((dataReadOnly[start + 1] & 0x40) != 0) {
        } else if ((dataReadOnly[start + 1] & 0x20) != 0) {
        } else {
            pos += packedLongLen(dataReadOnly, pos);
        }
        if ((dataReadOnly[start + 1] & 0x10) != 0) {
        } else {
            pos += packedLongLen(dataReadOnly, pos);
        }
        assert pos < end;
        // len is the stored byte count without its own prefix, and limit marks where the value
        // begins.
        int len = unpackInt(dataReadOnly, pos);
        pos += packedIntLen(len);
        int limit = pos + len;
        assert pos <= end;
        assert limit <= end;
        // A non-empty field whose first byte is zero is read as an 8-byte big-string id, and the
        // text is loaded through the session.
        if (dataReadOnly[pos] == ((byte) 0) && len > 0) {
            assert len == 8 : len;
            long stringId = getBigStringId(dataReadOnly, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(dataReadOnly, pos, limit);
        }
    }

    /**
     * Public accessor that checks read authority before decoding.
     */
    public String getTarget() {
        checkReadAuthority();
        return getTargetPrivate();
    }

    private final String getTargetUnprotected() {
        return getTargetPrivate();
    }

    /**
     * Replaces the target and keeps the value bytes that follow it. The old field size is the
     * prefix width plus the stored length. The new size is the new prefix width plus the encoded
     * or big-string length, and the slot is resized at the field start by the difference.
     */
    private void setTargetPrivate(String v) {
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] data = slotpage.getDataReadWrite();
        long ps = getPageAndSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = data[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
            pos = start;
        }
        int oldlen = 0;
        int off = 0;
        boolean oldIsBigString = false;
        long oldBigStringId = 0L;
        int len = 0;
        boolean isBigString = false;
        int lenlen = 0;
        pos += 2;
        if ((data[start + 1] & 0x08) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x40) != 0) {
        } else if ((data[start + 1] & 0x20) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x10) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        off = pos;
        assert pos < end;
        int oldStringLength = unpackInt(data, pos);
        int oldtmp = packedIntLen(oldStringLength);
        int oldPos = pos + oldtmp;
        // Example: if a 5-byte target has a 1-byte prefix, oldlen is 6; a 20-byte replacement
        // whose prefix is also 1 byte needs 21, so the record grows by 15 at off.
        oldlen += oldtmp + oldStringLength;
        assert oldStringLength >= 0;
        assert oldPos <= end;
        // The old big-string id is read before the resize, because the bytes at oldPos are
        // rewritten afterwards.
        if (data[oldPos] == ((byte) 0) && oldStringLength > 0) {
            assert oldStringLength == 8 : oldStringLength;
            oldIsBigString = true;
            oldBigStringId = getBigStringId(data, oldPos);
        }
        len = Page.encodedLength(v);
        // Applies the same third-of-a-page rule as at creation, using this object's page size.
        if (len > getPageSize() / 3) {
            isBigString = true;
            len = 8;
        }
        lenlen = packedIntLen(len);
        // len now covers both prefix and payload, so it can be compared with oldlen.
        len += lenlen;
        if (len < oldlen) {
            shrinkObject(data, slot, off, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, off, len - oldlen)) {
                int relative = off - start;
                page = getPage();
                slot = getSlot();
                slotpage = page;
                data = slotpage.getDataReadWrite();
                ps = getPageAndSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                tag = data[start];
                pos = start;
                if (tag <= -127) {
                    long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(nOid);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(nOid);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                    pos = start;
                }
                off = start + relative;
            }
        }
        // the stored length excludes the length prefix itself
        packInt(data, off, len - lenlen);
        // off moves past the prefix to the place where the payload is written.
        off += lenlen;
        // There are four cases. Big to big rewrites the existing big string and leaves its id in
        // the slot. Small to big creates a big string and writes its id. Big to small deletes the
        // old big string, then writes the text. Small to small just writes the text.
        if (isBigString) {
            if (oldIsBigString) {
                repackBigString(getSession(), getOwnerId(), oldBigStringId, v);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), v);
                // The array is fetched again after packBigString, before the id is written.
                data = slotpage.getDataReadWrite();
                setBigStringId(data, off, stringId);
            }
        } else {
            if (oldIsBigString) {
                deleteBigString(getSession(), getOwnerId(), oldBigStringId);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, off, v);
        }
    }

    void setTarget(String v) {
        checkWriteAuthority();
        setTargetPrivate(v);
    }

    private final void setTargetUnprotected(String v) {
        setTargetPrivate(v);
    }

    /**
     * The value has no length prefix: it starts right after the target's prefix and payload and
     * ends at the slot end, so its length is end minus pos.
     */
    private String getValuePrivate() {
        checkInterrupt();
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] dataReadOnly = slotpage.getDataReadOnly();
        long ps = getPageAndSlot();
        int offset = getOffset(dataReadOnly, slot);
        int start = Page.readUnsignedShort(dataReadOnly, offset);
        int end = Page.readUnsignedShort(dataReadOnly, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = dataReadOnly[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(dataReadOnly, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            dataReadOnly = slotpage.getDataReadOnly();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(dataReadOnly, 27) : slot;
            offset = getOffset(dataReadOnly, slot);
            start = Page.readUnsignedShort(dataReadOnly, offset);
            end = Page.readUnsignedShort(dataReadOnly, offset - 2);
            assert end > start;
            pos = start;
        }
        pos += 2;
        if ((dataReadOnly[start + 1] & 0x08) == 0) {
            pos += packedLongLen(dataReadOnly, pos);
        }
        if ((dataReadOnly[start + 1] & 0x40) != 0) {
        } else if ((dataReadOnly[start + 1] & 0x20) != 0) {
        } else {
            pos += packedLongLen(dataReadOnly, pos);
        }
        if ((dataReadOnly[start + 1] & 0x10) != 0) {
        } else {
            pos += packedLongLen(dataReadOnly, pos);
        }
        // packedIntLen reads the prefix width at pos and unpackInt reads its value, so their sum
        // steps over the whole target field.
        pos += packedIntLen(dataReadOnly, pos) + unpackInt(dataReadOnly, pos);
        int limit = end;
        assert pos <= end;
        assert limit <= end;
        // The same zero-first-byte rule marks a big-string id; an empty value, where limit equals
        // pos, goes to decodeString with an empty range.
        if (dataReadOnly[pos] == ((byte) 0) && limit > pos) {
            assert limit - pos == 8;
            long stringId = getBigStringId(dataReadOnly, pos);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(dataReadOnly, pos, limit);
        }
    }

    /**
     * Package-level accessor that checks read authority.
     */
    String getValue() {
        checkReadAuthority();
        return getValuePrivate();
    }

    private final String getValueUnprotected() {
        return getValuePrivate();
    }

    /**
     * Replaces the value at the tail of the record. Because the value runs to the slot end, its
     * old size is end minus its start and no prefix is written. The slot is shrunk or grown by the
     * difference, and then the same four big-string cases as in the target setter apply.
     */
    private void setValuePrivate(String v) {
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] data = slotpage.getDataReadWrite();
        long ps = getPageAndSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = data[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
            pos = start;
        }
        int oldlen = 0;
        int off = 0;
        boolean oldIsBigString = false;
        long oldBigStringId = 0L;
        int len = 0;
        boolean isBigString = false;
        pos += 2;
        if ((data[start + 1] & 0x08) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x40) != 0) {
        } else if ((data[start + 1] & 0x20) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 0x10) != 0) {
        } else {
            pos += packedLongLen(data, pos);
        }
        pos += packedIntLen(data, pos) + unpackInt(data, pos);
        off = pos;
        // Example: in a record ending at 140 with the value starting at 130, the value is 10
        // bytes; a 4-byte replacement shrinks the record by 6.
        int oldStringLength = end - off;
        int oldPos = off;
        oldlen += oldStringLength;
        assert oldStringLength >= 0;
        assert oldPos <= end;
        if (data[oldPos] == ((byte) 0) && oldStringLength > 0) {
            assert oldStringLength == 8 : oldStringLength;
            oldIsBigString = true;
            oldBigStringId = getBigStringId(data, oldPos);
        }
        len = Page.encodedLength(v);
        if (len > getPageSize() / 3) {
            isBigString = true;
            len = 8;
        }
        // Unlike the target, the size compared here is the payload alone, because the value stores
        // no prefix.
        if (len < oldlen) {
            shrinkObject(data, slot, off, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, off, len - oldlen)) {
                int relative = off - start;
                page = getPage();
                slot = getSlot();
                slotpage = page;
                data = slotpage.getDataReadWrite();
                ps = getPageAndSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                tag = data[start];
                pos = start;
                if (tag <= -127) {
                    long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(nOid);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(nOid);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                    pos = start;
                }
                off = start + relative;
            }
        }
        if (isBigString) {
            if (oldIsBigString) {
                repackBigString(getSession(), getOwnerId(), oldBigStringId, v);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), v);
                data = slotpage.getDataReadWrite();
                setBigStringId(data, off, stringId);
            }
        } else {
            if (oldIsBigString) {
                deleteBigString(getSession(), getOwnerId(), oldBigStringId);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, off, v);
        }
    }

    void setValue(String v) {
        checkWriteAuthority();
        setValuePrivate(v);
    }

    private final void setValueUnprotected(String v) {
        setValuePrivate(v);
    }

    /**
     * Releases any big strings held by the target and the value; inline strings need nothing. It
     * walks the same layout as the getters and checks each field for the zero-first-byte
     * big-string marker.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] dataReadOnly = slotpage.getDataReadOnly();
        long ps = getPageAndSlot();
        int offset = getOffset(dataReadOnly, slot);
        int start = Page.readUnsignedShort(dataReadOnly, offset);
        int end = Page.readUnsignedShort(dataReadOnly, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = dataReadOnly[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(dataReadOnly, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            dataReadOnly = slotpage.getDataReadOnly();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(dataReadOnly, 27) : slot;
            offset = getOffset(dataReadOnly, slot);
            start = Page.readUnsignedShort(dataReadOnly, offset);
            end = Page.readUnsignedShort(dataReadOnly, offset - 2);
            assert end > start;
            pos = start;
        }
        int off = pos;
        pos += 2;
        if ((dataReadOnly[start + 1] & 0x08) == 0) {
            pos += packedLongLen(dataReadOnly, pos);
        }
        if ((dataReadOnly[start + 1] & 0x40) != 0) {
        } else if ((dataReadOnly[start + 1] & 0x20) != 0) {
        } else {
            pos += packedLongLen(dataReadOnly, pos);
        }
        if ((dataReadOnly[start + 1] & 0x10) != 0) {
        } else {
            pos += packedLongLen(dataReadOnly, pos);
        }
        off = pos;
        //target
        assert pos < end;
        int oldlen = unpackInt(dataReadOnly, pos);
        int oldtmp = packedIntLen(oldlen);
        int oldPos = pos + oldtmp;
        assert oldPos <= end;
        // For a big-string target, the id is read at oldPos and released through deleteBigString.
        if (dataReadOnly[oldPos] == ((byte) 0) && oldlen > 0) {
            assert oldlen == 8 : oldlen;
            long oldBigStringId;
            oldBigStringId = getBigStringId(dataReadOnly, oldPos);
            deleteBigString(getSession(), getOwnerId(), oldBigStringId);
        }
        // Steps over the whole target field to reach the value, which runs to the end of the
        // record.
        pos += packedIntLen(dataReadOnly, pos) + unpackInt(dataReadOnly, pos);
        //value
        off = pos;
        oldlen = end - off;
        oldPos = off;
        assert oldPos <= end;
        // Same check for the value, whose size is end minus its start.
        if (dataReadOnly[oldPos] == ((byte) 0) && oldlen > 0) {
            assert oldlen == 8 : oldlen;
            long oldBigStringId;
            oldBigStringId = getBigStringId(dataReadOnly, oldPos);
            deleteBigString(getSession(), getOwnerId(), oldBigStringId);
        }
    }

    /**
     * Flushes this object's page, loads the page with the same id through the given session, and
     * wraps the same slot index there. The slot used is the one this wrapper holds, not a
     * forwarded one.
     */
    @Override
    public DomProcessingInstruction cloneObjectTo(Session session) {
        Page page = getPage();
        int slot = getSlot();
        Page realPage = page;
        realPage.flush();
        realPage = session.getPage(realPage.getPageId());
        return new DomProcessingInstruction(realPage, slot);
    }

    /**
     * Writes the tag byte, an adjusted flag byte, and then the target and the value, each as raw
     * UTF-8 bytes or through serializeBigString. No reference values go to the stream; the
     * reference fields are only skipped to reach the target.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter ser, SerialFrame msg) throws IOException {
        Page page = getPage();
        int slot = getSlot();
        Page slotpage = page;
        byte[] data = slotpage.getDataReadOnly();
        long ps = getPageAndSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        int tag = data[start];
        int pos = start;
        if (tag <= -127) {
            long nOid = tag == -128 ? ps + getRelDiff(unpackLong(data, pos + 1)) : getForwardedOid();
            slotpage = getPageFromPS(nOid);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(nOid);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
            pos = start;
        }
        pos += 1;
        ser.writeByte(data[pos - 1]);
        // flags are written without the sibling references and with the parent as an explicit field
        int flags = data[pos];
        // 0x40 and 0x10 end up set, 0x20 and 0x08 cleared, and other bits such as read-only 0x80
        // kept; for example, a stored 0x2F goes out as 0x57.
        flags |= 0x40;
        flags &= ~0x20;
        flags |= 0x10;
        flags &= ~0x08;
        ser.writeByte((byte) flags);
        pos += 1;
        // The skip tests the stored flags, not the adjusted ones, and steps over each present
        // field by decoding it and adding its packed width.
        if ((data[start + 1] & 0x08) == 0) {
            long value = 0L;
            value = unpackLong(data, pos);
            pos += packedLongLen(value);
        }
        if ((data[start + 1] & 0x40) != 0) {
        } else if ((data[start + 1] & 0x20) != 0) {
        } else {
            long value = 0L;
            value = unpackLong(data, pos);
            pos += packedLongLen(value);
        }
        if ((data[start + 1] & 0x10) != 0) {
        } else {
            long value = 0L;
            value = unpackLong(data, pos);
            pos += packedLongLen(value);
        }
        assert pos < end;
        // The target length prefix follows the references; len does not include the prefix width.
        int len = unpackInt(data, pos);
        pos += packedIntLen(len);
        //target
        assert pos <= end;
        // A big-string target goes through serializeBigString; an inline target is copied as len
        // raw bytes.
        if (data[pos] == ((byte) 0) && len > 0) {
            assert len == 8;
            long stringId = getBigStringId(data, pos);
            serializeBigString(ser, getSession(), stringId);
            pos += len;
        } else {
            ser.writeUtf8Bytes(data, pos, len);
            pos += len;
        }
        // The value length is whatever remains up to the record end.
        len = end - pos;
        //value
        assert pos <= end;
        if (data[pos] == ((byte) 0) && len > 0) {
            assert len == 8;
            long stringId = getBigStringId(data, pos);
            serializeBigString(ser, getSession(), stringId);
            pos += len;
        } else {
            ser.writeUtf8Bytes(data, pos, len);
            pos += len;
        }
        serializePostProcess(ser);
        return msg;
    }

    /**
     * Rebuilds the object from the stream written by serializeFields. It reads the tag and flag
     * bytes and allocates a slot just large enough for the header, the reference fields the flags
     * leave present, and one more byte. It then copies the two bytes in, binds this wrapper to the
     * slot, and lets the unprotected setters grow the slot for the target and the value.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer de, DeserializeStep msg) throws IOException {
        int alreadyReadbytes = 2;
        byte[] firstBytes = new byte[alreadyReadbytes];
        for (int ix = 0; ix < alreadyReadbytes; ix++) {
            // The first two stream bytes are the tag and the flags written by serializeFields.
            firstBytes[ix] = de.readByte();
        }
        // allocate a new slot sized for the flagged references
        Session session = de.getSession();
        int len = 2;
        // Each reference field the flags leave in the record gets one reserved byte, which
        // setTargetUnprotected later steps over with packedLongLen.
        if ((firstBytes[1] & 0x08) == 0) {
            len += 1;
        }
        if ((firstBytes[1] & 0x40) != 0) {
        } else if ((firstBytes[1] & 0x20) != 0) {
        } else {
            len += 1;
        }
        if ((firstBytes[1] & 0x10) != 0) {
        } else {
            len += 1;
        }
        // With flags from serializeFields, 0x08 is clear while 0x40 and 0x10 are set, so len is 2
        // + 1 + 0 + 0 + 1 = 4.
        len += 1;
        StoredObject owner = de.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int ix = 0; ix < alreadyReadbytes; ix++) {
            data[start + ix] = firstBytes[ix];
        }
        // The wrapper must point at the new slot before the setters run, because they find the
        // record through getPage and getSlot.
        this.setPageAndSlot(page, slot);
        String target = de.readString();
        // The target is set before the value, because setValuePrivate finds the value by skipping
        // the target's prefix and payload, so that field must already be in place.
        this.setTargetUnprotected(target);
        String value = de.readString();
        this.setValueUnprotected(value);
        // Post-processing runs only after both strings are stored in the slot.
        deserializePostProcess(de);
        return msg;
    }

    /**
     * Adds the parent and both siblings to the reference set through the unprotected getters,
     * which skip authority checks; a null reference is passed to addReference unchanged, and
     * addNonXodObjectReferences runs last.
     */
    @Override
    public void addAllReferences(Set<Long> idSet, Collection<StoredObject> objectsToBeProcessed) {
        DomNode ref = getParentRefUnprotected();
        addReference(idSet, objectsToBeProcessed, ref);
        ref = getNextSiblingRefUnprotected();
        addReference(idSet, objectsToBeProcessed, ref);
        ref = getPrevSiblingRefUnprotected();
        addReference(idSet, objectsToBeProcessed, ref);
        addNonXodObjectReferences(idSet, objectsToBeProcessed);
    }
}
