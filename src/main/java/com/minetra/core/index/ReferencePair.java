/*
 * Stores a leaf node reference and an index reference in a page slot, each packed as a difference
 * from this object's own page-and-slot id. Every accessor first finds the slot's bytes, follows a
 * forward when the first byte marks a moved object, then steps past the one-byte flag header to
 * the field. Writers resize the slot when the packed length changes and find the object again if
 * enlarging moved it. Serialization writes the flag byte and the two referenced objects through
 * chained steps; deserialization rebuilds the slot in the same order.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.util.ListNode;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stored object holding two packed relative references: an optional leaf node
 * reference (absent when flag bit 0x40 is set) and an index reference (0 means null).
 */
abstract class ReferencePair extends ListNode<BaseIndex2>
{
    ReferencePair(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Builds a leaf node view over the given slot without reading its bytes.
     */
    public static IndexLeafNode fromPage(Page page, int slot)
    {
        return new IndexLeafNode(page, slot);
    }

    /**
     * Gives the same result as fromPage; the type argument is not read.
     */
    public static IndexLeafNode fromPageWithType(Page page, int slot, int type)
    {
        return new IndexLeafNode(page, slot);
    }

    /**
     * Allocates two bytes, passing the owner's page id: one flag byte and one byte for the index
     * reference field. The flag gets bit 0x40, so the new object starts with no leaf reference.
     */
    public static IndexLeafNode allocate(DomLibraryChild owner)
    {
        Session session = owner.getSession();
        long ps = allocateObject(session, owner.getPageid(), 2);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flag is written as 63 and bit 0x40 is then added, giving 127.
        data[start] = 63;
        data[start] |= 0x40;
        return new IndexLeafNode(page, slot);
    }

    /**
     * Uses the owner id as a page id and wraps slot 0 of that page as the owning library child.
     */
    DomLibraryChild getOwnerPage()
    {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    private static int getBaseOffset(byte[] data, int start)
    {
        return 0;
    }

    /**
     * Always false here, so each !isInlined test reduces to the 0x40 flag check.
     */
    private static boolean isInlined(byte[] data, int start)
    {
        return false;
    }

    /**
     * Always false, so the block under it in writePrimaryRef does not run.
     */
    private boolean hasExtraData()
    {
        return false;
    }

    /**
     * The header is the single flag byte, so the first field starts at start + 1.
     */
    private static int getHeaderSize(byte[] data, int start)
    {
        return 1;
    }

    /**
     * When bit 0x40 is clear, the packed difference after the flag byte is added to this object's
     * page-and-slot id to give the leaf's slot; with the bit set it returns null.
     */
    private IndexLeafNode readPrimaryRef()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot's end is stored two bytes before its start entry; end not above start raises
        // OBJECT_DEAD.
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // The object was moved: continue at its forwarded location
        if(data[start] <= -127)
        {
            long refps;
            // For -128 the forward target is a packed relative difference right after the marker
            // byte; for -127 it comes from getForwardedOid.
            if(data[start] == -128)
            {
                long diff = getRelDiff(unpackLong(data, start + 1));
                refps = getPageAndSlot() + diff;
            } else
            {
                refps = getForwardedOid();
            }
            // Offsets and bounds are read again from the forward target's own page.
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if(!isInlined(data, start) && (data[start] & 0x40) == 0)
        {
            // The loop body runs once and returns; fieldPos is the byte after the header.
            for(int fieldPos = start; true;)
            {
                fieldPos += getHeaderSize(data, start);
                assert fieldPos < end;
                long packed = unpackLong(data, fieldPos);
                long diff = getRelDiff(packed);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                return IndexLeafNode.fromPage(idpage, idslot);
            }
        } else
        {
            return null;
        }
    }

    /**
     * The read authority check runs first; the unchecked variant skips it for reference traversal.
     */
    IndexLeafNode getPrimaryRef()
    {
        checkReadAuthority();
        return readPrimaryRef();
    }

    private IndexLeafNode getPrimaryRefUnchecked()
    {
        return readPrimaryRef();
    }

    /**
     * Writes or clears the leaf reference. It finds the current field and its length, clears bit
     * 0x40 if the field was absent, and for null sets the bit again and shrinks the old bytes
     * away; otherwise it resizes the field to the new packed length and writes it.
     */
    private void writePrimaryRef(IndexLeafNode value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long diff = getRelDiff(unpackLong(data, start + 1));
                refps = getPageAndSlot() + diff;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Both stay 0 when the leaf field is absent, which tells later steps to insert bytes
        // rather than replace them.
        int oldlen = 0;
        int fieldOffset = 0;
        if(!isInlined(data, start) && (data[start] & 0x40) == 0)
        {
            for(int fieldPos = start; true;)
            {
                fieldPos += getHeaderSize(data, start);
                fieldOffset = fieldPos;
                assert fieldOffset < end;
                oldlen = packedLongLen(data, fieldOffset);
                break;
            }
        } else
        {
            if(hasExtraData())
            {
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if(end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                if(data[start] <= -127)
                {
                    long refps;
                    if(data[start] == -128)
                    {
                        long diff = getRelDiff(unpackLong(data, start + 1));
                        refps = getPageAndSlot() + diff;
                    } else
                    {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
            }
            // Clear the absent flag now; a null value sets it again below.
            data[start] &= ~0x40;
        }
        // Removing the old bytes moves the index field up to start + 1, where readSecondRef looks
        // for it when the flag is set.
        if(value == null)
        {
            int fieldPos = start;
            data[fieldPos] |= 0x40;
            if(oldlen != 0)
                shrinkObject(data, slot, fieldOffset, oldlen);
            return;
        }
        // The target is stored relative to this object; the assert rules out a zero difference,
        // which would point at this object itself.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        long packed = getAbsDiff(diff);
        // An absent field had no offset yet, so it is inserted right after the header, ahead of
        // the index field.
        if(fieldOffset == 0)
        {
            int fieldPos = start;
            fieldPos += getHeaderSize(data, start);
            fieldOffset = fieldPos;
        }
        // Only the difference is resized: an old 1-byte value replaced by a 3-byte one enlarges by
        // 2 at fieldOffset, and the reverse shrinks by 2.
        int len = packedLongLen(packed);
        if(len < oldlen)
        {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else
        if(len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen))
        {
            // Enlarging may have moved the object; locate it again
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127)
            {
                long refps;
                if(data[start] == -128)
                {
                    long diff1 = getRelDiff(unpackLong(data, start + 1));
                    refps = getPageAndSlot() + diff1;
                } else
                {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        // Written last, once exactly len bytes are reserved at fieldOffset.
        packLong(data, fieldOffset, packed);
    }

    /**
     * Checks write authority first; the unchecked variant is used while deserializing.
     */
    void setPrimaryRef(IndexLeafNode value)
    {
        checkWriteAuthority();
        writePrimaryRef(value);
    }

    private void setPrimaryRefUnchecked(IndexLeafNode value)
    {
        writePrimaryRef(value);
    }

    /**
     * The index reference follows the flag byte and, when bit 0x40 is clear, the packed leaf
     * reference. A packed 0 gives null; otherwise the difference is added to this object's id and
     * the index is loaded from that slot.
     */
    private BaseIndex2 readSecondRef()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long diff = getRelDiff(unpackLong(data, start + 1));
                refps = getPageAndSlot() + diff;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fieldPos = start;
        fieldPos += getHeaderSize(data, start);
        if(!isInlined(data, start) && (data[start] & 0x40) == 0)
            fieldPos += packedLongLen(data, fieldPos);
        assert fieldPos < end;
        long packed = unpackLong(data, fieldPos);
        if(packed == 0L)
        {
            return null;
        } else
        {
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return BaseIndex2.loadIndex(idpage, idslot);
        }
    }

    BaseIndex2 getSecondRef()
    {
        checkReadAuthority();
        return readSecondRef();
    }

    private BaseIndex2 getSecondRefUnchecked()
    {
        return readSecondRef();
    }

    /**
     * Same lookup and resizing as writePrimaryRef, but this field always exists, so null is stored
     * as packed 0 instead of removing bytes.
     */
    private void writeSecondRef(BaseIndex2 value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long diff = getRelDiff(unpackLong(data, start + 1));
                refps = getPageAndSlot() + diff;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fieldPos = start;
        fieldPos += getHeaderSize(data, start);
        if(!isInlined(data, start) && (data[start] & 0x40) == 0)
            fieldPos += packedLongLen(data, fieldPos);
        int fieldOffset = fieldPos;
        assert fieldOffset < end;
        // The existing length decides whether the slot shrinks, grows or keeps its size.
        int oldlen = packedLongLen(data, fieldOffset);
        long packed;
        if(value == null)
        {
            packed = 0L;
        } else
        {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0L : diff;
            packed = getAbsDiff(diff);
        }
        int len = packedLongLen(packed);
        // A shrink never moves the object, so only a successful enlarge needs the object found
        // again.
        if(len < oldlen)
        {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else
        if(len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen))
        {
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127)
            {
                long refps;
                if(data[start] == -128)
                {
                    long diff = getRelDiff(unpackLong(data, start + 1));
                    refps = getPageAndSlot() + diff;
                } else
                {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, packed);
    }

    void setSecondRef(BaseIndex2 value)
    {
        checkWriteAuthority();
        writeSecondRef(value);
    }

    private void setSecondRefUnchecked(BaseIndex2 value)
    {
        writeSecondRef(value);
    }

    /**
     * Flushes this object's page first so the target session reads the current bytes, then views
     * the same page id and slot there.
     */
    public IndexLeafNode cloneRef(Session session)
    {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return fromPage(clonePage, getSlot());
    }

    /**
     * Writes the flag byte directly and queues the references as further steps. When a leaf is
     * present, the returned frame is ObjectSerializeStep for the leaf with RefSerializer as its
     * next frame, so the leaf is written before the index.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack)
        throws IOException
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == -128)
            {
                long diff = getRelDiff(unpackLong(data, start + 1));
                refps = getPageAndSlot() + diff;
            } else
            {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fieldPos = start;
        // isInlined is false, so the flag byte is always written and fieldPos moves past it.
        if(!isInlined(data, start))
        {
            byte value = data[fieldPos];
            serializer.writeByte(value);
            fieldPos++;
        }
        if(!isInlined(data, start) && (data[start] & 0x40) == 0)
        {
            long packed1 = unpackLong(data, fieldPos);
            fieldPos += packedLongLen(packed1);
            long diff = getRelDiff(packed1);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            IndexLeafNode value1 = IndexLeafNode.fromPage(idpage, idslot);
            // fieldPos now points past the leaf field, at the index reference RefSerializer reads.
            stack = new RefSerializer(slotpage, start, end, fieldPos, stack);
            stack = new ObjectSerializeStep(value1, stack);
        } else
        {
            stack = new RefSerializer(slotpage, start, end, fieldPos, stack);
        }
        return stack;
    }

    /**
     * Reads the flag byte, allocates a minimally sized slot, and returns steps that read the leaf
     * and index objects and then store their references into that slot.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
        throws IOException
    {
        // One-element arrays let the later steps share the flag byte and byte position with this
        // method.
        byte flags[] = new byte[1];
        int bytepos[] = new int[1];
        byte flagByte = deserializer.readByte();
        bytepos[0] = 0;
        flags[0] = flagByte;
        Session session = deserializer.getSession();
        // One flag byte, one byte for the leaf field when bit 0x40 is clear, and one for the index
        // field: 3 or 2 in total. Storing the real references later enlarges the slot as needed.
        int len = 1;
        if((flags[bytepos[0]] & 0x40) == 0)
            len++;
        len++;
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for(int i = 0; i < 1; i++)
            data[start + i] = flags[i];

        // This object now names the new slot, so the later steps write into it.
        setPageAndSlot(page, slot);
        if((flags[bytepos[0]] & 0x40) == 0)
        {
            // Type byte of the leaf object; -128 queues RefTypeReader with nothing to store.
            int type = deserializer.readByte();
            if(type == -128/* Null type */)
            {
                stack = new RefTypeReader(null, flags, bytepos, stack);
            } else
            {
                IndexLeafNode value = IndexLeafNode.fromPageWithType(null, 0, type);
                // ObjectDeserializeStep is returned with RefTypeReader as its next step, so the
                // leaf object is read before its reference is stored.
                stack = new RefTypeReader(value, flags, bytepos, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        } else
        {
            stack = new RefTypeReader(null, flags, bytepos, stack);
        }
        return stack;
    }

    /**
     * Both references are read through the unchecked getters, so traversal runs no authority
     * checks.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        IndexLeafNode object = getPrimaryRefUnchecked();
        addReference(seen, objectsToProcess, object);
        BaseIndex2 object1 = getSecondRefUnchecked();
        addReference(seen, objectsToProcess, object1);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    @Override
    public StoredObject cloneObjectTo(Session session)
    {
        return cloneRef(session);
    }

    /**
     * Final deserialize step: stores the index reference, if any, then runs
     * deserializePostProcess.
     */
    private class ValueRestorer extends DeserializeStep
    {

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
            throws IOException
        {
            if(ref != null)
                setSecondRefUnchecked(ref);
            deserializePostProcess(deserializer);
            return stack;
        }

        private final BaseIndex2 ref;
        private final byte flags[];
        private final int bytePos[];

        ValueRestorer(BaseIndex2 value, byte flags[], int bytepos[], DeserializeStep stack)
        {
            super(stack);
            ref = value;
            this.flags = flags;
            bytePos = bytepos;
        }
    }

    /**
     * Stores the leaf reference, then reads the index type byte and queues the index object and
     * ValueRestorer the way deserializeFields queued the leaf.
     */
    private class RefTypeReader extends DeserializeStep
    {

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack)
            throws IOException
        {
            // The leaf reference is stored before the index reference, matching the order of the
            // fields in the slot.
            if(ref != null)
                setPrimaryRefUnchecked(ref);
            // -128 again means no index object is read and ValueRestorer stores nothing.
            int type = deserializer.readByte();
            if(type == -128/* Null type */)
            {
                stack = new ValueRestorer(null, flags, bytePos, stack);
            } else
            {
                BaseIndex2 value = BaseIndex2.createIndex(null, 0, type);
                stack = new ValueRestorer(value, flags, bytePos, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
            return stack;
        }

        private final IndexLeafNode ref;
        private final byte flags[];
        private final int bytePos[];

        RefTypeReader(IndexLeafNode value, byte flags[], int bytepos[], DeserializeStep stack)
        {
            super(stack);
            ref = value;
            this.flags = flags;
            bytePos = bytepos;
        }
    }

    /**
     * Final serialize step, run after both references; it calls serializePostProcess.
     */
    private class SerializeTail extends PageSlotBase
    {

        SerializeTail(Page slotPage, int start, int end, int fieldPos, SerialFrame next)
        {
            super(slotPage, start, end, fieldPos, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack)
            throws IOException
        {
            slotPage.getDataReadOnly();
            serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Reads the packed index reference at freeSlots and advances freeSlots past it. A packed 0
     * gives null, otherwise the index is loaded; ObjectSerializeStep for it is returned with
     * SerializeTail as its next frame.
     */
    private class RefSerializer extends PageSlotBase
    {

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack)
            throws IOException
        {
            byte data[] = slotPage.getDataReadOnly();
            long packed = unpackLong(data, freeSlots);
            freeSlots += packedLongLen(packed);
            BaseIndex2 value;
            if(packed == 0L)
            {
                value = null;
            } else
            {
                long diff = getRelDiff(packed);
                long id = getPageAndSlot() + diff;
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                value = BaseIndex2.loadIndex(idpage, idslot);
            }
            stack = new SerializeTail(slotPage, start, end, freeSlots, stack);
            stack = new ObjectSerializeStep(value, stack);
            return stack;
        }

        RefSerializer(Page slotPage, int start, int end, int fieldPos, SerialFrame next)
        {
            super(slotPage, start, end, fieldPos, next);
        }
    }
}
