package com.minetra.dom.storage;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.PermissionEntry;
import com.minetra.dom.DomDocument;
import com.minetra.dom.LibraryContext;
import com.minetra.dom.NodeBase;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.xDB_10_3_0.ObjectHashTable;

import java.io.IOException;

/**
 * Document node whose description and parent, sibling and child references live in a slotted page
 * record. Fields follow three header bytes, a packed long and a packed int. Then come an optional
 * length-prefixed field (absent when flag 0x10 is set in the second byte) and the optional
 * description (absent when flag 8 is set). The parent, sibling and child references follow last,
 * in that order, each as a packed long.
 */
abstract class StoredDocument extends DomDocument {

    /**
     * Deserialization step that registers the owner table and queues the reading of one permission
     * entry.
     */
    private class Frame extends DeserializeStep
    {
        private final ObjectHashTable owner;
        private final byte[] flags;

        Frame(ObjectHashTable value, byte[] flags,
              DeserializeStep stack)
        {
            super(stack);
            owner = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer deserializer,
                                          DeserializeStep stack)
            throws IOException
        {
            // The owner is registered before anything is read, so references met later in the
            // stream can resolve to it.
            if (owner != null)
                StoredDocument.this.storeRefTarget(owner);
            // When bit 0x10 of flags[2] is set, the stream holds no entry byte at all and nothing
            // is consumed; flags must hold at least three bytes.
            if ((flags[2] & 0x10) == 0)
            {
                int type = deserializer.readByte();
                // -128 marks an absent entry
                if (type == -128)
                    stack = new EntryFrame(null, flags, stack);
                else
                {
                    PermissionEntry value
                        = PermissionEntry.create(null, 0, type);
                    stack = new EntryFrame(value, flags, stack);
                    // Pushed last, on top of the EntryFrame, so the entry's own contents are
                    // deserialized before the EntryFrame step gets the filled-in value.
                    stack = new DeserializeObjectStep(value, stack);
                }
            }
            else
                stack = new EntryFrame(null, flags, stack);

            // The returned step is the new top of the stack; returning the incoming stack
            // unchanged would skip the pushed frames.
            return stack;
        }
    } // end class Frame

    /**
     * Returns the String value of the description of this node.
     * 
     * @return String
     */
    private String readDescription()
    {
        checkInterrupt();

        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end does not lie past its start holds no record; the exception names the
        // class, page id and slot.
        if (end <= start)
        {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        // the record may have been moved elsewhere; follow the reference
        if (data[start] <= -127)
        {
            // -128 stores the target as a packed distance from this node's own page-and-slot; -127
            // takes the target from getForwardedOid instead.
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Once forwarded, the slot and offsets all refer to the target page, and every later
            // field offset is taken from the new start.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag 8 in the second record byte means no description is stored, so there is nothing to
        // skip or read.
        if ((data[start + 1] & 8) != 0)
            return null;
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        // Flag 0x10 clear means the optional length-prefixed field is present and must be skipped
        // as prefix plus payload.
        if ((data[start + 1] & 0x10) == 0)
        {
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        }

        assert fs < end;

        int stringlength = unpackInt(data, fs);
        // The length prefix itself is variable-sized, so the string begins after
        // packedIntLen(stringlength) bytes, not after a fixed count.
        fs += packedIntLen(stringlength);
        int stringend = fs + stringlength;

        assert fs <= end;
        assert stringend <= end;

        // a leading zero byte means the string is stored separately by id
        if (data[fs] == 0 && stringend > fs)
        {
            // The external form is always an 8-byte id; the stringend > fs test keeps an empty
            // inline string from being taken for it.
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        }

        return Page.readString(data, fs, stringend);
    }

    @Override
    public String getDescription()
    {
        checkReadAuthority();
        return readDescription();
    }

    /**
     * Rewrites the description in place, growing or shrinking the record, and switches between
     * inline and external storage as the new length requires. A null value sets flag 8 and removes
     * the field entirely.
     */
    private void writeDescription(String value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // With no description stored, only the flag is cleared; oldlen stays 0 and the insertion
        // offset fo is found further down.
        if ((data[start + 1] & 8) != 0)
        {
            data[start + 1] &= ~8;
        }
        else
        {
            int fs = start;
            fs += 3;
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if ((data[start + 1] & 0x10) == 0)
            {
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            }
            fo = fs;

            assert fo < end;

            int stringlength = unpackInt(data, fo);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen counts the prefix and payload together, because shrink and enlarge are given
            // whole byte counts of the field.
            oldlen = stringlengthlength + stringlength;

            assert stringlength >= 0;
            assert stringstart <= end;

            if (data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                // The old external id is kept so it can be reused by repackBigString or released
                // by deleteBigString below.
                wasBigString = getBigStringId(data, stringstart);
            }
        }
        if (value == null)
        {
            // The flag is set before shrinking, and oldlen is 0 when no field was there, so
            // nothing is removed in that case.
            data[start + 1] |= 8;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        }
        else
        {
            if (fo == 0)
            {
                int fs = start;
                fs += 3;
                fs += packedLongLen(data, fs);
                fs += packedIntLen(data, fs);
                if ((data[start + 1] & 0x10) == 0)
                {
                    fs += packedIntLen(data, fs) + unpackInt(data, fs);
                }
                fo = fs;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // strings larger than a tenth of a page are stored separately
            if (len > getPageSize() / 10)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            len += stringlengthlength;
            if (len < oldlen)
                shrinkObject(data, slot, fo, oldlen - len);
            else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
            {
                // The field position is saved relative to the record start, because only that
                // distance survives the move.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(104,
                                             getClass().getName() + "(" + getPageid() + ", "
                                             + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128
                               ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                               : getForwardedOid());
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
            packInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString)
            {
                // The existing external string is rewritten under its old id, so the 8 id bytes in
                // the record stay valid.
                if (wasBigString != 0)
                    repackBigString(getSession(), getOwnerId(), wasBigString, value);
                else
                {
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    // The writable array is fetched from slotpage again after packBigString rather
                    // than reusing data.
                    setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
                }
            }
            else
            {
                if (wasBigString != 0)
                {
                    // Switching from external to inline storage releases the old string first. The
                    // array is then fetched again so the inline write lands in the page's current
                    // writable data.
                    deleteBigString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataReadWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    @Override
    public void setDescription(String value)
    {
        checkWriteAuthority();
        writeDescription(value);
    }

    /**
     * Writes the description without the write-authority check made by setDescription.
     */
    private void storeDescription(String value)
    {
        writeDescription(value);
    }

    /**
     * Returns the parent node, or null when the stored reference is 0.
     */
    private NodeBase readParentRef()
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
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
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
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        // The parent reference sits after the optional field and the optional description, so both
        // flags decide how far to skip.
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);

        assert fs < end;

        long packed = unpackLong(data, fs);
        if (packed == 0)
            return null;

        long diff = getRelDiff(packed);
        // The stored value is a distance from this node's own page-and-slot, turned back into an
        // absolute id through getRelDiff.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);

        int idslot = getSlotFromPS(id);
        return NodeBase.fromPageSlot(idpage, idslot);
    }

    @Override
    public NodeBase getParent()
    {
        return readParentRef();
    }

    /**
     * Replaces the parent reference; null is stored as 0.
     */
    private void writeParentRef(NodeBase value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fo = fs;

        assert fo < end;

        // The old reference is a packed long of variable width, so a new value may need more or
        // fewer bytes than the old one.
        oldlen = packedLongLen(data, fo);
        long d;
        if (value == null)
            d = 0;
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // Zero is reserved for "no reference" on read; the assert rules out a node referring
            // to itself.
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        // Shrinks or grows the record by exactly the difference in packed width before the new
        // value is written at fo.
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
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
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid() + ", " +
                                         getSlot() + ")");
            }
            if (data[start] <= -127)
            {
                long refps = (data[start] == -128
                           ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                           : getForwardedOid());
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
        // Written only after any relocation, at fo recomputed from the saved relative position.
        packLong(data, fo, d);
    }

    @Override
    protected void setParentChecked(NodeBase value)
    {
        checkWriteAuthority();
        writeParentRef(value);
    }

    @Override
    public void setParent(NodeBase value)
    {
        // Writes without the write-authority check that setParentChecked makes.
        writeParentRef(value);
    }

    private NodeBase readSiblingRef()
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
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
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
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // The sibling reference follows the parent reference, which is skipped by its packed
        // width.
        fs += packedLongLen(data, fs);

        assert fs < end;

        long packed = unpackLong(data, fs);
        if (packed == 0)
        {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return NodeBase.fromPageSlot(idpage, idslot);
    }

    @Override
    protected NodeBase getSibling()
    {
        return readSiblingRef();
    }

    /**
     * Same scheme as writeParentRef, applied to the field after the parent reference.
     */
    private void writeSiblingRef(NodeBase value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fo = fs;

        assert fo < end;

        oldlen = packedLongLen(data, fo);
        long d;
        if (value == null)
            d = 0;
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero distance would be read back as no sibling, so a self-reference is ruled out.
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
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
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid() + ", " +
                                         getSlot() + ")");
            }
            if (data[start] <= -127)
            {
                long refps = (data[start] == -128
                           ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                           : getForwardedOid());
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
        packLong(data, fo, d);
    }

    @Override
    protected void setSiblingChecked(NodeBase value)
    {
        checkWriteAuthority();
        writeSiblingRef(value);
    }

    private LibraryContext readChildRef()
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
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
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
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        // The child reference comes after both the parent and sibling references, so two packed
        // longs are skipped.
        fs += packedLongLen(data, fs);

        assert fs < end;

        long packed = unpackLong(data, fs);
        if (packed == 0)
        {
            return null;
        }
        long diff = getRelDiff(packed);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // The child is resolved as a LibraryContext, not a plain NodeBase like the parent and
        // sibling.
        return LibraryContext.fromPageSlot(idpage, idslot);
    }

    @Override
    protected LibraryContext getChild()
    {
        return readChildRef();
    }

    /**
     * Same scheme as writeParentRef, applied to the child field, the last reference in the record.
     */
    private void writeChildRef(LibraryContext value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " +
                                     getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = data[start] == -128
                       ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                       : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if ((data[start + 1] & 0x10) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if ((data[start + 1] & 8) == 0)
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fo = fs;

        assert fo < end;

        oldlen = packedLongLen(data, fo);
        long d;
        if (value == null)
            d = 0;
        else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero distance would be read back as no child, so a self-reference is ruled out.
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if (len < oldlen)
            shrinkObject(data, slot, fo, oldlen - len);
        else if (len > oldlen && enlarge(data, slot, fo, len - oldlen))
        {
            // As in the other writers, the position is kept relative to the record start because
            // enlarge may move the record.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
            {
                throw new MinetraException(104,
                                         getClass().getName() + "(" + getPageid() + ", " +
                                         getSlot() + ")");
            }
            if (data[start] <= -127)
            {
                long refps = (data[start] == -128
                           ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
                           : getForwardedOid());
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
        packLong(data, fo, d);
    }

    @Override
    protected void setChild(LibraryContext value)
    {
        checkWriteAuthority();
        writeChildRef(value);
    }

}
