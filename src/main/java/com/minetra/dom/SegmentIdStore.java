/*
 * Stores a segment record inside a page slot and reads and writes its two fields in place. Each
 * record begins with one flag byte; while bit 0x40 is clear, a packed relative reference to the
 * next segment follows. The rest of the record up to its end is the id string, or an 8-byte
 * big-string reference when the string would take more than half a page. Each field accessor
 * resolves the slot, follows a forwarded record one hop, then locates fields from the flag byte.
 * Serialization and deserialization push continuation frames so the next segment's frame sits
 * above the id string's.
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

/**
 * Slot-backed base for SegmentId. The checked getters and setters test read or write authority and
 * delegate to private versions, while the Unprotected variants skip the check and are the ones
 * used by deserialization and the reference walk.
 */
abstract class SegmentIdStore extends StoredObject
{
    SegmentIdStore(Page page, int slot) {
        super(page, slot);
    }

    /** Created a new empty SegmentId given the raw data. */
    public static SegmentId newSegmentId(Page page, int slot) {
        return new SegmentId(page, slot);
    }

    /** Created a new empty SegmentId given the raw data. */
    public static SegmentId newSegmentId(Page page, int slot, int type) {
        return new SegmentId(page, slot);
    }


    /**
     * Allocates a record in the owner library's page that holds the flag byte and the id, with no
     * next field. The size is 1 plus the id's encoded length, or 1 plus 8 when the id must go to a
     * big string. For a 4096-byte page, an id encoding to 3000 bytes exceeds 2048, so the record
     * is 9 bytes and the text is stored separately through packBigString.
     */
    public static SegmentId createSegmentId(DomLibrary owner, String Id)
    {
        Session session = owner.getSession();
        int len = 1;                              // flags byte
        int offsetNext = len;                     // No 'next' written on disk
        // The id starts right after the flag byte because a new segment is created with no next
        // reference.
        int offsetId = len;

        boolean bigId = false;
        int lengthId = 0;

        lengthId = Page.encodedLength(Id);

        if (lengthId > session.getPageSize()/2) {
            bigId = true;
            lengthId = 8;
        }

        len += lengthId;

        long pageSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageSlot);
        int slot  = getSlotFromPS(pageSlot);
        byte[] data = page.getDataReadWrite();

        // The slot table entry at offset holds the record's start position; the record's end is
        // stored two bytes before it.
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // flags begin at this position
        data[start] = 63;
        // set EMPTY_NEXT
        data[start] |= 0x40;
        // next is zero

        if (bigId) {
            long ownerId = owner.getPageid();
            long stringId = packBigString(session, ownerId, Id);
            // The writable array is fetched again after packBigString, and the 8-byte reference is
            // written into that array.
            data = page.getDataReadWrite();
            setBigStringId(data, start + offsetId, stringId);
        }
        else {
            Page.writeString(data, start + offsetId, Id);
        }

        return new SegmentId(page, slot);
    }


    /**
     * Reads the page named by getOwnerId and wraps slot 0 of it as the owning DomLibrary.
     */
    DomLibrary getOwnerObject() {
        long id = getOwnerId();
        Page page = getSession().getPage(id);
        return DomLibrary.newDomLibrary(page, 0);
    }


    /**
     * Returns the next segment, or null when bit 0x40 is set. The packed value after the flag byte
     * is a difference relative to this object's own page-and-slot, even when the record was
     * reached through a forward. A decoded difference of 3 from position 1000 gives the segment at
     * 1003.
     */
    private SegmentId getNextPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // An end at or before start means the slot no longer holds a live object, so the read
        // stops with OBJECT_DEAD.
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Continue along forward path
        if (data[start] <= -127) {
            // A first byte of -128 carries the forwarded record's relative address, packed right
            // after it; -127 takes the target from getForwardedOid instead. Only one hop is
            // followed.
            long refps = data[start]==-128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Debug assertion: make sure we arrived at a slot
            // that is indeed used, and not a previously free slot:
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // Bit 0x40 of the flag byte means the record holds no next field.
        if ((data[start] & 0x40) != 0)
            return null;

        int fieldStart = start;
        fieldStart += 1;
        assert fieldStart < end;
        long encoded = unpackLong(data, fieldStart);
        long diff = getRelDiff(encoded);
        long id = getPageAndSlot() + diff;
        Page idpage = getPageFromPS(id);
        int idslot = getSlotFromPS(id);
        return SegmentId.newSegmentId(idpage, idslot);
    }

    /**
     * Checks read authority before reading; getNextUnprotected skips that check and is what
     * addAllReferences uses.
     */
    SegmentId getNext()
    {
        checkReadAuthority();
        return getNextPrivate();
    }

    private SegmentId getNextUnprotected()
    {
        return getNextPrivate();
    }


    /**
     * Rewrites the next field in place, resizing the record by the difference between the old and
     * new packed lengths. Clearing 0x40 first, and setting it again when value is null, keeps the
     * flag in step with whether the field is present.
     */
    private void setNextPrivate(SegmentId value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Continue along forward path
        if (data[start] <= -127) {
            long refps = data[start]==-128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // Debug assertion: make sure we arrived at a slot
            // that is indeed used, and not a previously free slot:
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }

        int oldlen = 0;
        int fieldOffset = 0;
        // When no field was present, oldlen stays 0, so a new value enlarges the record by its
        // full packed length.
        if ((data[start] & 0x40) != 0) {
            // oldId == null
            data[start] &= ~0x40;
        }
        else {
            int fieldStart = start;
            fieldStart += 1;
            fieldOffset = fieldStart;
            assert fieldOffset < end;
            oldlen = packedLongLen(data, fieldOffset);
        }

        // Setting null marks the field absent and removes its oldlen bytes; with no old field,
        // nothing is shrunk.
        if (value==null) {
            int fieldStart = start;
            data[fieldStart] |= 0x40;
            if (oldlen != 0) {
                shrinkObject(data, slot, fieldOffset, oldlen);
            }
            return;
        }

        long diff = value.getPageAndSlot() - getPageAndSlot();
        // The assertion requires a non-zero difference, so a segment is not linked to itself.
        assert diff != 0 : diff;
        long encoded = getAbsDiff(diff);

        // With no old field, the new field goes right after the flag byte.
        if (fieldOffset == 0) {
            int fieldStart = start;
            fieldStart += 1;
            fieldOffset = fieldStart;
        }

        int len = packedLongLen(encoded);

        if (len < oldlen)
            shrinkObject(data, slot, fieldOffset,  (oldlen-len));
        else if (len > oldlen) {
            // When enlarge returns true, the code treats the record as possibly moved. It re-reads
            // the slot, follows any forward again and rebuilds fieldOffset from its distance to
            // start, since the old array and offsets no longer apply.
            if (enlarge(data, slot, fieldOffset, (len-oldlen))) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
    
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
    
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                // Continue along forward path
                if (data[start] <= -127) {
                    long refps = data[start]==-128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start+1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    // Debug assertion: make sure we arrived at a slot
                    // that is indeed used, and not a previously free slot:
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }

                fieldOffset = start + relative;
            }
        }

        packLong(data, fieldOffset, encoded);
    }

    void setNext(SegmentId value)
    {
        checkWriteAuthority();
        setNextPrivate(value);
    }

    private void setNextUnprotected(SegmentId value)
    {
        setNextPrivate(value);
    }


    /**
     * Locates the id after the flag byte and, when present, after the packed next value; the id
     * runs to the record's end. A non-empty field starting with a zero byte is an 8-byte
     * big-string reference, resolved through the session; otherwise the bytes are decoded
     * directly. For a record with a 2-byte next value, the id starts at start + 3.
     */
    private String getIdPrivate()
    {
        checkInterrupt();
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Continue along forward path
        if (data[start] <= -127) {
            long refps = data[start]==-128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Debug assertion: make sure we arrived at a slot
            // that is indeed used, and not a previously free slot:
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fieldStart = start;
        fieldStart += 1;

        if ((data[start] & 0x40) == 0)
            fieldStart += packedLongLen(data, fieldStart);

        int stringend = end;

        assert fieldStart <= end;
        assert stringend <= end;

        // The length test keeps an empty id from being read as a big-string reference when the
        // byte at end happens to be zero.
        if (data[fieldStart] == 0 && stringend > fieldStart) {
            assert stringend-fieldStart == 8;
            long stringId = getBigStringId(data, fieldStart);
            return unpackBigString(getSession(), stringId);
        }

        return Page.decodeString(data, fieldStart, stringend);
    }

    String getId()
    {
        checkReadAuthority();
        return getIdPrivate();
    }

    private String getIdUnprotected()
    {
        return getIdPrivate();
    }


    /**
     * Replaces the id in place. The new size is the encoded length, or 8 when that exceeds half
     * the page and the text goes to a big string; the record is shrunk or enlarged by the
     * difference from the old field length. For example, an old inline id of 40 bytes replaced by
     * one of 100 on a 4096-byte page grows the record by 60. A new 3000-byte id after an old big
     * string keeps 8 bytes and only repacks.
     */
    private void setIdPrivate(String value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadWrite();

        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Continue along forward path
        if (data[start] <= -127) {
            long refps = data[start]==-128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            // Debug assertion: make sure we arrived at a slot
            // that is indeed used, and not a previously free slot:
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }

        int oldlen = 0;
        int fieldOffset = 0;
        // Stays 0 unless the current id is held as a big-string reference; that reference is then
        // kept so it can be repacked or deleted.
        long wasBigString = 0;

        int fieldStart = start;
        fieldStart += 1;

        if ((data[start] & 0x40) == 0)
            fieldStart += packedLongLen(data, fieldStart);

        fieldOffset = fieldStart;

        int stringlength = end-fieldOffset;
        int stringstart = fieldOffset;

        oldlen = stringlength;

        assert stringlength >= 0;
        assert stringstart <= end;

        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = getBigStringId(data, stringstart);
        }

        int len = Page.encodedLength(value);

        // Check for big string:
        boolean bigString = false;

        if (len > getPageSize()/2) {
            bigString = true;
            len = 8;
        }

        if (len < oldlen)
            shrinkObject(data, slot, fieldOffset, (oldlen-len));
        else if (len > oldlen) {
            if (enlarge(data, slot, fieldOffset, (len-oldlen))) {
                int relative = fieldOffset - start;
                slotpage = getPage();
                data = slotpage.getDataReadWrite();
    
                slot = getSlot();
                offset = getOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
    
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

                // Continue along forward path
                if (data[start] <= -127) {
                    long refps = data[start]==-128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start+1))) : getForwardedOid();
                    slotpage = getPageFromPS(refps);
                    data = slotpage.getDataReadWrite();
                    slot = getSlotFromPS(refps);
                    // Debug assertion: make sure we arrived at a slot
                    // that is indeed used, and not a previously free slot:
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = getOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }

                fieldOffset = start + relative;
            }
        }

        // An existing big string is repacked under its current reference, so the 8 bytes in the
        // record are left as they are. A new big string is packed, and its reference is written at
        // fieldOffset.
        if (bigString) {
            if (wasBigString != 0)
                repackBigString(getSession(), getOwnerId(), wasBigString, value);
            else {
                long stringId = packBigString(getSession(), getOwnerId(), value);
                setBigStringId(slotpage.getDataReadWrite(), fieldOffset, stringId);
            }
        }
        else {
            // Going from a big string to an inline id deletes the old big string before the text
            // is written over its reference bytes. The array is fetched again after the delete.
            if (wasBigString != 0) {
                deleteBigString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataReadWrite();
            }
            Page.writeString(data, fieldOffset, value);
        }
    }

    /**
     * Private and checked for write authority; deserialization uses setIdUnprotected instead.
     */
    private void setId(String value)
    {
        checkWriteAuthority();
        setIdPrivate(value);
    }

    private void setIdUnprotected(String value)
    {
        setIdPrivate(value);
    }


    /**
     * Finds the id field the same way getIdPrivate does and deletes its big string if the field
     * holds one; an inline id leaves nothing to delete.
     */
    protected void deleteAnyBigStrings()
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Continue along forward path
        if (data[start] <= -127) {
            long refps = data[start]==-128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Debug assertion: make sure we arrived at a slot
            // that is indeed used, and not a previously free slot:
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }

        int fieldStart = start;
        fieldStart += 1;

        if ((data[start] & 0x40) == 0)
            fieldStart += packedLongLen(data, fieldStart);

        int stringstart = fieldStart;
        int stringlength = end-stringstart;

        assert stringstart <= end;

        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = getBigStringId(data, stringstart);
            deleteBigString(getSession(), getOwnerId(), stringId);
        }
    }


    /**
     * Flushes this page, then returns a SegmentId for the same page id and slot as read through
     * the given session.
     */
    public SegmentId cloneObjectTo(Session session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new SegmentId(clonePage, getSlot());
    }


    /**
     * Writes the flag byte now and leaves the rest to frames. With a next segment present, the id
     * continuation is pushed first and the next segment's ObjectSerializeStep on top of it, so the
     * chain reaches the next segment before the id string. fieldStart is advanced past the packed
     * next value so the continuation starts at the id.
     */
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();

        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, "" + getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

        // Continue along forward path
        if (data[start] <= -127) {
            long refps = data[start]==-128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start+1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            // Debug assertion: make sure we arrived at a slot
            // that is indeed used, and not a previously free slot:
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }

        int fieldStart = start;
        int flagByte = data[fieldStart];
        serializer.writeByte((byte)flagByte);

        fieldStart += 1;
        if ((data[start] & 0x40) == 0) {
            // Serialize the next segment id
            long encoded = unpackLong(data, fieldStart);
            fieldStart += packedLongLen(encoded);
            long diff = getRelDiff(encoded);
            long id = getPageAndSlot() + diff;
            Page idpage = getPageFromPS(id);
            int idslot = getSlotFromPS(id);
            SegmentId nextSegmentId = SegmentId.newSegmentId(idpage, idslot);
            stack = new SerializerContinuationNext(slotpage, start, end, fieldStart, stack);
            stack = new ObjectSerializeStep(nextSegmentId, stack);
        }
        else
            stack = new SerializerContinuationNext(slotpage, start, end, fieldStart, stack);
        return stack;
    }

    /**
     * Continuation frame that keeps the page and field positions captured in serializeFields, so
     * the id is written after any next-segment frame above it.
     */
    private class SerializerContinuationNext extends FieldSerializerContinuation
    {
        SerializerContinuationNext(Page slotpage, int start, int end, int fieldStart, SerialFrame next)
        {
            super(slotpage, start, end, fieldStart, next);
        }

        /**
         * Writes the id from fs to end. A big-string reference is expanded through
         * serializeBigString; otherwise the stored bytes go to writeUtf8Bytes unchanged.
         * serializePostProcess runs afterwards.
         */
        protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
        {
            byte[] data = slotpage.getDataReadOnly();

            int len = end-fs;

            assert fs <= end;

            if (data[fs] == 0 && len > 0) {
                assert len == 8;
                long stringId = SegmentIdStore.getBigStringId(data, fs);
                SegmentIdStore.serializeBigString(serializer, SegmentIdStore.this.getSession(), stringId);
            }
            else
                serializer.writeUtf8Bytes(data, fs, len);

            fs += len;

            SegmentIdStore.this.serializePostProcess(serializer);
            return stack;
        }
    }


    /**
     * Rebuilds a segment from the stream. It reads the single flag byte, allocates a record in the
     * current owner's page sized for the flag plus one byte when a next field follows, copies the
     * flags in and binds this object to the new slot. The setters run later from
     * DeserializerContinuationNext and grow the record as needed.
     */
    protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
    {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i=0; i<numflags; i++)
            flags[i] = deserializer.readByte();

        Session session = deserializer.getSession();

        int len = 1;                              // flags byte
        if ((flags[0] & 0x40) == 0)               // next
            len += 1;

        StoredObject owner = deserializer.currentOwner();
        long pageSlot = allocateObject(session, owner.getPageid(), len);
        Page page = getPageFromPS(session, pageSlot);
        int slot = getSlotFromPS(pageSlot);

        byte[] data = page.getDataReadWrite();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        for (int i=0; i<numflags; i++)
            data[start+i] = flags[i];

        setPageAndSlot(page, slot);

        if ((flags[0] & 0x40) == 0) {
            // A type byte equal to (byte)128 leads to a null next. Any other value creates a
            // page-less SegmentId, filled by an ObjectDeserializeStep that is pushed above the
            // continuation that will link it.
            int type = deserializer.readByte();
            if (type == (byte)128) {
                stack = new DeserializerContinuationNext(null, flags, stack);
            }
            else {
                // Created with no page; the same instance goes to ObjectDeserializeStep
                // and later to setNextUnprotected.
                SegmentId value = SegmentId.newSegmentId(null, 0, type);
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new ObjectDeserializeStep(value, stack);
            }
        }
        else
            stack = new DeserializerContinuationNext(null, flags, stack);
        return stack;
    }

    private class DeserializerContinuationNext extends DeserializeStep
    {
        private final SegmentId value;
        private final byte[] flags;

        DeserializerContinuationNext(SegmentId value, byte[] flags, DeserializeStep stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        /**
         * Sets next before the id, because setIdPrivate finds the id field by skipping the packed
         * next value whenever bit 0x40 is clear. The id string read from the stream then goes
         * through setIdUnprotected, which enlarges the record or stores a big string as needed.
         */
        protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
        {
            setNextUnprotected(value);
            String value = deserializer.readString();
            setIdUnprotected(value);
            deserializePostProcess(deserializer);
            return stack;
        }
    }

    /**
     * Reports the next segment, read without an authority check, and then any other references to
     * the reference walk.
     */
    public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
    {
        SegmentId object = getNextUnprotected();
        addReference(seen, objectsToProcess, object);
        addNonXodObjectReferences(seen, objectsToProcess);
    }
}
