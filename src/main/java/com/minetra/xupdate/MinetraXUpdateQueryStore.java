/*
 * Maps a stored query object onto a slot in a paged byte store: a flags byte, a packed capacity
 * and a packed root reference for a growable array of EditOperation references. Every accessor
 * first resolves the slot to its live bytes, following a one-hop redirect when the first byte is
 * -128 or -127, and then walks the fields from the slot start. The array grows 32 entries at a
 * time through ensureOperationsCapacity, which rewrites the capacity and root fields in place and
 * resizes the object when their packed lengths change. Serialization writes the flags, the
 * capacity and each entry in index order, and deserialization allocates a new slot and replays
 * them in the same order.
 */
package com.minetra.xupdate;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
  * Class implementing mapping to a persistent store for MinetraXUpdateQuery
  */
abstract class MinetraXUpdateQueryStore extends StoredObject
{
    /**
     * Wraps an existing slot; nothing is read or validated until a field is accessed.
     */
    MinetraXUpdateQueryStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * creates an object with the specified layout code, without initializing it.
     */
    public static MinetraXUpdateQuery newMinetraXUpdateQuery(Page page, int slot, int type) {
        // The layout code is not used, so both factory methods build the same wrapper around an
        // already allocated slot.
        return new MinetraXUpdateQuery(page, slot);
    }

    /** 
     * creates an object with the default layout code, without initializing it.
     */
    public static MinetraXUpdateQuery newMinetraXUpdateQuery(Page page, int slot) {
        return new MinetraXUpdateQuery(page, slot);
    }

    /**
     * Allocates a fresh slot on the owner document's page and returns a wrapper for it.
     */
    public static MinetraXUpdateQuery createMinetraXUpdateQuery(DomDocument owner) {
        Session session = owner.getSession();
        long ps = 0;
        int len;
        /*
         * Packed fields:
         *     byte flags
         **/
        len = 1;
        /*
         * Packed fields:
         *     packedInt capacity
         *     packedLong root
         **/
        len += 2;
        // The length is 3 bytes: one for flags and one for each packed field, as listed in the
        // comments above.
        ps = allocateObject(session, owner.getPageid(), len);
        Page page = StoredObject.getPageFromPS(session, ps);
        int slot = StoredObject.getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Only the flags byte is written here; capacity and root keep whatever the allocated bytes
        // already hold.
        data[start] = 127;
        return new MinetraXUpdateQuery(page, slot);
    }

    /**
     *  Getter for 'ownerObject' field 
     **/

    DomDocument
getOwnerObject(
) {
        // The owner object is always read from slot 0 of the page named by the owner id.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }

    /**
     *  Get and set for 'operations' array field 
     **/

    int
getOperationsCapacity(
) {
        // Reads the packed capacity, which is the first field after the flags byte.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end offset at or before the start offset means the slot holds no live object, so
        // access fails with OBJECT_DEAD instead of reading stray bytes.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        // A first byte of -128 or -127 makes this slot a redirect: -128 stores a relative
        // page-and-slot diff just after it, -127 takes the target from getForwardedOid. After one
        // hop the target's bounds are only asserted, not checked again. The same resolution is
        // repeated in every accessor below.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 0x1b)):slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        // skip "flags" field
        pos += 1;
        return StoredObject.unpackInt(data, pos);
    }

    private void
extendOperationsCapacity(
) {
        // Grows the operations array by 32 entries and rewrites the capacity and root fields,
        // because their packed lengths can change.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 0x1b)):slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        // skip "flags" field
        pos += 1;
        // The byte length of the capacity is recorded now so that the old root and the old field
        // length can be found.
        int capacity = StoredObject.unpackInt(data, pos);
        int capacitylen = packedIntLen(data, pos);
        long rootdiff = StoredObject.unpackLong(data, pos + capacitylen);
        // A root diff of 0 means no array nodes exist yet, so the absolute root is 0 and is not
        // converted from a relative diff.
        long root = rootdiff == 0 ? 0 : getPageAndSlot() + getRelDiff(rootdiff);
        int newcapacity = capacity + 32;
        // The field offset is stored relative to the slot start, because the slot is resolved
        // again below and its start may differ.
        int rel = pos - start;
        // The slot is resolved again after this call, because the call works on the same storage
        // and the data, slot and start read before it are not reused.
        long newroot = extendArrayCapacity(capacity, root);
        slotpage = getPage();
        data = slotpage.getDataReadWrite();
        slot = getSlot();
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 0x1b)):slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // Example: if the capacity field sat 1 byte after the old start, it is again at start + 1
        // for the start read now.
        pos = start + rel;
        // The new root is stored as a diff relative to this object's own page and slot, the
        // inverse of the getRelDiff conversion used when reading.
        long newrootdiff = getAbsDiff(newroot-getPageAndSlot());
        // The old field length is compared with the new one, so the bytes after the root field
        // move only when the packed lengths change.
        int oldlen = capacitylen + packedLongLen(rootdiff);
        int newcapacitylen = StoredObject.packedLongLen(newcapacity);
        int len = newcapacitylen + StoredObject.packedLongLen(newrootdiff);
        // Shrinking removes the extra bytes at the field position; growing asks enlarge for more
        // room.
        if (len < oldlen) {
            shrinkObject(data, slot, pos, oldlen - len);
        } else if (len > oldlen) {
            // When enlarge returns true, the object may have been moved, so the slot is resolved
            // once more and pos is set again from its offset relative to the start.
            if (enlarge(data, slot, pos, len - oldlen)) {
                int relative = pos - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start+1));
                    } else {
                        refps = getForwardedOid();
                    }
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    assert(slot < Page.readUnsignedShort(data, 0x1b)):slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                pos = start + relative;
            }
        }
        // The root is written right after the newly sized capacity, keeping the capacity-then-root
        // order that every reader expects.
        StoredObject.packInt(data, pos, newcapacity);
        StoredObject.packLong(data, pos + newcapacitylen, newrootdiff);
    }

    /**
     * ensures that the operations array has the specified capacity
     **/
    void
ensureOperationsCapacity(
        int capacity
) {
        // Each pass adds 32 entries. Example: capacity 0 and a request for 70 run three passes, 0
        // to 32 to 64 to 96. A request at or below the current capacity does nothing.
        while (getOperationsCapacity() < capacity) {
            extendOperationsCapacity();
        }
    }

    /**
     * getter function for the operations array
     **/
    EditOperation
getOperations(
        int index
) {
        // Reads capacity and root, then looks up one entry of the packed array and wraps the
        // referenced slot.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 0x1b)):slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        // skip "flags" field
        pos += 1;
        int capacity = StoredObject.unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        assert(pos < end);
        long root = StoredObject.unpackLong(data, pos);
        root = root == 0 ? 0 : getPageAndSlot() + getRelDiff(root);
        long id = getPackedArrayEntry(capacity, root, index);
        // A stored id of 0 is an empty entry and comes back as null.
        if (id == 0) {
            return null;
        }
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return EditOperation.newEditOperation(idpage, idslot);

    }

    void
setOperations(
        int index,
        EditOperation value
) {
        // Only reads the capacity and root from the slot; the entry itself is written through
        // setPackedArrayEntry. The capacity is not extended here, and deserializeFields calls
        // ensureOperationsCapacity before writing entries.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 0x1b)):slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        // skip "flags" field
        pos += 1;
        int capacity = StoredObject.unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        assert(pos < end);
        long root = StoredObject.unpackLong(data, pos);
        root = root == 0 ? 0 : getPageAndSlot() + getRelDiff(root);
        // Null is stored as id 0, which getOperations returns as null again.
        long id = value == null ? 0 : value.getPageAndSlot();
        setPackedArrayEntry(capacity, root, index, id);

    }

    private void
deleteArrayNodesOfOperations(
) {
        // Frees the packed array nodes reached from the root. It reads the same capacity and root
        // as the getters do.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 0x1b)):slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        // skip "flags" field
        pos += 1;
        int capacity = StoredObject.unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        assert(pos < end);
        long root = StoredObject.unpackLong(data, pos);
        root = root == 0 ? 0 : getPageAndSlot() + getRelDiff(root);
        deleteArrayNodes(capacity, root);
    }


    @Override
    protected void deleteAnyArrayNodes() {
        // This is the only array field, so the generic array cleanup only has to handle the
        // operations array.
        deleteArrayNodesOfOperations();
    }

    @Override
    public MinetraXUpdateQuery cloneObjectTo(Session session) {
        // The page is flushed first and then fetched by the same page id through the target
        // session, so the clone wraps the same slot number on that session's page.
        Page origPage = this.getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new MinetraXUpdateQuery(clonePage, this.getSlot());
    }

    @Override
    protected SerialFrame
serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
    {
        // Stream order is the raw flags byte, the capacity as an int, then one writeObject per
        // index up to capacity, with null for empty entries. deserializeFields reads them in that
        // order.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 0x1b)):slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        int value = data[pos];
        serializer.writeByte((byte) value);
        pos += 1;
        int capacity = StoredObject.unpackInt(data, pos);
        // The capacity's length is computed from the decoded value here, not by scanning the bytes
        // as the getters do.
        pos += StoredObject.packedIntLen(capacity);
        long rootdiff = StoredObject.unpackLong(data, pos);
        pos += StoredObject.packedLongLen(rootdiff);
        long root = rootdiff == 0 ? 0 : getPageAndSlot() + getRelDiff(rootdiff);
        serializer.writeInt(capacity);
        for (int i=0; i<capacity; i++) {
            EditOperation object;
            long id = getPackedArrayEntry(capacity, root, i);
            if (id == 0) {
                object = null;
            } else {
                Page idpage = getPageFromPS(id);
                int idslot = getSlotFromPS(id);
                object = EditOperation.newEditOperation(idpage, idslot);
            }
            serializer.writeObject(object);
        }
        // The post-process hook runs only after every array entry has been written.
        serializePostProcess(serializer);
        return stack;
    }

    @Override
    protected DeserializeStep
deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
        // Flags are read before any allocation, because the stream places them first and they are
        // copied into the new slot once it exists.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        long ps = 0;
        int len;
        /*
         * Packed fields:
         *     byte flags
         **/
        len = 1;
        /*
         * Packed fields:
         *     packedInt capacity
         *     packedLong root
         **/
        len += 2;
        // The new slot goes on the page of the deserializer's current owner, not on a page taken
        // from the stream.
        StoredObject owner = deserializer.currentOwner();
        ps = allocateObject(session, owner.getPageid(), len);
        Page page = StoredObject.getPageFromPS(session, ps);
        int slot = StoredObject.getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = StoredObject.getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++)
        {
            data[start + i] = flags[i];
        }
        // This wrapper is bound to the new slot before capacity and entries are set, because those
        // calls resolve through getPage and getSlot.
        setPageAndSlot(page, slot);
        int capacity = deserializer.readInt();
        // Capacity grows in 32-entry steps, so the stored capacity can be larger than the number
        // of entries in the stream. Example: a stream capacity of 40 leaves a stored capacity of
        // 64.
        ensureOperationsCapacity(capacity);
        for (int i = 0; i < capacity; i++)
        {
            // Each entry starts with a type byte that chooses the layout code for the new
            // EditOperation before its fields are read.
            int type = deserializer.readByte();
            // -128 marks an empty entry
            if ( type != -128 )
            {
                EditOperation object = EditOperation.newEditOperation(null, 0, type);
                deserializer.readObject(object);
                setOperations(i, object);
            }
        }
        deserializePostProcess(deserializer);
        return stack;
    }

    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        // Reports the array's node storage and then every non-null operation as reachable.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName()+"("+getPageid()+", "+getSlot()+")");
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(StoredObject.unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert(slot < Page.readUnsignedShort(data, 0x1b)):slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        // skip "flags" field
        pos += 1;
        int capacity = StoredObject.unpackInt(data, pos);
        pos += packedIntLen(data, pos);
        assert(pos < end);
        long root = StoredObject.unpackLong(data, pos);
        root = root == 0 ? 0 : getPageAndSlot() + getRelDiff(root);
        // The array nodes are added first, so the storage that holds the references is counted as
        // well as the objects they point to.
        addPackedArrayNodes(seen, capacity, root);
        for (int i=0; i<capacity; i++) {
            // Each getOperations call resolves the slot again, so the cost grows with the
            // capacity. Empty entries pass null to addReference.
            EditOperation object = getOperations(i);
            addReference(seen, objectsToProcess, object);
        }
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
