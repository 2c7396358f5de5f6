/*
 * Keeps a persistent, growable array of CompressedTextFactory references in a page slot record.
 * The record's fields are a one-byte header, a packed table length, a packed entry count, a packed
 * capacity and a packed relative root of separate array nodes. Each field accessor finds the
 * record through the page's slot table and follows a forward if the first byte marks one, then
 * walks the packed fields in order. Writers resize a field in place, and when enlarging reports
 * that the record moved, they find it again before packing the value. Deserialization allocates a
 * fresh record, binds this object to it, and refills the fields and entries through the same
 * writers.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.core.VersionedObject;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

abstract class PackedArrayNode extends VersionedObject {
	PackedArrayNode(Page page, int slot) {
		super(page, slot);
	}
	
	/**
	 * Same binding as the two-argument constructor, but keeps a version context that later
	 * factories pass on to the objects they create.
	 */
	PackedArrayNode(Page page, int slot, VersionContext ctx) {
		super(page, slot, ctx);
	}

	/**
	 * The create factories build the concrete PersistentHashMap subtype, so every node handed out
	 * by this class is a map view over the given page and slot.
	 */
	public static PersistentHashMap create(Page page, int slot) {
		return new PersistentHashMap(page, slot);
	}
	
	/**
	 * The type argument is not used: the result is the same as create(page, slot).
	 */
	public static PersistentHashMap createTyped(Page page, int slot, int type) {
		return new PersistentHashMap(page, slot);
	}

	public static PersistentHashMap createWithContext(Page page, int slot, VersionContext ctx) {
		return new PersistentHashMap(page, slot, ctx);
	}

	/**
	 * Allocates a 5-byte record near the owner's page in the owner's session and writes 127 into
	 * its first byte. The result is a map bound to that slot, carrying the owner's version context
	 * when the owner has one.
	 */
	public static PersistentHashMap allocate(DomNode owner) {
		Session session = owner.getSession();
		
		long ps = allocateObject(session, owner.getPageid(), 5);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page .getDataReadWrite();
		
		// The slot table entry gives the record's start offset, so the marker byte lands on the
		// record's first byte rather than on the slot entry.
		int rawOffset = getOffset(data, slot);
		int offset = Page.readUnsignedShort(data, rawOffset);
		data[offset] = 127;
		if (owner.getVersion() != null)
			return new PersistentHashMap(page, slot, owner.getVersion());
		else
			return new PersistentHashMap(page, slot);
	}

	/**
	 * Reads the owner id recorded for this object, fetches that page from the current session and
	 * wraps slot 0 of it as a DomNode, keeping this object's version context if present.
	 */
	DomNode getOwnerNode() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		if (getVersion() != null)
			return DomNode.createWithContext(page, 0, getVersion());
		else
			return DomNode.create(page, 0);
	}
	
	private final static int getPrefixLength(byte[] data, int offset) {
		return 0;
	}

	/**
	 * Always false, so serializeFields always writes the record's first byte itself before the
	 * packed fields.
	 */
	private final static boolean hasFlagByte(byte[] data, int offset) {
		return false;
	}

	private final boolean isWriteDeferred() {
        return false;
	}
	
	/**
	 * The header is a single byte at every record start, so the first packed field, the table
	 * length, always begins at start + 1.
	 */
	private final static int getHeaderSize(byte[] data, int offset) {
		return 1;
	}

	
	// Get and set table length.

	private int readTableLength() {
		// Lets a pending interrupt abort the read before any page bytes are touched;
		// getTableLength and readTableLengthUnchecked both end up here.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int rawOffset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, rawOffset);
		// The slot table holds two unsigned shorts per slot: the start offset at rawOffset and the
		// end offset two bytes below it. An end not beyond the start means the slot holds no
		// record, which is reported as error 104 with the class, page id and slot.
		int end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A forwarded object: continue at the slot it refers to.
		if (data[start] <= -127) {
			long refps;
			// With marker -128, the forward target is stored as a packed relative difference right
			// after the marker and is added to this object's own page-and-slot value. With -127,
			// the target comes from getForwardedOid().
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// Sanity check, when assertions are on, that the forwarded slot is below the unsigned
			// short stored at byte 27 of the target page.
			assert slot < Page.readUnsignedShort(data, 27): slot; 
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		int fs = start;
		fs += getHeaderSize(data, start);
		assert fs < end;
		// From here on, start and end describe the real record, so the table length is read from
		// the target page when the object was forwarded.
		return unpackInt(data, fs);
	}
	
	/**
	 * Public path that checks read authority first; the private unchecked variant skips that check
	 * and is meant for internal callers.
	 */
	int getTableLength() {
		checkReadAuthority();
		return readTableLength();
	}

	private int readTableLengthUnchecked() {
		return readTableLength();
	}
	
	private void writeTableLength(int length) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int rawOffset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, rawOffset);
		int end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
			assert slot < Page.readUnsignedShort(data, 27): slot;
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		int fs = start;
		fs += getHeaderSize(data, start);
		int fo = fs;
		assert fo < end;
		// The packed width of a value depends on its magnitude. The record is shrunk or enlarged
		// by exactly the difference in width before the new bytes are packed, so the following
		// fields stay aligned.
		int oldlen = packedIntLen(data, fo);
		int len = packedIntLen(length);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				// A true result from enlarge means the record may now sit elsewhere. The field's
				// distance from the record start is saved so it can be found again after the slot
				// is resolved a second time, forward included.
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				rawOffset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, rawOffset);
				end = Page.readUnsignedShort(data, rawOffset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
					assert slot < Page.readUnsignedShort(data, 27): slot; 
					rawOffset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, rawOffset);
					end = Page.readUnsignedShort(data, rawOffset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		}
		// When the width did not change, the value is overwritten in place at the original offset.
		packInt(data, fo, length);
	}
	
	/**
	 * Checks write authority before changing the record. deserializeFields instead uses the
	 * unchecked variant while it is still building the record.
	 */
	void setTableLength(int length) {
		checkWriteAuthority();
		writeTableLength(length);
	}

	private void writeTableLengthUnchecked(int length) {
		writeTableLength(length);
	}
	
	
	// Get and set number of entries.

	private int readNumEntries() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int rawOffset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, rawOffset);
		int end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
			assert slot < Page.readUnsignedShort(data, 27): slot; 
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		int fs = start;
		fs += getHeaderSize(data, start);
		// The entry count follows the table length, so the table length's packed width is skipped
		// first; its width varies with its value.
		fs += packedIntLen(data, fs);		
		assert fs < end;
		return unpackInt(data, fs);
	}
	
	int getNumEntries() {
		checkReadAuthority();
		return readNumEntries();
	}

	private int readNumEntriesUnchecked() {
		return readNumEntries();
	}
	
	private void writeNumEntries(int count) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int rawOffset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, rawOffset);
		int end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
			assert slot < Page.readUnsignedShort(data, 27): slot;
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		int fs = start;
		fs += getHeaderSize(data, start);
		fs += packedIntLen(data, fs);
		int fo = fs;
		assert fo < end;
		// Same resize-then-pack sequence as writeTableLength, applied to the second packed field.
		int oldlen = packedIntLen(data, fo);
		int len = packedIntLen(count);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				rawOffset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, rawOffset);
				end = Page.readUnsignedShort(data, rawOffset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
					assert slot < Page.readUnsignedShort(data, 27): slot; 
					rawOffset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, rawOffset);
					end = Page.readUnsignedShort(data, rawOffset - 2);
					assert end > start;
				}
				fo = start + relative;
			}
		}
		packInt(data, fo, count);
	}

	void setNumEntries(int count) {
		checkWriteAuthority();
		writeNumEntries(count);
	}

	private void writeNumEntriesUnchecked(int count) {
		writeNumEntries(count);
	}
	
	
	// Get and grow array capacity.
	
	int readArrayCapacity() {
		// Reads the third packed field after skipping the table length and the entry count. Unlike
		// the count readers, it neither checks authority nor polls for interrupts.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int rawOffset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, rawOffset);
		int end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
			assert slot < Page.readUnsignedShort(data, 27): slot; 
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		int fs = start;
		fs += getHeaderSize(data, start);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		return unpackInt(data, fs);
	}
	
	// Increase the array capacity by 32 entries.

	private void growArrayCapacity() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int rawOffset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, rawOffset);
		int end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
			assert slot < Page.readUnsignedShort(data, 27): slot; 
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		int fs = start;
		fs += getHeaderSize(data, start);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		// Capacity and the root difference are read together because both are rewritten as one
		// block. A root difference of 0 means no array nodes exist yet.
		int capacity = unpackInt(data, fs);
		int capacitylen = packedIntLen(data, fs);
		long rootdiff = unpackLong(data, fs + capacitylen);
		long root = (rootdiff == 0)? 0: getPageAndSlot() + getRelDiff(rootdiff);
		int newcapacity = capacity + 32;
		int rel = fs - start;
		// extendArrayCapacity may allocate nodes and change pages, so the record's location and
		// contents read earlier are no longer trusted. It is resolved again below, and the fields
		// are found at the saved distance rel from its start.
		long newroot = extendArrayCapacity(capacity, root);
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		rawOffset = getOffset(data, slot);
		start = Page.readUnsignedShort(data, rawOffset);
		end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
			assert slot < Page.readUnsignedShort(data, 27): slot; 
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		fs = start + rel;
		// The new root is stored as a difference from this object's own page-and-slot value,
		// mirroring how getRelDiff turns the stored value back into an absolute one on every read.
		long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
		// The old and new block widths cover both fields, so a single shrink or enlarge makes room
		// for the new capacity and root difference together.
		int oldlen = capacitylen + packedLongLen(rootdiff);
		int newcapacitylen = packedLongLen(newcapacity);
		int len = newcapacitylen + packedLongLen(newrootdiff);
		if (len < oldlen) {
			shrinkObject(data, slot, fs, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fs, len - oldlen)) {
				int relative = fs - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				rawOffset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, rawOffset);
				end = Page.readUnsignedShort(data, rawOffset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
					assert slot < Page.readUnsignedShort(data, 27): slot; 
					rawOffset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, rawOffset);
					end = Page.readUnsignedShort(data, rawOffset - 2);
					assert end > start;
				}
				fs = start + relative;
			}
		}
		// The root difference is packed directly after the capacity, using the capacity's new
		// width as the offset.
		packInt(data, fs, newcapacity);
		packLong(data, fs + newcapacitylen, newrootdiff);
	}

	/**
	 * Grows in steps of 32 until the stored capacity is at least the request. For example, with
	 * capacity 0 and a request of 70, it grows to 32, 64 and then 96, and stops. A request at or
	 * below the current capacity changes nothing.
	 */
	void ensureCapacity(int capacity) {
		while (readArrayCapacity() < capacity) {
			growArrayCapacity();
		}
	}
	
	/**
	 * Walks to the capacity and root fields, then asks getPackedArrayEntry for the id stored at
	 * index. An id of 0 means an empty entry and yields null. Any other id is split into page and
	 * slot and wrapped with this object's version context.
	 */
	CompressedTextFactory getEntry(int index) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int rawOffset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, rawOffset);
		int end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
			assert slot < Page.readUnsignedShort(data, 27): slot; 
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		int fs = start;
		fs += getHeaderSize(data, start);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		long id = getPackedArrayEntry(capacity, root, index);
		if (id == 0)
			return null;
		else {
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			if (getVersion() != null)
				return CompressedTextFactory.createWithContext(idpage, idslot, getVersion());
			else
				return CompressedTextFactory.create(idpage, idslot);
		}
	}
	
	/**
	 * Only the record header is read here, so a read-only page suffices; the change itself goes
	 * into the array nodes reached from the root. deserializeFields calls ensureCapacity before
	 * each run of setEntry calls.
	 */
	void setEntry(int index, CompressedTextFactory value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int rawOffset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, rawOffset);
		int end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
			assert slot < Page.readUnsignedShort(data, 27): slot; 
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		int fs = start;
		fs += getHeaderSize(data, start);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		// A null value is stored as id 0, the same value that getEntry turns back into null.
		long id = (value == null)? 0: value.getPageAndSlot();
        setPackedArrayEntry(capacity, root, index, id);
	}
	
	// Delete the nodes of the packed entry array.

	private void deleteArrayEntries() {
		// Resolves the capacity and root the same way as getEntry and hands them to
		// deleteArrayNodes, which removes the node structure reached from that root.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int rawOffset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, rawOffset);
		int end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
			assert slot < Page.readUnsignedShort(data, 27): slot; 
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		int fs = start;
		fs += getHeaderSize(data, start);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = unpackInt(data, fs);
		fs += packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		deleteArrayNodes(capacity, root);
	}
	
	/**
	 * Deletion hook of the base class; it routes to the packed array removal above.
	 */
	@Override
	protected void deleteAnyArrayNodes() {
		deleteArrayEntries();
	}

	/**
	 * Flushes the page, then fetches the page with the same id in the target session, so that
	 * session's page reflects the current bytes. The map view it returns uses the same slot and
	 * version context.
	 */
	public PersistentHashMap cloneInSession(Session session) {
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		if (getVersion() != null)
		    return createWithContext(clonePage, getSlot(), getVersion());
		else
            return create(clonePage, getSlot());
    }

	
	// Serialization and deserialization support.
	
    /*
    	Layout of the serialized array fields:
    	
    		byte flags: The flags byte of the stored object.
    		VInt32 table_len: The packed table length.
    		VInt32 entry_count: The packed number of entries in the map.
    		int capacity: The number of serialized entries that follow.
    		bytes serialized_entries[]: The serialized array entries.
    */
	
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws java.io.IOException {
		// Resolves the record, forward included, before copying its fields, so a forwarded object
		// serializes the contents of its real record.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int rawOffset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, rawOffset);
		int end = Page.readUnsignedShort(data, rawOffset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
			assert slot < Page.readUnsignedShort(data, 27): slot; 
			rawOffset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, rawOffset);
			end = Page.readUnsignedShort(data, rawOffset - 2);
			assert end > start;
		}
		int fs = start;
		// The header byte is written as is, then the table length and entry count are copied as
		// their raw packed bytes without being decoded.
		if (!hasFlagByte(data, start)) {
			byte b = data[fs];
    		serializer.writeByte(b);
    		++fs;
		}
		assert fs < end;
    	int len = packedIntLen(data, fs);
    	serializer.writeRawBytes(data, fs, len);
		fs += len;
		assert fs < end;
    	len = packedIntLen(data, fs);
    	serializer.writeRawBytes(data, fs, len);
		fs += len;
		// The capacity is decoded because it drives the entry loop, and it is written as a plain
		// int rather than in packed form.
		int capacity = unpackInt(data, fs);
		fs += packedIntLen(capacity);
		long rootdiff = unpackLong(data, fs);
		len = packedLongLen(rootdiff);
		long root = (rootdiff == 0)? 0: getPageAndSlot() + getRelDiff(rootdiff);
    	serializer.writeInt(capacity);
		// Writes every slot up to capacity, not just the counted entries, so empty slots are also
		// passed to writeObject, as null.
		for (int i = 0; i < capacity; ++i) {
			long id = getPackedArrayEntry(capacity, root, i);
			CompressedTextFactory object;
			if (id == 0)
				object = null;
			else {
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				// Entries are created without this object's version context, unlike getEntry.
				object = CompressedTextFactory.create(idpage, idslot);
			}
			serializer.writeObject(object);
		}
		serializePostProcess(serializer);
		return stack;
	}

	/**
	 * Rebuilds a record from the stream into a newly allocated slot near the deserializer's
	 * current owner. The order matters: the object is bound to the new slot before any writer
	 * runs, because every writer locates the record through getPage and getSlot.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws java.io.IOException { 
		byte[] flags = new byte[1];
		int[] bytepos = new int[1];

		// The first stream byte becomes the record's header byte, copied into the fresh slot
		// below.
		byte b = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = b;
		
		Session session = deserializer.getSession();
   		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), 5);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int rawOffset = getOffset(data, slot);
		int offset = Page.readUnsignedShort(data, rawOffset);
		for (int i = 0; i < 1; ++i)
			data[offset + i] = flags[i];
		// After this call, this object refers to the new record, so the unchecked writers below
		// fill that record in place.
		setPageAndSlot(page, slot);
		int value = deserializer.readInt();
		// The unchecked writers skip the write-authority check, which the partly built record goes
		// through without.
		writeTableLengthUnchecked(value);
		value = deserializer.readInt();
		writeNumEntriesUnchecked(value);
		int capacity = deserializer.readInt();
		// Capacity is reserved before any setEntry call, so every index up to capacity has array
		// nodes to store into.
		ensureCapacity(capacity);
		for (int i = 0; i < capacity; ++i) {
			int type = deserializer.readByte();
			// A type byte of -128 leaves that index empty. Any other value selects the typed
			// CompressedTextFactory that readObject fills before it is stored.
			if (type != -128) {
				CompressedTextFactory object = CompressedTextFactory.createTyped(null, 0, type);
				deserializer.readObject(object);
				setEntry(i, object);
			}
		}
		// Runs the base class's post-processing once all fields and entries are in place.
		deserializePostProcess(deserializer);
		return stack;
	}

    /**
     * Adds the packed array's own nodes first, then each non-empty entry object through
     * addReference, and finally the references handled by addNonXodObjectReferences. Each step
     * shares the same seen set.
     */
    @Override
    public void addAllReferences(java.util.Set<Long> seen, java.util.Collection<StoredObject> objectsToProcess) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int rawOffset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, rawOffset);
        int end = Page.readUnsignedShort(data, rawOffset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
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
            assert slot < Page.readUnsignedShort(data, 27): slot; 
            rawOffset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, rawOffset);
            end = Page.readUnsignedShort(data, rawOffset - 2);
            assert end > start;
        }
        int fs = start;
        fs += getHeaderSize(data, start);
        fs += packedIntLen(data, fs);
        fs += packedIntLen(data, fs);
        int capacity = unpackInt(data, fs);
        fs += packedIntLen(data, fs);
        assert fs < end;
        long root = unpackLong(data, fs);
        if (root != 0)
            root = getPageAndSlot() + getRelDiff(root);

        addPackedArrayNodes(seen, capacity, root);
        
        // Walks every slot up to capacity. Each getEntry call resolves the record again and
        // returns null for empty slots, which is passed to addReference as is.
        for (int i = 0; i < capacity; ++i) {
            CompressedTextFactory object = getEntry(i);
            addReference(seen, objectsToProcess, object);
        }
        addNonXodObjectReferences(seen, objectsToProcess);
    }

    /**
     * Cross-session cloning is the same page-reload view that cloneInSession builds.
     */
    @Override
    public StoredObject cloneObjectTo(Session session) {
        return cloneInSession(session);
    }

}
