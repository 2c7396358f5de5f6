/*
 * Stores one slot record on a database page: a flag byte, an optional packed reference to a
 * LabelNode and a packed pointer to a Label. Both stored values are differences from this object's
 * own page-and-slot position. Every accessor first finds the record's start and end through the
 * page's slot table. When the flag byte marks the record as forwarded, the accessor follows it to
 * the target slot before touching any bytes. Writers grow or shrink the record to fit the new
 * packed length and reload the slot position when enlarging moves it, while serialization walks
 * the same layout through a chain of stack frames.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.core.util.TypedPersistentObject;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout as read and written below: byte 0 is the flag byte, where bit 0x40 set means the
 * reference is null and a value of -128 or -127 means the record is forwarded; a present reference
 * follows as a packed long, then the object pointer as a packed long, with 0 meaning no object.
 */
abstract class ReferenceSlotBase extends TypedPersistentObject<Label> {

    ReferenceSlotBase(Page page, int slotID) {
        super(page, slotID);
    }

    /**
     * Wraps an existing slot without reading or validating its bytes.
     */
    public static LabelNode createAt(Page page, int slotID) {
        return new LabelNode(page, slotID);
    }

    public static LabelNode createTyped(Page page, int slotID, int type) {
        return new LabelNode(page, slotID);
    }

    /**
     * Allocates a new two-byte record, passing the node's page id to allocateObject, and marks the
     * reference as null, leaving the second byte for the object pointer.
     */
    public static LabelNode allocate(DomBasicLibraryChild node) {
        Session session = node.getSession();

        // The chain of offsets collapses to 1 because a null reference takes no bytes: the object
        // pointer starts right after the flag byte, so len is 1 + 1 = 2.
        final int offsetOffset = 1;
        final int offsetNext = offsetOffset;
        final int offsetVersionLabel = offsetNext;
        final int len = offsetVersionLabel + 1;

        final long ps = allocateObject(session, node.getPageid(), len);

        final Page page = getPageFromPS(session, ps);
        final int slotID = getSlotFromPS(ps);
        final byte[] pb = page.getDataReadWrite();
        final int slot = getOffset(pb, slotID);
        final int start = Page.readUnsignedShort(pb, slot);

        // 0x3F | 0x40 gives 0x7F, which as a signed byte is 127, above -127, so readers never take
        // the record for a forwarded one.
        pb[start] = 0x3F;        // flag byte
        pb[start] |= 0x40;       // mark reference as null

        return new LabelNode(page, slotID);
    }

    // ================== reference ==================

    private LabelNode readRef() {
        // Reads the reference field: resolves the slot bounds, follows a forwarded record to its
        // target, then decodes the packed difference into a LabelNode, or returns null when bit
        // 0x40 is set.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] page = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(page, slot);
        // The slot table entry holds the record's start at offset and its end two bytes before it,
        // so end must exceed start for a non-empty record, else error 104 names the class, page
        // and slot.
        int start = Page.readUnsignedShort(page, offset);
        int end = Page.readUnsignedShort(page, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // Signed bytes -128 and -127 are the only values at or below -127; -128 stores the forward
        // target as a packed relative difference right after the flag byte, while -127 takes it
        // from getForwardedOid().
        if (page[start] <= -127) {
            long psref = (page[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(page, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(psref);
            page = slotpage.getDataReadOnly();

            int slotref = getSlotFromPS(psref);
            assert slotref < Page.readUnsignedShort(page, 27) : slotref;

            int slotref2 = getOffset(page, slotref);

            start = Page.readUnsignedShort(page, slotref2);
            end = Page.readUnsignedShort(page, slotref2 - 2);
            assert (end > start);
        }
        // The null bit is tested on the target record's flag byte, not on the forwarding byte.
        if ((page[start] & 0x40) != 0) {
            return null;
        }

        final int delta = 1;
        int pos = start + delta;
        assert pos < end;
        long ref = unpackLong(page, pos);
        long relDiff = getRelDiff(ref);
        // The difference is added to this object's own page-and-slot value even when the bytes
        // came from a forwarded target, matching how writeRef computes it from getPageAndSlot().
        long nodePS = getPageAndSlot() + relDiff;
        final Page nodepage = getPageFromPS(nodePS);
        final int nodeslot = getSlotFromPS(nodePS);
        return LabelNode.createAt(nodepage, nodeslot);
    }

    /**
     * Checks read authority before decoding; reference traversal uses readRefUnchecked instead.
     */
    LabelNode readRefChecked() {
        checkReadAuthority();
        return readRef();
    }

    private LabelNode readRefUnchecked() {
        return readRef();
    }

    /**
     * Rewrites the reference field in place, growing or shrinking the record so the object pointer
     * after it keeps its value.
     */
    private void writeRef(LabelNode ref) {
        Page slotpage = getPage();
        byte[] page = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(page, slot);
        int start = Page.readUnsignedShort(page, offset);
        int end = Page.readUnsignedShort(page, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (page[start] <= -127) { // on forwarded object
            // object is forwarded, read it from the target slot
            long psref = (page[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(page, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(psref);
            page = slotpage.getDataReadWrite();
            // slot now names the target slot, so the shrink and enlarge calls below resize the
            // forwarded record rather than the forwarding record.
            slot = getSlotFromPS(psref);
            assert slot < Page.readUnsignedShort(page, 27) : slot;
            int slotref2 = getOffset(page, slot);
            start = Page.readUnsignedShort(page, slotref2);
            end = Page.readUnsignedShort(page, slotref2 - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int start2 = 0;
        // When the old reference was null the bit is cleared up front and oldlen stays 0; if the
        // new reference is also null the bit is set again below, leaving the record as it was.
        if ((page[start] & 0x40) != 0) {
            page[start] &= (byte) ~0x40;
        } else {
            final int delta = 1;
            start2 = start + delta;
            assert start2 < end;
            // For an existing reference, oldlen is the byte length of its packed value, which is
            // removed or resized below.
            oldlen = packedLongLen(page, start2);
        }

        // Clearing to null drops the old packed bytes at start2, so the object pointer moves up to
        // right after the flag byte.
        if (ref == null) {
            page[start] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(page, slot, start2, oldlen);
            }
            return;
        }

        // The target must differ from this object; the difference is asserted non-zero before
        // getAbsDiff encodes it.
        long diff = ref.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;

        long relDiff = getAbsDiff(diff);

        // start2 is still 0 only when the old reference was null; the new value then goes right
        // after the flag byte, ahead of the object pointer.
        if (start2 == 0) {
            final int nobj = 1;
            start2 = start + nobj;
        }

        // Example: replacing a 1-byte packed value with a 3-byte one calls enlarge with 2;
        // replacing it with another 1-byte value leaves the size alone and packLong overwrites in
        // place.
        int len = packedLongLen(relDiff);
        if (len < oldlen) {
            shrinkObject(page, slot, start2, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(page, slot, start2, len - oldlen)) {
                // the slot was physically changed, so reload it
                int changed = start2 - start;
                // The reload repeats the bounds check and forwarding lookup because enlarge may
                // have moved or forwarded the record; changed, taken just above, keeps the field's
                // distance from the record start, so start2 is rebuilt from the new start.
                slotpage = getPage();
                page = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(page, slot);
                start = Page.readUnsignedShort(page, offset);
                end = Page.readUnsignedShort(page, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (page[start] <= -127) { // on forwarded object
                    // object is forwarded, read it from the target slot
                    long psref = (page[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(page, start + 1)) : getForwardedOid());
                    slotpage = getPageFromPS(psref);
                    page = slotpage.getDataReadWrite();
                    int slotref = getSlotFromPS(psref);
                    assert slotref < Page.readUnsignedShort(page, 27) : slotref;
                    int slotref2 = getOffset(page, slotref);
                    start = Page.readUnsignedShort(page, slotref2);
                    end = Page.readUnsignedShort(page, slotref2 - 2);
                    assert (end > start);
                }
                start2 = start + changed;
            }
        }

        // packLong fills exactly the len bytes prepared above.
        packLong(page, start2, relDiff);
    }

    /**
     * Write path with an authority check; deserialization uses writeRefRaw to skip it.
     */
    void setRef(LabelNode ref) {
        checkWriteAuthority();
        writeRef(ref);
    }

    private void writeRefRaw(LabelNode ref) {
        writeRef(ref);
    }

    // ================== object ==================

    private Label readObj() {
        // Reads the object pointer, which sits after the flag byte and, when bit 0x40 is clear,
        // after the packed reference; a stored 0 means no object.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] page = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(page, slot);
        int start = Page.readUnsignedShort(page, offset);
        int end = Page.readUnsignedShort(page, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (page[start] <= -127) {
            long psref = (page[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(page, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(psref);
            page = slotpage.getDataReadOnly();

            int slotref = getSlotFromPS(psref);
            assert slotref < Page.readUnsignedShort(page, 27) : slotref;

            int slotref2 = getOffset(page, slotref);

            start = Page.readUnsignedShort(page, slotref2);
            end = Page.readUnsignedShort(page, slotref2 - 2);
            assert (end > start);
        }

        final int delta = 1;
        int pos = start + delta;

        if ((page[start] & 0x40) == 0) { // not nil type ref
            pos += packedLongLen(page, pos);
        }

        assert pos < end;

        long objPtr = unpackLong(page, pos);
        if (objPtr == 0) {
            return null;
        }
        long relDiff = getRelDiff(objPtr);
        // As with the reference, the difference is applied to this object's own position, not the
        // forwarded target's.
        long psObj = getPageAndSlot() + relDiff;
        Page pageObj = getPageFromPS(psObj);
        int slotObj = getSlotFromPS(psObj);
        return Label.atSlot(pageObj, slotObj);
    }

    Label getObj() {
        checkReadAuthority();
        return readObj();
    }

    private Label readObjUnchecked() {
        return readObj();
    }

    /**
     * Rewrites the object pointer in place; unlike writeRef it never changes the flag byte, and a
     * null object is stored as the packed value 0.
     */
    private void writeObj(Label obj) {
        Page slotpage = getPage();
        byte[] page = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(page, slot);
        int start = Page.readUnsignedShort(page, offset);
        int end = Page.readUnsignedShort(page, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (page[start] <= -127) { // on forwarded object
            // object is forwarded, read it from the target slot
            long psref = (page[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(page, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(psref);
            page = slotpage.getDataReadWrite();
            slot = getSlotFromPS(psref);
            assert slot < Page.readUnsignedShort(page, 27) : slot;
            int slotref2 = getOffset(page, slot);
            start = Page.readUnsignedShort(page, slotref2);
            end = Page.readUnsignedShort(page, slotref2 - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int start2 = 0;
        final int delta = 1;
        int pos = start + delta;
        if ((page[start] & 0x40) == 0) { // not nil type ref
            pos += packedLongLen(page, pos);
        }
        // start2 lands on the object pointer, which both allocate and deserializeFields reserve a
        // byte for, so oldlen is read without a presence check.
        start2 = pos;
        assert start2 < end;
        oldlen = packedLongLen(page, start2);

        long objPtr;
        if (obj != null) {
            long diff = obj.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;

            objPtr = getAbsDiff(diff);
        } else {
            objPtr = 0;
        }

        int len = packedLongLen(objPtr);
        // Resizing follows the same pattern as writeRef: shrink for a shorter encoding, enlarge
        // and reload the position if the record moved.
        if (len < oldlen) {
            shrinkObject(page, slot, start2, oldlen - len);
        } else if (len > oldlen) {
            if (enlarge(page, slot, start2, len - oldlen)) {
                // the slot was physically changed, so reload it
                int changed = start2 - start;
                slotpage = getPage();
                page = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(page, slot);
                start = Page.readUnsignedShort(page, offset);
                end = Page.readUnsignedShort(page, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (page[start] <= -127) { // on forwarded object
                    // object is forwarded, read it from the target slot
                    long psref = (page[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(page, start + 1)) : getForwardedOid());
                    slotpage = getPageFromPS(psref);
                    page = slotpage.getDataReadWrite();
                    int slotref = getSlotFromPS(psref);
                    assert slotref < Page.readUnsignedShort(page, 27) : slotref;
                    int slotref2 = getOffset(page, slotref);
                    start = Page.readUnsignedShort(page, slotref2);
                    end = Page.readUnsignedShort(page, slotref2 - 2);
                    assert (end > start);
                }
                start2 = start + changed;
            }
        }

        packLong(page, start2, objPtr);
    }

    void setObj(Label obj) {
        checkWriteAuthority();
        writeObj(obj);
    }

    private void writeObjRaw(Label obj) {
        writeObj(obj);
    }

    /**
     * Flushes this page, then looks up the page with the same id in session s and wraps the same
     * slot there; this method copies no record bytes itself.
     */
    @Override
    public LabelNode cloneObjectTo(Session s) {
        Page page = getPage();
        page.flush();
        Page pageToAddTo = s.getPage(page.getPageId());
        return new LabelNode(pageToAddTo, getSlot());
    }

    // ================== serialization interface ==================

    private class RefWriteFrame extends SlotPageStep {
        /**
         * Continues serialization after the reference field; freeSpace serves as the read cursor
         * and points at the object pointer when the frame runs.
         */
        RefWriteFrame(Page page, int start, int end, int freeSpace, WriteTask ptask) {
            super(page, start, end, freeSpace, ptask);
        }

        @Override
        protected WriteTask write(DataStreamWriter transport, WriteTask stack) throws IOException {
            // The page bytes are fetched again when the frame runs rather than when it is built.
            byte[] page = slotPage.getDataReadOnly();
            long ref = unpackLong(page, freeSpace);
            freeSpace += packedLongLen(ref);
            final Label obj;
            // A stored 0 yields a null object, which is still passed to SerializeObjectStep.
            if (ref == 0) {
                obj = null;
            } else {
                long relDiff = getRelDiff(ref);
                long nodePS = getPageAndSlot() + relDiff;
                final Page nodepage = getPageFromPS(nodePS);
                final int nodeslot = getSlotFromPS(nodePS);
                obj = Label.atSlot(nodepage, nodeslot);
            }
            // PostProcessFrame is pushed beneath the object step, so serializePostProcess is
            // queued after the object.
            stack = new PostProcessFrame(slotPage, start, end, freeSpace, stack);
            stack = new SerializeObjectStep(obj, stack);
            return stack;
        }
    }

    /**
     * Last frame of the write chain: runs serializePostProcess and returns the remaining stack
     * unchanged.
     */
    private class PostProcessFrame extends SlotPageStep {
        PostProcessFrame(Page page, int start, int end, int freeSpace, WriteTask ptask) {
            super(page, start, end, freeSpace, ptask);
        }

        @Override
        protected WriteTask write(DataStreamWriter transport, WriteTask stack) throws IOException {
            slotPage.getDataReadOnly();
            serializePostProcess(transport);
            return stack;
        }
    }

    /**
     * Writes the flag byte to the stream, then queues the reference node, if any, and the object
     * through RefWriteFrame; the frames carry the resolved page and bounds, so a forwarded record
     * is read from its target.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter transport, WriteTask stack) throws IOException {
        Page slotpage = getPage();
        byte[] page = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(page, slot);
        int start = Page.readUnsignedShort(page, offset);
        int end = Page.readUnsignedShort(page, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (page[start] <= -127) { // on forwarded object
            long psref = (page[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(page, start + 1)) : getForwardedOid());
            slotpage = getPageFromPS(psref);
            page = slotpage.getDataReadOnly();

            int slotref = getSlotFromPS(psref);
            assert slotref < Page.readUnsignedShort(page, 27) : slotref;

            int slotref2 = getOffset(page, slotref);

            start = Page.readUnsignedShort(page, slotref2);
            end = Page.readUnsignedShort(page, slotref2 - 2);
            assert (end > start);
        }

        int pos = start;
        transport.writeByte(page[pos]);
        ++pos;

        // pos is moved past the packed reference so RefWriteFrame starts at the object pointer;
        // with a null reference pos is already there.
        if ((page[start] & 0x40) == 0) { // not nil type ref
            long ref = unpackLong(page, pos);
            pos += packedLongLen(ref);
            long relDiff = getRelDiff(ref);
            long nodePS = getPageAndSlot() + relDiff;
            final Page nodepage = getPageFromPS(nodePS);
            final int nodeslot = getSlotFromPS(nodePS);
            LabelNode node = LabelNode.createAt(nodepage, nodeslot);

            stack = new RefWriteFrame(slotpage, start, end, pos, stack);
            stack = new SerializeObjectStep(node, stack);
        } else {
            stack = new RefWriteFrame(slotpage, start, end, pos, stack);
        }

        return stack;
    }

    /**
     * Stores the deserialized reference node, if any, through writeRefRaw, then reads the object's
     * type byte: -128 queues ObjReadFrame with no object, any other value creates an empty Label
     * of that type and queues its DeserializeObjectStep above ObjReadFrame.
     */
    private class RefReadFrame extends DeserializeStep {
        private final LabelNode refValue;
        private final byte[] flags;

        RefReadFrame(LabelNode ref, byte[] flags, DeserializeStep stack) {
            super(stack);
            refValue = ref;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer transport, DeserializeStep stack) throws IOException {
            if (refValue != null) {
                writeRefRaw(refValue);
            }
            int type = transport.readByte();
            if (type == -128) {
                stack = new ObjReadFrame(null, flags, stack);
            } else {
                Label obj = Label.ofType(null, 0, type);
                stack = new ObjReadFrame(obj, flags, stack);
                stack = new DeserializeObjectStep(obj, stack);
            }
            return stack;
        }
    }

    /**
     * Stores the deserialized object, if any, with writeObjRaw, then calls deserializePostProcess.
     */
    private class ObjReadFrame extends DeserializeStep {
        private final Label objValue;
        private final byte[] flags;

        ObjReadFrame(Label obj, byte[] flags, DeserializeStep stack) {
            super(stack);
            objValue = obj;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(Deserializer transport, DeserializeStep stack) throws IOException {
            if (objValue != null) {
                writeObjRaw(objValue);
            }
            deserializePostProcess(transport);
            return stack;
        }
    }

    /**
     * Reads the flag byte, allocates a fresh record sized for it, binds this object to the new
     * slot and queues frames to read the reference and the object.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer transport, DeserializeStep stack) throws IOException {
        byte[] flags = new byte[1];
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = transport.readByte();
        }

        Session session = transport.getSession();
        // Example: flag 0x3F has bit 0x40 clear, so len is 1 + 1 + 1 = 3; flag 0x7F gives 1 + 1 =
        // 2, with no room for a reference.
        final int lenAllBytes = 1;
        int len = lenAllBytes;

        if ((flags[0] & 0x40) == 0) {
            len += 1;
        }
        len += 1;

        // The new record is allocated with the page id of the stream's current owner.
        StoredObject owner = transport.currentOwner();

        long ps = allocateObject(session, owner.getPageid(), len);

        Page page = getPageFromPS(session, ps);
        int slotID = getSlotFromPS(ps);
        byte[] bytes = page.getDataReadWrite();
        int pos = getOffset(bytes, slotID);
        int start = Page.readUnsignedShort(bytes, pos);

        for (int i = 0; i < flags.length; ++i) {
            bytes[start + i] = flags[i];
        }

        // Rebinding here makes the later writeRefRaw and writeObjRaw calls target the new slot.
        setPageAndSlot(page, slotID);

        if ((flags[0] & 0x40) == 0) {
            // A type byte of -128 queues RefReadFrame with no node; otherwise an empty LabelNode
            // of that type is queued for deserialization above RefReadFrame, which stores it.
            int type = transport.readByte();
            if (type == -128) {
                stack = new RefReadFrame(null, flags, stack);
            } else {
                LabelNode value = LabelNode.createTyped(null, 0, type);
                stack = new RefReadFrame(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
        } else {
            stack = new RefReadFrame(null, flags, stack);
        }

        return stack;
    }

    /**
     * Reports both stored targets, read without authority checks, then adds the references from
     * addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> refs, Collection<StoredObject> queue) {
        LabelNode ref = readRefUnchecked();
        addReference(refs, queue, ref);
        Label obj = readObjUnchecked();
        addReference(refs, queue, obj);
        addNonXodObjectReferences(refs, queue);
    }
}
