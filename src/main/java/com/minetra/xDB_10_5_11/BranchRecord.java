/*
 * Stores a list node in a page slot as a flag byte, an optional packed reference to a BranchNode
 * and a packed reference to a Branch, each kept as an encoded diff from this record's own
 * page-and-slot id. Flag bit 0x40 set means the first reference is absent, and a value field of 0
 * means no Branch. Each field reader and writer first reads the slot range and follows a
 * forwarding marker (flag byte 0x80 or 0x81) to the record's real location. Writers resize the
 * record with shrinkObject and enlarge. Serialization and deserialization push step chains that
 * handle the first reference, then the value, then post-processing.
 */
package com.minetra.xDB_10_5_11;

import java.io.IOException;

/*package*/abstract class BranchRecord extends com.minetra.core.util.ListNode<Branch>
{
    /*package*/BranchRecord(final com.minetra.kernel.Page page, final int slot)
    {
        super(page, slot);
    }

    /**
     * Wraps the given page and slot in a BranchNode handle, the form in which decoded first
     * references are returned.
     */
    public static BranchNode ofSlot(final com.minetra.kernel.Page owner, final int slot)
    {
        return new BranchNode(owner, slot);
    }

    public static BranchNode ofSlotTyped(final com.minetra.kernel.Page owner, final int slot, final int typeId)
    {
        return new BranchNode(owner, slot);
    }

    /**
     * Creates a new record with no first reference in the cluster node's session, allocated
     * against the cluster node's page id, and returns a BranchNode for it.
     */
    public static BranchNode allocate(final com.minetra.dom.DomBasicLibraryChild clusterNode)
    {
        final com.minetra.kernel.Session session = clusterNode.getSession();
        // Two bytes: the flag byte and a one-byte value field. The first reference takes no space
        // while its bit 0x40 is set.
        final long newSlot = allocateObject(session, clusterNode.getPageid(), 2);
        final com.minetra.kernel.Page newPage = getPageFromPS(session, newSlot);
        // The packed page-and-slot id is split into the page to write and the slot index within
        // that page.
        final int newSlotIndex = getSlotFromPS(newSlot);
        final byte[] pageData = newPage.getDataReadWrite();
        // getOffset gives the slot's directory entry, whose unsigned short is the record's start
        // offset in the page.
        final int slotIndex = getOffset(pageData, newSlotIndex);
        final int slotStart = com.minetra.kernel.Page.readUnsignedShort(pageData, slotIndex);
        // Builds the flag byte from zero by OR-ing in 0x3f and then 0x40, so a fresh record starts
        // as 0x7f. That value is positive, so the forwarding test (byte <= -127) does not match
        // it.
        pageData[slotStart] = 0;
        pageData[slotStart - 0] |= (byte) 0x3f;
//flags: the first reference starts out null
        pageData[slotStart - 0] |= (byte) 0x40;
        return new BranchNode(newPage, newSlotIndex);
    }

    /*package*/com.minetra.dom.DomBasicLibraryChild getOwner10()
    {
        // Resolves the owner from getOwnerId, loads that id through the session's getPage, and
        // wraps slot 0 of that page as a DomBasicLibraryChild.
        final long ps = getOwnerId();
        final com.minetra.kernel.Page page = getSession().getPage(ps);
        return com.minetra.dom.DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
    }

    private static int noPrefixLen(final byte[] data, final int first)
    {
        return 0;
    }

    /**
     * Returns false, so wherever presence is tested, the first reference exists exactly when flag
     * bit 0x40 is clear.
     */
    private static boolean isNullRef(final byte[] data, final int first)
    {
        return false;
    }

    private boolean isInline()
    {
        return false;
    }

    /**
     * The flag byte is one byte long, so the first packed field starts at start + 1. For example,
     * a record starting at offset 200 has its first reference, or its value when there is none, at
     * 201.
     */
    private static int prefixLen(final byte[] data, final int first)
    {
        return 1;
    }

// branchRef
    private BranchNode readRef()
    {
        // Decodes the first reference without an authority check. After resolving forwarding, it
        // reads the packed diff after the flag byte and adds it to this record's own id. It
        // returns null when bit 0x40 is set.
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data /*2*/ = slotpage.getDataReadOnly();
        int slot /*2*/ = getSlot();
        int offset /*2*/ = getOffset(data /*2*/, slot /*2*/);
        // Each slot directory entry holds the start offset at offset and the end offset two bytes
        // below it, both as unsigned shorts.
        int start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
        int end /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/ - 2);
        // An empty or inverted range (end <= start) is rejected with error 104, whose message
        // names the class, page id and slot.
        if (end /*2*/ <= start /*2*/) throw new com.minetra.error.MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        // Flag bytes 0x80 (-128) and 0x81 (-127) mark a forwarded record. Ordinary flag bytes such
        // as 0x7f or 0x3f are positive and skip this block.
        if (data /*2*/[start /*2*/] <= -127)
        {
            // With 0x80, the target is a packed diff right after the marker, added to this
            // object's own id. With 0x81, the target comes from getForwardedOid.
            final long refps = data /*2*/[start /*2*/] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data /*2*/, start /*2*/ + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data /*2*/ = slotpage.getDataReadOnly();
            slot /*2*/ = getSlotFromPS(refps);
            // In runs with assertions enabled, checks that the forwarded slot is below the
            // unsigned short stored at byte 27 of the target page.
            assert slot /*2*/ < com.minetra.kernel.Page.readUnsignedShort(data /*2*/, 27) : slot /*2*/;
            offset /*2*/ = getOffset(data /*2*/, slot /*2*/);
            start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
            end /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/ - 2);
            assert end /*2*/ > start /*2*/;
        }
        // Only a clear bit 0x40 means a first reference is stored, since isNullRef returns false.
        if (!isNullRef(data /*2*/, start /*2*/) && (data /*2*/[start /*2*/] & 0x40) == 0)
        {
            int pos /*2*/;
            pos /*2*/ = start /*2*/;
            pos /*2*/ += prefixLen(data /*2*/, start /*2*/);
            assert pos /*2*/ < end /*2*/;
            final long encoded /*2*/ = unpackLong(data /*2*/, pos /*2*/);
            final long diff /*2*/ = getRelDiff(encoded /*2*/);
            // Example: if this record's id is 5000 and getRelDiff decodes the stored bytes to -12,
            // the reference points at id 4988, which is then split into page and slot.
            final long id /*2*/ = getPageAndSlot() + diff /*2*/;
            final com.minetra.kernel.Page idpage /*2*/ = getPageFromPS(id /*2*/);
            final int idslot /*2*/ = getSlotFromPS(id /*2*/);
            return BranchNode.ofSlot(idpage /*2*/, idslot /*2*/);
        }
        else
        {
            // Bit 0x40 is set, so no first reference is stored.
            return null;
        }
    }

    /*package*/BranchNode getRef()
    {
        // The public path checks read authority first. readRefRaw skips that check and is what
        // addAllReferences uses.
        checkReadAuthority();
        return readRef();
    }

    private BranchNode readRefRaw()
    {
        return readRef();
    }

    private void writeRef(final BranchNode value)
    {
        // Stores or clears the first reference. It resizes the bytes at refPos with shrinkObject
        // or enlarge so that the new packed diff fits exactly, working on the forwarded location
        // when there is one.
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data /*2*/ = slotpage.getDataReadWrite();
        int slot /*2*/ = getSlot();
        int offset /*2*/ = getOffset(data /*2*/, slot /*2*/);
        int start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
        int end /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/ - 2);
        if (end /*2*/ <= start /*2*/) throw new com.minetra.error.MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        if (data /*2*/[start /*2*/] <= -127)
        {
            final long refps = data /*2*/[start /*2*/] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data /*2*/, start /*2*/ + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data /*2*/ = slotpage.getDataReadWrite();
            slot /*2*/ = getSlotFromPS(refps);
            assert slot /*2*/ < com.minetra.kernel.Page.readUnsignedShort(data /*2*/, 27) : slot /*2*/;
            offset /*2*/ = getOffset(data /*2*/, slot /*2*/);
            start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
            end /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/ - 2);
            assert end /*2*/ > start /*2*/;
        }
        // oldlen is the byte count of the currently stored reference, 0 when it is absent. A
        // refPos of 0 means its position has not been found yet.
        int oldlen /*2*/ = 0;
        int refPos /*2*/ = 0;
        // No reference is stored yet. The bit is cleared below, and for a non-null value the bytes
        // are inserted later with oldlen 0.
        if (isNullRef(data /*2*/, start /*2*/) || (data /*2*/[start /*2*/] & 0x40) != 0)
        {
            if (isInline())
            {
                slotpage = getPage();
                data /*2*/ = slotpage.getDataReadWrite();
                slot /*2*/ = getSlot();
                offset /*2*/ = getOffset(data /*2*/, slot /*2*/);
                start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
                end /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/ - 2);
                if (end /*2*/ <= start /*2*/) throw new com.minetra.error.MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                if (data /*2*/[start /*2*/] <= -127)
                {
                    final long refps = data /*2*/[start /*2*/] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data /*2*/, start /*2*/ + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data /*2*/ = slotpage.getDataReadWrite();
                    slot /*2*/ = getSlotFromPS(refps);
                    assert slot /*2*/ < com.minetra.kernel.Page.readUnsignedShort(data /*2*/, 27) : slot /*2*/;
                    offset /*2*/ = getOffset(data /*2*/, slot /*2*/);
                    start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
                    end /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/ - 2);
                    assert end /*2*/ > start /*2*/;
                }
            }
            data /*2*/[start /*2*/] &= (byte) ~0x40;
        }
        else
        {
            int pos /*2*/;
            pos /*2*/ = start /*2*/;
            pos /*2*/ += prefixLen(data /*2*/, start /*2*/);
            refPos /*2*/ = pos /*2*/;
            assert refPos /*2*/ < end /*2*/;
            // Length of the packed diff now stored, which is the amount to remove or replace.
            oldlen /*2*/ = packedLongLen(data /*2*/, refPos /*2*/);
        }
        if (value == null)
        {
            int pos /*2*/;
            pos /*2*/ = start /*2*/;
            // For null, the reference is marked absent and its old bytes are dropped, so the value
            // field then sits right after the flag byte, where readValue looks for it.
            data /*2*/[pos /*2*/] |= (byte) 0x40;
            if (oldlen /*2*/ != 0)
            {
                shrinkObject(data /*2*/, slot /*2*/, refPos /*2*/, oldlen /*2*/);
            }
        }
        else
        {
            final long diff /*2*/ = value.getPageAndSlot() - getPageAndSlot();
            // The assertion rejects a reference to this very record, whose diff would be 0.
            assert diff /*2*/ != 0 : diff /*2*/;
            final long encoded /*2*/ = getAbsDiff(diff /*2*/);
            // refPos is still 0 only when no reference was stored, so the new one goes right after
            // the flag byte.
            if (refPos /*2*/ == 0)
            {
                int pos /*2*/;
                pos /*2*/ = start /*2*/;
                pos /*2*/ += prefixLen(data /*2*/, start /*2*/);
                refPos /*2*/ = pos /*2*/;
            }
            final int len /*2*/ = packedLongLen(encoded /*2*/);
            // Example: replacing a 3-byte diff with a 1-byte one shrinks the record by 2 at
            // refPos. Replacing a 1-byte diff with a 3-byte one enlarges it by 2.
            if (len /*2*/ < oldlen /*2*/)
            {
                shrinkObject(data /*2*/, slot /*2*/, refPos /*2*/, oldlen /*2*/ - len /*2*/);
            }
            else if (len /*2*/ > oldlen /*2*/ && enlarge(data /*2*/, slot /*2*/, refPos /*2*/, len /*2*/ - oldlen /*2*/))
            {
                // When enlarge returns true, the record is resolved again from scratch and refPos
                // keeps its distance from start. For example, refPos 121 with start 120 becomes
                // 301 if the record now starts at 300.
                final int relative = refPos /*2*/ - start /*2*/;
                slotpage = getPage();
                data /*2*/ = slotpage.getDataReadWrite();
                slot /*2*/ = getSlot();
                offset /*2*/ = getOffset(data /*2*/, slot /*2*/);
                start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
                end /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/ - 2);
                if (end /*2*/ <= start /*2*/) throw new com.minetra.error.MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
                if (data /*2*/[start /*2*/] <= -127)
                {
                    final long refps = data /*2*/[start /*2*/] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data /*2*/, start /*2*/ + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data /*2*/ = slotpage.getDataReadWrite();
                    slot /*2*/ = getSlotFromPS(refps);
                    assert slot /*2*/ < com.minetra.kernel.Page.readUnsignedShort(data /*2*/, 27) : slot /*2*/;
                    offset /*2*/ = getOffset(data /*2*/, slot /*2*/);
                    start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
                    end /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/ - 2);
                    assert end /*2*/ > start /*2*/;
                }
                refPos /*2*/ = start /*2*/ + relative;
            }
            // Writes the packed diff into the len bytes now reserved at refPos.
            packLong(data /*2*/, refPos /*2*/, encoded /*2*/);
        }
    }

    /*package*/void setRef(BranchNode value)
    {
        // Write path with an authority check. writeRefRaw is the unchecked variant, used by
        // CheckoutRestore while restoring deserialized data.
        checkWriteAuthority();
        writeRef(value);
    }

    private void writeRefRaw(final BranchNode value)
    {
        writeRef(value);
    }

    private Branch readValue()
    {
        // Reads the Branch reference. It lies after the flag byte and, when bit 0x40 is clear,
        // also after the first reference's packed bytes. A stored 0 means no Branch.
        checkInterrupt();
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data /*1*/ = slotpage.getDataReadOnly();
        int slot /*1*/ = getSlot();
        int offset /*1*/ = getOffset(data /*1*/, slot /*1*/);
        int start /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/);
        int end /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/ - 2);
        if (end /*1*/ <= start /*1*/) throw new com.minetra.error.MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        if (data /*1*/[start /*1*/] <= -127)
        {
            final long refps = data /*1*/[start /*1*/] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data /*1*/, start /*1*/ + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data /*1*/ = slotpage.getDataReadOnly();
            slot /*1*/ = getSlotFromPS(refps);
            assert slot /*1*/ < com.minetra.kernel.Page.readUnsignedShort(data /*1*/, 27) : slot /*1*/;
            offset /*1*/ = getOffset(data /*1*/, slot /*1*/);
            start /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/);
            end /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/ - 2);
            assert end /*1*/ > start /*1*/;
        }
        int pos /*1*/;
        pos /*1*/ = start /*1*/;
        pos /*1*/ += prefixLen(data /*1*/, start /*1*/);
// skip over the first reference, if present:
        if (!isNullRef(data /*1*/, start /*1*/) && (data /*1*/[start /*1*/] & 0x40) == 0)
        {
            // Example: with start 200 and a 2-byte first reference, the value field is at 203.
            pos /*1*/ += packedLongLen(data /*1*/, pos /*1*/);
        }
        assert pos /*1*/ < end /*1*/;
        final long encoded /*1*/ = unpackLong(data /*1*/, pos /*1*/);
        // 0 is the encoding writeValue stores for a null Branch.
        if (encoded /*1*/ == 0) return null;
        final long diff /*1*/ = getRelDiff(encoded /*1*/);
        final long id /*1*/ = getPageAndSlot() + diff /*1*/;
        final com.minetra.kernel.Page idpage /*1*/ = getPageFromPS(id /*1*/);
        final int idslot /*1*/ = getSlotFromPS(id /*1*/);
        return Branch.ofSlot(idpage /*1*/, idslot /*1*/);
    }

    /*package*/Branch getValue()
    {
        checkReadAuthority();
        return readValue();
    }

    private Branch readValueRaw()
    {
        return readValue();
    }

    private void writeValue(final Branch value)
    {
        // Overwrites the Branch reference, resizing its bytes the same way writeRef does. The
        // value field has no presence bit, so oldlen is read directly and a null Branch is written
        // as 0.
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data /*1*/ = slotpage.getDataReadWrite();
        int slot /*1*/ = getSlot();
        int offset /*1*/ = getOffset(data /*1*/, slot /*1*/);
        int start /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/);
        int end /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/ - 2);
        if (end /*1*/ <= start /*1*/) throw new com.minetra.error.MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        if (data /*1*/[start /*1*/] <= -127)
        {
            final long refps = data /*1*/[start /*1*/] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data /*1*/, start /*1*/ + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data /*1*/ = slotpage.getDataReadWrite();
            slot /*1*/ = getSlotFromPS(refps);
            assert slot /*1*/ < com.minetra.kernel.Page.readUnsignedShort(data /*1*/, 27) : slot /*1*/;
            offset /*1*/ = getOffset(data /*1*/, slot /*1*/);
            start /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/);
            end /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/ - 2);
            assert end /*1*/ > start /*1*/;
        }
        int pos /*1*/;
        pos /*1*/ = start /*1*/;
        pos /*1*/ += prefixLen(data /*1*/, start /*1*/);
// skip over the first reference, if present:
        if (!isNullRef(data /*1*/, start /*1*/) && (data /*1*/[start /*1*/] & 0x40) == 0)
        {
            pos /*1*/ += packedLongLen(data /*1*/, pos /*1*/);
        }
        int refPos /*1*/ = pos /*1*/;
        assert refPos /*1*/ < end /*1*/;
        final int oldlen /*1*/ = packedLongLen(data /*1*/, refPos /*1*/);
        final long encoded /*1*/;
        if (value == null)
        {
            encoded /*1*/ = 0;
        }
        else
        {
            final long diff /*1*/ = value.getPageAndSlot() - getPageAndSlot();
            assert diff /*1*/ != 0 : diff /*1*/;
            encoded /*1*/ = getAbsDiff(diff /*1*/);
        }
        final int len /*1*/ = packedLongLen(encoded /*1*/);
        if (len /*1*/ < oldlen /*1*/)
        {
            shrinkObject(data /*1*/, slot /*1*/, refPos /*1*/, oldlen /*1*/ - len /*1*/);
        }
        else if (len /*1*/ > oldlen /*1*/ && enlarge(data /*1*/, slot /*1*/, refPos /*1*/, len /*1*/ - oldlen /*1*/))
        {
            // Same re-resolution as in writeRef: the record may now start elsewhere, so refPos is
            // rebased by its distance from the old start.
            final int relative = refPos /*1*/ - start /*1*/;
            slotpage = getPage();
            data /*1*/ = slotpage.getDataReadWrite();
            slot /*1*/ = getSlot();
            offset /*1*/ = getOffset(data /*1*/, slot /*1*/);
            start /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/);
            end /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/ - 2);
            if (end /*1*/ <= start /*1*/) throw new com.minetra.error.MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
            if (data /*1*/[start /*1*/] <= -127)
            {
                final long refps = data /*1*/[start /*1*/] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data /*1*/, start /*1*/ + 1)) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data /*1*/ = slotpage.getDataReadWrite();
                slot /*1*/ = getSlotFromPS(refps);
                assert slot /*1*/ < com.minetra.kernel.Page.readUnsignedShort(data /*1*/, 27) : slot /*1*/;
                offset /*1*/ = getOffset(data /*1*/, slot /*1*/);
                start /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/);
                end /*1*/ = com.minetra.kernel.Page.readUnsignedShort(data /*1*/, offset /*1*/ - 2);
                assert end /*1*/ > start /*1*/;
            }
            refPos /*1*/ = start /*1*/ + relative;
        }
        packLong(data /*1*/, refPos /*1*/, encoded /*1*/);
    }

    /*package*/void setValue(Branch value)
    {
        // Checked write path. BranchRestore uses writeValueRaw, which skips the authority check.
        checkWriteAuthority();
        writeValue(value);
    }

    private void writeValueRaw(final Branch value)
    {
        writeValue(value);
    }

    /**
     * Flushes this session's page, then returns a handle to the same page id and slot opened in
     * targetSession. cloneObjectTo delegates here.
     */
    public BranchNode copyTo(final com.minetra.kernel.Session targetSession)
    {
        final com.minetra.kernel.Page origPage = getPage();
        origPage.flush();
        final com.minetra.kernel.Page clonePage = targetSession.getPage(origPage.getPageId());
        return ofSlot(clonePage, getSlot());
    }

    /**
     * Starts the write chain. It emits the flag byte, then queues the referenced node if a first
     * reference exists. SerializedCheckoutRef handles the value field from the position just past
     * the first reference.
     */
    @Override
    protected com.minetra.core.SerialFrame serializeFields(final com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException
    {
        com.minetra.kernel.Page slotpage = getPage();
        byte[] data /*2*/ = slotpage.getDataReadOnly();
        int slot /*2*/ = getSlot();
        int offset /*2*/ = getOffset(data /*2*/, slot /*2*/);
        int start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
        int end /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/ - 2);
        if (end /*2*/ <= start /*2*/) throw new com.minetra.error.MinetraException(104, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
        if (data /*2*/[start /*2*/] <= -127)
        {
            final long refps = data /*2*/[start /*2*/] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data /*2*/, start /*2*/ + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data /*2*/ = slotpage.getDataReadOnly();
            slot /*2*/ = getSlotFromPS(refps);
            assert slot /*2*/ < com.minetra.kernel.Page.readUnsignedShort(data /*2*/, 27) : slot /*2*/;
            offset /*2*/ = getOffset(data /*2*/, slot /*2*/);
            start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
            end /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/ - 2);
            assert end /*2*/ > start /*2*/;
        }
        int pos /*2*/ = start /*2*/;
        // isNullRef returns false, so the flag byte is written for every record. deserializeFields
        // sizes the new record from this byte.
        if (!isNullRef(data /*2*/, start /*2*/))
        {
            final int value = data /*2*/[pos /*2*/];
            serializer.writeByte((byte) value);
            pos /*2*/ += 1;
        }
        if (!isNullRef(data /*2*/, start /*2*/) && (data /*2*/[start /*2*/] & 0x40) == 0)
        {
            final long encodedRef = unpackLong(data /*2*/, pos /*2*/);
            // pos moves past the packed diff, which is not written itself. The referenced node
            // goes out through its own step.
            pos /*2*/ += packedLongLen(encodedRef);
            final long diff = getRelDiff(encodedRef);
            final long id = getPageAndSlot() + diff;
            final com.minetra.kernel.Page idpage = getPageFromPS(id);
            final int idslot = getSlotFromPS(id);
            final BranchNode value = BranchNode.ofSlot(idpage, idslot);
            // The node's step is pushed last, above SerializedCheckoutRef. deserializeFields
            // likewise places the node's read step above CheckoutRestore.
            stack = new SerializedCheckoutRef(slotpage, start, end, pos, stack);
            stack = new com.minetra.core.ObjectSerializeStep(value, stack);
        }
        else
        {
            // No first reference, so pos is right after the flag byte, where the value field lies.
            stack = new SerializedCheckoutRef(slotpage, start, end, pos, stack);
        }
        return stack;
    }

    /**
     * Reads the flag byte, allocates a record sized for it in the current owner's session, writes
     * the flag back and binds this object to the new slot. CheckoutRestore and BranchRestore fill
     * in the reference fields later.
     */
    @Override
    protected com.minetra.core.DeserializeStep deserializeFields(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException
    {
        final byte[] flags = new byte[1];
        final int[] bytepos = new int[1];
        // flags and bytepos are one-element arrays handed on to the restore steps. bytepos[0]
        // stays 0 here.
        flags[bytepos[0] + 0] = deserializer.readByte();
        final com.minetra.kernel.Session session = deserializer.getSession();
        // Size: one flag byte, plus one byte for the first reference only when bit 0x40 is clear,
        // plus one for the value. For example, flag 0x7f gives 2 and flag 0x3f gives 3. Later
        // writes through writeRefRaw and writeValueRaw grow these fields as the diffs need.
        int len = 1;
        if ((flags[bytepos[0]] & 0x40) == 0) len += 1;
        len += 1;
        final com.minetra.core.StoredObject owner = deserializer.currentOwner();
        final long ps = com.minetra.core.StoredObject.allocateObject(session, owner.getPageid(), len);
        final com.minetra.kernel.Page page = com.minetra.core.StoredObject.getPageFromPS(session, ps);
        final int slot = com.minetra.core.StoredObject.getSlotFromPS(ps);
        final byte[] data /*2*/ = page.getDataReadWrite();
        final int offset /*2*/ = com.minetra.core.StoredObject.getOffset(data /*2*/, slot);
        final int start /*2*/ = com.minetra.kernel.Page.readUnsignedShort(data /*2*/, offset /*2*/);
//write back the first flag byte
        for (int i = 0; i < 1; i++)
        {
            data /*2*/[start /*2*/ + i] = flags[i];
        }
        // Binds this object to the new page and slot before any restore step runs, because
        // writeRef and writeValue locate the record through getPage and getSlot.
        setPageAndSlot(page, slot);
        {
            if ((flags[bytepos[0]] & 0x40) == 0)
            {
                // Type byte of the first referenced object. -128 in this position means no object
                // follows.
                final int type = deserializer.readByte();
                if (type == -128)
                {
                    stack = new CheckoutRestore(null, flags, bytepos, stack);
                }
                else
                {
                    // A BranchNode handle with no page yet. The ObjectDeserializeStep pushed above
                    // CheckoutRestore reads into it, and CheckoutRestore then stores it as the
                    // first reference.
                    final BranchNode value = BranchNode.ofSlotTyped(null, 0, type);
                    stack = new CheckoutRestore(value, flags, bytepos, stack);
                    stack = new com.minetra.core.ObjectDeserializeStep(value, stack);
                }
            }
            else
            {
                // Bit 0x40 is set, so no type byte is read for a first reference and
                // CheckoutRestore moves straight on to the value.
                stack = new CheckoutRestore(null, flags, bytepos, stack);
            }
        }
        return stack;
    }

    /**
     * Collects both outgoing references through the raw readers, which skip the read-authority
     * check, then any further ones through addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(final java.util.Set<Long> references, final java.util.Collection<com.minetra.core.StoredObject> readObjects)
    {
        final BranchNode ref = readRefRaw();
        addReference(references, readObjects, ref);
        final Branch value = readValueRaw();
        addReference(references, readObjects, value);
        addNonXodObjectReferences(references, readObjects);
    }

    @Override
    public com.minetra.core.StoredObject cloneObjectTo(final com.minetra.kernel.Session targetSession)
    {
        return copyTo(targetSession);
    }

    /**
     * Second write frame. It decodes the value field at freeSlots, advances freeSlots past it, and
     * queues the Branch followed by the closing frame.
     */
    private class SerializedCheckoutRef extends com.minetra.core.PageSlotBase
    {
        SerializedCheckoutRef(final com.minetra.kernel.Page slotpage, final int start, final int end, final int pos, final com.minetra.core.SerialFrame next)
        {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(final com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException
        {
            final byte[] data /*3*/ = slotPage.getDataReadOnly();
            final long encodedRef = com.minetra.core.StoredObject.unpackLong(data /*3*/, freeSlots);
            freeSlots += com.minetra.core.StoredObject.packedLongLen(encodedRef);
            final Branch value;
            // A stored 0 means no Branch, as in readValue. An ObjectSerializeStep is still pushed,
            // carrying null.
            if (encodedRef == 0)
            {
                value = null;
            }
            else
            {
                final long diff = BranchRecord.getRelDiff(encodedRef);
                final long id = BranchRecord.this.getPageAndSlot() + diff;
                final com.minetra.kernel.Page idpage = BranchRecord.this.getPageFromPS(id);
                final int idslot = com.minetra.core.StoredObject.getSlotFromPS(id);
                value = Branch.ofSlot(idpage, idslot);
            }
            // SerializedBranchEnd sits below the value's step on the stack.
            stack = new SerializedBranchEnd(slotPage, start, end, freeSlots, stack);
            stack = new com.minetra.core.ObjectSerializeStep(value, stack);
            return stack;
        }
    }

    /**
     * Closing write frame. It runs serializePostProcess and adds nothing to the stack.
     */
    private class SerializedBranchEnd extends com.minetra.core.PageSlotBase
    {
        SerializedBranchEnd(final com.minetra.kernel.Page slotpage, final int start, final int end, final int pos, final com.minetra.core.SerialFrame next)
        {
            super(slotpage, start, end, pos, next);
        }

        @Override
        protected com.minetra.core.SerialFrame serializeStep(final com.minetra.core.DataStreamWriter serializer, com.minetra.core.SerialFrame stack) throws IOException
        {
            final byte[] data /*3*/ = slotPage.getDataReadOnly();
            BranchRecord.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Restore step for the first reference. It stores the node read for it, then reads the value's
     * type byte and queues BranchRestore.
     */
    private class CheckoutRestore extends com.minetra.core.DeserializeStep
    {
        private final BranchNode value;
        private final byte[] flags;
        private final int[] bytepos;

        CheckoutRestore(final BranchNode value, final byte[] flags, final int[] bytepos, final com.minetra.core.DeserializeStep next)
        {
            super(next);
            this.value = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(final com.minetra.core.Deserializer deserializer, com.minetra.core.DeserializeStep stack) throws IOException
        {
            // Uses the unchecked writer. When no object was read, nothing is written here.
            if (value != null) BranchRecord.this.writeRefRaw(value);
            // Type byte for the value. -128 means no Branch object follows, so BranchRestore gets
            // null. Any other type gets a handle plus an ObjectDeserializeStep above
            // BranchRestore.
            final int type = deserializer.readByte();
            if (type == -128)
            {
                stack = new BranchRestore(null, flags, bytepos, stack);
            }
            else
            {
                final Branch value /*2*/ = Branch.ofSlotTyped(null, 0, type);
                stack = new BranchRestore(value /*2*/, flags, bytepos, stack);
                stack = new com.minetra.core.ObjectDeserializeStep(value /*2*/, stack);
            }
            return stack;
        }
    }

    /**
     * Last restore step. It writes the Branch value when one was read, then runs
     * deserializePostProcess and returns next unchanged.
     */
    private class BranchRestore extends com.minetra.core.DeserializeStep
    {
        private final Branch value;
        private final byte[] flags;
        private final int[] bytepos;

        BranchRestore(final Branch value, final byte[] flags, final int[] bytepos, final com.minetra.core.DeserializeStep next)
        {
            super(next);
            this.value = value;
            this.flags = flags;
            this.bytepos = bytepos;
        }

        @Override
        protected com.minetra.core.DeserializeStep execute(final com.minetra.core.Deserializer deserializer, final com.minetra.core.DeserializeStep next) throws IOException
        {
            if (value != null) BranchRecord.this.writeValueRaw(value);
            BranchRecord.this.deserializePostProcess(deserializer);
            return next;
        }
    }
}
