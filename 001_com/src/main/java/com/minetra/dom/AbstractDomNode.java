/*
 * Stores a DOM node as a variable-length record inside one slot of a page, and reads and rewrites
 * that record's fields in place. Each record starts with a header byte and a flag byte. These are
 * followed by optional packed-long links to the parent, the next sibling and the previous sibling,
 * then a packed long value, and finally an inline byte payload that runs to the record's end.
 * Links are stored as encoded differences between page-and-slot ids, and flag bits stand in for a
 * link when it is null or points to an adjacent slot. Every accessor first resolves a forwarded
 * slot to the record's actual position, then walks the optional fields in that fixed order to find
 * its own. Serialization emits only the two fixed bytes, and deserialization allocates a fresh
 * record sized from them.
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
 * Node record accessor built on SlottedObject's page and slot. Any field write may change the
 * record length, so positions computed before an enlarge that returns true must be recomputed
 * before they are used again.
 */
abstract class AbstractDomNode extends SlottedObject {
	AbstractDomNode(Page page, int slot) {
		super(page, slot);
	}
	/**
	 * Count of fixed bytes at the start of each record: the header byte and the flag byte.
	 * Optional fields begin at start + 2.
	 */
	static private final int W__FIXED_HEADER = 2 ;
	/**
	 * Flag-byte bit. When set, the parent is the slot at this node's page-and-slot minus one and
	 * no parent field is stored. When clear, a packed parent field follows the fixed header, and a
	 * packed 0 means no parent.
	 */
	static private final int W__OPT_PARENT = 0x8 ;
	/**
	 * Flag-byte bit: the next sibling is at page-and-slot plus one, so no next field is stored.
	 */
	static private final int W__OPT_NEXT = 0x20 ;
	/**
	 * Flag-byte bit: there is no next sibling and no next field. A next field exists only when
	 * both this bit and W__OPT_NEXT are clear.
	 */
	static private final int W__OPT_NEXT_NULL = 0x40 ;
	/**
	 * Flag-byte bit: there is no previous sibling and no previous field. The previous link has no
	 * adjacency bit, so every non-null previous sibling costs a packed field.
	 */
	static private final int W__OPT_PREV_NULL = 0x10 ;

	/**
	 * Allocates a 4-byte record on the owner document's page. It holds the 2 fixed bytes, one byte
	 * for the parent field (W__OPT_PARENT stays clear) and one byte for the long value, with no
	 * sibling fields because both null flags are set. The header byte keeps type in bits 7-6 and
	 * nodeType in bits 5-0, so type 2 with nodeType 5 gives 0x85. With notElementContentWhitespace
	 * true, the flag byte becomes 3 | 4 | 0x40 | 0x10 = 0x57.
	 */
	public static CompressedText createNode(DomDocument owner, int type, int nodeType, boolean notElementContentWhitespace) {
		Session session = owner.getSession();
		int len = W__FIXED_HEADER;
		int offsetParentRef = len; /*link with parent*/
		len++;
		int offsetNextSiblingRef = len;
		int offsetPrevSiblingRef = len;
		int offsetCompressedContentMainPart = len;
		len++;
		int offsetCompressedContentTail = len;
		// allocateObject returns a combined page-and-slot value, which the next two calls split
		// into the page and the slot number.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot entry at offset holds the record's start position; everything after is written
		// relative to it.
		int start = Page.readUnsignedShort(data, offset);
		data[start] = 0;
		data[start] |= (type & 3) << 6;
		data[start] |= (nodeType & 0x3f) << 0;
		// Assigning rather than OR-ing resets the flag byte, so the read-only, flag4,
		// parent-adjacent and next-adjacent bits all start clear apart from the bits set
		// explicitly below.
		data[start + 1] = 3;
		data[start + 1] |= (notElementContentWhitespace ? 1 : 0) << 2;
		// a new node has neither a next nor a previous sibling
		data[start + 1] |= W__OPT_NEXT_NULL;
		data[start + 1] |= W__OPT_PREV_NULL;
		return new CompressedText(page, slot);
	}


	@Override
	DomDocument getOwnerDocument() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomDocument.newDomDocument(page, 0);
	}

	/**
	 * Read-only state is bit 0x80 of the flag byte, read from the resolved record rather than from
	 * a forwarding stub.
	 */
	@Override
	public boolean getReadOnly() {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// A record's end is stored in the slot-table entry two bytes before its start entry, so
		// the record occupies bytes start up to, but not including, end.
		int end = Page.readUnsignedShort(data, offset - 2);
		// An empty or inverted range means the slot holds no usable record. It is reported as
		// error 104 with the class name, page id and slot.
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// the object was moved: follow the forward reference to its actual slot
		if (data[start] <= -127) {
			// Header -128 is followed by a packed relative difference that is added to this
			// object's own page-and-slot; -127 takes the target from getForwardedOid(). Everything
			// after this block works on the target page and slot.
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// Byte 27 of a page holds its slot count, so the target slot must be below it.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		return ((data[start + 1] & 0x80) != 0);
	}

	/**
	 * Works on writable page data and resolves forwarding first, so the bit changes on the target
	 * record and not on the forwarding stub.
	 */
	@Override
	public void setReadOnly(final boolean v) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Only bit 0x80 is touched; every other flag bit keeps its value.
		if (v) {
			data[start + 1] |= 0x80;
		} else {
			data[start + 1] &= ~0x80;
		}
	}

	/**
	 * Bit 4 of the flag byte; createNode sets it from notElementContentWhitespace.
	 */
	@Override
	boolean isFlag4() {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		return ((data[start + 1] & 4) != 0);
	}

	/**
	 * Sets or clears bit 4 of the resolved record's flag byte and leaves the link flags alone, so
	 * the record layout does not change.
	 */
	@Override
	void setFlag4(final boolean b) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if (b) {
			data[start + 1] |= 4;
		} else {
			data[start + 1] &= ~4;
		}
	}

	/**
	 * Unchecked parent read shared by getParentNode and the reference walk. It polls for
	 * interruption but makes no authority check. A stored value of 0 means no parent; any other
	 * value is turned back into a signed offset from this node's page-and-slot by getRelDiff.
	 */
	private DomNode readParentNode() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		long diff;
		// the flag means the parent sits in the slot directly before this node
		if ((data[start + 1] & W__OPT_PARENT) != 0) {
			diff = -1L;
		} else {
			// With the adjacency bit clear, the parent field is the first optional field, directly
			// after the two fixed bytes.
			int fs = start + W__FIXED_HEADER;
			assert fs < end;
			long d = unpackLong(data, fs);
			if (d == 0L) {
				return null;
			}
			diff = getRelDiff(d);
		}
		// Example: a node at page-and-slot 1000 with W__OPT_PARENT set resolves to 999; with a
		// stored field decoding to -5 it resolves to 995.
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		return DomNode.newDomNode(idPage, idSlot);
	}

	@Override
	DomNode getParentNode() {
		checkReadAuthority();
		return readParentNode();
	}

	/**
	 * Reference-walk variant of the parent read, used by addAllReferences; it skips the authority
	 * check.
	 */
	private DomNode readParentNodeRef() {
		return readParentNode();
	}

	/**
	 * Rewrites the parent link in its cheapest form: the W__OPT_PARENT bit with no bytes for a
	 * parent at diff -1, otherwise a packed field holding getAbsDiff(diff), or a packed 0 for
	 * null. oldLen is the size of the field stored now (0 when only the bit was used), so the
	 * record is resized by exactly the change in length before the new value is packed.
	 */
	private void setParentNodeInternal(final DomNode value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// fo stays 0 while no parent field exists; its position is filled in further down once it
		// is known that a field is needed.
		int oldLen = 0;
		int fo = 0;
		// Clearing the adjacency bit up front means every later path stores a field, unless the
		// new parent turns out to be adjacent again.
		if ((data[start + 1] & W__OPT_PARENT) != 0) {
			data[start + 1] &= ~W__OPT_PARENT;
		} else {
			fo = start + W__FIXED_HEADER;
			assert fo < end;
			oldLen = packedLongLen(data, fo);
		}
		long d;
		if (value == null) {
			d = 0L;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			// Linking a node to itself is ruled out only by this assertion.
			assert diff != 0L : diff;
			if (diff == -1L) {
				// Adjacent parent: the bit replaces the field, and the old field bytes are
				// removed. For example, switching from a 2-byte field shrinks the record by 2.
				data[start + 1] |= W__OPT_PARENT;
				if (oldLen != 0) {
					shrinkObject(data, slot, fo, oldLen);
				}
				return;
			}
			d = getAbsDiff(diff);
		}
		// Previously only the bit was used, so the new field goes directly after the fixed header;
		// the enlarge below inserts its bytes there.
		if (fo == 0) {
			fo = start + W__FIXED_HEADER;
		}
		int len = packedLongLen(d);
		// The record is resized by the difference in encoded length. A 1-byte value replaced by a
		// 3-byte one enlarges by 2, a 3-byte value replaced by a 1-byte one shrinks by 2, and
		// equal lengths are overwritten in place.
		if (len < oldLen) {
			shrinkObject(data, slot, fo, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, fo, len - oldLen)) {
			// the object may have moved while enlarging it
			int relative = fo - start;
			// The field position was saved relative to start, so it can be reapplied after the
			// slot and any forwarding are resolved again.
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotPage = getPageFromPS(refps);
				data = slotPage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		// Packed last, after any resize, so the bytes written lie inside the record's new bounds.
		packLong(data, fo, d);
	}

	@Override
	void setParentNode(final DomNode value) {
		checkWriteAuthority();
		setParentNodeInternal(value);
	}

	/**
	 * The next field, when stored, follows the parent field if one is present, so its position
	 * depends on W__OPT_PARENT. Unlike the parent link, no stored value stands for null: only
	 * W__OPT_NEXT_NULL signals a missing next sibling.
	 */
	private DomNode readNextSibling() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start + 1] & W__OPT_NEXT_NULL) != 0) {
			return null;
		}
		long diff;
		// the flag means the next sibling sits in the slot directly after this node
		if ((data[start + 1] & W__OPT_NEXT) != 0) {
			diff = 1L;
		} else {
			int fs = start + W__FIXED_HEADER;
			// The parent field is skipped by its own encoded length, which may be more than one
			// byte.
			if ((data[start + 1] & W__OPT_PARENT) == 0) {
				fs += packedLongLen(data, fs);
			}
			assert fs < end;
			long d = unpackLong(data, fs);
			diff = getRelDiff(d);
		}
		// Example: with W__OPT_NEXT set, a node at page-and-slot 1000 yields 1001.
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		return DomNode.newDomNode(idPage, idSlot);
	}

	@Override
	DomNode getNextSibling() {
		checkReadAuthority();
		return readNextSibling();
	}

	/**
	 * Reference-walk variant of the next-sibling read, used by addAllReferences.
	 */
	private DomNode readNextSiblingRef() {
		return readNextSibling();
	}

	/**
	 * The next link has three stored forms: the null bit, the adjacent bit for diff +1, or a
	 * packed field after the parent field. The old form is cleared first and then the new one is
	 * applied; switching from a field to either bit removes the field's bytes.
	 */
	private void setNextSiblingInternal(final DomNode value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldLen = 0;
		int fo = 0;
		// Either bit means no field bytes exist, so oldLen stays 0 and fo stays unset.
		if ((data[start + 1] & W__OPT_NEXT_NULL) != 0) {
			data[start + 1] &= ~W__OPT_NEXT_NULL;
		} else if ((data[start + 1] & W__OPT_NEXT) != 0) {
			data[start + 1] &= ~W__OPT_NEXT;
		} else {
			int fs = start + W__FIXED_HEADER;
			if ((data[start + 1] & W__OPT_PARENT) == 0) {
				fs += packedLongLen(data, fs);
			}
			fo = fs;
			assert fo < end;
			oldLen = packedLongLen(data, fo);
		}
		if (value == null) {
			// Null is represented by the bit alone; any previously stored field is removed.
			data[start + 1] |= W__OPT_NEXT_NULL;
			if (oldLen != 0) {
				shrinkObject(data, slot, fo, oldLen);
			}
			return;
		}
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0L : diff;
		// An adjacent next sibling costs no bytes, only the W__OPT_NEXT bit.
		if (diff == 1L) {
			data[start + 1] |= W__OPT_NEXT;
			if (oldLen != 0) {
				shrinkObject(data, slot, fo, oldLen);
			}
			return;
		}
		long d = getAbsDiff(diff);
		// The field position is computed here only when switching from a bit to a field, and it
		// depends on whether a parent field precedes it.
		if (fo == 0) {
			int fs = start + W__FIXED_HEADER;
			if ((data[start + 1] & W__OPT_PARENT) == 0) {
				fs += packedLongLen(data, fs);
			}
			fo = fs;
		}
		int len = packedLongLen(d);
		if (len < oldLen) {
			shrinkObject(data, slot, fo, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, fo, len - oldLen)) {
			// Same relative-position re-resolution as for the parent link after an enlarge that
			// moved the record.
			int relative = fo - start;
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotPage = getPageFromPS(refps);
				data = slotPage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		// The new difference is packed at the field position that is valid after any resize.
		packLong(data, fo, d);
	}

	@Override
	void setNextSibling(final DomNode value) {
		checkWriteAuthority();
		setNextSiblingInternal(value);
	}

	/**
	 * The previous field sits after the parent and next fields, each skipped only when it is
	 * stored. The next field is present only when both next bits are clear, which is why both are
	 * tested.
	 */
	private DomNode readPrevSibling() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start + 1] & W__OPT_PREV_NULL) != 0) {
			return null;
		}
		int fs = start + W__FIXED_HEADER;
		if ((data[start + 1] & W__OPT_PARENT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_NEXT_NULL) == 0 && (data[start + 1] & W__OPT_NEXT) == 0) {
			fs += packedLongLen(data, fs);
		}
		assert fs < end;
		long d = unpackLong(data, fs);
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idPage = getPageFromPS(id);
		int idSlot = getSlotFromPS(id);
		// There is no adjacency shortcut for this link, so any non-null previous sibling is always
		// decoded from the packed field.
		return DomNode.newDomNode(idPage, idSlot);
	}

	@Override
	DomNode getPrevSibling() {
		// Checks read authority, then uses the unchecked read.
		checkReadAuthority();
		return readPrevSibling();
	}

	/**
	 * Reference-walk variant of the previous-sibling read, used by addAllReferences.
	 */
	private DomNode readPrevSiblingRef() {
		return readPrevSibling();
	}

	/**
	 * Stores the previous link either as the null bit or as a packed field. Even a previous
	 * sibling at diff -1 stores getAbsDiff(-1) in a field, because only the parent link has a -1
	 * shortcut.
	 */
	private void setPrevSiblingInternal(final DomNode value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldLen = 0;
		int fo = 0;
		if ((data[start + 1] & W__OPT_PREV_NULL) != 0) {
			data[start + 1] &= ~W__OPT_PREV_NULL;
		} else {
			int fs = start + W__FIXED_HEADER;
			if ((data[start + 1] & W__OPT_PARENT) == 0) {
				fs += packedLongLen(data, fs);
			}
			if ((data[start + 1] & W__OPT_NEXT_NULL) == 0 && (data[start + 1] & W__OPT_NEXT) == 0) {
				fs += packedLongLen(data, fs);
			}
			fo = fs;
			assert fo < end;
			oldLen = packedLongLen(data, fo);
		}
		// Null sets the bit and removes any stored field, shrinking the record by its length.
		if (value == null) {
			data[start + 1] |= W__OPT_PREV_NULL;
			if (oldLen != 0) {
				shrinkObject(data, slot, fo, oldLen);
			}
			return;
		}
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0L : diff;
		long d = getAbsDiff(diff);
		// When only the null bit was set before, the field position is found by skipping whichever
		// parent and next fields are present.
		if (fo == 0) {
			int fs = start + W__FIXED_HEADER;
			if ((data[start + 1] & W__OPT_PARENT) == 0) {
				fs += packedLongLen(data, fs);
			}
			if ((data[start + 1] & W__OPT_NEXT_NULL) == 0 && (data[start + 1] & W__OPT_NEXT) == 0) {
				fs += packedLongLen(data, fs);
			}
			fo = fs;
		}
		int len = packedLongLen(d);
		if (len < oldLen) {
			shrinkObject(data, slot, fo, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, fo, len - oldLen)) {
			int relative = fo - start;
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotPage = getPageFromPS(refps);
				data = slotPage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		// The value is packed at the field position that is valid after any resize.
		packLong(data, fo, d);
	}

	@Override
	void setPrevSibling(final DomNode value) {
		checkWriteAuthority();
		setPrevSiblingInternal(value);
	}

	/**
	 * Returns the packed long stored after all present link fields; createNode reserves one byte
	 * for it. Its position shifts whenever a link field is added or removed, so each call locates
	 * it by walking the flags.
	 */
	private long readLongValue() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start + W__FIXED_HEADER;
		if ((data[start + 1] & W__OPT_PARENT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_NEXT_NULL) == 0 && (data[start + 1] & W__OPT_NEXT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_PREV_NULL) == 0) {
			fs += packedLongLen(data, fs);
		}
		assert fs < end;
		return unpackLong(data, fs);
	}

	/**
	 * Checks read authority, then returns the packed long value.
	 */
	public long getFirstPageId() {
		checkReadAuthority();
		return readLongValue();
	}

	/**
	 * Unlike the link setters, this field has no null or flag form and is always present. oldLen
	 * is therefore its current encoded length, and only the size difference is applied before
	 * packing.
	 */
	private void writeLongValue(final long value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldLen = 0;
		int fo = 0;
		int fs = start + W__FIXED_HEADER;
		if ((data[start + 1] & W__OPT_PARENT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_NEXT_NULL) == 0 && (data[start + 1] & W__OPT_NEXT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_PREV_NULL) == 0) {
			fs += packedLongLen(data, fs);
		}
		fo = fs;
		assert fo < end;
		oldLen = packedLongLen(data, fo);
		int len = packedLongLen(value);
		if (len < oldLen) {
			shrinkObject(data, slot, fo, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, fo, len - oldLen)) {
			int relative = fo - start;
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotPage = getPageFromPS(refps);
				data = slotPage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(data, fo, value);
	}

	/**
	 * Checks write authority, then stores chunkId as the packed long value.
	 */
	public void setFirstPageId(final long chunkId) {
		checkWriteAuthority();
		writeLongValue(chunkId);
	}

	/*Document writers and readers*/
	/*object length*/
	public int getInlineLength() {
		// The payload length is what remains of the record after the fixed header, the present
		// link fields and the long value. For example, a 40-byte record with a 1-byte parent
		// field, no sibling fields and a 2-byte value leaves 40 - 2 - 1 - 2 = 35.
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start + W__FIXED_HEADER;
		if ((data[start + 1] & W__OPT_PARENT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_NEXT_NULL) == 0 && (data[start + 1] & W__OPT_NEXT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_PREV_NULL) == 0) {
			fs += packedLongLen(data, fs);
		}
		// The long value field is always present, so it is skipped unconditionally.
		fs += packedLongLen(data, fs);
		int blobLength = end - fs;
		return blobLength;
	}

	/**
	 * Copies up to length payload bytes, starting srcPos bytes into the payload, and returns the
	 * count copied. Example: with a 35-byte payload, srcPos 30 and length 10 copy 5 bytes. A
	 * srcPos beyond the payload gives a negative count, which System.arraycopy rejects with
	 * IndexOutOfBoundsException.
	 */
	public int readInline(int srcPos, byte[] dest, int destPos, int length) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start + W__FIXED_HEADER;
		if ((data[start + 1] & W__OPT_PARENT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_NEXT_NULL) == 0 && (data[start + 1] & W__OPT_NEXT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_PREV_NULL) == 0) {
			fs += packedLongLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		assert fs <= end;
		int copyStart = fs + srcPos;
		// never copy past the end of the object
		int copyLen = Math.min(end - copyStart, length);
		System.arraycopy(data, fs + srcPos, dest, destPos, copyLen);
		return copyLen;
	}

	/*free space left on the object's page*/
	public int getInlineCapacity() {
		// Reads the slot count at byte 27, finds the slot-table position of the entry one past the
		// last slot, and returns that position minus the short stored there. Forwarding only
		// decides which page is inspected; the record's own start and end serve only the validity
		// check.
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int slotCount = Page.readUnsignedShort(data, 27);
		int endOffset = getOffset(data, slotCount);
		int freeSpace = Page.readUnsignedShort(data, endOffset);
		return endOffset - freeSpace;
	}

	/*object writer*/
	public void writeInline(final byte[] src, final int srcPos, final int len) {
		// Replaces the whole payload with len bytes of src. The record is first shrunk or enlarged
		// by len minus the current payload length, then the bytes are copied to the payload start.
		// Example: a 35-byte payload with len 50 enlarges by 15; with len 10 it shrinks by 25.
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start + W__FIXED_HEADER;
		if ((data[start + 1] & W__OPT_PARENT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_NEXT_NULL) == 0 && (data[start + 1] & W__OPT_NEXT) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start + 1] & W__OPT_PREV_NULL) == 0) {
			fs += packedLongLen(data, fs);
		}
		fs += packedLongLen(data, fs);
		int oldLen = end - fs;
		if (len < oldLen) {
			shrinkObject(data, slot, fs, oldLen - len);
		} else if (len > oldLen && enlarge(data, slot, fs, len - oldLen)) {
			// If enlarge moved the record, the payload start is reapplied relative to the new
			// record start before copying.
			int relative = fs - start;
			slotPage = getPage();
			data = slotPage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotPage = getPageFromPS(refps);
				data = slotPage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			fs = start + relative;
		}
		System.arraycopy(src, srcPos, data, fs, len);
	}
	/*End: Document writers and readers*/

	@Override
	public CompressedText cloneObjectTo(Session session) {
		// The original page is flushed before the target session loads the page with the same id.
		// The result refers to the same page id and slot through the other session; it is not a
		// copy placed in a new slot.
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new CompressedText(clonePage, getSlot());
	}

	@Override
	protected WriteTask serializeFields(final DataStreamWriter serializer, WriteTask stack) throws IOException {
		// Only the header byte and an adjusted flag byte are written to the serializer. The link
		// fields and the long value are walked past without being written, and the payload is not
		// read.
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotPage = getPageFromPS(refps);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		int headerByte = data[fs];
		serializer.writeByte((byte) headerByte);
		fs++;
		// sibling links are written as null and the parent link as a separate field
		int flagByte = data[fs];
		// The adjusted flags describe a record with a parent field and no sibling fields, which is
		// the shape deserializeFields allocates for them.
		flagByte |= W__OPT_NEXT_NULL;
		flagByte &= ~W__OPT_NEXT;
		flagByte |= W__OPT_PREV_NULL;
		flagByte &= ~W__OPT_PARENT;
		serializer.writeByte((byte) flagByte);
		fs++;
		if ((data[start + 1] & W__OPT_PARENT) == 0) {
			long d = unpackLong(data, fs);
			fs += packedLongLen(d);
		}
		if ((data[start + 1] & W__OPT_NEXT_NULL) == 0 && (data[start + 1] & W__OPT_NEXT) == 0) {
			long d = unpackLong(data, fs);
			fs += packedLongLen(d);
		}
		if ((data[start + 1] & W__OPT_PREV_NULL) == 0) {
			long d = unpackLong(data, fs);
			fs += packedLongLen(d);
		}
		assert fs < end;
		int len = packedLongLen(data, fs);
		fs += len;
		serializePostProcess(serializer);
		return stack;
	}


	@Override
	protected DeserializeStep deserializeFields(final Deserializer deserializer, DeserializeStep stack) throws IOException {
		// Mirrors serializeFields by reading the two fixed bytes first. A new record is then sized
		// from their flags, with one byte per present link field plus one for the long value, and
		// allocated on the page of the owner on the deserializer's stack. For flags produced by
		// serializeFields this gives 2 + 1 + 1 = 4 bytes, the same size createNode allocates.
		int numFlags = W__FIXED_HEADER;
		byte[] flags = new byte[numFlags];
		for (int i = 0; i < numFlags; i++) {
			flags[i] = deserializer.readByte();
		}
		Session session = deserializer.getSession();
		int len = W__FIXED_HEADER;
		if ((flags[1] & W__OPT_PARENT) == 0) {
			len++;
		}
		if ((flags[1] & W__OPT_NEXT_NULL) == 0 && (flags[1] & W__OPT_NEXT) == 0) {
			len++;
		}
		if ((flags[1] & W__OPT_PREV_NULL) == 0) {
			len++;
		}
		// The long value field is always present, so its byte is always reserved.
		len++;

		// assign to current node
		StoredObject owner = deserializer.peekOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// Only the two fixed bytes are copied into the new record; the reserved field bytes are
		// not written here.
		for (int i = 0; i < numFlags; i++) {
			data[start + i] = flags[i];
		}
		// This object is rebound to the newly allocated slot before post-processing, so later
		// accessors address the new record.
		setPageAndSlot(page, slot);
		deserializePostProcess(deserializer);
		return stack;
	}


	/**
	 * Collects the parent and both sibling links through the unchecked read paths, so gathering
	 * references needs no read authority. Each read resolves forwarding on its own.
	 */
	@Override
	public void addAllReferences( final Set<Long> alreadyVisited, final Collection<StoredObject> objectsToProcess )
	{
		// Read the references to the parent node, to the next sibling and to the previous sibling
		final DomNode parentNodeRef = readParentNodeRef();
		addReference( alreadyVisited, objectsToProcess, parentNodeRef );

		final DomNode nextSibling = readNextSiblingRef();
		addReference( alreadyVisited, objectsToProcess, nextSibling );

		final DomNode prevSibling = readPrevSiblingRef();
		addReference( alreadyVisited, objectsToProcess, prevSibling );

		// Call the default implementation to handle the remaining non-xod objects
		addNonXodObjectReferences( alreadyVisited, objectsToProcess );
	}
}
