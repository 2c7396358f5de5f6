/*
 * Keeps a node with two links inside a page slot: an optional left IndexTreeNode and a right
 * IndexInConstruction, stored as one flags byte followed by packed offsets relative to the node's
 * own page-and-slot id. Bit 0x40 of the flags byte marks the left field as absent; the right field
 * has no flag, readRight always reads it, and a packed 0 there means null. Every accessor first
 * finds the record's start and end in the slot table and follows a forward if the record was
 * moved; writers resize the record in place and locate it again when enlarging relocates it.
 * Serialization and deserialization run as chains of step objects in the order flags, left child,
 * right child, post-processing. The get/set methods check read or write authority; the peek and
 * Unchecked variants skip that check for reference scanning and deserialization.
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
import com.minetra.core.util.EntryNode;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class TwoRefIndexNode extends EntryNode<IndexInConstruction>
{
    TwoRefIndexNode(Page page, int slot)
    {
        super(page, slot);
    }

    /**
     * Wraps an existing page and slot; unlike allocateFor it calls no allocateObject, and every
     * link decoded from a record is turned into an IndexTreeNode through it.
     */
    public static IndexTreeNode ofSlot(Page page, int slot)
    {
        return new IndexTreeNode(page, slot);
    }

    public static IndexTreeNode ofSlotWithType(Page page, int slot, int type)
    {
        return new IndexTreeNode(page, slot);
    }

    /**
     * Creates a two-byte record: one flags byte plus one byte reserved for the right field, with
     * the left marked absent so readRight finds the right field directly at start+1. A later
     * setLeft inserts the left field by enlarging the record.
     */
    public static IndexTreeNode allocateFor(SegmentBackedNode owner)
    {
        Session session = owner.getSession();
        int len = 1;
        int offsetNext = len;
        int offsetIndex = len;
        len += 1;
        // The owner's page id goes to allocateObject with the length; the returned value combines
        // page and slot, which the next two calls split apart.
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte data[] = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The base value is written first and bit 0x40 is ORed in, so the stored flags byte ends
        // up as 0x7f.
        data[start] = 0x3f;
        // flag 0x40: the left reference is absent
        data[start] |= 0x40;

        return new IndexTreeNode(page, slot);
    }

    /**
     * Returns null when flag 0x40 is set; otherwise it decodes the packed offset right after the
     * flags byte. The offset is added to getPageAndSlot(), the node's own id, even when the bytes
     * were read through a forward, matching writeLeft, which subtracts that same id. Example: own
     * id 1000 and an offset decoding to -3 give target id 997.
     */
    private IndexTreeNode readLeft()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        // The slot table holds the record's start at offset and its end two bytes before it; an
        // end not past start means an empty slot and raises MinetraException.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (getClass()).getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // the object was moved; follow the forward reference
        if(data[start] <= -127)
        {
            long refps;
            // Byte.MIN_VALUE means the forward target is stored after the marker as a relative
            // packed offset; the only other byte value passing the check above, -127, takes the
            // target from getForwardedOid().
            if(data[start] == Byte.MIN_VALUE)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        if((data[start] & 0x40) != 0)
        {
            return null;
        } else
        {
            int fieldPos = start;
            fieldPos++;
            assert fieldPos < end;
            long packed = unpackLong(data, fieldPos);
            long diff = getRelDiff(packed);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return IndexTreeNode.ofSlot(idpage, idslot);
        }
    }

    /**
     * Authority-checked read; peekLeft does the same read without the check and is the one
     * addAllReferences uses.
     */
    IndexTreeNode getLeft()
    {
        checkReadAuthority();
        return readLeft();
    }

    private IndexTreeNode peekLeft()
    {
        return readLeft();
    }

    /**
     * Rewrites the left field in place and resizes the record so the right field after it shifts
     * along. oldlen stays 0 when the field was absent and is otherwise its current packed length;
     * fieldOffset stays 0 until a field position is known.
     */
    private void writeLeft(IndexTreeNode value)
    {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (getClass()).getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == Byte.MIN_VALUE)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        int oldlen = 0;
        int fieldOffset = 0;
        if((data[start] & 0x40) != 0)
        {
            // -65 is ~0x40, so the absent flag is cleared up front; the null branch below sets it
            // again, so assigning null to an absent field leaves the byte as it was.
            data[start] &= -65;
        } else
        {
            int fieldPos;

            fieldPos = start;
            fieldPos++;
            fieldOffset = fieldPos;
            assert fieldOffset < end;
            oldlen = packedLongLen(data, fieldOffset);
        }
        if(value == null)
        {
            int fieldPos;

            fieldPos = start;
            data[fieldPos] |= 0x40;
            // Deleting the old bytes moves the right field up to start+1, which is where readRight
            // looks once 0x40 is set.
            if(oldlen != 0)
                shrinkObject(data, slot, fieldOffset, oldlen);
            return;
        }
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0L : diff;
        long packed = getAbsDiff(diff);
        // A previously absent field gets its position directly after the flags byte.
        if(fieldOffset == 0)
        {
            int fieldPos;

            fieldPos = start;
            fieldPos++;
            fieldOffset = fieldPos;
        }
        // Only the length difference is inserted or removed. Example: an absent left (oldlen 0)
        // whose new offset packs into 2 bytes enlarges the record by 2 at start+1 and pushes the
        // right field to start+3.
        int len = packedLongLen(packed);
        if(len < oldlen)
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        else
        if(len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen))
        {
            // the object may have moved while growing; locate it again
            int relative = fieldOffset - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start)
                throw new MinetraException(104, (getClass()).getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127)
            {
                long refps;
                if(data[start] == Byte.MIN_VALUE)
                {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
            // The field's distance from start survives the move, so it is rebuilt from the new
            // start.
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, packed);
    }

    /**
     * Setter that requires write authority; setLeftUnchecked skips the check and is called only
     * from LeftRefState during deserialization.
     */
    void setLeft(IndexTreeNode value)
    {
        checkWriteAuthority();
        writeLeft(value);
    }

    private void setLeftUnchecked(IndexTreeNode value)
    {
        writeLeft(value);
    }

    /**
     * The right field follows the flags byte and, only when 0x40 is clear, the left field, which
     * packedLongLen measures so it can be skipped. Unlike the left, this field is never removed,
     * so a packed value of 0 stands for null instead of a flag.
     */
    private IndexInConstruction readRight()
    {
        checkInterrupt();
        Page slotpage = getPage();

        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (getClass()).getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == Byte.MIN_VALUE)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        fieldPos++;
        if((data[start] & 0x40) == 0)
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
            // Decoding mirrors readLeft: the offset is added to this node's own id, then the
            // result is split into page and slot.
            return IndexInConstruction.fromPageSlot(idpage, idslot);
        }
    }

    IndexInConstruction getRight()
    {
        checkReadAuthority();
        return readRight();
    }

    private IndexInConstruction peekRight()
    {
        return readRight();
    }

    /**
     * Uses the same resize-and-relocate steps as writeLeft, but the field is never deleted: null
     * is stored as packed 0.
     */
    private void writeRight(IndexInConstruction value)
    {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (getClass()).getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == Byte.MIN_VALUE)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        int oldlen = 0;
        int fieldOffset = 0;
        int fieldPos = start;
        fieldPos++;
        // Skip the left field when it is present to land on the right field.
        if((data[start] & 0x40) == 0)
            fieldPos += packedLongLen(data, fieldPos);
        fieldOffset = fieldPos;
        assert fieldOffset < end;
        oldlen = packedLongLen(data, fieldOffset);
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
        // Example: replacing null (packed 0) with a target whose packed form is longer enlarges
        // the record at fieldOffset by the extra bytes; a shorter form trims at fieldOffset, and
        // packLong then fills the remaining bytes.
        if(len < oldlen)
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        else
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
                throw new MinetraException(104, (getClass()).getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127)
            {
                long refps;
                if(data[start] == Byte.MIN_VALUE)
                {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
            // The offset within the record is preserved across the move, as in writeLeft.
            fieldOffset = start + relative;
        }
        packLong(data, fieldOffset, packed);
    }

    /**
     * Setter that requires write authority; setRightUnchecked skips the check and is called only
     * from RightRefState during deserialization.
     */
    void setRight(IndexInConstruction value)
    {
        checkWriteAuthority();
        writeRight(value);
    }

    private void setRightUnchecked(IndexInConstruction value)
    {
        writeRight(value);
    }

    /**
     * Flushes this node's page, then opens the page with the same id in the given session and
     * wraps the same slot there; this method copies no record bytes itself.
     */
    @Override
    public IndexTreeNode cloneObjectTo(Session session)
    {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new IndexTreeNode(clonePage, getSlot());
    }

    /**
     * Writes the flags byte now and schedules the links as write tasks. When a left link exists,
     * its SerializeObjectStep sits on top of RightRefSerState, so the chain handles the left
     * object, then the right one, then post-processing. Only the right field's position is passed
     * on; its value is read later by RightRefSerState.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack)
            throws IOException
    {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if(end <= start)
            throw new MinetraException(104, (getClass()).getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps;
            if(data[start] == Byte.MIN_VALUE)
            {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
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
        int value = data[fieldPos];
        // The flags byte goes out unchanged, including bit 0x40, which tells deserializeFields
        // whether a left entry follows.
        serializer.writeByte((byte)value);
        fieldPos++;
        if((data[start] & 0x40) == 0)
        {
            long packed1 = unpackLong(data, fieldPos);
            // Advance past the left field so fieldPos lands on the right field for
            // RightRefSerState.
            fieldPos += packedLongLen(packed1);
            long diff = getRelDiff(packed1);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            IndexTreeNode child = IndexTreeNode.ofSlot(idpage, idslot);
            stack = new RightRefSerState(slotpage, start, end, fieldPos, stack);
            stack = new SerializeObjectStep(child, stack);
        } else
        {
            // No left field: fieldPos already points at the right field directly after the flags
            // byte.
            stack = new RightRefSerState(slotpage, start, end, fieldPos, stack);
        }
        return stack;
    }

    /**
     * Reverse of serializeFields: reads the flags byte, allocates a new record near the current
     * owner's page, copies the flags into it and binds this node to the new slot with
     * setPageAndSlot. The length is a minimum of one flags byte, one byte for the left field if
     * the flags say it exists, and one for the right; the setters enlarge fields when the real
     * offsets are written. Example: flags with 0x40 clear give len 3, and with 0x40 set len 2.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
            throws IOException
    {
        int numflags = 1;
        byte flags[] = new byte[numflags];
        for(int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();

        Session session = deserializer.getSession();
        int len = 1;
        if((flags[0] & 0x40) == 0)
            len++;
        len++;
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte data[] = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for(int i = 0; i < numflags; i++)
            data[start + i] = flags[i];

        setPageAndSlot(page, slot);
        if((flags[0] & 0x40) == 0)
        {
            // A type byte of Byte.MIN_VALUE means a null left link. Any other value creates a
            // placeholder node with no page and slot 0, which goes to a DeserializeObjectStep
            // pushed above LeftRefState, so that step comes first in the chain.
            int type = deserializer.readByte();
            if(type == Byte.MIN_VALUE)
            {
                stack = new LeftRefState(null, flags, stack);
            } else
            {
                IndexTreeNode value = IndexTreeNode.ofSlotWithType(null, 0, type);
                stack = new LeftRefState(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
        } else
        {
            stack = new LeftRefState(null, flags, stack);
        }
        return stack;
    }

    /**
     * Gathers both links for reference scanning through the peek readers, which skip the
     * read-authority check, then calls addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        IndexTreeNode object = peekLeft();
        addReference(seen, objectsToProcess, object);
        IndexInConstruction object1 = peekRight();
        addReference(seen, objectsToProcess, object1);
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    /**
     * Runs after the left entry has been read. It stores the left link with the unchecked setter,
     * then reads the right type byte and queues the right link the same way, so the left field is
     * written before the right one.
     */
    private class LeftRefState extends DeserializeStep
    {

        @Override
        protected DeserializeStep readNext(Deserializer deserializer, DeserializeStep stack)
                throws IOException
        {
            if(leftRef != null)
                setLeftUnchecked(leftRef);
            int type = deserializer.readByte();
            if(type == Byte.MIN_VALUE)
            {
                stack = new RightRefState(null, flags, stack);
            } else
            {
                IndexInConstruction value = IndexInConstruction.fromPageSlotWithType(null, 0, type);
                stack = new RightRefState(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
            return stack;
        }

        /**
         * leftRef is the same object handed to the DeserializeObjectStep above this step, or null
         * when the left link is null or absent.
         */
        private final IndexTreeNode leftRef;
        private final byte flags[];

        LeftRefState(IndexTreeNode value, byte flags[], DeserializeStep stack)
        {
            super(stack);
            leftRef = value;
            this.flags = flags;
        }
    }

    /**
     * Final deserialization step for this node: stores the right link, runs deserializePostProcess
     * and returns the remaining chain without adding steps.
     */
    private class RightRefState extends DeserializeStep
    {

        @Override
        protected DeserializeStep readNext(Deserializer deserializer, DeserializeStep stack)
                throws IOException
        {
            if(rightRef != null)
                setRightUnchecked(rightRef);
            deserializePostProcess(deserializer);
            return stack;
        }

        private final IndexInConstruction rightRef;
        private final byte flags[];

        RightRefState(IndexInConstruction value, byte flags[], DeserializeStep stack)
        {
            super(stack);
            rightRef = value;
            this.flags = flags;
        }
    }

    /**
     * Second write task: rereads the right field from the saved page at the saved position,
     * advances that position past the field, and turns a nonzero offset into an
     * IndexInConstruction relative to the outer node's id. It then schedules that object followed
     * by PostProcessState. Because the bytes are read only now, the saved page and position must
     * still describe the record when this step runs.
     */
    private class RightRefSerState extends SlotPageStep
    {

        @Override
        protected WriteTask writeNext(DataStreamWriter serializer, WriteTask stack)
                throws IOException
        {
            byte[] data = slotPage.getDataReadOnly();
            long packedRef = unpackLong(data, freeSpace);
            freeSpace += packedLongLen(packedRef);
            IndexInConstruction value;
            // Packed 0 is the null marker, as in readRight; a null value is still passed to
            // SerializeObjectStep.
            if(packedRef == 0L)
            {
                value = null;
            } else
            {
                long diff = getRelDiff(packedRef);
                long id = TwoRefIndexNode.this.getPageAndSlot() + diff;
                Page idpage = TwoRefIndexNode.this.getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                value = IndexInConstruction.fromPageSlot(idpage, idslot);
            }
            stack = new PostProcessState(slotPage, start, end, freeSpace, stack);
            stack = new SerializeObjectStep(value, stack);
            return stack;
        }

        RightRefSerState(Page slotpage, int start, int end, int fieldPos, WriteTask next)
        {
            super(slotpage, start, end, fieldPos, next);
        }
    }

    /**
     * Last write task for this node: runs serializePostProcess after both links have been
     * scheduled and returns the remaining chain unchanged.
     */
    private class PostProcessState extends SlotPageStep
    {

        @Override
        protected WriteTask writeNext(DataStreamWriter serializer, WriteTask stack)
                throws IOException
        {
            byte[] data = slotPage.getDataReadOnly();
            serializePostProcess(serializer);
            return stack;
        }

        PostProcessState(Page slotpage, int start, int end, int fieldPos, WriteTask next)
        {
            super(slotpage, start, end, fieldPos, next);
        }
    }
}
