/*
 * Reads and rewrites the fields of a DOM node in place, directly in the byte buffer of the page
 * slot that holds it. Byte 0 packs a 2-bit type and a 6-bit node type. Byte 1 holds the flags:
 * 0x80 read-only, 0x40 no next sibling, 0x20 next sibling is the page-and-slot value one above
 * this node, 0x10 no previous sibling, 0x08 parent is the value one below. Each slot accessor
 * finds the object's start and end, follows one forward when byte 0 is 0x80 or 0x81, and then
 * skips the packed fields that come before the one it needs. Writers resize a field with
 * shrinkObject or enlarge and, when enlarge returns true, find the slot again before writing.
 * getParent, getNextSibling, getPreviousSibling, getFirstPageId and their setters check authority,
 * while the private peek methods used by addAllReferences do not.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Node stored in a page slot as two flag bytes, followed by packed parent,
 * next sibling, previous sibling and numeric fields and then inline data.
 */
abstract class PageSlotNode extends DomCdataSection {

	PageSlotNode(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Allocates a 4-byte slot on the owner's page and writes only the two flag bytes. Byte 0 gets
	 * (type & 3) in bits 6-7 and (nodeType & 63) in bits 0-5, so type 1 with nodeType 3 gives
	 * 0x43. Byte 1 becomes 0x57 (0x07 | 0x40 | 0x10): no next sibling, no previous sibling,
	 * read-only clear, and 0x08 clear so the parent is a packed field at byte 2. The four bytes
	 * are therefore two flags plus one byte each for the parent and the numeric value.
	 */
	public static CompressedCdataSection createNode(DomDocument owner, int type, int nodeType) {
		final Session session = owner.getSession();
		int len = 2; // flags
		int offsetParentRef = len;
		len++;
		int offsetNextSiblingRef = len;
		int offsetPrevSiblingRef = len;
		int offsetCompressedContentMainPart = len;
		len++;
		int offsetCompressedContentTail = len;
		// allocateObject returns one combined page-and-slot value, which the two helpers below
		// split.
		final long ps = allocateObject(session, owner.getPageid(), len);
		final Page page = getPageFromPS(session, ps);
		final int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data, slot);
		final int start;
		// The slot table entry at offset holds the position in the page buffer where the object's
		// bytes begin.
		start = Page.readUnsignedShort(data, offset);
		// Cleared first, because both of the following steps OR their bits into this byte.
		data[start] = 0;
		/*
		 * Write type node
		 */
		data[start] |= (type & 3) << 6;
		/*
		 * Write nodeType
		 */
		data[start] |= (nodeType & 63) << 0;
		/*
		 * Write reference flags, not readonly
		 */
		data[start + 1] = (byte) (7); // not readOnly
		// 0x40 makes readNextSiblingRef return null without reading any packed bytes.
		data[start + 1] |= 0x40;
		// 0x10 does the same for the previous sibling; with 0x08 left clear the parent stays a
		// packed field.
		data[start + 1] |= 0x10;
		
		
		// No bytes past the two flags are written here.
		return new CompressedCdataSection(page, slot);
	}
	
	/**
	 * Turns the owner id into a page through the session and opens the document object at slot 0
	 * of that page.
	 */
	@Override
	DomDocument loadOwnerDocument() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomDocument.newDomDocument(page, 0);
	}

	/**
	 * Reads bit 0x80 of byte 1 of the slot that was found, which may be a forward target; no
	 * authority check is made.
	 */
	@Override
	public boolean getReadOnly() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// end is read two bytes before the start entry; other methods use end - index as a length,
		// so end is exclusive.
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			// Error 104 carries the class name and this node's own page and slot, not those of any
			// forward target.
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			// This is a signed comparison: only 0x80 (-128) and 0x81 (-127) are at or below (byte)
			// 0x81, so this branch handles exactly the two forward markers.
			long refps;
			if (data[start] == (byte) 0x80) {
				// Marker 0x80 is a relative forward: the packed value after byte 0 is decoded by
				// getRelDiff and added to this node's page-and-slot. For example, this node at P
				// with a decoded difference of 5 leads to P + 5.
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				// Marker 0x81 takes the target from getForwardedOid instead.
				refps = getForwardedOid();
			}
			// From here on, all reads use the target slot's bytes; only one level of forwarding is
			// followed.
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// Offset 27 of the page holds the slot count, the same value getInlineCapacity reads;
			// the assert checks that the target slot exists.
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			// An empty forward target is only caught by this assert, not by error 104.
			assert end > start;
		}
		/*
		 * Read-only flag is in the second flags byte
		 */
		int index = start;
		index++;
		// Bit 0x80 of byte 1 is the read-only flag; createNode leaves it clear.
		return ((data[index] & 0x80) != 0);
	}
	
	/**
	 * Flips bit 0x80 of byte 1 in the slot that was found. The object's size never changes, so no
	 * shrink or enlarge is needed.
	 */
	@Override
	public void setReadOnly(boolean readOnly) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			// The target's buffer is fetched writable too, because the flag is changed there and
			// not in the forwarding slot.
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		/*
		 * Read-only flag is in the second flags byte
		 */
		int index = start;
		index++;
		// Only bit 0x80 changes; the reference flags 0x08 to 0x40 in the same byte are kept.
		if (readOnly) {
			data[index] |= 0x80;
		} else {
			data[index] &= ~0x80;
		}
	}
	
	/**
	 * Returns the parent as this node's page-and-slot plus a signed difference. The difference is
	 * -1 when flag 0x08 is set; otherwise it is the packed value at byte 2 decoded by getRelDiff,
	 * and a packed 0 means no parent. checkInterrupt runs first, but no authority check is made.
	 */
	private DomNode readParentRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		/*
		 * Nothing found since no reference stored?
		 */
		long diff;
		if ((data[start + 1] & 0x08) != 0) {
			// Flag 0x08 means the parent is one below this node and takes no bytes.
			diff = -1;
		} else {
			int index = start;
			index += 2;
			assert index < end;
			// The parent field always comes first after the flags, so it starts at byte 2.
			long d = unpackLong(data, index);
			// Zero means no parent; writeParentRef stores 0 when given null.
			if (d == 0) {
				return null;
			}
			diff = getRelDiff(d);
		}
		// Differences are added to this node's own page-and-slot, even when the bytes came from a
		// forward target.
		long id = getPageAndSlot();
		id += diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.getNode(idpage, idslot);
	}
	/**
	 * Checks read authority, then does the same lookup peekParent does without it.
	 */
	@Override
	DomNode getParent() {
		checkReadAuthority();
		return readParentRef();
	}

	/**
	 * Used by addAllReferences, which gathers references without a read-authority check.
	 */
	private DomNode peekParent() {
		return readParentRef();
	}

	/**
	 * Rewrites the parent field in place, resizing it when the packed length changes. Unlike the
	 * sibling writers, a null parent is stored as a packed 0 rather than as a flag, so it still
	 * takes up bytes.
	 */
	private void writeParentRef(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		/*
		 * Parent references maintained in separate subroutine, but the
		 * code is roughly the same, with one exception: the reference
		 * is optional.
		 */
		int index;
		int oldlen = 0;
		// index stays 0 when no packed parent exists; later that tells the code to insert the
		// field at byte 2.
		index = 0;
		/*
		 * Remove old parent reference
		 */
		if ((data[start + 1] & 0x08) != 0) {
			// Once 0x08 is cleared, a parent field must be written at byte 2; oldlen stays 0, so
			// the later enlarge inserts it.
			data[start + 1] &= ~0x08;
		} else {
			index = start;
			index += 2;
			assert index < end;
			// oldlen is the byte count of the current packed parent, needed to shrink or grow the
			// field.
			oldlen = packedLongLen(data, index);
		}
		/*
		 * Store new reference
		 */
		final long d;
		if (value == null) {
			d = 0;
		} else {
			// Example: a node at 1000 with its parent at 999 gives -1, which takes the flag path;
			// a parent at 990 gives -10, which is packed through getAbsDiff.
			long diff = value.getPageAndSlot() - getPageAndSlot();
			// A node cannot be its own parent.
			assert diff != 0 : diff;
			if (diff == -1) {
				// For a parent one slot below, set 0x08 and remove any packed field, so the
				// reference takes zero bytes.
				data[start + 1] |= 0x08;
				if (oldlen != 0) {
					shrinkObject(data, slot, index, oldlen);
				}
				return;
			} else {
				d = getAbsDiff(diff);
			}
		}
		// No old field existed because the flag form was used, so the new field goes right after
		// the two flag bytes.
		if (index == 0) {
			index = start + 2;
		}
		int len = packedLongLen(d);
		// If the length is the same, the field is overwritten in place; if shorter, the extra
		// bytes at index are removed; if longer, enlarge opens the missing bytes at index.
		if (len < oldlen) {
			shrinkObject(data, slot, index, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, index, len - oldlen)) {
				// When enlarge returns true, the local buffer, slot and start are treated as
				// stale. The offset from start is saved, the slot is found again from scratch
				// (including forwarding), and index is rebuilt from the new start.
				int relative = index - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				/*
				 * Empty slot: corrupted object
				 */
				if (end <= start) {
					throw new MinetraException(104,
							getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				/*
				 * Check for indirection
				 */
				if (data[start] <= (byte) 0x81) {
					long refps;
					if (data[start] == (byte) 0x80) {
						long diff = unpackLong(data, start + 1);
						diff = getRelDiff(diff);
						refps = getPageAndSlot();
						refps += diff;
					} else {
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				// Puts the field position back inside the object's new location.
				index = start + relative;
			}
		}
		// d now fits exactly into the len bytes at index.
		packLong(data, index, d);
	}
	/**
	 * Checks write authority before changing the parent field.
	 */
	@Override
	void setParent(DomNode value) {
		checkWriteAuthority();
		writeParentRef(value);
	}

	/**
	 * Flag 0x40 means no next sibling, and 0x20 means the node one above this one. Otherwise the
	 * packed difference follows the parent field, or sits at byte 2 when the parent uses the flag
	 * form.
	 */
	private DomNode readNextSiblingRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		long diff;
		// special treatment for next/previous info
		if ((data[start + 1] & 0x40) != 0) {
			return null;
		} else if ((data[start + 1] & 0x20) != 0) {
			// Example: a node at 1000 with 0x20 set returns the node at 1001.
			diff = 1L;
		} else {
			int index = start;
			index += 2;
			// skip the stored parent reference, if any
			if ((data[start + 1] & 0x08) == 0) {
				index += packedLongLen(data, index);
			}
			assert index < end;
			long d = unpackLong(data, index);
			// There is no zero check here, because writeNextSiblingRef always records a null next
			// sibling with flag 0x40.
			diff = getRelDiff(d);
		}
		long id = getPageAndSlot();
		id += diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.getNode(idpage, idslot);
	}
	@Override
	DomNode getNextSibling() {
		checkReadAuthority();
		return readNextSiblingRef();
	}
	
	private DomNode peekNextSibling() {
		return readNextSiblingRef();
	}

	/**
	 * There are three forms: null sets 0x40, a node one above sets 0x20, and anything else is a
	 * packed difference after the parent field. Switching between forms removes or inserts the
	 * packed bytes.
	 */
	private void writeNextSiblingRef(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int index;
		int oldlen = 0;
		index = 0;
		/*
		 * Remove old next sibling reference
		 */
		if ((data[start + 1] & 0x40) != 0) {
			// An old value in flag form has no bytes, so oldlen stays 0 and index stays 0.
			data[start + 1] &= ~0x40;
		} else if ((data[start + 1] & 0x20) != 0) {
			data[start + 1] &= ~0x20;
		} else {
			index = start;
			index += 2;
			if ((data[start + 1] & 0x08) == 0) {
				index += packedLongLen(data, index);
			}
			assert index < end;
			// oldlen covers the existing packed difference, which follows the parent field when
			// that field is packed.
			oldlen = packedLongLen(data, index);
		}
		/*
		 * Store new reference
		 */
		final long diff;
		if (value == null) {
			// A null value sets 0x40 and drops any packed bytes; a 0x20 cleared above cannot
			// survive alongside it.
			data[start + 1] |= (byte) 0x40;
			if (oldlen != 0) {
				shrinkObject(data, slot, index, oldlen);
			}
			return;
		}
		/*
		 * Non null next occurring
		 */
		diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0: diff;
		// special treatment for next/previous
		// diff == 1, next-sibling bit
		if (diff == 1L) {
			// A node one above sets 0x20 and drops any packed bytes.
			data[start + 1] |= (byte) 0x20;
			if (oldlen != 0) {
				shrinkObject(data, slot, index, oldlen);
			}
			return;
		}
		
		final long d = getAbsDiff(diff);
		// When the old value was in flag form, the insertion point is worked out again: after the
		// flags, and after the parent field if one is packed.
		if (index == 0) {
			index = start + 2;
			if ((data[start + 1] & 0x08) == 0) {
				index += packedLongLen(data, index);
			}
		}
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, index, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, index, len - oldlen)) {
				// Same re-resolution after enlarge as in writeParentRef.
				int relative = index - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				/*
				 * Empty slot: corrupted object
				 */
				if (end <= start) {
					throw new MinetraException(104,
							getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				/*
				 * Check for indirection
				 */
				if (data[start] <= (byte) 0x81) {
					long refps;
					if (data[start] == (byte) 0x80) {
						long diffTmp = unpackLong(data, start + 1);
						diffTmp = getRelDiff(diffTmp);
						refps = getPageAndSlot();
						refps += diffTmp;
					} else {
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				index = start + relative;
			}
		}
		packLong(data, index, d);
	}
	/**
	 * Checks write authority before changing the next-sibling field.
	 */
	@Override
	void setNextSibling(DomNode value) {
		checkWriteAuthority();
		writeNextSiblingRef(value);
	}

	/**
	 * Only 0x10 (no previous sibling) has a flag. Any other previous sibling, even the adjacent
	 * slot, is a packed difference after the parent and next fields.
	 */
	private DomNode readPreviousSiblingRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		// createNode sets 0x10, so a new node has no previous sibling.
		if ((data[start + 1] & 0x10) != 0) {
			return null;
		}
		int index = start;
		index += 2;
		// Skips the packed parent, if there is one.
		if ((data[start + 1] & 0x08) == 0) {
			index += packedLongLen(data, index);
		}
		// Skips the packed next sibling, which is present only when neither 0x40 nor 0x20 is set.
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
			index += packedLongLen(data, index);
		}
		assert index < end;
		long d = unpackLong(data, index);
		long diff = getRelDiff(d);
		long id = getPageAndSlot();
		id += diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.getNode(idpage, idslot);
	}
	@Override
	DomNode getPreviousSibling() {
		checkReadAuthority();
		return readPreviousSiblingRef();
	}
	
	private DomNode peekPreviousSibling() {
		return readPreviousSiblingRef();
	}

	/**
	 * A null value sets 0x10 and removes the packed field. Any other value is packed through
	 * getAbsDiff, with no shortcut for an adjacent slot.
	 */
	private void writePreviousSiblingRef(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int index;
		int oldlen = 0;
		index = 0;
		/*
		 * Remove old previous sibling reference
		 */
		if ((data[start + 1] & 0x10) != 0) {
			// An old value in flag form leaves no bytes to remove.
			data[start + 1] &= ~0x10;
		} else {
			index = start;
			index += 2;
			if ((data[start + 1] & 0x08) == 0) {
				index += packedLongLen(data, index);
			}
			if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
				index += packedLongLen(data, index);
			}
			assert index < end;
			oldlen = packedLongLen(data, index);
		}
		/*
		 * Store new reference
		 */
		final long diff;
		final long d;
		if (value == null) {
			// A null value sets 0x10 and drops any packed bytes.
			data[start + 1] |= 0x10;
			if (oldlen != 0) {
				shrinkObject(data, slot, index, oldlen);
			}
			return;
		} else {
			diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			d = getAbsDiff(diff);
		}
		// The old value was in flag form, so the field is inserted after whichever parent and next
		// fields are packed.
		if (index == 0) {
			index = start + 2;
			if ((data[start + 1] & 0x08) == 0) {
				index += packedLongLen(data, index);
			}
			if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
				index += packedLongLen(data, index);
			}
		}
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, index, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, index, len - oldlen)) {
				// Same re-resolution after enlarge as in writeParentRef.
				int relative = index - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				/*
				 * Empty slot: corrupted object
				 */
				if (end <= start) {
					throw new MinetraException(104,
							getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				/*
				 * Check for indirection
				 */
				if (data[start] <= (byte) 0x81) {
					long refps;
					if (data[start] == (byte) 0x80) {
						long diffTmp = unpackLong(data, start + 1);
						diffTmp = getRelDiff(diffTmp);
						refps = getPageAndSlot();
						refps += diffTmp;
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
				index = start + relative;
			}
		}
		packLong(data, index, d);
	}
	/**
	 * Checks write authority before changing the previous-sibling field.
	 */
	@Override
	void setPreviousSibling(DomNode value) {
		checkWriteAuthority();
		writePreviousSiblingRef(value);
	}

	/**
	 * Returns the packed numeric field, which comes after the three optional reference fields. The
	 * stored value is returned as it is, without getRelDiff decoding.
	 */
	private long readNumericValue() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int index = start;
		index += 2;
		if ((data[start + 1] & 0x08) == 0) {
			index += packedLongLen(data, index);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
			index += packedLongLen(data, index);
		}
		// Skips the packed previous sibling unless 0x10 marks it as absent.
		if ((data[start + 1] & 0x10) == 0) {
			index += packedLongLen(data, index);
		}
		assert index < end;
		// There are no flag or zero cases: createNode sizes this field at one byte, and
		// deserializeFields always counts it.
		return unpackLong(data, index);
	}

	/**
	 * Checks read authority, then returns the numeric field.
	 */
	public long getFirstPageId() {
		checkReadAuthority();
		return readNumericValue();
	}
	
	/**
	 * Replaces the numeric field and resizes it to packedLongLen(value). For example, if the old
	 * value packed into 1 byte and the new one needs 3, enlarge is asked for 2 more bytes at
	 * index.
	 */
	private void writeNumericValue(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int index;
		int oldlen = 0;
		index = 0;
		// The numeric field is found by skipping every packed reference field that the flags leave
		// present.
		index = start;
		index += 2;
		if ((data[start + 1] & 0x08) == 0) {
			index += packedLongLen(data, index);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
			index += packedLongLen(data, index);
		}
		if ((data[start + 1] & 0x10) == 0) {
			index += packedLongLen(data, index);
		}
		index = index;
		assert index < end;
		// oldlen is the current encoded width; comparing it with the new width decides whether to
		// shrink, enlarge or overwrite in place.
		oldlen = packedLongLen(data, index);
		int len = packedLongLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, index, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, index, len - oldlen)) {
				// Same re-resolution after enlarge as in writeParentRef.
				int relative = index - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				/*
				 * Empty slot: corrupted object
				 */
				if (end <= start) {
					throw new MinetraException(104,
							getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				/*
				 * Check for indirection
				 */
				if (data[start] <= (byte) 0x81) {
					long refps;
					if (data[start] == (byte) 0x80) {
						long diff = unpackLong(data, start + 1);
						diff = getRelDiff(diff);
						refps = getPageAndSlot();
						refps += diff;
					} else {
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				index = start + relative;
			}
		}
		packLong(data, index, value);
	}

	/**
	 * Checks write authority, then rewrites the numeric field.
	 */
	public void setFirstPageId(long value) {
		checkWriteAuthority();
		writeNumericValue(value);
	}

	/*
	 * The following methods work directly on the inline data
	 * stored in the page after the packed fields.
	 */
	public int getInlineLength() {
		// The inline bytes run from just past the numeric field up to end, with no length prefix.
		// Example: start 100, end 110, flags 0x57, and a 1-byte parent and numeric value put the
		// inline data at 104, giving a length of 6. No authority check is made.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int index = start;
		index += 2;
		if ((data[start + 1] & 0x08) == 0) {
			index += packedLongLen(data, index);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
			index += packedLongLen(data, index);
		}
		if ((data[start + 1] & 0x10) == 0) {
			index += packedLongLen(data, index);
		}
		// Skips the numeric field, which is always present.
		index += packedLongLen(data, index);
		int bloblength = end - index;
		return bloblength;
	}
	
	/**
	 * Copies inline bytes, starting srcPos bytes into the inline data, into dest at destPos, and
	 * returns how many were copied. It copies fewer than length when the inline data ends first: 6
	 * inline bytes with srcPos 4 and length 10 copy 2.
	 */
	public int readInline(int srcPos, byte[] dest, int destPos, int length) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int index = start;
		index += 2;
		if ((data[start + 1] & 0x08) == 0) {
			index += packedLongLen(data, index);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
			index += packedLongLen(data, index);
		}
		if ((data[start + 1] & 0x10) == 0) {
			index += packedLongLen(data, index);
		}
		index += packedLongLen(data, index);
		
		assert index <= end;
		int copystart = index + srcPos;
		// A srcPos past the inline data makes copylen negative, which System.arraycopy rejects
		// with an IndexOutOfBoundsException.
		int copylen = Math.min(end - copystart, length);
		System.arraycopy(data, index + srcPos, dest, destPos, copylen);
		return copylen;
	}
	
	/**
	 * Computes its figure from the page rather than from this object's bytes. It reads the slot
	 * count at offset 27, takes the getOffset position for that count, and subtracts the unsigned
	 * short stored there. The slot lookup above only serves the error 104 check and the choice of
	 * a forward target's page.
	 */
	public int getInlineCapacity() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		/*
		 * Get index of last slot
		 */
		int nslots = Page.readUnsignedShort(data, 27);
		int endoffset = getOffset(data, nslots);
		int freespace = Page.readUnsignedShort(data, endoffset);
		// The result is the distance from the stored value up to endoffset.
		return endoffset - freespace;
	}
	
	/**
	 * Replaces all inline data with len bytes of src taken from srcPos. The inline area is first
	 * resized to exactly len, then the bytes are copied; a len of 0 removes every inline byte.
	 */
	public void writeInline(byte[] src, int srcPos, int len) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		/*
		 * Empty slot: corrupted object
		 */
		if (end <= start) {
			throw new MinetraException(104,
					getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		/*
		 * Check for indirection
		 */
		if (data[start] <= (byte) 0x81) {
			long refps;
			if (data[start] == (byte) 0x80) {
				long diff = unpackLong(data, start + 1);
				diff = getRelDiff(diff);
				refps = getPageAndSlot();
				refps += diff;
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27): slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int index = start;
		index += 2;
		if ((data[start + 1] & 0x08) == 0) {
			index += packedLongLen(data, index);
		}
		if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
			index += packedLongLen(data, index);
		}
		if ((data[start + 1] & 0x10) == 0) {
			index += packedLongLen(data, index);
		}
		index += packedLongLen(data, index);
		
		// The current inline size is implied by end, because no length is stored.
		int oldlen = end - index;
		if (len < oldlen) {
			shrinkObject(data, slot, index, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, index, len - oldlen)) {
				// Same re-resolution after enlarge as in writeParentRef.
				int relative = index - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				/*
				 * Empty slot: corrupted object
				 */
				if (end <= start) {
					throw new MinetraException(104,
							getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				/*
				 * Check for indirection
				 */
				if (data[start] <= (byte) 0x81) {
					long refps;
					if (data[start] == (byte) 0x80) {
						long diff = unpackLong(data, start + 1);
						diff = getRelDiff(diff);
						refps = getPageAndSlot();
						refps += diff;
					} else {
						refps = getForwardedOid();
					}
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27): slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				index = start + relative;
			}
		}
		// Copying happens only after resizing, so the bytes land where the object finally sits.
		System.arraycopy(src, srcPos, data, index, len);
	}
		
	/**
	 * Calls prepareForCopy on this node's page, then asks the target session for the page with the
	 * same number. The clone wraps that page at the same slot, so no bytes are copied here.
	 */
	@Override
	public CompressedCdataSection cloneObjectTo(Session session) {
		final Page origPage = getPage();
		origPage.prepareForCopy();
		Page clonePage = session.getPage(origPage.getPageNumber());
		return new CompressedCdataSection(clonePage, getSlot());
	}

    /**
     * Writes byte 0 as stored and byte 1 with its reference flags forced to mean: no next sibling,
     * no previous sibling, parent packed. The read-only bit and the low three bits keep their
     * stored values. It then calls serializePostProcess and returns the stack unchanged.
     */
    @Override
	protected WriteTask serializeFields(DataStreamWriter serializer, WriteTask stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataReadOnly();
        int slot = getSlot();
        int offset = getOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        /*
         * Empty slot: corrupted object
         */
        if (end <= start) {
            throw new MinetraException(104,
                    getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
        }
        /*
         * Check for indirection
         */
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                long diff = unpackLong(data, start + 1);
                diff = getRelDiff(diff);
                refps = getPageAndSlot();
                refps += diff;
            } else {
                refps = getForwardedOid();
            }
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadOnly();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        
        int index = start;
        int value = data[index];
        // Byte 0 (type and node type) is read from the forward target when the slot is forwarded.
        serializer.writeByte((byte) value);
        index++;
        value = data[index];
        /*
         * These are set flags, while remaining flags bits
         * can be calculated on reading
         */
        value |= 0x40;
        value &= ~0x20;
        value |= 0x10;
        value &= ~0x08;
        serializer.writeByte((byte) value);
        index++;
        
        if ((data[start + 1] & 0x08) == 0) {
            long d = unpackLong(data, index);
            index += packedLongLen(d);
        }
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            long d = unpackLong(data, index);
            index += packedLongLen(d);
        }
        if ((data[start + 1] & 0x10) == 0) {
            long d = unpackLong(data, index);
            index += packedLongLen(d);
        }
        
        assert index < end;
        int len = packedLongLen(data, index);
        index += len;

		// write all generic fields
		serializePostProcess(serializer);
		
		return stack;
	}

	/**
	 * Reads the two flag bytes, sizes a new slot from them, and allocates it on the page of the
	 * object that peekOwner returns. It copies the flags in and binds this node to the slot before
	 * deserializePostProcess runs.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		final int numflags = 2;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		Session session = deserializer.getSession();
		int len = 2; // flags
		/*
		 * Now, size the slot
		 */
		if ((flags[1] & 0x08) == 0) {
			// Each reference field that the flags leave present gets one byte of room.
			len++;
		}
		if ((flags[1] & 0x40) == 0 && (flags[1] & 0x20) == 0) {
			len++;
		}
		if ((flags[1] & 0x10) == 0) {
			len++;
		}
		// One byte is added for the numeric field, which is always present. Flags written by
		// serializeFields (parent packed, no siblings) give 2 + 1 + 1 = 4, the same size
		// createNode allocates.
		len++;
		StoredObject owner = deserializer.peekOwner();
		final long ps = allocateObject(session, owner.getPageid(), len);
		final Page page = getPageFromPS(session, ps);
		final int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < numflags; i++) {
			data[start + i] = flags[i];
		}
		// From here on, every accessor on this object addresses the newly allocated slot.
		setPageAndSlot(page, slot);
		
		// read all generic fields
		deserializePostProcess(deserializer);
		
		return stack;
	}

	/**
	 * Uses the peek readers, which skip the read-authority check, to pass the parent, next sibling
	 * and previous sibling to addReference; any of them may be null.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		// add parent
		DomNode object = peekParent();
		addReference(seen, objectsToProcess, object);
		// add next sibling
		DomNode object2 = peekNextSibling();
		addReference(seen, objectsToProcess, object2);
		// add previous sibling
		object = peekPreviousSibling();
		addReference(seen, objectsToProcess, object);
		// add all other things
		addNonXodObjectReferences(seen, objectsToProcess);

	}
	

}
