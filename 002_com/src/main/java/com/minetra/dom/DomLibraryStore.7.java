package com.minetra.dom;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectSerializerContinuation;
import com.minetra.core.PermissionsEntry;
import com.minetra.core.PersistentObject;
import com.minetra.core.Serializer;
import com.minetra.core.SerializerContinuation;
import com.minetra.core.index.IndexListNode;
import com.minetra.dom.metadata.Metadata;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;

abstract class DomLibraryStore extends DomLibraryChild {

	private void setSegmentIdListHeadUnprotected(SegmentId value)
	{
	    setSegmentIdListHeadPrivate(value);
	}

	/**
	 * This reads the descendant segment id list head by walking past every earlier field of the
	 * packed record. It returns null when the field is flagged absent.
	 */
	private SegmentId getDescendantSegmentIdListHeadPrivate()
	{
	    checkInterrupt();
	    Page slotpage = getPage();
	    byte[] data = slotpage.getDataReadOnly();
	    int slot = getSlot();
	    int offset = getOffset(data, slot);
	    int start = Page.readUnsignedShort(data, offset);
	    int end = Page.readUnsignedShort(data, (offset - 2));
	    // A slot whose end is not past its start holds no record, and this is reported as error
	    // 104 with the class name and location.
	    if (end <= start) {
	        throw new MinetraException(104, (getClass().getName() + ("(" + getPageid() + ", " + getSlot() + ")")));
	    }
	    // the slot holds a forward reference to the object's real location
	    if ((data[start]) <= (byte)0x81) {
	        long refps = 0;
	        // -128 (0x80) means the target is stored after the marker as a relative difference.
	        // Otherwise the forwarded oid is used.
	        if ((data[start]) == -128) {
	            refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
	        } else {
	            refps = getForwardedOid();
	        }
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadOnly();
	        slot = getSlotFromPS(refps);
	        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = Page.readUnsignedShort(data, offset);
	        end = Page.readUnsignedShort(data, (offset - 2));
	        assert(end > start);
	    }
	    // Byte 1 holds presence flags. A set bit 0x2 means there is no descendant list head.
	    if (((data[start + 1]) & (byte)(0x2)) != 0) {
	        return null;
	    }
	    int fs = start;
	    // skip the three header bytes and the preceding fields
	    fs += 3;
	    // Bit 0x40 of byte 2 clear means a packed size field is present and must be skipped.
	    if (((data[start + 2]) & (byte)(0x40)) == 0)
	        fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedIntLen(data, fs);
	    if (((data[start + 1]) & (byte)(0x80)) == 0)
	        fs += (packedIntLen(data, fs) + (int)unpackInt(data, fs));
	    if (((data[start + 1]) & (byte)(0x40)) == 0)
	        fs += (packedIntLen(data, fs) + (int)unpackInt(data, fs));
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if (((data[start + 1]) & (byte)(0x10)) == 0)
	        fs += packedLongLen(data, fs);
	    if (((data[start + 1]) & (byte)(0x8)) == 0)
	        fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    fs += packedLongLen(data, fs);
	    if (((data[start + 1]) & (byte)(0x20)) == 0)
	        fs += (packedIntLen(data, fs) + (int)unpackInt(data, fs));
	    fs += packedLongLen(data, fs);
	    if (((data[start + 1]) & (byte)(0x4)) == 0)
	        fs += packedLongLen(data, fs);
	    // The walk must stop inside the record, and the order of the skips must match the field
	    // order exactly.
	    assert(fs < end);
	    long rawDiff = unpackLong(data, fs);
	    long diff = getRelDiff(rawDiff);
	    // References are stored as differences from this object's page-and-slot, so the stored
	    // value does not depend on where the record sits.
	    long id = (getPageAndSlot() + diff);
	    Page idpage = getPageFromPS(id);
	    int idslot = getSlotFromPS(id);
	    return SegmentId.newSegmentId(idpage, idslot);
	}

	/**
	 * This checks read authority before decoding. The unprotected variant skips the check.
	 */
	SegmentId getDescendantSegmentIdListHead()
	{
	    checkReadAuthority();
	    return getDescendantSegmentIdListHeadPrivate();
	}

	private SegmentId getDescendantSegmentIdListHeadUnprotected()
	{
	    return getDescendantSegmentIdListHeadPrivate();
	}

	private void setDescendantSegmentIdListHeadPrivate(SegmentId value)
	{
	    Page slotpage = getPage();
	    byte[] data = slotpage.getDataReadWrite();
	    int slot = getSlot();
	    int offset = getOffset(data, slot);
	    int start = Page.readUnsignedShort(data, offset);
	    int end = Page.readUnsignedShort(data, (offset - 2));
	    if (end <= start) {
	        throw new MinetraException(104, (getClass().getName() + ("(" + getPageid() + ", " + getSlot() + ")")));
	    }
	    if ((data[start]) <= (byte)0x81) {
	        long refps = 0;
	        if ((data[start]) == -128) {
	            refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
	        } else {
	            refps = getForwardedOid();
	        }
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadWrite();
	        slot = getSlotFromPS(refps);
	        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = Page.readUnsignedShort(data, offset);
	        end = Page.readUnsignedShort(data, (offset - 2));
	        assert(end > start);
	    }
	    // If fo stays 0, the field had no bytes. 0 is a safe marker because a real field offset is
	    // always at least start + 3.
	    int oldlen = 0;
	    int fo = 0;
	    // An absent field has its flag cleared first. If value is null it is set again below, and
	    // oldlen stays 0, so nothing is shrunk.
	    if (((data[start + 1]) & (byte)(0x2)) != 0) {
	        data[start + 1] &= ~(byte)(0x2);
	    } else {
	        int fs = start;
	        fs += 3;
	        if (((data[start + 2]) & (byte)(0x40)) == 0)
	            fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedIntLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x80)) == 0)
	            fs += (packedIntLen(data, fs) + (int)unpackInt(data, fs));
	        if (((data[start + 1]) & (byte)(0x40)) == 0)
	            fs += (packedIntLen(data, fs) + (int)unpackInt(data, fs));
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x10)) == 0)
	            fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x8)) == 0)
	            fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x20)) == 0)
	            fs += (packedIntLen(data, fs) + (int)unpackInt(data, fs));
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x4)) == 0)
	            fs += packedLongLen(data, fs);
	        fo = fs;
	        assert(fo < end);
	        oldlen = packedLongLen(data, fo);
	    }
	    // A null value is stored by setting flag 0x2 and removing the old encoded bytes, so a
	    // later read returns null without touching the data.
	    if (value == null) {
	        int fs = start;
	        fs++;
	        data[fs] |= (byte)(0x2);
	        if (oldlen != 0)
	            shrinkObject(data, slot, fo, oldlen);
	        return;
	    }
	    long diff = (value.getPageAndSlot() - getPageAndSlot());
	    // A reference to itself would be a zero difference, which is not allowed here.
	    assert(diff != 0) : diff;
	    long rawDiff = getAbsDiff(diff);
	    // This runs only when the field was absent. The walk gives the same offset as the one
	    // above because the flag for this field does not affect the skipped fields.
	    if (fo == 0) {
	        int fs = start;
	        fs += 3;
	        if (((data[start + 2]) & (byte)(0x40)) == 0)
	            fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedIntLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x80)) == 0)
	            fs += (packedIntLen(data, fs) + (int)unpackInt(data, fs));
	        if (((data[start + 1]) & (byte)(0x40)) == 0)
	            fs += (packedIntLen(data, fs) + (int)unpackInt(data, fs));
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x10)) == 0)
	            fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x8)) == 0)
	            fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x20)) == 0)
	            fs += (packedIntLen(data, fs) + (int)unpackInt(data, fs));
	        fs += packedLongLen(data, fs);
	        if (((data[start + 1]) & (byte)(0x4)) == 0)
	            fs += packedLongLen(data, fs);
	        fo = fs;
	    }
	    // The record is resized by the difference of the encoded sizes. For example, an old 2-byte
	    // encoding and a new 3-byte one enlarge it by 1 byte, and the reverse shrinks it by 1.
	    int length = packedLongLen(rawDiff);
	    if (length < oldlen)
	        shrinkObject(data, slot, fo, (oldlen - length));
	    else if (length > oldlen) {
	        // enlarging may move the object, so locate it again
	        if (enlarge(data, slot, fo, (length - oldlen))) {
	            // This must be taken from the old start before start is reassigned below.
	            int relative = fo - start;
	            slotpage = getPage();
	            data = slotpage.getDataReadWrite();
	            slot = getSlot();
	            offset = getOffset(data, slot);
	            start = Page.readUnsignedShort(data, offset);
	            end = Page.readUnsignedShort(data, (offset - 2));
	            if (end <= start) {
	                throw new MinetraException(104, (getClass().getName() + ("(" + getPageid() + ", " + getSlot() + ")")));
	            }
	            if ((data[start]) <= (byte)0x81) {
	                long refps = 0;
	                if ((data[start]) == -128) {
	                    refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
	                } else {
	                    refps = getForwardedOid();
	                }
	                slotpage = getPageFromPS(refps);
	                data = slotpage.getDataReadWrite();
	                slot = getSlotFromPS(refps);
	                assert(slot < Page.readUnsignedShort(data, 27)) : slot;
	                offset = getOffset(data, slot);
	                start = Page.readUnsignedShort(data, offset);
	                end = Page.readUnsignedShort(data, (offset - 2));
	                assert(end > start);
	            }
	            fo = (start + relative);
	        }
	    }
	    // This writes the value only after the space matches its encoded length exactly.
	    packLong(data, fo, rawDiff);
	}

	/**
	 * This checks write authority before changing the record.
	 */
	void setDescendantSegmentIdListHead(SegmentId value)
	{
	    checkWriteAuthority();
	    setDescendantSegmentIdListHeadPrivate(value);
	}

	private void setDescendantSegmentIdListHeadUnprotected(SegmentId value)
	{
	    setDescendantSegmentIdListHeadPrivate(value);
	}

	/**
	 * The page is flushed first so the other session reads the current bytes of the same page
	 * number and slot.
	 */
	@Override
	public DomLibrary cloneObjectTo(Session session)
	{
	    Page origPage = getPage();
	    origPage.flushIfWritable();
	    Page clonePage = session.getPage(origPage.getNumber());
	    return new DomLibrary(clonePage, getSlot());
	}

	/**
	 * This writes the segment id and then the record fields in stored order. Each object reference
	 * is pushed above a continuation for the remaining fields, so the referenced object is taken
	 * from the stack before serialization resumes.
	 */
	@Override
	protected SerializerContinuation serializeFields(Serializer serializer, SerializerContinuation stack) throws IOException
	{
	    serializer.writeString(getSegmentRef().getId());
	    Page slotpage = getPage();
	    byte[] data = slotpage.getDataReadOnly();
	    int slot = getSlot();
	    int offset = getOffset(data, slot);
	    int start = Page.readUnsignedShort(data, offset);
	    int end = Page.readUnsignedShort(data, (offset - 2));
	    if (end <= start) {
	        throw new MinetraException(104, (getClass().getName() + ("(" + getPageid() + ", " + getSlot() + ")")));
	    }
	    if ((data[start]) <= (byte)0x81) {
	        long refps = 0;
	        if ((data[start]) == -128) {
	            refps = (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)));
	        } else {
	            refps = getForwardedOid();
	        }
	        slotpage = getPageFromPS(refps);
	        data = slotpage.getDataReadOnly();
	        slot = getSlotFromPS(refps);
	        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
	        offset = getOffset(data, slot);
	        start = Page.readUnsignedShort(data, offset);
	        end = Page.readUnsignedShort(data, (offset - 2));
	        assert(end > start);
	    }
	    int fs = start;
	    int byte0 = (data[start]);
	    serializer.writeByte((byte)byte0);
	    fs++;
	    int byte1 = (data[start + 1]);
	    serializer.writeByte((byte)byte1);
	    fs++;
	    int byte2 = (data[start + 2]);
	    // Bit 0x40 of byte 2 is forced on in the output because the size field is skipped and not
	    // written.
	    byte2 |= (byte)(0x40);
	    serializer.writeByte((byte)byte2);
	    fs++;
	    if (((data[start + 2]) & (byte)(0x40)) == 0) {
	        long rawSize = unpackLong(data, fs);
	        fs += packedLongLen(rawSize);
	    }
	    assert(fs < end);
	    int length = packedLongLen(data, fs);
	    serializer.writeByteArray(data, fs, length);
	    fs += length;
	    assert(fs < end);
	    length = packedIntLen(data, fs);
	    serializer.writeByteArray(data, fs, length);
	    fs += length;
	    if (((data[start + 1]) & (byte)(0x80)) == 0) {
	        assert(fs < end);
	        int length2 = (int)unpackInt(data, fs);
	        fs += packedIntLen(length2);
	        assert(fs <= end);
	        // A first byte of zero with a nonzero length marks an 8-byte id of a separately stored
	        // string. That string is serialized in place of the inline bytes.
	        if ((data[fs]) == 0 && length2 > 0) {
	            assert(length2 == 8);
	            long stringId = getBigStringId(data, fs);
	            serializeBigString(serializer, getSession(), stringId);
	        } else
	            serializer.writeString(data, fs, length2);
	        fs += length2;
	    }
	    if (((data[start + 1]) & (byte)(0x40)) == 0) {
	        assert(fs < end);
	        int length2 = (int)unpackInt(data, fs);
	        fs += packedIntLen(length2);
	        assert(fs <= end);
	        if ((data[fs]) == 0 && length2 > 0) {
	            assert(length2 == 8);
	            long stringId = getBigStringId(data, fs);
	            serializeBigString(serializer, getSession(), stringId);
	        } else
	            serializer.writeString(data, fs, length2);
	        fs += length2;
	    }
	    // These three fields are skipped without being written.
	    long rawA = unpackLong(data, fs);
	    fs += packedLongLen(rawA);
	    long rawB = unpackLong(data, fs);
	    fs += packedLongLen(rawB);
	    long rawC = unpackLong(data, fs);
	    fs += packedLongLen(rawC);
	    // Bit 0x10 clear means a metadata reference follows. Otherwise only the rest of the fields
	    // are queued.
	    if (((data[start + 1]) & (byte)(0x10)) == 0) {
	        long rawD = unpackLong(data, fs);
	        fs += packedLongLen(rawD);
	        long diff = getRelDiff(rawD);
	        long id = (getPageAndSlot() + diff);
	        Page idpage = getPageFromPS(id);
	        int idslot = getSlotFromPS(id);
	        Metadata metadata = Metadata.newMetadata(idpage, idslot);
	        stack = new SerializerContinuationMetadataInternal(slotpage, start, end, fs, stack);
	        stack = new ObjectSerializerContinuation(metadata, stack);
	    } else {
	        stack = new SerializerContinuationMetadataInternal(slotpage, start, end, fs, stack);
	    }
	    return stack;
	}

	/**
	 * This resumes after metadata and handles the optional permissions reference, flag 0x8.
	 */
	private class SerializerContinuationMetadataInternal extends FieldSerializerContinuation
	{
	    SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs, SerializerContinuation next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException
	    {
	        // The page data is fetched again because other objects may have been serialized since
	        // the offsets were saved.
	        final byte[] data = slotpage.getDataReadOnly();
	        if (((data[start + 1]) & (byte)(0x8)) == 0) {
	            long rawDiff = PersistentObject.unpackLong(data, fs);
	            fs += PersistentObject.packedLongLen(rawDiff);
	            long diff = DomLibraryStore.getRelDiff(rawDiff);
	            long id = (DomLibraryStore.this.getPageAndSlot() + diff);
	            Page idpage = DomLibraryStore.this.getPageFromPS(id);
	            int idslot = PersistentObject.getSlotFromPS(id);
	            PermissionsEntry value = PermissionsEntry.newPermissionsEntry(idpage, idslot);
	            stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
	            stack = new ObjectSerializerContinuation(value, stack);
	        } else {
	            stack = new SerializerContinuationPermissionsInternal(slotpage, start, end, fs, stack);
	        }
	        return stack;
	    }
	}

	/**
	 * This continues with four packed fields. The last one is the index list head reference.
	 */
	private class SerializerContinuationPermissionsInternal extends FieldSerializerContinuation
	{
	    SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs, SerializerContinuation next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException
	    {
	        final byte[] data = slotpage.getDataReadOnly();
	        long rawA = PersistentObject.unpackLong(data, fs);
	        fs += PersistentObject.packedLongLen(rawA);
	        long rawB = PersistentObject.unpackLong(data, fs);
	        fs += PersistentObject.packedLongLen(rawB);
	        long rawC = PersistentObject.unpackLong(data, fs);
	        fs += PersistentObject.packedLongLen(rawC);
	        long rawD = PersistentObject.unpackLong(data, fs);
	        fs += PersistentObject.packedLongLen(rawD);
	        IndexListNode value = null;
	        // A zero stored value means no node. The continuation is still pushed, with a null
	        // object.
	        if (rawD != 0) {
	            long diff = DomLibraryStore.getRelDiff(rawD);
	            long id = (DomLibraryStore.this.getPageAndSlot() + diff);
	            Page idpage = DomLibraryStore.this.getPageFromPS(id);
	            int idslot = PersistentObject.getSlotFromPS(id);
	            value = IndexListNode.newIndexListNode(idpage, idslot);
	        }
	        stack = new SerializerContinuationIndexListHead(slotpage, start, end, fs, stack);
	        stack = new ObjectSerializerContinuation(value, stack);
	        return stack;
	    }
	}

	/**
	 * This writes one packed field as raw bytes, then an optional length-prefixed string, flag
	 * 0x20, and then the version spaces list head.
	 */
	private class SerializerContinuationIndexListHead extends FieldSerializerContinuation
	{
	    SerializerContinuationIndexListHead(Page slotpage, int start, int end, int fs, SerializerContinuation next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException
	    {
	        final byte[] data = slotpage.getDataReadOnly();
	        long rawA = PersistentObject.unpackLong(data, fs);
	        fs += PersistentObject.packedLongLen(rawA);
	        assert(fs < end);
	        int length = DomLibraryStore.packedLongLen(data, fs);
	        serializer.writeByteArray(data, fs, length);
	        fs += length;
	        long rawB = PersistentObject.unpackLong(data, fs);
	        fs += PersistentObject.packedLongLen(rawB);
	        if (((data[start + 1]) & (byte)(0x20)) == 0) {
	            assert(fs < end);
	            int length2 = (int)PersistentObject.unpackInt(data, fs);
	            fs += PersistentObject.packedIntLen(length2);
	            assert(fs <= end);
	            if ((data[fs]) == 0 && length2 > 0) {
	                assert(length2 == 8);
	                long stringId = DomLibraryStore.getBigStringId(data, fs);
	                DomLibraryStore.serializeBigString(serializer, DomLibraryStore.this.getSession(), stringId);
	            } else
	                serializer.writeString(data, fs, length2);
	            fs += length2;
	        }
	        long rawC = PersistentObject.unpackLong(data, fs);
	        fs += PersistentObject.packedLongLen(rawC);
	        VersionSpacesListNode value = null;
	        if (rawC != 0) {
	            long diff = DomLibraryStore.getRelDiff(rawC);
	            long id = (DomLibraryStore.this.getPageAndSlot() + diff);
	            Page idpage = DomLibraryStore.this.getPageFromPS(id);
	            int idslot = PersistentObject.getSlotFromPS(id);
	            value = VersionSpacesListNode.newVersionSpacesListNode(idpage, idslot);
	        }
	        stack = new SerializerContinuationVersionSpacesListHead(slotpage, start, end, fs, stack);
	        stack = new ObjectSerializerContinuation(value, stack);
	        return stack;
	    }
	}

	/**
	 * The segment id list head is present only when flag 0x4 is clear.
	 */
	private class SerializerContinuationVersionSpacesListHead extends FieldSerializerContinuation
	{
	    SerializerContinuationVersionSpacesListHead(Page slotpage, int start, int end, int fs, SerializerContinuation next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException
	    {
	        final byte[] data = slotpage.getDataReadOnly();
	        if (((data[start + 1]) & (byte)(0x4)) == 0) {
	            long rawDiff = PersistentObject.unpackLong(data, fs);
	            fs += PersistentObject.packedLongLen(rawDiff);
	            long diff = DomLibraryStore.getRelDiff(rawDiff);
	            long id = (DomLibraryStore.this.getPageAndSlot() + diff);
	            Page idpage = DomLibraryStore.this.getPageFromPS(id);
	            int idslot = PersistentObject.getSlotFromPS(id);
	            SegmentId value = SegmentId.newSegmentId(idpage, idslot);
	            stack = new SerializerContinuationSegmentIdListHead(slotpage, start, end, fs, stack);
	            stack = new ObjectSerializerContinuation(value, stack);
	        } else {
	            stack = new SerializerContinuationSegmentIdListHead(slotpage, start, end, fs, stack);
	        }
	        return stack;
	    }
	}

	/**
	 * The descendant segment id list head is present only when flag 0x2 is clear, which matches
	 * the getter.
	 */
	private class SerializerContinuationSegmentIdListHead extends FieldSerializerContinuation
	{
	    SerializerContinuationSegmentIdListHead(Page slotpage, int start, int end, int fs, SerializerContinuation next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException
	    {
	        final byte[] data = slotpage.getDataReadOnly();
	        if (((data[start + 1]) & (byte)(0x2)) == 0) {
	            long rawDiff = PersistentObject.unpackLong(data, fs);
	            fs += PersistentObject.packedLongLen(rawDiff);
	            long diff = DomLibraryStore.getRelDiff(rawDiff);
	            long id = (DomLibraryStore.this.getPageAndSlot() + diff);
	            Page idpage = DomLibraryStore.this.getPageFromPS(id);
	            int idslot = PersistentObject.getSlotFromPS(id);
	            SegmentId value = SegmentId.newSegmentId(idpage, idslot);
	            stack = new SerializerContinuationDescendantSegmentIdListHead(slotpage, start, end, fs, stack);
	            stack = new ObjectSerializerContinuation(value, stack);
	        } else {
	            stack = new SerializerContinuationDescendantSegmentIdListHead(slotpage, start, end, fs, stack);
	        }
	        return stack;
	    }
	}

	/**
	 * This is the last continuation in the chain. Owner fields follow, and no further continuation
	 * is pushed.
	 */
	private class SerializerContinuationDescendantSegmentIdListHead extends FieldSerializerContinuation
	{
	    SerializerContinuationDescendantSegmentIdListHead(Page slotpage, int start, int end, int fs, SerializerContinuation next)
	    {
	        super(slotpage, start, end, fs, next);
	    }

	    @Override
	    protected SerializerContinuation call(Serializer serializer, SerializerContinuation stack) throws IOException
	    {
	        slotpage.getDataReadOnly();
	        DomLibraryStore.this.serializePostProcess(serializer);
	        DomLibraryStore.this.serializeOwnerFields(serializer);
	        return stack;
	    }
	}

}
