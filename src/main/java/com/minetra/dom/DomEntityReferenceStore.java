/*
 * Stores an entity-reference DOM node as a variable-length record in a page slot, and reads and
 * rewrites its fields in place. The record starts with a type byte and a flag byte. Packed
 * page-and-slot differences follow for parent, next and previous sibling, and first and last
 * child; each one except the parent is stored only when its flag says it exists. The record ends
 * with the content string, held inline or as an 8-byte id of a separately stored big string. The
 * field accessors, serialization and big-string cleanup first resolve the slot, following a
 * forwarding marker if the record has moved, and then walk the fields in that fixed order to reach
 * their own. Setters resize the record when a field's byte length changes and re-resolve positions
 * if enlarging relocates it; the package-visible getters and setters check read or write
 * authority, while the Unprotected variants used by reference collection and deserialization do
 * not.
 */
package com.minetra.dom;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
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
 * Declares no fields of its own: every accessor reads and writes the page bytes located by the
 * page and slot handed to the DomNode constructor, so an instance is only a handle on a stored
 * record.
 */
abstract class DomEntityReferenceStore extends DomNode {
	DomEntityReferenceStore(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Wraps an existing record at the given page and slot without reading or checking it.
	 */
	public static DomEntityReference newDomEntityReference(Page page, int slot) {
		return new DomEntityReference(page, slot);
	}

	/**
	 * The type argument is not used; the result is the same wrapper the two-argument overload
	 * builds.
	 */
	public static DomEntityReference newDomEntityReference(Page page,
			int slot, int type) {
		return new DomEntityReference(page, slot);
	}

	/**
	 * Allocates a new record with the owner document's page id and fills in its header and
	 * content. No references are written, so the new node starts with no parent, siblings or
	 * children. Type keeps its low 2 bits and NodeType its low 6, and both are packed into one
	 * byte.
	 */
	public static DomEntityReference createDomEntityReference(DomDocument owner,
			final int Type, final int NodeType, final String Content) {
		Session session = owner.getSession();
		int len = 0;
		len += 2; // type and flipFlags
		// One byte is reserved for the parent reference; getParentRefPrivate reads a packed value
		// of 0 there as no parent.
		len += 1; // parent
		// next sibling, previous sibling, first child and last child start empty
		int contentPos = len;
		boolean bigContent = false;
		int lengthcontent = 0;
		lengthcontent = Page.encodedLength(Content);
		// Content whose encoded length exceeds half the page size is kept outside the record, and
		// only its 8-byte id is stored. With a 4096-byte page, a 3000-byte encoding takes 8 bytes
		// here and a 2000-byte one is stored inline.
		if (lengthcontent > session.getPageSize() / 2) {
			bigContent = true;
			lengthcontent = 8;
		}
		len += lengthcontent;
		// The record size is 3 plus the stored content size: two header bytes, one parent byte,
		// then the content. No sibling or child bytes are reserved, because their absence flags
		// are set below.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps); // must be a write page
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot entry at offset gives the record's start, and the entry two bytes before it
		// gives its end; every accessor below reads them the same way.
		int start = Page.readUnsignedShort(data, offset);
		// field 0 : Type & NodeType
		data[start] = 0;
		// Example: Type 1 and NodeType 5 give (1 << 6) | 5 = 0x45.
		data[start] = (byte) (data[start] | ((Type & 3) << 6));
		data[start] = (byte) (data[start] | ((NodeType & 63) << 0));
		//
		// field 1 : flipFlags
		data[start + 1] = 3;
		// Starting from 3, setting bits 3, 2, 6 and 4 gives 95 (0x5F). Every sibling and child
		// reference is marked absent, while bit 5 (first child follows) and bit 7 (read-only) stay
		// clear.
		data[start + 1] = (byte) (data[start + 1] | (1 << 3)); // no next
		// sibling ref
		data[start + 1] = (byte) (data[start + 1] | (1 << 2)); // no previous
		// sibling ref
		data[start + 1] = (byte) (data[start + 1] | (1 << 6)); // no first
		// child ref
		data[start + 1] = (byte) (data[start + 1] | (1 << 4)); // no last
		// child ref
		if (bigContent) {
			long ownerId = owner.getPageid();
			// The big string is stored with the owner document's page id. The writable array is
			// fetched again afterwards, before the id is written at contentPos, which is still 3
			// bytes past start because no reference bytes were added.
			long stringId = packBigString(session, ownerId, Content);
			data = page.getDataReadWrite();
			setBigStringId(data, start + contentPos, stringId);
		} else {
			// Inline content fills the bytes up to the record's end; readers take its length from
			// the end offset, not from a stored length.
			Page.writeString(data, start + contentPos, Content);
		}
		return new DomEntityReference(page, slot);
	}

	/**
	 * Resolves the owning document by loading the page whose id getOwnerId returns and wrapping
	 * slot 0 of it.
	 */
	DomDocument getOwnerObject() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomDocument.newDomDocument(page, 0);
	}

	/**
	 * Reads bit 7 of the flag byte. Like the accessors below, it first maps the slot to start and
	 * end offsets and throws OBJECT_DEAD when end is not past start. It then follows a forward: a
	 * first byte of -128 means the target is this object's page-and-slot plus a relative
	 * difference packed at start + 1, and -127 means getForwardedOid supplies the target. Reading
	 * then continues at the target's record.
	 */
	@Override
	public boolean getReadOnly() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// field 1 : flipFlags, bit 7 is ReadOnly
		int fieldPos = start;
		fieldPos += 1; // skip type and node type
		return (data[fieldPos] & 128) != 0;
	}

	/**
	 * Sets or clears bit 7 of the flag byte, on the forwarded record if the object has moved. No
	 * bytes are added or removed, so the offsets of other fields are unaffected.
	 */
	@Override
	public void setReadOnly(boolean v) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// field 1 : flipFlags, bit 7 is ReadOnly
		int fieldPos = start;
		fieldPos += 1; // skip type and node type
		if (v) {
			data[fieldPos] = (byte) (data[fieldPos] | (1 << 7));
		} else {
			data[fieldPos] = (byte) (data[fieldPos] & (~(1 << 7)));
		}
	}

	/**
	 * The parent field is always present right after the two header bytes. A packed value of 0
	 * means no parent; otherwise the value is turned back into a signed difference and added to
	 * this object's own page-and-slot. For example, a difference of 5 from 1000 gives 1005, which
	 * is wrapped as a DomNode.
	 */
	private DomNode getParentRefPrivate() {
		// Getters check for interruption before touching the page; the setters here do not.
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// field 2 : Parent
		int fieldPos = start;
		fieldPos += 2; // skip type and flipFlags
		assert fieldPos < end;
		final long d = unpackLong(data, fieldPos);
		if (d == 0) {
			return null;
		}
		final long diff = getRelDiff(d);
		final long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}

	/**
	 * Entry point with an authority check; the private variant does the decoding.
	 */
	DomNode getParentRef() {
		checkReadAuthority();
		return getParentRefPrivate();
	}

	/**
	 * Skips the read-authority check; addAllReferences uses it.
	 */
	private DomNode getParentRefUnprotected() {
		return getParentRefPrivate();
	}

	/**
	 * Stores value as a difference from this object's page-and-slot, or 0 for null, in the
	 * always-present parent field. The packed form varies in length, so the record is shrunk or
	 * enlarged at the field before packLong writes, and every later field shifts with it.
	 */
	private void setParentRefPrivate(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valuePos = 0;
		// field 2 : Parent
		int fieldPos = start;
		fieldPos += 2; // skip type and flipFlags
		valuePos = fieldPos;
		assert valuePos < end;
		oldlen = packedLongLen(data, valuePos);
		final long diff;
		final long d;
		if (value == null) {
			d = 0;
		} else {
			diff = value.getPageAndSlot() - getPageAndSlot();
			// A zero difference would point the node at itself.
			assert (diff != 0L) : diff;
			d = getAbsDiff(diff);
		}
		int pos = valuePos;
		{
			final int len = packedLongLen(d);
			// Example: if the old packed parent took 1 byte and the new one needs 3, the record is
			// enlarged by 2 at pos; going from 3 bytes back to 1 shrinks it by 2.
			if (len < oldlen) {
				shrinkObject(data, slot, pos, oldlen - len);
			} else if (len > oldlen) {
				// When enlarge returns true, the bytes no longer sit where pos pointed. Page,
				// slot, start and end are therefore resolved again, including any forward, and pos
				// is rebuilt from its distance to start.
				if (enlarge(data, slot, pos, len - oldlen)) {
					int relative = pos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD,
								getClass().getName() + "(" + getPageid() + ", "
										+ getSlot() + ")");
					if (data[start] <= -127) { // object is forwarded
						long refps = data[start] == -128 ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1))
								: getForwardedOid();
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
			packLong(data, pos, d);
		}
	}

	/**
	 * Entry point with a write-authority check for the private setter.
	 */
	void setParentRef(DomNode value) {
		checkWriteAuthority();
		setParentRefPrivate(value);
	}

	private void setParentRefUnprotected(DomNode value) {
		setParentRefPrivate(value);
	}

	/**
	 * Bit 3 of the flag byte marks the next-sibling field as absent and returns null without
	 * reading further; otherwise the field follows the parent, whose packed length is skipped
	 * first.
	 */
	private DomNode getNextSiblingRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// field 3 : Next Sibling
		if ((data[start + 1] & (1 << 3)) != 0) {
			return null;
		}
		int fieldPos = start;
		fieldPos += 2; // skip type and flipFlags
		// packedLongLen measures the stored parent from its bytes, so the skip is correct for any
		// parent value, null included.
		fieldPos += packedLongLen(data, fieldPos); // skip parent
		assert fieldPos < end;
		final long d = unpackLong(data, fieldPos);
		final long diff = getRelDiff(d);
		final long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}

	DomNode getNextSiblingRef() {
		checkReadAuthority();
		return getNextSiblingRefPrivate();
	}

	private DomNode getNextSiblingRefUnprotected() {
		return getNextSiblingRefPrivate();
	}

	/**
	 * Handles four cases. Absent to absent only toggles bit 3 off and on again. Absent to present
	 * clears bit 3 and inserts the packed difference after the parent. Present to absent sets bit
	 * 3 and removes the old bytes. Present to present resizes in place. The flag and the bytes
	 * must change together, because every later field is found by skipping the fields whose flags
	 * say they are stored.
	 */
	private void setNextSiblingRefPrivate(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valuePos = 0;
		// field 3 : Next Sibling
		int fieldPos;
		if ((data[start + 1] & (1 << 3)) != 0) {
			// The flag is cleared up front. The null branch sets it again and the non-null branch
			// inserts the bytes, so on return the two agree.
			data[start + 1] &= ~(1 << 3); // clear no Next Sibling flag
			// field is empty
		} else {
			fieldPos = start;
			fieldPos += 2; // skip type and flipFlags
			fieldPos += packedLongLen(data, fieldPos); // skip parent
			valuePos = fieldPos;
			assert valuePos < end;
			oldlen = packedLongLen(data, valuePos);
		}
		final long diff;
		final long d;
		if (value == null) {
			fieldPos = start;
			fieldPos += 1; // skip type and node type
			data[fieldPos] |= (1 << 3); // set no Next Sibling flag
			// oldlen is 0 only when the field was absent, so there are no bytes to remove.
			if (oldlen != 0) {
				shrinkObject(data, slot, valuePos, oldlen);
			}
			return;
		}
		diff = value.getPageAndSlot() - getPageAndSlot();
		assert (diff != 0L) : diff;
		d = getAbsDiff(diff);
		// valuePos 0 means the field was absent and has not been located yet. A located field lies
		// at least two bytes past start, so it can never be at 0.
		if (valuePos == 0) {
			fieldPos = start;
			fieldPos += 2; // skip type and flipFlags
			fieldPos += packedLongLen(data, fieldPos); // skip parent
			valuePos = fieldPos;
		}
		int pos = valuePos;
		{
			// When the field was absent, oldlen is 0 and enlarge inserts the whole packed length.
			final int len = packedLongLen(d);
			if (len < oldlen) {
				shrinkObject(data, slot, pos, oldlen - len);
			} else if (len > oldlen) {
				if (enlarge(data, slot, pos, len - oldlen)) {
					int relative = pos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD,
								getClass().getName() + "(" + getPageid() + ", "
										+ getSlot() + ")");
					if (data[start] <= -127) { // object is forwarded
						long refps = data[start] == -128 ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1))
								: getForwardedOid();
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
			packLong(data, pos, d);
		}
	}

	void setNextSiblingRef(DomNode value) {
		checkWriteAuthority();
		setNextSiblingRefPrivate(value);
	}

	private void setNextSiblingRefUnprotected(DomNode value) {
		setNextSiblingRefPrivate(value);
	}

	/**
	 * Bit 2 marks absence. The field follows the parent and, when bit 3 is clear, the next-sibling
	 * field.
	 */
	private DomNode getPrevSiblingRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// field 4 : Prev Sibling
		if ((data[start + 1] & (1 << 2)) != 0) {
			return null;
		}
		int fieldPos = start;
		fieldPos += 2; // skip type and flipFlags
		fieldPos += packedLongLen(data, fieldPos); // skip parent
		if ((data[start + 1] & (1 << 3)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip next Sibling
		}
		assert fieldPos < end;
		final long d = unpackLong(data, fieldPos);
		final long diff = getRelDiff(d);
		final long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}

	DomNode getPrevSiblingRef() {
		checkReadAuthority();
		return getPrevSiblingRefPrivate();
	}

	private DomNode getPrevSiblingRefUnprotected() {
		return getPrevSiblingRefPrivate();
	}

	/**
	 * Same four cases as setNextSiblingRefPrivate, with bit 2 as the absence flag. The position is
	 * found by skipping the parent and any stored next-sibling field.
	 */
	private void setPrevSiblingRefPrivate(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valuePos = 0;
		// field 4 : Prev Sibling
		int fieldPos;
		if ((data[start + 1] & (1 << 2)) != 0) {
			data[start + 1] &= ~(1 << 2); // clear no prev sibling flag
			// field is empty
		} else {
			fieldPos = start;
			fieldPos += 2; // skip type and flipFlags
			fieldPos += packedLongLen(data, fieldPos); // skip parent
			if ((data[start + 1] & (1 << 3)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip next
				// Sibling
			}
			valuePos = fieldPos;
			assert valuePos < end;
			oldlen = packedLongLen(data, valuePos);
		}
		final long diff;
		final long d;
		if (value == null) {
			fieldPos = start;
			fieldPos += 1; // skip type and node type
			data[fieldPos] |= (1 << 2); // set no Previous Sibling flag
			if (oldlen != 0) {
				shrinkObject(data, slot, valuePos, oldlen);
			}
			return;
		}
		diff = value.getPageAndSlot() - getPageAndSlot();
		assert (diff != 0L) : diff;
		d = getAbsDiff(diff);
		if (valuePos == 0) {
			fieldPos = start;
			fieldPos += 2; // skip type and flipFlags
			fieldPos += packedLongLen(data, fieldPos); // skip parent
			if ((data[start + 1] & (1 << 3)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip next
				// Sibling
			}
			valuePos = fieldPos;
		}
		int pos = valuePos;
		{
			final int len = packedLongLen(d);
			if (len < oldlen) {
				shrinkObject(data, slot, pos, oldlen - len);
			} else if (len > oldlen) {
				if (enlarge(data, slot, pos, len - oldlen)) {
					int relative = pos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD,
								getClass().getName() + "(" + getPageid() + ", "
										+ getSlot() + ")");
					if (data[start] <= -127) { // object is forwarded
						long refps = data[start] == -128 ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1))
								: getForwardedOid();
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
			packLong(data, pos, d);
		}
	}

	void setPrevSiblingRef(DomNode value) {
		checkWriteAuthority();
		setPrevSiblingRefPrivate(value);
	}

	private void setPrevSiblingRefUnprotected(DomNode value) {
		setPrevSiblingRefPrivate(value);
	}

	/**
	 * The first child has three encodings: bit 6 set means none, bit 5 set means the child is the
	 * very next page-and-slot (difference 1) with no bytes stored, and otherwise a packed
	 * difference follows the parent, next and previous fields. Example: a node at 1000 with bit 5
	 * set returns the node at 1001.
	 */
	private DomNode getFirstChildRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// field 5 : First Child
		if ((data[start + 1] & (1 << 6)) != 0) {
			return null;
		}
		final long diff;
		if ((data[start + 1] & (1 << 5)) != 0) {
			// first child directly follows this node
			diff = 1;
		} else {
			int fieldPos = start;
			fieldPos += 2; // skip type and flipFlags
			fieldPos += packedLongLen(data, fieldPos); // skip parent
			if ((data[start + 1] & (1 << 3)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip next
			}
			if ((data[start + 1] & (1 << 2)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip prev
			}
			assert fieldPos < end;
			final long d = unpackLong(data, fieldPos);
			diff = getRelDiff(d);
		}
		final long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}

	DomNode getFirstChildRef() {
		checkReadAuthority();
		return getFirstChildRefPrivate();
	}

	private DomNode getFirstChildRefUnprotected() {
		return getFirstChildRefPrivate();
	}

	/**
	 * Clears whichever flag currently describes the field, or measures its stored bytes, then
	 * re-encodes: null sets bit 6, a difference of exactly 1 sets bit 5, and any other difference
	 * is packed. In the first two cases any old bytes are removed. Example: moving the first child
	 * of a node at 1000 from 1001 to 1040 clears bit 5 and inserts the packed difference of 40.
	 */
	private void setFirstChildRefPrivate(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valuePos = 0;
		// field 5 : First Child
		int fieldPos;
		if ((data[start + 1] & (1 << 6)) != 0) {
			data[start + 1] &= ~(1 << 6); // clear no first child flag
			// field is empty
		} else if ((data[start + 1] & (1 << 5)) != 0) {
			// The follows form stores no bytes, so oldlen stays 0 and valuePos stays unset, as in
			// the absent case.
			data[start + 1] &= ~(1 << 5); // clear first child follows
			// flag
		} else {
			fieldPos = start;
			fieldPos += 2; // skip type and flipFlags
			fieldPos += packedLongLen(data, fieldPos); // skip parent
			if ((data[start + 1] & (1 << 3)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip next
			}
			if ((data[start + 1] & (1 << 2)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip prev
			}
			valuePos = fieldPos;
			assert valuePos < end;
			oldlen = packedLongLen(data, valuePos);
		}
		final long diff;
		final long d;
		if (value == null) {
			fieldPos = start;
			fieldPos += 1; // skip type and node type
			data[fieldPos] |= (1 << 6); // set no first child flag
			if (oldlen != 0) {
				shrinkObject(data, slot, valuePos, oldlen);
			}
			return;
		}
		diff = value.getPageAndSlot() - getPageAndSlot();
		assert (diff != 0L) : diff;
		// A child that directly follows needs only the flag and no packed bytes.
		if (diff == 1) { // first child directly follows this node
			fieldPos = start;
			fieldPos += 1; // skip type and node type
			data[fieldPos] |= (1 << 5); // set first child follows
			// flag
			if (oldlen != 0) {
				shrinkObject(data, slot, valuePos, oldlen);
			}
			return;
		}
		d = getAbsDiff(diff);
		// Bits 6 and 5 are both clear by now, so only the parent, next and previous fields are
		// skipped to find the insertion point.
		if (valuePos == 0) {
			fieldPos = start;
			fieldPos += 2; // skip type and flipFlags
			fieldPos += packedLongLen(data, fieldPos); // skip parent
			if ((data[start + 1] & (1 << 3)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip next
			}
			if ((data[start + 1] & (1 << 2)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip prev
			}
			valuePos = fieldPos;
		}
		int pos = valuePos;
		{
			final int len = packedLongLen(d);
			if (len < oldlen) {
				shrinkObject(data, slot, pos, oldlen - len);
			} else if (len > oldlen) {
				if (enlarge(data, slot, pos, len - oldlen)) {
					int relative = pos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD,
								getClass().getName() + "(" + getPageid() + ", "
										+ getSlot() + ")");
					if (data[start] <= -127) { // object is forwarded
						long refps = data[start] == -128 ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1))
								: getForwardedOid();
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
			packLong(data, pos, d);
		}
	}

	void setFirstChildRef(DomNode value) {
		checkWriteAuthority();
		setFirstChildRefPrivate(value);
	}

	private void setFirstChildRefUnprotected(DomNode value) {
		setFirstChildRefPrivate(value);
	}

	/**
	 * Bit 4 marks absence. The field sits after the parent, next, previous and a stored first
	 * child; a first child encoded by bit 5, or absent by bit 6, takes no bytes and is not
	 * skipped.
	 */
	private DomNode getLastChildRefPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// field 6 : Last Child
		if ((data[start + 1] & (1 << 4)) != 0) {
			return null;
		}
		int fieldPos = start;
		fieldPos += 2; // skip type and flipFlags
		fieldPos += packedLongLen(data, fieldPos); // skip parent
		if ((data[start + 1] & (1 << 3)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip next
		}
		if ((data[start + 1] & (1 << 2)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip prev
		}
		// First-child bytes exist only when bits 6 and 5 are both clear.
		if ((data[start + 1] & (1 << 6)) == 0 && (data[start + 1] & (1 << 5)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip first child
		}
		assert fieldPos < end;
		final long d = unpackLong(data, fieldPos);
		final long diff = getRelDiff(d);
		final long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomNode.newDomNode(idpage, idslot);
	}

	DomNode getLastChildRef() {
		checkReadAuthority();
		return getLastChildRefPrivate();
	}

	private DomNode getLastChildRefUnprotected() {
		return getLastChildRefPrivate();
	}

	/**
	 * Same four cases as the sibling setters, with bit 4 as the absence flag. The position comes
	 * after every earlier field whose flag says it is stored.
	 */
	private void setLastChildRefPrivate(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valuePos = 0;
		// field 6 : Last Child
		int fieldPos;
		if ((data[start + 1] & (1 << 4)) != 0) {
			data[start + 1] &= ~(1 << 4); // clear no last child flag
			// field is empty
		} else {
			fieldPos = start;
			fieldPos += 2; // skip type and flipFlags
			fieldPos += packedLongLen(data, fieldPos); // skip parent
			if ((data[start + 1] & (1 << 3)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip next
			}
			if ((data[start + 1] & (1 << 2)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip prev
			}
			if ((data[start + 1] & (1 << 6)) == 0
					&& (data[start + 1] & (1 << 5)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip first
				// child
			}
			valuePos = fieldPos;
			assert valuePos < end;
			oldlen = packedLongLen(data, valuePos);
		}
		final long diff;
		final long d;
		if (value == null) {
			fieldPos = start;
			fieldPos += 1; // skip type and node type
			data[fieldPos] |= (1 << 4); // set no last child flag
			if (oldlen != 0) {
				shrinkObject(data, slot, valuePos, oldlen);
			}
			return;
		}
		diff = value.getPageAndSlot() - getPageAndSlot();
		assert (diff != 0L) : diff;
		d = getAbsDiff(diff);
		if (valuePos == 0) {
			fieldPos = start;
			fieldPos += 2; // skip type and flipFlags
			fieldPos += packedLongLen(data, fieldPos); // skip parent
			if ((data[start + 1] & (1 << 3)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip next
			}
			if ((data[start + 1] & (1 << 2)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip prev
			}
			if ((data[start + 1] & (1 << 6)) == 0
					&& (data[start + 1] & (1 << 5)) == 0) {
				fieldPos += packedLongLen(data, fieldPos); // skip first
				// child
			}
			valuePos = fieldPos;
		}
		int pos = valuePos;
		{
			final int len = packedLongLen(d);
			if (len < oldlen) {
				shrinkObject(data, slot, pos, oldlen - len);
			} else if (len > oldlen) {
				if (enlarge(data, slot, pos, len - oldlen)) {
					int relative = pos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD,
								getClass().getName() + "(" + getPageid() + ", "
										+ getSlot() + ")");
					if (data[start] <= -127) { // object is forwarded
						long refps = data[start] == -128 ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1))
								: getForwardedOid();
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
			packLong(data, pos, d);
		}
	}

	void setLastChildRef(DomNode value) {
		checkWriteAuthority();
		setLastChildRefPrivate(value);
	}

	private void setLastChildRefUnprotected(DomNode value) {
		setLastChildRefPrivate(value);
	}

	/**
	 * Content takes every byte from the end of the last stored reference to the record's end. If
	 * that span is non-empty and starts with a 0 byte, it holds an 8-byte big-string id whose
	 * string is loaded from the session; otherwise the bytes are decoded in place.
	 */
	private String getContentPrivate() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// field 7 : content
		int fieldPos = start;
		fieldPos += 2; // skip type and flipFlags
		fieldPos += packedLongLen(data, fieldPos); // skip parent
		if ((data[start + 1] & (1 << 3)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip next
		}
		if ((data[start + 1] & (1 << 2)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip prev
		}
		if ((data[start + 1] & (1 << 6)) == 0
				&& (data[start + 1] & (1 << 5)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip first
			// child
		}
		if ((data[start + 1] & (1 << 4)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip last
			// child
		}
		int stringend = end;
		assert fieldPos <= end;
		assert stringend <= end;
		// This test depends on stored inline content never starting with a 0 byte; a leading 0 is
		// what marks the big-string form.
		if (data[fieldPos] == 0 && stringend > fieldPos) {
			assert (stringend - fieldPos == 8);
			long stringId = getBigStringId(data, fieldPos);
			return unpackBigString(getSession(), stringId);
		} else {
			return Page.decodeString(data, fieldPos, stringend);
		}
	}

	String getContent() {
		checkReadAuthority();
		return getContentPrivate();
	}

	private String getContentUnprotected() {
		return getContentPrivate();
	}

	/**
	 * Measures the old content span and notes any big-string id it holds. It then picks the new
	 * stored size (8 for encodings over half the page size, otherwise the encoded length), resizes
	 * the record at the content position, and writes. The old big string is reused through
	 * repackBigString when the new value is also big, and deleted when the new value fits inline.
	 */
	private void setContentPrivate(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int valuePos = 0;
		// Stays 0 when the old content was inline.
		long wasBigString = 0;
		// field 7 : content
		int fieldPos = start;
		fieldPos += 2; // skip type and flipFlags
		fieldPos += packedLongLen(data, fieldPos); // skip parent
		if ((data[start + 1] & (1 << 3)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip next
		}
		if ((data[start + 1] & (1 << 2)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip prev
		}
		if ((data[start + 1] & (1 << 6)) == 0
				&& (data[start + 1] & (1 << 5)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip first
			// child
		}
		if ((data[start + 1] & (1 << 4)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip last
			// child
		}
		valuePos = fieldPos;
		// The content span runs from the content position to end, so this is the current stored
		// size of the content.
		int stringlength = end - valuePos;
		int stringstart = valuePos;
		oldlen = stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		// Example: an 8-byte span starting with 0 is a big-string id, while a 20-byte span
		// starting with any other byte is inline text and gives oldlen 20.
		if (data[stringstart] == 0 && stringlength > 0) {
			assert (stringlength == 8) : stringlength;
			wasBigString = getBigStringId(data, stringstart);
		}
		int lengthvalue = Page.encodedLength(value);
		final boolean bigString;
		final int lengthbigstring;
		// With a 4096-byte page, a value encoding to 2048 bytes stays inline and one of 2049 bytes
		// goes to a big string.
		if (lengthvalue > getPageSize() / 2) {
			bigString = true;
			lengthbigstring = 8;
		} else {
			bigString = false;
			lengthbigstring = Page.encodedLength(value);
		}
		int pos = valuePos;
		{
			// Content is the last field, so resizing here shifts no other field.
			final int len = lengthbigstring;
			if (len < oldlen) {
				shrinkObject(data, slot, pos, oldlen - len);
			} else if (len > oldlen) {
				if (enlarge(data, slot, pos, len - oldlen)) {
					int relative = pos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD,
								getClass().getName() + "(" + getPageid() + ", "
										+ getSlot() + ")");
					if (data[start] <= -127) { // object is forwarded
						long refps = data[start] == -128 ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1))
								: getForwardedOid();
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
		}
		// When old and new values are both big, len equals oldlen (8), so no resize happens. The
		// existing id stays in place while repackBigString replaces the string it names.
		if (bigString) {
			if (wasBigString != 0) {
				repackBigString(getSession(), getOwnerId(), wasBigString,
						value);
			} else {
				// The writable array is fetched again after packBigString, before the new id is
				// written at pos.
				long stringId = packBigString(getSession(), getOwnerId(), value);
				setBigStringId(slotpage.getDataReadWrite(), pos, stringId);
			}
		} else {
			if (wasBigString != 0) {
				// After the old big string is deleted, the writable array is fetched again before
				// the inline bytes overwrite the former id's position.
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			Page.writeString(data, pos, value);
		}
	}

	void setContent(String value) {
		checkWriteAuthority();
		setContentPrivate(value);
	}

	private void setContentUnprotected(String value) {
		setContentPrivate(value);
	}

	/**
	 * Finds the content field the same way getContentPrivate does and deletes the big string its
	 * id names, if there is one. Inline content needs no cleanup, and the record's bytes are left
	 * unchanged.
	 */
	@Override
	protected void deleteAnyBigStrings() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// field 7 : content
		int fieldPos = start;
		fieldPos += 2; // skip type and flipFlags
		fieldPos += packedLongLen(data, fieldPos); // skip parent
		if ((data[start + 1] & (1 << 3)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip next
		}
		if ((data[start + 1] & (1 << 2)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip prev
		}
		if ((data[start + 1] & (1 << 6)) == 0
				&& (data[start + 1] & (1 << 5)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip first
			// child
		}
		if ((data[start + 1] & (1 << 4)) == 0) {
			fieldPos += packedLongLen(data, fieldPos); // skip last
			// child
		}
		int stringstart = fieldPos;
		int stringlength = end - stringstart;
		assert (stringstart <= end);
		if (data[stringstart] == 0 && stringlength > 0) {
			assert (stringlength == 8) : stringlength;
			long stringId = getBigStringId(data, stringstart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		}
	}

	/**
	 * Returns a wrapper on the same page id and slot in another session. The page is flushed
	 * before the other session fetches it, and this method copies no record bytes.
	 */
	@Override
	public DomEntityReference cloneObjectTo(Session session) {
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new DomEntityReference(clonePage, getSlot());
	}

	/**
	 * Writes the type byte unchanged, then a flag byte with every reference marked absent, then
	 * the content: either the raw inline UTF-8 bytes or the big string's data. References are
	 * never written, so a deserialized node comes back with none. Example: stored flags 0xA3
	 * (read-only, low bits 3, first child follows) are written as 0xDF.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer,
			SerialFrame stack) throws IOException {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
					+ "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) { // object is forwarded
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1))
					: getForwardedOid();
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
		// field 0 : type, nodetype
		serializer.writeByte(data[pos]);
		pos++;

		// field 1 : flipFlags
		// set no nextSibling, prevSibling, firstChild and lastChild
		int flipflags = data[pos];
		flipflags |= (1 << 6); // set no first child
		flipflags &= ~(1 << 5); // clear first child follows flag
		flipflags |= (1 << 4); // set no last child
		flipflags |= (1 << 3); // set no next sibling
		flipflags |= (1 << 2); // set no prev sibling
		serializer.writeByte((byte) flipflags);
		pos++;
		// references are not serialized, skip them
		// Parent
		long d = unpackLong(data, pos);
		pos += packedLongLen(d);
		// nextSib
		if ((data[start + 1] & (1 << 3)) == 0) {
			d = unpackLong(data, pos);
			pos += packedLongLen(d);
		}
		// prevSib
		if ((data[start + 1] & (1 << 2)) == 0) {
			d = unpackLong(data, pos);
			pos += packedLongLen(d);
		}
		// firstChild
		if ((data[start + 1] & (1 << 6)) == 0 && (data[start + 1] & (1 << 5)) == 0) {
			d = unpackLong(data, pos);
			pos += packedLongLen(d);
		}
		// lastChild
		if ((data[start + 1] & (1 << 4)) == 0) {
			d = unpackLong(data, pos);
			pos += packedLongLen(d);
		}

		// Whatever remains up to end is the content span, tested with the same leading-0 rule as
		// getContentPrivate.
		int lengthContent = end - pos;
		assert (pos <= end);
		if (data[pos] == 0 && lengthContent > 0) {
			assert (lengthContent == 8) : lengthContent;
			long stringId = getBigStringId(data, pos);
			serializeBigString(serializer, getSession(), stringId);
		} else {
			serializer.writeUtf8Bytes(data, pos, lengthContent);
		}
		pos += lengthContent;
		serializePostProcess(serializer);
		return stack;
	}

	/**
	 * Reads the two header bytes and allocates a record sized for them plus one byte for the
	 * parent and one per reference the flags mark present. It copies the header in, binds this
	 * object to the new slot, and then stores the content through the unprotected setter, which
	 * grows the record by the content's size. For input written by serializeFields every reference
	 * flag is set, so the record starts at 3 bytes.
	 */
	@Override
	protected DeserializeStep deserializeFields(
			Deserializer deserializer, DeserializeStep stack)
			throws IOException {
		// field 0 : type, nodetype
		// field 1 : flipFlags
		byte[] flags = new byte[2];
		// Byte 0 is type and node type, and byte 1 is the flag byte whose bits decide which
		// reference bytes to reserve.
		for (int i = 0; i < flags.length; i++) {
			flags[i] = deserializer.readByte();
		}
		Session session = deserializer.getSession();
		int len = 0;
		len += 2;
		len += 1; // parent
		// Reference bytes are only reserved here, not written.
		if ((flags[1] & (1 << 3)) == 0) {
			len += 1; // nextsibling
		}
		if ((flags[1] & (1 << 2)) == 0) {
			len += 1; // prevsibling
		}
		if ((flags[1] & (1 << 6)) == 0 && (flags[1] & (1 << 5)) == 0) {
			len += 1; // first child
		}
		if ((flags[1] & (1 << 4)) == 0) {
			len += 1; // last child
		}
		// The new record is allocated with the page id of the object the deserializer is currently
		// filling.
		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps); // must be a write page
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < flags.length; i++) {
			data[start + i] = flags[i];
		}
		// This must come before setContentUnprotected, which locates the record through getPage
		// and getSlot.
		setPageAndSlot(page, slot);
		String content = deserializer.readString();
		// Skips the write-authority check. The allocation covered only the header and reference
		// bytes, so the content span starts empty, oldlen is 0, and the full stored length is
		// inserted.
		setContentUnprotected(content);
		deserializePostProcess(deserializer);
		return stack;
	}

	/**
	 * Collects the parent, siblings and children through the unprotected getters, so no
	 * read-authority check is made. Each one, possibly null, goes to addReference with the shared
	 * seen set and work collection, and then addNonXodObjectReferences is called with the same two
	 * collections.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		DomNode parent = getParentRefUnprotected();
		addReference(seen, objectsToProcess, parent);
		DomNode nextSibling = getNextSiblingRefUnprotected();
		addReference(seen, objectsToProcess, nextSibling);
		DomNode prevSibling = getPrevSiblingRefUnprotected();
		addReference(seen, objectsToProcess, prevSibling);
		DomNode firstChild = getFirstChildRefUnprotected();
		addReference(seen, objectsToProcess, firstChild);
		DomNode lastChild = getLastChildRefUnprotected();
		addReference(seen, objectsToProcess, lastChild);
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
