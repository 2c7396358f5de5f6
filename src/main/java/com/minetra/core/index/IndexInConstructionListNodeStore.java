package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.core.util.ListNode;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * <p/>
 * Index in construction list node base class (store query).
 */
abstract class IndexInConstructionListNodeStore extends ListNode<MinetraIndexInConstruction>
{
    /**
     * Creates a stub for the object stored at the given page and slot.
     *
     * @param page the page
     * @param slt  the slot number
     */
    IndexInConstructionListNodeStore(Page page, int slt)
    {
        super(page, slt);
    }

    /**
     * Creates a stub for the object stored at the given page and slot.
     *
     * @param page the page to create the object on
     * @param slt  the slot number on the page
     * @return the new IndexInConstructionListNode
     */
    public static IndexInConstructionListNode newIndexInConstructionListNode(Page page, int slt)
    {
        return new IndexInConstructionListNode(page, slt);
    }

    public static IndexInConstructionListNode newIndexInConstructionListNode(Page page, int slt, int objectType)
    {
        return new IndexInConstructionListNode(page, slt);
    }

    /**
     * Store IndexInConstructionListNode factory method.
     *
     * @param owner the owner of the new object
     * @return new stub
     */
    public static IndexInConstructionListNode createIndexInConstructionListNode(DomLibraryChild owner)
    {
        Session session = owner.getSession();
        // Record layout used by every accessor below: one flag byte; then, only while flag bit
        // 0x40 is clear, the next node as a packed relative oid; then the index as a packed
        // relative oid, where 0 means null.
        final int offsetNext = 1, offsetIndex = offsetNext;
        // Two bytes: the flag byte and one byte for the index field. Next takes no bytes because
        // it starts out flagged null.
        int len = offsetIndex + 1;
        long pageSlot = StoredObject.allocateObject(session, owner.getPageid(), len);
        Page page = StoredObject.getPageFromPS(session, pageSlot);
        int slt = StoredObject.getSlotFromPS(pageSlot);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slt);
        int start = Page.readUnsignedShort(data, offset);
        
        // Flag null for next.
        data[start] = (byte)63;
        // Sets bit 0x40 on top of the assigned value, so every reader sees next as null.
        data[start] |= 0x40L;
        
        return new IndexInConstructionListNode(page, slt);
    }

    DomLibraryChild getOwnerObject()
    {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }


    // next -----------------------------------------------------------------------------------------------------------

    /**
     * ListNode 'getter'. This returns the field 'next' of this IndexInConstructionListNode instance.
     * The objects fields are assumed to be stored in the data array of the slot page from which this object is
     * loaded/created.
     *
     * @return the ListNode stored in this field, or null if it is not set.
     */
    private IndexInConstructionListNode getNextPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slt = getSlot(); // Need a local var. for later.
        int offset = getOffset(data, slt);
        // The slot entry at offset holds the record start, and the two bytes before it hold the
        // end.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A record must span at least its flag byte. An empty or inverted range is an error.
        if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            // The persistent object id is forwarded. Dereference it.
            long refPageSlot = (data[start] == -128)?
                (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))):  // offset in next slt.
                    getForwardedOid();

            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadOnly();
            slt = getSlotFromPS(refPageSlot);  // might have changed because of forwarding.
            assert slt < Page.readUnsignedShort(data, 27): slt;
            offset = getOffset(data, slt);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fieldPos = start;

        // Check for null.
        if ((data[start] & 0x40) != 0) return null;

        // Skip flags.
        fieldPos++;

        assert fieldPos<end;

        // Read packed long.
        long packed = unpackLong(data, fieldPos);

        // Make absolute oid from relative oid.
        long diff = getRelDiff(packed);
        // The relative oid is added to this object's own page and slot, even when the bytes were
        // read from a forwarded location. setNextPrivate computes the difference the same way, so
        // the two must stay in step.
        long id = getPageAndSlot() + diff;

        // Reinstantiate stub.
        Page idpage = getPageFromPS(id);
        int idslot = StoredObject.getSlotFromPS(id);
       // A fresh stub is returned on each call; nothing is cached in this object.
       return IndexInConstructionListNode.newIndexInConstructionListNode(idpage, idslot);
    }

    /**
     * ListNode 'getter'. This returns the field 'next' of this IndexInConstructionListNode instance.
     * The objects fields are assumed to be stored in the data array of the slot page from which this object is
     * instantiated, if instantiated.
     *
     * @return the ListNode stored in this field, or null if it is not set.
     */
    IndexInConstructionListNode getNext()
    {
        // The authority check comes first. getNextUnprotected skips it for internal walks.
        checkReadAuthority();
        return getNextPrivate();
    }

    /**
     * 'Getter' without read authority check.
     *
     * @return the ListNode stored in this
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private IndexInConstructionListNode getNextUnprotected()
    {
        return getNextPrivate();
    }

    /**
     * ListNode 'setter'. This sets the field 'next' of this IndexInConstructionListNode instance, to the
     * specified value.
     * The objects fields must be stored into the data array of the slot page from which this object is
     * instantiated.
     *
     * @param ixci the new value for this field.
     */
    private void setNextPrivate(IndexInConstructionListNode ixci)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slt = getSlot(); // Need a local var. for later.
        int offset = getOffset(data, slt);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            // The persistent object id is forwarded. Dereference it.
            long refPageSlot = (data[start] == -128)?
                (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))):  // offset in next slt.
                    getForwardedOid();

            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadWrite();
            slt = getSlotFromPS(refPageSlot);  // might have changed because of forwarding.
            assert slt < Page.readUnsignedShort(data, 27):slt;
            offset = getOffset(data, slt);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // oldLen 0 and fieldOffset 0 mean no next bytes are present. Both are filled in only when
        // the old value was non-null.
        int oldLen = 0;
        int fieldOffset = 0;
        int fieldPos = start;

        // Check for null.
        if ((data[start] & 0x40) != 0)
        {
            // I was null.
            data[fieldPos] &= ~0x40;
        }
        else
        {
            // Compute old packedlong length.
            fieldOffset = start + 1;
            assert fieldOffset < end;
            oldLen = packedLongLen(data, fieldOffset);
        }
        // Storing null sets the flag and removes the old packed bytes, so the index field moves
        // up. If next was already null, the flag was cleared above and is set again here with no
        // resize.
        if (ixci == null)
        {
            data[fieldPos] |= 0x40;
            if (oldLen != 0) shrinkObject(data, slt, fieldOffset, oldLen);
            return;
        }
        // Make difference between us and ixci.
        long diff = ixci.getPageAndSlot() - getPageAndSlot();
        // A node never refers to itself.
        assert diff != 0 : diff;
        // The packed length depends on the difference value, which is why the record may have to
        // shrink or grow below.
        long packed = getAbsDiff(diff);

        // Write in data[].
        if (fieldOffset == 0) fieldOffset = start + 1;
        int len = packedLongLen(packed);
        // Resizing by the length change keeps the index field directly after the new bytes. Equal
        // lengths are overwritten in place.
        if (len < oldLen)
        {
            // Shrink.
            shrinkObject(data, slt, fieldOffset, oldLen - len);
        }
        else if (len > oldLen)
        {
            // Enlarge.
            if (enlarge(data, slt, fieldOffset, len - oldLen))
            {
                // On page split, recalculate all position pointers in data[].
                int relative = fieldOffset - start;
                // The record may now be on another page, so data, slot and start are all read
                // again, and the field offset is rebuilt from its distance to the record start.
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slt = getSlot();
                offset = getOffset(data, slt);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    // The persistent object id is forwarded. Dereference it.
                    long refPageSlot = (data[start] == -128)?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))):  // offset in next slt.
                        getForwardedOid();

                    slotpage = getPageFromPS(refPageSlot);
                    data = slotpage.getDataReadWrite();
                    slt = getSlotFromPS(refPageSlot);  // might have changed because of forwarding.
                    assert slt < Page.readUnsignedShort(data, 27):slt;
                    offset = getOffset(data, slt);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // Example: fieldOffset 105 with start 104 gives relative 1. If start becomes 12 on
                // the new page, the field is written at 13.
                fieldOffset = start + relative;
            }
        }

        // Store new value.
        packLong(data, fieldOffset, packed);
    }

    /**
     * ListNode 'setter'. This sets the field 'next' of this IndexInConstructionListNode instance, to the
     * specified value.
     * The objects fields must be stored into the data array of the slot page from which this object is
     * instantiated.
     *
     * @param ixci the new value for this field.
     */
    void setNext(IndexInConstructionListNode ixci)
    {
        checkWriteAuthority();
        setNextPrivate(ixci);
    }

    /**
     * 'Setter' without write authority check.
     *
     * @param ixci the new ListNode.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private void setNextUnprotected(IndexInConstructionListNode ixci)
    {
        setNextPrivate(ixci);
    }

    // index ----------------------------------------------------------------------------------------------------------

    /**
     * MinetraIndexInConstruction 'getter'. This returns the field 'index' of this IndexInConstructionListNode instance.
     * The objects fields are assumed to be stored in the data array of the slot page from which this object is
     * instantiated, if instantiated.
     *
     * @return the MinetraIndexInConstruction stored in this field, or null if it is not set.
     */
    private MinetraIndexInConstruction getIndexPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slt = getSlot(); // Need a local var. for later.
        int offset = getOffset(data, slt);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            // The persistent object id is forwarded. Dereference it.
            long refPageSlot = (data[start] == -128)?
                (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))):  // offset in next slt.
                    getForwardedOid();

            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadOnly();
            slt = getSlotFromPS(refPageSlot);  // might have changed because of forwarding.
            assert slt < Page.readUnsignedShort(data, 27):slt;
            offset = getOffset(data, slt);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fieldPos = start;

        // Skip flags.
        fieldPos++;

        // Skip next if not null.
        if ((data[start] & 0x40) == 0) fieldPos += packedLongLen(data, fieldPos);

        assert fieldPos<end;

        // Read packed long.
        long packed = unpackLong(data, fieldPos);

        // Packed 0 is the null marker for this field. Next uses the flag bit instead.
        if (packed == 0) return null;

        // Make absolute oid from relative oid.
        long diff = getRelDiff(packed);
        // Offset from this object's own page and slot, as for next.
        long id = getPageAndSlot() + diff;

        // Reinstantiate stub.
        Page idpage = getPageFromPS(id);
        int idslot = StoredObject.getSlotFromPS(id);
        return MinetraIndexInConstruction.createInConstruction(idpage, idslot);
    }

    /**
     * MinetraIndexInConstruction 'getter'. This returns the field 'index' of this IndexInConstructionListNode instance.
     * The objects fields are assumed to be stored in the data array of the slot page from which this object is
     * instantiated, if instantiated.
     *
     * @return the MinetraIndexInConstruction stored in this field, or null if it is not set.
     */
    MinetraIndexInConstruction getIndex()
    {
        checkReadAuthority();
        return getIndexPrivate();
    }

    /**
     * 'Getter' without read authority check.
     *
     * @return the MinetraIndexInConstruction stored in this
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private MinetraIndexInConstruction getIndexUnprotected() {
        return getIndexPrivate();
    }

    /**
     * MinetraIndexInConstruction 'setter'. This sets the field 'index' of this IndexInConstructionListNode instance, to the
     * specified value.
     * The objects fields must be stored into the data array of the slot page from which this object is
     * instantiated.
     *
     * @param reference the new value for this field.
     */
    private void setIndexPrivate(MinetraIndexInConstruction reference)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slt = getSlot(); // Need a local var. for later.
        int offset = getOffset(data, slt);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            // The persistent object id is forwarded. Dereference it.
            long refPageSlot = (data[start] == -128)?
                (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))):  // offset in next slt.
                    getForwardedOid();

            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadWrite();
            slt = getSlotFromPS(refPageSlot);  // might have changed because of forwarding.
            assert slt < Page.readUnsignedShort(data, 27):slt;
            offset = getOffset(data, slt);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        int fieldPos = start;

        // Skip flags.
        fieldPos++;

        // Skip next if not null.
        if ((data[start] & 0x40) == 0)
        {
            fieldPos += packedLongLen(data, fieldPos);
        }
        // The index field starts right after the flag byte, or after next's packed bytes when next
        // is present.
        fieldOffset = fieldPos;
        assert fieldOffset<end;
        // Compute old packedlong length.
        oldLen = packedLongLen(data, fieldOffset);

        long packed;

        // Null is stored as packed 0, which getIndexPrivate reads back as null. A real reference
        // must therefore never pack to 0.
        if (reference == null) packed = 0;
        else
        {
            long diff = reference.getPageAndSlot() - getPageAndSlot();
            // A node never refers to itself.
            assert diff != 0 : diff;
            packed = getAbsDiff(diff);
        }

        // Write in data[].
        int len = packedLongLen(packed);
        // Same resize rule as in setNextPrivate: the byte count changes by the length difference
        // before the value is written.
        if (len < oldLen)
        {
            // Shrink.
            shrinkObject(data, slt, fieldOffset, oldLen - len);
        }
        else if (len > oldLen)
        {
            // Enlarge.
            if (enlarge(data, slt, fieldOffset, len - oldLen))
            {
                // On page split, recalculate all position pointers in data[].
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slt = getSlot();
                offset = getOffset(data, slt);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                if (data[start] <= -127)
                {
                    // The persistent object id is forwarded. Dereference it.
                    long refPageSlot = (data[start] == -128)?
                        (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))):  // offset in next slt.
                        getForwardedOid();

                    slotpage = getPageFromPS(refPageSlot);
                    data = slotpage.getDataReadWrite();
                    slt = getSlotFromPS(refPageSlot);  // might have changed because of forwarding.
                    assert slt < Page.readUnsignedShort(data, 27):slt;
                    offset = getOffset(data, slt);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // Same relative rebuild as in setNextPrivate.
                fieldOffset = start + relative;
            }
        }

        // Store new value.
        packLong(data, fieldOffset, packed);
    }

    /**
     * MinetraIndexInConstruction 'setter'. This sets the field 'index' of this IndexInConstructionListNode instance, to the
     * specified value.
     * The objects fields must be stored into the data array of the slot page from which this object is
     * instantiated.
     *
     * @param reference the new value for this field.
     */
    void setIndex(MinetraIndexInConstruction reference)
    {
        checkWriteAuthority();
        setIndexPrivate(reference);
    }

    /**
     * 'Setter' without write authority check.
     *
     * @param r the new MinetraIndexInConstruction.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private void setIndexUnprotected(MinetraIndexInConstruction r)
    {
        setIndexPrivate(r);
    }

    // cloning --------------------------------------------------------------------------------------------------------

    @Override
    public IndexInConstructionListNode cloneObjectTo(Session otherSession)
    {
        // Get the page to clone and make sure it is flushed
        Page origPage = getPage();
        // Flushed before the other session opens the same page number.
        origPage.flush();

        // Get the other session's page and return a new object on it.
        Page clonePage = otherSession.getPage(origPage.getPageId());
        // No bytes are copied here. The result is a stub at the same page number and slot in the
        // other session.
        return new IndexInConstructionListNode(clonePage, getSlot());
    }

  // serialization --------------------------------------------------------------------------------------------------

    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slt = getSlot(); // Need a local var. for later.
        int offset = getOffset(data, slt);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        if (data[start] <= -127)
        {
            // The persistent object id is forwarded. Dereference it.
            long refPageSlot = (data[start] == -128)?
                (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))):  // offset in next slt.
                    getForwardedOid();

            slotpage = getPageFromPS(refPageSlot);
            data = slotpage.getDataReadOnly();
            slt = getSlotFromPS(refPageSlot);  // might have changed because of forwarding.
            assert slt < Page.readUnsignedShort(data, 27):slt;
            offset = getOffset(data, slt);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fieldPos = start;

        int flag = data[fieldPos];
        // The flag byte is written first and unchanged. deserializeFields reads it back to decide
        // whether a next node follows.
        serializer.writeByte((byte)flag);
        fieldPos++;

        // With next present, the next node is pushed after the continuation that writes the index.
        // With next null, no bytes for next are emitted.
        if ((data[start] & 0x40) == 0)
        {
            // Read packed long.
            long packed = unpackLong(data, fieldPos);
            // fieldPos moves past next so the continuation starts at the index field.
            fieldPos += packedLongLen(packed);

            // Make absolute oid from relative oid.
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;

            // Reinstantiate stub.
            Page idpage = getPageFromPS(id);
            int idslot = StoredObject.getSlotFromPS(id);
            IndexInConstructionListNode nextNode = IndexInConstructionListNode.newIndexInConstructionListNode(idpage, idslot);
            stack = new SerializerContinuationNext(slotpage, start, end, fieldPos, stack);
            stack = new ObjectSerializeStep(nextNode, stack);
        }
        else
        {
            stack = new SerializerContinuationNext(slotpage, start, end, fieldPos, stack);
        }
        return stack;
    }

    private class SerializerContinuationNext extends FieldSerializerContinuation
    {
        SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerialFrame next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
        {
            byte[] data = slotpage.getDataReadOnly();

            // Read packed long.
            long packed = StoredObject.unpackLong(data, fs);
            fs += StoredObject.packedLongLen(packed);

            // Make absolute oid from relative oid.
            MinetraIndexInConstruction value;
            // A packed 0 means there is no index, so a null value is handed on to
            // ObjectSerializerContinuation.
            if (packed == 0) value = null;
            else
            {
                long diff = IndexInConstructionListNodeStore.getRelDiff(packed);
                long id = IndexInConstructionListNodeStore.this.getPageAndSlot() + diff;

                // Reinstantiate stub.
                Page idpage = IndexInConstructionListNodeStore.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                value = MinetraIndexInConstruction.createInConstruction(idpage, idslot);
            }
            // Pushed before the index object's continuation, as serializeFields does for next.
            stack = new SerializerContinuationIndex(slotpage, start, end, fs, stack);
            stack = new ObjectSerializeStep(value, stack);
            return stack;
        }
    }

    private class SerializerContinuationIndex extends FieldSerializerContinuation
    {
        SerializerContinuationIndex(Page slotpage, int start, int end, int fs, SerialFrame next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
        {
            slotpage.getDataReadOnly();
            IndexInConstructionListNodeStore.this.serializePostProcess(serializer);
            return stack;
        }
    }

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
        final int numFlags = 1;
        final byte flags[] = new byte[numFlags];

        for (int i = 0; i < numFlags; i++)
        {
            flags[i] = deserializer.readByte();
        }

        final Session session = deserializer.getSession();
        // Minimum size: the flag byte, one byte for next only if the flag says next is present,
        // and one byte for index. With 0x40 clear len is 3; with it set len is 2. The setters
        // enlarge the record as needed.
        int len = 1;
        if ((flags[0] & 0x40) == 0)
        {
            len++;
        }
        len++;

        StoredObject owner = deserializer.currentOwner();
        long pageSlot = StoredObject.allocateObject(session, owner.getPageid(), len);
        Page page = StoredObject.getPageFromPS(session, pageSlot);
        int slt = StoredObject.getSlotFromPS(pageSlot);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slt);
        int start = Page.readUnsignedShort(data, offset);

        // The flags are copied verbatim, so the stored record keeps the serialized null bit for
        // next.
        for (int i = 0; i < numFlags; i++)
        {
            data[start + i] = flags[i];
        }
        // Must come before the continuations run, because setNextUnprotected and
        // setIndexUnprotected find the record through this object's page and slot.
        setPageAndSlot(page, slt);

        if ((flags[0] & 0x40) == 0)
        {
            // Read only when the flag says next is present, matching serializeFields, which writes
            // nothing for a null next.
            final int type = deserializer.readByte();
            // -128 in place of a type byte means no object follows, and the field is left unset.
            if (type == -128)
            {
                stack = new DeserializerContinuationNext(null, flags, stack);
            }
            else
            {
                // Created with no page. Its page and slot must be set before
                // DeserializerContinuationNext stores the reference, since the setter uses them.
                final IndexInConstructionListNode value = IndexInConstructionListNode.newIndexInConstructionListNode(null, 0, type);
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        }
        else
        {
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }

    private class DeserializerContinuationNext extends DeserializeStep
    {
        private final IndexInConstructionListNode value;
        private final byte[] flags;

        DeserializerContinuationNext(IndexInConstructionListNode value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // A null value leaves next as the flag byte left it.
            if (value != null)
            {
                setNextUnprotected(value);
            }
            // The index type byte is read only after the next node's object, in the order
            // serializeFields writes them.
            final int type = deserializer.readByte();
            if (type == -128)
            {
                stack = new DeserializerContinuationIndex(null, flags, stack);
            }
            else
            {
                final MinetraIndexInConstruction value = MinetraIndexInConstruction.createTypedInConstruction(null, 0, type);
                stack = new DeserializerContinuationIndex(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }
    }

    private class DeserializerContinuationIndex extends DeserializeStep
    {
        private final MinetraIndexInConstruction value;
        private final byte[] flags;

        DeserializerContinuationIndex(MinetraIndexInConstruction value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            // A null value leaves the index byte as allocated.
            if (value != null) setIndexUnprotected(value);
            // Post-processing runs only after both references are set.
            IndexInConstructionListNodeStore.this.deserializePostProcess(deserializer);
            return stack;
        }

    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess){
      // Uses the unchecked getters, so collecting references does not depend on read authority.
      // Null references are passed to addReference as they are.
      IndexInConstructionListNode object = getNextUnprotected();
      addReference(seen, objectsToProcess, object);
      MinetraIndexInConstruction object1 = getIndexUnprotected();
      addReference(seen, objectsToProcess, object1);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
