package com.minetra.dom;

import com.minetra.core.DeserializationStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectReadStep;
import com.minetra.core.Permissions;
import com.minetra.core.index.IndexEntry;
import com.minetra.error.MinetraException;
import com.minetra.kernel.SlotPage;
import com.minetra.xDB_10_5_11.PersistentHashMap;

import java.io.IOException;

/**
 * Persistent node whose fields live in a slot on a page rather than in Java fields. References to
 * other objects are stored as packed values of the difference between their page-and-slot and this
 * object's own, so each accessor must first find the record and then walk past the variable-length
 * fields before it.
 */
abstract class DataFile extends IndexedDomNode {

	/**
	 * Deserialization step that restores the index entry and then queues the steps that read this
	 * node's typed value.
	 */
	private class IndexReadStep extends DeserializationStep {
		private final IndexEntry index;
		private final byte[] flags;
		private final int[] bytePositions;

		IndexReadStep(IndexEntry value, byte[] flags, int[] bytepos, DeserializationStep stack) {
			super(stack);
			index = value;
			this.flags = flags;
			bytePositions = bytepos;
		}

		@Override
		protected DeserializationStep readNext(Deserializer deserializer, DeserializationStep stack) throws IOException {
			// The index entry is stored before any value step is queued, so it is in place
			// whichever branch follows.
			if (index != null) {
				DataFile.this.storeIndex(index);
			}
			// When bit 4 of the selected flag byte is set, no type byte follows in the stream and
			// the value is null.
			if ((flags[bytePositions[2]] & 4) == 0) {
				int type = deserializer.readByte();
				// -128 marks a missing value
				if (type == -128) {
					stack = new ValueReadStep(null, flags, bytePositions, stack);
				}
				else {
					TypedValue value = TypedValue.create(null, 0, type);
					stack = new ValueReadStep(value, flags, bytePositions, stack);
					// Pushed after the ValueReadStep, so it sits above it on the stack; both steps
					// share the same TypedValue instance.
					stack = new ObjectReadStep(value, stack);
				}
			}
			else {
				stack = new ValueReadStep(null, flags, bytePositions, stack);
			}
			return stack;
		}
	}

	/**
	 * Rewrites one packed reference in place, resizing the record when the new encoding is longer
	 * or shorter than the old one.
	 */
	private void writeParentLink(DomLibrary value) {
		SlotPage objpage = getPage();
		byte[] buffer = objpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = SlotPage.readUnsignedShort(buffer, offset);
		int end = SlotPage.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			// The slot table holds the record start at offset and its end two bytes below. A
			// record whose end is not past its start cannot be parsed.
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// Both -127 and -128 in the first byte mark a forwarding stub. The real record is on
		// another page or slot, so page, buffer, slot, start and end must all be reloaded from the
		// target.
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadWrite();
			slot = getSlotFromPS(pageAndSlot);
			// The slot must lie below the unsigned short stored at byte 27 of the target page.
			assert slot < SlotPage.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = SlotPage.readUnsignedShort(buffer, offset);
			end = SlotPage.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		// skip the fields stored before the reference
		int fs = start;
		fs += dataOffset(buffer, start);
		fs += packedLongLen(buffer, fs);
		fs += packedIntLen(buffer, fs);
		// This field is present only for non-long values with flag bit 0x40 clear. It is
		// length-prefixed, so both the prefix and the payload are skipped. For example, a 1-byte
		// prefix holding 5 skips 6 bytes.
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		fs += packedLongLen(buffer, fs);
		int fo = fs;
		assert fo < end;
		int oldbytelen = packedLongLen(buffer, fo);// old space taken by value
		// new value
		long parentRef;
		if (value == null) {
			// Zero is the encoding for no reference, and readParentRef returns null when it reads
			// zero.
			parentRef = 0L;
		}
		else {
			long parentDiff = (value.getPageAndSlot() - getPageAndSlot());
			// A zero difference would point the object at itself.
			assert (parentDiff != 0) : parentDiff;
			parentRef = getAbsDiff(parentDiff);
		}
		int newbytelen = packedLongLen(parentRef);// new space needed
		// shrink old piece if necessary
		if (newbytelen < oldbytelen) {
			// Shrinking removes bytes at fo without moving the record, so fo stays valid.
			shrinkObject(buffer, slot, fo, oldbytelen - newbytelen);
		}
		else if (newbytelen > oldbytelen && enlarge(buffer, slot, fo, newbytelen - oldbytelen)) {
			// the object moved; locate it again
			int relative = fo - start;
			objpage = getPage();
			buffer = objpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(buffer, slot);
			start = SlotPage.readUnsignedShort(buffer, offset);
			end = SlotPage.readUnsignedShort(buffer, offset - 2);
			// check 'inconsistent slot' error
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (buffer[start] <= -127) {
				// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
				long pageAndSlot;
				if (buffer[start] == -128) {
					pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
				}
				else {
					pageAndSlot = getForwardedOid();
				}
				objpage = getPageFromPS(pageAndSlot);
				buffer = objpage.getDataReadWrite();
				slot = getSlotFromPS(pageAndSlot);
				assert slot < SlotPage.readUnsignedShort(buffer, 27) : slot;
				offset = getOffset(buffer, slot);
				start = SlotPage.readUnsignedShort(buffer, offset);
				end = SlotPage.readUnsignedShort(buffer, offset - 2);
				assert end > start;
			}
			// Only the offset within the record survives the move. For example, start 40 and fo 58
			// give relative 18, and a new start of 100 gives fo 118.
			fo = start + relative;
		}
		// This must come after the resize so that the bytes at fo have exactly the length of the
		// new packed value.
		packLong(buffer, fo, parentRef);
	}

	@Override
	public void setParentLinkChecked(DomLibrary parent) {
		// The permission check runs before the buffer is touched, so a refused call leaves the
		// record unchanged.
		checkWriteAuthority();
		writeParentLink(parent);
	}

	private void setParentLink(DomLibrary value) {
		writeParentLink(value);
	}

	/**
	 * Returns null when the stored reference is zero. Otherwise it resolves the stored difference
	 * against this object's page-and-slot.
	 */
	private LibraryContextNode readParentRef() {
		// Reads check for interruption before touching the page. The write paths in this class do
		// not.
		checkInterrupt();
		SlotPage objpage = getPage();
		byte[] buffer = objpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = SlotPage.readUnsignedShort(buffer, offset);
		int end = SlotPage.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadOnly();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < SlotPage.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = SlotPage.readUnsignedShort(buffer, offset);
			end = SlotPage.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		// skip the fields stored before the reference
		int fs = start;
		fs += dataOffset(buffer, start);
		fs += packedLongLen(buffer, fs);
		fs += packedIntLen(buffer, fs);
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		fs += packedLongLen(buffer, fs);
		fs += packedLongLen(buffer, fs);
		assert fs < end;
		long ppp = unpackLong(buffer, fs);
		if (ppp == 0) {
			return null;
		}
		long pref = getRelDiff(ppp);
		// The stored value is relative. For example, own page-and-slot 1000 and a decoded
		// difference of -3 point at 997.
		long ps2 = getPageAndSlot() + pref;
		SlotPage p2 = getPageFromPS(ps2);
		int s2 = getSlotFromPS(ps2);
		return LibraryContextNode.fromSlot(p2, s2);
	}

	public LibraryContextNode getParentRef() {
		checkReadAuthority();
		return readParentRef();
	}

	@Override
	protected LibraryContextNode getParentRefUnprotected() {
		return readParentRef();
	}

	/**
	 * Same resize-and-write scheme as writeParentLink, applied to the packed reference that
	 * follows two packed longs after the optional fields.
	 */
	private void writeNextRef(LibraryContextNode value) {
		SlotPage objpage = getPage();
		byte[] buffer = objpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = SlotPage.readUnsignedShort(buffer, offset);
		int end = SlotPage.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadWrite();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < SlotPage.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = SlotPage.readUnsignedShort(buffer, offset);
			end = SlotPage.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		// skip the fields stored before the reference
		int fs = start;
		fs += dataOffset(buffer, start);
		fs += packedLongLen(buffer, fs);
		fs += packedIntLen(buffer, fs);
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		fs += packedLongLen(buffer, fs);
		fs += packedLongLen(buffer, fs);
		int fo = fs;
		assert fo < end;
		int oldbytelen = packedLongLen(buffer, fo);// old space taken by value
		// new value
		long siblingRef;
		if (value == null) {
			siblingRef = 0L;
		}
		else {
			long siblingDiff = (value.getPageAndSlot() - getPageAndSlot());
			assert (siblingDiff != 0) : siblingDiff;
			siblingRef = getAbsDiff(siblingDiff);
		}
		int newbytelen = packedLongLen(siblingRef);// new space needed
		// shrink old piece if necessary
		if (newbytelen < oldbytelen) {
			shrinkObject(buffer, slot, fo, oldbytelen - newbytelen);
		}
		else if (newbytelen > oldbytelen && enlarge(buffer, slot, fo, newbytelen - oldbytelen)) {
			// the object moved; locate it again
			int relative = fo - start;
			objpage = getPage();
			buffer = objpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(buffer, slot);
			start = SlotPage.readUnsignedShort(buffer, offset);
			end = SlotPage.readUnsignedShort(buffer, offset - 2);
			// check 'inconsistent slot' error
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (buffer[start] <= -127) {
				// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
				long pageAndSlot;
				if (buffer[start] == -128) {
					pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
				}
				else {
					pageAndSlot = getForwardedOid();
				}
				objpage = getPageFromPS(pageAndSlot);
				buffer = objpage.getDataReadWrite();
				slot = getSlotFromPS(pageAndSlot);
				assert slot < SlotPage.readUnsignedShort(buffer, 27) : slot;
				offset = getOffset(buffer, slot);
				start = SlotPage.readUnsignedShort(buffer, offset);
				end = SlotPage.readUnsignedShort(buffer, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(buffer, fo, siblingRef);
	}

	@Override
	public void setNextRefChecked(LibraryContextNode next) {
		checkWriteAuthority();
		writeNextRef(next);
	}

	private void setNextRef(LibraryContextNode value) {
		writeNextRef(value);
	}

	/**
	 * The reference is optional in the record. It is read after three packed longs that follow the
	 * optional fields.
	 */
	private PersistentHashMap readSiblingRef() {
		checkInterrupt();
		SlotPage objpage = getPage();
		byte[] buffer = objpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = SlotPage.readUnsignedShort(buffer, offset);
		int end = SlotPage.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadOnly();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < SlotPage.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = SlotPage.readUnsignedShort(buffer, offset);
			end = SlotPage.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		// Option bit 0x40 set means no sibling reference is stored. A node without children never
		// stores one either.
		if (hasNoChildren(buffer, start) || ((buffer[start + optionsOffset(buffer, start)] & 0x40) != 0)) {
			// no children or no siblings
			return null;
		}
		// skip the fields stored before the reference
		int fs = start;
		fs += dataOffset(buffer, start);
		fs += packedLongLen(buffer, fs);
		fs += packedIntLen(buffer, fs);
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
			fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
		}
		fs += packedLongLen(buffer, fs);
		fs += packedLongLen(buffer, fs);
		fs += packedLongLen(buffer, fs);
		assert fs < end;
		long nnn = unpackLong(buffer, fs);
		long nref = getRelDiff(nnn);
		long ps2 = getPageAndSlot() + nref;
		SlotPage p2 = getPageFromPS(ps2);
		int s2 = getSlotFromPS(ps2);
		// A versioned node yields a map bound to the same version.
		if (getVersion() != null) {
			return PersistentHashMap.ofVersioned(p2, s2, getVersion());
		}
		return PersistentHashMap.of(p2, s2);
	}

	@Override
	public PersistentHashMap getSiblingRef() {
		checkReadAuthority();
		return readSiblingRef();
	}

	private PersistentHashMap getSiblingRefUnchecked() {
		return readSiblingRef();
	}

	/**
	 * Inserts, replaces or removes the optional sibling reference and keeps option bit 0x40
	 * consistent with whether its bytes exist.
	 */
	private void writeSiblingRef(PersistentHashMap next) {
		SlotPage objpage = getPage();
		byte[] buffer = objpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = SlotPage.readUnsignedShort(buffer, offset);
		int end = SlotPage.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadWrite();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < SlotPage.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = SlotPage.readUnsignedShort(buffer, offset);
			end = SlotPage.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		// fo stays 0 when no existing reference was found, and oldbytelen stays 0 because no bytes
		// are occupied.
		int oldbytelen = 0;
		int fo = 0;
		if (!hasNoChildren(buffer, start) && ((buffer[start + optionsOffset(buffer, start)] & 0x40) == 0)) {
			// skip the fields stored before the reference
			int fs = start;
			fs += dataOffset(buffer, start);
			fs += packedLongLen(buffer, fs);
			fs += packedIntLen(buffer, fs);
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			fo = fs;
			assert fo < end;
			oldbytelen = packedLongLen(buffer, fo);// old space taken by sibling reference
		}
		else {
			// node doesn't have a sibling yet
			if (isSealed()) {
				// object has been written out, locate it again
				objpage = getPage();
				buffer = objpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(buffer, slot);
				start = SlotPage.readUnsignedShort(buffer, offset);
				end = SlotPage.readUnsignedShort(buffer, offset - 2);
				// check 'inconsistent slot' error
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (buffer[start] <= -127) {
					// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
					long pageAndSlot;
					if (buffer[start] == -128) {
						pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
					}
					else {
						pageAndSlot = getForwardedOid();
					}
					objpage = getPageFromPS(pageAndSlot);
					buffer = objpage.getDataReadWrite();
					slot = getSlotFromPS(pageAndSlot);
					assert slot < SlotPage.readUnsignedShort(buffer, 27) : slot;
					offset = getOffset(buffer, slot);
					start = SlotPage.readUnsignedShort(buffer, offset);
					end = SlotPage.readUnsignedShort(buffer, offset - 2);
					assert end > start;
				}
			}
			// Clearing the bit declares the reference present before its bytes are inserted below.
			// When next is null, the bit is set again before returning.
			buffer[start + optionsOffset(buffer, start)] &= ~0x40;
		}
		// set the flag if sibling reference will be null
		// otherwise encode sibling
		if (next == null) {
			int fs = start;
			fs += optionsOffset(buffer, start);
			// With the bit set, readers skip the reference, so its old bytes must be removed as
			// well.
			buffer[fs] |= 0x40;
			if (oldbytelen != 0) {
				// The whole old encoding is removed. When there was no stored reference, nothing
				// is shrunk.
				shrinkObject(buffer, slot, fo, oldbytelen);
			}
			return;
		}
		long siblingDiff = next.getPageAndSlot() - getPageAndSlot();
		assert (siblingDiff != 0) : siblingDiff;
		long nnn = getAbsDiff(siblingDiff);
		// The insertion point is the position the reference would occupy, after the same fields
		// that readSiblingRef skips.
		if (fo == 0) {
			// no sibling reference stored yet
			int fs = start;
			fs += dataOffset(buffer, start);
			fs += packedLongLen(buffer, fs);
			fs += packedIntLen(buffer, fs);
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			fo = fs;
		}
		// When oldbytelen is 0, enlarge inserts the full newbytelen bytes at fo. For example, a
		// 2-byte encoding grows the record by 2.
		int newbytelen = packedLongLen(nnn);// new space needed
		// shrink old piece if necessary
		if (newbytelen < oldbytelen) {
			shrinkObject(buffer, slot, fo, oldbytelen - newbytelen);
		}
		else if (newbytelen > oldbytelen && enlarge(buffer, slot, fo, newbytelen - oldbytelen)) {
			// the object moved; locate it again
			int relative = fo - start;
			objpage = getPage();
			buffer = objpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(buffer, slot);
			start = SlotPage.readUnsignedShort(buffer, offset);
			end = SlotPage.readUnsignedShort(buffer, offset - 2);
			// check 'inconsistent slot' error
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (buffer[start] <= -127) {
				// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
				long pageAndSlot;
				if (buffer[start] == -128) {
					pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
				}
				else {
					pageAndSlot = getForwardedOid();
				}
				objpage = getPageFromPS(pageAndSlot);
				buffer = objpage.getDataReadWrite();
				slot = getSlotFromPS(pageAndSlot);
				assert slot < SlotPage.readUnsignedShort(buffer, 27) : slot;
				offset = getOffset(buffer, slot);
				start = SlotPage.readUnsignedShort(buffer, offset);
				end = SlotPage.readUnsignedShort(buffer, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(buffer, fo, nnn);
	}

	@Override
	public void setSiblingRefChecked(PersistentHashMap sibling) {
		checkWriteAuthority();
		writeSiblingRef(sibling);
	}

	private void setSiblingRef(PersistentHashMap next) {
		writeSiblingRef(next);
	}

	/**
	 * Returns null unless the node has children and option bit 0x20 is clear.
	 */
	private Permissions readPermissions() {
		checkInterrupt();
		SlotPage objpage = getPage();
		byte[] buffer = objpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(buffer, slot);
		int start = SlotPage.readUnsignedShort(buffer, offset);
		int end = SlotPage.readUnsignedShort(buffer, offset - 2);
		// check 'inconsistent slot' error
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (buffer[start] <= -127) {
			// forwarded object: -128 holds a relative reference, otherwise use the forwarded oid
			long pageAndSlot;
			if (buffer[start] == -128) {
				pageAndSlot = getPageAndSlot() + getRelDiff(unpackLong(buffer, start + 1));
			}
			else {
				pageAndSlot = getForwardedOid();
			}
			objpage = getPageFromPS(pageAndSlot);
			buffer = objpage.getDataReadOnly();
			slot = getSlotFromPS(pageAndSlot);
			assert slot < SlotPage.readUnsignedShort(buffer, 27) : slot;
			offset = getOffset(buffer, slot);
			start = SlotPage.readUnsignedShort(buffer, offset);
			end = SlotPage.readUnsignedShort(buffer, offset - 2);
			assert end > start;
		}
		if (!hasNoChildren(buffer, start) && ((buffer[start + optionsOffset(buffer, start)] & 0x20) == 0)) {
			// skip the fields stored before the reference
			int fs = start;
			fs += dataOffset(buffer, start);
			fs += packedLongLen(buffer, fs);
			fs += packedIntLen(buffer, fs);
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x40) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			if ((!isLongValue(buffer, start)) && ((buffer[start + flagsOffset(buffer, start)] & 0x20) == 0)) {
				fs += packedIntLen(buffer, fs) + unpackInt(buffer, fs);
			}
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			fs += packedLongLen(buffer, fs);
			// The optional sibling reference sits between the fixed fields and the permissions
			// reference, so it is skipped only when it is present.
			if ((!hasNoChildren(buffer, start)) && ((buffer[start + optionsOffset(buffer, start)] & 0x40) == 0)) {
				// a sibling reference is present, skip it
				fs += packedLongLen(buffer, fs);
			}
			assert fs < end;
			long nnn = unpackLong(buffer, fs);
			long nref = getRelDiff(nnn);
			long ps2 = getPageAndSlot() + nref;
			SlotPage p2 = getPageFromPS(ps2);
			int s2 = getSlotFromPS(ps2);
			return Permissions.fromSlot(p2, s2);
		}
		return null;
	}

	private Permissions getPermissionsInternal() {
		checkReadAuthority();
		return readPermissions();
	}

	@Override
	protected Permissions getPermissionsInternalUnprotected() {
		return readPermissions();
	}
}
