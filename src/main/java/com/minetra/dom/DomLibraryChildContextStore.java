/*
 * Keeps a small stored object in a session page whose bytes hold an optional next-sibling
 * reference, an optional previous-sibling reference and an always-present tree-node reference,
 * each stored as a packed difference from the object's own page-and-slot value. Every accessor
 * first finds the object's bytes through the page's slot offset table, follows a forwarding entry
 * if the slot has one, and then walks the fields in order using the flags byte to skip absent
 * ones. The setters grow or shrink the field in place and relocate the object after an enlarge.
 * Serialization and deserialization run as chains of stacked steps that handle one reference at a
 * time, and addAllReferences reports the three references.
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
 * Layout from the start of the object: one flags byte, then the next-sibling packed diff (omitted
 * when bit 0x40 is set), then the previous-sibling packed diff (omitted when bit 0x20 is set),
 * then the tree-node packed diff, where zero means null. The offset of each field therefore
 * depends on the flags, so every read or write recomputes it from the start.
 */
abstract class DomLibraryChildContextStore extends StoredObject {
	DomLibraryChildContextStore(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Wraps an existing object at the given page and slot without reading or checking its bytes.
	 */
	public static DomLibraryChildContext newDomLibraryChildContext(com.minetra.kernel.Page page, int slot) {
		return new DomLibraryChildContext(page, slot);
	}

	/**
	 * Builds the same wrapper as the two-argument form. Its shape matches the three-argument
	 * factories that deserialization calls on the referenced types.
	 */
	public static DomLibraryChildContext newDomLibraryChildContext(Page page, int slot, int type) {
		return new DomLibraryChildContext(page, slot);
	}

	/**
	 * Allocates a fresh object in the owner's page with both siblings absent and room for the
	 * tree-node reference, then returns a wrapper on the new slot.
	 */
	public static DomLibraryChildContext createDomLibraryChildContext(DomLibrary owner) {
		Session session = owner.getSession();
		// Only the flags byte and the always-present tree-node byte are counted, so len ends at 2.
		// The sibling fields take no space until a setter inserts them.
		int len = 1;
		int fNextSibling = len;
		int fPreviousSibling = len;
		int fLibraryTreeNode = len;
		len += 1;
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot table entry holds the object's start offset, and the value two bytes below it
		// holds the end offset.
		int start = Page.readUnsignedShort(data, offset);
		// The flags byte ends up as 0x1f | 0x40 | 0x20 = 0x7f. This is a positive byte, so it
		// never matches the 0x80 or 0x81 forwarding markers tested by the accessors.
		data[start] = (byte)0x1f;
		data[start] |= (byte)0x40;
		data[start] |= (byte)0x20;
		return new DomLibraryChildContext(page, slot);
	}

	/**
	 * Rebuilds the owning library from the owner id's page, always at slot 0.
	 */
	DomLibrary getOwnerObject() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomLibrary.newDomLibrary(page, 0);
	}

	/**
	 * Returns null when bit 0x40 marks the next sibling as absent. Otherwise it decodes the packed
	 * diff right after the flags byte and adds it to this object's page-and-slot value to locate
	 * the sibling.
	 */
	private DomBasicLibraryChild getNextSiblingPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		// An end offset at or below the start means the slot no longer holds a live object.
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// As signed bytes, only 0x80 and 0x81 are at or below (byte)0x81. Either value means the
		// slot holds a forwarding entry rather than the object's fields.
		if (data[start] <= (byte)0x81) {
			// With 0x80, the target is a packed relative diff stored right after the marker. With
			// 0x81, it comes from getForwardedOid. The search then restarts at the target slot,
			// whose bytes hold the real flags.
			long refps = data[start] == (byte)0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		if ((data[start] & 0x40) != 0) return null;
		int fs = start;
		++fs;				// skip flags
		assert fs < end;
		long d = unpackLong(data, fs);
		long diff = getRelDiff(d);
		// The diff is relative to this object's own page-and-slot value, not to the forwarded
		// location. For example, a stored diff that decodes to +3 from value 1000 names object
		// 1003.
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomBasicLibraryChild.newDomBasicLibraryChild(idpage, idslot);
	}

	/**
	 * Public-facing accessors check read or write authority first. The Unprotected variants skip
	 * that check and are used during deserialization and reference collection.
	 */
	DomBasicLibraryChild getNextSibling() {
		checkReadAuthority();
		return getNextSiblingPrivate();
	}
	private DomBasicLibraryChild getNextSiblingUnprotected() {
		return getNextSiblingPrivate();
	}

	/**
	 * Writes or clears the next-sibling field. The existing packed bytes are resized to fit the
	 * new value rather than rewritten at a fixed width, because the field's length varies with the
	 * size of the diff.
	 */
	private void setNextSiblingPrivate(DomBasicLibraryChild value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= (byte)0x81) {
			long refps = data[start] == (byte)0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		// When the field was absent, the absent bit is cleared and fo/oldlen stay 0. This tells
		// the later code that the field must be inserted right after the flags byte.
		if ((data[start] & 0x40) != 0) {
			data[start] &= ~0x40;
		} else {
			int fs = start;
			++fs;				// skip flags
			fo = fs;
			assert fo < end;
			oldlen = packedLongLen(data, fo);
		}
		// Clearing marks the field absent and removes its old bytes. Clearing an already absent
		// field clears and then resets the bit, and nothing shrinks because oldlen is 0.
		if (value == null) {
			int fs = start;
			data[fs] |= 0x40;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
			return;
		}
		// The reference is stored relative to this object. The assert rules out a diff of zero
		// before it is encoded.
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		long d = getAbsDiff(diff);
		if (fo == 0) {
			int fs = start;
			++fs;			// skip flags
			fo = fs;
		}
		int len = packedLongLen(d);
		// Example: an old field of 3 bytes and a new encoding of 1 byte removes 2 bytes at fo. An
		// old field of 0 bytes (absent) and a 2-byte encoding asks enlarge for 2 bytes.
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			int relative = fo - start;	// enlarging may have moved the object; locate it again
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= (byte)0x81) {
				long refps = data[start] == (byte)0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			// The field keeps the same distance from the object start, so the offset saved before
			// enlarging still points to it after relocation.
			fo = start + relative;
		}
		// By this point exactly len bytes are reserved at fo for the encoded diff.
		packLong(data, fo, d);
	}

	void setNextSibling(DomBasicLibraryChild value) {
		checkWriteAuthority();
		setNextSiblingPrivate(value);
	}
	private void setNextSiblingUnprotected(DomBasicLibraryChild value) {
		setNextSiblingPrivate(value);
	}

	/**
	 * Returns null when bit 0x20 is set. Otherwise it skips the next-sibling bytes when they are
	 * present and decodes the previous-sibling diff that follows.
	 */
	private DomBasicLibraryChild getPreviousSiblingPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= (byte)0x81) {
			long refps = data[start] == (byte)0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		if ((data[start] & 0x20) != 0) return null;
		int fs = start;
		++fs;				// skip flags
		// The next-sibling field is present only when bit 0x40 is clear, so its packed length must
		// be skipped to reach this field.
		if ((data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		assert fs < end;
		long d = unpackLong(data, fs);
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomBasicLibraryChild.newDomBasicLibraryChild(idpage, idslot);
	}

	DomBasicLibraryChild getPreviousSibling() {
		checkReadAuthority();
		return getPreviousSiblingPrivate();
	}
	private DomBasicLibraryChild getPreviousSiblingUnprotected() {
		return getPreviousSiblingPrivate();
	}

	/**
	 * Mirrors setNextSiblingPrivate for the second field. The only difference is that the
	 * insertion point lies after any next-sibling bytes.
	 */
	private void setPreviousSiblingPrivate(DomBasicLibraryChild value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= (byte)0x81) {
			long refps = data[start] == (byte)0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		// A previously absent field has its 0x20 bit cleared. The insertion offset is computed
		// later, once a non-null value is known.
		if ((data[start] & 0x20) != 0) {
			data[start] &= ~0x20;
		} else {
			int fs = start;
			++fs;			// skip flags
			if ((data[start] & 0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
			fo = fs;
			assert fo < end;
			oldlen = packedLongLen(data, fo);
		}
		// Setting null restores the 0x20 bit and removes the field's bytes when any were present.
		if (value == null) {
			int fs = start;
			data[fs] |= 0x20;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
			return;
		}
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		long d = getAbsDiff(diff);
		// The position is recomputed from the current 0x40 bit, because the next-sibling field may
		// or may not sit in front.
		if (fo == 0) {
			int fs = start;
			++fs;			// skip flags
			if ((data[start] & 0x40) == 0) {
				fs += packedLongLen(data, fs);
			}
			fo = fs;
		}
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			int relative = fo - start;	// enlarging may have moved the object; locate it again
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= (byte)0x81) {
				long refps = data[start] == (byte)0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(data, fo, d);
	}

	void setPreviousSibling(DomBasicLibraryChild value) {
		checkWriteAuthority();
		setPreviousSiblingPrivate(value);
	}
	private void setPreviousSiblingUnprotected(DomBasicLibraryChild value) {
		setPreviousSiblingPrivate(value);
	}

	/**
	 * The tree-node field has no flag bit and always follows both sibling fields. An encoded value
	 * of zero stands for a null node.
	 */
	private LibraryTreeNode getLibraryTreeNodePrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= (byte)0x81) {
			long refps = data[start] == (byte)0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int fs = start;
		++fs;				// skip flags
		if ((data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		// Both optional fields are skipped in order, so the offset depends on the two flag bits
		// together.
		if ((data[start] & 0x20) == 0) {
			fs += packedLongLen(data, fs);
		}
		assert fs < end;
		long d = unpackLong(data, fs);
		// Zero is the null marker for this field, which is why a real reference must never encode
		// to zero.
		if (d == 0) return null;
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return LibraryTreeNode.newLibraryTreeNode(idpage, idslot);
	}

	LibraryTreeNode getLibraryTreeNode() {
		checkReadAuthority();
		return getLibraryTreeNodePrivate();
	}
	private LibraryTreeNode getLibraryTreeNodeUnprotected() {
		return getLibraryTreeNodePrivate();
	}

	/**
	 * Overwrites the always-present tree-node field, resizing its packed bytes. A null value is
	 * stored as the encoded value 0 instead of through a flag bit.
	 */
	private void setLibraryTreeNodePrivate(LibraryTreeNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= (byte)0x81) {
			long refps = data[start] == (byte)0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		// No flag changes here, because the field is never absent.
		int fs = start;
		++fs;				// skip flags
		if ((data[start] & 0x40) == 0) {
			fs += packedLongLen(data, fs);
		}
		if ((data[start] & 0x20) == 0) {
			fs += packedLongLen(data, fs);
		}
		fo = fs;
		assert fo < end;
		oldlen = packedLongLen(data, fo);
		long d;
		// Null is written as the encoded value 0, which the getter decodes back to null.
		if (value == null) {
			d = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			d = getAbsDiff(diff);
		}
		// Example: if the old encoding took 1 byte and the new diff needs 3, enlarge is asked for
		// 2 extra bytes at fo before packLong writes the value.
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen && enlarge(data, slot, fo, len - oldlen)) {
			int relative = fo - start;	// enlarging may have moved the object; locate it again
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= (byte)0x81) {
				long refps = data[start] == (byte)0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			fo = start + relative;
		}
		packLong(data, fo, d);
	}

	void setLibraryTreeNode(LibraryTreeNode value) {
		checkWriteAuthority();
		setLibraryTreeNodePrivate(value);
	}
	private void setLibraryTreeNodeUnprotected(LibraryTreeNode value) {
		setLibraryTreeNodePrivate(value);
	}

	/**
	 * Returns a wrapper for the same slot and page id, but on the target session's page.
	 */
	public DomLibraryChildContext cloneObjectTo(Session session) {
		Page origPage = getPage();
		// The page is flushed first so that the copy fetched through the other session reflects
		// the current bytes.
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new DomLibraryChildContext(clonePage, getSlot());

	}

	/**
	 * Writes the flags byte to the stream, then pushes steps so the next-sibling object is
	 * serialized before a continuation resumes at the following field offset. When that field is
	 * absent, only the continuation is pushed.
	 */
	protected SerialFrame serializeFields(DataStreamWriter s, SerialFrame stack) throws IOException {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= (byte)0x81) {
			long refps = data[start] == (byte)0x80 ? getPageAndSlot() + getRelDiff(unpackLong(data, start+1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int fs = start;
		int value;
		// Deserialization reads this byte back first and uses it to size the new object and decide
		// which fields follow.
		value = data[fs];
		s.writeByte((byte)value);
		++fs;				// skip flags
		if ((data[start] & 0x40) == 0) {
			long d = unpackLong(data, fs);
			fs += packedLongLen(d);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			DomBasicLibraryChild value1 = DomBasicLibraryChild.newDomBasicLibraryChild(idpage, idslot);
			// The continuation is pushed beneath the object step, so the referenced sibling is
			// handled first and the continuation then resumes at offset fs.
			stack = new SerializerContinuationNextSibling(slotpage, start, end, fs, stack);
			stack = new ObjectSerializeStep(value1, stack);
		} else {
			stack = new SerializerContinuationNextSibling(slotpage, start, end, fs, stack);
		}
		return stack;
	}

	/**
	 * Runs after the next-sibling reference. It handles the previous-sibling field at the saved
	 * offset and chains the tree-node continuation.
	 */
	private class SerializerContinuationNextSibling extends FieldSerializerContinuation {
		SerializerContinuationNextSibling(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}
		protected SerialFrame serializeStep(DataStreamWriter s, SerialFrame stack) throws IOException {
			byte[] data = slotpage.getDataReadOnly();
			if ((data[start] & 0x20) == 0) {
				long d = unpackLong(data, fs);
				fs += packedLongLen(d);
				long diff = getRelDiff(d);
				// getPageAndSlot here is the enclosing object's value, so the diff resolves
				// against the object being serialized.
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				DomBasicLibraryChild value1 = DomBasicLibraryChild.newDomBasicLibraryChild(idpage, idslot);
				stack = new SerializerContinuationPreviousSibling(slotpage, start, end, fs, stack);
				stack = new ObjectSerializeStep(value1, stack);
			} else {
				stack = new SerializerContinuationPreviousSibling(slotpage, start, end, fs, stack);
			}
			return stack;
		}
	}

	/**
	 * Runs after the previous-sibling reference. It handles the tree-node field, which is always
	 * present in the bytes.
	 */
	private class SerializerContinuationPreviousSibling extends FieldSerializerContinuation {
		SerializerContinuationPreviousSibling(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}
		protected SerialFrame serializeStep(DataStreamWriter s, SerialFrame stack) throws IOException {
			byte[] data = slotpage.getDataReadOnly();
			long d = unpackLong(data, fs);
			fs += packedLongLen(d);
			LibraryTreeNode value;
			// A stored zero becomes a null reference rather than a lookup of a relative slot.
			if (d == 0) {
				value = null;
			} else {
				long diff = getRelDiff(d);
				long id = getPageAndSlot() + diff;
				Page idpage = getPageFromPS(id);
				int idslot = getSlotFromPS(id);
				value = LibraryTreeNode.newLibraryTreeNode(idpage, idslot);
			}
			stack = new SerializerContinuationLibraryTreeNode(slotpage, start, end, fs, stack);
			// An object step is pushed even for a null node, so the stream always carries an entry
			// for this field. The deserializer always reads a byte for it.
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}

	/**
	 * Last step of the chain. It runs after all three references have been written.
	 */
	private class SerializerContinuationLibraryTreeNode extends FieldSerializerContinuation {
		SerializerContinuationLibraryTreeNode(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}
		protected SerialFrame serializeStep(DataStreamWriter s, SerialFrame stack) throws IOException {
			slotpage.getDataReadOnly();
			serializePostProcess(s);
			return stack;
		}
	}

	/**
	 * Reads the flags byte and allocates storage with one byte for each present field. It copies
	 * the flags in, then reads each reference through the chained steps, in the same order
	 * serialization wrote them.
	 */
	protected DeserializeStep deserializeFields(Deserializer s, DeserializeStep stack) throws IOException {
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; ++i) {
			flags[i] = s.readByte();
		}
		Session session = s.getSession();
		// Example: flags 0x40 (only the next sibling absent) give len = 1 + 1 (previous) + 1 (tree
		// node) = 3.
		int len = 1;
		if ((flags[0] & 0x40) == 0) ++len;
		if ((flags[0] & 0x20) == 0) ++len;
		++len;
		// The new object is allocated relative to the page of the owner currently being
		// deserialized.
		StoredObject owner = s.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < numflags; ++i) {
			data[start+i] = flags[i];
		}
		// Binds this wrapper to the new storage before any setter runs, because the setters locate
		// the bytes and compute diffs from it.
		setPageAndSlot(page, slot);
		if ((flags[0] & 0x40) == 0) {
			int type = s.readByte();
			// readByte returns a signed byte, so 0xffffff80 is the sign-extended 0x80 that marks a
			// null reference in the stream.
			if (type == 0xffffff80) {
				DomBasicLibraryChild value = null;
				stack = new DeserializerContinuationNextSibling(value, flags, stack);
			} else {
				DomBasicLibraryChild value;
				// The object starts without a page. The ObjectDeserializeStep pushed
				// after it restores it before this context stores the reference, since the setter
				// needs its page-and-slot value.
				value = DomBasicLibraryChild.newDomBasicLibraryChild(null, 0, type);
				stack = new DeserializerContinuationNextSibling(value, flags, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
		} else {
			DomBasicLibraryChild value = null;
			stack = new DeserializerContinuationNextSibling(value, flags, stack);
		}
		return stack;
	}

	/**
	 * Stores the next sibling once its object step has finished. It then reads the
	 * previous-sibling entry if the flags say one follows.
	 */
	private class DeserializerContinuationNextSibling extends DeserializeStep {
		private final DomBasicLibraryChild value;
		private final byte[] flags;
		DeserializerContinuationNextSibling(DomBasicLibraryChild value, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.value = value;
			this.flags = flags;
		}
		protected DeserializeStep execute(Deserializer s, DeserializeStep stack) throws IOException {
			// A null value leaves the field as allocated. The flags byte copied earlier already
			// decides whether the field counts as present.
			if (value != null) {
				setNextSiblingUnprotected(value);
			}
			// Whether a stream entry follows mirrors the flag test in the serializer's
			// continuation.
			if ((flags[0] & 0x20) == 0) {
				int type = s.readByte();
				if (type == 0xffffff80) {
					DomBasicLibraryChild value = null;
					stack = new DeserializerContinuationPreviousSibling(value, flags, stack);
				} else {
					DomBasicLibraryChild value;
					value = DomBasicLibraryChild.newDomBasicLibraryChild(null, 0, type);
					stack = new DeserializerContinuationPreviousSibling(value, flags, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else {
				DomBasicLibraryChild value = null;
				stack = new DeserializerContinuationPreviousSibling(value, flags, stack);
			}
			return stack;
		}
	}

	/**
	 * Stores the previous sibling, then reads the tree-node entry.
	 */
	private class DeserializerContinuationPreviousSibling extends DeserializeStep {
		private final DomBasicLibraryChild value;
		private final byte[] flags;
		DeserializerContinuationPreviousSibling(DomBasicLibraryChild value, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.value = value;
			this.flags = flags;
		}
		protected DeserializeStep execute(Deserializer s, DeserializeStep stack) throws IOException {
			if (value != null) {
				setPreviousSiblingUnprotected(value);
			}
			// The tree-node entry is always present in the stream, so a byte is read
			// unconditionally. This matches the object step that the serializer always pushes.
			int type = s.readByte();
			if (type == 0xffffff80) {
				LibraryTreeNode value = null;
				stack = new DeserializerContinuationLibraryTreeNode(value, flags, stack);
			} else {
				LibraryTreeNode value;
				// The same ordering applies here: the object step runs before the continuation
				// stores the reference.
				value = LibraryTreeNode.newLibraryTreeNode(null, 0, type);
				stack = new DeserializerContinuationLibraryTreeNode(value, flags, stack);
				stack = new ObjectDeserializeStep(value, stack);
			}
			return stack;
		}
	}

	/**
	 * Stores the tree node and finishes the deserialization of this object.
	 */
	private class DeserializerContinuationLibraryTreeNode extends DeserializeStep {
		private final LibraryTreeNode value;
		private final byte[] flags;
		DeserializerContinuationLibraryTreeNode(LibraryTreeNode value, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.value = value;
			this.flags = flags;
		}
		protected DeserializeStep execute(Deserializer s, DeserializeStep stack) throws IOException {
			if (value != null) {
				setLibraryTreeNodeUnprotected(value);
			}
			// Post-processing runs only after all three references have been restored.
			deserializePostProcess(s);
			return stack;
		}
	}

	/**
	 * Reads the three references without an authority check and passes each one to addReference,
	 * so the objects they name are processed in turn.
	 */
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		DomBasicLibraryChild object = getNextSiblingUnprotected();
		addReference(seen, objectsToProcess, object);
		DomBasicLibraryChild object1 = getPreviousSiblingUnprotected();
		addReference(seen, objectsToProcess, object1);
		LibraryTreeNode object2 = getLibraryTreeNodeUnprotected();
		addReference(seen, objectsToProcess, object2);
		// Other references are added after the three stored fields.
		addNonXodObjectReferences(seen, objectsToProcess);
	}

}
