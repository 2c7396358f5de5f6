/*
 * Reads and rewrites one stored directory record in place inside a page byte array. The record
 * holds a flag byte, a packed capacity, a packed relative root of a packed array of file entry
 * references, and a packed size. Each accessor first locates the record through the slot's start
 * and end offsets, throws OBJECT_DEAD when the record is empty, and follows one redirect when the
 * flag byte is -128 or -127. Writers that change a field's encoded length may move the record, so
 * they keep the field's distance from the record start and locate the record again before writing.
 * Serialization, cloning and reference collection read the same layout.
 */
package com.minetra.lucene.store;

import java.util.Collection;
import java.util.Set;

/**
 * Holds no Java fields of its own; all state lives in the page bytes at the page and slot given to
 * the constructor.
 */
abstract class LIDirectoryStore extends com.minetra.core.StoredObject {
	LIDirectoryStore(com.minetra.kernel.Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Get a new LIDirectory object given the supplied page and slot at which it resides.
	 */
	public static LIDirectoryObject newLIDirectoryObject(com.minetra.kernel.Page page, int slot) {
		// Wraps an existing record without reading it, so a dead slot is only detected when an
		// accessor runs.
		return new LIDirectoryObject(page, slot);
	}

	/**
	 * Get a new LIDirectory object given the supplied page, slot and type at which it resides.
	 */
	public static LIDirectoryObject newLIDirectoryObject(com.minetra.kernel.Page page, int slot, int type) {
		// The type argument is ignored, so this behaves exactly like the two-argument factory.
		return new LIDirectoryObject(page, slot);
	}

	/**
	 * Create a new LIDirectory object on the specified segment.
	 */
	public static LIDirectoryObject createLIDirectoryObject(com.minetra.kernel.SegmentBase segment, boolean temporary) {
		com.minetra.kernel.Session session = segment.getSession();
		// The record length works out to 4 bytes: 1, plus 2, plus the count byte.
		int len = 1;
		len += 2;
		int offsetSize = len;
		len++; // count byte
		// Temporary objects get page type 1 and others page type 3; deserializeFields always uses
		// 3.
		int pagetype = (temporary ? 1 : 3);
		com.minetra.kernel.Page page = session.getFreePage(segment, pagetype);
		int slot = 0;
		// The new record always occupies slot 0 of the page obtained above.
		byte data[] = initializeOwnerPage(page, len, OWNERTYPE_LIDIRECTORYOBJECT);
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		// Only the flag byte is set here. Its value 127 is above the -127 threshold that the
		// accessors treat as a redirect, so the record is read in place.
		data[start] = 127;
		
		return new LIDirectoryObject(page, slot);
	}

	/** Get the capacity of the file entries array.
	 */
	int getFileEntriesCapacity() {
		com.minetra.kernel.Page slotPage = getPage();
		byte data[] = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		// The slot table stores the record's start at offset and its end two bytes before it; end
		// <= start means the slot holds no record.
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A flag byte of -128 stores the target as a packed relative difference right after the
		// flag, added to this object's own page-and-slot. A flag of -127 takes the target from
		// getForwardedOid. Either way, start and end are read again on the target page, where the
		// record is asserted to be non-empty.
		if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
			slotPage = getPageFromPS(refPageSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Capacity is the first field after the one-byte flag.
		int pos = start;
		pos++;
		return unpackInt(data, pos);
	}

	/**
	 * Grows the file entries array by 32 slots. It reads capacity and root, lets
	 * extendArrayCapacity build the larger array, then rewrites both packed fields, resizing the
	 * record if their encoded length changed. For example, capacity 32 becomes 64 and the stored
	 * root diff is replaced by the new root's diff.
	 */
	private void extendFileEntriesCapacity() {
		com.minetra.kernel.Page slotPage = getPage();
		byte data[] = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
			slotPage = getPageFromPS(refPageSlot);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos = start;
		pos++;
		int capacity = unpackInt(data, pos);
		int capacityLen = packedIntLen(data, pos);
		long rootdiff = unpackLong(data, pos+capacityLen);
		// A stored root diff of 0 means the array has no root yet; it is passed on as 0 rather
		// than turned into an absolute page-and-slot.
		long root = (rootdiff == 0 ? 0 : getPageAndSlot() + getRelDiff(rootdiff));
		int newcapacity = capacity + 32;
		// rel keeps where the fields sit relative to the record start, because extendArrayCapacity
		// may change pages and the record must be found again below.
		int rel = pos - start;
		long newroot = extendArrayCapacity(capacity, root);
		// Locate the record again with write access, since data, slot and start from before the
		// call may no longer match the page.
		slotPage = getPage();
		data = slotPage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
			slotPage = getPageFromPS(refPageSlot);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		pos = start + rel;
		// The new root is stored as a difference from this object's page-and-slot, the reverse of
		// the getRelDiff step used when reading.
		long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
		// Both fields are rewritten together, so the record is shrunk or enlarged at pos by the
		// difference between their old and new encoded lengths before packing.
		int oldlen = capacityLen + packedLongLen(rootdiff);
		int newcapacitylen = packedLongLen(newcapacity);
		int len = newcapacitylen + packedLongLen(newrootdiff);
		if (len < oldlen) {
			shrinkObject(data, slot, pos, oldlen-len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, pos, len-oldlen)) {
				// When enlarge returns true the record is located again, and relative keeps the
				// field offset so pos can be rebuilt from the new start.
				int relative = pos - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
				if (end <= start) {
					throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127) {
					long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
					slotPage = getPageFromPS(refPageSlot);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(refPageSlot);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				pos = start + relative;
			}
		}
		// Capacity is written first and the root diff right after its encoded length, the order
		// the readers expect.
		packInt(data, pos, newcapacity);
		packLong(data, pos+newcapacitylen, newrootdiff);
	}

	/**
	 * Extends by 32 slots at a time until the stored capacity reaches the request. For example,
	 * capacity 0 with a request of 70 takes three extensions: 0 to 32, to 64, to 96. A request at
	 * or below the current capacity does nothing.
	 */
	void ensureFileEntriesCapacity(int capacity) {
		int oldCapacity = getFileEntriesCapacity();
		while (oldCapacity < capacity) {
			extendFileEntriesCapacity();
			oldCapacity = getFileEntriesCapacity(); 
		}
	}

	/**
	 * Returns the file entry at index, or null when the packed array holds 0 there. Otherwise the
	 * stored page-and-slot is split into page and slot and wrapped without reading the entry.
	 */
	LIFileEntry getFileEntries(int index) {
		com.minetra.kernel.Page slotPage = getPage();
		byte data[] = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
			slotPage = getPageFromPS(refPageSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos = start;
		pos++;
		int capacity = unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		long root = unpackLong(data, pos);
		if (root != 0) {
			root = getPageAndSlot() + getRelDiff(root);
		}
		// getPackedArrayEntry receives the capacity and the absolute root read above; index bounds
		// are left to it.
		long id = getPackedArrayEntry(capacity, root, index);
		if (id == 0) return null;
		com.minetra.kernel.Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return LIFileEntry.newLIFileEntry(idpage, idslot);
	}

	/**
	 * Stores the entry's page-and-slot at index, with null stored as 0, so getFileEntries later
	 * returns null for it. Capacity is not grown here; ensureFileEntriesCapacity does that.
	 */
	void setFileEntries(int index, LIFileEntry value) {
		com.minetra.kernel.Page slotPage = getPage();
		byte data[] = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
			slotPage = getPageFromPS(refPageSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos = start;
		pos++;
		int capacity = unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		long root = unpackLong(data, pos);
		if (root != 0) {
			root = getPageAndSlot() + getRelDiff(root);
		}
		long id = (value == null ? 0 : value.getPageAndSlot());
		setPackedArrayEntry(capacity, root, index, id);
	}

	/**
	 * delete the Array object nodes that is part of the embedded Array object.
	 */
	private void deleteArrayNodesOfFileEntries() {
		com.minetra.kernel.Page slotPage = getPage();
		byte data[] = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
			slotPage = getPageFromPS(refPageSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos = start;
		pos++;
		int capacity = unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		long root = unpackLong(data, pos);
		if (root != 0) {
			root = getPageAndSlot() + getRelDiff(root);
		}
		deleteArrayNodes(capacity, root);
	}

	/**
	 * Reads the size, the third field, by skipping the flag byte, the packed capacity and the
	 * packed root diff by their encoded lengths, then unpacking an int. checkInterrupt runs before
	 * any page access.
	 */
	private int getSizePrivate() {
		checkInterrupt();
		com.minetra.kernel.Page slotPage = getPage();
		byte data[] = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
			slotPage = getPageFromPS(refPageSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos = start;
		pos++; // Skip  the flags
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		return unpackInt(data, pos);
	}

	/** Get the size after checking read authority.
	 */
	int getSize() {
		checkReadAuthority();
		return getSizePrivate();
	}

	/**
	 * Reads the size without the read authority check that getSize performs.
	 */
	private int getSizeUnprotected() {
		return getSizePrivate();
	}

	/**
	 * Writes the size field in place. When the new value needs a different packed length, the
	 * record is first shrunk or enlarged at that field; for example, a value whose encoding is one
	 * byte longer than the old one enlarges the record by one byte.
	 */
	private void setSizePrivate(int value) {
		com.minetra.kernel.Page slotPage = getPage();
		byte data[] = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
			slotPage = getPageFromPS(refPageSlot);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen=0, lenPos=0;
		int pos = start;
		pos++; // Skip  the flags
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		// lenPos is the size field's position, reached by skipping the flag byte, capacity and
		// root diff.
		lenPos = pos;
		assert lenPos < end;
		oldlen  = packedIntLen(data, lenPos);
		int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, lenPos, oldlen-len);
		} else if (len > oldlen) {
			// If enlarge returns true, the record is located again and lenPos is rebuilt from the
			// new start plus its saved distance from the old start.
			if (enlarge(data, slot, lenPos, len-oldlen)) {
				int relative = lenPos - start;
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
				if (end <= start) {
					throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127) {
					long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
					slotPage = getPageFromPS(refPageSlot);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(refPageSlot);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				lenPos = start + relative;
			}
		}
		packInt(data, lenPos, value);
	}

	/** Set the size after checking write authority.
	 */
	void setSize(int value) {
		checkWriteAuthority();
		setSizePrivate(value);
	}

	/**
	 * Skips the write authority check; deserializeFields uses it while building the record.
	 */
	private void setSizeUnprotected(int value) {
		setSizePrivate(value);
	}
	/**
	 * Clone this object to the specified session.
	 */
	@Override
	public LIDirectoryObject cloneObjectTo(com.minetra.kernel.Session session) {
		com.minetra.kernel.Page origPage = getPage();
		// The page is flushed first so the other session's copy of the same page id holds the
		// current bytes; the clone reuses the same slot.
		origPage.flush();
		com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
		return new LIDirectoryObject(clonePage, getSlot());
	}

	/**
	 * Serialize the non-reference fields of a LIDirectoryObject.
	 */
	@Override
	protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter ser, com.minetra.core.SerialFrame stack) throws java.io.IOException {
		// Output order is segment id, flag byte, then the raw packed size bytes; capacity and root
		// diff are only stepped over and not written.
		ser.writeString(getSegmentRef().getId());
		{
			com.minetra.kernel.Page slotPage = getPage();
			byte data[] = slotPage.getDataReadOnly();
			int slot = getSlot();
			int offset = getOffset(data, slot);
			int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			if (end <= start) {
				throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= -127) {
				long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
				slotPage = getPageFromPS(refPageSlot);
				data = slotPage.getDataReadOnly();
				slot = getSlotFromPS(refPageSlot);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}

			int pos = start;
			int value = data[pos];
			ser.writeByte((byte)value);
			pos++;
			int capacity = unpackInt(data, pos);
			pos += packedIntLen(capacity);
			long rootdiff = unpackLong(data, pos);
			pos += packedLongLen(rootdiff);
			assert pos < end;
			int len = packedIntLen(data, pos);
			ser.writeRawBytes(data, pos, len);
			pos += len;
		}

		serializePostProcess(ser);
		serializeOwnerFields(ser);

		return stack;
	}

	/**
	 * Deserialize the non-reference fields of a LIDirectoryObject.
	 */
	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer des, com.minetra.core.DeserializeStep stack) throws java.io.IOException {
		// Input is read in the order serializeFields writes it, starting with the segment id,
		// which is resolved through des.getNodeById.
		String segmentId = des.readString();
		com.minetra.kernel.SegmentBase segment = des.getNodeById(segmentId);
		byte[] flags;
		{
			// Exactly one flag byte is read, matching the single byte written by serializeFields.
			int numflags = 1;
			flags = new byte[numflags];
			for (int i = 0; i < numflags; i++) {
				flags[i] = des.readByte();
			}
		}
		
		com.minetra.kernel.Session session = des.getSession();
		// A 4-byte record is built on a new page of type 3 in slot 0, as in
		// createLIDirectoryObject, and the flag byte is copied into it.
		int len = 1;
		len += 2;
		len++; // count byte
		int pagetype = 3;
		com.minetra.kernel.Page page = session.getFreePage(segment, pagetype);
		int slot = 0;
		byte data[] = initializeOwnerPage(page, len, OWNERTYPE_LIDIRECTORYOBJECT);
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);

		for (int i = 0; i < flags.length; i++) {
			data[start+i] = flags[i];
		}
		// Page and slot must be set before the size is written, because setSizeUnprotected locates
		// the record through getPage and getSlot.
		setPageAndSlot(page, slot);

		// This object stays pushed as owner while its size and owner fields are read, and is
		// popped before returning.
		des.pushOwner(this);
		{
			// The size is read with readInt and stored through the unprotected setter, so no write
			// authority check runs.
			int value = des.readInt();
			setSizeUnprotected(value);
		}
		deserializePostProcess(des);
		deserializeOwnerFields(des);

		des.popOwner();
		return stack;
	}

	/**
	 * Add the reference fields that are part of the LIDirectoryObject user data to the Set of
	 * all references.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<com.minetra.core.StoredObject> objectsToProcess) {
		// Adds the special owner objects and the packed array's nodes, then each file entry at
		// indexes 0 to capacity-1. The whole capacity is walked even where entries are null, and
		// each getFileEntries call locates the record again.
		addSpecialOwnerObjects(seen);

		com.minetra.kernel.Page slotPage = getPage();
		byte data[] = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new com.minetra.error.MinetraException(com.minetra.error.MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid());
			slotPage = getPageFromPS(refPageSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos = start;
		pos++;
		int capacity = unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		long root = unpackLong(data, pos);
		if (root != 0) {
			root = getPageAndSlot() + getRelDiff(root);
		}
		addPackedArrayNodes(seen, capacity, root);
		for (int i = 0; i < capacity; i++) {
			LIFileEntry object = getFileEntries(i);
			addReference(seen, objectsToProcess, object);
		}

		addNonXodObjectReferences(seen, objectsToProcess);
	}

}
