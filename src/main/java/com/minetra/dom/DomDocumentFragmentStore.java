/*
 * Stores a DOM document fragment node as a compact byte record in a page slot, and reads, writes
 * and streams its two child references. Each record holds a type byte and a flags byte, followed
 * by up to two packed diffs. The diffs locate the first and last child relative to this object's
 * own page-and-slot id. Each field accessor first resolves the record, following a forwarding stub
 * when the leading byte is -128 or -127. Serialization and deserialization run as chains of stack
 * steps, so each child object is written or read between the fields that refer to it, first child
 * before last.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/* ======================================================================= *
 *                           DomDocumentFragment                           *
 * ======================================================================= */
abstract class DomDocumentFragmentStore extends DomNode {
    DomDocumentFragmentStore(Page page, int slot) {
        super(page, slot);
    }
    
    static public DomDocumentFragment newDomDocumentFragment(Page page, int slot) {
        return new DomDocumentFragment(page, slot);
    }
    static public DomDocumentFragment newDomDocumentFragment(Page page, int slot, int type) {
        return new DomDocumentFragment(page, slot);
    }
    /**
     * Allocates a two-byte record near the owner document's page, writes the header byte and a
     * flags byte with both children marked absent, and wraps the new slot. Only the low two bits
     * of Type and the low six bits of NodeType are kept, so for example Type 1 and NodeType 11
     * give (1 << 6) | 11 = 75.
     */
    static public DomDocumentFragment createDomDocumentFragment(DomDocument owner,
                                              int Type,
                                              int NodeType)
    {
        Session session = owner.getSession();
	final int totalSize              = 2;
	// Two bytes suffice because an empty fragment stores no child diffs; the setters grow the
	// record later when a child is set.
	long ps      = allocateObject(session, owner.getPageid(), totalSize);
	Page page    = getPageFromPS(session, ps);
	int slot     = getSlotFromPS(ps);
        byte[] data  = page.getDataReadWrite();
	int offset   = getOffset(data, slot);
	int start    = Page.readUnsignedShort(data, offset);

	// Cleared first because the two fields below are merged in with OR, which can only set bits.
	data[start] = 0;

	// Type
	data[start] |= (Type & 3) << 6;

	// NodeType
	data[start] |= (NodeType & 0x3f) << 0;

	// second flags byte: both child references start out empty
	data[start + 1] = 15;
	// After these three assignments the flags byte is 15 | 0x40 | 0x10 = 95, so both "no first
	// child" and "no last child" are set and no diff bytes follow.
	data[start + 1] |= 0x40;
	data[start + 1] |= 0x10;

	return newDomDocumentFragment(page, slot);
    }

    /**
     * The owner document is taken to be the object in slot 0 of the page that the owner id names.
     */
    DomDocument getOwnerObject() {
	long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }

    // ----- firstChildRef ----------------------
    //
    // Stored as a packed relative diff after the two flag bytes.
    // Flag 0x40 means "none", flag 0x20 means a diff of 1 (nothing stored).

    private DomNode getFirstChildRefPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data   = slotpage.getDataReadOnly();
        int slot      = getSlot();
        int offset    = getOffset(data, slot);
        // Each slot entry holds the record's start; the two bytes before it hold its end, used as
        // limit.
        int l         = Page.readUnsignedShort(data, offset);
        int limit     = Page.readUnsignedShort(data, offset - 2);
        // an empty slot means the data could not be read
        if (limit <= l) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A leading byte of -128 or -127 marks a forwarding stub. With -128 a packed diff from
        // this object's id to the real record follows; with -127 the target comes from
        // getForwardedOid. Either way the page, slot and bounds are read again at the target.
        if (data[l] <= -127) {
            final long refps =  (data[l]==-128)
                                    ? getPageAndSlot() + getRelDiff(unpackLong(data, l+1))
                                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            l = Page.readUnsignedShort(data, offset);
            limit = Page.readUnsignedShort(data, offset - 2);
            assert limit>l;
        }
        // Flag 0x40 is tested before 0x20, so a cleared reference returns null whatever else the
        // flags hold.
        if ((data[l + 1] & 0x40) != 0) return null;
        // With 0x20 set no bytes are stored and the child is the very next id; for example, this
        // object at id 1000 gives a first child at 1001. Otherwise the packed long starts right
        // after the flags, at l + 2.
        final long diff =   ((data[l + 1] & 0x20) != 0)
                    ? 1
                    : getRelDiff(unpackLong(data, l + 2));
        // The id combines page and slot; getPageFromPS and getSlotFromPS split it again, and
        // DomNode.newDomNode picks the node class.
        final long id = getPageAndSlot() + diff;
        final Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }
    /**
     * Goes through the read authority check; the Unprotected variant skips it for internal walks
     * such as addAllReferences.
     */
    DomNode getFirstChildRef() {
        checkReadAuthority();
        return getFirstChildRefPrivate();
    }
    private DomNode getFirstChildRefUnprotected() {
        return getFirstChildRefPrivate();
    }

    /**
     * Rewrites the first-child encoding in place, inserting or removing bytes at l + 2 so that any
     * last-child diff stored after it shifts along intact.
     */
    private void setFirstChildRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data   = slotpage.getDataReadWrite();
        int slot      = getSlot();
        int offset    = getOffset(data, slot);
        int l         = Page.readUnsignedShort(data, offset);
        int limit     = Page.readUnsignedShort(data, offset - 2);
        // an empty slot means the data could not be read
        if (limit <= l) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[l] <= -127) {
            final long refps =  (data[l]==-128)
                                    ? getPageAndSlot() + getRelDiff(unpackLong(data, l+1))
                                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            l = Page.readUnsignedShort(data, offset);
            limit = Page.readUnsignedShort(data, offset - 2);
            assert limit>l;
        }
        // The branches below first clear whichever encoding is present. oldlen stays 0 when no
        // bytes were stored (none or diff-of-1); otherwise fo and oldlen mark the old packed
        // bytes.
        int oldlen = 0;
        int fo = 0;
        if ((data[l + 1] & 0x40) != 0) {
            // Clearing the old flag here lets the code below set exactly one of 0x40, 0x20 or
            // neither.
            data[l + 1] &= ~0x40;
        } else if ((data[l + 1] & 0x20) != 0) {
            data[l + 1] &= ~0x20;
        } else {
            fo = l + 2;
            assert fo<limit;
            oldlen = packedLongLen(data, fo);
        }

        // Clearing sets the none flag and drops the old packed bytes, if there were any.
        if (value == null) {
            data[l + 1] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        } else {
            // Diffs are relative to this object's own id; a zero diff would point the fragment at
            // itself, which the assertion rules out.
            final long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0: diff;
            // A child at the very next id needs no stored bytes, only flag 0x20.
            if (diff == 1) {
                data[l + 1] |= 0x20;
                if (oldlen != 0) {
                    shrinkObject(data, slot, fo, oldlen);
                }
            } else {
                // The stored form comes from getAbsDiff and is read back with getRelDiff.
                final long d = getAbsDiff(diff);
                if (fo == 0) fo = l + 2;
                final int len = packedLongLen(d);
                // Only the difference in length is removed or inserted at fo, and packLong then
                // overwrites the rest. For example, replacing an old 3-byte value with a 1-byte
                // value removes 2 bytes at fo before the write.
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, oldlen-len);
                } else if (len > oldlen) {
                    // The field's offset from the record start is kept because growing may
                    // relocate the record. After a relocation l changes but the layout inside the
                    // record does not, so fo is rebuilt as l + relative.
                    final int relative = fo - l;
                    if (enlarge(data, slot, fo, len-oldlen))
                    {
                        // the object was relocated, so locate its data again
                        slotpage = this.getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        l = Page.readUnsignedShort(data, offset);
                        limit = Page.readUnsignedShort(data, offset - 2);
                        // an empty slot means the data could not be read
                        if (limit <= l) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        }
                        if (data[l] <= -127) {
                            final long refps =  (data[l]==-128)
                                                    ? getPageAndSlot() + getRelDiff(unpackLong(data, l+1))
                                                    : getForwardedOid();
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert slot<Page.readUnsignedShort(data, 27): slot;
                            offset = getOffset(data, slot);
                            l = Page.readUnsignedShort(data, offset);
                            limit = Page.readUnsignedShort(data, offset - 2);
                            assert limit>l;
                        }
                        fo = l + relative;
                    }
                }
                // Written last, once exactly len bytes of room exist at fo.
                packLong(data, fo, d);
            }
        }
    }

    /**
     * Checks write authority; deserialization uses the Unprotected variant on a record it has just
     * allocated.
     */
    void setFirstChildRef(DomNode value) {
        checkWriteAuthority();
        setFirstChildRefPrivate(value);
    }
    private void setFirstChildRefUnprotected(DomNode value) {
        setFirstChildRefPrivate(value);
    }

    // ----- lastChildRef ----------------------
    //
    // Stored as a packed relative diff after the firstChildRef, if that is stored.
    // Flag 0x10 means "none".

    private DomNode getLastChildRefPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data  = slotpage.getDataReadOnly();
        int slot     = getSlot();
        int offset   = getOffset(data, slot);
        int l        = Page.readUnsignedShort(data, offset);
        int limit    = Page.readUnsignedShort(data, offset - 2);
        // an empty slot means the data could not be read
        if (limit <= l) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[l] <= -127) {
            final long refps =  (data[l]==-128)
                                    ? getPageAndSlot() + getRelDiff(unpackLong(data, l+1))
                                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            l = Page.readUnsignedShort(data, offset);
            limit = Page.readUnsignedShort(data, offset - 2);
            assert limit>l;
        }
        // Absent when flag 0x10 is set. There is no diff-of-1 shortcut for the last child, so any
        // present last child has packed bytes.
        if ((data[l + 1] & 0x10) != 0) {
            return null;
        }
        // The last-child diff follows the first-child diff when one is stored, that is when
        // neither 0x40 nor 0x20 is set. For example, with a 2-byte first-child diff the last child
        // starts at l + 4, and with 0x20 set it starts at l + 2.
        int fo = l + 2;
        if ((data[l + 1] & (0x40 | 0x20)) == 0) {
            fo += packedLongLen(data, fo);
        }
        assert fo < limit;
        final long d       = unpackLong(data, fo);
        final long diff    = getRelDiff(d);
        final long id      = getPageAndSlot() + diff;
        final Page idpage  = getPageFromPS(id);
        final int idslot   = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }
    DomNode getLastChildRef() {
        checkReadAuthority();
        return getLastChildRefPrivate();
    }
    private DomNode getLastChildRefUnprotected() {
        return getLastChildRefPrivate();
    }

    /**
     * Same in-place rewrite as setFirstChildRefPrivate, applied to the diff stored after the first
     * child's bytes.
     */
    private void setLastChildRefPrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data   = slotpage.getDataReadWrite();
        int slot      = getSlot();
        int offset    = getOffset(data, slot);
        int l         = Page.readUnsignedShort(data, offset);
        int limit     = Page.readUnsignedShort(data, offset - 2);
        // an empty slot means the data could not be read
        if (limit <= l) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[l] <= -127) {
            final long refps =  (data[l]==-128)
                                    ? getPageAndSlot() + getRelDiff(unpackLong(data, l+1))
                                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            l = Page.readUnsignedShort(data, offset);
            limit = Page.readUnsignedShort(data, offset - 2);
            assert limit>l;
        }
        // oldlen stays 0 when the none flag was set; otherwise fo is found by skipping any
        // first-child bytes, and oldlen is the length of the current encoding.
        int oldlen = 0;
        int fo = 0;
        if ((data[l + 1] & 0x10) != 0) {
            data[l + 1] &= ~0x10;
        } else {
            fo = l + 2;
            if ((data[l + 1] & (0x40 | 0x20)) == 0) {
                fo += packedLongLen(data, fo);
            }
            assert fo<limit;
            oldlen = packedLongLen(data, fo);
        }

        if (value == null) {
            data[l + 1] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
        } else {
            // A last child is always stored as a packed diff, even when it is the next id.
            final long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0: diff;
            final long d = getAbsDiff(diff);
            // Coming from the none state, fo has not been located yet, so it is computed the same
            // way as in the getter.
            if (fo == 0) {
                fo = l + 2;
                if ((data[l + 1] & (0x40 | 0x20)) == 0) {
                    fo += packedLongLen(data, fo);
                }
            }
            // Growing or shrinking at fo works as for the first child, and the relative offset
            // again survives a relocation.
            final int len = packedLongLen(d);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                final int relative = fo - l;
                if (enlarge(data, slot, fo, len-oldlen))
                {
                    // the object was relocated, so locate its data again
                    slotpage = this.getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    l = Page.readUnsignedShort(data, offset);
                    limit = Page.readUnsignedShort(data, offset - 2);
                    // an empty slot means the data could not be read
                    if (limit <= l) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    }
                    if (data[l] <= -127) {
                        final long refps =  (data[l]==-128)
                                                ? getPageAndSlot() + getRelDiff(unpackLong(data, l+1))
                                                : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert slot<Page.readUnsignedShort(data, 27): slot;
                        offset = getOffset(data, slot);
                        l = Page.readUnsignedShort(data, offset);
                        limit = Page.readUnsignedShort(data, offset - 2);
                        assert limit>l;
                    }
                    fo = l + relative;
                }
            }
            packLong(data, fo, d);
        }
    }

    void setLastChildRef(DomNode value) {
        checkWriteAuthority();
        setLastChildRefPrivate(value);
    }
    private void setLastChildRefUnprotected(DomNode value) {
        setLastChildRefPrivate(value);
    }

    /**
     * Creates a second view of the same stored record for another session. The page is flushed,
     * then opened by the same page id through the target session and wrapped at the same slot; no
     * record bytes are copied here.
     */
    @Override
    public DomDocumentFragment cloneObjectTo(Session session) {
	final Page origPage = getPage();
	origPage.flush();
	final Page clonePage = session.getPage(origPage.getPageId());
	return new DomDocumentFragment(clonePage, getSlot());
    }

    /**
     * Writes the header byte and flags, then returns a stack of steps. The steps write each
     * present child object, each followed by the step for the next field, so the stream carries
     * the header, then the first child, then the last child.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotpage = getPage();
        byte[] data   = slotpage.getDataReadOnly();
        int slot      = getSlot();
        int offset    = getOffset(data, slot);
        int l         = Page.readUnsignedShort(data, offset);
        int limit     = Page.readUnsignedShort(data, offset - 2);
        // an empty slot means the data could not be read
        if (limit <= l) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (data[l] <= -127) {
            final long refps =  (data[l]==-128)
                                    ? getPageAndSlot() + getRelDiff(unpackLong(data, l+1))
                                    : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot<Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            l = Page.readUnsignedShort(data, offset);
            limit = Page.readUnsignedShort(data, offset - 2);
            assert limit>l;
        }
        int fo  = l;
        serializer.writeByte(data[fo]); fo++;           // type+nodetype
        // Flag 0x20 is cleared in the stream so the reader treats every present first child as a
        // nested object. After reading, setFirstChildRefUnprotected decides afresh whether the new
        // ids are adjacent.
        serializer.writeByte((byte) (data[fo] & ~0x20)); fo++;           // flags
        // fo ends past the first-child bytes, where the last-child diff begins; with 0x20 set
        // nothing is skipped and fo stays at l + 2.
        if ((data[l + 1] & 0x40) == 0) {
            long diff = 1;
            if ((data[l + 1] & 0x20) == 0) {
                final long d =  unpackLong(data, fo);
                fo += packedLongLen(d);
                diff = getRelDiff(d);
            }
            final long id = getPageAndSlot() + diff;
            final Page idpage = getPageFromPS(id);
            final int idslot = getSlotFromPS(id);
            DomNode firstChild = DomNode.newDomNode(idpage, idslot);
            // Pushed below the child step, so it runs after the first child has been written,
            // since the top of the stack runs first.
            stack = this.new SerializerContinuationFirstChildRef(slotpage, l, limit, fo, stack);
            stack = new ObjectSerializeStep(firstChild, stack);
        } else {
            // With no first child only the continuation is pushed, and fo already points at the
            // last-child diff.
            stack = this.new SerializerContinuationFirstChildRef(slotpage, l, limit, fo, stack);
        }
        return stack;
    }

    /**
     * Runs after the first child has been written and handles the last-child field. It decodes the
     * diff at fs and pushes the last child's object step above the final continuation, so the
     * child is written before post-processing.
     */
    private class SerializerContinuationFirstChildRef extends FieldSerializerContinuation {
        SerializerContinuationFirstChildRef(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }
        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
	    byte[] data = slotpage.getDataReadOnly();
            if ((data[start + 1] & 0x10) == 0) {
                final long d       = unpackLong(data, fs);
                fs += packedLongLen(d);
                final long diff    = getRelDiff(d);
                final long id      = DomDocumentFragmentStore.this.getPageAndSlot() + diff;
                final Page idpage  = DomDocumentFragmentStore.this.getPageFromPS(id);
                final int idslot   = getSlotFromPS(id);
                final DomNode value = DomNode.newDomNode(idpage, idslot);
                stack = new SerializerContinuationLastChildRef(slotpage, start, end, fs, stack);
                stack = new ObjectSerializeStep(value, stack);
            } else {
                stack = new SerializerContinuationLastChildRef(slotpage, start, end, fs, stack);
            }
            return stack;
        }
    }

    /**
     * Runs last in the chain, after both children have been written, and ends the fragment with
     * serializePostProcess.
     */
    private class SerializerContinuationLastChildRef extends FieldSerializerContinuation {
        SerializerContinuationLastChildRef(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }
        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
	    slotpage.getDataReadOnly();
	    DomDocumentFragmentStore.this.serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Reads the two header bytes and allocates a record sized from the flags near the current
     * owner. It returns steps that read each present child and store its reference, in the same
     * order serializeFields wrote them.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        final int numflags = 2;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        final Session session = deserializer.getSession();
        // One byte is reserved per stored diff, and the setters enlarge it as needed. For example,
        // flags 0x00 give 2 + 1 + 1 = 4 bytes and flags 0x50 give 2.
        int len = 0 + 2;
        if ((flags[1] & (0x40 | 0x20)) == 0) {
            len++;
        }
        if ((flags[1] & 0x10) == 0) {
            len++;
        }
	StoredObject owner = deserializer.currentOwner();
	final long ps = allocateObject(session, owner.getPageid(), len);
        final Page page = getPageFromPS(session, ps);
        final int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int l = Page.readUnsignedShort(data, offset);

        int fo  = l;
        for (int i = 0; i < numflags; i++) { data[fo] = flags[i]; fo++; }
        // Binds this object to the new slot before any step runs, because the reference setters
        // locate the record through this object's own page and slot.
        setPageAndSlot(page, slot);

        // Each expected child is preceded by a type byte in the stream; -128 means no object
        // follows, and any other value selects the node class for the placeholder.
        if ((flags[1] & (0x40 | 0x20)) == 0) {
            final int type = deserializer.readByte();
            if (type == -128) {
                stack = this.new DeserializerContinuationFirstChildRef(null, flags, stack);
            } else {
                // The placeholder node is filled by the ObjectDeserializeStep pushed
                // after it, which therefore runs first. Only then does the field continuation
                // store the reference.
                final DomNode value = DomNode.newDomNode(null, 0, type);
                stack = this.new DeserializerContinuationFirstChildRef(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        } else {
            stack = this.new DeserializerContinuationFirstChildRef(null, flags, stack);
        }
        return stack;
    }

    /**
     * Runs after the first child has been read. It stores that reference, then reads the last
     * child's type byte, which the stream places only after the first child's object.
     */
    private class DeserializerContinuationFirstChildRef extends DeserializeStep {
        private final DomNode value;
        private final byte[] flags;
        DeserializerContinuationFirstChildRef(DomNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            // The first child must be set before the last because its setter inserts or removes
            // bytes at l + 2, ahead of the last-child diff, which the later setter then locates
            // from the final flags.
            if (this.value != null) {
		DomDocumentFragmentStore.this.setFirstChildRefUnprotected(this.value);
            }
            if ((flags[1] & 0x10) == 0) {
                final int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationLastChildRef(null, flags, stack);
                } else {
                    final DomNode value = DomNode.newDomNode(null, 0, type);
                    stack = new DeserializerContinuationLastChildRef(value, flags, stack);
                    stack = new ObjectDeserializeStep(value, stack);
                }
            } else {
                stack = new DeserializerContinuationLastChildRef(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Stores the last-child reference once that child has been read, then finishes the fragment
     * with deserializePostProcess.
     */
    private class DeserializerContinuationLastChildRef extends DeserializeStep {
        private final DomNode value;
        private final byte[] flags;
        DeserializerContinuationLastChildRef(DomNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (value != null) {
		DomDocumentFragmentStore.this.setLastChildRefUnprotected(value);
            }
	    DomDocumentFragmentStore.this.deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
    * adds all the references contained in current object.
     * @param xodids ids of the objects already seen
     * @param refs objects whose references still need processing
    */
    @Override
    public void addAllReferences(Set<Long> xodids, Collection<StoredObject> refs) {
            // Both children are read without the authority check and passed to addReference before
            // addNonXodObjectReferences runs.
            final DomNode firstChild = getFirstChildRefUnprotected();
            addReference(xodids, refs, firstChild);
            
            final DomNode lastChild = getLastChildRefUnprotected();
            addReference(xodids, refs, lastChild);

            addNonXodObjectReferences(xodids, refs);
	}

}
