package com.minetra.core.index;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Index entry stored as a slot object: one flag byte, an optional packed key type, and an optional
 * packed reference diff to a KeyTypeListNode. Every flag bit this class sets lies in the low seven
 * bits, so a live entry's first byte is never negative. A first byte of -127 or below marks a
 * forwarded slot instead.
 */
abstract class IndexEntry
    extends KeyNode
{
    //IndexEntry flag masks
    // has no value, if set
    private static final int FLAG_MASK_NO_VALUE = 0x40;

    // has no reference, if set
    private static final int FLAG_MASK_NO_REF = 0x20;
    // reference is the next object, if set
    private static final int FLAG_MASK_NO_DIFF = 0x10;

    //IndexEntry flag size in bytes
    private static final int FLAG_SIZE = 1;

    IndexEntry(com.minetra.kernel.Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Only wraps the page and slot; nothing is read or checked here.
     */
    public static KeyTypeListNode atSlot(com.minetra.kernel.Page page,
                                         int slot)
    {
        return new KeyTypeListNode(page, slot);
    }

    /**
     * Create a IndexEntry object pointing to the specified
     * slot, with the specified key type
     * @param page page that contains this IndexEntry
     * @param slot slot address of this IndexEntry
     * @param type key type for this entry (not stored)
     * @return KeyTypeListNode object for the specified location
     */
    public static KeyTypeListNode atSlotTyped(com.minetra.kernel.Page page,
                                              int slot,
                                              int type)
    {
        // The type argument is ignored; the returned node holds only page and slot.
        return new KeyTypeListNode(page, slot);
    }

    /** Allocate a new object.  The layout of these objects is as follows.
     * <pre>
     * +--------------+
     * | flags        |
     * +--------------+
     * | key type     | packed int, absent if 0
     * +--------------+
     * | reference    | packed long diff, absent if none or next object
     * +--------------+
     * </pre>
     */
    public static KeyTypeListNode allocate(com.minetra.dom.DomLibraryChild owner, int keyType)
    {
        //calculate object length
        int len = FLAG_SIZE + (keyType==0?0:packedIntLen(keyType));

        Session session = owner.getSession();
        // Length is the flag byte plus the packed key type, and key type 0 takes no bytes; e.g.
        // keyType 0 gives len 1. No room is reserved for a reference; writeReference grows the
        // object when one is set.
        long ps = allocateObject(session, owner.getPageid(), len);

        com.minetra.kernel.Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);

        //opcode
        data[start] = 15; //0000,1111

        //key type 0 is not stored
        if (keyType==0)
        {
            data[start] |= FLAG_MASK_NO_VALUE; //0100,0000
        }
        else
        {
            // The key type follows the flag byte directly, matching getFlagSize, which returns
            // FLAG_SIZE.
            packInt(data, start + 1, keyType);
        }

        //no references yet
        data[start] |= FLAG_MASK_NO_REF; //0010,0000

        // New entries carry the no-reference flag, so readReference returns null until
        // setReference is called.
        return new KeyTypeListNode(page, slot);
    }

    /**
     * The owner is always taken from slot 0 of the page named by the owner id.
     */
    com.minetra.dom.DomLibraryChild getOwnerNode()
    {
        long id = getOwnerId();
        com.minetra.kernel.Page page = getSession().getPage(id);
        return com.minetra.dom.DomLibraryChild.newDomLibraryChild(page, 0);
    }

    private static int getFixedLength(byte[] data, int start)
    {
        return 0;
    }

    private static boolean hasNoValue(byte[] data, int start)
    {
        return false;
    }

    /**
     * Returns 0 both for a stored key type of 0 and for an entry with no stored value.
     */
    @Override
    int getKeyType()
    {
        checkReadAuthority();
        return readKeyValue();
    }

    private boolean canRelocate()
    {
        return false;
    }

    /**
     * The flag area is always FLAG_SIZE, one byte, so the packed key type starts at start + 1.
     */
    private static int getFlagSize(byte[] data, int start)
    {
        return FLAG_SIZE;
    }

    /**
     * Reads through a forwarded slot, so the flags and key come from the target slot, not from
     * this one.
     */
    private int readKeyValue()
    {
        checkInterrupt();

        //get the best page/slot to work on
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        // end is the unsigned short just before the start pointer. end <= start would mean an
        // object without even its flag byte, which is rejected below.
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        //sanity check on the data
        if (end <= start)
        {
            // The message carries class name, page id and slot so the broken object can be
            // located.
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        //if forwarded, redo all actions on target
        if (data[start] <= -127)
        {
            // A first byte of exactly -128 keeps the target as a packed diff right after it,
            // relative to this object's page-and-slot. -127 takes the target from getForwardedOid.
            long refps = (data[start]==-128)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        //now we have a non-forwarded slot which contains the value as we want it

        int ret;
        // The no-value flag means nothing is stored, and 0 is returned, matching allocate's
        // handling of keyType 0.
        if (hasNoValue(data, start) || (data[start] & FLAG_MASK_NO_VALUE) != 0)
        {
            ret = 0; //no value
        }
        else
        {
            //read value
            int fs = start;
            fs += getFlagSize(data, start);
            assert (fs < end);
            // The packed int begins right after the flag byte.
            ret = unpackInt(data, fs);
        }
        return ret;
    }

    private int readKeyValueDirect()
    {
        return readKeyValue();
    }

    /**
     * Rewrites the key type in place, resizing the object at the key's offset, which precedes any
     * explicit reference diff.
     */
    private void writeKeyValue(int value)
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        //sanity check on the data
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        //if forwarded, redo all actions on target
        if (data[start] <= -127)
        {
            long refps = (data[start]==-128)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        //now we have a non-forwarded slot which contains the value as we want it

        int oldlen = 0, len, fo = 0; //old length, new length and free space offset
        int fs;

        // With no stored value there are no old bytes to replace: oldlen stays 0 and fo is
        // computed further down.
        if (hasNoValue(data, start) || (data[start] & FLAG_MASK_NO_VALUE) != 0)
        {
            //if moving possible, get a new page/slot to write to
            if (canRelocate())
            {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                //sanity check on the data
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                }

                //if forwarded, redo all actions on target
                if (data[start] <= -127)
                {
                    long refps = (data[start]==-128)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
            }

            //clear the no-value flag
            data[start] &= ~FLAG_MASK_NO_VALUE; //1011,1111
        }
        else
        {
            //take old len in account to determine whether to enlarge of shrink our object
            fs = start;
            fs += getFlagSize(data, start);
            fo = fs; //free space offset;
            assert (fo < end);
            // oldlen is the byte count of the current packed key and sizes the resize below.
            oldlen = packedIntLen(data, fo);
        }

        // Zero is never stored: setting the flag and dropping the old bytes returns the object to
        // allocate's layout for keyType 0.
        if (value==0)
        {
            data[start] |= FLAG_MASK_NO_VALUE; //0100,0000
            if (oldlen!=0)
            {
                //drop the old value
                shrinkObject(data, slot, fo, oldlen);
            }
        }
        else
        {
            // fo is still 0 only when the no-value branch ran above.
            if (fo==0)
            {
                //first-time value
                fs = start;
                fs += getFlagSize(data, start);
                fo = fs; //free space offset;
            }

            len = packedIntLen(value);
            // Example: an old key packed in 2 bytes with a new one needing 1 shrinks by 1; a new
            // one needing 3 enlarges by 1.
            if (len<oldlen)
            {
                //shrink this object
                shrinkObject(data, slot, fo, oldlen-len);
            }
            else if (len>oldlen)
            {
                 //enlarge this object
                if (enlarge(data, slot, fo, len-oldlen))
                {
                    //object moved: remap variables
                    int relative = fo-start;
                    // enlarge returned true, so the object moved: page, slot and offsets are
                    // reloaded and forwarding is followed again. fo is rebuilt from its saved
                    // distance to start.
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);

                    //sanity check on the data
                    if (end <= start)
                    {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                    }

                    //if forwarded, redo all actions on target
                    if (data[start] <= -127)
                    {
                        long refps = (data[start]==-128)?getPageAndSlot() + getRelDiff(unpackLong(data, start+1)):getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                        end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
                        assert (end > start);
                    }
                    fo = start+relative;
                }
            }

            // The write comes after any resize, so the packed bytes land in space of the new
            // length.
            packInt(data, fo, value);
        }
    }

    /**
     * Checks write authority first; setKeyValueRaw skips the check.
     */
    private void setKeyValue(int value)
    {
        checkWriteAuthority();
        writeKeyValue(value);
    }

    private void setKeyValueRaw(int value)
    {
        writeKeyValue(value);
    }

    /**
     * Returns null when the no-reference flag is set, the next object when the no-diff flag is
     * set, and otherwise the object at the stored diff.
     */
    private KeyTypeListNode readReference()
    {
        checkInterrupt();

        //get the best page/slot to work on
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        //sanity check on the data
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        //if forwarded, redo all actions on target
        if (data[start] <= -127)
        {
            long refps = (data[start]==-128)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        //now we have a non-forwarded slot which contains the value as we want it

        KeyTypeListNode ret;
        long diff;
        if (hasNoValue(data, start) || (data[start] & FLAG_MASK_NO_REF) != 0)
        {
            ret = null;
        }
        else
        {
            // The explicit diff follows the flag byte and, when present, the packed key type.
            if (!hasNoValue(data, start) && (data[start] & FLAG_MASK_NO_DIFF) == 0)
            {
                //normal ref, read it
                int fs = start;
                fs += getFlagSize(data, start);
                if (hasNoValue(data, start) || (data[start] & FLAG_MASK_NO_VALUE) != 0)
                {
                    //no int key, we don't have to skip int
                }
                else
                {
                    //hasIntValue, skip int
                    fs += packedIntLen(data, fs);
                }
                assert (fs < end);
                long d = unpackLong(data, fs);
                diff = getRelDiff(d);
            }
            else
            {
                //diff==1: this is the next
                diff = 1L;
            }

            // The diff is added to this entry's own page-and-slot, even when the bytes came from a
            // forwarded target.
            long id = getPageAndSlot() + diff;
            com.minetra.kernel.Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            ret = KeyTypeListNode.atSlot(idpage, idslot);
        }
        return ret;
    }

    /**
     * Read-checked accessor; getReferenceRaw skips the check.
     */
    KeyTypeListNode getReference()
    {
        checkReadAuthority();
        return readReference();
    }

    private KeyTypeListNode getReferenceRaw()
    {
        return readReference();
    }

    /**
     * Same resize scheme as writeKeyValue, but the diff is a packed long placed after the key
     * type.
     */
    private void writeReference(KeyTypeListNode value)
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        //sanity check on the data
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        //if forwarded, redo all actions on target
        if (data[start] <= -127)
        {
            long refps = (data[start]==-128)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        //now we have a non-forwarded slot which contains the value as we want it

        int fs; //help facility "free offset" pointer
        int oldlen = 0, len, fo = 0; //old length, new length and free space offset

        // With no previous reference there are no old bytes, so oldlen stays 0.
        if (hasNoValue(data, start) || (data[start] & FLAG_MASK_NO_REF) != 0)
        {
            //if moving possible, get a new page/slot to write to
            if (canRelocate())
            {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                //sanity check on the data
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                }

                //if forwarded, redo all actions on target
                if (data[start] <= -127)
                {
                    long refps = (data[start]==-128)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
            }

            //clear the no-reference flag
            data[start] &= ~FLAG_MASK_NO_REF; //1101,1111
        }
        else if (!hasNoValue(data, start) && (data[start] & FLAG_MASK_NO_DIFF) == 0)
        {
            //take old len in account to determine whether to enlarge of shrink our object
            fs = start;
            fs += getFlagSize(data, start);
            if (!hasNoValue(data, start) && (data[start] & FLAG_MASK_NO_VALUE) == 0)
            {

                //skip int
                fs += packedIntLen(data, fs);
            }
            fo = fs; //free space offset;
            assert (fo < end);
            // Only an explicit stored diff has old bytes to replace.
            oldlen = packedLongLen(data, fo);
        }
        else
        {
            //if moving possible, get a new page/slot to write to
            if (canRelocate())
            {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

                //sanity check on the data
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                }

                //if forwarded, redo all actions on target
                if (data[start] <= -127)
                {
                    long refps = (data[start]==-128)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
            }

            //clear the next-object flag
            data[start] &= ~FLAG_MASK_NO_DIFF; //1110,1111
        }

        // The flags were already cleared above, so each outcome below sets only the one it needs.
        if (value==null)
        {
            //no ref:
            data[start] |= FLAG_MASK_NO_REF; //0010,0000
            // oldlen is nonzero only when an explicit diff was stored, so switching from an
            // implicit or absent reference shrinks nothing.
            if (oldlen!=0)
            {
                //drop the old reference
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }

        // The diff is the target minus this entry's page-and-slot; e.g. this at 100 and a target
        // at 103 gives 3, and a target at 101 gives 1.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // Diff 0 would be an entry referencing itself and is ruled out.
        assert (diff!=0) : diff;
        // Diff 1, the very next object, is kept as a flag alone, with no stored bytes.
        if (diff==1L)
        {
            //diff=1 means next object, so no explicit reference is needed
            data[start] |= FLAG_MASK_NO_DIFF; //0001,0000
            if (oldlen!=0)
            {
                //drop the old reference
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }

        // The stored form comes from getAbsDiff and is read back with getRelDiff.
        long d = getAbsDiff(diff);

        //we will have to write a reference
        if (fo==0)
        {
            //first-time value
            fs = start;
            // For a first explicit diff, it goes after the flag byte and any key type.
            fs += getFlagSize(data, start);
            if (!hasNoValue(data, start) && (data[start] & FLAG_MASK_NO_VALUE) == 0)
            {
                //skip int
                fs += packedIntLen(data, fs);
            }
            fo = fs; //free space offset;
        }

        // Resize by the change in packed length, then write; e.g. 2 old bytes and 1 new shrinks by
        // 1.
        len = packedLongLen(d);
        if (len<oldlen)
        {
            //shrink this object
            shrinkObject(data, slot, fo, oldlen-len);
        }
        else if (len>oldlen)
        {
             //enlarge this object
            if (enlarge(data, slot, fo, len-oldlen))
            {
                //object moved: remap variables
                int relative = fo-start;
                // The object moved during enlarge: positions are reloaded and forwarding followed,
                // and the diff offset keeps its distance from start.
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);

                //sanity check on the data
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                }

                //if forwarded, redo all actions on target
                if (data[start] <= -127)
                {
                    long refps = (data[start]==-128)?getPageAndSlot() + getRelDiff(unpackLong(data, start+1)):getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
                    offset = getOffset(data, slot);
                    start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
                    end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
                    assert (end > start);
                }
                fo = start+relative;
            }
        }

        packLong(data, fo, d);
    }

    void setReference(KeyTypeListNode value)
    {
        checkWriteAuthority();
        writeReference(value);
    }

    private void setReferenceRaw(KeyTypeListNode value)
    {
        writeReference(value);
    }

    /**
     * The clone is the same slot on the page with the same id in the other session; no bytes are
     * copied here.
     */
    public KeyTypeListNode cloneInSession(Session session)
    {
        com.minetra.kernel.Page origPage = getPage();
        origPage.flush();

        //the clone page has the same page id, so the slot stays the same
        com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
        return atSlot(clonePage, getSlot());
    }

//------------ BEGIN SERIALIZING ------------

    @Override
    protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer,
                                                         com.minetra.core.SerialFrame stack)
        throws IOException
    {
        //get the best page/slot to work on
        com.minetra.kernel.Page slotpage = getPage();
        // Writes the flag byte, then the packed key type as raw bytes. An explicit diff is skipped
        // over, and its target is handed to an ObjectSerializeStep instead.
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
        int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);

        //sanity check on the data
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }

        //if forwarded, redo all actions on target
        if (data[start] <= -127)
        {
            long refps = (data[start]==-128)?getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)):getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
            end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        //now we have a non-forwarded slot which contains the value as we want it

        //write object contents
        int fs = start;
        // hasNoValue returns false for every input, so the flag byte is always written.
        if (!hasNoValue(data, start))
        {
            int value = data[fs];
            serializer.writeByte((byte) value);
            fs++;
        }
        if (hasNoValue(data, start) || (data[start] & FLAG_MASK_NO_VALUE) != 0)
        {
            //no key
        }
        else
        {
            //hasIntValue, copy its packed bytes
            assert (fs < end);
            int len = packedIntLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
        }
        if (hasNoValue(data, start) || (data[start] & FLAG_MASK_NO_REF) != 0)
        {
            //no ref
        }
        else if (!hasNoValue(data, start) && (data[start] & FLAG_MASK_NO_DIFF) == 0)
        {
            //explicit ref. get target by diff
            long d = unpackLong(data, fs);
            // Advances past the diff by the length of its packed form.
            fs += packedLongLen(d);

            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            com.minetra.kernel.Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            KeyTypeListNode value = KeyTypeListNode.atSlot(idpage,
                                                           idslot);
            // The finisher records fs, which now points just past the stored diff.
            stack = new SerializeFinisher(slotpage, start, end, fs, stack);
            stack = new com.minetra.core.ObjectSerializeStep(value, stack);
            return stack;
        }
        else
        {
            //default ref: no ref stored, it is the next object
        }

        // Implicit and absent references have no bytes and no target to queue, so only the
        // finisher is pushed.
        stack = new SerializeFinisher(slotpage, start, end, fs, stack);
        return stack;
    }

    @Override
    protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack)
        throws IOException
    {
        // Flags and read position live in one-element arrays that DeserializeFinisher shares with
        // this call.
        byte[] flags = new byte[1];
        int[] bytePos = new int[1];
        //read object contents
        byte flagByte = deserializer.readByte();
        bytePos[0] = 0;
        flags[0] = flagByte;
        Session session = deserializer.getSession();

        //calculate object length
        int len = FLAG_SIZE;
        // The initial length reserves the flag byte plus one byte per present packed field; e.g. a
        // key type and an explicit reference give 3. The raw setters below enlarge the object when
        // a value needs more.
        if ((flags[bytePos[0]] & FLAG_MASK_NO_VALUE) != 0)
        {
            //no value
        }
        else
        {
            //hasIntValue
            len += 1 /*first*/;
        }
        if ((flags[bytePos[0]] & FLAG_MASK_NO_REF) != 0)
        {
            //no reference
        }
        else if ((flags[bytePos[0]] & FLAG_MASK_NO_DIFF) == 0)
        {
            //explicit ref
            len += 1 /*first*/;
        }
        else
        {
            //implicit ref
        }

        //allocate this object
        com.minetra.core.StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);

        //get the best page/slot to work on
        com.minetra.kernel.Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] pageData = page.getDataReadWrite();
        int offset = getOffset(pageData, slot);
        int start = com.minetra.kernel.Page.readUnsignedShort(pageData, offset);

        //copy over recently-read flags
        for (int i=0; i<FLAG_SIZE; i++)
        {
            pageData[start+i] = flags[i];
        }
        // The position must be set before setKeyValueRaw, which finds the bytes through getPage
        // and getSlot.
        setPageAndSlot(page, slot);

        //copy over other fields
        if ((flags[bytePos[0]] & FLAG_MASK_NO_VALUE) != 0)
        {
            //no value
        }
        else
        {
            //hasIntValue
            int value = deserializer.readInt();
            setKeyValueRaw(value);
        }
        KeyTypeListNode value;
        if ((flags[bytePos[0]] & FLAG_MASK_NO_REF) != 0)
        {
            //no reference
            value = null;
            stack = new DeserializeFinisher(value, flags, bytePos, stack);
        }
        else if ((flags[bytePos[0]] & FLAG_MASK_NO_DIFF) == 0)
        {
            //explicit ref
            int type = deserializer.readByte();
            // With a type byte of -128 no target is read, and the reference stays unset.
            if (type == -128)
            {
                stack = new DeserializeFinisher(null, flags, bytePos, stack);
            }
            else
            {
                // The type is not stored; see atSlotTyped.
                value = KeyTypeListNode.atSlotTyped(null, 0, type);
                stack = new DeserializeFinisher(value, flags, bytePos, stack);
                stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
            }
        }
        else
        {
            //implicit ref
            value = null;
            // The copied no-diff flag already records the implicit reference, so there is nothing
            // to set.
            stack = new DeserializeFinisher(value, flags, bytePos, stack);
        }
        return stack;
    }

    /**
     * Finishes the serialization of this object.
     */
    private class SerializeFinisher extends com.minetra.core.PageSlotBase
    {
        SerializeFinisher(com.minetra.kernel.Page slotpage, int start, int end, int fs, com.minetra.core.SerialFrame next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack)
            throws IOException
        {
            slotPage.getDataReadOnly();

            serializePostProcess(serializer);

            return stack;
        }
    }

    /**
     * Finishes the deserialization of this object, setting the
     * reference once its target is known.
     */
    private class DeserializeFinisher
        extends com.minetra.core.DeserializeStep
    {
        private final KeyTypeListNode target;
        private final byte[] flags;
        private final int[] bytePos;

        DeserializeFinisher(KeyTypeListNode value, byte[] flags, int[] bytePos, com.minetra.core.DeserializeStep stack)
        {
            super(stack);
            target = value;
            this.flags = flags;
            this.bytePos = bytePos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack)
            throws IOException
        {
            // The reference is set only here because writeReference needs the target's
            // page-and-slot to compute the diff.
            if (target != null)
            {
                // The raw setter skips the write authority check.
                setReferenceRaw(target);
            }

            deserializePostProcess(deserializer);

            //return the stack we know
            return stack;
        }
    }

//------------ END SERIALIZING ------------

    /**
     * Adds the referenced object and any other references.
     * @param seen ids of objects that were already seen
     * @param objectsToProcess objects still to be processed
     **/
    @Override
    public void addAllReferences(Set<Long> seen, Collection<com.minetra.core.StoredObject> objectsToProcess)
    {
        // The raw read skips the read authority check and yields null when no reference is stored.
        KeyTypeListNode object = getReferenceRaw();

        addReference(seen, objectsToProcess, object);

        addNonXodObjectReferences(seen,
                                  objectsToProcess);
    }

    @Override
    KeyNode copyKey()
    {
        // Copying the key yields the referenced node, with read authority checked.
        return getReference();
    }

    @Override
    public com.minetra.core.StoredObject cloneObjectTo(Session session)
    {
        return cloneInSession(session);
    }
}
