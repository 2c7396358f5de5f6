package com.minetra.dom;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Fields of this node are packed in its page record and read and written in place. Each accessor
 * finds the record, follows a forward if there is one, then walks the fields in one fixed order.
 * After the data offset come a packed long and a packed int. Next are two length-prefixed runs,
 * skipped for long values or when flag 0x40 or 0x20 is set, and then three packed longs. For nodes
 * with children follow an optional long (options 0x40 clear), the node link (options 0x20 clear)
 * and the stored int (options 8 clear). The reference comes last and is always present. Every walk
 * below repeats this order, so a layout change must touch all of them.
 */
abstract class DataFile 
    extends IndexedDomNode 
{

    // Restores the index reference, then queues the reader for the owner fields.
    private class IndexEntryStep 
        extends com.minetra.core.DeserializeStep 
    {

        private final com.minetra.core.index.IndexLeafNode index;
        private final byte[] flags;
        private final int[] bytePositions;

        /**
         * flags and bytePositions are kept by reference and passed to every OwnerFieldsReader this
         * step creates.
         */
        IndexEntryStep(com.minetra.core.index.IndexLeafNode value, byte[] flags, int[] bytepos, com.minetra.core.DeserializeStep stack)
        {
            super(stack);
            index = value;
            this.flags = flags;
            bytePositions = bytepos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack)
            throws IOException
        {
            // A null index leaves the current index reference unchanged.
            if(index != null)
                DataFile.this.setIndexRefUnchecked(index);
            // With bit 4 of the flag byte set, the stream holds no type byte, so none is read. A
            // type byte of -128 also means there is no version root list.
            if((flags[bytePositions[2]] & 4) == 0)
            {
                int type = deserializer.readByte();
                if(type == -128)
                {
                    stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
                } else
                {
                    VersionRootList value = VersionRootList.create(null, 0, type);
                    stack = new OwnerFieldsReader(value, flags, bytePositions, stack);
                    // This step is pushed last, on top of the OwnerFieldsReader that holds value,
                    // and is the step execute returns.
                    stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
                }
            } else
            {
                stack = new OwnerFieldsReader(null, flags, bytePositions, stack);
            }
            return stack;
        }
    }

    // Stores the link as a packed difference to this node's page and slot; a null link sets flag 0x20.
    private void writeNodeLink(com.minetra.core.ShortMapEntry value)
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte bytes[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
        // A slot whose end is not past its start holds no record. It is reported as error 104 with
        // the class name, page id and slot.
        if(end <= start)
        {
            int cid = 104;
            String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
            throw new MinetraException(cid, sysGen0Smg);
        }
        // Follow a forwarded record to the slot that holds the data.
        if(bytes[start] <= -127)
        {
            long refps;
            // A -128 marker carries the target as a packed relative difference right after the
            // marker byte. Otherwise (-127) the target comes from getForwardedOid().
            if(bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
        {
            int fs;
            fs = start;
            fs += dataOffset(bytes, start);
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
                fs += packedLongLen(bytes, fs);
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(bytes, fo);
        } else
        {
            // When sealed, the record is located again from getPage() before its options byte is
            // changed, repeating the lookup and forward steps above.
            if(isSealed())
            {
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                if(end <= start)
                {
                    int cid = 104;
                    String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
                    throw new MinetraException(cid, sysGen0Smg);
                }
                if(bytes[start] <= -127)
                {
                    long refps;
                    if(bytes[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
            }
            // This marks the link as present before any bytes exist for it. The null branch below
            // sets the flag again; otherwise the bytes are inserted at fo further down. fo stays 0
            // here, and later code reads that as "not yet located".
            bytes[start + optionsOffset(bytes, start)] &= 0xffffffdf;
        }
        if(value == null)
        {
            // A null link keeps no bytes. The flag marks the link absent and any old packed value
            // is removed, so later fields shift back by oldlen.
            int fs = start;
            fs += optionsOffset(bytes, start);
            bytes[fs] |= 0x20;
            if(oldlen != 0)
                shrinkObject(bytes, slot, fo, oldlen);
            return;
        }
        // The link is kept relative to this node's page-and-slot, and a zero difference is
        // rejected by the assert. For example, this node at 1000 and the target at 1005 give diff
        // 5, which getAbsDiff turns into the packed value.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        long d = getAbsDiff(diff);
        // fo is 0 only when the link was absent. The link then goes right after the optional long,
        // the position the walk above would have reached.
        if(fo == 0)
        {
            int fs = start;
            fs += dataOffset(bytes, start);
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
                fs += packedLongLen(bytes, fs);
            fo = fs;
        }
        int len = packedLongLen(d);
        // The field is resized to the packed length of d before it is written. With oldlen 3 and
        // len 1, 2 bytes are removed at fo. With oldlen 0 (field absent) and len 2, 2 bytes are
        // inserted. Equal lengths are overwritten in place.
        if(len < oldlen)
        {
            shrinkObject(bytes, slot, fo, oldlen - len);
        } else
        if(len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
        {
            // The record moved while growing; locate it again.
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
            {
                int cid = 104;
                String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
                throw new MinetraException(cid, sysGen0Smg);
            }
            if(bytes[start] <= -127)
            {
                long refps;
                if(bytes[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            // enlarge returned true, so the record may now start elsewhere. fo is rebuilt from its
            // distance to the old start; for example, fo 130 with start 100 becomes the new start
            // plus 30.
            fo = start + relative;
        }
        // The value is written only after any resize, so it fills exactly len bytes at fo.
        packLong(bytes, fo, d);
    }

    /**
     * Write authority is checked before the node link changes.
     */
    private void checkAndWriteNodeLink(com.minetra.core.ShortMapEntry value)
    {
        checkWriteAuthority();
        writeNodeLink(value);
    }

    /**
     * This writes the node link without checkWriteAuthority.
     */
    @Override
    protected void setPermissionsInternalUnprotected(com.minetra.core.ShortMapEntry value)
    {
        writeNodeLink(value);
    }

    // Returns the stored int, or -1 when flag 8 marks it as absent.
    private int readStoredInt()
    {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte bytes[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
        {
            int cid = 104;
            String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
            throw new MinetraException(cid, sysGen0Smg);
        }
        if(bytes[start] <= -127)
        {
            long refps;
            if(bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        // The int exists only for nodes with children whose options flag 8 is clear. The walk also
        // skips the node link when options 0x20 is clear, because the int follows the link.
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 8) == 0)
        {
            int fs;
            fs = start;
            fs += dataOffset(bytes, start);
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
                fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
                fs += packedLongLen(bytes, fs);
            assert fs < end;
            return unpackInt(bytes, fs);
        } else
        {
            // -1 also means "absent", so a stored value can never read back as -1.
            return -1;
        }
    }

    @Override
    public int getStoredInt()
    {
        checkReadAuthority();
        return readStoredInt();
    }

    /**
     * This reads the int without checkReadAuthority.
     */
    int readStoredIntUnchecked()
    {
        return readStoredInt();
    }

    // Stores the int; -1 removes it and sets flag 8.
    private void writeIntField2(int value)
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte bytes[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
        {
            int cid = 104;
            String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
            throw new MinetraException(cid, sysGen0Smg);
        }
        if(bytes[start] <= -127)
        {
            long refps;
            if(bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 8) == 0)
        {
            int fs;
            fs = start;
            fs += dataOffset(bytes, start);
            fs += packedLongLen(bytes, fs);
            fs += packedIntLen(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
                fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
                fs += packedLongLen(bytes, fs);
            if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
                fs += packedLongLen(bytes, fs);
            fo = fs;
            assert fo < end;
            // oldlen is the packed width of the current int, which is the number of bytes to
            // remove or keep when resizing.
            oldlen = packedIntLen(bytes, fo);
        } else
        {
            if(isSealed())
            {
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                if(end <= start)
                {
                    int cid = 104;
                    String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
                    throw new MinetraException(cid, sysGen0Smg);
                }
                if(bytes[start] <= -127)
                {
                    long refps;
                    if(bytes[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
            }
            // This marks the int as present before its bytes are inserted; the -1 branch below
            // sets the flag back.
            bytes[start + optionsOffset(bytes, start)] &= 0xfffffff7;
        }
        // -1 is never packed. It sets flag 8 and removes the old bytes, matching the -1 that
        // readStoredInt returns for an absent int.
        if(value == -1)
        {
            bytes[start + optionsOffset(bytes, start)] |= 8;
            if(oldlen != 0)
                shrinkObject(bytes, slot, fo, oldlen);
        } else
        {
            // fo is 0 only if the int was absent. It then goes right after the node link, or after
            // the optional long when the link is absent.
            if(fo == 0)
            {
                int fs = start;
                fs += dataOffset(bytes, start);
                fs += packedLongLen(bytes, fs);
                fs += packedIntLen(bytes, fs);
                if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
                    fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                fs += packedLongLen(bytes, fs);
                if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
                    fs += packedLongLen(bytes, fs);
                if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
                    fs += packedLongLen(bytes, fs);
                fo = fs;
            }
            int len = packedIntLen(value);
            if(len < oldlen)
            {
                shrinkObject(bytes, slot, fo, oldlen - len);
            } else
            if(len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                bytes = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(bytes, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                if(end <= start)
                {
                    int cid = 104;
                    String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
                    throw new MinetraException(cid, sysGen0Smg);
                }
                if(bytes[start] <= -127)
                {
                    long refps;
                    if(bytes[start] == -128)
                        refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                    else
                        refps = getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    bytes = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
                    offset = getOffset(bytes, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            packInt(bytes, fo, value);
        }
    }

    @Override
    public void setStoredInt(int value)
    {
        checkWriteAuthority();
        writeIntField2(value);
    }

    /**
     * This is the same as setStoredInt without the write-authority check.
     */
    void setIntField2(int value)
    {
        writeIntField2(value);
    }

    // Resolves the stored reference; a packed 0 means no reference.
    private com.minetra.xDB_10_5_11.NameBase readReferenceTarget()
    {
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte bytes[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
        {
            int cid = 104;
            String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
            throw new MinetraException(cid, sysGen0Smg);
        }
        if(bytes[start] <= -127)
        {
            long refps;
            if(bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs;
        fs = start;
        fs += dataOffset(bytes, start);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
            fs += packedLongLen(bytes, fs);
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
            fs += packedLongLen(bytes, fs);
        // The reference comes after the stored int. Unlike the fields before it, it is read
        // without checking any flag.
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 8) == 0)
            fs += packedIntLen(bytes, fs);
        assert fs < end;
        long d = unpackLong(bytes, fs);
        // A packed 0 is the null reference, so writers never store a zero difference.
        if(d == 0L)
        {
            return null;
        } else
        {
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            com.minetra.kernel.Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return com.minetra.xDB_10_5_11.NameBase.load(idpage, idslot);
        }
    }

    private com.minetra.xDB_10_5_11.NameBase readReferenceChecked()
    {
        checkReadAuthority();
        return readReferenceTarget();
    }

    /**
     * There is no read-authority check here; readReferenceChecked adds one.
     */
    @Override
    protected com.minetra.xDB_10_5_11.NameBase getReferenceTarget()
    {
        return readReferenceTarget();
    }

    // Stores the reference as a packed difference; null is stored as 0.
    private void writeReference(com.minetra.xDB_10_5_11.NameBase value)
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte bytes[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(bytes, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
        {
            int cid = 104;
            String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
            throw new MinetraException(cid, sysGen0Smg);
        }
        if(bytes[start] <= -127)
        {
            long refps;
            if(bytes[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
            else
                refps = getForwardedOid();
            slotpage = getPageFromPS(refps);
            bytes = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int fs;
        fs = start;
        fs += dataOffset(bytes, start);
        fs += packedLongLen(bytes, fs);
        fs += packedIntLen(bytes, fs);
        if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x40) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        if(!isLongValue(bytes, start) && (bytes[start + flagsOffset(bytes, start)] & 0x20) == 0)
            fs += packedIntLen(bytes, fs) + unpackInt(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        fs += packedLongLen(bytes, fs);
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x40) == 0)
            fs += packedLongLen(bytes, fs);
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 0x20) == 0)
            fs += packedLongLen(bytes, fs);
        if(!hasNoChildren(bytes, start) && (bytes[start + optionsOffset(bytes, start)] & 8) == 0)
            fs += packedIntLen(bytes, fs);
        int fo = fs;
        assert fo < end;
        int oldlen = packedLongLen(bytes, fo);
        long d;
        // The reference field never disappears; null is packed as 0 instead of being marked by a
        // flag.
        if(value == null)
        {
            d = 0L;
        } else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            // A zero difference would read back as null, so the target must not be this node
            // itself.
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if(len < oldlen)
        {
            // For example, oldlen 3 for a far target and len 1 for 0 removes 2 bytes at fo.
            shrinkObject(bytes, slot, fo, oldlen - len);
        } else
        if(len > oldlen && enlarge(bytes, slot, fo, len - oldlen))
        {
            int relative = fo - start;
            slotpage = getPage();
            bytes = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(bytes, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
            {
                int cid = 104;
                String sysGen0Smg = getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")";
                throw new MinetraException(cid, sysGen0Smg);
            }
            if(bytes[start] <= -127)
            {
                long refps;
                if(bytes[start] == -128)
                    refps = getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1));
                else
                    refps = getForwardedOid();
                slotpage = getPageFromPS(refps);
                bytes = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
                offset = getOffset(bytes, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        // The value is written only after any resize, so it fills exactly len bytes at fo.
        packLong(bytes, fo, d);
    }

    @Override
    protected void setReferenceTarget(com.minetra.xDB_10_5_11.NameBase value)
    {
        checkWriteAuthority();
        writeReference(value);
    }

    /**
     * This writes the reference without checkWriteAuthority.
     */
    private void writeReferenceDirect(com.minetra.xDB_10_5_11.NameBase value)
    {
        writeReference(value);
    }
}
