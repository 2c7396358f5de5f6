/*
 * Stores one node of a singly linked version list as a compact record in a page slot: a flags
 * byte, then an optional packed relative reference to the next node, then a packed relative
 * reference to a Version. Each field accessor first finds the record's start and end in the slot
 * table and follows a forward record to the slot that really holds the data. Setters grow or
 * shrink the record in place and resolve it again if growing moved it. Serialization and
 * deserialization walk the fields through stacked continuation frames, so each referenced object
 * is handled before the field after it.
 */
package com.minetra.versioning;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.FieldSerializerContinuation;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SerialFrame;
import com.minetra.core.util.ListNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A base class to contain the structure info and access methods for nodes
 * in the version list.
 */
abstract class VersionListNodeStore extends ListNode<Version>
{
	/**
	 * Wraps an existing record at the given slot of the page; nothing is read or written here.
	 */
	VersionListNodeStore(Page page, int slot)
	{
		super(page, slot);
	}

	public static VersionListNode newVersionListNode(Page page, int slot)
	{
		return new VersionListNode(page, slot);
	}

	/**
	 * The type argument is not used here, so this builds the same node as the two-argument
	 * overload.
	 */
	public static VersionListNode newVersionListNode(Page page, int slot, int type)
	{
		return new VersionListNode(page, slot);
	}

	/**
	 * Creates a VersionListNode.
	 */
	public static VersionListNode createVersionListNode(DomBasicLibraryChild owner)
	{
		// The record gets two bytes: the flags byte, plus one byte for the version field, which
		// comes straight after the flags because the next field is left out.
		Session session = owner.getSession();
		int len = 1;  // flags
		int offsetNext = len;
		int offsetVersion = len;
		len++;        // version

		// allocate the object
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		// initialize all the data
		data[start] = 0x3f;        // initialize the object type to "0x3f"
		// The 0x40 bit marks the next field as absent, so a fresh node has no next bytes; 0x3f |
		// 0x40 gives 0x7f, which as a signed byte is above 0x81 and so is never read as a forward.
		data[start] |= 0x40;       // and the empty-next flag

		return new VersionListNode(page, slot);
	}


	// ************************************************************
	// UTILITY FUNCTIONS
	// ************************************************************

	/**
	 * Returns the owner of this object.
	 */
	DomBasicLibraryChild getOwnerObject() 
	{
		// Builds the owner as the object at slot 0 of the page that the owner id resolves to in
		// this session.
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomBasicLibraryChild.newDomBasicLibraryChild(page, 0);
	}

	// ************************************************************
	// FIELD ACCESS FUNCTIONS
	// ************************************************************

	// 
	// Field next
	// 

	private VersionListNode getNextPrivate()
	{
		// Lets a long walk along the list be interrupted between node reads.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int offset, slot = getSlot();
		offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The slot table keeps the record start at offset and the end two bytes before it; an end
		// not above the start marks a deleted object.
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() +")");
		// The compare is on signed bytes, so only 0x80 (-128) and 0x81 (-127) pass: 0x80 carries a
		// packed relative diff to the real slot, and 0x81 takes its target from getForwardedOid().
		if (data[start] <= (byte)0x81) {      // this is a forward
			long refps = (data[start] == (byte)0x80) ?
				getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// The unsigned short at byte 27 of the page is compared as a slot bound, so the
			// forwarded slot must be below it.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// With the empty-next flag set, no next bytes are stored and the list ends here.
		if ((data[start] & 0x40) != 0) return null;
		int fs = start;
		fs++;
		assert fs < end;
		// The stored value is turned back into a signed diff and added to this node's own
		// page-and-slot id; for example, a diff of +3 from id 1000 points to id 1003.
		long d = unpackLong(data, fs); 
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return VersionListNode.newVersionListNode(idpage, idslot);
	}

	/**
	 * Checks read authority and then reads; the unprotected twin skips the check for internal
	 * paths like recovery and deserialization.
	 */
	VersionListNode getNext()
	{
		checkReadAuthority();
		return getNextPrivate();
	}

	private VersionListNode getNextUnprotected()
	{
		return getNextPrivate();
	}

	private void setNextPrivate(VersionListNode value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int offset, slot = getSlot();
		offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() +")");
		if (data[start] <= (byte)0x81) {      // this is a forward
			long refps = (data[start] == (byte)0x80) ?
				getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// oldlen stays 0 and fo stays 0 when the record holds no next bytes yet; otherwise they
		// give the position and packed size of the current next value.
		int oldlen = 0, fo = 0;
		if ((data[start] & 0x40) != 0) {
			// The flag is cleared at once, because the new value will take the next slot; the null
			// branch below sets it back.
			data[start] &= ~0x40;
		} else { 
			int fs = start;
			fs++;
			fo = fs;
			assert fo < end;
			oldlen = packedLongLen(data, fo);
		}
		if (value == null) {
			int fs = start;
			data[fs] |= 0x40;
			// Setting null on a record that had no next clears and then sets the flag again, with
			// oldlen 0, so nothing is shrunk and the bytes end as they were.
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
			return;
		}
		long diff = value.getPageAndSlot() - getPageAndSlot();
		// A node cannot point to itself, since a zero diff would be stored as the same packed
		// value that means null for the version field.
		assert diff != 0 : diff;
		long d = getAbsDiff(diff);
		// With no old next bytes, the new field goes right after the flags byte, ahead of the
		// version field.
		if (fo == 0) {
			int fs = start;
			fs++;
			fo = fs;
		}
		int len = packedLongLen(d);
		// Only the size difference is cut or added; for example, an old 2-byte value replaced by a
		// 3-byte one grows the record by one byte at fo.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			// A true result means the record was moved to make room, so the page, slot, start and
			// any forward are resolved again and fo is rebuilt from its distance to the record
			// start.
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() +")");
				if (data[start] <= (byte)0x81) {      // this is a forward
					long refps = (data[start] == (byte)0x80) ?
						getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		}
		// Writes the new packed diff into space that now has exactly its length.
		packLong(data, fo, d);
	}

	void setNext(VersionListNode value)
	{
		checkWriteAuthority();
		setNextPrivate(value);
	}

	private void setNextUnprotected(VersionListNode value)
	{
		setNextPrivate(value);
	}


	// 
	// Field version
	// 

	private Version getVersionPrivate()
	{
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int offset, slot = getSlot();
		offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() +")");
		if (data[start] <= (byte)0x81) {      // this is a forward
			long refps = (data[start] == (byte)0x80) ?
				getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs++;
		// The version field comes after the next field, so the next's packed length is skipped
		// only when the next field is present.
		if ((data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		assert fs < end;
		long d = unpackLong(data, fs); 
		// A packed zero stands for a null version reference.
		if (d == 0L) return null;
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return Version.newVersion(idpage, idslot);
	}

	Version getVersion()
	{
		checkReadAuthority();
		return getVersionPrivate();
	}

	private Version getVersionUnprotected()
	{
		return getVersionPrivate();
	}

	private void setVersionPrivate(Version value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int offset, slot = getSlot();
		offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() +")");
		if (data[start] <= (byte)0x81) {      // this is a forward
			long refps = (data[start] == (byte)0x80) ?
				getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Unlike the next field, the version field is always in the record, so its old length is
		// always read and null is written as a packed zero, not removed.
		int oldlen = 0, fo = 0;
		int fs = start;
		fs++;
		if ((data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		long d;
		if (value == null) {
			d = 0L;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			d = getAbsDiff(diff);
		}
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			// As in setNextPrivate, a moved record must be resolved again before writing, since
			// the old data array and start no longer hold it.
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() +")");
				if (data[start] <= (byte)0x81) {      // this is a forward
					long refps = (data[start] == (byte)0x80) ?
						getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		}
		packLong(data, fo, d);
	}

	void setVersion(Version value)
	{
		checkWriteAuthority();
		setVersionPrivate(value);
	}

	private void setVersionUnprotected(Version value)
	{
		setVersionPrivate(value);
	}


	// ************************************************************
	// CLONING FOR DEFAULT COPY METHODS
	// ************************************************************

	public VersionListNode cloneObjectTo(Session session)
	{
		// The page is flushed first so that the session's copy of the same page id shows its
		// current bytes; the clone is the same slot in that page.
		Page origPage = getPage();
		origPage.flush(); // the page outside the session must first be flushed
		Page clonePage = session.getPage(origPage.getPageId()); // get the page in the session that is to be used for the clone
		return new VersionListNode(clonePage, getSlot()); // return the clone
	}


	// ************************************************************
	// Serialization
	// ************************************************************

	// serializes the version field after the next field
	// implements inner class SerializerContinuationNext
	private class SerializerContinuationNext extends FieldSerializerContinuation
	{
		SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerialFrame next)
		{
			super(slotpage, start, end, fs, next);
		}

		/**
		 * Runs after the next object has been serialized; fs is the byte position of the version
		 * field and moves past it so the following frame starts right after.
		 */
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
		{
			byte[] data = slotpage.getDataReadOnly();
			// version
			long d = unpackLong(data, fs);
			fs += packedLongLen(d);
			Version value;
			if (d == 0) {
				value = null;
			} else {
				long diff = VersionListNodeStore.getRelDiff(d);
				long id = VersionListNodeStore.this.getPageAndSlot() + diff;
				Page idpage = VersionListNodeStore.this.getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				value = Version.newVersion(idpage, idslot);
			}
			// push continuation for next field and then serialize field
			stack = new SerializerContinuationVersion(slotpage, start, end, fs, stack);
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}

	// finishes serialization after the version field
	// implements inner class SerializerContinuationVersion
	private class SerializerContinuationVersion extends FieldSerializerContinuation
	{
		SerializerContinuationVersion(Page slotpage, int start, int end, int fs, SerialFrame next)
		{
			super(slotpage, start, end, fs, next);
		}

		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException
		{
			// Gets the page data for reading again before the post-processing step, as each frame
			// does rather than keeping the array between steps.
			slotpage.getDataReadOnly();
			VersionListNodeStore.this.serializePostProcess(serializer);
			return stack;
		}
	}

    /**
     * Writes the flags byte at once and leaves the reference fields to frames; without a next
     * reference, the version continuation is still pushed so the version field is written at the
     * same point.
     */
    protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException
    {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int offset, slot = getSlot();
		offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() +")");
		if (data[start] <= (byte)0x81) {      // this is a forward
			long refps = (data[start] == (byte)0x80) ?
				getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		// flags
		int flags = data[fs];
		serializer.writeByte((byte)flags);
		fs++;
		// next
		if ((data[start] & 0x40) == 0) {
			long d = unpackLong(data, fs);
			// The packed length of the value moves fs to the version field, which the pushed
			// continuation then reads.
			fs += packedLongLen(d);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			VersionListNode nextNode = VersionListNode.newVersionListNode(idpage, idslot);
			// push continuation for next field and then serialize field
			stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
			stack = new ObjectSerializeStep(nextNode, stack);
		} else {
			// no need to serialize property next
			// push continuation to traverse over gap in serialization
			stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
		}
		return stack;
	}

	// ************************************************************
	// Deserialization
	// ************************************************************

	// special helper to set reference
	// implements inner class DeserializerContinuationNext
	private class DeserializerContinuationNext extends DeserializeStep
	{
		private final VersionListNode value;
		private final byte[] flags;

		DeserializerContinuationNext(VersionListNode value, byte[] flags, DeserializeStep stack)
		{
			super(stack);
			this.value = value;
			this.flags = flags;
		}

		/**
		 * Runs once the next object (if any) is rebuilt, stores its reference, then reads the
		 * version's type byte; -128 (0x80) in the stream marks a null reference.
		 */
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
		{
			if (value != null) VersionListNodeStore.this.setNextUnprotected(value);
			// version
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new DeserializerContinuationVersion(null, flags, stack);
			} else {
				// The Version is made with no page as a placeholder; its own deserialize step,
				// pushed above the continuation, fills it before the continuation links it.
				Version value = Version.newVersion(null, 0, type);
				stack = new DeserializerContinuationVersion(value, flags, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
			return stack;
		}
	}

	// sets the version reference and finishes deserialization
	// implements inner class DeserializerContinuationVersion
	private class DeserializerContinuationVersion extends DeserializeStep
	{
		private final Version value;
		private final byte[] flags;

		DeserializerContinuationVersion(Version value, byte[] flags, DeserializeStep stack)
		{
			super(stack);
			this.value = value;
			this.flags = flags;
		}

		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException
		{
			// A null value leaves the version field as the allocation left it; post-processing
			// runs last, after both references are set.
			if (value != null) VersionListNodeStore.this.setVersionUnprotected(value);
			VersionListNodeStore.this.deserializePostProcess(deserializer);
			return stack;
		}
	}

	/**
	 * The flags byte comes first in the stream, so the record's size can be worked out before
	 * allocation: 3 bytes with a next field, 2 without.
	 */
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException
	{
		// flags
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		Session session = deserializer.getSession();
		int len = 1;  // flags
		if ((flags[0] & 0x40) == 0) len++;     // next
		len++;                // version

		// allocate the object
		StoredObject owner = deserializer.currentOwner();
		// The new record is allocated near the object the deserializer is currently rebuilding.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		// flags
		for (int i = 0; i < numflags; i++) {
			data[start + i] = flags[i];
		}

		// Binds this instance to the new slot before any continuation calls the setters on it.
		setPageAndSlot(page, slot);

		// next
		if ((flags[0] & 0x40) == 0) {
			// A type byte of -128 means the stream holds a null next even though the flags say the
			// field is present.
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new DeserializerContinuationNext(null, flags, stack);
			} else {
				VersionListNode value = VersionListNode.newVersionListNode(null, 0, type);
				stack = new DeserializerContinuationNext(value, flags, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
		} else {
			// next is not in the record
			stack = new DeserializerContinuationNext(null, flags, stack);
		}

		return stack;	
	}

	// ************************************************************
	// SUPPORT FOR RECOVERY
	// ************************************************************
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess)
	{
		// Gathers the next node and the version as references for recovery, using the unprotected
		// getters so no authority check runs; either may be null.
		VersionListNode object;
		object = getNextUnprotected();
		addReference(seen, objectsToProcess, object);
		Version object1;
		object1 = getVersionUnprotected();
		addReference(seen, objectsToProcess, object1);
		addNonXodObjectReferences(seen, objectsToProcess); // objects that don't preserve XOD
	}
}
