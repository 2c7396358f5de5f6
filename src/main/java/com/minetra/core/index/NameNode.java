/*
 * Keeps a name, and optionally a reference to another stored object, in one page slot. The slot
 * holds a tag byte, then a packed relative page-and-slot difference when tag bit 0x40 is clear,
 * then the name bytes up to the slot's end. A name longer than half a page is stored out of line,
 * and only its 8-byte big-string id, with a zero first byte, stays in the slot. Every accessor
 * first locates the slot, following a forwarding marker if the object has moved, then reads or
 * resizes the fields in place, and locates the slot again after an enlarge that moved it.
 * Serialization writes the tag and pushes steps for the referenced object and the name;
 * deserialization allocates the slot and fills the reference and name in a later step.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stored object holding a name and an optional reference to another slot.
 */
abstract class NameNode extends StoredObject {
    NameNode(Page slotPage, int slot) {
        super(slotPage, slot);
    }

    public static SlotCursor newReference(Page slotPage, int slot) {
        return new SlotCursor(slotPage, slot);
    }

    public static SlotCursor newTypedReference(Page slotPage, int slot, int classIdentifier) {
        return new SlotCursor(slotPage, slot);
    }

    /**
     * Size of the in-slot field that replaces an oversized name; readers assert exactly 8 bytes
     * whenever the field's first byte is zero.
     */
    private static final int BIG_NAME_SENTINEL_LEN = 8;
    /**
     * Tag bit meaning no reference field follows the tag: readers then return null and skip no
     * packed bytes.
     */
    private static final int USE_DEFAULT_TAG = 0x40;

    /**
     * Allocates a slot on the owner's page holding a tag with the no-reference bit set, then the
     * name, so a new name has no reference until setReference stores one. Example: with a
     * 4096-byte page, a name that encodes to 2100 bytes exceeds 2048, so the slot gets 8 + 1 = 9
     * bytes and the text goes to a big string; a 10-byte encoding gets an 11-byte slot.
     */
    public static SlotCursor allocateName(DomLibraryChild owner, String name) {
        com.minetra.kernel.Session session = owner.getSession();
        int encodedNameLen = Page.encodedLength(name);
        boolean bigName = false;
        if (encodedNameLen > session.getPageSize() / 2) {
            // the name is too big to store it easily
            bigName = true;
            encodedNameLen = BIG_NAME_SENTINEL_LEN;
        }
        encodedNameLen += 1; // Add one byte for type marker
        long pageid = owner.getPageid();
        long ps = allocateObject(session, pageid, encodedNameLen);
        Page slotPage = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = slotPage.getDataReadWrite();
        // The slot's directory entry gives the first byte of its data as an unsigned short; the
        // tag is written there.
        int start = Page.readUnsignedShort(data, getOffset(data, slot));

        int tag = 63;
        tag |= USE_DEFAULT_TAG;
        data[start] = (byte) tag;
        start++;
        if (bigName) {
            pageid = owner.getPageid();
            long bigStringId = packBigString(session, pageid, name);
            data = slotPage.getDataReadWrite();
            setBigStringId(data, start, bigStringId);
        } else {
            Page.writeString(data, start, name);
        }
        return new SlotCursor(slotPage, slot);
    }

    /**
     * Loads the page named by getOwnerId and wraps slot 0 of it as the owner element.
     */
    DomLibraryChild getOwnerElement() {
        long ownerId = getOwnerId();
        Page ownerPage = getSession().getPage(ownerId);
        return DomLibraryChild.newDomLibraryChild(ownerPage, 0);
    }

    private static int getPrefixLength(byte[] data, int base) {
        return 0;
    }

    /**
     * Returns false, so each test that pairs it with bit 0x40 depends on the tag bit alone.
     */
    private static boolean hasPrefixFlag(byte[] data, int base) {
        return false;
    }

    /**
     * Returning false means storeReference clears the tag bit on the slot it has already located,
     * without locating it again.
     */
    private boolean canRelocate() {
        return false;
    }

    /**
     * Always one byte, the tag, so the reference or name field starts right after the tag.
     */
    private static int getPrefixSize(byte[] data, int base) {
        return 1;
    }

    /**
     * Locates the slot, unpacks the difference stored after the tag and adds it to this object's
     * page-and-slot to rebuild the target cursor; returns null when the no-reference bit is set.
     */
    private SlotCursor getReferencedValue() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int base = Page.readUnsignedShort(data, offset);
        // The preceding directory entry is the slot's exclusive end; an end not past base means
        // the object is gone, which raises OBJECT_DEAD.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= base) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // the object has been moved: follow the forwarding pointer to its current location
        if (data[base] <= -127) {
            long forwardPageAndSlot;
            // Marker -128 carries the forward target inline as a packed relative difference after
            // it; the other forward marker is resolved through getForwardedOid.
            if (data[base] == -128) forwardPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, base + 1));
            else forwardPageAndSlot = getForwardedOid();
            slotPage = getPageFromPS(forwardPageAndSlot);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(forwardPageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            base = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > base);
        }
        if (hasPrefixFlag(data, base) || (data[base] & 0x40) != 0) return null;
        int start = base;
        start += getPrefixSize(data, base);

        assert (start < end);
        long d = unpackLong(data, start);
        long diff = getRelDiff(d);
        // The difference is added to this object's own page-and-slot even when the data was read
        // from a forwarded slot, matching how storeReference computes it. Example: this object at
        // 1000 with a stored difference of -3 gives 997.
        long ps = getPageAndSlot() + diff;
        Page valuePage = getPageFromPS(ps);
        int valueSlot = getSlotFromPS(ps);
        return SlotCursor.newReference(valuePage, valueSlot);
    }

    /**
     * Checks read authority first; peekReference takes the same path without that check.
     */
    SlotCursor readReference() {
        checkReadAuthority();
        return getReferencedValue();
    }

    private SlotCursor peekReference() {
        return getReferencedValue();
    }

    /**
     * Rewrites the reference field in place: null sets the no-reference bit and removes the old
     * packed bytes, while a cursor stores its page-and-slot minus this object's, resizing the slot
     * when the packed length changes.
     */
    private void storeReference(SlotCursor value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int base = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= base) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[base] <= -127) {
            long forwardPageAndSlot;
            if (data[base] == -128) forwardPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, base + 1));
            else forwardPageAndSlot = getForwardedOid();
            slotPage = getPageFromPS(forwardPageAndSlot);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(forwardPageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            base = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > base);
        }
        // oldlen and start stay 0 when no reference was stored, which later means the field has to
        // be inserted just after the tag.
        int oldlen = 0;
        int start = 0;
        if (hasPrefixFlag(data, base) || (data[base] & 0x40) != 0) {
            if (canRelocate()) {
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                base = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= base) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[base] <= -127) {
                    long forwardPageAndSlot;
                    if (data[base] == -128) forwardPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, base + 1));
                    else forwardPageAndSlot = getForwardedOid();
                    slotPage = getPageFromPS(forwardPageAndSlot);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPageAndSlot);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    base = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert (end > base);
                }
            }
            // Clears bit 0x40 (-65 is its complement) before a reference is inserted; the null
            // case below sets it again.
            data[base] &= -65;
        } else {
            start = base;
            start += getPrefixSize(data, base);

            assert (start < end);
            // Byte count of the existing packed reference, used to work out how far the slot must
            // shrink or grow.
            oldlen = packedLongLen(data, start);
        }
        // With oldlen 0 there were no reference bytes, so only the tag bit changes.
        if (value == null) {
            data[base] |= 0x40;
            if (oldlen != 0) shrinkObject(data, slot, start, oldlen);
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();

        assert (diff != 0L) : diff;

        // getAbsDiff gives the stored form of the signed difference that getRelDiff turns back on
        // read.
        long d = getAbsDiff(diff);
        if (start == 0) {
            start = base;
            start += getPrefixSize(data, base);
        }
        // Example: a 2-byte packed value replaced by a 3-byte one enlarges the slot by 1, by a
        // 1-byte one shrinks it by 1, and equal lengths are overwritten in place.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, start, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true the slot is located again from scratch, and start is
            // rebuilt from its distance past the old base, because the earlier page, data and
            // offsets can no longer be relied on.
            if (enlarge(data, slot, start, len - oldlen)) {
                int relative = start - base;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                base = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= base) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[base] <= -127) {
                    long forwardPageAndSlot;
                    if (data[base] == -128) forwardPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, base + 1));
                    else forwardPageAndSlot = getForwardedOid();
                    slotPage = getPageFromPS(forwardPageAndSlot);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPageAndSlot);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    base = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert (end > base);
                }
                start = base + relative;
            }
        }
        // Written only after any resize, so the bytes land at the final position.
        packLong(data, start, d);
    }

    /**
     * Checks write authority before storing; deserialization uses writeReference, which skips the
     * check.
     */
    void setReference(SlotCursor value) {
        checkWriteAuthority();
        storeReference(value);
    }

    private void writeReference(SlotCursor value) {
        storeReference(value);
    }

    /**
     * Skips the tag and, when the no-reference bit is clear, the packed reference, then decodes
     * everything up to the slot's end as the name, or loads the big string when that field is the
     * 8-byte id with a zero first byte.
     */
    private String readStringValue() {
        checkInterrupt();
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int base = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= base) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[base] <= -127) {
            long forwardPageAndSlot;
            if (data[base] == -128) forwardPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, base + 1));
            else forwardPageAndSlot = getForwardedOid();
            slotPage = getPageFromPS(forwardPageAndSlot);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(forwardPageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            base = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > base);
        }
        int start = base;
        start += getPrefixSize(data, base);
        if (!hasPrefixFlag(data, base) && (data[base] & 0x40) == 0) start += packedLongLen(data, start);
        int stringstart = start;
        int stringend = end;
        assert (stringstart <= end);
        assert (stringend <= end);
        if ((data[stringstart] == 0) && (stringend > stringstart)) {
            assert (stringend - stringstart == 8);
            long bigStringId = getBigStringId(data, stringstart);
            return unpackBigString(getSession(), bigStringId);
        } else {
            return Page.decodeString(data, stringstart, stringend);
        }
    }

    String getName() {
        checkReadAuthority();
        return readStringValue();
    }

    private String peekName() {
        return readStringValue();
    }

    /**
     * Replaces the name after the tag and reference: the slot is resized by the gap between the
     * new encoded length (8 for a big string) and the current name length, then the text or id is
     * written. Example: a 40-byte encoding replacing an 8-byte big-string id enlarges the slot by
     * 32 and deletes the old big string.
     */
    private void storeString(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int base = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= base) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[base] <= -127) {
            long forwardPageAndSlot;
            if (data[base] == -128) forwardPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, base + 1));
            else forwardPageAndSlot = getForwardedOid();
            slotPage = getPageFromPS(forwardPageAndSlot);
            data = slotPage.getDataReadWrite();
            slot = getSlotFromPS(forwardPageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            base = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > base);
        }
        // Non-zero when the current name is out of line; it decides whether that big string is
        // repacked or deleted.
        long wasBigString = 0L;

        int start = base;
        start += getPrefixSize(data, base);
        if (!hasPrefixFlag(data, base) && (data[base] & 0x40) == 0) start += packedLongLen(data, start);
        int stringlength = end - start;
        int stringstart = start;
        int oldlen = stringlength;
        assert (stringlength >= 0);
        assert (stringstart <= end);
        if ((data[stringstart] == 0) && (stringlength > 0)) {
            assert (stringlength == 8) : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        // A name over half a page keeps only the 8-byte id in the slot.
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        if (len < oldlen) {
            shrinkObject(data, slot, start, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, start, len - oldlen)) {
                int relative = start - base;
                slotPage = getPage();
                data = slotPage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                base = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= base) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if (data[base] <= -127) {
                    long forwardPageAndSlot;
                    if (data[base] == -128) forwardPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, base + 1));
                    else forwardPageAndSlot = getForwardedOid();
                    slotPage = getPageFromPS(forwardPageAndSlot);
                    data = slotPage.getDataReadWrite();
                    slot = getSlotFromPS(forwardPageAndSlot);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    base = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert (end > base);
                }
                start = base + relative;
            }
        }
        if (bigString) {
            // Repacking keeps the existing id, and with both lengths 8 the slot is not resized, so
            // the id bytes already in the slot stay as they are.
            if (wasBigString != 0L) repackBigString(getSession(), getOwnerId(), wasBigString, value);
            else {
                long bigStringId = packBigString(getSession(), getOwnerId(), value);
                setBigStringId(slotPage.getDataReadWrite(), start, bigStringId);
            }
        } else {
            if (wasBigString != 0L) {
                // A name moving back inline releases the old big string before its id bytes are
                // overwritten by the text.
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotPage.getDataReadWrite();
            }
            Page.writeString(data, start, value);
        }
    }

    private void setName(String value) {
        checkWriteAuthority();
        storeString(value);
    }

    /**
     * Skips the authority check; PendingNameRead uses it while rebuilding a deserialized object.
     */
    private void putStringUnchecked(String value) {
        storeString(value);
    }

    /**
     * Walks the same layout as readStringValue and frees the out-of-line name if the field is a
     * big-string id; an inline name needs no cleanup.
     */
    @Override
    protected void deleteAnyBigStrings() {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int base = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= base) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[base] <= -127) {
            long forwardPageAndSlot;
            if (data[base] == -128) forwardPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, base + 1));
            else forwardPageAndSlot = getForwardedOid();
            slotPage = getPageFromPS(forwardPageAndSlot);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(forwardPageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            base = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > base);
        }
        int start = base;
        start += getPrefixSize(data, base);
        if (!hasPrefixFlag(data, base) && (data[base] & 0x40) == 0) start += packedLongLen(data, start);
        int stringstart = start;
        int stringlength = end - stringstart;
        assert (stringstart <= end);
        if ((data[stringstart] == 0) && (stringlength > 0)) {
            assert (stringlength == 8) : stringlength;
            long bigStringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), bigStringId);
        }
    }

    /**
     * Flushes this page, then wraps the same slot on the page with the same id in the target
     * session; no new slot is allocated.
     */
    public SlotCursor cloneTo(com.minetra.kernel.Session targetSession) {
        Page line = getPage();
        line.flush();
        Page clone = targetSession.getPage(line.getPageId());
        return NameNode.newReference(clone, getSlot());
    }

    /**
     * Writes the tag byte, then pushes a NameSerializeStep for the name bytes; when a reference is
     * stored, an ObjectSerializeStep for the target is pushed on top of it, so the referenced
     * object is handled before the name.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter sl, SerialFrame stack)
            throws IOException {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int base = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= base) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[base] <= -127) {
            long forwardPageAndSlot;
            if (data[base] == -128) forwardPageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(data, base + 1));
            else forwardPageAndSlot = getForwardedOid();
            slotPage = getPageFromPS(forwardPageAndSlot);
            data = slotPage.getDataReadOnly();
            slot = getSlotFromPS(forwardPageAndSlot);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            base = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > base);
        }
        int start = base;
        if (!hasPrefixFlag(data, base)) {
            int b = data[base];
            sl.writeByte((byte) b);
            start++;
        }
        if (!hasPrefixFlag(data, base) && (data[base] & 0x40) == 0) {
            long d = unpackLong(data, start);
            // Moves start past the packed reference so the name step begins at the name bytes.
            start += packedLongLen(d);
            long diff = getRelDiff(d);
            long ps = getPageAndSlot() + diff;
            Page valuePage = getPageFromPS(ps);
            int valueSlot = getSlotFromPS(ps);
            SlotCursor value = SlotCursor.newReference(valuePage, valueSlot);
            stack = new NameSerializeStep(slotPage, base, end, start, stack);
            stack = new ObjectSerializeStep(value, stack);
        } else {
            stack = new NameSerializeStep(slotPage, base, end, start, stack);
        }
        return stack;
    }

    /**
     * Reads the tag and allocates a slot on the current owner's page, sized for the tag plus one
     * byte when a reference follows. The reference and name are filled in later by
     * PendingNameRead, after any referenced object has been read by the ObjectDeserializeStep
     * pushed above it.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer sl, DeserializeStep stack)
            throws IOException {
        // One-element arrays handed to PendingNameRead, which shares them with this method.
        byte[] flags = new byte[1];
        int[] bytepos = {0};
        byte b = sl.readByte();
        flags[bytepos[0]] = b;
        SlotCursor value;
        com.minetra.kernel.Session currentSession = sl.getSession();
        int s = 1;
        if ((flags[bytepos[0]] & 0x40) == 0) s++;
        StoredObject owner = sl.currentOwner();
        long ps = allocateObject(currentSession, owner.getPageid(), s);
        Page dstPage = getPageFromPS(currentSession, ps);
        int dstSlot = getSlotFromPS(ps);
        byte[] data = dstPage.getDataReadWrite();
        int base = Page.readUnsignedShort(data, getOffset(data, dstSlot));
        for (int i = 0; i < 1; i++) {
            data[(base + i)] = flags[i];
        }
        // Rebinds this object to the new slot, so the writes made later by PendingNameRead land
        // there.
        setPageAndSlot(dstPage, dstSlot);

        if ((flags[bytepos[0]] & 0x40) == 0) {
            int type = sl.readByte();
            // A type byte of -128 means the serialized reference was empty, so
            // writeReference(null) sets the no-reference bit before the name is read.
            if (type == -128) {
                writeReference(null);
                stack = new PendingNameRead(null, flags, bytepos, stack);
            } else {
                // A placeholder cursor, typed by that byte, is filled by the ObjectDeserializeStep
                // on top before PendingNameRead stores it.
                value = SlotCursor.newTypedReference(null, 0, type);
                stack = new PendingNameRead(value, flags, bytepos, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        } else {
            stack = new PendingNameRead(null, flags, bytepos, stack);
        }

        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> set, Collection<StoredObject> c) {
        // Uses peekReference, so collecting references skips the read-authority check; the result,
        // null included, is passed to addReference as is.
        SlotCursor object = peekReference();
        addReference(set, c, object);
        addNonXodObjectReferences(set, c);
    }

    @Override
    public StoredObject cloneObjectTo(com.minetra.kernel.Session newSession) {
        return cloneTo(newSession);
    }

    /**
     * Last deserialization step for this object: it stores the reference, when one was read,
     * before the name, so storeString finds the reference field in place and writes the name after
     * it.
     */
    private class PendingNameRead extends DeserializeStep {
        private final SlotCursor value;
        private final byte[] flags;
        private final int[] bytePos;

        PendingNameRead(SlotCursor value, byte[] flags, int[] bytepos, DeserializeStep next) {
            super(next);
            this.value = value;
            this.flags = flags;
            this.bytePos = bytepos;
        }

        @Override
        protected DeserializeStep execute(Deserializer sl, DeserializeStep stack)
                throws IOException {
            if (value != null) {
                writeReference(value);
            }
            String value = sl.readString();
            putStringUnchecked(value);
            // Post-processing runs only after both fields are written.
            NameNode.this.deserializePostProcess(sl);
            return stack;
        }
    }

    /**
     * Emits the name bytes from freeSlots to end: an 8-byte field with a zero first byte goes out
     * through serializeBigString, anything else through writeUtf8Bytes, and freeSlots then
     * advances to end.
     */
    private class NameSerializeStep
            extends PageSlotBase {
        NameSerializeStep(Page valuePage, int valueSlot, int valueOffset, int bytePos, SerialFrame next) {
            super(valuePage, valueSlot, valueOffset, bytePos, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter sl, SerialFrame stack) throws IOException {
            byte[] data = slotPage.getDataReadOnly();
            int v = end - freeSlots;
            assert (freeSlots <= end);
            if ((data[freeSlots] == 0) && (v > 0)) {
                assert (v == 8);
                long bigStringId = getBigStringId(data, freeSlots);
                serializeBigString(sl, NameNode.this.getSession(), bigStringId);
            } else {
                sl.writeUtf8Bytes(data, freeSlots, v);
            }
            freeSlots += v;
            NameNode.this.serializePostProcess(sl);
            return stack;
        }
    }
}
