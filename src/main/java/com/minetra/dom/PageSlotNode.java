/*
 * Stores a small record in a page slot: a one-byte header, then a packed int, then an optional
 * packed relative reference to another node. Header bit 0x40 tells whether the reference is
 * present. Every accessor first resolves the slot, following a redirect when the first byte is
 * -128 or -127. It then reads or rewrites the packed fields in place and shrinks or enlarges the
 * object when a field's encoded length changes. Public getters and setters check read or write
 * authority, while the private Raw/Unchecked variants skip that check for internal use during
 * deserialization and reference walking.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.core.VersionedObject;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stored object holding a packed int value and an optional relative reference to another node.
 */
abstract class PageSlotNode extends VersionedObject {
    PageSlotNode(Page pg, int slot) {
        super(pg, slot);
    }

    PageSlotNode(Page pg, int slot, VersionContext session) {
        super(pg, slot, session);
    }

    /**
     * Wraps an existing slot with no version context; createVersioned is the variant that binds
     * one.
     */
    public static VersionEntry create(Page pg, int slot) {
        return new VersionEntry(pg, slot);
    }

    public static VersionEntry createWithType(Page pg, int slot, int ownertype) {
        return new VersionEntry(pg, slot);
    }

    public static VersionEntry createVersioned(Page pg, int slot, VersionContext session) {
        return new VersionEntry(pg, slot, session);
    }

    /**
     * Allocates a fresh two-byte object on the parent document's page and writes the initial
     * header byte, so the new record starts with no reference.
     */
    public static VersionEntry allocate(DomDocument parent) {
        Session session = parent.getSession();
        long ps = allocateObject(session, parent.getPageid(), 2);

        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);

        byte[] data = page.getDataReadWrite();
        int objStart = Page.readUnsignedShort(data, getOffset(data, slot));
        // The header is written straight into the page buffer obtained read-write, before any
        // wrapper object exists for the slot.
        data[objStart] = 63;
        // no reference stored yet
        data[objStart] |= 0x40;

        // The entry inherits the parent's version context when there is one, so reads through it
        // stay in that version.
        if (parent.getVersion() != null) {
            return new VersionEntry(page, slot, parent.getVersion());
        } else {
            return new VersionEntry(page, slot);
        }
    }

    /**
     * Loads the owning document from slot 0 of the owner's page, keeping this node's version
     * context if it has one.
     */
    DomDocument getDocument() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        if (getVersion() != null) {
            return DomDocument.loadVersioned(page, 0, getVersion());
        } else {
            return DomDocument.newDomDocument(page, 0);
        }
    }

    private static int getFlagSkip(byte[] pg, int objStart) {
        return 0;
    }

    private static boolean isInlineFlag(byte[] pg, int objStart) {
        return false;
    }

    private boolean hasExtraFlag() {
        return false;
    }

    private static int getHeaderLength(byte[] pg, int objStart) {
        return 1;
    }

    /**
     * Resolves the object's bytes, skips the header, and unpacks the int stored right after it.
     */
    private int readIntValue() {
        checkInterrupt();
        Page ppg = getPage();
        byte[] ppg_data = ppg.getDataReadOnly();
        int ppg_slot = getSlot();
        int objOff = getOffset(ppg_data, ppg_slot);
        int objStart = Page.readUnsignedShort(ppg_data, objOff);
        int objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
        // An end offset not past the start means the slot holds no object, which is reported as
        // error 104 with the class, page and slot.
        if (objEnd <= objStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // A first byte of -128 carries a packed relative offset to the real slot, added to this
        // node's page-and-slot; -127 takes the target from getForwardedOid. Either way, all later
        // offsets refer to the target slot.
        if (ppg_data[objStart] <= -127) {
            long refps;
            if (ppg_data[objStart] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(ppg_data, objStart + 1));
            } else {
                refps = getForwardedOid();
            }
            ppg = getPageFromPS(refps);
            ppg_data = ppg.getDataReadOnly();
            ppg_slot = getSlotFromPS(refps);
            assert ppg_slot < Page.readUnsignedShort(ppg_data, 27) : ppg_slot;
            objOff = getOffset(ppg_data, ppg_slot);
            objStart = Page.readUnsignedShort(ppg_data, objOff);
            objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
            assert objEnd > objStart;
        }
        // The int begins right after the header, whose length getHeaderLength gives as 1 byte.
        int fs = objStart;
        fs += getHeaderLength(ppg_data, objStart);
        assert fs < objEnd;
        return unpackInt(ppg_data, fs);
    }

    /**
     * Same read as getIntValueUnchecked, but only after checkReadAuthority passes.
     */
    public int getIntValue() {
        checkReadAuthority();
        return readIntValue();
    }

    private int getIntValueUnchecked() {
        return readIntValue();
    }

    /**
     * Rewrites the packed int in place, resizing the object first when the new encoding has a
     * different byte length than the old one.
     */
    private void writeIntValueInternal(int value) {
        Page ppg = getPage();
        byte[] ppg_data = ppg.getDataReadWrite();
        int ppg_slot = getSlot();
        int objOff = getOffset(ppg_data, ppg_slot);
        int objStart = Page.readUnsignedShort(ppg_data, objOff);
        int objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
        if (objEnd <= objStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (ppg_data[objStart] <= -127) {
            long refps;
            if (ppg_data[objStart] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(ppg_data, objStart + 1));
            } else {
                refps = getForwardedOid();
            }
            ppg = getPageFromPS(refps);
            ppg_data = ppg.getDataReadWrite();
            ppg_slot = getSlotFromPS(refps);
            assert ppg_slot < Page.readUnsignedShort(ppg_data, 27) : ppg_slot;
            objOff = getOffset(ppg_data, ppg_slot);
            objStart = Page.readUnsignedShort(ppg_data, objOff);
            objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
            assert objEnd > objStart;
        }
        int fs = objStart;
        fs += getHeaderLength(ppg_data, objStart);

        int fo = fs;
        assert fo < objEnd;

        // For example, if the old value took 3 bytes and the new one takes 1, two bytes are
        // removed at fo before packing, so the following reference bytes move left and stay
        // contiguous.
        int oldlen = packedIntLen(ppg_data, fo);
        int len = packedIntLen(value);

        if (len < oldlen) {
            shrinkObject(ppg_data, ppg_slot, fo, oldlen - len);

        } else if (len > oldlen) {
            // enlarge returning true means the object was relocated, so every offset read earlier
            // is stale and must be fetched again.
            if (enlarge(ppg_data, ppg_slot, fo, len - oldlen)) {
                // Object may have moved a bit.
                int relative = fo - objStart;

                ppg = getPage();
                ppg_data = ppg.getDataReadWrite();
                ppg_slot = getSlot();
                objOff = getOffset(ppg_data, ppg_slot);
                objStart = Page.readUnsignedShort(ppg_data, objOff);
                objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
                if (objEnd <= objStart) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (ppg_data[objStart] <= -127) {
                    long refps;
                    if (ppg_data[objStart] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(ppg_data, objStart + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    ppg = getPageFromPS(refps);
                    ppg_data = ppg.getDataReadWrite();
                    ppg_slot = getSlotFromPS(refps);
                    assert ppg_slot < Page.readUnsignedShort(ppg_data, 27) : ppg_slot;
                    objOff = getOffset(ppg_data, ppg_slot);
                    objStart = Page.readUnsignedShort(ppg_data, objOff);
                    objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
                    assert objEnd > objStart;
                }
                // The field keeps its offset within the object, so with relative 1 and a new
                // objStart of 200, fo becomes 201.
                fo = objStart + relative;
            }
        }

        // Space at fo now matches the new encoded length exactly, so packing overwrites only the
        // int.
        packInt(ppg_data, fo, value);
    }

    /**
     * Public path: checks write authority before rewriting; setIntValueRaw skips the check.
     */
    void setIntValue(int value) {
        checkWriteAuthority();
        writeIntValueInternal(value);
    }

    private void setIntValueRaw(int value) {
        writeIntValueInternal(value);
    }

    /**
     * Returns null when header bit 0x40 is set; otherwise decodes the packed relative offset after
     * the int and builds the target node.
     */
    private LocalSegment readRefValue() {
        checkInterrupt();
        Page ppg = getPage();
        byte[] ppg_data = ppg.getDataReadOnly();
        int ppg_slot = getSlot();
        int objOff = getOffset(ppg_data, ppg_slot);
        int objStart = Page.readUnsignedShort(ppg_data, objOff);
        int objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
        if (objEnd <= objStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (ppg_data[objStart] <= -127) {
            long refps;
            if (ppg_data[objStart] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(ppg_data, objStart + 1));
            } else {
                refps = getForwardedOid();
            }
            ppg = getPageFromPS(refps);
            ppg_data = ppg.getDataReadOnly();
            ppg_slot = getSlotFromPS(refps);
            assert ppg_slot < Page.readUnsignedShort(ppg_data, 27) : ppg_slot;
            objOff = getOffset(ppg_data, ppg_slot);
            objStart = Page.readUnsignedShort(ppg_data, objOff);
            objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
            assert objEnd > objStart;
        }

        if (isInlineFlag(ppg_data, objStart) || (ppg_data[objStart] & 0x40) != 0) {
            return null;
        }

        int fs = objStart;
        fs += getHeaderLength(ppg_data, objStart);
        // The reference starts after the variable-length int, so the int's packed length must be
        // read first.
        fs += packedIntLen(ppg_data, fs);

        // read reference
        assert fs < objEnd;
        long d = unpackLong(ppg_data, fs);
        long diff = getRelDiff(d);

        // For example, if this node is at page-and-slot 1000 and the decoded difference is 3, the
        // referenced node is at 1003.
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);

        // The returned node shares this node's version context, if any.
        if (getVersion() != null) {
            return LocalSegment.fromSlotVersioned(idpage, idslot, getVersion());
        } else {
            return LocalSegment.fromSlot(idpage, idslot);
        }
    }

    /**
     * Authority-checked accessor; getRefUnchecked serves internal reference traversal.
     */
    public LocalSegment getRef() {
        checkReadAuthority();
        return readRefValue();
    }

    private LocalSegment getRefUnchecked() {
        return readRefValue();
    }

    /**
     * Sets, replaces or clears the stored reference, keeping header bit 0x40 in step with whether
     * reference bytes follow the int.
     */
    private void writeRefValueInternal(LocalSegment value) {
        Page ppg = getPage();
        byte[] ppg_data = ppg.getDataReadWrite();
        int ppg_slot = getSlot();
        int objOff = getOffset(ppg_data, ppg_slot);
        int objStart = Page.readUnsignedShort(ppg_data, objOff);
        int objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
        if (objEnd <= objStart) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        if (ppg_data[objStart] <= -127) {
            long refps;
            if (ppg_data[objStart] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(ppg_data, objStart + 1));
            } else {
                refps = getForwardedOid();
            }
            ppg = getPageFromPS(refps);
            ppg_data = ppg.getDataReadWrite();
            ppg_slot = getSlotFromPS(refps);
            assert ppg_slot < Page.readUnsignedShort(ppg_data, 27) : ppg_slot;
            objOff = getOffset(ppg_data, ppg_slot);
            objStart = Page.readUnsignedShort(ppg_data, objOff);
            objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
            assert objEnd > objStart;
        }

        // fo of 0 marks that no existing reference field was located; oldlen 0 means no reference
        // bytes exist to resize.
        int fo = 0;
        int oldlen = 0;

        // With no reference present, the bit is cleared up front and both sentinels stay 0;
        // otherwise the current reference's offset and packed length are measured.
        if (isInlineFlag(ppg_data, objStart) || (ppg_data[objStart] & 0x40) != 0) {
            if (hasExtraFlag()) {
                ppg = getPage();
                ppg_data = ppg.getDataReadWrite();
                ppg_slot = getSlot();
                objOff = getOffset(ppg_data, ppg_slot);
                objStart = Page.readUnsignedShort(ppg_data, objOff);
                objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
                if (objEnd <= objStart) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                }
                if (ppg_data[objStart] <= -127) {
                    long refps;
                    if (ppg_data[objStart] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(ppg_data, objStart + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    ppg = getPageFromPS(refps);
                    ppg_data = ppg.getDataReadWrite();
                    ppg_slot = getSlotFromPS(refps);
                    assert ppg_slot < Page.readUnsignedShort(ppg_data, 27) : ppg_slot;
                    objOff = getOffset(ppg_data, ppg_slot);
                    objStart = Page.readUnsignedShort(ppg_data, objOff);
                    objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
                    assert objEnd > objStart;
                }
            }
            // unset
            ppg_data[objStart] &= ~0x40;

        } else {
            // find it
            int fs = objStart;
            fs += getHeaderLength(ppg_data, objStart);
            fs += packedIntLen(ppg_data, fs);
            fo = fs;

            assert fo < objEnd;

            oldlen = packedLongLen(ppg_data, fo);
        }

        // Clearing sets bit 0x40 again and, if a reference was stored, removes all oldlen bytes at
        // fo, so the object ends right after the int.
        if (value == null) {
            int fs = objStart;
            ppg_data[fs] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(ppg_data, ppg_slot, fo, oldlen);
            }

            return;
        }

        // The stored value is the target's page-and-slot minus this node's. Writing a node at 1003
        // from 1000 stores the encoding of 3.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        // A zero difference would mean a self-reference, which the assertion rules out.
        assert diff != 0 : diff;
        long d = getAbsDiff(diff);

        // The reference goes directly after the int when there was none before.
        if (fo == 0) {
            int fs = objStart;
            fs += getHeaderLength(ppg_data, objStart);
            fs += packedIntLen(ppg_data, fs);
            fo = fs;
        }

        // When adding a new reference oldlen is 0, so the object grows by the full encoded length.
        int len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(ppg_data, ppg_slot, fo, oldlen - len);

        } else if (len > oldlen) {
            // On relocation, the offsets are re-resolved as in writeIntValueInternal, keeping fo
            // at the same distance from objStart.
            if (enlarge(ppg_data, ppg_slot, fo, len - oldlen)) {
                // Object may have moved a bit.
                int relative = fo - objStart;

                ppg = getPage();
                ppg_data = ppg.getDataReadWrite();
                ppg_slot = getSlot();
                objOff = getOffset(ppg_data, ppg_slot);
                objStart = Page.readUnsignedShort(ppg_data, objOff);
                objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
                if (objEnd <= objStart) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() +
                                             ")");
                }
                if (ppg_data[objStart] <= -127) {
                    long refps;
                    if (ppg_data[objStart] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(ppg_data, objStart + 1));
                    } else {
                        refps = getForwardedOid();
                    }
                    ppg = getPageFromPS(refps);
                    ppg_data = ppg.getDataReadWrite();
                    ppg_slot = getSlotFromPS(refps);
                    assert ppg_slot < Page.readUnsignedShort(ppg_data, 27) : ppg_slot;
                    objOff = getOffset(ppg_data, ppg_slot);
                    objStart = Page.readUnsignedShort(ppg_data, objOff);
                    objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
                    assert objEnd > objStart;
                }
                fo = objStart + relative;
            }
        }

        // Writes the encoded difference into the space that now has exactly len bytes.
        packLong(ppg_data, fo, d);
    }

    void setRef(LocalSegment value) {
        checkWriteAuthority();
        writeRefValueInternal(value);
    }

    private void setRefRaw(LocalSegment value) {
        writeRefValueInternal(value);
    }

    /**
     * Flushes this page before the target session fetches the same page id, then wraps the same
     * slot there with the same version context.
     */
    public VersionEntry copyToSession(Session session) {
        Page p = getPage();
        p.flush();
        Page clonePage = session.getPage(p.getPageId());

        if (getVersion() != null) {
            return createVersioned(clonePage, getSlot(), getVersion());
        } else {
            return create(clonePage, getSlot());
        }
    }

    /**
     * Writes the header byte with bit 0x40 forced on, followed by the raw packed int bytes. The
     * reference bytes are not written, so the serialized form always reads as a record without a
     * reference.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer,
                                          SerialFrame currentFrame) throws IOException {
        Page ppg = getPage();
        byte[] ppg_data = ppg.getDataReadOnly();
        int ppg_slot = getSlot();
        int objOff = getOffset(ppg_data, ppg_slot);
        int objStart = Page.readUnsignedShort(ppg_data, objOff);
        int objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
        if (objEnd <= objStart) {
            throw new MinetraException(104,
                                     getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        // Redirects are followed here too, so the bytes written come from the slot that actually
        // holds the data.
        if (ppg_data[objStart] <= -127) {
            long refps;
            if (ppg_data[objStart] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(ppg_data, objStart + 1));
            } else {
                refps = getForwardedOid();
            }
            ppg = getPageFromPS(refps);
            ppg_data = ppg.getDataReadOnly();
            ppg_slot = getSlotFromPS(refps);
            assert ppg_slot < Page.readUnsignedShort(ppg_data, 27) : ppg_slot;
            objOff = getOffset(ppg_data, ppg_slot);
            objStart = Page.readUnsignedShort(ppg_data, objOff);
            objEnd = Page.readUnsignedShort(ppg_data, objOff - 2);
            assert objEnd > objStart;
        }
        int fs = objStart;
        if (!isInlineFlag(ppg_data, objStart)) {
            int flags = ppg_data[fs];
            flags |= 0x40;
            serializer.writeByte((byte) flags);
            fs++;
        }
        // copy the packed integer value
        assert fs < objEnd;
        // The int is copied in its packed form, so the reader sees exactly the stored encoding.
        int len = packedIntLen(ppg_data, fs);
        serializer.writeRawBytes(ppg_data, fs, len);
        fs += len;
        // get reference length
        if (!isInlineFlag(ppg_data, objStart) && ((ppg_data[objStart] & 0x40) == 0)) {
            long d = unpackLong(ppg_data, fs);
            len = packedLongLen(d);
        }
        serializePostProcess(serializer);
        return currentFrame;
    }

    /**
     * Rebuilds a record from the serialized form: reads the header byte, allocates space on the
     * current owner's page, writes the header, then reads the int and stores it.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer,
                                                DeserializeStep currentStep) throws IOException {
        // read flags
        byte[] flags = new byte[1];
        int[] bytepos = new int[1];
        bytepos[0] = 0;
        byte flag = deserializer.readByte();
        flags[0] = flag;
        int len;
        // calculate length of object to allocate
        Session session = deserializer.getSession();
        // Size starts at one header byte plus one byte for the int; a header with bit 0x40 clear
        // adds one more. A header of 0x40 gives 2 bytes, while one with that bit clear gives 3.
        len = 1;
        len += 1;
        if ((flags[bytepos[0]] & 0x40) == 0) {
            len += 1;
        }
        StoredObject parent = deserializer.currentOwner();
        // The new object goes on the page of the object currently being deserialized, so related
        // records are allocated near it.
        long ps = allocateObject(session, parent.getPageid(), len);
        Page ppg = getPageFromPS(session, ps);
        int ppg_slot = getSlotFromPS(ps);
        byte[] ppg_data = ppg.getDataReadWrite();
        int objOffset = getOffset(ppg_data, ppg_slot);
        int objStart = Page.readUnsignedShort(ppg_data, objOffset);
        for (int i = 0; i < 1; i++) {
            ppg_data[objStart + i] = flags[i];
        }
        // The slot must be bound before setIntValueRaw, which resolves the object through getPage
        // and getSlot.
        setPageAndSlot(ppg, ppg_slot);
        int value = deserializer.readInt();
        // The raw setter skips the authority check and resizes the object if the int's packed
        // length differs from the one byte reserved for it.
        setIntValueRaw(value);
        deserializePostProcess(deserializer);
        return currentStep;
    }

    /**
     * Reads the reference without an authority check and queues it for processing along with the
     * other references.
     */
    @Override
    public void addAllReferences(Set<Long> seenOids,
                                 Collection<StoredObject> objectsToProcess) {
        LocalSegment object = getRefUnchecked();
        addReference(seenOids, objectsToProcess, object);
        addNonXodObjectReferences(seenOids, objectsToProcess);
    }

    /**
     * Cloning to another session is the same as copyToSession: same page id and slot, same version
     * context.
     */
    @Override
    public StoredObject cloneObjectTo(Session session) {
        return this.copyToSession(session);
    }
}
