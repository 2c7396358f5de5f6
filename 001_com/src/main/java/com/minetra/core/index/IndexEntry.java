/*
 * Stores an index entry as one variable-length record in a page slot: a flag byte, an optional
 * packed key type, and an optional packed relative offset to another entry, which getParentNode
 * reports as the parent. The field readers and writers first find the record's start and end, and
 * follow the flag byte to another page and slot when it is -128 or -127. They then read or rewrite
 * fields in place, shrinking or enlarging the record when a packed length changes. Serialization
 * writes the flag byte and key type, then chains a step for the referenced entry ahead of a
 * finisher. Deserialization allocates a record, restores the key type, and writes the reference
 * only once the referenced entry has been read.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Every factory here returns a LeafIndex wrapper over a page and slot, and findReference returns
 * its target the same way.
 */
abstract class IndexEntry extends IndexNode {

    ////////////////////////////////////////////////////////
    // constructors

    IndexEntry(Page page, int slot)
    {
        super(page, slot);
    }

    ////////////////////////////////////////////////////////
    // factories

    public static LeafIndex forSlot(Page page, int slot)
    {
        return new LeafIndex(page, slot);
    }

    public static LeafIndex forTypedSlot(Page page, int slot, int type)
    {
        return new LeafIndex(page, slot);
    }

    /**
     * Allocates a record of len bytes, passing the owner's page id: one flag byte, plus the packed
     * key type when keyType is not 0.
     */
    public static LeafIndex create(IndexBase owner, int keyType)
    {
        Session session = owner.getSession();
        int len = 1;
        // The key type is packed directly after the flag byte, at offset 1 from start.
        int keyTypeOffset = len;
        if (keyType != 0)
            len += packedIntLen(keyType);
        int nextEntry = len;

        long ps = allocateObject(session, owner.getPageid(), nextEntry);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // start is the record's first byte in the page, read from the slot's offset entry.
        int start = Page.readUnsignedShort(data, offset);

        // flag byte: 0x40 = no key type stored, 0x20 = null reference, 0x10 = reference to the next object
        data[start] = 15;
        // keyType 0 is encoded by the 0x40 flag alone and takes no bytes, so keyType 0 gives a
        // one-byte record; any other value is packed at start + 1.
        if (keyType == 0)
            data[start] |= 0x40;
        else
            packInt(data, start + keyTypeOffset, keyType);

        // A new entry has no reference, so 0x20 is set and no reference bytes are reserved.
        data[start] |= 0x20;

        return new LeafIndex(page, slot);
    }

    ////////////////////////////////////////////////////////
    // access to fields

    private int readKeyType()
    {
        // Finds the record bounds the same way the other field accessors do, then returns 0 when
        // 0x40 says no key type is stored.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end that is not past start leaves no flag byte to read, so the access fails with the
        // class, page id and slot in the message.
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        // A flag byte of -128 or -127 sends the read to another page and slot. For -128 the target
        // is this entry's page-and-slot plus the relative offset packed after the flag; otherwise
        // getForwardedOid supplies it. start and end are then reread at the target.
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // With 0x40 set no key type bytes follow the flag, and callers see key type 0.
        if ((data[start] & 0x40) != 0)
            return 0;


        // Otherwise the packed key type sits immediately after the flag byte.
        int fs = start;
        fs++;
        assert fs < end;
        return unpackInt(data, fs);
    }

    @Override
    int getKeyType()
    {
        // Outside callers need read authority; readKeyType itself only checks for interruption.
        checkReadAuthority();

        return readKeyType();
    }

    /**
     * Rewrites the key type in place on the resolved record, resizing the packed field through
     * shrinkObject or enlarge whenever its length changes.
     */
    private void writeKeyType(int value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldlen and fo give the length and offset of the current packed value; both stay 0 when
        // no key type was stored. 0x40 is cleared here and set again below if value is 0.
        int oldlen = 0;
        int fo = 0;
        if ((data[start] & 0x40) != 0)
            data[start] &= ~0x40;
        else
        {
            int fs = start;
            fs++;
            fo = fs;
            assert fo < end;
            oldlen = packedIntLen(data, fo);
        }

        // Writing 0 drops the field: 0x40 is set and any old bytes are removed, so going from a
        // stored key type back to 0 shrinks the record by oldlen bytes.
        if (value == 0)
        {
            data[start] |= 0x40;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
            return;
        }

        // With no previous field, the new one is placed right after the flag byte.
        if (fo == 0)
        {
            int fs = start;
            fs++;
            fo = fs;
        }

        int len = packedIntLen(value);

        // Only the difference in length is resized; for example, a 1-byte old value replaced by a
        // 3-byte one enlarges the record by 2 at fo.
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen)
        {
            // When enlarge returns true, data, start and end are not reused. The record is
            // resolved again, following any forward, and fo is rebuilt from its distance to the
            // flag byte.
            if (enlarge(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128 ?
                        getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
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
        }

        packInt(data, fo, value);
    }

    /**
     * Skips the authority check; it is called only while deserializing a freshly allocated record.
     */
    private void setKeyType(int value)
    {
        writeKeyType(value);
    }

    /**
     * Returns the entry this record points to, or null when 0x20 marks a null reference.
     */
    private LeafIndex findReference()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start] & 0x20) != 0)
            return null;

        long diff;
        // 0x10 encodes a relative offset of exactly 1 with no stored bytes, the entry at the next
        // page-and-slot value.
        if ((data[start] & 0x10) != 0)
        {
            diff = 1;
        }
        else
        {
            // Otherwise the packed offset follows the flag byte and, when 0x40 is clear, the
            // packed key type after it.
            int fs = start;
            fs++;
            if ((data[start] & 0x40) == 0)
                fs += packedIntLen(data, fs);
            assert fs < end;
            long packed = unpackLong(data, fs);
            diff = getRelDiff(packed);
        }

        // Offsets are relative to this entry's own page-and-slot value; an entry at P whose stored
        // offset decodes through getRelDiff to -3 refers to P - 3.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LeafIndex.forSlot(idpage, idslot);
    }

    @Override
    LeafIndex getParentNode()
    {
        // The stored reference is what this entry reports as its parent, after a read authority
        // check.
        checkReadAuthority();

        return findReference();
    }

    private LeafIndex getReferenceInternal()
    {
        // Reads the reference without the authority check, for collecting references.
        return findReference();
    }

    /**
     * Stores value in one of three encodings: the 0x20 flag for null, the 0x10 flag for the next
     * page-and-slot value, or packed bytes after the key type. Switching between encodings adds or
     * removes those bytes.
     */
    private void writeReference(LeafIndex value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Whichever encoding is current is cleared first. Only the packed form has bytes, so
        // oldlen and fo stay 0 after 0x20 or 0x10 is cleared.
        int oldlen = 0;
        int fo = 0;
        if ((data[start] & 0x20) != 0)
            data[start] &= ~0x20;
        else if ((data[start] & 0x10) != 0)
            data[start] &= ~0x10;
        else
        {
            int fs = start;
            fs++;
            if ((data[start] & 0x40) == 0)
                fs += packedIntLen(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }

        // A null reference needs no bytes, so any old packed offset is removed.
        if (value == null)
        {
            int fs = start;
            data[fs] |= 0x20;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
            return;
        }

        // diff is measured from this entry; with this entry at P and value at P + 1 it is 1, which
        // the 0x10 flag alone stores.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;

        if (diff == 1)
        {
            int fs = start;
            data[fs] |= 0x10;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
            return;
        }

        // Other differences are converted by getAbsDiff into the packed form, and findReference
        // converts them back with getRelDiff.
        long absDiff = getAbsDiff(diff);

        // With no previous packed field, it goes after the flag byte and any packed key type.
        if (fo == 0)
        {
            int fs = start;
            fs++;
            if ((data[start] & 0x40) == 0)
                fs += packedIntLen(data, fs);
            fo = fs;
        }

        int len = packedLongLen(absDiff);

        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen)
        {
            // As in writeKeyType, a true result from enlarge makes the code resolve the record
            // again and rebase fo on the new start.
            if (enlarge(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104, getClass().getName() + "("
                            + getPageid() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128 ?
                        getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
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
        }

        packLong(data, fo, absDiff);
    }

    void setReference(LeafIndex value)
    {
        // Write path for callers, guarded by write authority; deserialization uses
        // restoreReference, which skips the check.
        checkWriteAuthority();

        writeReference(value);
    }

    private void restoreReference(LeafIndex value)
    {
        writeReference(value);
    }

    @Override
    public LeafIndex cloneObjectTo(Session session)
    {
        // Prepares the original page for copying, then wraps the same page number and slot in the
        // target session; no record bytes are read or written here.
        Page origPage = this.getPage();
        origPage.prepareForCopy();
        Page clonePage = session.getPage(origPage.getPageNumber());

        return new LeafIndex(clonePage, this.getSlot());
    }

    //////////////////////////////////////////////////////////
    // marshalling

    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException
    {
        // Writes the flag byte unchanged, then the key type as its raw packed bytes. The reference
        // offset is not written, because the referenced entry is serialized as an object of its
        // own.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "("
                    + getPageid() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128 ?
                getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid());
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

        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;

        if ((data[start] & 0x40) == 0)
        {
            assert fs < end;
            int len = packedIntLen(data, fs);
            serializer.writeBytes(data, fs, len);
            fs += len;
        }

        // A null or next-slot reference needs nothing more than the flag byte, so only the
        // finisher is queued.
        if ((data[start] & 0x20) != 0 || (data[start] & 0x10) != 0)
        {
            stack = new SerializeFinisher(slotpage, start, end, fs, stack);
        }
        else
        {
            long packed = unpackLong(data, fs);
            // fs moves past the packed offset, so the finisher receives the position after all
            // fields.
            fs += packedLongLen(packed);

            long diff = getRelDiff(packed);

            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            LeafIndex reference = LeafIndex.forSlot(idpage, idslot);

            stack = new SerializeFinisher(slotpage, start, end, fs, stack);
            // The object step is pushed after the finisher so it heads the chain, and the
            // referenced entry is written before this entry's post-processing.
            stack = new SerializeObjectStep(reference, stack);
        }
        return stack;
    }

    private class SerializeFinisher extends SlotPageStep
    {
        SerializeFinisher(Page slotpage, int start, int end, int fs, WriteTask next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException
        {
            slotPage.getDataReadOnly();

            // Runs this entry's serialization post-processing once the steps ahead of it in the
            // chain are done.
            IndexEntry.this.serializePostProcess(serializer);

            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
        throws IOException
    {
        // Reads the single flag byte, then sizes the new record as 1 byte, plus 1 if a key type
        // follows and 1 if a packed reference follows; flags with only 0x20 set give 2 bytes.
        final int numflags = 1;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();
        Session session = deserializer.getSession();
        int len = 1;
        if ((flags[0] & 0x40) == 0)
            len++;
        if ((flags[0] & 0x20) == 0 && (flags[0] & 0x10) == 0)
            len++;
        StoredObject owner = deserializer.peekOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++)
            data[start + i] = flags[i];

        // The flags are copied into the record before the entry is bound to its new page and slot,
        // so the field writers below see valid flags.
        setPageAndSlot(page, slot);

        if ((flags[0] & 0x40) == 0)
        {
            int value = deserializer.readInt();
            // The key type goes through setKeyType, so its packed length may differ from the one
            // byte reserved for it.
            setKeyType(value);
        }

        // Null and next-slot references are fully described by the flag byte already copied.
        if ((flags[0] & 0x20) != 0 || (flags[0] & 0x10) != 0)
        {
            stack = new DeserializeFinisher(null, flags, stack);
        }
        else
        {
            final int type = deserializer.readByte();
            // A type byte of -128 is handled as a null reference: restoreReference(null) sets 0x20
            // and removes any packed bytes it finds.
            if (type == -128)
            {
                restoreReference(null);
                stack = new DeserializeFinisher(null, flags, stack);
            }
            else
            {
                // Otherwise a LeafIndex with no page is passed to DeserializeObjectStep. The
                // finisher below it writes the reference after that step has run.
                LeafIndex value = LeafIndex.forTypedSlot(null, 0, type);
                stack = new DeserializeFinisher(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
        }

        return stack;
    }

    private class DeserializeFinisher extends DeserializeStep
    {
        private final LeafIndex reference;
        private final byte[] flags;

        DeserializeFinisher(LeafIndex value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            reference = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // reference is null when the flags already settled the reference or it was restored as
            // null, so only a real target is written here.
            if (reference != null)
                IndexEntry.this.restoreReference(reference);

            IndexEntry.this.deserializePostProcess(deserializer);

            return stack;
        }
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        // Adds the single stored reference, which may be null, then whatever
        // addNonXodObjectReferences contributes.
        LeafIndex object = getReferenceInternal();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
