/*
 * Keeps a node with parent, next-sibling and previous-sibling links and a string content as one
 * variable-length record in a page slot, and reads and writes those fields directly in the page
 * bytes. Each accessor finds the slot's byte range, follows a forwarding header to the record's
 * current location when there is one, and then walks a one-byte header and the packed link offsets
 * to reach its field; the content fills the rest of the record. Header bits mark null or adjacent
 * links, so those offsets need no bytes. Setters shrink or enlarge the record when a field's
 * length changes, and resolve the record again when enlarging reports a move. Content longer than
 * half a page is stored out of line as a big string, and only its 8-byte id stays in the record.
 * The public accessors check read or write authority first, while the private Direct variants skip
 * that check.
 */
package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Header byte layout used throughout: bit 0 means the parent is the slot just before, bit 1 means
 * no previous sibling, bit 2 means the next sibling is the slot just after, bit 3 means no next
 * sibling, bit 4 is the read-only flag, and bits 5 to 7 hold Type & 7. After the header come the
 * parent offset unless bit 0 is set, then the next offset unless bit 2 or bit 3 is set, then the
 * previous offset unless bit 1 is set, and then the content up to the record end.
 */
abstract class AbstractDomNode2 extends DomCharacterData {

	AbstractDomNode2(Page p, int s) {
		super(p, s);
	}

	AbstractDomNode2(Page p, int s, VersionContext ver) {
		super(p, s, ver);
	}

	/**
	 * Wraps the record already at page p, slot s, without allocating anything.
	 */
	public static CommentNode newNode(Page p, int s) {
		return new CommentNode(p, s);
	}

	public static CommentNode newTypedNode(Page p, int s, int Type) {
		return new CommentNode(p, s);
	}

	/**
	 * With a version context, every node and document this one loads through its links gets the
	 * same context.
	 */
	public static CommentNode newVersionedNode(Page p, int s, VersionContext version) {
		return new CommentNode(p, s, version);
	}

	/**
	 * Allocates a fresh record, passing the owner's page id to allocateObject, and writes its
	 * header and content. Parent is left as a stored field, while next and previous start out
	 * null.
	 */
	public static CommentNode createContentNode(DomDocument owner, int Type, String Content) {
		Session session = owner.getSession();
		boolean bigContent = false;
		int lengthContent = com.minetra.kernel.Page.encodedLength(Content);
		// Content over half the page size goes out of line. For example, with a page size of 4096
		// the limit is 2048, so a string whose encoded length is 3000 reserves only the 8 bytes of
		// a big-string id.
		if (lengthContent > session.getPageSize() / 2) {
			bigContent = true;
			lengthContent = 8;
		}
		// The 2 extra bytes are the header at start and one byte at start + 1 for the parent
		// field, which is why the content is written at start + 2.
		int len = 2 + lengthContent;
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] bytes = page.getDataReadWrite();
		int offset = getOffset(bytes, slot);
		// The slot entry holds the record's start offset. The header byte is cleared before any
		// bits are ORed in, so no earlier bits survive.
		int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
		bytes[start] = 0;
		// Type takes the top three bits, 8 marks next as null and 2 marks previous as null, so no
		// sibling offsets are stored. Bit 0 stays clear, so the parent keeps a field at start + 1.
		// For example, Type 1 gives 0x20 | 8 | 2 = 0x2A.
		bytes[start] |= (Type & 7) << 5;
		bytes[start] |= 8;
		bytes[start] |= 2;
		if (bigContent) {
			long ownerId = owner.getPageid();
			// packBigString stores the text outside the record and returns its id. The array is
			// fetched from the page again afterwards, so the id lands in the array the page
			// returns after that call.
			long stringId = packBigString(session, ownerId, Content);
			bytes = page.getDataReadWrite();
			setBigStringId(bytes, start + 2, stringId);
		} else {
			com.minetra.kernel.Page.writeString(bytes, start + 2, Content);
		}
		// The node gets the owner's version context when the owner has one, so its later link
		// lookups load nodes with that context.
		if (owner.getVersionContext() != null) {
			return new CommentNode(page, slot, owner.getVersionContext());
		} else {
			return new CommentNode(page, slot);
		}
	}

	@Override
	DomDocument getStoredOwnerDocument() {
		// The owning document is taken from slot 0 of the owner's page, with this node's version
		// context when it has one.
		long id = getOwnerId();
		com.minetra.kernel.Page page = getSession().getPage(id);
		if (getVersionContext() != null) {
			return DomDocument.loadVersionedDocument(page, 0, getVersionContext());
		} else {
			return DomDocument.newDomDocument(page, 0);
		}
	}

	private static int zeroPrefixLength(byte[] bytes, int start) {
		return 0;
	}

	/**
	 * Always false, so every condition in this class that tests it depends on the header bits
	 * alone.
	 */
	private static boolean isNullHeader(byte[] bytes, int start) {
		return false;
	}

	/**
	 * Always false, so the blocks it guards in the setters never run.
	 */
	private boolean isIndirect() {
		return false;
	}

	// Header is always one byte
	private static int headerSize(byte[] bytes, int start) {
		return 1;
	}

	@Override
	public boolean getReadOnly() {
		// Answers from bit 16 of the header of the resolved record; nothing else is decoded.
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		// The slot entry gives the record's start and the two bytes just before it give its end.
		// An empty or inverted range means the slot holds no record, and it is reported as error
		// 104 with the class name, page id and slot.
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A header byte of -128 or -127 marks a forwarding stub. With -128, a packed relative
		// offset at start + 1 is added to this node's own page-and-slot; with -127,
		// getForwardedOid() supplies the target. Either way the target's page, slot, start and end
		// replace the local ones, and every later field access uses them.
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fieldStart = start;
		return (bytes[fieldStart] & 16) != 0;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		// Takes the read-write array because the header byte is changed in place. The record keeps
		// its length, so no resize is needed.
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if (isIndirect()) {
			slotpage = getPage();
			bytes = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}
			if (bytes[start] <= -127) {
				long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
				slotpage = getPageFromPS(refps);
				bytes = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
				offset = getOffset(bytes, slot);
				start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
				end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
		}
		int fieldStart = start;
		// Only bit 16 changes; the link and type bits in the same byte are kept.
		if (readOnly) {
			(bytes[fieldStart]) |= 16;
		} else {
			(bytes[fieldStart]) &= ~16;
		}
	}

	/**
	 * Checks for interruption, then decodes the parent link. If bit 0 is set the parent is the
	 * slot just before this one; otherwise the packed field right after the header holds a
	 * relative offset, and a raw 0 there means there is no parent.
	 */
	private DomNode readParentRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		long diff;
		// For example, a node at page-and-slot 1000 with bit 0 set gets diff -1 and loads its
		// parent from 999.
		if (isNullHeader(bytes, start) || (bytes[start] & 1) != 0) {
			diff = -1;
		} else {
			int fieldStart = start;
			fieldStart += headerSize(bytes, start);
			assert fieldStart < end;
			long raw = unpackLong(bytes, fieldStart);
			// A raw 0 is returned as null before getRelDiff would decode it, so 0 cannot name a
			// real parent.
			if (raw == 0) {
				return null;
			}
			diff = getRelDiff(raw);
		}
		// The target id is absolute: this node's page-and-slot plus the decoded difference, then
		// split into a page and a slot.
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// The related node gets this node's version context when it has one, and is a plain node
		// otherwise.
		if (getVersionContext() != null) {
			return DomNode.loadVersionedNode(idpage, idslot, getVersionContext());
		} else {
			return DomNode.newDomNode(idpage, idslot);
		}
	}

	@Override
	DomNode getParent() {
		// Authority is checked before any bytes are read; internal callers that must not be
		// blocked use getParentDirect instead.
		checkReadAuthority();
		return readParentRef();
	}

	/**
	 * Used by addAllReferences, which walks links without an authority check.
	 */
	private DomNode getParentDirect() {
		return readParentRef();
	}

	/**
	 * Rewrites the parent link. It switches between the adjacent form (bit 0) and a stored packed
	 * offset, and resizes the record when the packed length changes.
	 */
	private void setParentRef(DomNode value) {
		// setField: parent
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldOffset = 0;
		// If bit 0 is set there is no stored field yet: the bit is cleared and oldlen stays 0, so
		// the field will be inserted. Otherwise the existing field right after the header and its
		// packed length are noted so they can be overwritten.
		if (isNullHeader(bytes, start) || (bytes[start] & 1) != 0) {
			if (isIndirect()) {
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
			}
			bytes[start] &= ~1;
		} else {
			int fieldStart = start;
			fieldStart += headerSize(bytes, start);
			fieldOffset = fieldStart;
			assert fieldOffset < end;
			oldlen = packedLongLen(bytes, fieldOffset);
		}
		long d;
		// Unlike next and previous, a null parent has no flag bit; it is stored as a packed 0,
		// which readParentRef returns as null.
		if (value == null) {
			d = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			// A parent in the slot just before needs no bytes. Bit 0 is set and any old field is
			// cut out; for example, an old 3-byte field shrinks the record by 3.
			if (diff == -1) {
				int fieldStart = start;
				(bytes[fieldStart]) |= 1;
				if (oldlen != 0) {
					shrinkObject(bytes, slot, fieldOffset, oldlen);
				}
				return;
			}
			// getAbsDiff turns the signed difference into the stored form, and readParentRef turns
			// it back with getRelDiff.
			d = getAbsDiff(diff);
		}
		// fieldOffset is still 0 only when no field existed, so the insertion point is computed as
		// the byte right after the header.
		if (fieldOffset == 0) {
			int fieldStart = start;
			fieldStart += headerSize(bytes, start);
			fieldOffset = fieldStart;
		}
		// The record is resized by the change in packed length before writing. For example, oldlen
		// 1 and len 3 enlarge the record by 2 at fieldOffset, while oldlen 3 and len 1 shrink it
		// by 2; equal lengths overwrite in place.
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(bytes, slot, fieldOffset, oldlen - len);
		} else if (len > oldlen) {
			// When enlarge returns true, the record is resolved again through its slot and any
			// forwarding. fieldOffset is then rebuilt from its distance to the old start, so
			// packLong writes into the current record and not the old position.
			if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
				int relative = fieldOffset - start;
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
				fieldOffset = start + relative;
			}
		}
		packLong(bytes, fieldOffset, d);
	}

	@Override
	void setParent(DomNode value) {
		// The write-authority check comes before any page byte is touched.
		checkWriteAuthority();
		setParentRef(value);
	}

	private void setParentDirect(DomNode value) {
		setParentRef(value);
	}

	/**
	 * Bit 3 means there is no next sibling and bit 2 means it is the slot just after. Only when
	 * both are clear is a packed offset read, and it sits after the parent field when that field
	 * is stored.
	 */
	private DomNode readNextRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		long diff;
		if (isNullHeader(bytes, start) || (bytes[start] & 8) != 0) {
			return null;
		}
		if (isNullHeader(bytes, start) || (bytes[start] & 4) != 0) {
			// For example, a node at page-and-slot 1000 with bit 2 set has its next sibling at
			// 1001.
			diff = (1);
		} else {
			int fieldStart = start;
			fieldStart += headerSize(bytes, start);
			// The parent field is skipped only when it is stored, that is, when bit 0 is clear.
			if (!(isNullHeader(bytes, start) || (bytes[start] & 1) != 0)) {
				fieldStart += packedLongLen(bytes, fieldStart);
			}
			assert fieldStart < end;
			long raw = unpackLong(bytes, fieldStart);
			diff = getRelDiff(raw);
		}
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		if (getVersionContext() != null) {
			return DomNode.loadVersionedNode(idpage, idslot, getVersionContext());
		} else {
			return DomNode.newDomNode(idpage, idslot);
		}
	}

	@Override
	DomNode getStoredNextSibling() {
		checkReadAuthority();
		return readNextRef();
	}

	private DomNode getNextSiblingDirect() {
		return readNextRef();
	}

	/**
	 * Rewrites the next link in one of three forms: null (bit 3), adjacent (bit 2), or a stored
	 * packed offset after the parent field.
	 */
	private void setNextRef(DomNode value) {
		// setField: next
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldOffset = 0;
		// Clearing whichever flag is set treats the link as a field of length 0 that may be
		// inserted. If neither flag is set, the current field's offset and length are noted. Each
		// path below then sets exactly one form.
		if (isNullHeader(bytes, start) || (bytes[start] & 8) != 0) {
			if (isIndirect()) {
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
			}
			bytes[start] &= ~8;
		} else {
			{
				if (isNullHeader(bytes, start) || (bytes[start] & 4) != 0) {
					if (isIndirect()) {
						slotpage = getPage();
						bytes = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(bytes, slot);
						start = Page.readUnsignedShort(bytes, offset);
						end = Page.readUnsignedShort(bytes, offset - 2);
						if (end <= start) {
							throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
						}
						if (bytes[start] <= -127) {
							long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
							slotpage = getPageFromPS(refps);
							bytes = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refps);
							assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
							offset = getOffset(bytes, slot);
							start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
							end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
							assert end > start;
						}
					}
					bytes[start] &= ~4;
				} else {
					int fieldStart = start;
					fieldStart += headerSize(bytes, start);
					if (!(isNullHeader(bytes, start) || (bytes[start] & 1) != 0)) {
						fieldStart += packedLongLen(bytes, fieldStart);
					}
					fieldOffset = fieldStart;
					assert fieldOffset < end;
					oldlen = packedLongLen(bytes, fieldOffset);
				}
			}
		}
		// A null next needs only bit 3; the bytes of any stored offset are cut out of the record.
		if (value == null) {
			int fieldStart = start;
			(bytes[fieldStart]) |= 8;
			if (oldlen != 0) {
				shrinkObject(bytes, slot, fieldOffset, oldlen);
			}
			return;
		}
		long d;
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		// A next sibling in the slot just after needs only bit 2. For example, this node at 1000
		// and the value at 1001 give diff 1, and no bytes are stored.
		if (diff == 1) {
			int fieldStart = start;
			(bytes[fieldStart]) |= 4;
			if (oldlen != 0) {
				shrinkObject(bytes, slot, fieldOffset, oldlen);
			}
			return;
		} else {
			d = getAbsDiff(diff);
		}
		// The insertion point skips the parent field only when that field is stored.
		if (fieldOffset == 0) {
			int fieldStart = start;
			fieldStart += headerSize(bytes, start);
			if (!(isNullHeader(bytes, start) || (bytes[start] & 1) != 0)) {
				fieldStart += packedLongLen(bytes, fieldStart);
			}
			fieldOffset = fieldStart;
		}
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(bytes, slot, fieldOffset, oldlen - len);
		} else if (len > oldlen) {
			// Same relocation handling as in setParentRef: the record is resolved again, and
			// fieldOffset is rebuilt from its distance to start.
			if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
				int relative = fieldOffset - start;
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
				fieldOffset = start + relative;
			}
		}
		// At this point fieldOffset has exactly len bytes for the packed value.
		packLong(bytes, fieldOffset, d);
	}

	@Override
	void setNextSibling(DomNode value) {
		checkWriteAuthority();
		setNextRef(value);
	}

	private void setNextSiblingDirect(DomNode value) {
		setNextRef(value);
	}

	/**
	 * Bit 1 means there is no previous sibling. Otherwise the packed offset follows the parent
	 * field and the next field, each skipped only when stored. Previous has no adjacent shortcut,
	 * so even a node one slot away uses a stored offset.
	 */
	private DomNode readPreviousRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if (isNullHeader(bytes, start) || (bytes[start] & 2) != 0) {
			return null;
		}
		int fieldStart = start;
		fieldStart += headerSize(bytes, start);
		if (!(isNullHeader(bytes, start) || (bytes[start] & 1) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		// The next field is stored only when bit 3 and bit 2 are both clear, so both are tested
		// before its length is skipped.
		if (!(isNullHeader(bytes, start) || (bytes[start] & 8) != 0)) {
			if (!(isNullHeader(bytes, start) || (bytes[start] & 4) != 0)) {
				fieldStart += packedLongLen(bytes, fieldStart);
			}
		}
		assert fieldStart < end;
		long raw = unpackLong(bytes, fieldStart);
		long diff = getRelDiff(raw);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		if (getVersionContext() != null) {
			return DomNode.loadVersionedNode(idpage, idslot, getVersionContext());
		} else {
			return DomNode.newDomNode(idpage, idslot);
		}
	}

	@Override
	DomNode getStoredPreviousSibling() {
		checkReadAuthority();
		return readPreviousRef();
	}

	private DomNode getPreviousSiblingDirect() {
		return readPreviousRef();
	}

	/**
	 * Works like setNextRef with only two forms, null via bit 1 or a stored offset, because
	 * previous has no adjacent flag.
	 */
	private void setPreviousRef(DomNode value) {
		// setField: previous
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldOffset = 0;
		if (isNullHeader(bytes, start) || (bytes[start] & 2) != 0) {
			if (isIndirect()) {
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
			}
			bytes[start] &= ~2;
		} else {
			int fieldStart = start;
			fieldStart += headerSize(bytes, start);
			if (!(isNullHeader(bytes, start) || (bytes[start] & 1) != 0)) {
				fieldStart += packedLongLen(bytes, fieldStart);
			}
			// Same test as the nested one in readPreviousRef: the next field is skipped unless bit
			// 3 or bit 2 is set.
			if (!(isNullHeader(bytes, start) || (bytes[start] & 8) != 0 || isNullHeader(bytes, start) || (bytes[start] & 4) != 0)) {
				fieldStart += packedLongLen(bytes, fieldStart);
			}
			fieldOffset = fieldStart;
			assert fieldOffset < end;
			oldlen = packedLongLen(bytes, fieldOffset);
		}
		// A null previous sets bit 1 and cuts out any old field bytes.
		if (value == null) {
			int fieldStart = start;
			(bytes[fieldStart]) |= 2;
			if (oldlen != 0) {
				shrinkObject(bytes, slot, fieldOffset, oldlen);
			}
			return;
		}
		long d;
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert diff != 0 : diff;
		d = getAbsDiff(diff);
		if (fieldOffset == 0) {
			int fieldStart = start;
			fieldStart += headerSize(bytes, start);
			if (!(isNullHeader(bytes, start) || (bytes[start] & 1) != 0)) {
				fieldStart += packedLongLen(bytes, fieldStart);
			}
			if (!(isNullHeader(bytes, start) || (bytes[start] & 8) != 0 || isNullHeader(bytes, start) || (bytes[start] & 4) != 0)) {
				fieldStart += packedLongLen(bytes, fieldStart);
			}
			fieldOffset = fieldStart;
		}
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(bytes, slot, fieldOffset, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
				int relative = fieldOffset - start;
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
				fieldOffset = start + relative;
			}
		}
		packLong(bytes, fieldOffset, d);
	}

	@Override
	void setPreviousSibling(DomNode value) {
		checkWriteAuthority();
		setPreviousRef(value);
	}

	private void setPreviousSiblingDirect(DomNode value) {
		setPreviousRef(value);
	}

	/**
	 * The content runs from the end of the last stored link field to the record end, so its length
	 * is never stored separately.
	 */
	private String readContentString() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fieldStart = start;
		fieldStart += headerSize(bytes, start);
		if (!(isNullHeader(bytes, start) || (bytes[start] & 1) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		if (!(isNullHeader(bytes, start) || (bytes[start] & 8) != 0 || isNullHeader(bytes, start) || (bytes[start] & 4) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		if (!(isNullHeader(bytes, start) || (bytes[start] & 2) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		int stringend = end;
		assert fieldStart <= end;
		assert stringend <= end;
		// A leading 0 byte in a non-empty field marks an 8-byte big-string id; any other field is
		// the encoded text itself. An empty field decodes the empty range from fieldStart to end.
		if (bytes[fieldStart] == 0 && stringend > fieldStart) {
			assert stringend - fieldStart == 8;
			long stringId = getBigStringId(bytes, fieldStart);
			return unpackBigString(getSession(), stringId);
		}
		return Page.decodeString(bytes, fieldStart, stringend);
	}

	@Override
	String getContent() {
		checkReadAuthority();
		return readContentString();
	}

	private String readContentDirect() {
		return readContentString();
	}

	@Override
	String getContentRange(int resultOffset, int resultLength) {
		checkReadAuthority();
		checkInterrupt();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fieldStart = start;
		fieldStart += headerSize(bytes, start);
		if (!(isNullHeader(bytes, start) || (bytes[start] & 1) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		if (!(isNullHeader(bytes, start) || (bytes[start] & 8) != 0 || isNullHeader(bytes, start) || (bytes[start] & 4) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		if (!(isNullHeader(bytes, start) || (bytes[start] & 2) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		assert fieldStart <= end;
		if (bytes[fieldStart] == 0 && end > fieldStart) {
			assert end - fieldStart == 8;
			long stringId = getBigStringId(bytes, fieldStart);
			return unpackBigString(getSession(), stringId, resultOffset, resultLength);
		}
		return Page.decodeSubstring(bytes, fieldStart, end, resultOffset, resultLength);
	}

	/**
	 * Replaces the content. It resizes the tail of the record and moves between inline text and a
	 * big string as the new length requires.
	 */
	private void writeContentString(String value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		long wasBigString = 0;
		int fieldStart = start;
		fieldStart += headerSize(bytes, start);
		if (!(isNullHeader(bytes, start) || (bytes[start] & 1) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		if (!(isNullHeader(bytes, start) || (bytes[start] & 8) != 0 || isNullHeader(bytes, start) || (bytes[start] & 4) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		if (!(isNullHeader(bytes, start) || (bytes[start] & 2) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		int fieldOffset = fieldStart;
		// oldlen is the whole tail, because the content always ends at the record end.
		int stringlength = end - fieldOffset;
		int stringstart = fieldOffset;
		int oldlen = stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		// The id of an old big string is kept so it can be reused or deleted below.
		if (bytes[stringstart] == 0 && stringlength > 0) {
			assert stringlength == 8 : stringlength;
			wasBigString = getBigStringId(bytes, stringstart);
		}
		int len = com.minetra.kernel.Page.encodedLength(value);
		boolean bigString = false;
		// Same threshold as createContentNode. For example, with a page size of 4096, replacing
		// 100 inline bytes with text that encodes to 3000 bytes makes len 8, so the record shrinks
		// by 92.
		if (len > getPageSize() / 2) {
			bigString = true;
			len = 8;
		}
		if (len < oldlen) {
			shrinkObject(bytes, slot, fieldOffset, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(bytes, slot, fieldOffset, len - oldlen)) {
				int relative = fieldOffset - start;
				slotpage = getPage();
				bytes = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
					slotpage = getPageFromPS(refps);
					bytes = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
					end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
				fieldOffset = start + relative;
			}
		}
		// There are four cases. Big to big repacks under the old id. Inline to big packs a new
		// string and writes its id. Big to inline deletes the old string before writing the text.
		// Inline to inline just writes the text.
		if (bigString) {
			if (wasBigString != 0) {
				// repackBigString keeps the existing id, and both sizes are 8, so the record bytes
				// stay as they are.
				repackBigString(getSession(), getOwnerId(), wasBigString, value);
			} else {
				long stringId = packBigString(getSession(), getOwnerId(), value);
				bytes = slotpage.getDataReadWrite();
				setBigStringId(bytes, fieldOffset, stringId);
			}
		} else {
			if (wasBigString != 0) {
				// The old big string is deleted before the inline text overwrites its id, because
				// once overwritten the id can no longer be found.
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				bytes = slotpage.getDataReadWrite();
			}
			Page.writeString(bytes, fieldOffset, value);
		}
	}

	@Override
	void setContent(String value) {
		checkWriteAuthority();
		writeContentString(value);
	}

	private void writeContentDirect(String value) {
		writeContentString(value);
	}

	@Override
	protected void deleteAnyBigStrings() {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// get start of content field
		int fieldStart = start + headerSize(bytes, start);
		if (!(isNullHeader(bytes, start) || (bytes[start] & 1) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		if (!(isNullHeader(bytes, start) || (bytes[start] & 8) != 0 || isNullHeader(bytes, start) || (bytes[start] & 4) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		if (!(isNullHeader(bytes, start) || (bytes[start] & 2) != 0)) {
			fieldStart += packedLongLen(bytes, fieldStart);
		}
		// analyze content field
		int stringstart = fieldStart;
		int stringlength = end - stringstart;
		assert stringstart <= end;
		if (bytes[stringstart] == 0 && stringlength > 0) {
			assert stringlength == 8 : stringlength;
			long stringId = getBigStringId(bytes, stringstart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		}
	}

	/**
	 * Returns a node for the same page id and slot in another session, with the same version
	 * context. This method copies no bytes.
	 */
	public CommentNode cloneTo(Session session) {
		Page origPage = getPage();
		// The page is flushed before the other session loads the same page id.
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		if (getVersionContext() != null) {
			return newVersionedNode(clonePage, getSlot(), getVersionContext());
		} else {
			return newNode(clonePage, getSlot());
		}
	}

	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid());
			slotpage = getPageFromPS(refps);
			bytes = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < com.minetra.kernel.Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
			end = com.minetra.kernel.Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fieldStart = start;
		if (!isNullHeader(bytes, start)) {
			// The written header marks next and previous as null (bits 3 and 1 set, bit 2 clear)
			// and clears bit 0, so parent counts as a stored field; the type and read-only bits
			// pass through. For example, a stored 0x31 (type 1, read-only, adjacent parent) is
			// written as 0x3A.
			int value = bytes[fieldStart];
			value |= (1 << 3);
			value &= ~(1 << 2);
			value |= (1 << 1);
			value &= ~(1 << 0);
			serializer.writeByte((byte) value);
			fieldStart++;
		}
		// Each stored link field is skipped by testing the original header byte, not the rewritten
		// value.
		if (!isNullHeader(bytes, start) && (bytes[start] & 1) == 0) {
			long d = unpackLong(bytes, fieldStart);
			fieldStart += packedLongLen(d);
		}
		if (!(isNullHeader(bytes, start) || (bytes[start] & 8) != 0 || isNullHeader(bytes, start) || (bytes[start] & 4) != 0)) {
			long d = unpackLong(bytes, fieldStart);
			fieldStart += packedLongLen(d);
		}
		if (!isNullHeader(bytes, start) && (bytes[start] & 2) == 0) {
			long d = unpackLong(bytes, fieldStart);
			fieldStart += packedLongLen(d);
		}
		int len = end - fieldStart;
		int stringstart = fieldStart;
		int stringlength = len;
		assert fieldStart <= end;
		// Inline content is copied as its raw bytes. For a big string, the text is looked up by
		// its id and serialized in place of the id.
		if (bytes[fieldStart] != 0 || stringlength <= 0) {
			serializer.writeUtf8Bytes(bytes, fieldStart, len);
		} else {
			assert stringlength == 8;
			long stringId = getBigStringId(bytes, stringstart);
			serializeBigString(serializer, getSession(), stringId);
		}
		serializePostProcess(serializer);
		return stack;
	}

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		byte[] flags = new byte[1];
		int[] bytepos = new int[1];
		byte flagByte = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = flagByte;
		Session session = deserializer.getSession();
		// len is the header plus one byte for each link field the header marks as stored. For the
		// 0x3A example, only bit 0 is clear among the link flags, so len is 2.
		int len = 1;
		if ((flags[bytepos[0]] & 1) == 0) {
			len++;
		}
		if ((flags[bytepos[0]] & 8) == 0 && (flags[bytepos[0]] & 4) == 0) {
			len++;
		}
		if ((flags[bytepos[0]] & 2) == 0) {
			len++;
		}
		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] bytes = page.getDataReadWrite();
		int offset = getOffset(bytes, slot);
		int start = com.minetra.kernel.Page.readUnsignedShort(bytes, offset);
		// Only the header byte is copied into the record; the link field bytes are left as
		// allocated.
		for (int i = 0; i < 1; i++) {
			bytes[start + i] = flags[i];
		}
		// The node is bound to the new slot before the content is written, because
		// writeContentDirect finds the record through getPage and getSlot.
		setPageAndSlot(page, slot);
		String value = deserializer.readString();
		// writeContentDirect skips the write-authority check and grows the record to hold the
		// content, inline or as a big-string id, using the same threshold as setContent.
		writeContentDirect(value);
		deserializePostProcess(deserializer);
		return stack;
	}

	/**
	 * Adds all record references contained in this StoredObject.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		// The Direct getters skip authority checks. Each link, null or not, is passed to
		// addReference.
		DomNode parent = getParentDirect();
		addReference(seen, objectsToProcess, parent);
		DomNode nextSibling = getNextSiblingDirect();
		addReference(seen, objectsToProcess, nextSibling);
		DomNode previousSibling = getPreviousSiblingDirect();
		addReference(seen, objectsToProcess, previousSibling);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	/**
	 * Creates a copy of this object in the specified session.
	 */
	@Override
	public StoredObject cloneObjectTo(Session session) {
		// Delegates to cloneTo, which wraps the same page id and slot in the given session.
		return cloneTo(session);
	}
}
