package com.minetra.dom;
import com.minetra.core.index.IndexInConstructionListNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentRef;
import com.minetra.kernel.Session;

// Storage class
abstract class DomLibraryStore extends DomLibraryChild
{
    DomLibraryStore(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Wraps an existing record at the given page and slot; no record bytes are read here.
     */
    public static DomLibrary newDomLibrary(Page page, int slot)
    {
        return new DomLibrary(page, slot);
    }

    /**
     * The type argument is ignored; this behaves exactly like the two-argument version.
     */
    static public DomLibrary newDomLibrary(Page page, int slot, int type)
    {
        return new DomLibrary(page, slot);
    }

    /**
     * Creates a new library record at slot 0 of a freshly obtained page. The record starts with
     * three flag bytes. Then come the optional IndexInConstructionListHead reference (only while
     * bit 0x40 of byte 2 is clear), the packed IdInternal, the packed Options and the optional
     * name. Every accessor below walks the record in this order.
     */
    public static DomLibrary createDomLibrary(
                                               SegmentRef segment,
                                               boolean temporary,
                                               int Type,
                                               int NodeType,
                                               long IdInternal,
                                               int Options,
                                               boolean Searchable)
    {
        Session session = segment.getSession();
        Page page;
        byte[] data;
        int slot;
        int offset, start;


        // 'Init' the variable
        int len=3;
        // The head starts out absent, so it takes no bytes and shares its offset with IdInternal.
        int offsetIndexInConstructionListHead=len;
        int offsetIdInternal=len;
        len+=packedLongLen(IdInternal);
        int offsetOptions=len;
        len+=packedIntLen(Options);
        int offsetNameInternal = len;
        int offsetDescription = len;
        // From here each offset assigned with len++ reserves one byte. The ones assigned without
        // an increment take no bytes at creation. If IdInternal packs into 2 bytes and Options
        // into 1, len ends at 3 + 2 + 1 + 11 = 17.
        int offsetOwnerDomLibrary = len++;
        int offsetParentLibraryRef = len++;
        int offsetLibraryChildContext = len++;
        int offsetMetadataInternal = len;
        int offsetPermissionsInternal = len;
        int offsetNameBaseInternal = len++;
        int offsetFirstChildRef = len++;
        int offsetLastChildRef = len++;
        int offsetIndexListHead = len++;
        int offsetDatabaseRef = len++;
        int offsetLastId= len++;
        int offsetCatalogRef = len++;
        int offsetChildSegmentIdInternal = len;
        int offsetVersionSpacesListHead = len++;
        int offsetSegmentIdListHead = len;
        int offsetDescendantSegmentIdListHead = len;

        int pagetype = temporary ? 1 : 3;
        page = session.getFreePage(segment, pagetype);
        // The new library is the first record on its page, so it always gets slot 0.
        slot = 0;

        data = initializeOwnerPage(page, len, 2);
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);

        // 'Init' the data in the variable
        // NodeFlags 1
        data[start]     = 0;
        // Type keeps only 2 bits (6-7) and NodeType only 6 bits (0-5); higher bits are dropped.
        // For example, Type 1 and NodeType 5 give 0x45.
        data[start]     |= (Type & 0x3)<<6;
        data[start]     |= (NodeType & 0x3f)<<0;
        // NodeFlags 2
        data[start + 1]  = 0;
        // Bit 0 of the second flag byte is the searchable state read by getSearchable.
        data[start + 1]       |= (Searchable ? 0x1 : 0)<<0;
        // NodeFlags 3
        data[start + 2]  = (byte)0xbf;
        // set index in construction list head to null
        data[start + 2] |= (0x40);
        // write Id
        packLong(data, start+offsetIdInternal, IdInternal);
        // With the head absent, IdInternal and Options sit back to back right after the three flag
        // bytes.
        packInt(data, start+offsetOptions, Options);
        // NameInternal is null
        data[start + 1] |= (0x80);
        // Flag the remaining optional fields as absent
        data[start + 1] |= (0x40);
        // Together with the two surrounding statements, these set the remaining absent bits of the
        // second flag byte. Only bit 0 is left for the searchable state, and after the head flag
        // the third byte is 0xff.
        data[start + 1] |= (0x10);
        data[start + 1] |= (0x08);
        data[start + 1] |= (0x20);
        data[start + 1] |= (0x04);
        data[start + 1] |= (0x02);


        return new DomLibrary(page,slot);
    }




    // Reading and writing of generic State attribute that tells
    // whether the library is searchable or not
    boolean getSearchable()
    {
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        // A record whose end is not past its start cannot be read, so this fails with error 104
        // and names the page and slot.
        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // This is a signed byte comparison, so only 0x80 and 0x81 pass. Those two values mark the
        // record as forwarded, and the real data lives in another slot.
        if (data[start] <= (byte) 0x81)
        {
            long refps;
            if (data[start] == (byte) 0x80)
            {
                // With marker 0x80, the target follows as a packed reference relative to this
                // node's own page and slot.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            }
            else
            {
                // With marker 0x81, the target comes from getForwardedOid instead of the record
                // bytes.
                refps = getForwardedOid();
            }

            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);

            // The forwarded slot must lie below the 2-byte bound read at page offset 27.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > start);

        }
        int fieldPos=start;

        // Get the Nodeflags:2
        fieldPos++;

        // Searchable is bit 0 of the second flag byte.
        return ( ((data[fieldPos] & 0xff) & (0x1)) != 0);
    }

    // Reading and writing of generic State attribute that tells
    // whether the library is searchable or not
    void setSearchable(boolean searchable)
    {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= (byte) 0x81)
        {
            long refps;
            if (data[start] == (byte) 0x80)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }


            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > start);

        }
        int fieldPos=start;

        // Get the Nodeflags:2
        fieldPos++;

        // Only one bit in the existing flag byte changes, so the record size stays the same and no
        // enlarge is needed.
        if ( searchable )
        {
            data[fieldPos] |= 0x1;
        } else {
            data[fieldPos] &= ~(0x1);
        }
    }
    // Reading and writing of attribute 'IndexInConstructionListHead'

    private IndexInConstructionListNode getIndexInConstructionListHeadPrivate()
    {
        checkInterrupt();

        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= (byte) 0x81)
        {
            long refps;
            if (data[start] == (byte) 0x80)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }


            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > start);

        }

        // Get the Nodeflags:3
        if ( (data[start+2]&0x40) != 0 )
        {
            // Bit 0x40 of the third flag byte marks the head as absent; nothing is stored for it
            // at start + 3.
            return null;
        }

        int fieldPos=start;
        fieldPos += 3;
        // When present, the head is the first variable field.
        assert (fieldPos < end);

        long packedDiff = unpackLong(data, fieldPos);
        long diff = getRelDiff(packedDiff);
        // The reference is stored relative to this node's page and slot
        long id = getPageAndSlot() + diff;


        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return IndexInConstructionListNode.newIndexInConstructionListNode(idpage, idslot);
    }

    /**
     * This version checks read authority; the Unprotected variant skips that check.
     */
    public IndexInConstructionListNode getIndexInConstructionListHead()
    {
        checkReadAuthority();
        return getIndexInConstructionListHeadPrivate();
    }

    private IndexInConstructionListNode getIndexInConstructionListHeadUnprotected()
    {
        return getIndexInConstructionListHeadPrivate();
    }

    private void setIndexInConstructionListHeadPrivate(
        IndexInConstructionListNode value)
    {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= (byte) 0x81)
        {
            long refps;
            if (data[start] == (byte) 0x80)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }


            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > start);

        }
        // Zero in both values means the field was absent. A real field position can't be 0, since
        // it is at least start + 3.
        int oldlen = 0;
        int fieldOff = 0;
        if ( (data[start+2]&0x40) != 0 )
        {
            // The absent flag is cleared before the new value is known. If the value turns out to
            // be null, it is set again just below, so absent-to-null leaves the record unchanged.
            data[start+2]     &= ~0x40;
        } else {
            int fieldPos=start;
            fieldPos += 3;
            fieldOff = fieldPos;
            assert (fieldOff < end);
            oldlen = packedLongLen(data, fieldOff);
        }
        if ( value == null )
        {
            data[start+2]     |= (0x40);

            if (oldlen != 0)
            {
                // Dropping the old bytes moves IdInternal back to start + 3, where the readers
                // expect it when the flag is set.
                shrinkObject(data, slot, fieldOff, oldlen);
            }
            return;
        }
        // Get the id
        long diff = value.getPageAndSlot() - getPageAndSlot();

        // A zero diff would mean this node pointing at itself.
        assert (diff != 0) : diff;
        long packedDiff = getAbsDiff(diff);


        int fieldPos;
        // An absent head gets placed at start + 3, in front of IdInternal.
        if ( fieldOff==0 )
        {
            fieldPos = start;
            fieldPos += 3;
            fieldOff=fieldPos;
        }

        int len = packedLongLen(packedDiff);
        // The stored width changes with the value. For example, if the old value took 2 bytes and
        // the new one needs 1, one byte is removed at fieldOff before writing.
        if ( len<oldlen )
        {
            shrinkObject(data, slot, fieldOff, oldlen-len);
        } else if ( len>oldlen ) {
            // Save the relative pos;
            int relative = fieldOff-start;
            // A true result means the record may have moved, possibly into a forwarded slot, so
            // data, start and slot are stale. They are resolved again, and fieldOff is rebuilt
            // from its saved distance to start.
            if (enlarge(data, slot, fieldOff, len-oldlen))
            {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                if (data[start] <= (byte) 0x81)
                {
                    long refps;
                    if (data[start] == (byte) 0x80)
                    {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }


                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);

                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);

                }
                fieldOff=start+relative;
            }
        }
        // When enlarge returned false, or the size did not change, the original data and fieldOff
        // are still valid here.
        packLong(data, fieldOff, packedDiff);
    }
    /**
     * This version checks write authority before changing the record.
     */
    public void setIndexInConstructionListHead(
        IndexInConstructionListNode value)
    {
        checkWriteAuthority();
        setIndexInConstructionListHeadPrivate(value);
    }

    private void setIndexInConstructionListHeadUnprotected(
        IndexInConstructionListNode value)
    {
        setIndexInConstructionListHeadPrivate(value);
    }

    // Reading and writing of attribute 'IdInternal'

    private long getIdInternalPrivate()
    {
        checkInterrupt();

        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= (byte) 0x81)
        {
            long refps;
            if (data[start] == (byte) 0x80)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }


            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > start);

        }

        int fieldPos = start;
        fieldPos += 3;
        // Skip the optional head reference, if present, to reach IdInternal.
        if ( (data[start+2]&0x40) == 0 )
        {
            int len = packedLongLen(data, fieldPos);
            fieldPos += len;
        }

        assert (fieldPos < end);
        // Get the Id;
        long  retval = unpackLong(data, fieldPos);

        return retval;
    }

    /**
     * Checks read authority; subclasses go through getIdInternalUnprotected, which skips it.
     */
    private long getIdInternal()
    {
        checkReadAuthority();
        return getIdInternalPrivate();
    }

    @Override
    protected long getIdInternalUnprotected()
    {
        return getIdInternalPrivate();
    }

    private void setIdInternalPrivate(long value)
    {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= (byte) 0x81)
        {
            long refps;
            if (data[start] == (byte) 0x80)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }


            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > start);

        }
        int oldlen = 0;
        int fieldOff = 0;

        int fieldPos = start;
        fieldPos += 3;
        if ( (data[start+2]&0x40) == 0 )
        {
            int len = packedLongLen(data, fieldPos);
            fieldPos += len;
        }
        fieldOff=fieldPos;
        assert (fieldOff < end);
        // The width is measured from the stored bytes, because packed values vary in length.
        oldlen = packedLongLen(data, fieldOff);

        int len = packedLongLen(value);
        if ( len<oldlen )
        {
            shrinkObject(data, slot, fieldOff, oldlen-len);
        } else if ( len>oldlen ) {
            // Save the relative pos;
            int relative = fieldOff-start;
            if (enlarge(data, slot, fieldOff, len-oldlen))
            {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                if (data[start] <= (byte) 0x81)
                {
                    long refps;
                    if (data[start] == (byte) 0x80)
                    {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }


                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);

                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);

                }
                fieldOff=start+relative;
            }
        }
        // Set the Id;
        packLong(data, fieldOff, value);

    }
    @Override
    protected void setIdInternal(long value)
    {
        checkWriteAuthority();
        setIdInternalPrivate(value);
    }

    @Override
    protected void setIdInternalUnprotected(long value)
    {
        setIdInternalPrivate(value);
    }

    // Reading and writing of attribute 'Options'

    private int getOptionsPrivate()
    {
        checkInterrupt();

        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= (byte) 0x81)
        {
            long refps;
            if (data[start] == (byte) 0x80)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }


            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > start);

        }

        int fieldPos=start;
        fieldPos += 3;
        if ( (data[start+2]&0x40) == 0 )
        {
            int len = packedLongLen(data, fieldPos);
            fieldPos += len;
        }

        // Skip IdInternal to reach Options.
        fieldPos += packedLongLen(data, fieldPos);
        assert (fieldPos < end);
        // Get the Options;
        int  retval = unpackInt(data, fieldPos);

        return retval;
    }
    @Override
    public int getOptions()
    {
        checkReadAuthority();
        return getOptionsPrivate();
    }

    protected int getOptionsUnprotected()
    {
        return getOptionsPrivate();
    }

    private void setOptionsPrivate(int value)
    {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= (byte) 0x81)
        {
            long refps;
            if (data[start] == (byte) 0x80)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }


            page = getPageFromPS(refps);
            data = page.getDataReadWrite();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > start);

        }
        int oldlen = 0;
        int fieldOff = 0;

        int fieldPos = start;
        fieldPos += 3;
        if ( (data[start+2]&0x40) == 0 )
        {
            int len = packedLongLen(data, fieldPos);
            fieldPos += len;
        }

        // Options comes after the optional head and IdInternal, so both are skipped first.
        fieldPos += packedLongLen(data, fieldPos);
        fieldOff=fieldPos;
        assert (fieldOff < end);
        // The old and new widths are compared so that only the difference is inserted or removed.
        oldlen = packedIntLen(data, fieldOff);

        int len = packedIntLen(value);
        if ( len<oldlen )
        {
            shrinkObject(data, slot, fieldOff, oldlen-len);
        } else if ( len>oldlen ) {
            // Save the relative pos;
            int relative = fieldOff-start;
            if (enlarge(data, slot, fieldOff, len-oldlen))
            {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                if (data[start] <= (byte) 0x81)
                {
                    long refps;
                    if (data[start] == (byte) 0x80)
                    {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
                    }
                    else
                    {
                        refps = getForwardedOid();
                    }


                    page = getPageFromPS(refps);
                    data = page.getDataReadWrite();
                    slot = getSlotFromPS(refps);

                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;

                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    assert (end > start);

                }
                fieldOff=start+relative;
            }
        }
        // Set the Options;
        packInt(data, fieldOff, value);

    }
    @Override
    protected void setOptions(int value)
    {
        checkWriteAuthority();
        setOptionsPrivate(value);
    }

    // no auth check
    protected void setOptionsUnprotected(int value)
    {
        setOptionsPrivate(value);
    }

    // Reading and writing of attribute 'NameInternal'

    private String getNameInternalPrivate()
    {
        checkInterrupt();

        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        if (data[start] <= (byte) 0x81)
        {
            long refps;
            if (data[start] == (byte) 0x80)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            }
            else
            {
                refps = getForwardedOid();
            }


            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);

            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > start);

        }

        // Check for null
        if ( (data[start+1]&0x80) != 0 ) return null;

        int fieldPos=start;
        fieldPos += 3;
        if ( (data[start+2]&0x40) == 0 )
        {
            int len = packedLongLen(data, fieldPos);
            fieldPos += len;
        }

        fieldPos += packedLongLen(data, fieldPos);
        // Skip IdInternal and Options to reach the name's packed length prefix.
        fieldPos += packedIntLen(data, fieldPos);

        assert (fieldPos < end);
        // This is the length of the stored string
        int stringlength = unpackInt(data, fieldPos);

        // Advance our position by the number of bytes used to store
        // the length
        fieldPos += packedIntLen(stringlength);

        // This is the end of the string
        int stringend = fieldPos+stringlength;
        // The string bytes run from fieldPos to stringend. For example, with length 5 and a 1-byte
        // prefix at p, the bytes are p + 1 through p + 5.
        assert( fieldPos <= end );
        assert( stringend <= end );

        String ret = null;

        // If the first byte is zero (which isn't legal UTF8) the field
        // holds the id of a BigString; read the BigString and return it
        if (data[fieldPos] == 0 && stringend > fieldPos)
        {
            // A BigString reference always takes exactly 8 bytes after the length prefix.
            assert( stringend-fieldPos == 8 );
            long stringId = getBigStringId(data, fieldPos);
            ret = unpackBigString(getSession(), stringId);
        }
        else
        {
            ret = Page.unpackString(data, fieldPos, stringend);
        }


        return ret;
    }

    private String getNameInternal()
    {
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    @Override
    protected String getNameInternalUnprotected()
    {
        return getNameInternalPrivate();
    }
    
}
