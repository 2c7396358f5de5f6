/*
 * Stores an insert-append edit operation as a variable-length record in a page slot: a flags byte
 * whose low seven bits hold the type, then a packed length and the select string (or an 8-byte
 * big-string id when the encoded string exceeds half the page size), then a packed relative
 * reference to the node to insert. Every accessor first resolves the slot, following a forward
 * marker to the record's real location, and then walks the fields in that fixed order. Setters
 * shrink or enlarge the record at the field's offset and resolve the slot again after a successful
 * enlarge. Serialization and deserialization handle the insert node through chained frames instead
 * of inline.
 */
package com.minetra.xupdate;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

abstract class InsertAppendStore extends Insert {

    InsertAppendStore(Page page, int slot) { super(page, slot); }

    public static InsertAppend newInsertAppend(Page page, int slot) { return new InsertAppend(page, slot); }
    public static InsertAppend newInsertAppend(Page page, int slot, int type) { return new InsertAppend(page, slot); }

    /**
     * Sizes the record field by field, allocates it on the owner's page, and then writes the flags
     * byte and the select. On a 4096-byte page, a select with encoded length 3000 exceeds 2048, so
     * it is stored out of line and its length prefix holds 8, the size of the id.
     */
    public static InsertAppend createInsertAppend(DomDocument owner, int Type, String Select) {
        Session session = owner.getSession();
        int len = 1;
        int  lengthSelect = 0;
        boolean bigSelect = false;
        int offsetlengthSelect = len;
        lengthSelect = Page.encodedLength(Select);
        if (lengthSelect > session.getPageSize() / 2) {
            bigSelect = true;
            lengthSelect = 8; // big string id
        }        
        len += packedIntLen(lengthSelect);
        int offsetSelect = len;
        len += lengthSelect;        int offsetInsertNode = len;
        // Reserves a single byte for the insert node reference field.
        len++;
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int  offset = getOffset(data, slot);
        // The slot entry holds the record's start offset, and the unsigned short two bytes before
        // it holds the end offset.
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 0;
        // Masking with 0x7f keeps the flags byte in 0..127, so it is never read as a forward
        // marker (-128 or -127).
        data[start] |= (Type & 0x7f) << 0;
        packInt(data, start+offsetlengthSelect, lengthSelect);
        if (bigSelect){
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, Select);
            // The buffer is fetched from the page again after packBigString, so the id is written
            // into the page's current array.
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetSelect, stringId);
        } else {
            Page.writeString(data, start+offsetSelect, Select);
        }
        return new InsertAppend(page, slot);
    }

    /**
     * Treats the owner id as a page id and wraps slot 0 of that page as the owning document.
     */
    DomDocument getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomDocument.newDomDocument(page, 0);
    }            

    ////////////////////////////////////////////////////////



    ///// field code for field Select (the select statement, points to the node to which the insert must be done).

    private String getSelectPrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        // An end offset that is not past the start marks a deleted record, which is reported as
        // OBJECT_DEAD.
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        // A first byte of -128 or -127 marks a forwarded record. -128 is followed by a packed
        // value that getRelDiff turns into an offset from this object's page-and-slot, and -127
        // defers to getForwardedOid. The lookup then repeats on the target slot.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // The unsigned short at offset 27 of the target page bounds the valid slot numbers.
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // Skips the flags byte to reach the select's length prefix.
        int fs = start;
        fs++;
        assert fs < end;
        int stringlength = unpackInt(data, fs);
        fs += packedIntLen(stringlength);
        final int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // A leading zero byte with a non-zero length marks an out-of-line string whose 8-byte id
        // is stored in place. An empty select is never treated as big.
        if ((data[fs] == 0) && (stringend > fs)) {
            assert (stringend - fs) == 8;
            long stringId = getBigStringId(data, fs);
            return unpackBigString(getSession(), stringId);
        } else {
            return Page.decodeString(data, fs, stringend);
        }
    }

    @Override
    String getSelect() {
        // Only this entry point checks read authority; the private reader does not.
        checkReadAuthority();
        return getSelectPrivate();
    }

    private String getSelectUnprotected() {
        return getSelectPrivate();
    }

    /**
     * Rewrites the select field in place. It measures the old prefix plus payload, computes the
     * new size, shrinks or enlarges the record by the difference at the field offset, and then
     * writes the new prefix and the string or id. For example, if both prefixes take one byte,
     * replacing a 10-byte select with a 4-byte one shrinks the record by 6 bytes.
     */
    private void setSelectPrivate(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        int fs = start;
        fs++;
        fo = fs;
        assert fo < end;
        int stringlength = unpackInt(data, fo);
        int stringlengthlength = packedIntLen(stringlength);
        final int stringstart = fo + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // Remembers an existing big-string id so the new value can reuse it or delete it.
        if ((data[stringstart] == 0) && (stringlength > 0)) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }
        int len = Page.encodedLength(value);        
        boolean bigString = false;
        // Uses the same half-page threshold as creation, so a value longer than that is stored as
        // an 8-byte id.
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        int stringlength1 = len;
        int stringlengthlength1 = packedIntLen(stringlength1);
        len += stringlengthlength1;
        // Only a successful enlarge looks the record up again; after a shrink the current buffer
        // and offsets are used as they are.
        if (len < oldlen) {
            shrinkObject(data, slot, fo, (oldlen - len));
        } else if (len > oldlen && enlarge(data, slot, fo, (len - oldlen))) {
            // When enlarge returns true, the buffer, slot and offsets are fetched again from
            // scratch, including any forward marker. The field's distance from the record start is
            // saved first and then reapplied.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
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
                assert (end > start);
            }
            fo = start + relative;
        }
        packInt(data, fo, stringlength1);
        fo += stringlengthlength1;
        if (bigString) {
            // When the value was already big, repackBigString replaces the content under the
            // existing id. The id bytes are still at fo, because old and new sizes are both the
            // 8-byte id with the same prefix, so no resize took place.
            if (wasBigString != 0) {
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = packBigString(getSession(), getOwnerId(), value);                
                setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
            }
        } else {
            // Going from big to inline deletes the out-of-line string, and the buffer is fetched
            // again before the inline text is written.
            if (wasBigString != 0 ) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fo, value);
        }
    }

    @Override
    void setSelect(String value) {
        // Write authority is checked here only; deserialization calls the unprotected variant
        // instead.
        checkWriteAuthority();
        setSelectPrivate(value);
    }

    private void setSelectUnprotected(String value) {
        setSelectPrivate(value);
    }    //// field code for field InsertNode (the node to be inserted).

    /**
     * Skips the flags byte and the whole select field, then reads the packed reference. A value of
     * 0 means no node; any other value is turned by getRelDiff into an offset added to this
     * object's page-and-slot.
     */
    private DomNode getInsertNodePrivate() {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fs = start;
        fs ++;
        // packedIntLen(data, fs) measures the prefix bytes at fs, and adding the stored length
        // skips the select payload or its 8-byte id.
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        assert fs < end;
        long d = unpackLong(data, fs);
        if (d == 0) {
            return (DomNode)null;
        }
        long diff = getRelDiff(d);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return DomNode.newDomNode(idpage, idslot);
    }

    @Override
    DomNode getInsertNode() {
        checkReadAuthority();
        return getInsertNodePrivate();
    }

    private DomNode getInsertNodeUnprotected() {
        return getInsertNodePrivate();
    }

    /**
     * Stores the node as its page-and-slot difference from this object, encoded by getAbsDiff,
     * with 0 reserved for null. A zero difference is asserted against. The record is then resized
     * like the select field before the packed value is written.
     */
    private void setInsertNodePrivate(DomNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs ++;
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
        fo = fs;
        assert fo < end;
        // The old size is measured from the packed bytes already in place, so the resize moves
        // only the difference.
        oldlen = packedLongLen(data, fo);
        long d;
        if (value == (DomNode)null) {
            d = 0;
        } else {
            long diff = value.getPageAndSlot() - getPageAndSlot();
            assert (diff != 0): diff;
            d = getAbsDiff(diff);
        }
        int  len = packedLongLen(d);
        if (len < oldlen) {
            shrinkObject(data, slot, fo, (oldlen - len));
        } else if (len > oldlen && enlarge(data, slot, fo, (len - oldlen))) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
                } else {
                    refps = getForwardedOid();
                }
                slotpage = getPageFromPS(refps);
                data = slotpage.getDataReadWrite();
                slot = getSlotFromPS(refps);
                assert slot < Page.readUnsignedShort(data, 27): slot;
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                assert end > start;
            }
            fo = start + relative;
        }
        packLong(data, fo, d);
    }

    void setInsertNode(DomNode value) {
        // Write authority is checked here only; deserialization calls the unprotected variant
        // instead.
        checkWriteAuthority();
        setInsertNodePrivate(value);

    }

    private void setInsertNodeUnprotected(DomNode value) {
        setInsertNodePrivate(value);
    }


    
	/**
	 * Frees the select's out-of-line string if it has one. The select is the only field that can
	 * hold a big string, so nothing else is inspected.
	 */
	@Override
	protected void deleteAnyBigStrings() {
	    Page slotpage = getPage();
	    byte[] data = slotpage.getDataReadOnly();
	    int slot = getSlot();
	    int offset = getOffset(data, slot);
	    int start = Page.readUnsignedShort(data, offset);
	    int end = Page.readUnsignedShort(data, offset - 2);
	    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot()
	            + ")");
	    if (data[start] <= -127) {
	        long refps;
	        if (data[start] == -128) {
	            refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
	        } else {
	            refps = getForwardedOid();
	        }
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadOnly();
	        slot = getSlotFromPS(refps);
	        assert slot < Page.readUnsignedShort(data, 27): slot;
	        offset = getOffset(data, slot);
	        start = Page.readUnsignedShort(data, offset);
	        end = Page.readUnsignedShort(data, offset-2);
	        assert end > start;
	    }

	    int fs = start;
	    fs++;
	    int stringstart = fs;
	    
		assert fs < end;
	    int stringlength = unpackInt(data, fs);
	    stringstart += packedIntLen(stringlength);
	    assert stringstart <= end;
	    
	    if ((data[stringstart] == 0) && (stringlength > 0)) {
	        assert stringlength == 8 : stringlength;
			long stringId = getBigStringId(data, stringstart);
	        deleteBigString(getSession(), getOwnerId(), stringId);
	    }
	    
	}
    /**
     * Flushes this page before the given session opens the same page id, and then wraps the same
     * slot there.
     */
    @Override
    public InsertAppend cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new InsertAppend(clonePage, getSlot());
    }

    // serialization code for com.minetra.xupdate.InsertAppend
    @Override
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
    
        // Writes the flags byte, then the select as raw UTF-8 bytes or as the referenced big
        // string. It then decodes the insert node reference and hands the node on as a frame
        // instead of writing it here.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fs = start;
        int flagsValue = data[fs];
        serializer.writeByte((byte) flagsValue);
        fs++;
        assert fs < end;
        int len = unpackInt(data, fs);
        fs += packedIntLen(len);
        assert fs <= end;
        // This is the same big-string test as the reader: a zero first byte and a non-zero length
        // mean an 8-byte id follows.
        if ((data[fs] == 0) && (len > 0)) {
            assert len == 8;
            long stringId = getBigStringId(data, fs);
            serializeBigString(serializer, getSession(), stringId);
        } else {
            serializer.writeUtf8Bytes(data, fs, len);
        }
        fs += len;
        long d = unpackLong(data, fs);
        fs += packedLongLen(d);
        final DomNode insertNode;
        if (d == 0) {
            insertNode = null;
        } else {
            long diff = getRelDiff(d);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            insertNode = DomNode.newDomNode(idpage, idslot);
        }
        // The continuation is chained first, and the node step is chained on top with the
        // continuation as its next frame, so post-processing comes after the node.
        stack = new SerializerContinuationInsertNode(slotpage, start, end, fs, stack);		
		stack = new ObjectSerializeStep(insertNode, stack);
		
        return stack;
    }

    /**
     * Final serialization frame for this record. It calls the object's serializePostProcess after
     * the insert node frame that precedes it.
     */
    private class SerializerContinuationInsertNode extends FieldSerializerContinuation {

        SerializerContinuationInsertNode(Page slotpage, int start, int end, int fs, SerialFrame next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
            slotpage.getDataReadOnly();
        
            InsertAppendStore.this.serializePostProcess(serializer);
        
            return stack;
        }
        
    }

    // deserialization code for com.minetra.xupdate.InsertAppend

    @Override
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
        // Reads the flags byte and allocates a small record on the current owner's page, one byte
        // each for flags, select length and insert node. It copies the flags in, and
        // setSelectUnprotected then grows the record to fit the string.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for(int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        Session session = deserializer.getSession();
        int len = 1;
        len++; // Select length
        len++; // InsertNode
        StoredObject owner = deserializer.currentOwner();
        long ps = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, ps);
        int slot = getSlotFromPS(ps);
        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        
		for(int i = 0; i < numflags; i++) {
			data[start + i] = flags[i];
		}

        // The object must be bound to its new slot before the setter runs, because the setter
        // resolves the record through getPage and getSlot.
        setPageAndSlot(page, slot);
        final String value = deserializer.readString();
        setSelectUnprotected(value);
        int type = deserializer.readByte();
        // -128 marks an absent insert node
        if (type == -128) {
            stack = new DeserializerContinuationInsertNode(null, flags, stack);
        } else {
            // Any other type byte creates an empty node of that type. The node step chained on top
            // fills it, and the continuation below then links it into this record.
            DomNode insertNode = DomNode.newDomNode(null, 0, type);
            stack = new DeserializerContinuationInsertNode(insertNode, flags, stack);
            stack = new ObjectDeserializeStep(insertNode, stack);
        }
        return stack;
    }

    /**
     * Final deserialization frame. It links the deserialized insert node into the record, or skips
     * that when the node was absent, and then runs deserializePostProcess.
     */
    private class DeserializerContinuationInsertNode extends DeserializeStep {

        private final DomNode value;
        private final byte[] flags;

        DeserializerContinuationInsertNode(DomNode value, byte[] flags, DeserializeStep stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
            if (this.value != null) {
                InsertAppendStore.this.setInsertNodeUnprotected(this.value);
            }
            InsertAppendStore.this.deserializePostProcess(deserializer);
            return stack;
        }
        
    }

    /**
     * Adds the insert node to the reference walk, read without an authority check, and then the
     * further references added by addNonXodObjectReferences.
     */
    @Override
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		DomNode object;
        object = getInsertNodeUnprotected();
        addReference(seen, objectsToProcess, object);
		 
	
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
