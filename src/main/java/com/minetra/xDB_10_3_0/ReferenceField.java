/*
 * Stores two relative references in one page slot: a flag byte whose 0x40 bit says whether an
 * AttrRef target follows, an optional packed long for that target, and then a packed long for a
 * LibraryChildVersion target, where 0 means none. Every reader and writer first finds the slot's
 * byte range and follows a forwarding marker to the slot the bytes now live in. It then walks the
 * fields in that fixed order. Writers resize the slot to the new packed length and find the bytes
 * again when enlarging reports a move. Serialization and deserialization chain steps in the same
 * order: flag byte, first target, second target, then post-processing.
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
import com.minetra.core.util.VersionedObject;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Declares no fields of its own; every value lives in the page bytes addressed by the page and
 * slot passed to the constructor.
 */
abstract class ReferenceField extends VersionedObject<LibraryChildVersion> {
    ReferenceField(Page page, int slot) {
        super(page, slot);
    }

    public static AttrRef wrapSlot(Page page, int slot) {
        return new AttrRef(page, slot);
    }

    /**
     * The type argument is not used, so the result equals that of wrapSlot for the same page and
     * slot.
     */
    public static AttrRef wrapTypedSlot(Page page, int slot, int type) {
        return new AttrRef(page, slot);
    }


    /**
     * Allocates a two-byte object near the owner's page id: one flag byte and one byte after it
     * for the collection reference. The flag byte gets 0x3f and then the 0x40 bit, so the first
     * reference starts absent and takes no bytes.
     */
    public static AttrRef allocateNew(DomBasicLibraryChild owner) {
        Session session = owner.getSession();
        int len = 1;
        int offsetNext = len;
        int offsetVersion = len;
        len++;
        final long ps = allocateObject(session, owner.getPageid(), len);
        final Page page = getPageFromPS(session, ps);
        final int slot = getSlotFromPS(ps);
        final byte[] data = page.getDataReadWrite();
        final int offset = getOffset(data, slot);
        // The slot entry at offset gives the object's start, and the two bytes before it give its
        // end.
        final int start = Page.readUnsignedShort(data, offset);
        data[start] = (byte) 0x3f;
        // flag 0x40 marks the first reference as absent
        data[start] |= (byte) 0x40;
        return new AttrRef(page, slot);
    }


    /**
     * Resolves the object's live bytes, then decodes the first reference as a difference from this
     * object's id; returns null when the 0x40 bit is set.
     */
    private AttrRef readRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        final int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        // An empty or inverted range means the slot holds no object, which is reported as error
        // 104.
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        // the object has been forwarded to another slot
        if (data[start] <= -127) {
            long refps;
            // Signed values -128 and -127 are the forwarding markers: 0x80 stores the new location
            // inline as a relative packed long after the marker, and the other marker is resolved
            // through getForwardedOid.
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        // The flag test runs on the forwarded bytes, not on the marker byte, so it reads the real
        // flags.
        if ((data[start] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        ++fs;

        assert fs < end;
        final long d = unpackLong(data, fs);
        final long diff = getRelDiff(d);
        // The base is this object's own id even after forwarding; for example, an own id of 1000
        // and a stored difference decoding to 3 yields target id 1003.
        final long id = getPageAndSlot() + diff;
        final Page idpage = getPageFromPS(id);
        final int idslot = getSlotFromPS(id);
        return AttrRef.wrapSlot(idpage, idslot);
    }

    /**
     * Checks read authority before reading; peekRef and addAllReferences read without the check.
     */
    AttrRef readRefChecked() {
        checkReadAuthority();
        return readRef();
    }

    private AttrRef peekRef() {
        return readRef();
    }

    /**
     * Writes or clears the first reference in place, growing or shrinking the slot so that the
     * collection reference after it stays directly behind.
     */
    private void writeRef(AttrRef value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        final int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // When the bit was set, oldlen and fo stay 0, so a new value is inserted right after the
        // flag byte; if the value is null the bit is set again below and nothing is resized.
        if ((data[start] & 0x40) != 0) {
            data[start] &= ~0x40;
        } else {
            int fs = start;
            ++fs;
            fo = fs;

            assert fo < end;
            oldlen = packedLongLen(data, fo);
        }
        // Clearing means setting 0x40 and removing the old packed bytes, so the collection
        // reference then starts right after the flag byte.
        if (value == null) {
            int fs = start;
            data[fs] |= (byte) 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fo, oldlen);
            }
            return;
        }
        // Stored relative to this object's id, the inverse of readRef; the assert rules out a
        // difference of zero, which would point at the object itself.
        final long diff = value.getPageAndSlot() - getPageAndSlot();

        assert diff != 0 : diff;
        final long d = getAbsDiff(diff);
        if (fo == 0) {
            int fs = start;
            ++fs;
            fo = fs;
        }
        // The slot changes by the gap between new and old packed lengths: 1 old byte and 3 new
        // bytes enlarge it by 2 at fo, while equal lengths overwrite in place.
        final int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true the bytes were relocated, so the page, range and
            // forwarding are resolved afresh and fo is rebuilt from its distance to start.
            boolean slotMustStay = enlarge(data, slot, fo, len - oldlen);
            if (slotMustStay) {
                // the object data may have moved; locate it again
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                final int offset2 = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset2);
                end = Page.readUnsignedShort(data, offset2 - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    final int offset3 = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset3);
                    end = Page.readUnsignedShort(data, offset3 - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }

        packLong(data, fo, d);
    }

    /**
     * Checks write authority before writing; the deserializer calls writeRefUnchecked instead.
     */
    void setRef(AttrRef value) {
        checkWriteAuthority();
        writeRef(value);
    }


    private void writeRefUnchecked(AttrRef value) {
        writeRef(value);
    }


    /**
     * Same resolution as readRef, then reads the second packed long, whose position depends on
     * whether the first reference takes bytes.
     */
    private LibraryChildVersion readCollectionRef() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        final int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }

        // skip the first reference if present
        int fs = start;
        ++fs;
        if ((data[start] & 0x40) == 0) {
            fs += packedLongLen(data, fs);
        }

        assert fs < end;
        long d = unpackLong(data, fs);
        // Zero is what writeCollectionRef stores for null.
        if (d == 0) {
            return null;
        }

        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return LibraryChildVersion.wrapSlot(idpage, idslot);
    }

    LibraryChildVersion readCollectionRefChecked() {
        checkReadAuthority();
        return readCollectionRef();
    }

    private LibraryChildVersion peekCollectionRef() {
        return readCollectionRef();
    }

    /**
     * Unlike the first reference, this field always has bytes, so null is stored as a packed 0
     * rather than through a flag, and its offset moves with the first reference's packed length.
     */
    private void writeCollectionRef(LibraryChildVersion value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        final int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }


        int oldlen = 0;
        int fo = 0;
        int fs = start;
        ++fs;
        if ((data[start] & 0x40) == 0) {
            fs += packedLongLen(data, fs);
        }
        fo = fs;
        assert fo < end;
        oldlen = packedLongLen(data, fo);

        long d;

        // a stored difference of 0 means no reference
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert diff != 0 : diff;
            d = getAbsDiff(diff);
        }

        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // Same relocation handling as in writeRef: find the bytes again, follow forwarding,
            // and rebuild fo from its distance to start.
            boolean refpage = enlarge(data, slot, fo, len - oldlen);
            if (refpage) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                final int offset2 = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset2);
                end = Page.readUnsignedShort(data, offset2 - 2);
                if (end <= start) {
                    throw new MinetraException(104,
                            getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    final int offset3 = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset3);
                    end = Page.readUnsignedShort(data, offset3 - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }

        packLong(data, fo, d);
    }

    /**
     * Checks write authority before writing; the deserializer calls writeCollectionRefUnchecked
     * instead.
     */
    void setCollectionRef(LibraryChildVersion value) {
        checkWriteAuthority();
        writeCollectionRef(value);
    }


    private void writeCollectionRefUnchecked(LibraryChildVersion value) {
        writeCollectionRef(value);
    }


    /**
     * Flushes the original page before the target session loads the page with the same id; the
     * clone keeps the slot number, so it addresses the same stored object.
     */
    @Override
    public AttrRef cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());

        return new AttrRef(clonePage, getSlot());
    }


    /**
     * Writes the flag byte, then chains steps that serialize the first target if present, then the
     * collection target, then post-processing.
     */
    @Override
    protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        final int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }

        int fs = start;
        // The raw flag byte comes first so deserializeFields can read it before allocating and
        // knows whether the first reference needs bytes.
        serializer.writeByte(data[fs++]);

        if ((data[start] & 0x40) == 0) {
            long d = unpackLong(data, fs);
            fs += packedLongLen(d);

            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            final AttrRef value = AttrRef.wrapSlot(idpage, idslot);
            // SerializeObjectStep is chained after CollectionRefFrame, so it heads the returned
            // stack and the first target is written before the frame reads the collection
            // reference at fs.
            stack = new CollectionRefFrame(slotpage, start, end, fs, stack);
            stack = new SerializeObjectStep(value, stack);
        } else {
            // With no first reference, fs already points just past the flag byte, at the
            // collection reference.
            stack = new CollectionRefFrame(slotpage, start, end, fs, stack);
        }
        return stack;
    }

    /**
     * Carries the resolved page, range and the read position past the first reference, so it reads
     * the collection reference without resolving forwarding again.
     */
    private class CollectionRefFrame extends SlotPageStep {
        CollectionRefFrame(final Page slotpage, final int start, final int end, final int fs, final WriteTask next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(final DataStreamWriter serializer, WriteTask stack)
                throws IOException {
            final byte[] data = slotPage.getDataReadOnly();
            long d = StoredObject.unpackLong(data, freeSpace);
            freeSpace += StoredObject.packedLongLen(d);
            LibraryChildVersion value;
            if (d == 0) {
                value = null;
            } else {
                long diff = ReferenceField.getRelDiff(d);
                long id = ReferenceField.this.getPageAndSlot() + diff;
                Page idpage = ReferenceField.this.getPageFromPS(id);
                int idslot = StoredObject.getSlotFromPS(id);
                value = LibraryChildVersion.wrapSlot(idpage, idslot);
            }
            stack = new PostSerializeFrame(slotPage, start, end, freeSpace, stack);
            // A null value is still handed to SerializeObjectStep, so the stream always holds an
            // entry for the collection reference, which the deserializer reads as a type byte.
            stack = new SerializeObjectStep(value, stack);
            return stack;
        }
    }

    /**
     * Runs after the collection target has been serialized and ends the chain by calling
     * serializePostProcess.
     */
    private class PostSerializeFrame extends SlotPageStep {
        PostSerializeFrame(final Page slotpage, final int start, final int end, final int fs, final WriteTask next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected WriteTask write(final DataStreamWriter serializer, final WriteTask stack)
                throws IOException {
            final byte[] data = slotPage.getDataReadOnly();
            ReferenceField.this.serializePostProcess(serializer);
            return stack;
        }
    }


    /**
     * Reads the flag byte, allocates a slot sized from it, and chains steps that restore the first
     * reference, then the collection reference, then post-processing.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack)
            throws IOException {
        final int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // len counts one byte for the flag, one for the first reference when 0x40 is clear, and
        // one for the collection reference; flags with 0x40 set give len 2. The write methods
        // later enlarge a field if its packed value needs more.
        int len = 1;
        if ((flags[0] & 0x40) == 0) {
            ++len;
        }
        ++len;

        final StoredObject owner = deserializer.currentOwner();
        final long ps = allocateObject(session, owner.getPageid(), len);
        final Page page = getPageFromPS(session, ps);
        final int slot = getSlotFromPS(ps);
        final byte[] data = page.getDataReadWrite();
        final int offset = getOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; ++i) {
            data[start + i] = flags[i];
        }
        // The new location must be set before any step stores a reference, since the writes use
        // this object's id as the base of the relative difference.
        setPageAndSlot(page, slot);

        if ((flags[0] & 0x40) == 0) {
            int type = deserializer.readByte();
            AttrRef value;
            // A type byte of -128 means no target object follows, so only the follow-up step is
            // pushed, with nothing to store.
            if (type == -128) {
                stack = new ObjectRefDeserializer(null, flags, stack);
            } else {
                // The wrapper starts without a page; DeserializeObjectStep, at the head of the
                // stack, fills it before ObjectRefDeserializer stores it.
                value = AttrRef.wrapTypedSlot(null, 0, type);
                stack = new ObjectRefDeserializer(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
        } else {
            stack = new ObjectRefDeserializer(null, flags, stack);
        }
        return stack;
    }

    /**
     * Stores the restored first target, then reads the collection reference's type byte and chains
     * its steps.
     */
    private class ObjectRefDeserializer extends DeserializeStep {
        private final AttrRef targetRef;
        private final byte[] flags;

        ObjectRefDeserializer(final AttrRef value, final byte[] flags, final DeserializeStep stack) {
            super(stack);
            targetRef = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(final Deserializer deserializer, DeserializeStep stack)
                throws IOException {
            if (targetRef != null) {
                ReferenceField.this.writeRefUnchecked(targetRef);
            }
            // This type byte is read only after the first target's object has been consumed,
            // matching the order written by serializeFields.
            int type = deserializer.readByte();
            LibraryChildVersion value;
            if (type == -128) {
                stack = new CollectionRefDeserializer(null, flags, stack);
            } else {
                value = LibraryChildVersion.wrapTypedSlot(null, 0, type);
                stack = new CollectionRefDeserializer(value, flags, stack);
                stack = new DeserializeObjectStep(value, stack);
            }
            return stack;
        }
    }

    /**
     * Last step of deserialization: stores the collection target, if any, and then runs
     * post-processing.
     */
    private class CollectionRefDeserializer extends DeserializeStep {
        private final LibraryChildVersion targetCollection;
        private final byte[] flags;

        CollectionRefDeserializer(final LibraryChildVersion value, final byte[] flags, final DeserializeStep stack) {
            super(stack);
            targetCollection = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep advance(final Deserializer deserializer, final DeserializeStep stack)
                throws IOException {
            if (targetCollection != null) {
                ReferenceField.this.writeCollectionRefUnchecked(targetCollection);
            }
            // Mirrors PostSerializeFrame, so both directions end with their post-processing hook.
            ReferenceField.this.deserializePostProcess(deserializer);
            return stack;
        }
    }


    /**
     * Uses the peek readers, so no read authority is checked; either result may be null and is
     * still passed to addReference before the remaining references are added.
     */
    @Override
    public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
        AttrRef object = peekRef();
        addReference(seen, objectsToProcess, object);

        LibraryChildVersion object1 = peekCollectionRef();
        addReference(seen, objectsToProcess, object1);

        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
