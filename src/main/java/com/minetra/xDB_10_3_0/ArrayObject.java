/*
 * Keeps an array of EditOperation references as a paged record holding a header byte, a packed
 * capacity and a packed relative diff to the root of packed array nodes that hold the entry ids.
 * Every accessor first finds where the record really lives, following a forward when the header
 * byte is -127 or lower. ensureCapacity grows the array 32 slots at a time through growCapacity,
 * which rewrites both fields and finds the record again after each step that can move it.
 * serializeFields writes the header byte, the capacity and every entry in order, and
 * deserializeFields reads them back into a newly allocated record.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base; the static factories in this class build XUpdateQuery instances over a page and
 * slot.
 */
abstract class ArrayObject extends StoredObject {
	ArrayObject(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Wraps an existing record at the given page and slot without reading or checking its bytes.
	 */
	public static XUpdateQuery wrap(Page page, int slot) {
		return new XUpdateQuery(page, slot);
	}

	public static XUpdateQuery wrapTyped(Page page, int slot, int type) {
		return new XUpdateQuery(page, slot);
	}

	/**
	 * Allocates a fresh record, passing the owner's page id to allocateObject, and writes header
	 * byte 127, which the forwarding checks (-127 or lower) read as a record held in place.
	 */
	public static XUpdateQuery createNew(DomDocument owner) {
		final Session session = owner.getSession();
		// Three bytes: the header byte plus two more for the fields that follow it.
		int len = 1;
		len += 2;
		final long ps = allocateObject(session, owner.getPageid(), len);
		final Page page = getPageFromPS(session, ps);
		final int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data, slot);
		// The slot's entry gives the record's start offset; the readers in this class take its end
		// offset from the two bytes just before.
		final int start = Page.readUnsignedShort(data, offset);

		data[start] = 127;

		return new XUpdateQuery(page, slot);
	}

	/**
	 * Throws MinetraException 104 when the record's end offset is not past its start.
	 */
	int getCapacity() {
		// Finds the record's real location, then reads the packed capacity that follows the header
		// byte; the result is the number of entry slots the array has.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A header byte of -128 forwards to this object's own page-and-slot plus a relative diff
		// packed right after it; the only other byte value that passes the check, -127, forwards
		// through getForwardedOid(). The same block recurs in each accessor below.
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
		// Skip the header byte; the capacity is packed right after it.
		++pos;
		return unpackInt(data, pos);
	}

	private void growCapacity() {
		// grow capacity by a constant
		Page slotpage = getPage();
		// Opened read-write because the capacity and root fields are rewritten at the end.
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			final long refps;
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
		int pos = start;
		++pos;
		final int capacity = unpackInt(data, pos);
		// Byte length of the packed capacity, needed to find the root diff and to size the
		// rewrite.
		final int capacitylen = packedIntLen(data, pos);
		final long rootdiff = unpackLong(data, pos + capacitylen);
		// A zero diff means no root exists yet; otherwise the diff is relative to this object's
		// own page-and-slot.
		final long root = rootdiff == 0L ? 0L : getPageAndSlot() + getRelDiff(rootdiff);

		// Example: a capacity of 64 becomes 96.
		final int newcapacity = capacity + 32;

		// Offset of the capacity field inside the record, kept so the field can be found again if
		// the record moves.
		final int rel = pos - start;
		// Extends the node structure for the larger array and returns its new root; this can
		// reallocate space, so the record location is looked up again below.
		final long newroot = extendArrayCapacity(capacity, root);

		// Get the record's current position again, as it might
		// be forwarded now, due to space reallocation in
		// extendArrayCapacity()

		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, offset);

		end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			final long refps;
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
		pos = start + rel;

		// Stored as a diff against this object's own page-and-slot, the same form the readers
		// decode.
		long newrootdiff = getAbsDiff(newroot - getPageAndSlot());

		// Packed lengths depend on the values, so the new fields can need fewer or more bytes than
		// the old ones; the record is shrunk or enlarged at pos by the difference so the new
		// values fit exactly where the old ones were.
		final int oldlen = capacitylen + packedLongLen(rootdiff);
		final int newcapacitylen = packedLongLen(newcapacity);
		final int len = newcapacitylen + packedLongLen(newrootdiff);

		if (len < oldlen) {
			shrinkObject(data, slot, pos, oldlen - len);
		} else if (len > oldlen) {
			// A true result means the record moved; the location is resolved again and pos is
			// rebuilt from the saved offset relative to the record start.
			if (enlarge(data, slot, pos, len - oldlen)) {
				final int relative = pos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);

				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127) {
					final long refps;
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
				pos = start + relative;
			}
		}
		// Capacity and root diff are written back to back, the order every reader decodes.
		packInt(data, pos, newcapacity);
		packLong(data, pos + newcapacitylen, newrootdiff);
	}

	/**
	 * Grows in steps of 32 until the capacity reaches the request, so the result can exceed it:
	 * asking for 70 from 0 grows to 32, 64, then 96. A request at or below the current capacity
	 * changes nothing.
	 */
	void ensureCapacity(int capacity) {
		while (getCapacity() < capacity) {
			growCapacity();
		}
	}

	/**
	 * Decodes the capacity and the absolute root, then looks up the slot at index in the packed
	 * array nodes; a stored id of zero means an empty slot and yields null, any other id is
	 * wrapped as an EditOperation at that page and slot.
	 */
	EditOperation getEntry(int index) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			final long refps;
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
		++pos;
		final int capacity = unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		long root = unpackLong(data, pos);

		if (root != 0L) {
			root = getPageAndSlot() + getRelDiff(root);
		}
		long id = getPackedArrayEntry(capacity, root, index);
		if (id == 0) {
			return null;
		} else {
			final Page idpage = getPageFromPS(id);
			final int idslot = getSlotFromPS(id);
			final EditOperation entry = EditOperation.wrap(idpage, idslot);

			return entry;
		}
	}

	/**
	 * Stores value's page-and-slot id, or 0 for null, which getEntry reads back as null. The
	 * record is only read here; the write goes through setPackedArrayEntry, using the same
	 * capacity and root decoding as getEntry.
	 */
	void setEntry(int index, EditOperation value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			final long refps;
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
		++pos;
		final int capacity = unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		long root = unpackLong(data, pos);

		if (root != 0L) {
			root = getPageAndSlot() + getRelDiff(root);
		}
		final long id = value == null ? 0 :  value.getPageAndSlot();
		setPackedArrayEntry(capacity, root, index, id);
	}

	/**
	 * Decodes the capacity and absolute root the same way as getEntry and passes them to
	 * deleteArrayNodes.
	 */
	private void freeNodes() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			final long refps;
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
		++pos;
		final int capacity = unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		long root = unpackLong(data, pos);

		if (root != 0L) {
			root = getPageAndSlot() + getRelDiff(root);
		}

		deleteArrayNodes(capacity, root);
	}

	@Override
	protected void deleteAnyArrayNodes() {
		freeNodes();
	}

	@Override
	public XUpdateQuery cloneObjectTo(Session session) {
		final XUpdateQuery clone;
		final Page origPage = getPage();
		origPage.flush();
		final Page clonePage = session.getPage(origPage.getPageId());

		clone = new XUpdateQuery(clonePage, getSlot());
		return clone;
	}

	@Override
	protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			final long refps;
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
		serializer.writeByte(data[pos]);
		++pos;
		int capacity = unpackInt(data, pos);
		pos += packedIntLen(capacity);
		long rootdiff = unpackLong(data, pos);
		pos += packedLongLen(rootdiff);
		long root = rootdiff == 0L ? 0L : getPageAndSlot() + getRelDiff(rootdiff);

		serializer.writeInt(capacity);
		// Every slot is written, empty ones included, so each entry is restored at its own index.
		for (int i = 0; i < capacity; i++) {
			EditOperation object;
			long id = getPackedArrayEntry(capacity, root, i);
			if (id == 0) {
				object = null;
			} else {
				final Page idpage = getPageFromPS(id);
				final int idslot = getSlotFromPS(id);
				object = EditOperation.wrap(idpage, idslot);
			}
			serializer.writeObject(object);
		}
		serializePostProcess(serializer);
		return stack;
	}

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		// One flag byte: the header byte that serializeFields writes first.
		final int numflags = 1;
		final byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		// create new data buffer
		final Session session = deserializer.getSession();
		// The same three-byte initial record as createNew, allocated with the current owner's page
		// id.
		int len = 1;
		len += 2;
		final StoredObject owner = deserializer.currentOwner();
		final long ps = allocateObject(session, owner.getPageid(), len);
		final Page page = getPageFromPS(session, ps);
		final int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data, slot);
		final int start = Page.readUnsignedShort(data, offset);
		// The serialized header byte replaces whatever the allocation left at the start of the
		// record.
		for (int i = 0; i < numflags; i++) {
			data[start + i] = flags[i];
		}
		// assign new data buffer to this object
		setPageAndSlot(page, slot);

		// ensureCapacity and setEntry act on getPage and getSlot, so they run only after the
		// object has been pointed at the new record.
		int capacity = deserializer.readInt();
		// The resulting capacity can exceed the serialized one, since growth goes in steps of 32.
		ensureCapacity(capacity); // up to a rounding
		for (int i = 0; i < capacity; i++) {
			int type = (int) deserializer.readByte();
			// A type byte of -128 leaves the slot empty (id 0); any other value builds and
			// deserializes an EditOperation of that type before setEntry stores its page-and-slot.
			if (type != -128) {
				EditOperation object = EditOperation.wrapTyped(null, 0, type);
				deserializer.deserialize(object);
				setEntry(i, object);
			}
		}
		deserializePostProcess(deserializer);
		return stack;
	}

	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			final long refps;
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
		++pos;
		final int capacity = unpackInt(data, pos);
		pos += packedIntLen(data, pos);
		assert pos < end;
		long root = unpackLong(data, pos);

		if (root != 0L) {
			root = getPageAndSlot() + getRelDiff(root);
		}
		addPackedArrayNodes(seen, capacity, root);
		for (int i = 0; i < capacity; i++) {
			// getEntry resolves the record location again on every call.
			EditOperation object = getEntry(i);
			addReference(seen, objectsToProcess, object);
		}
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
