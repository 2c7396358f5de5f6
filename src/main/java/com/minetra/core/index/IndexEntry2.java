/*
 * Reads, rewrites and streams a small slot-page record: one flag byte, an optional packed key type
 * and an optional packed reference to another entry. Every accessor first follows a moved-object
 * redirect to the slot that actually holds the bytes, then tests the flag bits. Writers resize the
 * record with shrinkObject or enlarge, and locate the bytes again whenever enlarge returns true. A
 * reference is stored as a difference from this entry's own page-and-slot id. Bit 0x10 means a
 * difference of 1 and bit 0x20 means no reference, so neither case takes extra bytes.
 * Deserialization allocates a fresh slot, rewrites the key type, and stores the reference only
 * through a step queued behind the referenced object.
 */
package com.minetra.core.index;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * <p>
 * A persistent index entry holding an optional key type and an optional reference to another entry.
 * </p>
 * 
 * <pre>
 * Layout: 
 * flags1 (1 byte, always present), packed int key type (unless bit 6 is set),
 * packed relative reference (unless bit 4 or 5 is set)
 * 
 * bits for flag1:
 *   4: reference points to the next object
 *   5: no reference
 *   6: zero keytype
 * 
 * A flag byte of -128 or -127 marks a moved object that is reached through a
 * forward reference.
 * </pre>
 */
abstract class IndexEntry2 extends IndexNode {
    IndexEntry2(Page page, int pageind) {
        super(page, pageind);
    }

    public static KeyTypeListNode forSlot(Page p, int ind) {
        return new KeyTypeListNode(p, ind);
    }

    /**
     * Allocates a new entry with no reference, one flag byte plus the packed key type, so a zero
     * key type takes a single byte. Example: keytype 0 gives flag 0x0F + 0x40 + 0x20 = 0x6F in a
     * one-byte record. A nonzero key type leaves 0x40 clear and is packed right after the flag.
     */
    public static KeyTypeListNode create(SegmentBackedNode backNode, int keytype) {
        Session s = backNode.getSession();
        int nbytes = 1; // for flag1
        int offkeytype = nbytes;
        if (keytype != 0) {
            nbytes += packedIntLen(keytype);
        }
        int offprev = nbytes;

        // The backing node's page id goes to allocateObject; the returned page-and-slot value is
        // then split into page and slot.
        long ps = allocateObject(s, backNode.getPageid(), nbytes);
        Page p = getPageFromPS(s, ps);
        int pageind = getSlotFromPS(ps);

        // store flag1
        byte[] buf = p.getDataReadWrite();
        int offset = getOffset(buf, pageind);
        int cp = Page.readUnsignedShort(buf, offset);
        buf[cp] = (byte) (0xF);

        if (keytype == 0) {
            buf[cp] += 0x40;
        } else {
            packInt(buf, cp + offkeytype, keytype);
        }

        // Bit 0x20 is always set here, so a new entry starts without a reference and with no bytes
        // reserved for one.
        buf[cp] += 0x20; // null prevptr

        KeyTypeListNode ret = new KeyTypeListNode(p,pageind);

        return ret;

    }

    /**
     * Returns 0 when bit 0x40 is set; otherwise unpacks the key type stored just after the flag
     * byte. Throws MinetraException 104 when the end offset is not past the start offset, that is,
     * when the slot holds no bytes.
     */
    final private int readKeyType() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] flags = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offindex = getOffset(flags, slot);
        int cp = Page.readUnsignedShort(flags, offindex);
        // The word two bytes before the start-offset entry gives the end offset of the object's
        // bytes.
        int end = Page.readUnsignedShort(flags, offindex - 2);
        if (end <= cp) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // Only -128 and -127 are at or below -127. They mark a moved object, whose flag bits must
        // not be tested, so the bytes are read from the forward target instead. For -128 the
        // target is the packed difference after the flag, passed through getRelDiff and added to
        // this entry's page-and-slot. For -127 the target comes from getForwardedOid.
        if (flags[cp] <= -127) {
            long refps;
            if (flags[cp] == -128) {
                long relvalue = unpackLong(flags, cp + 1);
                refps = getPageAndSlot() + getRelDiff(relvalue);
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            flags = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(flags, 27)) : slot;
            offindex = getOffset(flags, slot);
            cp = Page.readUnsignedShort(flags, offindex);
            // verify that the lendiff is what we expect...
            end = Page.readUnsignedShort(flags, offindex - 2);
            assert (end > cp);
        }
        if ((flags[cp] & 0x40) != 0) {
            return 0;
        } else {
            cp++;
            assert (cp < end);
            return unpackInt(flags, cp);
        }
    }

    /**
     * Checks read authority; readKeyType itself only checks for interrupts.
     */
    @Override
    int getKeyType() {
        checkReadAuthority();
        return readKeyType();
    }

    /**
     * Rewrites the key type in place, resizing the record when the packed length changes. fo is
     * the offset of the key-type bytes and oldlen is their current length; both stay 0 when a zero
     * key type was stored, meaning there are no bytes to remove. Example: replacing a stored key
     * type with 0 sets 0x40 and shrinks away oldlen bytes. Replacing 0 with a nonzero value clears
     * 0x40 and enlarges at cp + 1 by the packed length.
     */
    final private void writeKeyType(int kt) {
        Page slotpage = getPage();
        byte[] flags = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offindex = getOffset(flags, slot);
        int cp = Page.readUnsignedShort(flags, offindex);
        int end = Page.readUnsignedShort(flags, offindex - 2);
        if (end <= cp) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (flags[cp] <= -127) {
            long refps;
            if (flags[cp] == -128) {
                long relvalue = unpackLong(flags, cp + 1);
                refps = getPageAndSlot() + getRelDiff(relvalue);
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            flags = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(flags, 27)) : slot;
            offindex = getOffset(flags, slot);
            cp = Page.readUnsignedShort(flags, offindex);
            // verify that the lendiff is what we expect...
            end = Page.readUnsignedShort(flags, offindex - 2);
            assert (end > cp);
        }
        int oldlen = 0;
        int fo = 0;
        if ((flags[cp] & 0x40) != 0) {
            // This branch runs only while 0x40 is set, so the XOR clears it; it is set again below
            // if kt is 0.
            flags[cp] ^= 0x40;
        } else {
            fo = cp + 1;
            assert (fo < end);
            oldlen = packedIntLen(flags, fo);
        }
        if (kt == 0) {
            flags[cp] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(flags, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                fo = cp + 1;
            }
            int newlen = packedIntLen(kt);
            if (newlen < oldlen) {
                shrinkObject(flags, slot, fo, oldlen - newlen);
            } else if (newlen > oldlen) {
                // When enlarge returns true, the earlier page, buffer, slot and offsets are
                // discarded. The object is located again through getPage, following any redirect,
                // and fo is rebuilt at the same distance after the flag byte.
                if (enlarge(flags, slot, fo, newlen - oldlen)) {
                    int relative = fo - cp;
                    slotpage = getPage();
                    flags = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offindex = getOffset(flags, slot);
                    cp = Page.readUnsignedShort(flags, offindex);
                    end = Page.readUnsignedShort(flags, offindex - 2);
                    if (end <= cp) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (flags[cp] <= -127) {
                        long refps2;
                        if (flags[cp] == -128) {
                            long relvalue = unpackLong(flags, cp + 1);
                            refps2 = getPageAndSlot() + getRelDiff(relvalue);
                        } else {
                            refps2 = getForwardedOid();
                        }
                        slotpage = getPageFromPS(refps2);
                        flags = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps2);
                        assert (slot < Page.readUnsignedShort(flags, 27)) : slot;
                        offindex = getOffset(flags, slot);
                        cp = Page.readUnsignedShort(flags, offindex);
                        // verify that the lendiff is what we expect...
                        end = Page.readUnsignedShort(flags, offindex - 2);
                        assert (end > cp);
                    }
                    fo = cp + relative;
                }
            }
            packInt(flags, fo, kt);

        }
    }

    /**
     * Writes without an authority check; deserializeFields calls it.
     */
    final private void setKeyType(int kt) {
        writeKeyType(kt);
    }

    /**
     * Returns null when bit 0x20 is set. Otherwise the difference is 1 for bit 0x10, or else
     * getRelDiff of the packed long that follows the flag byte and any key type. The difference is
     * added to this entry's own page-and-slot, not to a forward target's. Example: an entry at id
     * 1000 with bit 0x10 refers to id 1001.
     */
    final private KeyTypeListNode readReferencedNode() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] flags = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offindex = getOffset(flags, slot);
        int cp = Page.readUnsignedShort(flags, offindex);
        int end = Page.readUnsignedShort(flags, offindex - 2);
        if (end <= cp) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (flags[cp] <= -127) {
            long refps;
            if (flags[cp] == -128) {
                long relvalue = unpackLong(flags, cp + 1);
                refps = getPageAndSlot() + getRelDiff(relvalue);
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            flags = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(flags, 27)) : slot;
            offindex = getOffset(flags, slot);
            cp = Page.readUnsignedShort(flags, offindex);
            // verify that the lendiff is what we expect...
            end = Page.readUnsignedShort(flags, offindex - 2);
            assert (end > cp);
        }
        if ((flags[cp] & 0x20) != 0) {
            return null;
        }
        long diff;
        if ((flags[cp] & 0x10) != 0) {
            diff = 1;
        } else {
            int fs = cp + 1;
            // The packed key type is present only when 0x40 is clear, and it must be skipped to
            // reach the reference bytes.
            if ((flags[cp] & 0x40) == 0) {
                fs += packedIntLen(flags, fs);
            }
            assert (fs < end);
            long refps = unpackLong(flags, fs);
            diff = getRelDiff(refps);
        }
        long id = getPageAndSlot() + diff;
        Page slotpage2 = getPageFromPS(id);
        int slot2 = getSlotFromPS(id);
        KeyTypeListNode ret = KeyTypeListNode.forSlot(slotpage2, slot2);
        return ret;
    }

    @Override
    KeyTypeListNode getParentNode() {
        checkReadAuthority();
        return readReferencedNode();
    }

    final private KeyTypeListNode getNodeRef() {
        return readReferencedNode();
    }

    /**
     * First clears the current reference encoding: it clears 0x20 or 0x10, or records the offset
     * and length of the stored difference. Then it writes the new one. Null sets 0x20, a node one
     * id ahead sets 0x10, and any other node stores getAbsDiff of the difference as a packed long,
     * with the record shrunk or enlarged to fit. Example: from id 1000, a reference to 1001 costs
     * no bytes, while one to 1005 stores getAbsDiff(5).
     */
    final private void writeRef(KeyTypeListNode ref) {
        Page slotpage = getPage();
        byte flags[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offindex = getOffset(flags, slot);
        int cp = Page.readUnsignedShort(flags, offindex);
        int end = Page.readUnsignedShort(flags, offindex - 2);
        if (end <= cp) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (flags[cp] <= -127) {
            long refps;
            if (flags[cp] == -128) {
                long relvalue = unpackLong(flags, cp + 1);
                refps = getPageAndSlot() + getRelDiff(relvalue);
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            flags = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(flags, 27)) : slot;
            offindex = getOffset(flags, slot);
            cp = Page.readUnsignedShort(flags, offindex);
            end = Page.readUnsignedShort(flags, offindex - 2);
            assert (end > cp);
        }
        int oldlen = 0;
        int fo = 0;
        if ((flags[cp] & 0x20) != 0) {
            flags[cp] ^= 0x20;
        } else if ((flags[cp] & 0x10) != 0) {
            flags[cp] ^= 0x10;
        } else {
            fo = cp + 1;
            if ((flags[cp] & 0x40) == 0) {
                fo += packedIntLen(flags, fo);
            }
            assert (fo < end);
            oldlen = packedLongLen(flags, fo);
        }
        if (ref == null) {
            // The OR produces an int; casting it back to byte keeps the low eight bits, so the
            // other flag bits are unchanged.
            int newflags = flags[cp] | 0x20;
            flags[cp] = (byte) newflags;
            if (oldlen != 0) {
                shrinkObject(flags, slot, fo, oldlen);
            }
            return;
        }
        long relvalue = (ref.getPageAndSlot()) - getPageAndSlot();
        // The assertion rejects a difference of 0, which would be a reference to the entry itself.
        assert (relvalue != 0) : relvalue;
        if (relvalue == 1) {
            int newflags = flags[cp] | 0x10;
            flags[cp] = (byte) newflags;
            if (oldlen != 0) {
                shrinkObject(flags, slot, fo, oldlen);
            }
            return;
        }
        long newrelvalue = getAbsDiff(relvalue);
        // fo is still 0 when the entry used 0x20 or 0x10 before, so the reference offset is
        // computed after the flag byte and any key type.
        if (fo == 0) {
            fo = cp + 1;
            if ((flags[cp] & 0x40) == 0) {
                fo += packedIntLen(flags, fo);
            }
        }
        int newlen = packedLongLen(newrelvalue);
        if (newlen < oldlen) {
            shrinkObject(flags, slot, fo, oldlen - newlen);
        } else if (newlen > oldlen) {
            // As in writeKeyType, when enlarge returns true the bytes are located again and fo is
            // restored at the same distance from the flag byte.
            if (enlarge(flags, slot, fo, newlen - oldlen)) {
                int relative = fo - cp;
                slotpage = getPage();
                flags = slotpage.getDataReadWrite();
                slot = getSlot();
                offindex = getOffset(flags, slot);
                cp = Page.readUnsignedShort(flags, offindex);
                end = Page.readUnsignedShort(flags, offindex - 2);
                if (end <= cp) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (flags[cp] <= -127) {
                    long refps2;
                    if (flags[cp] == -128) {
                        long relvalue2 = unpackLong(flags, cp + 1);
                        refps2 = getPageAndSlot() + getRelDiff(relvalue2);
                    } else {
                        refps2 = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps2);
                    flags = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps2);
                    assert (slot < Page.readUnsignedShort(flags, 27)) : slot;
                    offindex = getOffset(flags, slot);
                    cp = Page.readUnsignedShort(flags, offindex);
                    // verify that the lendiff is what we expect...
                    end = Page.readUnsignedShort(flags, offindex - 2);
                    assert (end > cp);
                }
                fo = cp + relative;
            }
        }
        packLong(flags, fo, newrelvalue);
    }

    /**
     * Public path that checks write authority; storeRef skips the check and is called from
     * DeserializeFrame.
     */
    void setRef(KeyTypeListNode ref) {
        checkWriteAuthority();
        writeRef(ref);
    }

    final private void storeRef(KeyTypeListNode ref) {
        writeRef(ref);
    }

    /**
     * Flushes the source page, then wraps the same slot number in the destination session's page
     * that has the same page id.
     */
    @Override
    public KeyTypeListNode cloneObjectTo(Session destSession) {
        Page from = getPage();
        from.flush();
        Page to = destSession.getPage(from.getPageId());
        return new KeyTypeListNode(to, getSlot());
    }

    /**
     * Last step of an entry's serialization, which calls serializePostProcess. When there is a
     * reference, it is queued behind the referenced object's SerializeObjectStep.
     */
    private class SerializeFrame extends SlotPageStep {

        SerializeFrame(Page slotpage, int start, int end, int cp, WriteTask tail) {
            super(slotpage, start, end, cp, tail);
        }

        @Override
        protected WriteTask write(DataStreamWriter writer, WriteTask next) throws IOException {
            @SuppressWarnings("unused")
            final byte[] flags = slotpage.getDataReadOnly();
            serializePostProcess(writer);
            return next;
        }
    }

    /**
     * Writes the flag byte as found after any redirect, then the key type as a plain int when 0x40
     * is clear. With 0x20 or 0x10 set, no reference is written; the 0x10 bit travels inside the
     * flag byte, so after deserialization it means the id right after the new entry. Otherwise the
     * difference is decoded into a target entry. The returned chain starts with a
     * SerializeObjectStep for that target, followed by this entry's SerializeFrame.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter writer, WriteTask next) throws IOException {

        Page slotpage = getPage();
        byte[] flags = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offindex = getOffset(flags, slot);
        int cp = Page.readUnsignedShort(flags, offindex);
        int end = Page.readUnsignedShort(flags, offindex - 2);
        if (end <= cp) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (flags[cp] <= -127) {
            long refps;
            if (flags[cp] == -128) {
                long relvalue = unpackLong(flags, cp + 1);
                refps = getPageAndSlot() + getRelDiff(relvalue);
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            flags = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(flags, 27)) : slot;
            offindex = getOffset(flags, slot);
            cp = Page.readUnsignedShort(flags, offindex);
            // verify that the lendiff is what we expect...
            end = Page.readUnsignedShort(flags, offindex - 2);
            assert (end > cp);
        }

        // Writes the flag byte and the key type as a plain int. The reference is not written as
        // a difference but as the referenced object itself.
        int start = cp;
        int flags0 = flags[cp];
        writer.writeByte((byte) flags0);
        cp++;

        if ((flags[start] & 0x40) == 0) {
            assert (cp < end);
            int len = packedIntLen(flags, cp);
            writer.writeInt(unpackInt(flags, cp));
            cp += len;
        }

        if ((flags[start] & 0x20) != 0 || (flags[start] & 0x10) != 0) {
            next = new SerializeFrame(slotpage, start, end, cp, next);
            return next;
        }

        long leroffset = unpackLong(flags, cp);
        cp += packedLongLen(leroffset);

        long diff = getRelDiff(leroffset);
        long id = getPageAndSlot() + diff;
        Page p2 = getPageFromPS(id);
        int slot2 = getSlotFromPS(id);
        KeyTypeListNode ntype = KeyTypeListNode.forSlot(p2, slot2);

        next = new SerializeFrame(slotpage, start, end, cp, next);
        next = new SerializeObjectStep(ntype, next);

        return next;
    }

    /**
     * Queued behind the referenced object's DeserializeObjectStep when there is one. It stores the
     * reference without an authority check, then calls deserializePostProcess; a null ref leaves
     * the reference bits as copied from the stream.
     */
    private class DeserializeFrame extends DeserializeStep {

        private final KeyTypeListNode ref;
        private final byte[] flags;

        DeserializeFrame(KeyTypeListNode ref, byte[] flags, DeserializeStep next) {
            super(next);
            this.ref = ref;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep next) throws IOException {
            if (ref != null) {
                storeRef(ref);
            }
            deserializePostProcess(deserializer);
            return next;
        }
    }

    /**
     * Reads the flag byte and sizes a new record at one byte. It adds one byte for a key type when
     * 0x40 is clear, and one for a reference when neither 0x20 nor 0x10 is set. writeKeyType and
     * writeRef resize the record for larger values. The slot is allocated with the current owner's
     * page id.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep next) throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session s = deserializer.getSession();
        int nbytes = 1;
        if ((flags[0] & 0x40) == 0) {
            nbytes += 1;
        }
        if ((flags[0] & 0x20) == 0 && (flags[0] & 0x10) == 0) {
            nbytes += 1;
        }
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(s, owner.getPageid(), nbytes);
        Page p = getPageFromPS(s, ps);
        int pageind = getSlotFromPS(ps);

        // store flag1
        byte[] buf = p.getDataReadWrite();
        int offset = getOffset(buf, pageind);
        int cp = Page.readUnsignedShort(buf, offset);
        for (int i = 0; i < numflags; i++) {
            buf[cp + i] = flags[i];
        }

        // Must come before setKeyType, which finds the bytes through getPage and getSlot.
        setPageAndSlot(p, pageind);
        if ((flags[0] & 0x40) == 0) {
            int keytype = deserializer.readInt();
            setKeyType(keytype);
        }
        if ((flags[0] & 0x20) != 0 || (flags[0] & 0x10) != 0) {
            next = new DeserializeFrame(null, flags, next);
            return next;
        }
        // A byte of -128 leads to no reference being stored. Any other value yields a placeholder
        // node, which is handed to DeserializeObjectStep with a DeserializeFrame queued behind it
        // to store the reference.
        int type = deserializer.readByte();
        if (type == -128) {
            next = new DeserializeFrame(null, flags, next);
            return next;
        }

        KeyTypeListNode ref = forSlotTyped(null, 0, type);
        next = new DeserializeFrame(ref, flags, next);
        next = new DeserializeObjectStep(ref, next);
        return next;
    }

    public static KeyTypeListNode forSlotTyped(Page object, int slot, int type) {
        return new KeyTypeListNode(object,slot);
    }

    /**
     * Adds the referenced entry through addReference, without an authority check; the entry is
     * null when 0x20 is set. Then adds the remaining references through addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> processedObjects, Collection<StoredObject> collection) {
        KeyTypeListNode refNode = this.getNodeRef();
        addReference(processedObjects, collection, refNode);
        addNonXodObjectReferences(processedObjects, collection);
    }

}
