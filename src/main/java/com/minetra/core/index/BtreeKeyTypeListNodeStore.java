/*
 * Stores one node of a singly linked list of key types as a record in a page slot, reading and
 * writing its fields straight from the page bytes. The record starts with a flag byte. Bit 0x40
 * means the key type is zero and not stored; otherwise a packed int follows. Bit 0x20 means there
 * is no next node and bit 0x10 means the next node sits at this node's page-and-slot plus one; if
 * neither is set, a packed long follows holding the distance to the next node. Every accessor
 * first resolves the slot to the record's actual bytes, following a forwarding marker if one is
 * present. Setters resize the record in place when a field's packed length changes.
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
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * In the b+tree a node in the 'keytype' linked list.
 *
 * @see IndexBase
 */
abstract class BtreeKeyTypeListNodeStore extends KeyTypeListNode {
    BtreeKeyTypeListNodeStore(Page page, int slot) {
        super(page, slot);
    }

    //*********************************************************************
    // Constructors and create methods.
    //*********************************************************************

    // default constructor for BtreeKeyTypeListNode.
    public static BtreeKeyTypeListNode newBtreeKeyTypeListNode(Page page, int slot) {
        // Wraps an existing record; nothing is read from the page until a field is accessed.
        return new BtreeKeyTypeListNode(page, slot);
    }

    // default constructor for BtreeKeyTypeListNode.
    public static BtreeKeyTypeListNode newBtreeKeyTypeListNode(Page page, int slot, int type) {
        // Builds the same wrapper as the two-argument form. deserializeFields calls it with a null
        // page to get the object it hands to ObjectDeserializeStep.
        return new BtreeKeyTypeListNode(page, slot);
    }

    // allocates and initializes a new BtreeKeyTypeListNode without a next node.
    public static BtreeKeyTypeListNode createBtreeKeyTypeListNode(IndexBase owner, int KeyType) {
        Session session = owner.getSession();
        // The size starts at one byte for the flag byte and adds the packed key type only when it
        // is non-zero. For example, key type 0 gives a one-byte record holding only flags.
        int len = 1;
        int offsetKeyType = len;
        if (KeyType != 0)
            len += packedIntLen(KeyType);
        int offsetNext = len;

        // The record is allocated with the owner's page id, so the node is placed relative to its
        // owning IndexBase.
        long ps = allocateObject(session, owner.getPageid(), len);

        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        // The slot entry at offset holds the record's start. The entry two bytes below it holds
        // the end, so end minus start is the record length.
        int start = Page.readUnsignedShort(data, offset);
        // Sets the initial flag byte before the key-type and next-node bits are added.
        data[start] = 15;
        if (KeyType == 0) {
            // Zero is never stored as an int; the 0x40 bit alone represents it, which is why the
            // length above skips it.
            data[start] |= 0x40;
        } else {
            packInt(data, start + offsetKeyType, KeyType);
        }
        // A new node has no successor, so no next-distance bytes were reserved in len.
        data[start] |= 0x20;

        return new BtreeKeyTypeListNode(page, slot);
    }


    //*********************************************************************
    // Reference to owning IndexBase.
    //*********************************************************************
    /**
     * Get the IndexBase object owning this KeyTypeListNode.
     */
    IndexBase getOwnerObject() {
        // The owner is wrapped as the IndexBase at slot 0 of the owner id's page in this node's
        // session.
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return IndexBase.newIndexBase(page, 0);
    }



    /**
     * Gets the key type field.
     *
     * @return key type field
     */
    private int getKeyTypePrivate() {
        // Each read begins with an interrupt check, so a long list walk can be cut short.
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // An end that is not past start means an empty or broken record, which is rejected with
        // error 104 rather than read.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A first byte of -128 or -127 marks a record whose fields live elsewhere. For -128 the
        // target is this node's page-and-slot plus a packed relative distance at start+1; for -127
        // it comes from getForwardedOid. Every field access repeats this resolution before it
        // reads.
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The slot must be below the slot count kept in the target page header.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // With 0x40 set no key-type bytes exist, so zero is returned without reading past the flag
        // byte.
        if ((data[start] & 0x40) != 0) {
            return 0;
        } else {
            int fs = start;
            ++fs;
            assert (fs < end);
            return unpackInt(data, fs);
        }
    }

    /**
     * Gets the key type field.
     *
     * @return key type field
     */
    @Override
    int getKeyType() {
        // Public readers pass the read-authority check; internal paths such as deserialization use
        // the unprotected variant.
        checkReadAuthority();
        return getKeyTypePrivate();
    }

    /**
     * Gets the key type field without an authority check.
     *
     * @return key type field
     */
    private int getKeyTypeUnprotected() {
        return getKeyTypePrivate();
    }

    /**
     * Sets the key type field.
     *
     * @param value new value for the field
     */
    private void setKeyTypePrivate(int value) {
        // Determines the size of the value and sets the field.
        Page slotpage = getPage();
        // The read-write view is taken up front because the flag byte and field bytes may both be
        // modified below.
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // oldlen is the byte count the key type occupies now; it stays 0 when the key type was the
        // implicit zero.
        int oldlen = 0;
        int fo = 0;
        // Clearing 0x40 first means the record is treated as holding explicit bytes. If the new
        // value is zero, the bit is set again below.
        if ((data[start] & 0x40) != 0) {
            data[start] &= ~0x40;
        } else {
            int fs = start;
            ++fs;
            fo = fs;
            assert (fo < end);
            oldlen = packedIntLen(data, fo);
        }

        // Writing zero drops the packed bytes entirely and marks the field with the flag bit,
        // keeping the record as short as possible.
        if (value == 0) {
            data[start] |= 0x40;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        } else {
            if (fo == 0) {
                int fs = start;
                ++fs;
                fo = fs;
            }
            // Only the difference between new and old packed lengths is moved. For example,
            // replacing a one-byte key type with a two-byte one enlarges the record by one byte at
            // fo.
            int len = packedIntLen(value);
            if (len < oldlen) {
                shrinkObject(data, slot, fo, (oldlen - len));
            } else if (len > oldlen) {
                // A true result from enlarge means the record was relocated. All page, slot and
                // offset values are then re-resolved from scratch, and fo is rebuilt from its
                // distance to start, so the write below lands in the moved record.
                if (enlarge(data, slot, fo, (len - oldlen))) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataReadWrite();
                    slot = getSlot();
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                        slotpage = getPageFromPS(refps);
                        data = slotpage.getDataReadWrite();
                        slot = getSlotFromPS(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fo = start + relative;
                }
            }

            // The value is written only after the space at fo has been made to match its packed
            // length.
            packInt(data, fo, value);
        }
    }

    /**
     * Sets the key type field.
     *
     * @param value new value for the field
     */
    private void setKeyType(int value) {
        checkWriteAuthority();
        setKeyTypePrivate(value);
    }

    /**
     * Sets the key type field without an authority check.
     *
     * @param value new value for the field
     */
    private void setKeyTypeUnprotected(int value) {
        setKeyTypePrivate(value);
    }

    /**
     * Gets the next node in the list, or <code>null</code> if there is none.
     *
     * @return next field
     */
    private BtreeKeyTypeListNode getNextPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // 0x20 is checked before 0x10, so a record with no successor ignores any adjacency bit.
        if ((data[start] & 0x20) != 0) {
            return null;
        } else {
			long diff;
            // The adjacent case stores no bytes: the next node is exactly one page-and-slot unit
            // after this one.
            if ((data[start] & 0x10) != 0) {
                diff = 1;
            } else {
                int fs = start;
                ++fs;
				// The next-distance bytes follow the key type, so a stored key type must be
				// skipped first.
				if ((data[start] & 0x40) == 0)
					fs += packedIntLen(data, fs);
                assert (fs < end);
                long d = unpackLong(data, fs);
                diff = getRelDiff(d);
            }
            // The stored value is a distance, not an address. For example, a decoded distance of 5
            // from a node at page-and-slot 1000 yields the node at 1005.
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            return BtreeKeyTypeListNode.newBtreeKeyTypeListNode(idpage, idslot);
        }
    }

    /**
     * Gets the next node in the list, or <code>null</code> if there is none.
     *
     * @return next field
     */
    @Override
    BtreeKeyTypeListNode getNext() {
        // Read authority is checked here; addAllReferences uses the unprotected variant instead.
        checkReadAuthority();
        return getNextPrivate();
    }

    /**
     * Gets the next node in the list without an authority check.
     *
     * @return next field
     */
    private BtreeKeyTypeListNode getNextUnprotected() {
        return getNextPrivate();
    }

    /**
     * Sets the next field.
     *
     * @param value new value for the field
     */
    private void setNextPrivate(BtreeKeyTypeListNode value) {
        // Determines the size of the value and sets the field.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // oldlen counts the bytes the current next distance occupies. It is 0 when the successor
        // was null or adjacent, since those store nothing.
        int oldlen = 0;
        int fo = 0;
        // Clearing the old null or adjacency bit lets exactly one of the three encodings be set
        // below.
        if ((data[start] & 0x20) != 0) {
            data[start] &= ~0x20;
        } else if ((data[start] & 0x10) != 0) {
            data[start] &= ~0x10;
        } else {
            int fs = start;
            ++fs;
			if ((data[start] & 0x40) == 0)
				fs += packedIntLen(data, fs);
            fo = fs;
            assert (fo < end);
            oldlen = packedLongLen(data, fo);
        }

        // A null successor is only the 0x20 bit; any previously stored distance bytes are removed.
        if (value == null) {
            int fs = start;
            data[fs] |= 0x20;
            if (oldlen != 0)
                shrinkObject(data, slot, fo, oldlen);
        } else {
            // The distance is measured between page-and-slot values. It cannot be zero, because a
            // node linking to itself is not allowed.
            long diff = (value.getPageAndSlot() - getPageAndSlot());
            assert (diff != 0) : diff;
            // A distance of exactly one is stored as the 0x10 bit alone, saving the packed long.
            if (diff == 1) {
                int fs = start;
                data[fs] |= 0x10;
                if (oldlen != 0)
                    shrinkObject(data, slot, fo, oldlen);
            } else {
                // The signed distance is converted with getAbsDiff into the form that getRelDiff
                // reads back in getNextPrivate.
                long d = getAbsDiff(diff);
                if (fo == 0) {
                    int fs = start;
                    ++fs;
					if ((data[start] & 0x40) == 0)
						fs += packedIntLen(data, fs);
                    fo = fs;
                }
                // The record grows or shrinks by the difference between the new and old packed
                // lengths, as in setKeyTypePrivate.
                int len = packedLongLen(d);
                if (len < oldlen) {
                    shrinkObject(data, slot, fo, (oldlen - len));
                } else if (len > oldlen) {
                    // If enlarge moves the record, everything is re-resolved and fo is restored
                    // from its distance to start before packing.
                    if (enlarge(data, slot, fo, (len - oldlen))) {
                        int relative = fo - start;
                        slotpage = getPage();
                        data = slotpage.getDataReadWrite();
                        slot = getSlot();
                        offset = getOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start)
                            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
                        if (data[start] <= -127) {
                            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
                            slotpage = getPageFromPS(refps);
                            data = slotpage.getDataReadWrite();
                            slot = getSlotFromPS(refps);
                            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                            offset = getOffset(data, slot);
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert (end > start);
                        }
                        fo = start + relative;
                    }
                }
                packLong(data, fo, d);
            }
        }
    }

    /**
     * Sets the next field.
     *
     * @param value new value for the field
     */
    void setNext(BtreeKeyTypeListNode value) {
        // setNext is the write-checked entry that BtreeKeyTypeListNode.setNextBase reaches.
        checkWriteAuthority();
        setNextPrivate(value);
    }

    /**
     * Sets the next field without an authority check.
     *
     * @param value new value for the field
     */
    private void setNextUnprotected(BtreeKeyTypeListNode value) {
        setNextPrivate(value);
    }

    //**********************************************************************
    // Session "Reachability by clone" support.
    //**********************************************************************

    @Override
    public BtreeKeyTypeListNode cloneObjectTo(Session session) {

        // The page is flushed first so the target session reads current bytes when it opens the
        // same page id.
        Page origPage = getPage();
        origPage.flush();

        // The clone shares this node's page id and slot and only switches sessions; the record
        // bytes are not copied.
        Page clonePage = session.getPage(origPage.getPageId());
        return new BtreeKeyTypeListNode(clonePage, getSlot());
    }

    //**********************************************************************
    // DataStreamWriter
    //**********************************************************************

    /**
     * Serialize all fields of this BtreeKeyTypeListNode. The next node, if it
     * is stored as a reference, is pushed as a separate object continuation.
     *
     * @param serializer the serializer for the page.
     *
     * @exception java.io.IOException when serialization fails.
     */
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        // The flag byte is written unchanged, so the reader learns from it which fields follow.
        int value = data[fs];
        serializer.writeByte((byte) value);
        ++fs;
        // The key type is copied as its raw packed bytes, only when it is stored explicitly.
        if ((data[start] & 0x40) == 0) {
            assert (fs < end);
            int len = packedIntLen(data, fs);
            serializer.writeRawBytes(data, fs, len);
            fs += len;
        }
        // A null or adjacent successor has nothing more to send, so only the post-processing
        // continuation is pushed.
        if ((data[start] & 0x20) != 0 || (data[start] & 0x10) != 0) {
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
            return stack;
        }
        // fs is advanced past the distance bytes so the continuation starts after the last field
        // of this record.
        long d = unpackLong(data, fs);
        fs += packedLongLen(d);
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        BtreeKeyTypeListNode value1 = BtreeKeyTypeListNode.newBtreeKeyTypeListNode(idpage, idslot);
        // The object step is pushed on top of the continuation, so the next node is serialized
        // before this node's post-processing runs.
        stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
        stack = new ObjectSerializeStep(value1, stack);
        return stack;
    }

    private class SerializerContinuationNext extends FieldSerializerContinuation {
        SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            // Runs this node's post-processing after any referenced next node has been handled.
            slotpage.getDataReadOnly();
            BtreeKeyTypeListNodeStore.this.serializePostProcess(serializer);
            return stack;
        }
    }

    //**********************************************************************
    // Deserialization
    //**********************************************************************

    /**
     * Deserialize all fields of this BtreeKeyTypeListNode. The next node, if
     * it was serialized as a reference, is restored after it has been
     * deserialized itself.
     *
     * @param deserializer the deserializer for the page.
     *
     * @exception java.io.IOException when deserialization fails.
     */
    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // One flag byte leads each serialized node, mirroring the single byte written first by
        // serializeFields.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        // One byte is reserved for each field present. setKeyTypeUnprotected and
        // setNextUnprotected grow the record when a field packs longer.
        int len = 1;
		if ((flags[0] & 0x40) == 0)
			++len;
		if ((flags[0] & 0x20) == 0 && (flags[0] & 0x10) == 0)
			++len;
		StoredObject owner = deserializer.currentOwner();
		// The new record is allocated relative to the deserializer's current owner, not to the
		// page it was written from.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < numflags; ++i) {
			data[start + i] = flags[i];
		}
		// The wrapper is bound to the new record before the setters run, because they resolve the
		// slot through it.
		setPageAndSlot(page, slot);
		// The key type is set without an authority check, since restoring data is not a user
		// write.
		if ((flags[0] & 0x40) == 0) {
			int value = deserializer.readInt();
			setKeyTypeUnprotected(value);
		}
		// For null or adjacent successors the copied flag bits already encode the link, so only
		// post-processing remains.
		if ((flags[0] & 0x20) != 0 || (flags[0] & 0x10) != 0) {
			stack = new DeserializerContinuationNext(null, flags, stack);
			return stack;
		}
		int type = deserializer.readByte();
		// A type byte of -128 leaves the link unset and only schedules post-processing.
		if (type == -128) {
			stack = new DeserializerContinuationNext(null, flags, stack);
			return stack;
		}
		// A placeholder node with no page is built to receive the deserialized successor.
		BtreeKeyTypeListNode value = BtreeKeyTypeListNode.newBtreeKeyTypeListNode(null, 0, type);
		stack = new DeserializerContinuationNext(value, flags, stack);
		// The object step runs before the continuation, so the successor exists before
		// setNextUnprotected links to it.
		stack = new ObjectDeserializeStep(value, stack);
		return stack;
    }

    private class DeserializerContinuationNext extends DeserializeStep {
        private final BtreeKeyTypeListNode value;
        private final byte[] flags;

        DeserializerContinuationNext(BtreeKeyTypeListNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {

            // The link is written only when a successor object was deserialized; otherwise the
            // flag bits from the stream stand.
            if (value != null) {
                BtreeKeyTypeListNodeStore.this.setNextUnprotected(value);
            }
            BtreeKeyTypeListNodeStore.this.deserializePostProcess(deserializer);
            return stack;
        }
    }


    //**********************************************************************
    // Gather all references in a data structure.
    //**********************************************************************

    /**
     * Adds the next node and the non-XOD object references of this node.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
        // The successor is read without an authority check and may be null at the end of the list.
        BtreeKeyTypeListNode object = this.getNextUnprotected();
        this.addReference(seen, objectsToProcess, object);
        this.addNonXodObjectReferences(seen, objectsToProcess);
    }


}
