/*
 * Stores a linked-list node as a compact byte record in a page slot: one flag byte, an optional
 * packed int key type, and an optional packed relative offset to the next node. Flag bits 0x40,
 * 0x20 and 0x10 mark a key type of 0, a null next link, and a next node at this node's
 * page-and-slot value plus 1, and in those cases no field bytes are stored. Each accessor finds
 * the record through the slot table, follows a redirect when the first byte is -128 or -127, and
 * then reads or rewrites fields in place, shrinking or enlarging the record when a packed length
 * changes. Getters and setters that check authority delegate to private versions, and the
 * unprotected variants serve deserialization and reference walking. Serialization writes the flags
 * and the key type, then queues the next node as its own step, and deserialization links that node
 * later in a continuation.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class ConcurrentKeyTypeListNodeStore extends KeyTypeListNode {

    ConcurrentKeyTypeListNodeStore(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing record at this page and slot; no bytes are read or written here.
     */
    public static ConcurrentKeyTypeListNode newConcurrentKeyTypeListNode(Page page, int slot) {
        return new ConcurrentKeyTypeListNode(page, slot);
    }

    /**
     * The type argument has no effect on the node that is built. deserializeFields calls this with
     * a null page and slot 0 to get an object that it then hands to an ObjectDeserializeStep.
     */
    public static ConcurrentKeyTypeListNode newConcurrentKeyTypeListNode(Page page, int slot, int type) {
        return new ConcurrentKeyTypeListNode(page, slot);
    }

    /**
     * Allocates a record on the owner's page and writes its flag byte, storing KeyType as a packed
     * int after the flags unless it is 0. A new node always starts with no next link, because bit
     * 0x20 is always set. Example: KeyType 0 gives a one-byte record whose flag byte is 15 | 0x40
     * | 0x20, while KeyType 5 gives 1 + packedIntLen(5) bytes with the packed value at start + 1.
     */
    public static ConcurrentKeyTypeListNode createConcurrentKeyTypeListNode(DomLibraryChild owner, int KeyType) {
        Session session = owner.getSession();
        int len = 1;
        int offsetKeyType = len;
        if (KeyType != 0) {
            len += packedIntLen(KeyType);
        }
        int offsetNext = len;
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 15;
        if (KeyType == 0) {
            data[start] |= 0x40;
        } else {
            packInt(data, start + offsetKeyType, KeyType);
        }
        data[start] |= 0x20;
        return new ConcurrentKeyTypeListNode(page, slot);
    }

    /**
     * Resolves the owner id to a page in this object's session and wraps slot 0 of that page as
     * the owning library child.
     */
    DomLibraryChild getOwnerObject() {
        long id = getOwnerId();

        Page page = getSession().getPage(id);

        return DomLibraryChild.newDomLibraryChild(page, 0);
    }

    /**
     * Finds the record through the slot table: the unsigned short at offset is the start, and the
     * unsigned short two bytes before it is the end. An empty or inverted range is rejected with
     * error 104.
     */
    private int getKeyTypePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        // A first byte of -128 or -127 marks a redirect, and byte values cannot go lower. For
        // -128, the packed long that follows gives a relative offset added to this object's
        // page-and-slot value; for -127, the target comes from getForwardedOid. The target record
        // is then read instead.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        // Bit 0x40 means the key type is 0 and no bytes are stored for it; otherwise the packed
        // int starts right after the flag byte.
        if ((data[start] & 0x40) != 0) {
            return 0;
        }
        int pos = start;
        pos++;
        assert pos < end;
        return unpackInt(data, pos);
    }

    /**
     * Checks read authority before reading; getKeyTypeUnprotected reads the same value without the
     * check.
     */
    @Override
    int getKeyType() {
        checkReadAuthority();
        return getKeyTypePrivate();
    }

    private int getKeyTypeUnprotected() {
        return getKeyTypePrivate();
    }

    /**
     * Rewrites the key type in place. oldlen is the byte count of the packed int stored now, or 0
     * when bit 0x40 shows that none is stored. Clearing 0x40 at the start is reversed below when
     * the new value is 0.
     */
    private void setKeyTypePrivate(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        if ((data[start] & 0x40) != 0) {
            data[start] &= ~0x40;
        } else {
            int pos = start;
            pos++;
            fieldOffset = pos;
            assert fieldOffset < end;
            oldlen = packedIntLen(data, fieldOffset);
        }
        // A zero value is kept as the flag alone, so any old field bytes are cut out of the
        // record.
        if (value == 0) {
            data[start] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
        } else {
            if (fieldOffset == 0) {
                int pos = start;
                pos++;
                fieldOffset = pos;
            }
            // Resizes the field to the new packed length: fewer bytes shrink the record, more
            // bytes enlarge it, and an equal length writes over the old bytes. Example: replacing
            // a one-byte packed value with one that needs three bytes enlarges the record by 2 at
            // fieldOffset.
            int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, fieldOffset, oldlen - len);
            } else {
                // When enlarge returns true, the record's location is treated as changed. The slot
                // and any redirect are resolved again, and fieldOffset is rebuilt from its
                // distance to the record start, which for the key type is always 1.
                if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
                    int relative = fieldOffset - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                    }
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                        } else {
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
            }
            packInt(data, fieldOffset, value);
        }
    }

    private void setKeyType(int value) {
        checkWriteAuthority();
        setKeyTypePrivate(value);
    }

    private void setKeyTypeUnprotected(int value) {
        setKeyTypePrivate(value);
    }

    /**
     * Returns null when bit 0x20 is set. With bit 0x10 the next node is at this node's
     * page-and-slot value plus 1. Otherwise a packed long, placed after the flag byte and after
     * the key type if one is stored, gives the offset decoded by getRelDiff. The offset is always
     * added to this object's own page-and-slot value, even when the bytes came from a redirect
     * target.
     */
    private ConcurrentKeyTypeListNode getNextPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        if ((data[start] & 0x20) != 0) {
            return null;
        }
        long diff;
        if ((data[start] & 0x10) != 0) {
            diff = 1;
        } else {
            int pos = start;
            pos++;
            if ((data[start] & 0x40) == 0) {
                pos += packedIntLen(data, pos);
            }
            assert pos < end;
            long encoded = unpackLong(data, pos);
            diff = getRelDiff(encoded);
        }
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return ConcurrentKeyTypeListNode.newConcurrentKeyTypeListNode(idpage, idslot);
    }

    @Override
    ConcurrentKeyTypeListNode getNext() {
        checkReadAuthority();
        return getNextPrivate();
    }

    private ConcurrentKeyTypeListNode getNextUnprotected() {
        return getNextPrivate();
    }

    /**
     * Clears whichever link flag is set, 0x20 or 0x10, or else measures the stored packed long so
     * that it can be resized. The code expects at most one of these two bits to be set at a time.
     */
    private void setNextPrivate(ConcurrentKeyTypeListNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        if ((data[start] & 0x20) != 0) {
            data[start] &= ~0x20;
        } else {
            if ((data[start] & 0x10) != 0) {
                data[start] &= ~0x10;
            } else {
                int pos = start;
                pos++;
                if ((data[start] & 0x40) == 0) {
                    pos += packedIntLen(data, pos);
                }
                fieldOffset = pos;
                assert fieldOffset < end;
                oldlen = packedLongLen(data, fieldOffset);
            }
        }
        // A null link is kept as bit 0x20 alone, and any old offset bytes are removed.
        if (value == null) {
            int pos = start;
            data[pos] |= 0x20;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }
        // The link is stored relative to this node, and a node may not link to itself. Example: a
        // next node at this value + 1 sets only bit 0x10, while one at this value + 300 stores
        // getAbsDiff(300) as a packed long.
        long diff = value.getPageAndSlot() - getPageAndSlot();
        assert diff != 0 : diff;
        if (diff == 1) {
            int pos = start;
            data[pos] |= 0x10;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }
        long encoded = getAbsDiff(diff);
        // When no offset bytes existed before, the field goes after the flag byte, and also after
        // the key type if one is stored.
        if (fieldOffset == 0) {
            int pos = start;
            pos++;
            if ((data[start] & 0x40) == 0) {
                pos += packedIntLen(data, pos);
            }
            fieldOffset = pos;
        }
        int len = packedLongLen(encoded);
        if (len < oldlen) {
            shrinkObject(data, slot, fieldOffset, oldlen - len);
        } else {
            // Relocation is handled the same way as in setKeyTypePrivate. Here the saved distance
            // is 1 plus the packed length of the key type, if one is stored.
            if (len > oldlen && enlarge(data, slot, fieldOffset, len - oldlen)) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
                }
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
                    } else {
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
        }
        packLong(data, fieldOffset, encoded);
    }

    void setNext(ConcurrentKeyTypeListNode value) {
        checkWriteAuthority();
        setNextPrivate(value);
    }

    private void setNextUnprotected(ConcurrentKeyTypeListNode value) {
        setNextPrivate(value);
    }

    /**
     * Flushes the original page, then fetches the page with the same id from the target session.
     * The clone keeps the original slot number.
     */
    @Override
    public ConcurrentKeyTypeListNode cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new ConcurrentKeyTypeListNode(clonePage, getSlot());
    }

    /**
     * Writes the flag byte and the raw packed key type bytes; the offset to the next node is not
     * written here. Instead the next node is decoded, and an ObjectSerializeStep for it is pushed
     * above the continuation frame, with pos moved past the offset bytes. When the link is null or
     * adjacent, only the continuation is pushed.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + '(' + getPageid() + ", " + getSlot() + ')');
        }
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
            } else {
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
        int pos = start;
        int flagByte = data[pos];
        serializer.writeByte((byte) flagByte);
        pos++;
        if ((data[start] & 0x40) == 0) {
            assert pos < end;
            int len = packedIntLen(data, pos);
            serializer.writeRawBytes(data, pos, len);
            pos += len;
        }
        if ((data[start] & 0x20) == 0
                && (data[start] & 0x10) == 0) {
            long encoded = unpackLong(data, pos);
            pos += packedLongLen(encoded);
            long diff = getRelDiff(encoded);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            ConcurrentKeyTypeListNode nextNode = ConcurrentKeyTypeListNode.newConcurrentKeyTypeListNode(idpage, idslot);
            stack = new SerializerContinuationNext(slotpage, start, end, pos, stack);
            stack = new ObjectSerializeStep(nextNode, stack);
        } else {
            stack = new SerializerContinuationNext(slotpage, start, end, pos, stack);
        }
        return stack;
    }

    private class SerializerContinuationNext extends FieldSerializerContinuation {
        SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        /**
         * Requests the page's data for reading and discards the result, then runs this object's
         * shared post-processing.
         */
        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            slotpage.getDataReadOnly();
            serializePostProcess(serializer);
            return stack;
        }
    }

    /**
     * Reads the single flag byte and allocates a record of one byte for the flags plus one byte
     * for each field that the flags say is stored. setKeyTypeUnprotected later resizes the key
     * type bytes to fit the value it reads.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        int len = 1;
        if ((flags[0] & 0x40) == 0) {
            len++;
        }
        if ((flags[0] & 0x20) == 0
                && (flags[0] & 0x10) == 0) {
            len++;
        }
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // Binds this object to the new record before setKeyTypeUnprotected runs, because that
        // method finds the record through getPage and getSlot.
        setPageAndSlot(page, slot);
        if ((flags[0] & 0x40) == 0) {
            int value = deserializer.readInt();
            setKeyTypeUnprotected(value);
        }
        if ((flags[0] & 0x20) == 0
                && (flags[0] & 0x10) == 0) {
            // A type byte of -128 means no next object is read and no link is set. Any other value
            // creates a placeholder node, whose ObjectDeserializeStep is pushed above the
            // continuation that will link it.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationNext(null, flags, stack);
            } else {
                ConcurrentKeyTypeListNode value = ConcurrentKeyTypeListNode.newConcurrentKeyTypeListNode(null, 0, type);
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        } else {
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }

    private class DeserializerContinuationNext extends DeserializeStep {
        private final ConcurrentKeyTypeListNode value;
        private final byte[] flags;

        DeserializerContinuationNext(ConcurrentKeyTypeListNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        /**
         * Linking happens in this continuation, below the next node's ObjectDeserializeStep,
         * because setNextPrivate computes the offset from value.getPageAndSlot().
         */
        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (value != null) {
                setNextUnprotected(value);
            }
            deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * Adds the next node, read without an authority check, and then the references gathered by
     * addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        ConcurrentKeyTypeListNode object;
        object = getNextUnprotected();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
