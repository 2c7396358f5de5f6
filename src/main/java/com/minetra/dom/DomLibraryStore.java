/*
 * Stores a library node as one variable-length slot record: three flag bytes, then packed numbers,
 * length-prefixed strings and references kept as packed differences from this object's
 * page-and-slot id, with absent optional fields taking no bytes. Each getter and setter resolves
 * the slot, follows a forward reference when the record's first byte is -128 or -127, and walks
 * the earlier fields in a fixed order to reach its own. Setters resize a field with shrinkObject
 * or enlarge and locate the record again when enlarge reports a move. Checked accessors wrap a
 * private worker; Unprotected ones skip authority checks. Serialization and deserialization run as
 * chains of continuation steps.
 */
package com.minetra.dom;
import com.minetra.core.index.IndexInConstructionListNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.SegmentBase;
import com.minetra.kernel.Session;
import com.minetra.core.ShortMapEntry;
import com.minetra.dom.metadata.Metadata;
import com.minetra.dom.namebase.Namebase;
import com.minetra.core.index.IndexListNode;
import com.minetra.kernel.DatabaseImpl;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import java.io.IOException;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import java.util.Collection;
import java.util.Set;

// Storage class
abstract class DomLibraryStore extends DomLibraryChild
{
    /**
     * Binds the wrapper to an existing record by handing page and slot to the parent class; every
     * accessor below re-reads the slot table on each call, so this class keeps no copy of any
     * field.
     */
    DomLibraryStore(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Wraps a record that is already in place at the given page and slot; unlike createDomLibrary
     * it allocates no page and writes no bytes.
     */
    public static DomLibrary newDomLibrary(Page page, int slot)
    {
        return new DomLibrary(page, slot);
    }

    /**
     * Returns the same wrapper as the two-argument factory; the type argument plays no part in the
     * result.
     */
    static public DomLibrary newDomLibrary(Page page, int slot, int type)
    {
        return new DomLibrary(page, slot);
    }

    /**
     * Builds a new record in slot 0 of a page taken from the session's free pages for this segment
     * and returns a wrapper for it. Only Type, NodeType, IdInternal, Options and Searchable come
     * from the arguments; every optional field starts absent and every always-present reference
     * starts with a single reserved byte.
     */
    public static DomLibrary createDomLibrary(
                                               SegmentBase segment,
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
        // Each offset value is the field's distance from the record start. A field that starts
        // absent takes no bytes, so it shares its offset with the field after it: the
        // index-in-construction head and IdInternal both sit at offset 3.
        int offsetIndexInConstructionListHead=len;
        int offsetIdInternal=len;
        // IdInternal is given exactly the bytes its packed form needs, so the packLong further
        // down fits without any resize.
        len+=packedLongLen(IdInternal);
        int offsetOptions=len;
        // Options is sized the same way from its packed int form and follows the id directly.
        len+=packedIntLen(Options);
        int offsetNameInternal = len;
        int offsetDescription = len;
        // Each always-present reference gets one byte here; its setter widens the field with
        // enlarge later when a real reference needs a longer packed difference.
        int offsetOwnerDomLibrary = len++;
        int offsetParentLibraryRef = len++;
        int offsetLibraryChildContext = len++;
        int offsetMetadataInternal = len;
        int offsetPermissionsInternal = len;
        // Metadata and permissions begin absent, so the name base reference takes the position
        // they would otherwise occupy.
        int offsetNameBaseInternal = len++;
        int offsetFirstChildRef = len++;
        int offsetLastChildRef = len++;
        int offsetIndexListHead = len++;
        int offsetDatabaseRef = len++;
        int offsetLastId= len++;
        int offsetCatalogRef = len++;
        // The child segment id starts absent and shares its offset with the version spaces list
        // head; both segment id list heads at the end start absent too and add nothing to len.
        int offsetChildSegmentIdInternal = len;
        int offsetVersionSpacesListHead = len++;
        int offsetSegmentIdListHead = len;
        int offsetDescendantSegmentIdListHead = len;

        // A temporary library asks the session for page type 1 and a permanent one for type 3;
        // deserializeFields always uses type 3.
        int pagetype = temporary ? 1 : 3;
        page = session.getFreePage(segment, pagetype);
        // The new record always goes into slot 0 of the fresh page.
        slot = 0;

        // initializeOwnerPage sets up the page with a record of len bytes, tagged with the library
        // owner type, and returns the page bytes that are filled in below.
        data = initializeOwnerPage(page, len, OWNERTYPE_DOMLIBRARY);
        offset = getOffset(data, slot);
        // The slot table entry at offset holds the record's start position within the page bytes;
        // all writes below are relative to it.
        start = Page.readUnsignedShort(data, offset);

        // 'Init' the data in the variable
        // NodeFlags 1
        data[start]     = 0;
        // Type keeps its low two bits in bits 6 and 7, NodeType its low six bits in bits 0 to 5;
        // Type 1 with NodeType 5 gives 0x40 | 0x05 = 0x45.
        data[start]     |= (Type & 0x3)<<6;
        data[start]     |= (NodeType & 0x3f)<<0;
        // NodeFlags 2
        data[start + 1]  = 0;
        // Bit 0x1 of the second flag byte is the searchable flag that getSearchable and
        // setSearchable read and change.
        data[start + 1]       |= (Searchable ? 0x1 : 0)<<0;
        // NodeFlags 3
        data[start + 2]  = (byte)0xbf;
        // set index in construction list head to null
        data[start + 2] |= (0x40);
        // write Id
        packLong(data, start+offsetIdInternal, IdInternal);
        // Options is packed right after the id, into the packedIntLen(Options) bytes reserved for
        // it. By now the third flag byte holds 0xbf | 0x40 = 0xff; readers test only its 0x40 bit,
        // which marks the index-in-construction head absent.
        packInt(data, start+offsetOptions, Options);
        // NameInternal is null
        data[start + 1] |= (0x80);
        // Flag the remaining optional fields as absent
        data[start + 1] |= (0x40);
        // 0x10 marks MetadataInternal absent, 0x08 PermissionsInternal, 0x20
        // ChildSegmentIdInternal, 0x04 SegmentIdListHead and 0x02 DescendantSegmentIdListHead;
        // these are the same bits every accessor tests, which is why len reserved no bytes for
        // those fields.
        data[start + 1] |= (0x10);
        data[start + 1] |= (0x08);
        data[start + 1] |= (0x20);
        data[start + 1] |= (0x04);
        data[start + 1] |= (0x02);


        // The wrapper reads everything from the page on demand, so it sees the bytes written above
        // at once.
        return new DomLibrary(page,slot);
    }




    // Reading and writing of generic State attribute that tells
    // whether the library is searchable or not
    boolean getSearchable()
    {
        // The flag has a fixed place, byte 1 of the record, but the slot must still be resolved
        // because a forwarded slot keeps the live flags at its target.
        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot table keeps the record end two bytes before the start entry; end <= start means
        // the slot holds no live record, which is reported as OBJECT_DEAD with the class, page and
        // slot.
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // As signed bytes 0x80 is -128 and 0x81 is -127, the two markers of a forwarded slot; any
        // other first byte is taken as the first flag byte itself.
        if (data[start] <= (byte) 0x81)
        {
            long refps;
            if (data[start] == (byte) 0x80)
            {
                // With marker -128 the target's page-and-slot id is stored right after the marker
                // as a packed difference from this object's own id.
                refps = getPageAndSlot() + getRelDiff(unpackLong(data,start + 1));
            }
            else
            {
                // With marker -127 the target id is taken from getForwardedOid rather than from
                // the record bytes.
                refps = getForwardedOid();
            }

            page = getPageFromPS(refps);
            data = page.getDataReadOnly();
            slot = getSlotFromPS(refps);

            // The unsigned short at byte 27 of the target page bounds its slot numbers, so the
            // forwarded slot must lie below it.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;

            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            assert (end > start);

        }
        int fieldPos=start;

        // Get the Nodeflags:2
        fieldPos++;

        // Masking with 0xff widens the signed byte to the range 0 to 255 first; only bit 0x1
        // decides the result.
        return ( ((data[fieldPos] & 0xff) & (0x1)) != 0);
    }

    // Reading and writing of generic State attribute that tells
    // whether the library is searchable or not
    void setSearchable(boolean searchable)
    {
        // Works on the read-write view because it changes a bit in place; the flag byte never
        // moves, so no resize or relocation step follows.
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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
            // The target page is opened read-write as well, since the flag to change lives there
            // and not in the forwarding slot.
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

        if ( searchable )
        {
            // Setting or clearing only bit 0x1 leaves the absent bits that share this byte
            // untouched.
            data[fieldPos] |= 0x1;
        } else {
            data[fieldPos] &= ~(0x1);
        }
    }
    // Reading and writing of attribute 'IndexInConstructionListHead'

    private IndexInConstructionListNode getIndexInConstructionListHeadPrivate()
    {
        // Reads the first stored field; bit 0x40 of the third flag byte is set when the head is
        // absent, in which case no bytes are stored for it.
        checkInterrupt();

        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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
            // An absent head takes no bytes, so returning here keeps IdInternal from being read as
            // a reference.
            return null;
        }

        int fieldPos=start;
        // The head sits right after the three flag bytes, ahead of every other field.
        fieldPos += 3;
        assert (fieldPos < end);

        // The packed value goes through getRelDiff to give the signed difference; with this object
        // at id P and a difference of 5 the head is at P + 5.
        long packedDiff = unpackLong(data, fieldPos);
        long diff = getRelDiff(packedDiff);
        // The reference is stored relative to this node's page and slot
        long id = getPageAndSlot() + diff;


        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // A new wrapper is built for the target slot on every call.
        return IndexInConstructionListNode.newIndexInConstructionListNode(idpage, idslot);
    }

    /**
     * Checked entry point: read authority is tested before the shared worker runs.
     */
    public IndexInConstructionListNode getIndexInConstructionListHead()
    {
        checkReadAuthority();
        return getIndexInConstructionListHeadPrivate();
    }

    /**
     * Skips the authority check; addAllReferences uses it while collecting references.
     */
    private IndexInConstructionListNode getIndexInConstructionListHeadUnprotected()
    {
        return getIndexInConstructionListHeadPrivate();
    }

    /**
     * Stores or clears the head. Since it is the first field, inserting, widening or removing it
     * shifts every other field of the record, so any offset a caller computed before this call no
     * longer points at the same field afterwards.
     */
    private void setIndexInConstructionListHeadPrivate(
        IndexInConstructionListNode value)
    {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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
        // oldlen stays 0 when the head was absent, telling the resize step below that there are no
        // old bytes to replace.
        int oldlen = 0;
        int fieldOff = 0;
        // Clearing the absent bit marks the head present before its bytes exist; the enlarge below
        // supplies them, or the null branch sets the bit again.
        if ( (data[start+2]&0x40) != 0 )
        {
            data[start+2]     &= ~0x40;
        } else {
            int fieldPos=start;
            fieldPos += 3;
            fieldOff = fieldPos;
            assert (fieldOff < end);
            // A present head is measured from its own packed bytes so the resize knows how many
            // bytes to drop or keep.
            oldlen = packedLongLen(data, fieldOff);
        }
        if ( value == null )
        {
            // Null sets the absent bit and removes the old bytes; after removing a 3-byte head,
            // IdInternal again starts at start + 3.
            data[start+2]     |= (0x40);

            if (oldlen != 0)
            {
                // shrinkObject closes the gap of oldlen bytes at fieldOff, pulling every later
                // field back.
                shrinkObject(data, slot, fieldOff, oldlen);
            }
            return;
        }
        // Get the id
        long diff = value.getPageAndSlot() - getPageAndSlot();

        // A difference of zero would make the head point at this object itself; the assert rules
        // that out.
        assert (diff != 0) : diff;
        // getAbsDiff turns the signed difference into the value packed into the record; the getter
        // undoes it with getRelDiff.
        long packedDiff = getAbsDiff(diff);


        int fieldPos;
        // fieldOff is still 0 only when the head was absent, since a present field lies at least
        // three bytes past start.
        if ( fieldOff==0 )
        {
            fieldPos = start;
            fieldPos += 3;
            fieldOff=fieldPos;
        }

        int len = packedLongLen(packedDiff);
        // Only the difference in packed widths is moved: a head shrinking from 4 to 2 bytes drops
        // 2 bytes at fieldOff, and equal widths are simply overwritten in place.
        if ( len<oldlen )
        {
            shrinkObject(data, slot, fieldOff, oldlen-len);
        } else if ( len>oldlen ) {
            // Save the relative pos;
            int relative = fieldOff-start;
            // enlarge inserts len - oldlen bytes at fieldOff; a true result means the record may
            // now live elsewhere, so the page, slot and start are resolved afresh, forwarding
            // included.
            if (enlarge(data, slot, fieldOff, len-oldlen))
            {
                // getPage and getSlot are read again because the old data array and start no
                // longer describe the record once it has moved.
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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
                // The field keeps its distance from the record start, so the distance saved before
                // enlarge plus the new start gives its new position.
                fieldOff=start+relative;
            }
        }
        // Written only after resizing, so the value fills exactly packedLongLen(packedDiff) bytes
        // and the next field's bytes stay intact.
        packLong(data, fieldOff, packedDiff);
    }
    /**
     * Checked setter: write authority is tested before the record changes.
     */
    public void setIndexInConstructionListHead(
        IndexInConstructionListNode value)
    {
        checkWriteAuthority();
        setIndexInConstructionListHeadPrivate(value);
    }

    /**
     * Setter without the authority check.
     */
    private void setIndexInConstructionListHeadUnprotected(
        IndexInConstructionListNode value)
    {
        setIndexInConstructionListHeadPrivate(value);
    }

    // Reading and writing of attribute 'IdInternal'

    private long getIdInternalPrivate()
    {
        // IdInternal is always present; only the optional head before it can change where the id
        // starts.
        checkInterrupt();

        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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
        // A clear 0x40 bit means the head is present, so its packed width is skipped; otherwise
        // the id starts at start + 3.
        if ( (data[start+2]&0x40) == 0 )
        {
            int len = packedLongLen(data, fieldPos);
            fieldPos += len;
        }

        // The id must start inside the record, before end.
        assert (fieldPos < end);
        // Get the Id;
        long  retval = unpackLong(data, fieldPos);

        return retval;
    }

    /**
     * Private checked reader; the protected getIdInternalUnprotected override below skips the
     * check.
     */
    private long getIdInternal()
    {
        checkReadAuthority();
        return getIdInternalPrivate();
    }

    /**
     * Overrides the parent's hook with a reader that skips authority checks.
     */
    @Override
    protected long getIdInternalUnprotected()
    {
        return getIdInternalPrivate();
    }

    /**
     * IdInternal has no absent flag, so storing a new value can only change its packed width,
     * never its presence.
     */
    private void setIdInternalPrivate(long value)
    {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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
        // The old width is measured from the stored bytes at fieldOff rather than by decoding and
        // re-encoding the old value.
        oldlen = packedLongLen(data, fieldOff);

        // If the old id packs into 1 byte and the new one into 3, enlarge inserts 2 bytes at
        // fieldOff and every later field moves on by 2.
        int len = packedLongLen(value);
        if ( len<oldlen )
        {
            shrinkObject(data, slot, fieldOff, oldlen-len);
        } else if ( len>oldlen ) {
            // Save the relative pos;
            int relative = fieldOff-start;
            // A true result from enlarge means the record may have moved, so the position is
            // rebuilt from its saved distance to start.
            if (enlarge(data, slot, fieldOff, len-oldlen))
            {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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
    /**
     * Checked override of the parent's setter.
     */
    @Override
    protected void setIdInternal(long value)
    {
        checkWriteAuthority();
        setIdInternalPrivate(value);
    }

    /**
     * Override that skips the authority check; deserializeFields stores the read id through it.
     */
    @Override
    protected void setIdInternalUnprotected(long value)
    {
        setIdInternalPrivate(value);
    }

    // Reading and writing of attribute 'Options'

    private int getOptionsPrivate()
    {
        // Options follows IdInternal, so both the optional head and the id's packed width are
        // skipped first.
        checkInterrupt();

        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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

        // The id is always present; its width is read from its own bytes.
        fieldPos += packedLongLen(data, fieldPos);
        assert (fieldPos < end);
        // Get the Options;
        int  retval = unpackInt(data, fieldPos);

        return retval;
    }
    /**
     * Public reader that tests read authority first.
     */
    @Override
    public int getOptions()
    {
        checkReadAuthority();
        return getOptionsPrivate();
    }

    /**
     * Reader without the authority check.
     */
    protected int getOptionsUnprotected()
    {
        return getOptionsPrivate();
    }

    /**
     * Options is packed as an int, so packedIntLen, not packedLongLen, measures both the old and
     * the new width.
     */
    private void setOptionsPrivate(int value)
    {
        Page page = getPage();
        byte[] data = page.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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

        fieldPos += packedLongLen(data, fieldPos);
        fieldOff=fieldPos;
        assert (fieldOff < end);
        // The old width is read from the stored bytes at fieldOff.
        oldlen = packedIntLen(data, fieldOff);

        // Equal widths skip both shrink and enlarge, so switching between options of the same
        // packed size never moves other fields.
        int len = packedIntLen(value);
        if ( len<oldlen )
        {
            shrinkObject(data, slot, fieldOff, oldlen-len);
        } else if ( len>oldlen ) {
            // Save the relative pos;
            int relative = fieldOff-start;
            // Growing may relocate the record; the branch below recomputes fieldOff from its
            // distance to start.
            if (enlarge(data, slot, fieldOff, len-oldlen))
            {
                page = getPage();
                data = page.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);

                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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
    /**
     * Checked override of the parent's setter.
     */
    @Override
    protected void setOptions(int value)
    {
        checkWriteAuthority();
        setOptionsPrivate(value);
    }

    // no auth check
    protected void setOptionsUnprotected(int value)
    {
        // Setter without the authority check; deserializeFields stores the read options through
        // it.
        setOptionsPrivate(value);
    }

    // Reading and writing of attribute 'NameInternal'

    private String getNameInternalPrivate()
    {
        // Returns null, the inline text, or the text of a big string whose id is stored inline;
        // bit 0x80 of the second flag byte marks the name absent.
        checkInterrupt();

        Page page = getPage();
        byte[] data = page.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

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

        // The walk passes the optional head, then the id and the options, whose widths are read
        // from their own bytes.
        int fieldPos=start;
        fieldPos += 3;
        if ( (data[start+2]&0x40) == 0 )
        {
            int len = packedLongLen(data, fieldPos);
            fieldPos += len;
        }

        // IdInternal and Options are always present, so they are skipped without any flag test.
        fieldPos += packedLongLen(data, fieldPos);
        fieldPos += packedIntLen(data, fieldPos);

        assert (fieldPos < end);
        // This is the length of the stored string
        int stringlength = unpackInt(data, fieldPos);

        // Advance our position by the number of bytes used to store
        // the length
        fieldPos += packedIntLen(stringlength);

        // This is the end of the string
        int stringend = fieldPos+stringlength;
        // The asserts check that the string content ends inside the record.
        assert( fieldPos <= end );
        assert( stringend <= end );

        String ret = null;

        // If the first byte is zero (which isn't legal UTF8) the field
        // holds the id of a BigString; read the BigString and return it
        if (data[fieldPos] == 0 && stringend > fieldPos)
        {
            // A big-string entry holds only the 8-byte id, with its length prefix set to 8 by the
            // setter.
            assert( stringend-fieldPos == 8 );
            long stringId = getBigStringId(data, fieldPos);
            // unpackBigString fetches the text through the session using the stored id.
            ret = unpackBigString(getSession(), stringId);
        }
        else
        {
            // Inline text is decoded straight from the page between fieldPos and stringend. An
            // empty string gives an empty range, and the stringend > fieldPos test above keeps its
            // following byte from being taken as a big-string marker.
            ret = Page.decodeString(data, fieldPos, stringend);
        }


        return ret;
    }

    /**
     * Private checked reader.
     */
    private String getNameInternal()
    {
        checkReadAuthority();
        return getNameInternalPrivate();
    }

    /**
     * Override without the authority check.
     */
    @Override
    protected String getNameInternalUnprotected()
    {
        return getNameInternalPrivate();
    }
    


	/**
	 * Stores, replaces or clears the name. The field is a packed length followed by the bytes;
	 * text whose encoded length exceeds a quarter of the page size is stored apart as a big string
	 * and only its 8-byte id is kept here. Changing the width shifts the description and every
	 * later field.
	 */
	private void setNameInternalPrivate(String value) {
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadWrite();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			// Same forward rule as the getters: -128 keeps a packed relative target after the
			// marker, -127 takes the target from getForwardedOid.
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadWrite();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		// oldSpace is the whole field width, prefix plus content, and stays 0 when the name was
		// absent; a startPos of 0 likewise means no position is known yet.
		int oldSpace = 0;
		int startPos = 0;
		// prevBigString keeps the id of an existing big string so it can be reused, replaced or
		// deleted below; 0 means the old name was inline or absent.
		long prevBigString = 0L;
		// An absent name is marked present at once; its bytes are inserted by the enlarge step
		// below, or the bit is set again if the new value is null.
		if ((data0[start0 + 1] & 0x80) != 0) {
			data0[start0 + 1] &= ~0x80;
		} else {
			int cp = start0;
			cp += 3;
			if ((data0[start0 + 2] & 0x40) == 0) {
				cp += packedLongLen(data0, cp);
			}

			cp += packedLongLen(data0, cp);
			cp += packedIntLen(data0, cp);
			// startPos is the name's position after the optional head, the id and the options.
			startPos = cp;

			assert startPos < end0;

			int l2 = unpackInt(data0, startPos);
			int l2l = packedIntLen(l2);
			int tiPos = startPos + l2l;
			// A prefix of one byte holding 12 gives oldSpace = 1 + 12 = 13 bytes to replace.
			oldSpace = l2l + l2;

			assert l2 >= 0;

			assert tiPos <= end0;

			// A zero first byte in non-empty content marks a big-string id, which must then be
			// exactly 8 bytes long.
			if (data0[tiPos] == 0 && l2 > 0) {
				assert l2 == 8 : l2;

				prevBigString = getBigStringId(data0, tiPos);
			}
		}

		if (value == null) {
			// Null marks the name absent and drops all oldSpace bytes at startPos, so the
			// description and later fields move back.
			data0[start0 + 1] |= 0x80;
			if (oldSpace != 0) {
				shrinkObject(data0, soffset, startPos, oldSpace);
			}
		} else {
			// startPos is 0 only when the name was absent, since a real position lies at least
			// three bytes past start0; the insertion point is then computed where the getter will
			// look.
			if (startPos == 0) {
				int cp = start0;
				cp += 3;
				if ((data0[start0 + 2] & 0x40) == 0) {
					cp += packedLongLen(data0, cp);
				}

				cp += packedLongLen(data0, cp);
				cp += packedIntLen(data0, cp);
				startPos = cp;
			}

			// encodedLength gives the byte count of the encoded value, used both to choose inline
			// or big storage and to size the field.
			int staSpace = Page.encodedLength(value);
			boolean isBigString = false;
			// Strictly more than a quarter of the page moves the text out: with a 4096-byte page,
			// 1024 bytes stay inline and 1025 bytes become an 8-byte big-string id.
			if (staSpace > getPageSize() / 4) {
				isBigString = true;
				staSpace = 8;
			}

			int l1 = staSpace;
			int lSpace = packedIntLen(l1);
			// The new width adds the packed prefix to the content; 20 bytes of text with a
			// one-byte prefix need 21.
			staSpace += lSpace;
			// Only the difference between old and new widths is removed or inserted at startPos,
			// so an equal width is rewritten in place.
			if (staSpace < oldSpace) {
				shrinkObject(data0, soffset, startPos, oldSpace - staSpace);
			} else if (staSpace > oldSpace && enlarge(data0, soffset, startPos, staSpace - oldSpace)) {
				// pn saves the name's distance from the record start before the record may be
				// rebuilt elsewhere.
				int pn = startPos - start0;
				page0 = this.getPage();
				data0 = page0.getDataReadWrite();
				soffset = this.getSlot();
				offset0 = getOffset(data0, soffset);
				start0 = Page.readUnsignedShort(data0, offset0);
				end0 = Page.readUnsignedShort(data0, offset0 - 2);
				if (end0 <= start0) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				}

				if (data0[start0] <= -127) {
					long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1))
							: this.getForwardedOid();
					page0 = this.getPageFromPS(realPAS);
					data0 = page0.getDataReadWrite();
					soffset = this.getSlotFromPS(realPAS);

					assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

					offset0 = getOffset(data0, soffset);
					start0 = Page.readUnsignedShort(data0, offset0);
					end0 = Page.readUnsignedShort(data0, offset0 - 2);

					assert end0 > start0;
				}

				// After a move the name keeps its distance from the start, so start0 + pn is its
				// new position.
				startPos = start0 + pn;
			}

			// The prefix is written first; for a big string it holds 8, the width of the id that
			// follows.
			packInt(data0, startPos, l1);
			startPos += lSpace;
			if (isBigString) {
				// An existing big string is rewritten under its old id, so the id bytes already in
				// the record are left as they are.
				if (prevBigString != 0L) {
					repackBigString(this.getSession(), this.getOwnerId(), prevBigString, value);
				} else {
					// A new big string is stored first, then its id is written into page bytes
					// fetched again after packBigString rather than through data0.
					long bigs = packBigString(this.getSession(), this.getOwnerId(), value);
					setBigStringId(page0.getDataReadWrite(), startPos, bigs);
				}
			} else {
				// A name moving from big to inline storage deletes the old big string first and
				// then takes the page bytes again before writing into them.
				if (prevBigString != 0L) {
					deleteBigString(this.getSession(), this.getOwnerId(), prevBigString);
					data0 = page0.getDataReadWrite();
				}

				// writeString puts the encoded text at startPos, filling the l1 content bytes
				// sized above.
				Page.writeString(data0, startPos, value);
			}
		}
	}

	/**
	 * Checked override: write authority is tested before the name changes.
	 */
	@Override
	protected void setNameInternal(String name) {
		this.checkWriteAuthority();
		this.setNameInternalPrivate(name);
	}

	/**
	 * Setter without the authority check, used by deserializeFields.
	 */
	private void setNameInternalUnprotected(String name) {
		this.setNameInternalPrivate(name);
	}

	/**
	 * Reads the description, stored right after the name; it returns null, inline text or the text
	 * of a big string.
	 */
	private String getDescriptionPrivate() {
		this.checkInterrupt();
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadOnly();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadOnly();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		// This is bit 0x40 of the second flag byte, the description's absent bit; the head's
		// absent bit is 0x40 of the third byte.
		if ((data0[start0 + 1] & 0x40) != 0) {
			return null;
		}

		int start2 = start0;
		start2 += 3;
		if ((data0[start0 + 2] & 0x40) == 0) {
			start2 += packedLongLen(data0, start2);
		}

		start2 += packedLongLen(data0, start2);
		start2 += packedIntLen(data0, start2);
		// The name is skipped only when present, by its prefix width plus the length the prefix
		// holds; a one-byte prefix holding 5 moves the position 6 bytes.
		if ((data0[start0 + 1] & 0x80) == 0) {
			start2 += packedIntLen(data0, start2) + unpackInt(data0, start2);
		}

		assert start2 < end0;

		// The description's own prefix is read and passed, leaving start2 at its first content
		// byte and tiPos just past its last.
		int l2 = unpackInt(data0, start2);
		start2 += packedIntLen(l2);
		int tiPos = start2 + l2;

		assert start2 <= end0;

		assert tiPos <= end0;

		// Non-empty content starting with a zero byte is an 8-byte big-string id; an empty
		// description has tiPos == start2 and decodes as empty text.
		if (data0[start2] == 0 && tiPos > start2) {
			assert tiPos - start2 == 8;

			long bigOid = getBigStringId(data0, start2);
			return unpackBigString(this.getSession(), bigOid);
		}
		// Inline text is decoded straight from the page bytes.
		return Page.decodeString(data0, start2, tiPos);
	}

	/**
	 * Public reader with a read-authority check.
	 */
	@Override
	public String getDescription() {
		this.checkReadAuthority();
		return this.getDescriptionPrivate();
	}

	/**
	 * Reader without the authority check.
	 */
	private String getDescriptionUnprotected() {
		return this.getDescriptionPrivate();
	}

	/**
	 * Same storage rules as the name setter, for the field right after the name; bit 0x40 of the
	 * second flag byte marks it absent, and resizing shifts the owner reference and everything
	 * after it.
	 */
	private void setDescriptionPrivate(String value) {
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadWrite();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadWrite();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int oldSpace = 0;
		int startPos = 0;
		long prevBigString = 0L;
		// An absent description is marked present before its bytes exist; a null value sets the
		// bit again below.
		if ((data0[start0 + 1] & 0x40) != 0) {
			data0[start0 + 1] &= ~0x40;
		} else {
			int cp = start0;
			cp += 3;
			if ((data0[start0 + 2] & 0x40) == 0) {
				cp += packedLongLen(data0, cp);
			}

			cp += packedLongLen(data0, cp);
			cp += packedIntLen(data0, cp);
			// The name's whole width is skipped only when its absent bit 0x80 is clear.
			if ((data0[start0 + 1] & 0x80) == 0) {
				cp += packedIntLen(data0, cp) + unpackInt(data0, cp);
			}

			startPos = cp;

			assert startPos < end0;

			int l2 = unpackInt(data0, startPos);
			int l2l = packedIntLen(l2);
			int tiPos = startPos + l2l;
			// oldSpace covers prefix and content, the exact span that is resized or removed.
			oldSpace = l2l + l2;

			assert l2 >= 0;

			assert tiPos <= end0;

			if (data0[tiPos] == 0 && l2 > 0) {
				assert l2 == 8 : l2;

				prevBigString = getBigStringId(data0, tiPos);
			}
		}

		if (value == null) {
			// Null marks the description absent and removes its bytes, shifting the owner
			// reference and later fields back.
			data0[start0 + 1] |= 0x40;
			if (oldSpace != 0) {
				shrinkObject(data0, soffset, startPos, oldSpace);
			}
		} else {
			// A zero startPos means the description was absent; its insertion point is computed
			// the same way as a present field's position.
			if (startPos == 0) {
				int cp = start0;
				cp += 3;
				if ((data0[start0 + 2] & 0x40) == 0) {
					cp += packedLongLen(data0, cp);
				}

				cp += packedLongLen(data0, cp);
				cp += packedIntLen(data0, cp);
				if ((data0[start0 + 1] & 0x80) == 0) {
					cp += packedIntLen(data0, cp) + unpackInt(data0, cp);
				}

				startPos = cp;
			}

			int staSpace = Page.encodedLength(value);
			boolean isBigString = false;
			// Text encoding to more than a quarter of the page size is stored apart, leaving an
			// 8-byte id in the record.
			if (staSpace > getPageSize() / 4) {
				isBigString = true;
				staSpace = 8;
			}

			int l1 = staSpace;
			int lSpace = packedIntLen(l1);
			staSpace += lSpace;
			if (staSpace < oldSpace) {
				shrinkObject(data0, soffset, startPos, oldSpace - staSpace);
			} else if (staSpace > oldSpace && enlarge(data0, soffset, startPos, staSpace - oldSpace)) {
				// The description's distance from the start is saved so its position can be
				// rebuilt if enlarge moved the record.
				int pn = startPos - start0;
				page0 = this.getPage();
				data0 = page0.getDataReadWrite();
				soffset = this.getSlot();
				offset0 = getOffset(data0, soffset);
				start0 = Page.readUnsignedShort(data0, offset0);
				end0 = Page.readUnsignedShort(data0, offset0 - 2);
				if (end0 <= start0) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
				}

				if (data0[start0] <= -127) {
					long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1))
							: this.getForwardedOid();
					page0 = this.getPageFromPS(realPAS);
					data0 = page0.getDataReadWrite();
					soffset = this.getSlotFromPS(realPAS);

					assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

					offset0 = getOffset(data0, soffset);
					start0 = Page.readUnsignedShort(data0, offset0);
					end0 = Page.readUnsignedShort(data0, offset0 - 2);

					assert end0 > start0;
				}

				startPos = start0 + pn;
			}

			packInt(data0, startPos, l1);
			startPos += lSpace;
			if (isBigString) {
				if (prevBigString != 0L) {
					// The existing big string is rewritten under its old id, which stays in the
					// record unchanged.
					repackBigString(this.getSession(), this.getOwnerId(), prevBigString, value);
				} else {
					long bigs = packBigString(this.getSession(), this.getOwnerId(), value);
					// The new big string's id goes into freshly fetched page bytes at the content
					// position.
					setBigStringId(page0.getDataReadWrite(), startPos, bigs);
				}
			} else {
				if (prevBigString != 0L) {
					// Moving from big to inline storage removes the old big string before the text
					// is written.
					deleteBigString(this.getSession(), this.getOwnerId(), prevBigString);
					data0 = page0.getDataReadWrite();
				}

				Page.writeString(data0, startPos, value);
			}
		}
	}

	/**
	 * Public setter that checks write authority first.
	 */
	@Override
	public void setDescription(String disc) {
		this.checkWriteAuthority();
		this.setDescriptionPrivate(disc);
	}

	/**
	 * Setter without the authority check, used when deserializing.
	 */
	private void setDescriptionUnprotected(String disc) {
		this.setDescriptionPrivate(disc);
	}

	/**
	 * Reads the owner library reference, always present after the optional name and description; a
	 * stored zero reads as null.
	 */
	private DomLibrary getOwnerDomLibraryPrivate() {
		this.checkInterrupt();
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadOnly();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadOnly();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int pos = start0;
		pos += 3;
		if ((data0[start0 + 2] & 0x40) == 0) {
			pos += packedLongLen(data0, pos);
		}

		pos += packedLongLen(data0, pos);
		pos += packedIntLen(data0, pos);
		if ((data0[start0 + 1] & 0x80) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		// Both strings are skipped by prefix width plus stored length, and only when their absent
		// bits are clear.
		if ((data0[start0 + 1] & 0x40) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		assert pos < end0;

		long val = unpackLong(data0, pos);
		// Zero is the stored form of null for this always-present field, as the setter writes it
		// for a null owner.
		if (val == 0L) {
			return null;
		}
		long diff = getRelDiff(val);
		// The difference is added to this object's own id, not to a forward target the bytes were
		// read from, matching how the setter computed it.
		long realPAS = this.getPageAndSlot() + diff;
		Page newPage = this.getPageFromPS(realPAS);
		int newSlot = this.getSlotFromPS(realPAS);
		// A fresh DomLibrary wrapper is built for the resolved page and slot.
		return DomLibrary.newDomLibrary(newPage, newSlot);
	}

	/**
	 * Public reader with a read-authority check.
	 */
	public DomLibrary getOwnerDomLibrary() {
		this.checkReadAuthority();
		return this.getOwnerDomLibraryPrivate();
	}

	/**
	 * Public override without the authority check; addAllReferences uses it.
	 */
	@Override
	public DomLibrary getOwnerDomLibraryUnprotected() {
		return this.getOwnerDomLibraryPrivate();
	}

	/**
	 * Writes the owner reference. Null is stored as zero rather than clearing a flag, so the field
	 * keeps its place and only its packed width changes.
	 */
	private void setOwnerDomLibraryPrivate(DomLibrary value) {
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadWrite();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadWrite();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int oldSpace = 0;
		int startPos = 0;
		int pos = start0;
		pos += 3;
		if ((data0[start0 + 2] & 0x40) == 0) {
			pos += packedLongLen(data0, pos);
		}

		pos += packedLongLen(data0, pos);
		pos += packedIntLen(data0, pos);
		if ((data0[start0 + 1] & 0x80) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		if ((data0[start0 + 1] & 0x40) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		// startPos lands after the description, or after the name when the description is absent,
		// or after the options when both are.
		startPos = pos;

		assert startPos < end0;

		// oldSpace is the current packed width of the stored difference.
		oldSpace = packedLongLen(data0, startPos);
		long packed;
		if (value == null) {
			packed = 0L;
		} else {
			// The difference is taken from this object's id, the same base the getter adds back.
			long diff = value.getPageAndSlot() - this.getPageAndSlot();

			assert diff != 0L : diff;

			packed = getAbsDiff(diff);
		}

		// Widths, not values, decide the resize: an owner whose difference packs to the same width
		// as before is rewritten in place.
		int newSpace = packedLongLen(packed);
		if (newSpace < oldSpace) {
			shrinkObject(data0, soffset, startPos, oldSpace - newSpace);
		} else if (newSpace > oldSpace && enlarge(data0, soffset, startPos, newSpace - oldSpace)) {
			// The field's distance from start is kept so it can be found again if enlarge moved
			// the record.
			int reloffset = startPos - start0;
			page0 = this.getPage();
			data0 = page0.getDataReadWrite();
			soffset = this.getSlot();
			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);
			if (end0 <= start0) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
			}

			if (data0[start0] <= -127) {
				long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1))
						: this.getForwardedOid();
				page0 = this.getPageFromPS(realPAS);
				data0 = page0.getDataReadWrite();
				soffset = this.getSlotFromPS(realPAS);

				assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

				offset0 = getOffset(data0, soffset);
				start0 = Page.readUnsignedShort(data0, offset0);
				end0 = Page.readUnsignedShort(data0, offset0 - 2);

				assert end0 > start0;
			}

			startPos = start0 + reloffset;
		}

		// The packed value fills exactly newSpace bytes at startPos.
		packLong(data0, startPos, packed);
	}

	/**
	 * Protected override that checks write authority first.
	 */
	@Override
	protected void setOwnerDomLibrary(DomLibrary owner) {
		this.checkWriteAuthority();
		this.setOwnerDomLibraryPrivate(owner);
	}

	/**
	 * Public setter without the authority check.
	 */
	public void setOwnerDomLibraryUnprotected(DomLibrary owner) {
		this.setOwnerDomLibraryPrivate(owner);
	}

	/**
	 * Reads the parent library reference, stored right after the owner; a stored zero reads as
	 * null.
	 */
	private DomLibrary getParentLibraryRefPrivate() {
		this.checkInterrupt();
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadOnly();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadOnly();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int pos = start0;
		pos += 3;
		if ((data0[start0 + 2] & 0x40) == 0) {
			pos += packedLongLen(data0, pos);
		}

		pos += packedLongLen(data0, pos);
		pos += packedIntLen(data0, pos);
		if ((data0[start0 + 1] & 0x80) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		if ((data0[start0 + 1] & 0x40) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		// The owner reference is always present, so its packed width is always skipped.
		pos += packedLongLen(data0, pos);

		assert pos < end0;

		long val = unpackLong(data0, pos);
		if (val == 0L) {
			return null;
		}
		// getRelDiff turns the stored value back into the signed difference added to this object's
		// id.
		long diff = getRelDiff(val);
		long realPAS = this.getPageAndSlot() + diff;
		Page newPage = this.getPageFromPS(realPAS);
		int newSlot = this.getSlotFromPS(realPAS);
		return DomLibrary.newDomLibrary(newPage, newSlot);
	}

	/**
	 * Private checked reader.
	 */
	private DomLibrary getParentLibraryRef() {
		this.checkReadAuthority();
		return this.getParentLibraryRefPrivate();
	}

	/**
	 * Override without the authority check.
	 */
	@Override
	protected DomLibrary getParentLibraryRefUnprotected() {
		return this.getParentLibraryRefPrivate();
	}

	/**
	 * Writes the parent reference; null is stored as zero and the field keeps its place.
	 */
	private void setParentLibraryRefPrivate(DomLibrary value) {
		Page page0 = this.getPage();
		byte[] data0 = page0.getDataReadWrite();
		int soffset = this.getSlot();
		int offset0 = getOffset(data0, soffset);
		int start0 = Page.readUnsignedShort(data0, offset0);
		int end0 = Page.readUnsignedShort(data0, offset0 - 2);
		if (end0 <= start0) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
		}
		// Forwarded object: continue at the slot it points to
		if (data0[start0] <= -127) {
			long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1)) : this.getForwardedOid();
			page0 = this.getPageFromPS(realPAS);
			data0 = page0.getDataReadWrite();
			soffset = this.getSlotFromPS(realPAS);

			assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);

			assert end0 > start0;
		}

		int oldSpace = 0;
		int startPos = 0;
		int pos = start0;
		pos += 3;
		if ((data0[start0 + 2] & 0x40) == 0) {
			pos += packedLongLen(data0, pos);
		}

		pos += packedLongLen(data0, pos);
		pos += packedIntLen(data0, pos);
		if ((data0[start0 + 1] & 0x80) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		if ((data0[start0 + 1] & 0x40) == 0) {
			pos += packedIntLen(data0, pos) + unpackInt(data0, pos);
		}

		// One always-present field, the owner reference, is skipped after the strings.
		pos += packedLongLen(data0, pos);
		startPos = pos;

		assert startPos < end0;

		// The old width is read from the stored bytes at startPos.
		oldSpace = packedLongLen(data0, startPos);
		long packed;
		if (value == null) {
			packed = 0L;
		} else {
			long diff = value.getPageAndSlot() - this.getPageAndSlot();

			assert diff != 0L : diff;

			// A non-null parent is stored as getAbsDiff of its id minus this object's id.
			packed = getAbsDiff(diff);
		}

		int newSpace = packedLongLen(packed);
		if (newSpace < oldSpace) {
			shrinkObject(data0, soffset, startPos, oldSpace - newSpace);
		} else if (newSpace > oldSpace && enlarge(data0, soffset, startPos, newSpace - oldSpace)) {
			// Saved distance from start, used to rebuild startPos if enlarge moved the record.
			int reloffset = startPos - start0;
			page0 = this.getPage();
			data0 = page0.getDataReadWrite();
			soffset = this.getSlot();
			offset0 = getOffset(data0, soffset);
			start0 = Page.readUnsignedShort(data0, offset0);
			end0 = Page.readUnsignedShort(data0, offset0 - 2);
			if (end0 <= start0) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageid() + ", " + this.getSlot() + ")");
			}

			if (data0[start0] <= -127) {
				long realPAS = data0[start0] == -128 ? this.getPageAndSlot() + getRelDiff(unpackLong(data0, start0 + 1))
						: this.getForwardedOid();
				page0 = this.getPageFromPS(realPAS);
				data0 = page0.getDataReadWrite();
				soffset = this.getSlotFromPS(realPAS);

				assert soffset < Page.readUnsignedShort(data0, 27) : soffset;

				offset0 = getOffset(data0, soffset);
				start0 = Page.readUnsignedShort(data0, offset0);
				end0 = Page.readUnsignedShort(data0, offset0 - 2);

				assert end0 > start0;
			}

			startPos = start0 + reloffset;
		}

		packLong(data0, startPos, packed);
	}

    /**
     * Public checked setter.
     */
    @Override
    public void setParentLibraryRef(DomLibrary value) {
        checkWriteAuthority();
        setParentLibraryRefPrivate(value);
    }

    /**
     * Setter without the authority check.
     */
    private void setParentLibraryRefUnprotected(DomLibrary value) {
        setParentLibraryRefPrivate(value);
    }

    /**
     * Reads the child-context reference, third of the always-present references after the strings;
     * a stored zero reads as null.
     */
    private DomLibraryChildContext getLibraryChildContextPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
        if((data[start + 2] & 0x40) == 0) // NodeAddr
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if((data[start + 1] & 0x80) == 0) // name string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if((data[start + 1] & 0x40) == 0) // value string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        // Owner and parent are skipped, in that order, by their packed widths.
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d;
        long id;
        d = unpackLong(data, fs);
        // A zero stored value is returned as null without building a wrapper.
        if(d == 0L) {
            return null;
        }
        long diff = getRelDiff(d);
        id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Wraps the target slot as a DomLibraryChildContext.
        return DomLibraryChildContext.newDomLibraryChildContext(idpage, idslot);
    }

    /**
     * Public checked reader.
     */
    public DomLibraryChildContext getLibraryChildContext() {
        checkReadAuthority();
        return getLibraryChildContextPrivate();
    }

    /**
     * Override without the authority check, used by addAllReferences.
     */
    @Override
    protected DomLibraryChildContext getLibraryChildContextUnprotected() {
        return getLibraryChildContextPrivate();
    }

    /**
     * Writes the child-context reference; null is stored as zero.
     */
    private void setLibraryChildContextPrivate(DomLibraryChildContext value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
        if((data[start + 2] & 0x40) == 0) // NodeAddr
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if((data[start + 1] & 0x80) == 0) // name string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if((data[start + 1] & 0x40) == 0) // value string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fo = fs;
        assert fo < end;
        // oldlen is the stored field's current packed width.
        oldlen = packedLongLen(data, fo);
        long d;
        // A null value packs as zero, the same value the getter maps back to null.
        if(value == null) {
            d = 0L;
        } else {
            long diff = value.getPageAndSlot() - this.getPageAndSlot();
            assert diff != 0L : diff;
            d = getAbsDiff(diff);
        }
        int len = packedLongLen(d);
        if(len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if(len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            // relative keeps the field's distance from start across the move enlarge may cause.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start) // check for slot version
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127) // EXTENDED SLOT
            {
                long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // The field is found again at the same distance from the new start.
            fo = start + relative;
        }
        // Written last, into exactly len bytes.
        packLong(data, fo, d);
    }

    /**
     * Public checked setter.
     */
    @Override
    public void setLibraryChildContext(DomLibraryChildContext value) {
        checkWriteAuthority();
        setLibraryChildContextPrivate(value);
    }

    /**
     * Setter without the authority check.
     */
    private void setLibraryChildContextUnprotected(DomLibraryChildContext value) {
        setLibraryChildContextPrivate(value);
    }

    /**
     * Reads the optional metadata reference; bit 0x10 of the second flag byte marks it absent, and
     * a present value is always wrapped, with no zero test.
     */
    private Metadata getMetadataInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Absent metadata takes no bytes, so null is returned before any field walk.
        if((data[start + 1] & 0x10) != 0) // testing unbound
            return null;
        int fs = start;
        fs += 3;
        if((data[start + 2] & 0x40) == 0) // NodeAddr
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if((data[start + 1] & 0x80) == 0) // name string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if((data[start + 1] & 0x40) == 0) // value string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Owner, parent and child context are the three always-present references before metadata.
        fs += packedLongLen(data, fs);
        assert fs < end;
        long d;
        long id;
        d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Wraps the target slot as Metadata.
        return Metadata.newMetadata(idpage, idslot);
    }

    /**
     * Public checked reader.
     */
    @Override
    public Metadata getMetadataInternal() {
        checkReadAuthority();
        return getMetadataInternalPrivate();
    }

    /**
     * Reader without the authority check, used by addAllReferences.
     */
    private Metadata getMetadataInternalUnprotected() {
        return getMetadataInternalPrivate();
    }

    /**
     * Stores, replaces or removes the metadata reference. Unlike the always-present references,
     * null here sets bit 0x10 and removes the field's bytes, so permissions and everything after
     * it move back.
     */
    private void setMetadataInternalPrivate(Metadata value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
        // An absent field is marked present at once, with fo and oldlen left at 0; the insert
        // below gives it bytes, or the null branch sets the bit back.
        if((data[start + 1] & 0x10) != 0) // testing unbound
            data[start + 1] &= ~0x10;
        else {
            int fs = start;
            fs += 3;
            if((data[start + 2] & 0x40) == 0) // NodeAddr
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if((data[start + 1] & 0x80) == 0) // name string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if((data[start + 1] & 0x40) == 0) // value string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
            assert fo < end;
            // oldlen is the present field's packed width, all of which the null branch removes.
            oldlen = packedLongLen(data, fo);
        }
        if(value == null) {
            int fs = start;
            fs++;
            // Bit 0x10 of the second flag byte, at start + 1, marks metadata absent.
            data[fs] |= 0x10;
            if(oldlen != 0) {
                // Removing all oldlen bytes shifts permissions and every later field back by that
                // many.
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        long d;
        long diff = value.getPageAndSlot() - this.getPageAndSlot();
        assert diff != 0L : diff;
        d = getAbsDiff(diff);
        // fo is 0 only when the field was absent; its insertion point is computed after the child
        // context, where the getter looks.
        if(fo == 0) {
            int fs = start;
            fs += 3;
            if((data[start + 2] & 0x40) == 0) // NodeAddr
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if((data[start + 1] & 0x80) == 0) // name string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if((data[start + 1] & 0x40) == 0) // value string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fo = fs;
        }
        int len = packedLongLen(d);
        if(len < oldlen) {
            // A narrower value drops the extra bytes at fo; a wider one inserts them with enlarge.
            shrinkObject(data, slot, fo, oldlen - len);
        } else if(len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start) // check for slot version
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127) // EXTENDED SLOT
            {
                long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // After a move the field keeps its distance from the start, so fo is rebuilt from
            // relative.
            fo = start + relative;
        }
        packLong(data, fo, d);
    }

    /**
     * Public checked setter.
     */
    @Override
    public void setMetadataInternal(Metadata value) {
        checkWriteAuthority();
        setMetadataInternalPrivate(value);
    }

    /**
     * Setter without the authority check, used by the deserializer continuation once the metadata
     * object has been read.
     */
    private void setMetadataInternalUnprotected(Metadata value) {
        setMetadataInternalPrivate(value);
    }

    /**
     * Reads the optional permissions entry; bit 0x08 of the second flag byte marks it absent.
     */
    private ShortMapEntry getPermissionsInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Absent permissions take no bytes, so null is returned before the walk.
        if((data[start + 1] & 0x8) != 0) // testing unbound
            return null;
        int fs = start;
        fs += 3;
        if((data[start + 2] & 0x40) == 0) // NodeAddr
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if((data[start + 1] & 0x80) == 0) // name string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if((data[start + 1] & 0x40) == 0) // value string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        // Metadata is skipped only when present, that is when bit 0x10 is clear.
        if((data[start + 1] & 0x10) == 0) // Metadata
        {
            fs += packedLongLen(data, fs);
        }
        assert fs < end;
        long d;
        long id;
        d = unpackLong(data, fs);
        long diff = getRelDiff(d);
        id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // ShortMapEntry.of wraps the target page and slot.
        return ShortMapEntry.of(idpage, idslot);
    }

    /**
     * Private checked reader.
     */
    private ShortMapEntry getPermissionsInternal() {
        checkReadAuthority();
        return getPermissionsInternalPrivate();
    }

    /**
     * Override without the authority check.
     */
    @Override
    protected ShortMapEntry getPermissionsInternalUnprotected() {
        return getPermissionsInternalPrivate();
    }

    /**
     * Stores, replaces or removes the permissions entry; null sets bit 0x08 and removes its bytes.
     */
    private void setPermissionsInternalPrivate(ShortMapEntry value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
        // An absent entry is marked present before its bytes are inserted; the null branch sets
        // the bit back.
        if((data[start + 1] & 0x8) != 0) // testing unbound
            data[start + 1] &= ~0x8;
        else {
            int fs = start;
            fs += 3;
            if((data[start + 2] & 0x40) == 0) // NodeAddr
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if((data[start + 1] & 0x80) == 0) // name string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if((data[start + 1] & 0x40) == 0) // value string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            // Metadata, when present, lies just before permissions and is skipped by its width.
            if((data[start + 1] & 0x10) == 0) // Metadata
            {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        if(value == null) {
            int fs = start;
            fs++;
            // Setting bit 0x08 marks the field absent; the shrink below then removes oldlen bytes
            // if the entry had any.
            data[fs] |= 0x8;
            if(oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        long d;
        long diff = value.getPageAndSlot() - this.getPageAndSlot();
        assert diff != 0L : diff;
        d = getAbsDiff(diff);
        // A zero fo means the entry was absent; its place is computed after the metadata, where it
        // will be inserted.
        if(fo == 0) {
            int fs = start;
            fs += 3;
            if((data[start + 2] & 0x40) == 0) // NodeAddr
                fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedIntLen(data, fs);
            if((data[start + 1] & 0x80) == 0) // name string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            if((data[start + 1] & 0x40) == 0) // value string
                fs += packedIntLen(data, fs) + unpackInt(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            fs += packedLongLen(data, fs);
            if((data[start + 1] & 0x10) == 0) // Metadata
            {
                fs += packedLongLen(data, fs);
            }
            fo = fs;
        }
        int len = packedLongLen(d);
        if(len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if(len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
            // Distance from start, saved before the record may have moved.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start) // check for slot version
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127) // EXTENDED SLOT
            {
                long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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

    /**
     * Private checked setter.
     */
    private void setPermissionsInternal(ShortMapEntry value) {
        checkWriteAuthority();
        setPermissionsInternalPrivate(value);
    }

    /**
     * Override without the authority check, called by the deserializer continuation.
     */
    @Override
    protected void setPermissionsInternalUnprotected(ShortMapEntry value) {
        setPermissionsInternalPrivate(value);
    }

    /**
     * Reads the name base reference, always present after the optional metadata and permissions; a
     * stored zero reads as null.
     */
    private Namebase getNameBaseInternalPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start) // check for slot version
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127) // EXTENDED SLOT
        {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
        if((data[start + 2] & 0x40) == 0) // NodeAddr
            fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedIntLen(data, fs);
        if((data[start + 1] & 0x80) == 0) // name string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        if((data[start + 1] & 0x40) == 0) // value string
            fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        fs += packedLongLen(data, fs);
        if((data[start + 1] & 0x10) == 0) // Metadata
            fs += packedLongLen(data, fs);
        // Permissions is skipped only when present, bit 0x08 clear.
        if((data[start + 1] & 0x8) == 0) // PermissionsEntry
            fs += packedLongLen(data, fs);
        assert fs < end;
        long d;
        long id;
        d = unpackLong(data, fs);
        // Zero is how the setter stores a null name base.
        if(d == 0L) {
            return null;
        }
        long diff = getRelDiff(d);
        id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Wraps the target slot as a Namebase.
        return Namebase.newNamebase(idpage, idslot);
    }

    /**
     * Private checked reader.
     */
    private Namebase getNameBaseInternal() {
        checkReadAuthority();
        return getNameBaseInternalPrivate();
    }

    /**
     * Override without the authority check.
     */
    @Override
    protected Namebase getNameBaseInternalUnprotected() {
        return getNameBaseInternalPrivate();
    }

  /**
   * Writes the name base reference; null is stored as zero, so the field keeps its place whatever
   * the value.
   */
  private void setNameBaseInternalPrivate(final Namebase value) {

    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.readUnsignedShort(a, offset);           // start position 
    int end = slotpage.readUnsignedShort(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    // the object was moved: follow the forward reference
    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    int fo = 0;                                          //  field position in object
    int oldlen = 0;                                      // old length
    fs = start;         
    fs += 3;
    // skip the fields that precede the name base reference
    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);
    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }

    // fo is the name base field's start, past both optional entries.
    fo = fs;

    assert (fo < end);

    // The old packed width is read from the stored bytes.
    oldlen = packedLongLen(a, fo);

    final long td;
    // Null packs as zero, which the getter maps back to null.
    if (value == null) {
      td = 0;
    } else {
      final long d = value.getPageAndSlot() - getPageAndSlot();
      assert (d != 0) : d;
      td = getAbsDiff(d);
    }
    final int len = packedLongLen(td);

    if (len < oldlen) {                               // shrink
      shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen) {                        // enlarge
      // A true result means the record may have moved, so it is located again from scratch,
      // forwarding included.
      if (enlarge(a, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = slotpage.readUnsignedShort(a, offset);         // start position 
        end = slotpage.readUnsignedShort(a, offset - 2);       // end position
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
          final long refps = (a[start] == -128) 
              ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
              : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(a, 27)) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);         // start position 
          end = Page.readUnsignedShort(a, offset - 2);       // end position
          assert (end > start);
        }
        // fo is rebuilt from the saved distance to the new start.
        fo = start + relative;        
      }
    }
    
    // Written after resizing, so the bytes fit exactly.
    packLong(a, fo, td);
  }
   
  /** set the name base of this DOM node. For internal use only.
   * @param value the name base to set 
   */
  @Override
  protected void setNameBaseInternal(final Namebase value) {
    // Write authority is tested here before delegating; the Unprotected variant below goes
    // straight to the worker.
    checkWriteAuthority();
    setNameBaseInternalPrivate(value);
  }

  /** set the name base of this DOM node. For internal use only.
   * @param value the name base to set 
   */
  private void setNameBaseInternalUnprotected(final Namebase value) {
    setNameBaseInternalPrivate(value);
  }

  /**
   * Reads the first-child reference, the field right after the name base; zero reads as null and
   * any other value is wrapped as a DomNode.
   */
  private DomNode getFirstChildRefPrivate() {
    checkInterrupt();
    
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.readUnsignedShort(a, offset);           // start position 
    int end = slotpage.readUnsignedShort(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    fs = start;         
    fs += 3;
    
    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);

    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }

    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);

    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }
    
      // skip the name base reference
    fs += packedLongLen(a, fs);                       

    assert (fs < end);

    // fs now points past the name base, at the first-child field.
    final long d = unpackLong(a, fs);
    if (d == 0) {
      return null;
    }

    final long diff = getRelDiff(d);

    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    
    // The child is wrapped as a DomNode at its resolved slot.
    return DomNode.newDomNode(idpage, idslot);
  }

  /** internal function for getting the first child. */
  protected DomNode getFirstChildRef() {
    // Read authority is tested before delegating to the worker.
    checkReadAuthority();
    return getFirstChildRefPrivate();
  }
  
  /** internal function for getting the first child. */
  private DomNode getFirstChildRefUnprotected() {
    // Reader without the authority check; addAllReferences uses it.
    return getFirstChildRefPrivate();
  }

  /**
   * Writes the first-child reference; null is stored as zero.
   */
  private void setFirstChildRefPrivate(final DomNode value) {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.readUnsignedShort(a, offset);           // start position 
    int end = slotpage.readUnsignedShort(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    int fo = 0;                                          //  field position in object
    int oldlen = 0;                                      // old length
    fs = start;         
    fs += 3;
    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);
    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }

      // skip the name base reference
    fs += packedLongLen(a, fs);                       

    // fo points at the first-child field, past the name base.
    fo = fs;

    assert (fo < end);

    oldlen = packedLongLen(a, fo);

    final long td;
    // Zero is the stored null, read back as null by the getter.
    if (value == null) {
      td = 0;
    } else {
      final long d = value.getPageAndSlot() - getPageAndSlot();
      assert (d != 0) : d;
      td = getAbsDiff(d);
    }
    final int len = packedLongLen(td);

    if (len < oldlen) {                               // shrink
      shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen) {                        // enlarge
      // If enlarge reports a move, the slot is resolved again and fo rebuilt from its distance to
      // start.
      if (enlarge(a, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = slotpage.readUnsignedShort(a, offset);         // start position 
        end = slotpage.readUnsignedShort(a, offset - 2);       // end position
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
          final long refps = (a[start] == -128) 
                             ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
                             : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(a, 27)) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);         // start position 
          end = Page.readUnsignedShort(a, offset - 2);       // end position
          assert (end > start);
        }
        fo = start + relative;        
      }
    }
    
    // Packed into exactly len bytes.
    packLong(a, fo, td);
  }
  /** set the first child. Input is a DomNode or subclass. 
   * @param value the value for the first child.
   */
  protected void setFirstChildRef(final DomNode value) {
    // Checked setter.
    checkWriteAuthority();
    setFirstChildRefPrivate(value);
  }
  
  /**
   * Setter without the authority check.
   */
  private void setFirstChildRefUnprotected(final DomNode value) {
    setFirstChildRefPrivate(value);
  }

  /**
   * Reads the last-child reference, right after the first child; zero reads as null.
   */
  private DomNode getLastChildRefPrivate() {
    checkInterrupt();
    
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.readUnsignedShort(a, offset);           // start position 
    int end = slotpage.readUnsignedShort(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    
    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    fs = start;         
    fs += 3;
    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);

    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }

    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);

    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }
    
      // skip the name base reference
    fs += packedLongLen(a, fs);                       

      // skip the first child reference
    fs += packedLongLen(a, fs);

    assert (fs < end);

    // fs points past both the name base and the first-child fields.
    final long d = unpackLong(a, fs);
    if (d == 0) {
      return null;
    }

    final long diff = getRelDiff(d);

    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    
    // Wrapped as a DomNode at the resolved slot.
    return DomNode.newDomNode(idpage, idslot);
  }

  /** internal function for getting the last child. */
  protected DomNode getLastChildRef() {
    // Checked reader.
    checkReadAuthority();
    return getLastChildRefPrivate();
  }
  
  /** internal function for getting the last child. */
  private DomNode getLastChildRefUnprotected() {
    // Reader without the authority check, used by addAllReferences.
    return getLastChildRefPrivate();
  }

  /**
   * Writes the last-child reference; null is stored as zero.
   */
  private void setLastChildRefPrivate(final DomNode value) {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.readUnsignedShort(a, offset);           // start position 
    int end = slotpage.readUnsignedShort(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    int fo = 0;                                          //  field position in object
    int oldlen = 0;                                      // old length
    fs = start;         
    fs += 3;
    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);
    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }
    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }

      // skip the name base reference
    fs += packedLongLen(a, fs);                       

      // skip the first child reference
    fs += packedLongLen(a, fs);

    // fo is the last-child field, after the name base and the first child.
    fo = fs;

    assert (fo < end);

    oldlen = packedLongLen(a, fo);

    final long td;
    if (value == null) {
      td = 0;
    } else {
      final long d = value.getPageAndSlot() - getPageAndSlot();
      assert (d != 0) : d;
      td = getAbsDiff(d);
    }
    final int len = packedLongLen(td);

    if (len < oldlen) {                               // shrink
      shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen) {                        // enlarge
      // A true result from enlarge triggers a fresh lookup of the record before writing.
      if (enlarge(a, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = slotpage.readUnsignedShort(a, offset);         // start position 
        end = slotpage.readUnsignedShort(a, offset - 2);       // end position
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
          final long refps = (a[start] == -128) 
              ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
              : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(a, 27)) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);         // start position 
          end = Page.readUnsignedShort(a, offset - 2);       // end position
          assert (end > start);
        }
        fo = start + relative;        
      }
    }
    
    // Written into exactly len bytes.
    packLong(a, fo, td);
  }

  /** set the last child. Input is a DomNode or subclass. 
   * @param value the value to set for the last child
   */
  protected void setLastChildRef(final DomNode value) {
    // Checked setter.
    checkWriteAuthority();
    setLastChildRefPrivate(value);
  }
  
  /**
   * Setter without the authority check.
   */
  private void setLastChildRefUnprotected(final DomNode value) {
    setLastChildRefPrivate(value);
  }

  /**
   * Reads the index list head, the field after the last child; a stored zero reads as null.
   */
  private IndexListNode getIndexListHeadPrivate() {
    checkInterrupt();
    
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadOnly();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.readUnsignedShort(a, offset);           // start position 
    int end = slotpage.readUnsignedShort(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }
    
    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadOnly();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    fs = start;         
    fs += 3;

    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);

    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }

    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);

    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }
    
      // skip the name base reference
    fs += packedLongLen(a, fs);                       

      // skip the first child reference
    fs += packedLongLen(a, fs);

      // skip the last child reference
    fs += packedLongLen(a, fs);

    assert (fs < end);

    // A stored zero is returned as null.
    final long d = unpackLong(a, fs);
    if (d == 0) {
      return null;
    }

    final long diff = getRelDiff(d);

    final long id = getPageAndSlot() + diff;
    final Page idpage = getPageFromPS(id);
    final int idslot = getSlotFromPS(id);
    
    // Wraps the target slot as an IndexListNode.
    return IndexListNode.newIndexListNode(idpage, idslot);
  }
  
  /** get the index list.
      @return the index list head (or null if none). */
  @Override
  public IndexListNode getIndexListHead() {
    // Read authority is tested before delegating.
    checkReadAuthority();
    return getIndexListHeadPrivate();
  }

  /** get the index list.
      @return the index list head (or null if none). */
  private IndexListNode getIndexListHeadUnprotected() {
    return getIndexListHeadPrivate();
  }

  /**
   * Writes the index list head; null is stored as zero.
   */
  private void setIndexListHeadPrivate(final IndexListNode value) {
    Page slotpage = getPage();
    byte[] a = slotpage.getDataReadWrite();
    int slot = getSlot();
    int offset = getOffset(a, slot);

    int start = slotpage.readUnsignedShort(a, offset);           // start position 
    int end = slotpage.readUnsignedShort(a, offset - 2);         // end position
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
    }

    if (a[start] <= -127) {
      final long refps = (a[start] == -128) 
          ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
          : getForwardedOid();
      slotpage = getPageFromPS(refps);
      a = slotpage.getDataReadWrite();
      slot = getSlotFromPS(refps);
      assert (slot < Page.readUnsignedShort(a, 27)) : slot;
      offset = getOffset(a, slot);
      start = Page.readUnsignedShort(a, offset);         // start position 
      end = Page.readUnsignedShort(a, offset - 2);       // end position
      assert (end > start);
    }

    int fs;                                              //  field position in slot
    int fo = 0;                                          //  field position in object
    int oldlen = 0;                                      // old length
    fs = start;
    fs += 3;

    if ((a[start + 2] & 0x40) == 0) {
      fs += packedLongLen(a, fs);
    }
    fs += packedLongLen(a, fs);
    fs += packedIntLen(a, fs);

    if ((a[start + 1] & 0x80) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    }

    if ((a[start + 1] & 0x40) == 0) {
      fs += packedIntLen(a, fs) + unpackInt(a, fs);
    } 
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);
    fs += packedLongLen(a, fs);

    if ((a[start + 1] & 0x10) == 0) {
      fs += packedLongLen(a, fs);
    }
    if ((a[start + 1] & 8) == 0) {
      fs += packedLongLen(a, fs);
    }
    
      // skip the name base reference
    fs += packedLongLen(a, fs);                       

      // skip the first child reference
    fs += packedLongLen(a, fs);

      // skip the last child reference
    fs += packedLongLen(a, fs);

    fo = fs;            // field objectposition

    assert (fo < end);

    oldlen = packedLongLen(a, fo);

    final long td;
    // Null packs as zero.
    if (value == null) {
      td = 0;
    } else {
      final long d = value.getPageAndSlot() - getPageAndSlot();
      assert (d != 0) : d;
      td = getAbsDiff(d);
    }
    final int len = packedLongLen(td);


    if (len < oldlen) {                               // shrink
      shrinkObject(a, slot, fo, oldlen - len);
    } else if (len > oldlen) {                        // enlarge
      // If enlarge reports a move, fo is rebuilt from its distance to the new start.
      if (enlarge(a, slot, fo, len - oldlen)) {
        final int relative = fo - start;
        slotpage = getPage();
        a = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(a, slot);
        start = slotpage.readUnsignedShort(a, offset);         // start position 
        end = slotpage.readUnsignedShort(a, offset - 2);       // end position
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
          final long refps = (a[start] == -128) 
              ? getPageAndSlot() + getRelDiff(unpackLong(a, start + 1))
              : getForwardedOid();
          slotpage = getPageFromPS(refps);
          a = slotpage.getDataReadWrite();
          slot = getSlotFromPS(refps);
          assert (slot < Page.readUnsignedShort(a, 27)) : slot;
          offset = getOffset(a, slot);
          start = Page.readUnsignedShort(a, offset);         // start position 
          end = Page.readUnsignedShort(a, offset - 2);       // end position
          assert (end > start);
        }
        fo = start + relative;        
      }
    }

    // Written after the resize, into exactly len bytes.
    packLong(a, fo, td);
  }

  /** set the index list. Input is an IndexListNode.
      @param value the value for the index list head */
  @Override
  public void setIndexListHead(final IndexListNode value) {
    checkWriteAuthority();
    setIndexListHeadPrivate(value);
  }
	/**
	 * Setter without the authority check, called by the deserializer continuation.
	 */
	private void setIndexListHeadUnprotected(IndexListNode highestList) {
		setIndexListHeadPrivate(highestList);
	}

	/**
	 * Reads the database reference, stored after the index list head; a stored zero reads as null.
	 */
	private DatabaseImpl getDatabaseRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		// Name base, first child, last child and index list head are skipped here, four
		// always-present references.
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		// encoded is the stored form; zero is the null a setter writes.
		long encoded = unpackLong(data, pos);
		if (encoded == 0L) {
			return null;
		}
		long diff = getRelDiff(encoded);
		long refId = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(refId);
		int idslot = getSlotFromPS(refId);
		// DatabaseImpl.createAt wraps the target page and slot.
		return DatabaseImpl.createAt(idpage, idslot);
	}

	/**
	 * Package-level checked reader.
	 */
	DatabaseImpl getDatabaseRef() {
		checkReadAuthority();
		return getDatabaseRefPrivate();
	}

	/**
	 * Reader without the authority check.
	 */
	protected DatabaseImpl getDatabaseRefUnprotected() {
		return getDatabaseRefPrivate();
	}

	/**
	 * Writes the database reference; null is stored as zero.
	 */
	private void setDatabaseRefPrivate(DatabaseImpl value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldLen = 0;
		int valuePos = 0;
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// valuePos is the database field, after the four references skipped above.
		valuePos = pos;
		assert valuePos < end;
		// The old width is read from the stored bytes.
		oldLen = packedLongLen(data, valuePos);
		long encoded;
		if (value == null) {
			encoded = 0L;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			encoded = getAbsDiff(diff);
		}
		// New packed width, compared with the old one to choose shrink, enlarge or neither.
		int len = packedLongLen(encoded);
		int relative;
		if (len < oldLen) {
			shrinkObject(data, slot, valuePos, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
			// relative is the field's distance from start, taken before the move enlarge reported.
			relative = valuePos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
			}
			if (data[start] <= -127) {
				long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refPs);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPs);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			// valuePos is rebuilt at the same distance from the new start.
			valuePos = start + relative;
		}
		// Written into exactly len bytes.
		packLong(data, valuePos, encoded);
	}

	/**
	 * Package-level checked setter.
	 */
	void setDatabaseRef(DatabaseImpl value) {
		checkWriteAuthority();
		setDatabaseRefPrivate(value);
	}

	/**
	 * Setter without the authority check.
	 */
	protected void setDatabaseRefUnprotected(DatabaseImpl value) {
		setDatabaseRefPrivate(value);
	}

	/**
	 * Reads LastId, a plain packed long after the database reference; unlike the references it is
	 * returned as stored, with no relative decoding.
	 */
	private long getLastIdPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// Five always-present fields precede LastId here: name base, first child, last child,
		// index list head and database reference.
		pos += packedLongLen(data, pos);
		assert pos < end;
		// The raw packed value is the result; zero is an ordinary value here, not null.
		return unpackLong(data, pos);
	}

	/**
	 * Public checked reader.
	 */
	public long getLastId() {
		checkReadAuthority();
		return getLastIdPrivate();
	}

	/**
	 * Reader without the authority check.
	 */
	private long getLastIdUnprotected() {
		return getLastIdPrivate();
	}

	/**
	 * Writes LastId as a plain packed long; only its width may change.
	 */
	private void setLastIdPrivate(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldLen = 0;
		int valuePos = 0;
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		valuePos = pos;
		assert valuePos < end;
		oldLen = packedLongLen(data, valuePos);
		// Width of the new value; if it grows from a 1-byte to a 2-byte packed form, one byte is
		// inserted at valuePos.
		int len = packedLongLen(value);
		int relative;
		if (len < oldLen) {
			shrinkObject(data, slot, valuePos, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
			relative = valuePos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
			}
			if (data[start] <= -127) {
				long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refPs);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPs);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valuePos = start + relative;
		}
		// Written into exactly len bytes.
		packLong(data, valuePos, value);
	}

	/**
	 * Public checked setter.
	 */
	public void setLastId(long value) {
		checkWriteAuthority();
		setLastIdPrivate(value);
	}

	/**
	 * Public setter without the authority check; the deserializer continuation stores the read
	 * LastId through it.
	 */
	public void setLastIdUnprotected(long value) {
		setLastIdPrivate(value);
	}

	/**
	 * Reads the catalog reference, stored after LastId; a stored zero reads as null.
	 */
	private DomCatalog getCatalogRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// The sixth packed long skipped here is LastId.
		pos += packedLongLen(data, pos);
		assert pos < end;
		long encoded = unpackLong(data, pos);
		// Zero is the stored null.
		if (encoded == 0L) {
			return null;
		}
		long diff = getRelDiff(encoded);
		long refId = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(refId);
		int idslot = getSlotFromPS(refId);
		// Wraps the target slot as a DomCatalog.
		return DomCatalog.newDomCatalog(idpage, idslot);
	}

	/**
	 * Package-level checked reader.
	 */
	DomCatalog getCatalogRef() {
		checkReadAuthority();
		return getCatalogRefPrivate();
	}

	/**
	 * Reader without the authority check, used by addAllReferences.
	 */
	private DomCatalog getCatalogRefUnprotected() {
		return getCatalogRefPrivate();
	}

	/**
	 * Writes the catalog reference; null is stored as zero.
	 */
	private void setCatalogRefPrivate(DomCatalog value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldLen = 0;
		int valuePos = 0;
		int pos = start;
		pos += 3;
		if ((data[start + 2] & 64) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		if ((data[start + 1] & 128) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if ((data[start + 1] & 64) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & 16) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & 8) == 0) {
			pos += packedLongLen(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// valuePos is the catalog field, right after LastId.
		valuePos = pos;
		assert valuePos < end;
		oldLen = packedLongLen(data, valuePos);
		long encoded;
		if (value == null) {
			encoded = 0L;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			// Stored as getAbsDiff of the difference from this object's id.
			encoded = getAbsDiff(diff);
		}
		int len = packedLongLen(encoded);
		int relative;
		if (len < oldLen) {
			shrinkObject(data, slot, valuePos, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, valuePos, len - oldLen)) {
			relative = valuePos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
			}
			if (data[start] <= -127) {
				long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))
						: getForwardedOid();
				slotpage = getPageFromPS(refPs);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refPs);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			valuePos = start + relative;
		}
		// Written after any resize.
		packLong(data, valuePos, encoded);
	}

	/**
	 * Package-level checked setter.
	 */
	void setCatalogRef(DomCatalog value) {
		checkWriteAuthority();
		setCatalogRefPrivate(value);
	}

	/**
	 * Setter without the authority check.
	 */
	protected void setCatalogRefUnprotected(DomCatalog value) {
		setCatalogRefPrivate(value);
	}

	/**
	 * Reads the optional child segment id string, stored after the catalog reference; bit 0x20 of
	 * the second flag byte marks it absent.
	 */
	private String getChildSegmentIdInternalPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
		}
		if (data[start] <= -127) {
			long refPs = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refPs);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPs);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Absent means null; no bytes are stored for the string.
		if ((data[start + 1] & 32) != 0) {
			return null;
		} else {
			int pos = start;
			pos += 3;
			if ((data[start + 2] & 64) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & 128) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			if ((data[start + 1] & 64) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & 16) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & 8) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			// Seven always-present packed longs, name base through catalog, are skipped to reach
			// the string.
			pos += packedLongLen(data, pos);
			assert pos < end;
			int stringLength = unpackInt(data, pos);
			pos += packedIntLen(stringLength);
			// stringEnd is just past the content; for a prefix holding 10 the content runs from
			// pos up to pos + 10.
			int stringEnd = pos + stringLength;
			assert pos <= end;
			assert stringEnd <= end;
			// The stringEnd > pos test keeps an empty id from being read as a big-string marker.
			if (data[pos] == 0 && stringEnd > pos) {
				// A leading zero byte marks a reference to a big string stored elsewhere
				assert stringEnd - pos == 8;
				long stringId = getBigStringId(data, pos);
				return unpackBigString(getSession(), stringId);
			} else {
				// Inline text is decoded straight from the page.
				return Page.decodeString(data, pos, stringEnd);
			}
		}
	}

	/**
	 * Checked reader.
	 */
	protected String getChildSegmentIdInternal() {
		checkReadAuthority();
		return getChildSegmentIdInternalPrivate();
	}

	/**
	 * Reader without the authority check.
	 */
	private String getChildSegmentIdInternalUnprotected() {
		return getChildSegmentIdInternalPrivate();
	}

    /**
     * Stores, replaces or clears the child segment id string, with the same inline or big-string
     * storage as the name; resizing shifts the version spaces list head and both segment id list
     * heads.
     */
    private void setChildSegmentIdInternalPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // the record has moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int valueOffset = 0;
        long bigStringId = 0;
        // An absent string is marked present; -33 is ~0x20 as an int, clearing only that bit.
        if ((data[start + 1] & 32) != 0) {
            data[start + 1] &= -33;
        } else {
            // skip the preceding fields to reach this one
            int pos = start;
            pos += 3;
            if ((data[start + 2] & 64) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            valueOffset = pos;
            assert valueOffset < end;
            int stringlength = unpackInt(data, valueOffset);
            int stringlengthlength = packedIntLen(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            // oldlen covers prefix and content; a one-byte prefix holding 8 gives 9.
            oldlen = stringlengthlength + stringlength;
            assert 0 <= stringlength;
            assert stringstart <= end;
            // A zero first byte in non-empty content marks a big-string id, kept so it can be
            // reused or deleted below.
            if (data[stringstart] == 0 && 0 < stringlength) {
                assert 8 == stringlength : stringlength;
                bigStringId = getBigStringId(data, stringstart);
            }
        }
        if (value == null) {
            // Null marks the string absent; the shrink that follows removes all oldlen bytes.
            data[start + 1] |= 32;
            if (oldlen != 0) {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
        } else {
            // valueOffset is 0 only when the string was absent; its insertion point is computed
            // where the getter expects it.
            if (valueOffset == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 2] & 64) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedIntLen(data, pos);
                if ((data[start + 1] & 128) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                if ((data[start + 1] & 64) == 0) {
                    pos += packedIntLen(data, pos) + unpackInt(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                if ((data[start + 1] & 16) == 0) {
                    pos += packedLongLen(data, pos);
                }
                if ((data[start + 1] & 8) == 0) {
                    pos += packedLongLen(data, pos);
                }
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                pos += packedLongLen(data, pos);
                valueOffset = pos;
            }
            int len = Page.encodedLength(value);
            final boolean bigString;
            // long strings are stored apart; the record keeps only their 8-byte id
            if (len > getPageSize() / 4) {
                bigString = true;
                // A big string keeps only its 8-byte id in the record.
                len = 8;
            } else {
                bigString = false;
            }
            int stringlength = len;
            int stringlengthlength = packedIntLen(stringlength);
            // The full field width adds the prefix's packed size to the content.
            len += stringlengthlength;
            // Only the difference in widths is removed or inserted.
            if (len < oldlen) {
                shrinkObject(data, slot, valueOffset, oldlen - len);
            } else if (len > oldlen) {
                if (enlarge(data, slot, valueOffset, len - oldlen)) {
                    // the record was relocated: locate it again
                    int relative = valueOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valueOffset = start + relative;
                }
            }
            // The prefix goes first; it holds 8 for a big string.
            packInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                // An existing big string is rewritten under its old id, so the id bytes already in
                // the record stay as they are.
                if (bigStringId != 0) {
                    repackBigString(getSession(), getOwnerId(), bigStringId, value);
                } else {
                    // A new big string's id is written into page bytes fetched again after
                    // packBigString.
                    long stringId = packBigString(getSession(), getOwnerId(), value);
                    setBigStringId(slotpage.getDataReadWrite(), valueOffset, stringId);
                }
            } else {
                // Switching from big to inline storage deletes the old big string and takes the
                // page bytes again before writing.
                if (bigStringId != 0) {
                    deleteBigString(getSession(), getOwnerId(), bigStringId);
                    data = slotpage.getDataReadWrite();
                }
                // The inline text fills the stringlength content bytes sized above.
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    /**
     * Checked setter.
     */
    protected void setChildSegmentIdInternal(String value) {
        checkWriteAuthority();
        setChildSegmentIdInternalPrivate(value);
    }

    /**
     * Setter without the authority check, used by the deserializer continuation.
     */
    private void setChildSegmentIdInternalUnprotected(String value) {
        setChildSegmentIdInternalPrivate(value);
    }

    /**
     * Reads the version spaces list head, always present after the optional child segment id; a
     * stored zero reads as null.
     */
    private VersionSpacesListNode getVersionSpacesListHeadPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // the record has moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((data[start + 2] & 64) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 128) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 64) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        // The child segment id is skipped by its prefix width plus its length, only when present.
        if ((data[start + 1] & 32) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        assert pos < end;
        long d = unpackLong(data, pos);
        // A zero stored value means no list.
        if (d == 0) {
            return null;
        }
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Wraps the target slot as a VersionSpacesListNode.
        return VersionSpacesListNode.newVersionSpacesListNode(idpage, idslot);
    }

    /**
     * Package-level checked reader.
     */
    VersionSpacesListNode getVersionSpacesListHead() {
        checkReadAuthority();
        return getVersionSpacesListHeadPrivate();
    }

    /**
     * Reader without the authority check.
     */
    private VersionSpacesListNode getVersionSpacesListHeadUnprotected() {
        return getVersionSpacesListHeadPrivate();
    }

    /**
     * Writes the version spaces list head; null is stored as zero and the field keeps its place.
     */
    private void setVersionSpacesListHeadPrivate(VersionSpacesListNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // the record has moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int valueOffset = 0;
        {
            int pos = start;
            pos += 3;
            if ((data[start + 2] & 64) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            // valueOffset is the list head field, after the optional string.
            valueOffset = pos;
            assert valueOffset < end;
            oldlen = packedLongLen(data, valueOffset);
        }
        long encoded;
        if (value == null) {
            // Null is stored as zero.
            encoded = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert 0 != diff : diff;
            // getAbsDiff of the difference from this object's id.
            encoded = getAbsDiff(diff);
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valueOffset, len - oldlen)) {
                // the record was relocated: locate it again
                int relative = valueOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valueOffset = start + relative;
            }
        }
        // Written after any resize.
        packLong(data, valueOffset, encoded);
    }

    /**
     * Package-level checked setter.
     */
    void setVersionSpacesListHead(VersionSpacesListNode value) {
        checkWriteAuthority();
        setVersionSpacesListHeadPrivate(value);
    }

    /**
     * Setter without the authority check.
     */
    private void setVersionSpacesListHeadUnprotected(VersionSpacesListNode value) {
        setVersionSpacesListHeadPrivate(value);
    }

    /**
     * Reads the optional segment id list head; bit 0x04 of the second flag byte marks it absent,
     * and a present value is always wrapped, with no zero test.
     */
    private SegmentId getSegmentIdListHeadPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // the record has moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Absent means null, with no bytes stored.
        if ((data[start + 1] & 4) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        if ((data[start + 2] & 64) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedIntLen(data, pos);
        if ((data[start + 1] & 128) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        if ((data[start + 1] & 64) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += packedLongLen(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += packedLongLen(data, pos);
        }
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        if ((data[start + 1] & 32) == 0) {
            pos += packedIntLen(data, pos) + unpackInt(data, pos);
        }
        // The version spaces list head, always present, is the last field skipped.
        pos += packedLongLen(data, pos);
        assert pos < end;
        long d = unpackLong(data, pos);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        // Wraps the target slot as a SegmentId.
        return SegmentId.newSegmentId(idpage, idslot);
    }

    /**
     * Package-level checked reader.
     */
    SegmentId getSegmentIdListHead() {
        checkReadAuthority();
        return getSegmentIdListHeadPrivate();
    }

    /**
     * Reader without the authority check.
     */
    private SegmentId getSegmentIdListHeadUnprotected() {
        return getSegmentIdListHeadPrivate();
    }

    /**
     * Stores, replaces or removes the segment id list head; null sets bit 0x04 and removes its
     * bytes, moving the descendant list head back.
     */
    private void setSegmentIdListHeadPrivate(SegmentId value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // the record has moved: follow the forward reference
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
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
        int valueOffset = 0;
        if ((data[start + 1] & 4) != 0) {
            // -5 is ~0x04 as an int, clearing only the absent bit.
            data[start + 1] &= -5;
        } else {
            int pos = start;
            pos += 3;
            if ((data[start + 2] & 64) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            valueOffset = pos;
            assert valueOffset < end;
            // oldlen is the present field's packed width.
            oldlen = packedLongLen(data, valueOffset);
        }
        if (value == null) {
            int pos = start;
            pos++;
            // Bit 0x04 marks the field absent; the shrink below removes oldlen bytes if it had
            // any.
            data[pos] |= 4;
            if (oldlen != 0) {
                shrinkObject(data, slot, valueOffset, oldlen);
            }
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert 0 != diff : diff;
        long encoded = getAbsDiff(diff);
        // valueOffset 0 means the field was absent; the insertion point is right after the version
        // spaces list head.
        if (valueOffset == 0) {
            int pos = start;
            pos += 3;
            if ((data[start + 2] & 64) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedIntLen(data, pos);
            if ((data[start + 1] & 128) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            if ((data[start + 1] & 64) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += packedLongLen(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += packedLongLen(data, pos);
            }
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            pos += packedLongLen(data, pos);
            if ((data[start + 1] & 32) == 0) {
                pos += packedIntLen(data, pos) + unpackInt(data, pos);
            }
            pos += packedLongLen(data, pos);
            valueOffset = pos;
        }
        // Width of the new packed difference.
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, valueOffset, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(data, slot, valueOffset, len - oldlen)) {
                // the record was relocated: locate it again
                int relative = valueOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valueOffset = start + relative;
            }
        }
        // Written after any resize.
        packLong(data, valueOffset, encoded);
    }

    /**
     * Package-level checked setter.
     */
    void setSegmentIdListHead(SegmentId value) {
        checkWriteAuthority();
        setSegmentIdListHeadPrivate(value);
    }

	/**
	 * Setter without the authority check.
	 */
	private void setSegmentIdListHeadUnprotected(SegmentId value)
	{
	    setSegmentIdListHeadPrivate(value);
	}

	/**
	 * Reads the optional descendant segment id list head, the last field of the record; bit 0x02
	 * of the second flag byte marks it absent.
	 */
	private SegmentId getDescendantSegmentIdListHeadPrivate()
	{
	    checkInterrupt();
	    Page slotpage = getPage();
	    byte[] data = slotpage.getDataReadOnly();
	    int slot = getSlot();
	    int offset = getOffset(data, slot);
	    int start = Page.readUnsignedShort(data, offset);
	    int end = Page.readUnsignedShort(data, (offset - 2));
	    if (end <= start) {
	        throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + ("(" + getPageid() + ", " + getSlot() + ")")));
	    }
	    // the slot holds a forward reference to the object's real location
	    if ((data[start]) <= (byte)0x81) {
	        // -128 keeps the target as a packed difference after the marker; otherwise
	        // getForwardedOid supplies it.
	        long refps = 0;
	        if ((data[start]) == -128) {
	            refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
	        } else {
	            refps = getForwardedOid();
	        }
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadOnly();
	        slot = getSlotFromPS(refps);
	        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = Page.readUnsignedShort(data, offset);
	        end = Page.readUnsignedShort(data, (offset - 2));
	        assert(end > start);
	    }
	    // Absent means null, with no bytes stored.
	    if (((data[start + 1]) & (byte)(0x2)) != 0) {
	        return null;
	    }
	    int fs = start;
	    // skip the three header bytes and the preceding fields
	    fs += 3;
	    if (((data[start + 2]) & (byte)(0x40)) == 0)
	        fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedIntLen(data, fs);
	    if (((data[start + 1]) & (byte)(0x80)) == 0)
	        fs += (packedIntLen(data, fs) + unpackInt(data, fs));
	    if (((data[start + 1]) & (byte)(0x40)) == 0)
	        fs += (packedIntLen(data, fs) + unpackInt(data, fs));
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if (((data[start + 1]) & (byte)(0x10)) == 0)
	        fs += packedLongLen(data, fs);
	    if (((data[start + 1]) & (byte)(0x8)) == 0)
	        fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if (((data[start + 1]) & (byte)(0x20)) == 0)
	        fs += (packedIntLen(data, fs) + unpackInt(data, fs));
	    fs += packedLongLen(data, fs);
	    // The segment id list head is skipped only when present, bit 0x04 clear.
	    if (((data[start + 1]) & (byte)(0x4)) == 0)
	        fs += packedLongLen(data, fs);
	    assert(fs < end);
	    // No zero test: a present field is always wrapped.
	    long rawDiff = unpackLong(data, fs);
	    long diff = getRelDiff(rawDiff);
	    long id = (getPageAndSlot() + diff);
	    Page idpage = getPageFromPS(id);
	    int idslot = getSlotFromPS(id);
	    // Wraps the target slot as a SegmentId.
	    return SegmentId.newSegmentId(idpage, idslot);
	}

	/**
	 * Package-level checked reader.
	 */
	SegmentId getDescendantSegmentIdListHead()
	{
	    checkReadAuthority();
	    return getDescendantSegmentIdListHeadPrivate();
	}

	/**
	 * Reader without the authority check.
	 */
	private SegmentId getDescendantSegmentIdListHeadUnprotected()
	{
	    return getDescendantSegmentIdListHeadPrivate();
	}

	/**
	 * Stores, replaces or removes the descendant segment id list head; null sets bit 0x02 and
	 * removes its bytes.
	 */
	private void setDescendantSegmentIdListHeadPrivate(SegmentId value)
	{
	    Page slotpage = getPage();
	    byte[] data = slotpage.getDataReadWrite();
	    int slot = getSlot();
	    int offset = getOffset(data, slot);
	    int start = Page.readUnsignedShort(data, offset);
	    int end = Page.readUnsignedShort(data, (offset - 2));
	    if (end <= start) {
	        throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + ("(" + getPageid() + ", " + getSlot() + ")")));
	    }
	    if ((data[start]) <= (byte)0x81) {
	        long refps = 0;
	        if ((data[start]) == -128) {
	            refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
	        } else {
	            refps = getForwardedOid();
	        }
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = Page.readUnsignedShort(data, offset);
	        end = Page.readUnsignedShort(data, (offset - 2));
	        assert(end > start);
	    }
	    int oldlen = 0;
	    int fo = 0;
	    if (((data[start + 1]) & (byte)(0x2)) != 0) {
	        // Clears only bit 0x02, marking the field present before its bytes are inserted.
	        data[start + 1] &= ~(byte)(0x2);
	    } else {
	        int fs = start;
	        fs += 3;
	        if (((data[start + 2]) & (byte)(0x40)) == 0)
	            fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedIntLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x80)) == 0)
	            fs += (packedIntLen(data, fs) + unpackInt(data, fs));
	        if (((data[start + 1]) & (byte)(0x40)) == 0)
	            fs += (packedIntLen(data, fs) + unpackInt(data, fs));
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x10)) == 0)
	            fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x8)) == 0)
	            fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x20)) == 0)
	            fs += (packedIntLen(data, fs) + unpackInt(data, fs));
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x4)) == 0)
	            fs += packedLongLen(data, fs);
	        fo = fs;
	        assert(fo < end);
	        // Old packed width of the present field.
	        oldlen = packedLongLen(data, fo);
	    }
	    if (value == null) {
	        int fs = start;
	        fs++;
	        // Setting bit 0x02 marks the field absent.
	        data[fs] |= (byte)(0x2);
	        if (oldlen != 0)
	            shrinkObject(data, slot, fo, oldlen);
	        return;
	    }
	    long diff = (value.getPageAndSlot() - getPageAndSlot());
	    assert(diff != 0) : diff;
	    long rawDiff = getAbsDiff(diff);
	    // fo 0 means the field was absent; it goes after the segment id list head, or directly
	    // after the version spaces head when that one is absent too.
	    if (fo == 0) {
	        int fs = start;
	        fs += 3;
	        if (((data[start + 2]) & (byte)(0x40)) == 0)
	            fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedIntLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x80)) == 0)
	            fs += (packedIntLen(data, fs) + unpackInt(data, fs));
	        if (((data[start + 1]) & (byte)(0x40)) == 0)
	            fs += (packedIntLen(data, fs) + unpackInt(data, fs));
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x10)) == 0)
	            fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x8)) == 0)
	            fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x20)) == 0)
	            fs += (packedIntLen(data, fs) + unpackInt(data, fs));
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x4)) == 0)
	            fs += packedLongLen(data, fs);
	        fo = fs;
	    }
	    // Width of the new packed difference, compared with oldlen.
	    int length = packedLongLen(rawDiff);
	    if (length < oldlen)
	        shrinkObject(data, slot, fo, (oldlen - length));
	    else if (length > oldlen) {
	        // enlarging may move the object, so locate it again
	        if (enlarge(data, slot, fo, (length - oldlen))) {
	            // The distance from start is kept so fo can be rebuilt after a move.
	            int relative = fo - start;
	            slotpage = getPage();
	            data = slotpage.getDataReadWrite();
	            slot = getSlot();
	            offset = getOffset(data, slot);
	            start = Page.readUnsignedShort(data, offset);
	            end = Page.readUnsignedShort(data, (offset - 2));
	            if (end <= start) {
	                throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + ("(" + getPageid() + ", " + getSlot() + ")")));
	            }
	            if ((data[start]) <= (byte)0x81) {
	                long refps = 0;
	                if ((data[start]) == -128) {
	                    refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
	                } else {
	                    refps = getForwardedOid();
	                }
	                slotpage = getPageFromPS(refps);
	                data = slotpage.getDataReadWrite();
	                slot = getSlotFromPS(refps);
	                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
	                offset = getOffset(data, slot);
	                start = Page.readUnsignedShort(data, offset);
	                end = Page.readUnsignedShort(data, (offset - 2));
	                assert(end > start);
	            }
	            fo = (start + relative);
	        }
	    }
	    // Written after any resize.
	    packLong(data, fo, rawDiff);
	}

	/**
	 * Package-level checked setter.
	 */
	void setDescendantSegmentIdListHead(SegmentId value)
	{
	    checkWriteAuthority();
	    setDescendantSegmentIdListHeadPrivate(value);
	}

	/**
	 * Setter without the authority check.
	 */
	private void setDescendantSegmentIdListHeadUnprotected(SegmentId value)
	{
	    setDescendantSegmentIdListHeadPrivate(value);
	}

	/**
	 * Makes a wrapper for the same page id and slot in another session.
	 */
	@Override
	public DomLibrary cloneObjectTo(Session session)
	{
	    Page origPage = getPage();
	    // The page is flushed before the other session loads the page with the same id.
	    origPage.flush();
	    Page clonePage = session.getPage(origPage.getPageId());
	    // The clone uses this object's slot number, not a forward target's.
	    return new DomLibrary(clonePage, getSlot());
	}

	/**
	 * Writes the record's fields in stored order and returns a chain of steps: each serialized
	 * reference becomes an ObjectSerializeStep ahead of a continuation that resumes at the saved
	 * position fs. Owner, parent, child context, name base, both children, database and catalog
	 * references are read past without output.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
	{
	    // The containing segment's id comes first; deserializeFields reads it to choose the
	    // segment for the new page.
	    serializer.writeString(getSegmentRef().getId());
	    Page slotpage = getPage();
	    byte[] data = slotpage.getDataReadOnly();
	    int slot = getSlot();
	    int offset = getOffset(data, slot);
	    int start = Page.readUnsignedShort(data, offset);
	    int end = Page.readUnsignedShort(data, (offset - 2));
	    if (end <= start) {
	        throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + ("(" + getPageid() + ", " + getSlot() + ")")));
	    }
	    if ((data[start]) <= (byte)0x81) {
	        long refps = 0;
	        if ((data[start]) == -128) {
	            refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
	        } else {
	            refps = getForwardedOid();
	        }
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadOnly();
	        slot = getSlotFromPS(refps);
	        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = Page.readUnsignedShort(data, offset);
	        end = Page.readUnsignedShort(data, (offset - 2));
	        assert(end > start);
	    }
	    // The record is read at its resolved location, the forward target when the slot is
	    // forwarded.
	    int fs = start;
	    int byte0 = (data[start]);
	    // The first flag byte, holding Type and NodeType, is copied as is.
	    serializer.writeByte((byte)byte0);
	    fs++;
	    int byte1 = (data[start + 1]);
	    serializer.writeByte((byte)byte1);
	    fs++;
	    int byte2 = (data[start + 2]);
	    // The written copy of the third flag byte always has 0x40 set, so the
	    // index-in-construction head is never written and the reader never reserves a byte for it.
	    byte2 |= (byte)(0x40);
	    serializer.writeByte((byte)byte2);
	    fs++;
	    // The original byte, not the copy, decides whether the head's bytes must be skipped here.
	    if (((data[start + 2]) & (byte)(0x40)) == 0) {
	        long rawSize = unpackLong(data, fs);
	        fs += packedLongLen(rawSize);
	    }
	    assert(fs < end);
	    int length = packedLongLen(data, fs);
	    // IdInternal is copied in its packed form, byte for byte.
	    serializer.writeRawBytes(data, fs, length);
	    fs += length;
	    assert(fs < end);
	    length = packedIntLen(data, fs);
	    // Options is copied in its packed int form.
	    serializer.writeRawBytes(data, fs, length);
	    fs += length;
	    if (((data[start + 1]) & (byte)(0x80)) == 0) {
	        assert(fs < end);
	        int length2 = unpackInt(data, fs);
	        fs += packedIntLen(length2);
	        assert(fs <= end);
	        // A big-string name is written by fetching its text with serializeBigString; an inline
	        // one is written from its UTF-8 bytes.
	        if ((data[fs]) == 0 && length2 > 0) {
	            assert(length2 == 8);
	            long stringId = getBigStringId(data, fs);
	            serializeBigString(serializer, getSession(), stringId);
	        } else
	            serializer.writeUtf8Bytes(data, fs, length2);
	        fs += length2;
	    }
	    // The description follows by the same rule, only when its absent bit 0x40 is clear.
	    if (((data[start + 1]) & (byte)(0x40)) == 0) {
	        assert(fs < end);
	        int length2 = unpackInt(data, fs);
	        fs += packedIntLen(length2);
	        assert(fs <= end);
	        if ((data[fs]) == 0 && length2 > 0) {
	            assert(length2 == 8);
	            long stringId = getBigStringId(data, fs);
	            serializeBigString(serializer, getSession(), stringId);
	        } else
	            serializer.writeUtf8Bytes(data, fs, length2);
	        fs += length2;
	    }
	    // Owner, parent and child-context references are skipped and not written.
	    long rawA = unpackLong(data, fs);
	    fs += packedLongLen(rawA);
	    long rawB = unpackLong(data, fs);
	    fs += packedLongLen(rawB);
	    long rawC = unpackLong(data, fs);
	    fs += packedLongLen(rawC);
	    // Present metadata is wrapped so its object can be serialized before the continuation
	    // resumes at fs, which now points at the permissions field.
	    if (((data[start + 1]) & (byte)(0x10)) == 0) {
	        long rawD = unpackLong(data, fs);
	        fs += packedLongLen(rawD);
	        long diff = getRelDiff(rawD);
	        long id = (getPageAndSlot() + diff);
	        Page idpage = getPageFromPS(id);
	        int idslot = getSlotFromPS(id);
	        Metadata metadata = Metadata.newMetadata(idpage, idslot);
	        stack = new SerializerContinuationMetadataInternal(slotpage, start, end, fs, stack);
	        // The returned frame is the object step; its successor is the continuation.
	        stack = new ObjectSerializeStep(metadata, stack);
	    } else {
	        // Absent metadata pushes only the continuation.
	        stack = new SerializerContinuationMetadataInternal(slotpage, start, end, fs, stack);
	    }
	    return stack;
	}

	/**
	 * Continuation after metadata: handles the optional permissions entry and hands on to the
	 * index list head step.
	 */
	private class SerializerContinuationMetadataInternal extends FieldSerializerContinuation
	{
	    SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs, SerialFrame next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
	    {
	        // Bytes are taken from the page again at each step, using the start and fs saved in
	        // the frame.
	        final byte[] data = slotpage.getDataReadOnly();
	        // Bit 0x08 clear means permissions are present and must be serialized as an object.
	        if (((data[start + 1]) & (byte)(0x8)) == 0) {
	            long rawDiff = StoredObject.unpackLong(data, fs);
	            fs += StoredObject.packedLongLen(rawDiff);
	            long diff = DomLibraryStore.getRelDiff(rawDiff);
	            long id = (DomLibraryStore.this.getPageAndSlot() + diff);
	            Page idpage = DomLibraryStore.this.getPageFromPS(id);
	            int idslot = StoredObject.getSlotFromPS(id);
	            ShortMapEntry value = ShortMapEntry.of(idpage, idslot);
	            stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
	            // Object step on top, continuation after it, as in serializeFields.
	            stack = new ObjectSerializeStep(value, stack);
	        } else {
	            stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
	        }
	        return stack;
	    }
	}

	/**
	 * Continuation after permissions: skips the name base and both child references, then
	 * serializes the index list head.
	 */
	private class SerializerContinuationPermissionsInternal extends FieldSerializerContinuation
	{
	    SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs, SerialFrame next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
	    {
	        final byte[] data = slotpage.getDataReadOnly();
	        long rawA = StoredObject.unpackLong(data, fs);
	        fs += StoredObject.packedLongLen(rawA);
	        long rawB = StoredObject.unpackLong(data, fs);
	        fs += StoredObject.packedLongLen(rawB);
	        long rawC = StoredObject.unpackLong(data, fs);
	        fs += StoredObject.packedLongLen(rawC);
	        // rawD is the index list head; its value, possibly null, is always pushed as an object
	        // step.
	        long rawD = StoredObject.unpackLong(data, fs);
	        fs += StoredObject.packedLongLen(rawD);
	        IndexListNode value = null;
	        // Zero stays null, the same mapping the getter uses.
	        if (rawD != 0) {
	            long diff = DomLibraryStore.getRelDiff(rawD);
	            long id = (DomLibraryStore.this.getPageAndSlot() + diff);
	            Page idpage = DomLibraryStore.this.getPageFromPS(id);
	            int idslot = StoredObject.getSlotFromPS(id);
	            value = IndexListNode.newIndexListNode(idpage, idslot);
	        }
	        stack = new SerializerContinuationIndexListHead(slotpage, start, end, fs, stack);
	        stack = new ObjectSerializeStep(value, stack);
	        return stack;
	    }
	}

	/**
	 * Continuation after the index list head: skips the database reference, copies LastId, writes
	 * the optional child segment id, and serializes the version spaces list head.
	 */
	private class SerializerContinuationIndexListHead extends FieldSerializerContinuation
	{
	    SerializerContinuationIndexListHead(Page slotpage, int start, int end, int fs, SerialFrame next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
	    {
	        final byte[] data = slotpage.getDataReadOnly();
	        long rawA = StoredObject.unpackLong(data, fs);
	        fs += StoredObject.packedLongLen(rawA);
	        assert(fs < end);
	        int length = DomLibraryStore.packedLongLen(data, fs);
	        // LastId is copied in its packed form.
	        serializer.writeRawBytes(data, fs, length);
	        fs += length;
	        // rawB is the catalog reference, skipped without output.
	        long rawB = StoredObject.unpackLong(data, fs);
	        fs += StoredObject.packedLongLen(rawB);
	        // The child segment id is written only when bit 0x20 is clear, via serializeBigString
	        // for a big string or from its UTF-8 bytes.
	        if (((data[start + 1]) & (byte)(0x20)) == 0) {
	            assert(fs < end);
	            int length2 = StoredObject.unpackInt(data, fs);
	            fs += StoredObject.packedIntLen(length2);
	            assert(fs <= end);
	            if ((data[fs]) == 0 && length2 > 0) {
	                assert(length2 == 8);
	                long stringId = DomLibraryStore.getBigStringId(data, fs);
	                DomLibraryStore.serializeBigString(serializer, DomLibraryStore.this.getSession(), stringId);
	            } else
	                serializer.writeUtf8Bytes(data, fs, length2);
	            fs += length2;
	        }
	        long rawC = StoredObject.unpackLong(data, fs);
	        fs += StoredObject.packedLongLen(rawC);
	        VersionSpacesListNode value = null;
	        // Zero gives a null value, which is still pushed as an object step.
	        if (rawC != 0) {
	            long diff = DomLibraryStore.getRelDiff(rawC);
	            long id = (DomLibraryStore.this.getPageAndSlot() + diff);
	            Page idpage = DomLibraryStore.this.getPageFromPS(id);
	            int idslot = StoredObject.getSlotFromPS(id);
	            value = VersionSpacesListNode.newVersionSpacesListNode(idpage, idslot);
	        }
	        stack = new SerializerContinuationVersionSpacesListHead(slotpage, start, end, fs, stack);
	        stack = new ObjectSerializeStep(value, stack);
	        return stack;
	    }
	}

	/**
	 * Continuation after the version spaces list head: serializes the optional segment id list
	 * head.
	 */
	private class SerializerContinuationVersionSpacesListHead extends FieldSerializerContinuation
	{
	    SerializerContinuationVersionSpacesListHead(Page slotpage, int start, int end, int fs, SerialFrame next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
	    {
	        final byte[] data = slotpage.getDataReadOnly();
	        // Bit 0x04 clear means the segment id list head is present.
	        if (((data[start + 1]) & (byte)(0x4)) == 0) {
	            long rawDiff = StoredObject.unpackLong(data, fs);
	            fs += StoredObject.packedLongLen(rawDiff);
	            long diff = DomLibraryStore.getRelDiff(rawDiff);
	            long id = (DomLibraryStore.this.getPageAndSlot() + diff);
	            Page idpage = DomLibraryStore.this.getPageFromPS(id);
	            int idslot = StoredObject.getSlotFromPS(id);
	            SegmentId value = SegmentId.newSegmentId(idpage, idslot);
	            stack = new SerializerContinuationSegmentIdListHead(slotpage, start, end, fs, stack);
	            stack = new ObjectSerializeStep(value, stack);
	        } else {
	            stack = new SerializerContinuationSegmentIdListHead(slotpage, start, end, fs, stack);
	        }
	        return stack;
	    }
	}

	/**
	 * Continuation after the segment id list head: serializes the optional descendant list head.
	 */
	private class SerializerContinuationSegmentIdListHead extends FieldSerializerContinuation
	{
	    SerializerContinuationSegmentIdListHead(Page slotpage, int start, int end, int fs, SerialFrame next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
	    {
	        final byte[] data = slotpage.getDataReadOnly();
	        // Bit 0x02 clear means the descendant list head is present.
	        if (((data[start + 1]) & (byte)(0x2)) == 0) {
	            long rawDiff = StoredObject.unpackLong(data, fs);
	            fs += StoredObject.packedLongLen(rawDiff);
	            long diff = DomLibraryStore.getRelDiff(rawDiff);
	            long id = (DomLibraryStore.this.getPageAndSlot() + diff);
	            Page idpage = DomLibraryStore.this.getPageFromPS(id);
	            int idslot = StoredObject.getSlotFromPS(id);
	            SegmentId value = SegmentId.newSegmentId(idpage, idslot);
	            stack = new SerializerContinuationDescendantSegmentIdListHead(slotpage, start, end, fs, stack);
	            stack = new ObjectSerializeStep(value, stack);
	        } else {
	            stack = new SerializerContinuationDescendantSegmentIdListHead(slotpage, start, end, fs, stack);
	        }
	        return stack;
	    }
	}

	/**
	 * Final step, reached after the steps for every reference above: post-processing, then the
	 * owner's contained fields.
	 */
	private class SerializerContinuationDescendantSegmentIdListHead extends FieldSerializerContinuation
	{
	    SerializerContinuationDescendantSegmentIdListHead(Page slotpage, int start, int end, int fs, SerialFrame next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
	    {
	        slotpage.getDataReadOnly();
	        // Post-processing runs before serializeOwnerFields, the same order in which the reader
	        // calls deserializePostProcess and deserializeOwnerFields.
	        DomLibraryStore.this.serializePostProcess(serializer);
	        DomLibraryStore.this.serializeOwnerFields(serializer);
	        return stack;
	    }
	}

    ///////////////////////////////////////////////////////////////////////////
    //
    //   P E R S I S T E N C E   S U P P O R T   M E T H O D S
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Deserializes all fields of this object. 
     */
    @Override
    protected DeserializeStep deserializeFields(final Deserializer deserializer, DeserializeStep deserializer_cont) throws IOException {

        // STEP 1: Read the persisted representation of this object from disk.

        String containingSegmentId = deserializer.readString();
        // The segment whose id was written first is looked up to receive the new page.
        SegmentBase containingSegment = deserializer.getNodeById(containingSegmentId);
        // The three flag bytes are copied into the new record unchanged, so their absent bits
        // decide which fields follow in the stream.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i=0; i<numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        final Session session = deserializer.getSession();

        // STEP 2: allocate space in segment; fields flagged as absent take no slot

        int len = 3;
        // Sizing mirrors createDomLibrary, one byte per present field and none for absent ones;
        // the setters below widen fields as values arrive. With every optional field absent len is
        // 3 + 2 + 3 + 7 + 1 = 16, with all eight present it is 24.
        if ((flags[2] & 0x40) == 0)
            len += 1;
        // IdInternal and Options each get one byte, widened later by their setters.
        len += 1;
        len += 1;
        if ((flags[1] & 0x80) == 0)
            len += 1;
        if ((flags[1] & 0x40) == 0)
            len += 1;
        // Owner, parent and child context get one byte each; the stream carries none of them.
        len += 1;
        len += 1;
        len += 1;
        if ((flags[1] & 0x10) == 0)
            len += 1;
        if ((flags[1] & 8) == 0)
            len += 1;
        // The seven always-present fields from name base to catalog get one byte each.
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        len += 1;
        if ((flags[1] & 0x20) == 0)
            len += 1;
        // One byte for the version spaces list head.
        len += 1;
        if ((flags[1] & 4) == 0)
            len += 1;
        if ((flags[1] & 2) == 0)
            len += 1;

        // Deserialized libraries always go on page type 3, the type createDomLibrary uses for a
        // permanent library.
        int pageType = 3;
        Page page = session.getFreePage(containingSegment, pageType);
        int slot = 0;
        // The record is created in slot 0 of the fresh page, as in createDomLibrary.
        byte[] pageBytes = initializeOwnerPage(page, len, OWNERTYPE_DOMLIBRARY);
        int offset = getOffset(pageBytes, slot);
        int start = Page.readUnsignedShort(pageBytes, offset);
        // The flags are written before any setter runs, because every setter walks the fields by
        // them.
        for (int i=0; i<numflags; i++) {
            pageBytes[start+i] = flags[i];
        }
        // This object is bound to the new page and slot before the setters write through it.
        setPageAndSlot(page, slot);

        // This object stays the current owner until the last continuation calls popOwner, after
        // all its steps have run.
        deserializer.pushOwner(this);

        // STEP 3: and initialize all fields

        long id = deserializer.readLong();
        // The id is stored through the unchecked setter, which resizes the one-byte placeholder to
        // the id's packed width.
        setIdInternalUnprotected(id);
        int options = deserializer.readInt();

        setOptionsUnprotected(options);
        // Name and description appear in the stream only when their absent bits are clear,
        // mirroring serializeFields.
        if ((flags[1] & 0x80) == 0) {
            String name = deserializer.readString();
            setNameInternalUnprotected(name);
        }
        if ((flags[1] & 0x40) == 0) {
            String description = deserializer.readString();
            setDescriptionUnprotected(description);
        }
        if ((flags[1] & 0x10) == 0) {
            final int type = deserializer.readByte();
            // A type byte of -128 stands for a null object; the continuation then stores nothing.
            if (type == -128) {
                deserializer_cont = new DeserializerContinuationMetadataInternal(null, flags, deserializer_cont);
            } else {                
                // An unplaced Metadata of the read type is created for the ObjectDeserializeStep
                // to fill; the continuation after it stores the reference.
                Metadata value = Metadata.newMetadata(null, 0, type);
                deserializer_cont = new DeserializerContinuationMetadataInternal(value, flags, deserializer_cont);
                // The object step is returned on top, so the object is read before the
                // continuation stores its reference.
                deserializer_cont = new ObjectDeserializeStep(value, deserializer_cont);
            }
        } else {
            // Absent metadata reads nothing and passes straight on to the permissions step.
            deserializer_cont = new DeserializerContinuationMetadataInternal(null, flags, deserializer_cont);
        }
        // The caller runs the returned chain; the rest of this record's fields are read by the
        // continuations.
        return deserializer_cont;

    }

        /**
         * Stores the read metadata, then reads the optional permissions entry.
         */
        private class DeserializerContinuationMetadataInternal extends DeserializeStep {
            /**
             * The metadata object read by the step before, or null.
             */
            private final Metadata value;
            /**
             * The three flag bytes from the stream, handed on to every later step.
             */
            private final byte[] flags;
            DeserializerContinuationMetadataInternal(Metadata value, byte[] flags, DeserializeStep deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializeStep execute(Deserializer deserializer, DeserializeStep deserializer_cont) throws IOException {
                // Null means the stream held -128 or metadata was absent; the field is then left
                // as reserved.
                if (value != null) {
                    setMetadataInternalUnprotected(value);
                }
                // Permissions appear in the stream only when bit 0x08 is clear.
                if ((flags[1] & 8) == 0) {
                    final int type = deserializer.readByte();
                    if (type == -128) {
                        deserializer_cont = new DeserializerContinuationPermissionsInternal(null, flags, deserializer_cont);
                    } else {                
                        // ShortMapEntry.ofTyped creates an unplaced entry of the read type for the
                        // object step to fill.
                        ShortMapEntry value = ShortMapEntry.ofTyped(null, 0, type);
                        deserializer_cont = new DeserializerContinuationPermissionsInternal(value, flags, deserializer_cont);
                        deserializer_cont = new ObjectDeserializeStep(value, deserializer_cont);
                    }
                } else {
                    deserializer_cont = new DeserializerContinuationPermissionsInternal(null, flags, deserializer_cont);
                }
                return deserializer_cont;
            }
        }

        /**
         * Stores the read permissions entry, then reads the index list head.
         */
        private class DeserializerContinuationPermissionsInternal extends DeserializeStep {
            private final ShortMapEntry value;
            private final byte[] flags;
            DeserializerContinuationPermissionsInternal(ShortMapEntry value, byte[] flags, DeserializeStep deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializeStep execute(Deserializer deserializer, DeserializeStep deserializer_cont) throws IOException {
                if (value != null) {
                    setPermissionsInternalUnprotected(value);
                }
                // The index list head is always in the stream, as a type byte that may be -128 for
                // null.
                final int type = deserializer.readByte();
                if (type == -128) {
                    deserializer_cont = new DeserializerContinuationIndexListHead(null, flags, deserializer_cont);
                } else {                
                    // An unplaced IndexListNode of the read type, filled by the object step.
                    IndexListNode value = IndexListNode.newIndexListNode(null, 0, type);
                    deserializer_cont = new DeserializerContinuationIndexListHead(value, flags, deserializer_cont);
                    deserializer_cont = new ObjectDeserializeStep(value, deserializer_cont);
                }
                return deserializer_cont;
            }
        }

        /**
         * Stores the index list head, reads LastId and the optional child segment id, then reads
         * the version spaces list head.
         */
        private class DeserializerContinuationIndexListHead extends DeserializeStep {
            private final IndexListNode value;
            private final byte[] flags;
            DeserializerContinuationIndexListHead(IndexListNode value, byte[] flags, DeserializeStep deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializeStep execute(Deserializer deserializer, DeserializeStep deserializer_cont) throws IOException {
                if (value != null) {
                    setIndexListHeadUnprotected(value);
                }
                // LastId follows directly; the database and catalog references are not in the
                // stream.
                long lastId = deserializer.readLong();
                setLastIdUnprotected(lastId);
                // The child segment id appears only when bit 0x20 is clear.
                if ((flags[1] & 0x20) == 0) {
                    String childSegmentId = deserializer.readString();
                    setChildSegmentIdInternalUnprotected(childSegmentId);
                }
                // The version spaces list head is always in the stream, -128 meaning null.
                final int type = deserializer.readByte();
                if (type == -128) {
                    deserializer_cont = new DeserializerContinuationVersionSpacesListHead(null, flags, deserializer_cont);
                } else {                
                    VersionSpacesListNode value = VersionSpacesListNode.newVersionSpacesListNode(null, 0, type);
                    deserializer_cont = new DeserializerContinuationVersionSpacesListHead(value, flags, deserializer_cont);
                    deserializer_cont = new ObjectDeserializeStep(value, deserializer_cont);
                }
                return deserializer_cont;
            }
        }

        /**
         * Stores the version spaces list head and reads the optional segment id list head.
         */
        private class DeserializerContinuationVersionSpacesListHead extends DeserializeStep {
            private final VersionSpacesListNode value;
            private final byte[] flags;
            DeserializerContinuationVersionSpacesListHead(VersionSpacesListNode value, byte[] flags, DeserializeStep deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializeStep execute(Deserializer deserializer, DeserializeStep deserializer_cont) throws IOException {
                if (value != null) {
                    setVersionSpacesListHeadUnprotected(value);
                }
                // Present in the stream only when bit 0x04 is clear.
                if ((flags[1] & 4) == 0) {
                    final int type = deserializer.readByte();
                    if (type == -128) {
                        deserializer_cont = new DeserializerContinuationSegmentIdListHead(null, flags, deserializer_cont);
                    } else {                
                        SegmentId value = SegmentId.newSegmentId(null, 0, type);
                        deserializer_cont = new DeserializerContinuationSegmentIdListHead(value, flags, deserializer_cont);
                        deserializer_cont = new ObjectDeserializeStep(value, deserializer_cont);
                    }
                } else {
                    deserializer_cont = new DeserializerContinuationSegmentIdListHead(null, flags, deserializer_cont);
                }
                return deserializer_cont;
            }
        }

        /**
         * Stores the segment id list head and reads the optional descendant list head.
         */
        private class DeserializerContinuationSegmentIdListHead extends DeserializeStep {
            private final SegmentId value;
            private final byte[] flags;
            DeserializerContinuationSegmentIdListHead(SegmentId value, byte[] flags, DeserializeStep deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializeStep execute(Deserializer deserializer, DeserializeStep deserializer_cont) throws IOException {
                if (value != null) {
                    setSegmentIdListHeadUnprotected(value);
                }
                // Present in the stream only when bit 0x02 is clear.
                if ((flags[1] & 2) == 0) {
                    final int type = deserializer.readByte();
                    if (type == -128) {
                        deserializer_cont = new DeserializerContinuationDescendantSegmentIdListHead(null, flags, deserializer_cont);
                    } else {                
                        SegmentId value = SegmentId.newSegmentId(null, 0, type);
                        deserializer_cont = new DeserializerContinuationDescendantSegmentIdListHead(value, flags, deserializer_cont);
                        deserializer_cont = new ObjectDeserializeStep(value, deserializer_cont);
                    }
                } else {
                    deserializer_cont = new DeserializerContinuationDescendantSegmentIdListHead(null, flags, deserializer_cont);
                }
                return deserializer_cont;
            }
        }

        /**
         * Last step: stores the descendant list head, then finishes the record.
         */
        private class DeserializerContinuationDescendantSegmentIdListHead extends DeserializeStep {
            private final SegmentId value;
            private final byte[] flags;
            DeserializerContinuationDescendantSegmentIdListHead(SegmentId value, byte[] flags, DeserializeStep deserializer_cont) {
                super(deserializer_cont);
                this.value = value;
                this.flags = flags;
            }
            @Override
            protected DeserializeStep execute(Deserializer deserializer, DeserializeStep deserializer_cont) throws IOException {
                // The value is stored only when one was read.
                if (value != null) {
                    setDescendantSegmentIdListHeadUnprotected(value);
                }

                // STEP 4: give the last object the chance to do post-processing after all fields are read;
                deserializePostProcess(deserializer);

                // now keep on reading and postprocessing all objects "contained" in this one
                deserializeOwnerFields(deserializer);

                // STEP 5: finish up the reading process
                deserializer.popOwner();
                // Returns the rest of the caller's chain, untouched by this record.
                return deserializer_cont;
            }
        }

    ///////////////////////////////////////////////////////////////////////////
    //
    //   G a r b a g e   C o l l e c t i o n   S u p p o r t
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Adds all objects referenced by this object that have not been seen yet.
     * @param seen a set of object id's that have already been seen.
     * @param objectsToProcess a collection in which all already unseen referenced objects
     *                         should be put into (so that they can be explored later)
     */
    @Override
    public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {

        // first process all special references that this object has, e.g. pointers to extraneous objects
        addSpecialOwnerObjects(seen);

        // compute all references that this object has
        IndexInConstructionListNode indexInConstructionList_ref = getIndexInConstructionListHeadUnprotected();
        // Each reference is read through its Unprotected getter, so authority checks do not
        // interrupt the walk; a null result is handed to addReference as is.
        addReference(seen, objectsToProcess, indexInConstructionList_ref);
        // The always-present references read as null when they hold zero.
        DomLibrary ownerLibrary_ref = this.getOwnerDomLibraryUnprotected();
        addReference(seen, objectsToProcess, ownerLibrary_ref);
        DomLibrary parentLibrary_ref = this.getParentLibraryRefUnprotected();
        addReference(seen, objectsToProcess, parentLibrary_ref);
        DomLibraryChildContext libraryChildContext_ref = this.getLibraryChildContextUnprotected();
        addReference(seen, objectsToProcess, libraryChildContext_ref);
        // Optional metadata and permissions read as null when their absent bits are set, without
        // touching their bytes.
        Metadata metadata_ref = this.getMetadataInternalUnprotected();
        addReference(seen, objectsToProcess, metadata_ref);
        ShortMapEntry permissions_ref = this.getPermissionsInternalUnprotected();
        addReference(seen, objectsToProcess, permissions_ref);
        Namebase nameBase_ref = this.getNameBaseInternalUnprotected();
        addReference(seen, objectsToProcess, nameBase_ref);
        DomNode firstChild_ref = this.getFirstChildRefUnprotected();
        addReference(seen, objectsToProcess, firstChild_ref);
        DomNode lastChild_ref = this.getLastChildRefUnprotected();
        addReference(seen, objectsToProcess, lastChild_ref);
        IndexListNode indexListHead_ref = getIndexListHeadUnprotected();
        addReference(seen, objectsToProcess, indexListHead_ref);
        // Database and catalog references are followed too, although serialization skips them.
        DatabaseImpl databaseRef_ref = getDatabaseRefUnprotected();
        addReference(seen, objectsToProcess, databaseRef_ref);
        DomCatalog catalogRef_ref = getCatalogRefUnprotected();
        addReference(seen, objectsToProcess, catalogRef_ref);
        VersionSpacesListNode versionSpacesListHead_ref = getVersionSpacesListHeadUnprotected();
        addReference(seen, objectsToProcess, versionSpacesListHead_ref);
        // Both segment id list heads read as null when their absent bits are set.
        SegmentId segmentIdListHead_ref = this.getSegmentIdListHeadUnprotected();
        addReference(seen, objectsToProcess, segmentIdListHead_ref);
        SegmentId descendantSegmentIdListHead_ref = this.getDescendantSegmentIdListHeadUnprotected();
        addReference(seen, objectsToProcess, descendantSegmentIdListHead_ref);


        // also process all non-XOD references by means of a helper method
        addNonXodObjectReferences(seen, objectsToProcess);

    }
}
