/*
 * Reads and writes one stored record directly in page bytes: a packed int, two growable reference
 * arrays and one root reference. Every accessor first resolves the record by reading the slot's
 * start and end positions, and follows the forward when the leading flag byte marks the record as
 * moved. Fields are found by walking the packed encodings in a fixed order: flag byte, stored int,
 * first capacity and root diff, second capacity and root diff, then the root object diff. Writers
 * that change a field's encoded length shrink or enlarge the record first, and resolve it again
 * when enlarge returns true. Serialization, deserialization, reference collection and cloning are
 * built on these accessors.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Array roots and the root object are stored as diffs from this object's own page-and-slot value.
 * A stored diff of 0 means none.
 */
abstract class ReferenceArrayBase extends com.minetra.core.StoredObject {

	ReferenceArrayBase(com.minetra.kernel.Page p, int slot) {
		super(p,slot);
	}

	/**
	 * Wraps an existing record at the given page and slot in a NameCodeTable proxy; nothing is
	 * written to the page.
	 */
	public static NameCodeTable createArray(com.minetra.kernel.Page op, int slot) {
		return new NameCodeTable(op, slot);
	}

	public static NameCodeTable createArrayWithType(com.minetra.kernel.Page op, int slot, int type) {
		return new NameCodeTable(op, slot);
	}

	/**
	 * Allocates a fresh page from the segment's session and places a new record at slot 0 of it.
	 * Temporary records ask for page type 1 and persistent ones for type 3, the same type
	 * deserializeFields requests.
	 */
	public static NameCodeTable createArrayInSegment(com.minetra.kernel.SegmentBase seg, boolean isTemporary, boolean mutable) {
		Session session = seg.getSession();
		int pagetype = isTemporary ? 1 : 3;
		com.minetra.kernel.Page page = session.getFreePage(seg, pagetype);
		// The returned bytes are the page data in which slot 0's record start is looked up next.
		byte[] data = initializeOwnerPage(page, 7, 7);
		int offset = getOffset(data, 0);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		// The flag byte is 0x3f, or 0x7f when the mutable flag sets bit 6. Both are positive as
		// signed bytes, so the data[start] <= -127 forward test in the accessors never matches a
		// new record.
		data[start] = (byte)0x3f;
		data[start] |= (mutable?1:0) << 6;
		// Slot 0 is the slot whose start was just written, so the proxy points at the new record.
		int slot = 0;
		return new NameCodeTable(page, slot);
	}

	private static int getReservedLength(byte[] data, int start) {
		return 0;
	}

	private static boolean hasFlagByte(byte[] data, int start) {
		return false;
	}

	private boolean isExtraDataPresent() {
		return false;
	}

	/**
	 * The header is the single flag byte, so every field walk starts one byte after the record
	 * start.
	 */
	private static int getHeaderLength(byte[] data, int start) {
		int len = 1;
		return len;
	}

	/**
	 * Returns the packed int stored right after the flag byte. checkInterrupt runs before any page
	 * bytes are read.
	 */
	private int readStoredInt() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		// The slot's offset entry yields two positions: start is read at offset and end at offset
		// - 2. An offset of 100 takes the start from position 100 and the end from position 98.
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		// An empty or inverted range (end <= start) is rejected with error 104, whose message
		// names the class, page id and slot.
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		// a forwarded object is read from the slot it was moved to
		if(data[start] <= -127) {
			long refps;
			// Marker -128 stores the forward as a packed relative diff right after the flag byte,
			// added to this object's page-and-slot. Marker -127 takes the target from
			// getForwardedOid instead.
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			// From here on, page, data, slot, start and end all describe the record at its
			// forwarded location.
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// Debug check that the target slot is below the unsigned short stored at page position
			// 27.
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs = start;
		// fs steps over the one-byte header to the stored int, which must begin before end.
		fs += getHeaderLength(data, start);
		assert(fs<end);
		return unpackInt(data, fs);
	}

	/**
	 * Read-authority-checked access to the stored int; peekStoredInt returns the same value
	 * without the check.
	 */
	private int getSize() {
		checkReadAuthority();
		return readStoredInt();
	}

	int peekStoredInt() {
		return readStoredInt();
	}

	/**
	 * Rewrites the stored int in place. The new value may need a different number of packed bytes
	 * than the old one, so the record is resized at the field first and the value is packed
	 * afterwards.
	 */
	private void writeStoredInt(int value) {
		com.minetra.kernel.Page slotpage = getPage();
		// Read-write data is taken from the start, and again on the forwarded page, because the
		// bytes are modified below.
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs = start;
		fs += getHeaderLength(data, start);
		int fo = fs;
		assert(fo<end);
		// oldlen is the length of the encoding now in the record and len is the new value's
		// length. For example, if the new value needs one byte fewer, shrinkObject removes one
		// byte at fo.
		int oldlen = packedIntLen( data, fo );
		int len = packedIntLen( value );
		if(len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		}
		else if( len > oldlen) {
			// When enlarge returns true, the record may no longer sit where data, slot and start
			// say. It is therefore resolved again from scratch, forwarding included, and the field
			// keeps its saved distance from the record start. When enlarge returns false, the
			// current data and fo are used unchanged.
			if(enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				if(end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
				}
				if(data[start] <= -127) {
					long refps;
					if(data[start] == -128) {
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
					}
					else {
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
					offset = getOffset( data, slot );
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
					assert(end>start);
				}
				fo = start + relative;
			}
		}
		// Packing happens only after resizing, so the new bytes fill exactly the space now
		// reserved for the field.
		packInt( data, fo, value );
	}

	/**
	 * Write-authority-checked variant. setStoredInt writes the same field without the check, and
	 * deserializeFields uses it.
	 */
	private void setSize(int value) {
		checkWriteAuthority();
		writeStoredInt(value);
	}

	void setStoredInt(int value) {
		writeStoredInt(value);
	}

	/**
	 * Returns the first array's capacity. The walk skips the flag byte and the stored int, whose
	 * packed length is read from the data because it varies with the value.
	 */
	int readCapacity() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs = start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		return unpackInt(data, fs);
	}

	/**
	 * Adds 32 to the first array's capacity. It reads the current capacity and root, lets
	 * extendArrayCapacity build the larger structure and return its root, then writes the new
	 * capacity and root diff back into the record.
	 */
	private void growCapacity() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs = start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		int capacity = unpackInt(data, fs);
		int capacitylen = packedIntLen( data, fs );
		long rootdiff = unpackLong( data, fs + capacitylen );
		// A stored diff of 0 means the array has no root yet and is passed on as root 0. Otherwise
		// the diff is turned back into an absolute page-and-slot by adding this object's own
		// value.
		long root = rootdiff == 0?  0  : getPageAndSlot() + getRelDiff(rootdiff);
		// end of gets
		int newcapacity = capacity + 32;
		// The field position is kept relative to the record start because the record is resolved
		// again after extendArrayCapacity.
		int rel = fs - start;	// reload fs
		long newroot = extendArrayCapacity(capacity, root);
		// The record is resolved again, forwarding included, so the write below lands in the
		// record's current bytes.
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		fs = start+rel;
		// now write them back
		long newrootdiff = getAbsDiff( newroot - getPageAndSlot() );
		// Capacity and root diff are resized as one span. oldlen covers both old encodings, len
		// covers both new ones, and the span is shrunk or enlarged by the difference before
		// packing.
		int oldlen = capacitylen + packedLongLen( rootdiff );
		int newcapacitylen = packedLongLen( newcapacity );
		int len = newcapacitylen + packedLongLen( newrootdiff );
		if(len < oldlen) {
			shrinkObject(data, slot, fs, oldlen - len);
		}
		else if( len > oldlen) {
			if(enlarge(data, slot, fs, len - oldlen)) {
				int relative = fs - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				if(end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
				}
				if(data[start] <= -127) {
					long refps;
					if(data[start] == -128) {
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
					}
					else {
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
					offset = getOffset( data, slot );
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
					assert(end>start);
				}
				fs = start+relative;
			}
		}
		// Capacity is packed first and the root diff right after it at fs + newcapacitylen, the
		// order every reader walks.
		packInt( data, fs, newcapacity );
		packLong( data, fs + newcapacitylen, newrootdiff );
	}

	/**
	 * Grows in steps of 32, re-reading the capacity before each step, until it reaches
	 * capacitywanted. From a capacity of 0, a request for 70 takes three calls, giving 32, 64 and
	 * 96. A request at or below the current capacity changes nothing.
	 */
	void ensureCapacity(int capacitywanted) {
		while ((readCapacity()) < capacitywanted) {
			growCapacity();
		}
	}

	/**
	 * Looks up entry index of the first array through getPackedArrayEntry, using the capacity and
	 * absolute root read from the record. An entry id of 0 means empty and yields null; any other
	 * id is split into page and slot for an ObjectRef proxy.
	 */
	ObjectRef getReference(int index) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs=start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		int capacity = unpackInt(data, fs);
		fs += packedIntLen( data, fs );
		assert(fs<end);
		// The root field holds a diff. A 0 stays 0, so getPackedArrayEntry sees no root; any other
		// value is rebuilt into an absolute page-and-slot.
		long root = unpackLong(data, fs);
		if(root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		long id = getPackedArrayEntry(capacity, root, index);
		if(id == 0) {
			return null;
		}
		com.minetra.kernel.Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return ObjectRef.createProxy(idpage,idslot);
	}

	/**
	 * Stores value's page-and-slot at index, or 0 for null, which getReference reads back as null.
	 * Only the record header is read here, from read-only data; setPackedArrayEntry writes the
	 * entry itself. deserializeFields calls ensureCapacity before setting entries.
	 */
	void setReference(int index, ObjectRef value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs=start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		int capacity = unpackInt(data, fs);
		fs += packedIntLen( data, fs );
		assert(fs<end);
		long root = unpackLong(data, fs);
		if(root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		long id = value==null?0:value.getPageAndSlot();
		setPackedArrayEntry(capacity, root, index, id);
	}

	/**
	 * Hands the first array's capacity and root to deleteArrayNodes. The capacity and root fields
	 * in the record are not rewritten here.
	 */
	private void clearStorage() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs=start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		int capacity = unpackInt(data, fs);
		fs += packedIntLen( data, fs );
		assert(fs<end);
		long root = unpackLong(data, fs);
		if(root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		deleteArrayNodes(capacity, root);
	}

	/**
	 * The second array's capacity sits after the flag byte, the stored int, the first capacity and
	 * the first root diff. Each of these is skipped by its own packed length.
	 */
	int readSecondCapacity() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs = start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		fs += packedIntLen( data, fs );
		fs += packedLongLen( data, fs );
		return unpackInt(data, fs);
	}

	/**
	 * Performs the same growth as growCapacity on the second array's fields: add 32, extend,
	 * resolve the record again, resize the two fields as one span and pack them back.
	 */
	private void growSecondCapacity() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs = start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		fs += packedIntLen( data, fs );
		fs += packedLongLen( data, fs );
		int capacity = unpackInt(data, fs);
		int capacitylen = packedIntLen( data, fs );
		long rootdiff = unpackLong( data, fs + capacitylen );
		long root = rootdiff == 0?  0  : getPageAndSlot() + getRelDiff(rootdiff);
		// end of gets
		int newcapacity = capacity + 32;
		int rel = fs - start;	// reload fs
		// As in growCapacity, the record is resolved again right after extendArrayCapacity before
		// anything is written.
		long newroot = extendArrayCapacity(capacity, root);
		slotpage = getPage();
		data = slotpage.getDataReadWrite();
		slot = getSlot();
		offset = getOffset(data, slot);
		start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		fs = start+rel;
		// now write them back
		long newrootdiff = getAbsDiff( newroot - getPageAndSlot() );
		int oldlen = capacitylen + packedLongLen( rootdiff );
		int newcapacitylen = packedLongLen( newcapacity );
		int len = newcapacitylen + packedLongLen( newrootdiff );
		if(len < oldlen) {
			shrinkObject(data, slot, fs, oldlen - len);
		}
		else if( len > oldlen) {
			if(enlarge(data, slot, fs, len - oldlen)) {
				int relative = fs - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				if(end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
				}
				if(data[start] <= -127) {
					long refps;
					if(data[start] == -128) {
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
					}
					else {
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
					offset = getOffset( data, slot );
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
					assert(end>start);
				}
				fs = start+relative;
			}
		}
		packInt( data, fs, newcapacity );
		packLong( data, fs + newcapacitylen, newrootdiff );
	}

	/**
	 * Second-array counterpart of ensureCapacity; it calls growSecondCapacity, 32 entries at a
	 * time, until capacitywanted is reached.
	 */
	void ensureSecondCapacity(int capacitywanted) {
		while ((readSecondCapacity()) < capacitywanted) {
			growSecondCapacity();
		}
	}

	/**
	 * Reads entry index of the second array. An id of 0 gives null, and any other id gives a proxy
	 * at that page and slot.
	 */
	ObjectRef getSecondReference(int index) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs=start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		fs += packedIntLen( data, fs );
		fs += packedLongLen( data, fs );
		int capacity = unpackInt(data, fs);
		fs += packedIntLen( data, fs );
		assert(fs<end);
		long root = unpackLong(data, fs);
		if(root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		long id = getPackedArrayEntry(capacity, root, index);
		if(id == 0) {
			return null;
		}
		com.minetra.kernel.Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return ObjectRef.createProxy(idpage,idslot);
	}

	/**
	 * Writes the second array's entry at index, storing 0 for null. deserializeFields calls
	 * ensureSecondCapacity before this.
	 */
	void setSecondReference(int index, ObjectRef value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs=start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		fs += packedIntLen( data, fs );
		fs += packedLongLen( data, fs );
		int capacity = unpackInt(data, fs);
		fs += packedIntLen( data, fs );
		assert(fs<end);
		long root = unpackLong(data, fs);
		if(root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		long id = value==null?0:value.getPageAndSlot();
		setPackedArrayEntry(capacity, root, index, id);
	}

	/**
	 * Passes the second array's capacity and root to deleteArrayNodes without changing the
	 * record's own fields.
	 */
	private void clearSecondStorage() {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs=start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		fs += packedIntLen( data, fs );
		fs += packedLongLen( data, fs );
		int capacity = unpackInt(data, fs);
		fs += packedIntLen( data, fs );
		assert(fs<end);
		long root = unpackLong(data, fs);
		if(root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		deleteArrayNodes(capacity, root);
	}

	/**
	 * Returns the root object, the last field of the record. A stored diff of 0 gives null;
	 * otherwise the diff is decoded relative to this object and wrapped as a DomLibraryChild at
	 * that page and slot.
	 */
	private com.minetra.dom.DomLibraryChild readRootObject() {
		checkInterrupt();
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs = start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		fs += packedIntLen( data, fs );
		// These steps pass over the second array's capacity and root diff to land on the root
		// object diff.
		fs += packedLongLen( data, fs );
		fs += packedIntLen( data, fs );
		fs += packedLongLen( data, fs );
		assert(fs<end);
		long rootDiff = unpackLong(data, fs);
		if(rootDiff == 0)
			return null;
		long diff = getRelDiff(rootDiff);
		long id = getPageAndSlot() + diff;
		com.minetra.kernel.Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return com.minetra.dom.DomLibraryChild.newDomLibraryChild(idpage,idslot);
	}

	/**
	 * Read-authority-checked variant; getRootObject reads the same field without the check.
	 */
	private com.minetra.dom.DomLibraryChild readRootObjectChecked() {
		checkReadAuthority();
		return readRootObject();
	}

	public com.minetra.dom.DomLibraryChild getRootObject() {
		return readRootObject();
	}

	/**
	 * Stores the root object as a diff from this object's page-and-slot, or 0 for null. The record
	 * is resized when the new encoding length differs from the old one.
	 */
	private void writeRootObject(com.minetra.dom.DomLibraryChild value) {
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs = start;
		fs += getHeaderLength(data, start);
		fs += packedIntLen( data, fs );
		fs += packedIntLen( data, fs );
		fs += packedLongLen( data, fs );
		fs += packedIntLen( data, fs );
		fs += packedLongLen( data, fs );
		int fo = fs;
		assert(fo<end);
		int oldlen = packedLongLen( data, fo );
		long rootDiff;
		if (value == null)
			rootDiff = 0;
		else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			// A distance of 0 is ruled out here because a stored 0 is what readRootObject treats
			// as no root object.
			assert(diff!=0) : diff;
			rootDiff = getAbsDiff(diff);
		}
		// This uses the same resize-then-pack sequence as writeStoredInt, including the second
		// resolution when enlarge returns true.
		int len = packedLongLen( rootDiff );
		if(len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		}
		else if( len > oldlen) {
			if(enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
				if(end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
				}
				if(data[start] <= -127) {
					long refps;
					if(data[start] == -128) {
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
					}
					else {
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
					offset = getOffset( data, slot );
					start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
					assert(end>start);
				}
				fo = start+relative;
			}
		}
		packLong( data, fo, rootDiff );
	}

	/**
	 * Write-authority-checked variant; setRootObject writes the same field without the check.
	 */
	private void writeRootObjectChecked(com.minetra.dom.DomLibraryChild value) {
		checkWriteAuthority();
		writeRootObject(value);
	}

	void setRootObject(com.minetra.dom.DomLibraryChild value) {
		writeRootObject(value);
	}

	/**
	 * Produces a proxy for this record as seen from another session. No record bytes are copied:
	 * the proxy names the same page id and slot, loaded through the other session.
	 */
	public NameCodeTable cloneArray(Session session) {
		// flush the original page before opening it in the other session
		com.minetra.kernel.Page origPage = getPage();
		origPage.flush();
		// get a proxy page for the cloned object
		com.minetra.kernel.Page clonePage = session.getPage(origPage.getPageId());
		// create a proxy for the newly cloned object
		// page number is the same, offset is retained
		return createArray(clonePage, getSlot());
	}

	/**
	 * Writes the segment id, the flag byte and the stored int's raw packed bytes. Next comes each
	 * array as an int capacity followed by that many objects, with null for empty entries, and
	 * finally the post-process and owner fields. Record fields come from one resolution made at
	 * the start.
	 */
	@Override
	protected com.minetra.core.SerialFrame serializeFields(com.minetra.core.DataStreamWriter serializer,com.minetra.core.SerialFrame stack) throws IOException {
		serializer.writeString(getSegmentRef().getId());
		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs = start;
		// hasFlagByte returns false, so the flag byte is always written and skipped here, matching
		// the one-byte header getHeaderLength reports.
		if(!hasFlagByte(data, start)) {
			int value = data[fs];
			serializer.writeByte((byte)value);
			fs++;
		}
		assert(fs<end);
		{
			// The stored int is copied as its packed bytes, using the length read from the data.
			int len = packedIntLen( data, fs );
			serializer.writeRawBytes(data,fs,len);
			fs += len;
		}
		int capacity = unpackInt(data, fs);
		// fs advances by packedIntLen of the decoded value. This matches the stored length when
		// the field holds the encoding that packedIntLen gives for its value.
		fs += packedIntLen( capacity );
		long rootdiff = unpackLong(data, fs);
		fs += packedLongLen( rootdiff );
		long root = rootdiff==0?0:getPageAndSlot() + getRelDiff(rootdiff);
		serializer.writeInt(capacity);
		// Entries are written in index order from 0 to capacity - 1, which lets deserializeFields
		// place them back by position.
		for(int i=0; i<capacity; i++) {
			long id = getPackedArrayEntry(capacity, root, i);
			ObjectRef object;
			if(id == 0)
				object = null;
			else {
				com.minetra.kernel.Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				object = ObjectRef.createProxy(idpage,idslot);
			}
			serializer.writeObject(object);
		}
		// The second array's capacity and root diff follow directly after the first array's
		// fields.
		int capacity1 = unpackInt(data, fs);
		fs += packedIntLen( capacity1 );
		long rootdiff1 = unpackLong(data, fs);
		fs += packedLongLen( rootdiff1 );
		long root1 = rootdiff1==0?0:getPageAndSlot() + getRelDiff(rootdiff1);
		serializer.writeInt(capacity1);
		for(int i=0; i<capacity1; i++) {
			long id = getPackedArrayEntry(capacity1, root1, i);
			ObjectRef object;
			if(id == 0)
				object = null;
			else {
				com.minetra.kernel.Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				object = ObjectRef.createProxy(idpage,idslot);
			}
			serializer.writeObject(object);
		}
		long d = unpackLong(data, fs);
		int dlen = packedLongLen(d);
		fs += dlen;

		// Post-process and owner fields come after the record's own fields; deserializeFields
		// reads them in the same order.
		serializePostProcess(serializer);
		serializeOwnerFields(serializer);
		return stack;
	}

	/**
	 * Rebuilds the record on a fresh page of type 3 at slot 0, then fills it through the normal
	 * setters. The input is read in the order segment id, flag byte, stored int, first array,
	 * second array, post-process fields and owner fields.
	 */
	@Override
	protected com.minetra.core.DeserializeStep deserializeFields(com.minetra.core.Deserializer deserializer,com.minetra.core.DeserializeStep stack) throws IOException {

		String segmentId = deserializer.readString();
		com.minetra.kernel.SegmentBase segment = deserializer.getNodeById(segmentId);

		byte[] flags = new byte[1];
		int[] bytepos = new int[1];
		// A single flag byte is read, matching the one-byte header.
		byte b = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = b;

		Session session = deserializer.getSession();
		com.minetra.kernel.Page page = session.getFreePage(segment, 3);
		byte[] data = initializeOwnerPage(page, 7, 7);
		// The flag byte is placed at slot 0's record start before any setter runs, because each
		// setter resolves the record by first inspecting that byte.
		int start = com.minetra.kernel.Page.readUnsignedShort(data, getOffset( data, 0 ));
		for(int i3 = 0; i3 < 1; i3++) {
			data[start+i3] = flags[i3];
		}
		// This proxy must point at the new page and slot before setStoredInt, ensureCapacity and
		// setReference run, since each of them finds the record through getPage and getSlot.
		this.setPageAndSlot(page, 0);
		// This object stays the pushed owner while its nested objects are deserialized, and is
		// popped only after the owner fields.
		deserializer.pushOwner(this);

		{
			int value = deserializer.readInt();
			this.setStoredInt(value);
		}

		// The array is grown to at least the serialized capacity before entries are set; with
		// 32-step growth from 0, a capacity of 40 yields 64.
		int capacity = deserializer.readInt();
		ensureCapacity(capacity);
		for(int i2=0; i2<capacity; i2++) {
			int type = deserializer.readByte();
			// A type byte of -128 marks an empty entry, so no setReference call is made for that
			// index.
			if(type == -128)
				continue;
			// Each non-empty entry starts as a typed proxy with no page and slot 0.
			// deserializeObject fills it before it is stored.
			ObjectRef object = ObjectRef.createProxyOfType(null, 0, type);
			deserializer.deserializeObject(object);
			this.setReference(i2, object);
		}
		// The second array follows the same pattern, using ensureSecondCapacity and
		// setSecondReference.
		int capacity1 = deserializer.readInt();
		ensureSecondCapacity(capacity1);
		for(int i2=0; i2<capacity1; i2++) {
			int type = deserializer.readByte();
			if(type == -128)
				continue;
			ObjectRef object = ObjectRef.createProxyOfType(null, 0, type);
			deserializer.deserializeObject(object);
			this.setSecondReference(i2, object);
		}

		// Post-process and owner fields are read last, in the order serializeFields wrote them.
		deserializePostProcess(deserializer);
		deserializeOwnerFields(deserializer);
		deserializer.popOwner();
		return stack;
	}

	/**
	 * Collects everything this record points to. It takes the special owner objects, then each
	 * array's node structure and entries, then the root object, and finally whatever
	 * addNonXodObjectReferences adds.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<com.minetra.core.StoredObject> objectsToProcess) {
		addSpecialOwnerObjects(seen);

		com.minetra.kernel.Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset( data, slot );
		int start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
		int end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
		if(end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
		}
		if(data[start] <= -127) {
			long refps;
			if(data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start+1));
			}
			else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < com.minetra.kernel.Page.readUnsignedShort(data, 27)) : (slot);
			offset = getOffset( data, slot );
			start = com.minetra.kernel.Page.readUnsignedShort(data, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(data, offset - 2);
			assert(end>start);
		}
		int fs=start;
		fs += getHeaderLength(data, start);

		fs += packedIntLen( data, fs );
		int capacity = unpackInt(data, fs);
		fs += packedIntLen( data, fs );
		assert(fs<end);
		long root = unpackLong(data, fs);
		if(root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		// addPackedArrayNodes registers the array's node structure in seen. The loop then adds
		// each entry through getReference, which returns null for empty entries and resolves the
		// record again on every call.
		addPackedArrayNodes(seen, capacity, root);
		for(int i=0; i<capacity; i++) {
			ObjectRef object = getReference(i);
			addReference(seen, objectsToProcess, object);
		}

		{
			// The record is resolved again into separate variables to read the second array's
			// capacity and root, which lie after the first array's fields.
			com.minetra.kernel.Page slotpage1 = getPage();
			byte[] data1 = slotpage1.getDataReadOnly();
			int slot1 = getSlot();
			int offset1 = getOffset( data1, slot1 );
			int start1 = com.minetra.kernel.Page.readUnsignedShort(data1, offset1);
			int end1 = com.minetra.kernel.Page.readUnsignedShort(data1, offset1 - 2);
			if(end1 <= start1) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() +  ", " + getSlot() + ")");
			}
			if(data1[start1] <= -127) {
				long refps;
				if(data1[start1] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data1, start1+1));
				}
				else {
					refps = getForwardedOid();
				}
				slotpage1 = getPageFromPS(refps);
				data1 = slotpage1.getDataReadOnly();
				slot1 = getSlotFromPS(refps);
				assert (slot1 < com.minetra.kernel.Page.readUnsignedShort(data1, 27)) : (slot1);
				offset1 = getOffset( data1, slot1 );
				start1 = com.minetra.kernel.Page.readUnsignedShort(data1, offset1);
				end1 = com.minetra.kernel.Page.readUnsignedShort(data1, offset1 - 2);
				assert(end1>start1);
			}
			int fs1 = start1;
			fs1 += getHeaderLength(data1, start1);
			fs1 += packedIntLen( data1, fs1 );
			fs1 += packedIntLen( data1, fs1 );
			fs1 += packedLongLen( data1, fs1 );
			int capacity1 = unpackInt(data1, fs1);
			fs1 += packedIntLen( data1, fs1 );
			assert(fs1<end1);
			long root1 = unpackLong(data1, fs1);
			if(root1 != 0)
				root1 = getPageAndSlot() + getRelDiff(root1);
			addPackedArrayNodes(seen, capacity1, root1);
			for(int i2=0; i2<capacity1; i2++) {
				ObjectRef object = getSecondReference(i2);
				addReference(seen, objectsToProcess, object);
			}
		}
		// The root object is added after both arrays, through the unchecked getRootObject.
		com.minetra.dom.DomLibraryChild object = getRootObject();
		addReference(seen, objectsToProcess, object);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	/**
	 * Cloning into another session returns the proxy built by cloneArray for the same page id and
	 * slot.
	 */
	@Override
	public com.minetra.core.StoredObject cloneObjectTo(Session session) {
		return cloneArray(session);
	}

}
