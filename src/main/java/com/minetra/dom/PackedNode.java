/*
 * Reads and writes a DOM node kept as a variable-length record in a page slot: two flag bytes,
 * then packed references and codes whose presence the flags decide, except the parent reference
 * and postfix code, which are always there. Each field accessor resolves the slot bounds, follows
 * a forwarding record when the first byte is -128 or -127, then walks the present fields to reach
 * its own. Writers also flip the missing flag and resize the record through enlarge and
 * shrinkObject. Get and set check authority; peek and assign skip it. serializeFields and
 * deserializeFields stream the record without sibling or child references, leaving the value node
 * and trailing codes to stacked steps.
 */
package com.minetra.dom;

import com.minetra.error.MinetraException;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeObjectStep;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.SerializeObjectStep;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.SlotPageStep;
import com.minetra.core.WriteTask;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract class for nodes that have packed data structure.
 *
 * Object Data Layout: Bit Flags
 *
 * Byte 0:
 *  bits 7-6 - node type
 *  bit 5    - read-only flag
 *  bit 4    - Namespaces node
 *  bit 3    - FirstChild is missing
 *  bit 2    - FirstChild is stored in the following slot
 *  bit 1    - LastChild is missing
 *  bit 0    - ValueNode is missing
 *
 * Byte 1:
 *  bit 7    - NextSibling is missing
 *  bit 6    - PrevSibling is missing
 *  bit 5    - Namespace URI code is missing
 *  bit 4    - Prefix code is missing
 *  bit 3    - PrimitiveTypeNameCode is missing
 *  bit 2    - TypeNameCode is missing
 *  bit 1    - PSVIPropertiesCode is missing
 *
 * Variable Fields, in this order, each present unless its flag says missing:
 *  @Parent
 *  @NextSibling
 *  @PrevSibling
 *  @FirstChild
 *  @LastChild
 *   Postfix code
 *   Namespace URI code
 *   Namespace Prefix code
 *  @ValueNode
 *   PrimitiveTypeNameCode
 *   TypeNameCode
 *   PSVIPropertiesCode
 *
 * @see DomNode
 * @see DomNameBaseUserNode
 */
abstract class PackedNode extends DomNameBaseUserNode {
	
	/** Package-protected constructor for subclasses. */
	PackedNode(Page p, int s) {
		super(p, s);
	}
	
	/**
	 * Wrap existing PackedNode at page p, slot s.
	 */
	public static DomElement wrap(Page p, int s) {
		// Always hands back a DomElement for the slot, whatever node type byte 0 records; no field
		// of the record is read here.
		return new DomElement(p, s);
	}
	
	/**
	 * Create new XML PackedNode with node type Type in the document of owner.
	 *
	 * Sets up basics (length, header flags, name and type codes).
	 *
	 * @param owner Containing document node
	 */
	public static DomElement create(DomDocument owner,
											int Type,
											boolean NamespacesNode,
											int NameBasePostfixCode,
											int NameBaseNamespaceURICode,
											int NameBasePrefixCode,
											int PrimitiveTypeNameCode,
											int TypeNameCode) {
		// Builds the record in one pass. First the total length and each field's offset are summed
		// in layout order. Then a slot of that size is allocated and the flags and present codes
		// are written at start plus each offset. A code of -1 means absent: it takes no bytes and
		// sets its missing flag instead.
		Session session = owner.getSession();
		int offsetParentRef;
		int offsetNextSiblingRef;
		int offsetPrevSiblingRef;
		int offsetFirstChildRef;
		int offsetLastChildRef;
		int offsetNameBasePostfixCode;
		int offsetNameBaseNamespaceURICode;
		int offsetNameBasePrefixCode;
		int offsetFirstAttr;
		int offsetPrimitiveTypeNameCode;
		int offsetTypeNameCode;
		int offsetPSVIProperties;
		int len = 0;
		// Two flag bytes come first, then one byte is reserved for the parent reference, which has
		// no missing flag. Sibling and child references are all absent in a new node, so their
		// offsets stay equal at 3.
		len += 2;
		offsetParentRef = len;
		len++;
		offsetNextSiblingRef = len;
		offsetPrevSiblingRef = len;
		offsetFirstChildRef = len;
		offsetLastChildRef = len;
		// Example: with both namespace codes and both type codes -1, the record is 3 +
		// packedIntLen(NameBasePostfixCode) bytes, and every later offset equals the end of the
		// postfix code.
		offsetNameBasePostfixCode = len; len += packedIntLen(NameBasePostfixCode);
		offsetNameBaseNamespaceURICode = len; if (NameBaseNamespaceURICode != -1) len += packedIntLen(NameBaseNamespaceURICode);
		offsetNameBasePrefixCode = len; if (NameBasePrefixCode != -1) len += packedIntLen(NameBasePrefixCode);
		offsetFirstAttr = len;
		offsetPrimitiveTypeNameCode = len; if (PrimitiveTypeNameCode != -1) len += packedIntLen(PrimitiveTypeNameCode);
		offsetTypeNameCode = len; if (TypeNameCode != -1) len += packedIntLen(TypeNameCode);
		offsetPSVIProperties = len;
		// allocateObject returns one combined page-and-slot value, which is split into the page
		// and slot below. The owner document's page id is passed along with the length.
		long pageSlot = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, pageSlot);
		int slot = getSlotFromPS(pageSlot);
		
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		
		// The slot directory entry at offset holds the record's start position, and every flag and
		// field write below is relative to it.
		int start = Page.readUnsignedShort(data, offset);
		
		// Byte 0 is cleared first so that only the bits set below remain. Type keeps only its low
		// two bits, so Type 1 gives 0x40 and Type 5 also gives 0x40.
		data[start] = 0;
		data[start] |= ((Type & 0x3) << 6);
		data[start] |= ((NamespacesNode ? 1 : 0) << 4);
		
		// Byte 1 is reset here. Both sibling bits in byte 1 and the first-child and last-child
		// bits in byte 0 are then set, so a new node reports no siblings and no children until the
		// setters fill them in.
		data[start + 1] = 1;
		data[start + 1] |= (1 << 7);
		data[start + 1] |= (1 << 6);
		data[start] |= (1 << 3);
		data[start] |= (1 << 1);
		
		packInt(data, start + offsetNameBasePostfixCode, NameBasePostfixCode);
		// Each optional code either writes its packed value at the offset computed earlier or sets
		// its missing bit. The branch taken must match the length summed above, or later fields
		// would be read from the wrong position.
		if (NameBaseNamespaceURICode == -1) {
			data[start + 1] |= (1 << 5);
		} else {
			packInt(data, start + offsetNameBaseNamespaceURICode, NameBaseNamespaceURICode);
		}
		if (NameBasePrefixCode == -1) {
			data[start + 1] |= (1 << 4);
		} else {
			packInt(data, start + offsetNameBasePrefixCode, NameBasePrefixCode);
		}
		
		// A new node has no value node, and the PSVI code is flagged missing below, so neither
		// took space in len.
		data[start] |= 1;
		if (PrimitiveTypeNameCode == -1) {
			data[start + 1] |= (1 << 3);
		} else {
			packInt(data, start + offsetPrimitiveTypeNameCode, PrimitiveTypeNameCode);
		}
		if (TypeNameCode == -1) {
			data[start + 1] |= (1 << 2);
		} else {
			packInt(data, start + offsetTypeNameCode, TypeNameCode);
		}
		data[start + 1] |= (1 << 1);
		
		return new DomElement(page, slot);
	}
	
	@Override
	DomDocument getOwnerDocument() {
		// The owner id names a page, and the document object is taken from slot 0 of that page.
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomDocument.newDomDocument(page, 0);
	}

	/***
	 * Read node readonly flag, defined by bit 5 in flags in byte 0.
	 *
	 * @return boolean PackedNode readonly flag
	 */
	@Override
	public boolean getReadOnly() {
		// Resolves the record as every field accessor here does. It reads start and end from the
		// slot directory, fails with error 104 when end is not past start, and when the first byte
		// is -128 or -127 moves to the page and slot the forwarding record names before reading
		// the flag.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		// A record whose end is not past its start holds no node data, so there is no flag byte to
		// read.
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int pos = start;
		// Bit 5 of byte 0 is the read-only flag, and the result depends on no other field.
		return (data[pos] & (1 << 5)) != 0;
	}
	
	/***
	 * Write node readonly flag, defined by bit 5 in flags in byte 0.
	 *
	 * @param v PackedNode readonly flag
	 */
	@Override
	public void setReadOnly(boolean v) {
		// Uses the same forwarding walk as getReadOnly but with writable page data. On a forwarded
		// node the flag therefore changes in the target record, not in the forwarding record.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int pos = start;
		// Only bit 5 changes. The other flags and the record length stay as they are, so no resize
		// is needed.
		if (v) {
			data[pos] |= (1 << 5);
		} else {
			data[pos] &= ~(1 << 5);
		}
	}

	/**
	 * Read Namespaces node flag, defined by bit 4 in flags in byte 0.
	 *
	 * @return boolean Namespaces node flag
	 */
	@Override
	boolean isNamespacesNode() {
		// Resolves the record the same way as getReadOnly. Bit 4 of byte 0 holds the value create
		// stored from its NamespacesNode argument.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int pos = start;
		return (data[pos] & (1 << 4)) != 0;
	}

	/**
	 * Shared by getParent and peekParent. checkInterrupt runs first, and no authority check is
	 * made here.
	 */
	private DomNode readParent() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		// The parent reference has no missing flag and always sits right after the two flag bytes,
		// so no other field has to be skipped to reach it.
		int pos = start;
		pos += 2;
		assert pos < end;
		long d = unpackLong(data, pos);
		// A stored value of 0 means no parent. Otherwise the decoded difference is added to this
		// node's own page-and-slot id: a parent at 990 seen from a node at 1000 is written from
		// the difference -10 and found again as 1000 + (-10).
		if (d == 0) {
			return null;
		} else {
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			return DomNode.newDomNode(idpage, idslot);
		}
	}

	/**
	 * Read parent node.
	 *
	 * @return DomNode	 The parent node or <code>null</code> if there is none.
	 */
	DomNode getParent() {
		// The authority check runs before the read, so a caller without read authority gets no
		// parent at all.
		checkReadAuthority();
		return readParent();
	}
	
	/**
	 * Skips checkReadAuthority; addAllReferences uses it while collecting references.
	 */
	private DomNode peekParent() {
		return readParent();
	}

	/**
	 * Rewrites the parent reference in place and grows or shrinks the record when the new value
	 * packs to a different length. The field is always present, so unlike the sibling and child
	 * writers no flag changes here.
	 */
	private void writeParent(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		int pos = start;
		pos += 2;
		fieldOffset = pos;
		assert fieldOffset < end;
		oldLen = packedLongLen(data, fieldOffset);
		long d;
		// A null parent is stored as 0, the value readParent treats as no parent. The assertion
		// rules out a node naming itself as its parent.
		if (value == null) {
			d = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			d = getAbsDiff(diff);
		}
		// Resizes only by the difference. A value that packs into 1 byte where 3 were stored
		// removes 2 bytes at the field; one that needs 3 where 1 was inserts 2. Equal lengths are
		// overwritten in place.
		int len = packedLongLen(d);
		if (len < oldLen) {
			shrinkObject(data, slot, fieldOffset, oldLen - len);
		} else if (len > oldLen) {
			// When enlarge returns true, the earlier data array, slot and start are treated as
			// stale. The record is resolved again, forwarding included, and the field is placed at
			// the same distance from the new start: a field 2 bytes past the old start is written
			// 2 bytes past the new one.
			if (enlarge(data, slot, fieldOffset, len - oldLen)) {
				int relative = fieldOffset - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				} else if (data[start] <= -127) {
					long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
					slotpage = getPageFromPS(refPageSlot);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refPageSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fieldOffset = start + relative;
			}
		}
		// Writes last, after any resize, so the packed value lands in space of exactly its own
		// length.
		packLong(data, fieldOffset, d);
	}

	/**
	 * Write parent node.
	 *
	 * @param value Parent node or <code>null</code> for none.
	 */
	void setParent(DomNode value) {
		// Checks write authority first, because writeParent itself makes no check.
		checkWriteAuthority();
		writeParent(value);
	}
	
	/**
	 * Next sibling is the first optional reference. When bit 7 of byte 1 is set it is missing, and
	 * null is returned without reading any bytes.
	 */
	private DomNode readNextSibling() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		if ((data[start + 1] & (1 << 7)) != 0) {
			return null;
		} else {
			int pos = start;
			pos += 2;
			// Skips the parent reference by its packed length to land on the next-sibling
			// reference.
			pos += packedLongLen(data, pos);
			assert pos < end;
			long d = unpackLong(data, pos);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			return DomNode.newDomNode(idpage, idslot);
		}
	}

	/**
	 * Read next sibling node.
	 *
	 * @return Next sibling node or <code>null</code> for the last child.
	 */
	DomNode getNextSibling() {
		checkReadAuthority();
		return readNextSibling();
	}
	
	private DomNode peekNextSibling() {
		return readNextSibling();
	}

	/**
	 * Handles three cases: the reference was missing and is being added, it was present and is
	 * replaced, or it is being removed. oldLen and fieldOffset record whether it was present, and
	 * both stay 0 when the flag said missing.
	 */
	private void writeNextSibling(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		// Clearing the missing bit first does no harm when value is null, because that branch sets
		// it again. fieldOffset stays 0 here to mark that the position has not been found yet.
		if ((data[start + 1] & (1 << 7)) != 0) {
			data[start + 1] &= ~(1 << 7);
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			fieldOffset = pos;
			assert fieldOffset < end;
			oldLen = packedLongLen(data, fieldOffset);
		}
		
		// Removal sets bit 7 of byte 1 and cuts the old bytes out. When the reference was already
		// missing, oldLen is 0 and nothing is cut.
		if (value == null) {
			int pos = start;
			pos++;
			data[pos] |= (1 << 7);
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			long d = getAbsDiff(diff);
			// When the reference was missing, its position is computed now, right after the parent
			// reference. enlarge then inserts the full packed length because oldLen is 0.
			if (fieldOffset == 0) {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				fieldOffset = pos;
			}
			int len = packedLongLen(d);
			if (len < oldLen) {
				shrinkObject(data, slot, fieldOffset, oldLen - len);
			} else if (len > oldLen) {
				if (enlarge(data, slot, fieldOffset, len - oldLen)) {
					int relative = fieldOffset - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					} else if (data[start] <= -127) {
						long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
						slotpage = getPageFromPS(refPageSlot);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refPageSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			packLong(data, fieldOffset, d);
		}
	}

	/**
	 * Write next sibling node.
	 *
	 * @param value Next sibling node or <code>null</code> for the last child.
	 */
	void setNextSibling(DomNode value) {
		checkWriteAuthority();
		writeNextSibling(value);
	}

	/**
	 * The previous sibling follows the next sibling, so the walk skips the parent and, only when
	 * bit 7 of byte 1 is clear, the next-sibling bytes. Example: with the next sibling missing,
	 * the field starts at start + 2 + packedLongLen of the parent.
	 */
	private DomNode readPrevSibling() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		if ((data[start + 1] & (1 << 6)) != 0) {
			return null;
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			assert pos < end;
			long d = unpackLong(data, pos);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			return DomNode.newDomNode(idpage, idslot);
		}
	}

	/**
	 * Read previous sibling node.
	 *
	 * @return Previous sibling node or <code>null</code> for the first child.
	 */
	DomNode getPrevSibling() {
		checkReadAuthority();
		return readPrevSibling();
	}
	
	private DomNode peekPrevSibling() {
		return readPrevSibling();
	}

	/**
	 * Uses the same add, replace and remove logic as writeNextSibling, keyed on bit 6 of byte 1.
	 * The field's position depends on whether a next sibling is stored.
	 */
	private void writePrevSibling(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		if ((data[start + 1] & (1 << 6)) != 0) {
			data[start + 1] &= ~(1 << 6);
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			fieldOffset = pos;
			assert fieldOffset < end;
			oldLen = packedLongLen(data, fieldOffset);
		}
		if (value == null) {
			int pos = start;
			pos++;
			data[pos] |= (1 << 6);
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			long d = getAbsDiff(diff);
			// This offset is computed after bit 6 was cleared, which does not move the field,
			// since only the flags of earlier fields enter the sum.
			if (fieldOffset == 0) {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & (1 << 7)) == 0) {
					pos += packedLongLen(data, pos);
				}
				fieldOffset = pos;
			}
			int len = packedLongLen(d);
			if (len < oldLen) {
				shrinkObject(data, slot, fieldOffset, oldLen - len);
			} else if (len > oldLen) {
				if (enlarge(data, slot, fieldOffset, len - oldLen)) {
					int relative = fieldOffset - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					} else if (data[start] <= -127) {
						long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
						slotpage = getPageFromPS(refPageSlot);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refPageSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			packLong(data, fieldOffset, d);
		}
	}

	/**
	 * Write previous sibling node.
	 *
	 * @param value Previous sibling node or <code>null</code> for the first child.
	 */
	void setPrevSibling(DomNode value) {
		checkWriteAuthority();
		writePrevSibling(value);
	}
	
	/**
	 * The first child can be stored in two ways besides missing (bit 3 of byte 0). When bit 2 is
	 * set, the child lives in the slot right after this node, so the difference is 1 and no bytes
	 * are stored.
	 */
	private DomNode readFirstChild() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		if ((data[start] & (1 << 3)) != 0) {
			return null;
		} else {
			long diff;
			// Example: a node at id 500 with its first child at 501 carries no first-child bytes
			// and returns id 501. A child at 530 is written from the difference 30 after any
			// stored sibling references.
			if ((data[start] & (1 << 2)) != 0) {
				diff = 1;
			} else {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & (1 << 7)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 6)) == 0) {
					pos += packedLongLen(data, pos);
				}
				assert pos < end;
				long d = unpackLong(data, pos);
				diff = getRelDiff(d);
			}
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			return DomNode.newDomNode(idpage, idslot);
		}
	}

	/**
	 * Read first child node.
	 *
	 * @return First child node or <code>null</code> for no children.
	 */
	DomNode getFirstChild() {
		checkReadAuthority();
		return readFirstChild();
	}
	
	private DomNode peekFirstChild() {
		return readFirstChild();
	}

	/**
	 * Before writing, the old form is undone. A missing or following-slot flag is cleared, which
	 * leaves oldLen at 0; only a stored reference is located and measured.
	 */
	private void writeFirstChild(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		if ((data[start] & (1 << 3)) != 0) {
			data[start] &= ~(1 << 3);
		} else {
			if ((data[start] & (1 << 2)) != 0) {
				data[start] &= ~(1 << 2);
			} else {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & (1 << 7)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 6)) == 0) {
					pos += packedLongLen(data, pos);
				}
				fieldOffset = pos;
				assert fieldOffset < end;
				oldLen = packedLongLen(data, fieldOffset);
			}
		}
		// Removal sets bit 3. If the old reference was the following-slot kind, bit 2 was already
		// cleared above, so the two flags never end up both set.
		if (value == null) {
			int pos = start;
			data[pos] |= (1 << 3);
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			long d;
			if (diff == 1) {
				// the first child sits in the following slot, so no reference is stored
				int pos = start;
				data[pos] |= (1 << 2);
				if (oldLen != 0) {
					shrinkObject(data, slot, fieldOffset, oldLen);
				}
			} else {
				// Any other difference is stored as bytes after the sibling references. When the
				// old form had no bytes, the offset is computed here and enlarge inserts the whole
				// packed length.
				d = getAbsDiff(diff);
				if (fieldOffset == 0) {
					int pos = start;
					pos += 2;
					pos += packedLongLen(data, pos);
					if ((data[start + 1] & (1 << 7)) == 0) {
						pos += packedLongLen(data, pos);
					}
					if ((data[start + 1] & (1 << 6)) == 0) {
						pos += packedLongLen(data, pos);
					}
					fieldOffset = pos;
				}
				int len = packedLongLen(d);
				if (len < oldLen) {
					shrinkObject(data, slot, fieldOffset, oldLen - len);
				} else if (len > oldLen) {
					if (enlarge(data, slot, fieldOffset, len - oldLen)) {
						int relative = fieldOffset - start;
						slotpage = getPage();
						data = slotpage.getDataReadWrite();
						slot = getSlot();
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						
						if (end <= start) {
							throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
						} else if (data[start] <= -127) {
							long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
							slotpage = getPageFromPS(refPageSlot);
							data = slotpage.getDataReadWrite();
							slot = getSlotFromPS(refPageSlot);
							assert slot < Page.readUnsignedShort(data, 27) : slot;
							offset = getOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset - 2);
							assert end > start;
						}
						fieldOffset = start + relative;
					}
				}
				packLong(data, fieldOffset, d);
			}
		}
	}

	/**
	 * write first child node.
	 *
	 * @param value First child node or <code>null</code> for no children.
	 */
	void setFirstChild(DomNode value) {
		checkWriteAuthority();
		writeFirstChild(value);
	}

	/**
	 * To reach the last child, the walk skips the parent, any present siblings and the first-child
	 * bytes. Those bytes exist only when neither bit 3 nor bit 2 of byte 0 is set.
	 */
	private DomNode readLastChild() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		if ((data[start] & (1 << 1)) != 0) {
			return null;
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			// A first child recorded by the following-slot bit takes no bytes, so it is skipped
			// only when both bits are clear.
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			assert pos < end;
			long d = unpackLong(data, pos);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			return DomNode.newDomNode(idpage, idslot);
		}
	}

	/**
	 * Read last child node.
	 *
	 * @return Last child node or <code>null</code> for no children.
	 */
	DomNode getLastChild() {
		checkReadAuthority();
		return readLastChild();
	}
	
	private DomNode peekLastChild() {
		return readLastChild();
	}

	/**
	 * Uses the same add, replace and remove logic as the sibling writers, keyed on bit 1 of byte
	 * 0. Unlike writeFirstChild there is no following-slot shortcut, so any non-null value is
	 * stored as bytes.
	 */
	private void writeLastChild(DomNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		if ((data[start] & (1 << 1)) != 0) {
			data[start] &= ~(1 << 1);
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			fieldOffset = pos;
			assert fieldOffset < end;
			oldLen = packedLongLen(data, fieldOffset);
		}
		if (value == null) {
			int pos = start;
			data[pos] |= (1 << 1);
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			long d = getAbsDiff(diff);
			if (fieldOffset == 0) {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & (1 << 7)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 6)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
					pos += packedLongLen(data, pos);
				}
				fieldOffset = pos;
			}
			int len = packedLongLen(d);
			if (len < oldLen) {
				shrinkObject(data, slot, fieldOffset, oldLen - len);
			} else if (len > oldLen) {
				if (enlarge(data, slot, fieldOffset, len - oldLen)) {
					int relative = fieldOffset - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					} else if (data[start] <= -127) {
						long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
						slotpage = getPageFromPS(refPageSlot);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refPageSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			packLong(data, fieldOffset, d);
		}
	}

	/**
	 * write last child node.
	 *
	 * @param value Last child node or <code>null</code> for no children.
	 */
	void setLastChild(DomNode value) {
		checkWriteAuthority();
		writeLastChild(value);
	}
	
	/**
	 * The postfix code has no missing flag. It follows the parent reference and whichever sibling
	 * and child references the flags mark present. Example: a node with no siblings and no
	 * children has its postfix code at start + 2 + packedLongLen of the parent.
	 */
	private int readPostfixCode() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int pos = start;
		pos += 2;
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & (1 << 7)) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start] & (1 << 1)) == 0) {
			pos += packedLongLen(data, pos);
		}
		assert pos < end;
		// Unlike the references, the code is read as a packed int with no relative decoding.
		return unpackInt(data, pos);
	}

	/**
	 * Read postfix code.
	 *
	 * @return postfix code
	 */
	@Override
	public int getPostfixCode() {
		checkReadAuthority();
		
		return readPostfixCode();
	}
	
	/**
	 * Same read without checkReadAuthority.
	 */
	@Override
	int peekPostfixCode() {
		return readPostfixCode();
	}

	/**
	 * Replaces the always-present postfix code and resizes the record by the change in packed
	 * length, as writeParent does. No flag is touched.
	 */
	private void writePostfixCode(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		int pos = start;
		pos += 2;
		pos += packedLongLen(data, pos);
		if ((data[start + 1] & (1 << 7)) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
			pos += packedLongLen(data, pos);
		}
		if ((data[start] & (1 << 1)) == 0) {
			pos += packedLongLen(data, pos);
		}
		fieldOffset = pos;
		assert fieldOffset < end;
		// oldLen is measured from the bytes in the record, so the resize is correct even when the
		// old and new codes pack to different sizes.
		oldLen = packedIntLen(data, fieldOffset);
		
		int len = packedIntLen(value);
		if (len < oldLen) {
			shrinkObject(data, slot, fieldOffset, oldLen - len);
		} else if (len > oldLen) {
			if (enlarge(data, slot, fieldOffset, len - oldLen)) {
				int relative = fieldOffset - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				} else if (data[start] <= -127) {
					long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
					slotpage = getPageFromPS(refPageSlot);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refPageSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fieldOffset = start + relative;
			}
		}
		packInt(data, fieldOffset, value);
	}

	/**
	 * Write postfix code.
	 *
	 * @param value Postfix code
	 */
	@Override
	public void setPostfixCode(int value) {
		checkWriteAuthority();
		writePostfixCode(value);
	}
		
	/**
	 * Writes without checkWriteAuthority; deserializeFields uses it while rebuilding a node.
	 */
	@Override
	void assignPostfixCode(int value) {
		writePostfixCode(value);
	}

	/**
	 * Returns -1 when bit 5 of byte 1 marks the code missing, the same -1 that create and the
	 * writer take for absent. Otherwise the code sits right after the postfix code.
	 */
	private int readNamespaceURICode() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		if ((data[start + 1] & (1 << 5)) != 0) {
			return -1;
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			// The postfix code is a packed int, so it is skipped with packedIntLen rather than
			// packedLongLen.
			pos += packedIntLen(data, pos);
			assert pos < end;
			return unpackInt(data, pos);
		}
	}

	/**
	 * Read Namespace URI code.
	 *
	 * @return Namespace URI code, or -1 if missing
	 */
	@Override
	public int getNamespaceURICode() {
		checkReadAuthority();
		
		return readNamespaceURICode();
	}
	
	@Override
	int peekNamespaceURICode() {
		return readNamespaceURICode();
	}

	/**
	 * A value of -1 removes the code and sets bit 5 of byte 1. Any other value adds or replaces it
	 * right after the postfix code and resizes the record as needed.
	 */
	private void writeNamespaceURICode(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		if ((data[start + 1] & (1 << 5)) != 0) {
			data[start + 1] &= ~(1 << 5);
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			fieldOffset = pos;
			assert fieldOffset < end;
			oldLen = packedIntLen(data, fieldOffset);
		}
		// Removal sets the flag and deletes the old bytes. When the code was already missing,
		// oldLen is 0 and only the flag changes.
		if (value == -1) {
			data[start + 1] |= (1 << 5);
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
		} else {
			// When the code was missing, its position is computed from the earlier fields only,
			// and enlarge inserts the full packed length.
			if (fieldOffset == 0) {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & (1 << 7)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 6)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 1)) == 0) {
					pos += packedLongLen(data, pos);
				}
				pos += packedIntLen(data, pos);
				fieldOffset = pos;
			}
			int len = packedIntLen(value);
			if (len < oldLen) {
				shrinkObject(data, slot, fieldOffset, oldLen - len);
			} else if (len > oldLen) {
				if (enlarge(data, slot, fieldOffset, len - oldLen)) {
					int relative = fieldOffset - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					} else if (data[start] <= -127) {
						long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
						slotpage = getPageFromPS(refPageSlot);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refPageSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			packInt(data, fieldOffset, value);
		}
	}

	/**
	 * Write Namespace URI code.
	 *
	 * @param value Namespace URI code, or -1 to remove it
	 */
	@Override
	public void setNamespaceURICode(int value) {
		checkWriteAuthority();
		writeNamespaceURICode(value);
	}
	
	/**
	 * Unchecked write used by deserializeFields.
	 */
	@Override
	void assignNamespaceURICode(int value) {
		writeNamespaceURICode(value);
	}
	
	/**
	 * Returns -1 when bit 4 of byte 1 is set. The walk counts the namespace URI code only when bit
	 * 5 of byte 1 is clear, so a node without one has its prefix code right after the postfix
	 * code.
	 */
	private int readPrefixCode() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		if ((data[start + 1] & (1 << 4)) != 0) {
			return -1;
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & (1 << 5)) == 0) {
				pos += packedIntLen(data, pos);
			}
			assert pos < end;
			return unpackInt(data, pos);
		}
	}

	/**
	 * Read prefix code.
	 *
	 * @return prefix code, or -1 if missing
	 */
	@Override
	public int getPrefixCode() {
		checkReadAuthority();
		return readPrefixCode();
	}
	
	@Override
	int peekPrefixCode() {
		return readPrefixCode();
	}

	/**
	 * Follows the same -1 removal convention as writeNamespaceURICode, keyed on bit 4 of byte 1.
	 * The field lies after the namespace URI code when that code is present.
	 */
	private void writePrefixCode(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		if ((data[start + 1] & (1 << 4)) != 0) {
			data[start + 1] &= ~(1 << 4);
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & (1 << 5)) == 0) {
				pos += packedIntLen(data, pos);
			}
			fieldOffset = pos;
			assert fieldOffset < end;
			oldLen = packedIntLen(data, fieldOffset);
		}
		if (value == -1) {
			data[start + 1] |= (1 << 4);
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
		} else {
			if (fieldOffset == 0) {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & (1 << 7)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 6)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 1)) == 0) {
					pos += packedLongLen(data, pos);
				}
				pos += packedIntLen(data, pos);
				if ((data[start + 1] & (1 << 5)) == 0) {
					pos += packedIntLen(data, pos);
				}
				fieldOffset = pos;
			}
			int len = packedIntLen(value);
			if (len < oldLen) {
				shrinkObject(data, slot, fieldOffset, oldLen - len);
			} else if (len > oldLen) {
				if (enlarge(data, slot, fieldOffset, len - oldLen)) {
					int relative = fieldOffset - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					} else if (data[start] <= -127) {
						long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
						slotpage = getPageFromPS(refPageSlot);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refPageSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			packInt(data, fieldOffset, value);
		}
	}

	/**
	 * write prefix code.
	 *
	 * @param value prefix code, or -1 to remove it
	 */
	@Override
	public void setPrefixCode(int value) {
		checkWriteAuthority();
		writePrefixCode(value);
	}
	
	@Override
	void assignPrefixCode(int value) {
		writePrefixCode(value);
	}

	private DomAttr readValueNode() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Bit 0 of byte 0 marks the value node missing. The reference sits after the prefix code
		// and resolves to an attribute through DomAttr.attributeAt.
		if ((data[start] & (1 << 0)) != 0) {
			return null;
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & (1 << 5)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start + 1] & (1 << 4)) == 0) {
				pos += packedIntLen(data, pos);
			}
			assert pos < end;
			// The reference is a packed long decoded relative to this node's id, like the sibling
			// and child references; the handle is built by DomAttr.newDomAttr from the resolved
			// page and slot.
			long d = unpackLong(data, pos);
			long diff = getRelDiff(d);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			return DomAttr.newDomAttr(idpage, idslot);
		}
	}

	/**
	 * Read value node.
	 *
	 * @return Reference to the attribute node object, or <code>null</code> if missing.
	 */
	public DomAttr getValueNode() {
		checkReadAuthority();
		return readValueNode();
	}
	
	/**
	 * Unchecked read used by addAllReferences.
	 */
	private DomAttr peekValueNode() {
		return readValueNode();
	}

	/**
	 * Uses the same add, replace and remove logic as the sibling writers, keyed on bit 0 of byte
	 * 0. The field lies after the prefix code and holds a packed long relative reference, so its
	 * old length is measured with packedLongLen.
	 */
	private void writeValueNode(DomAttr value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldLen = 0;
		int fieldOffset = 0;
		if ((data[start] & (1 << 0)) != 0) {
			data[start] &= ~(1 << 0);
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & (1 << 5)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start + 1] & (1 << 4)) == 0) {
				pos += packedIntLen(data, pos);
			}
			fieldOffset = pos;
			assert fieldOffset < end;
			oldLen = packedLongLen(data, fieldOffset);
		}
		if (value == null) {
			int pos = start;
			data[pos] |= (1 << 0);
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			long d = getAbsDiff(diff);
			if (fieldOffset == 0) {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & (1 << 7)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 6)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 1)) == 0) {
					pos += packedLongLen(data, pos);
				}
				pos += packedIntLen(data, pos);
				if ((data[start + 1] & (1 << 5)) == 0) {
					pos += packedIntLen(data, pos);
				}
				if ((data[start + 1] & (1 << 4)) == 0) {
					pos += packedIntLen(data, pos);
				}
				fieldOffset = pos;
			}
			int len = packedLongLen(d);
			if (len < oldLen) {
				shrinkObject(data, slot, fieldOffset, oldLen - len);
			} else if (len > oldLen) {
				if (enlarge(data, slot, fieldOffset, len - oldLen)) {
					int relative = fieldOffset - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					} else if (data[start] <= -127) {
						long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
						slotpage = getPageFromPS(refPageSlot);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refPageSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			packLong(data, fieldOffset, d);
		}
	}

	/**
	 * Write value node.
	 *
	 * @param value Reference to the attribute node object, or <code>null</code> to remove it.
	 */
	void setValueNode(DomAttr value) {
		checkWriteAuthority();
		writeValueNode(value);
	}
	
	/**
	 * Unchecked write used by DeserializeRestorer once the attribute has been read.
	 */
	private void assignValueNode(DomAttr value) {
		writeValueNode(value);
	}
	
	/**
	 * Returns -1 when bit 3 of byte 1 is set. This is the first code after the value node
	 * reference, so the walk also skips that reference as a packed long when bit 0 of byte 0 is
	 * clear.
	 */
	private int readPrimitiveTypeNameCode() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		if ((data[start + 1] & (1 << 3)) != 0) {
			return -1;
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & (1 << 5)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start + 1] & (1 << 4)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start] & (1 << 0)) == 0) {
				pos += packedLongLen(data, pos);
			}
			assert pos < end;
			return unpackInt(data, pos);
		}
	}

	/**
	 * Read primitive actual type name code.
	 *
	 * @return Primitive actual type name code, or -1 if missing.
	 */
	@Override
	int getPrimitiveTypeNameCode() {
		checkReadAuthority();
		return readPrimitiveTypeNameCode();
	}

	/**
	 * Follows the same -1 removal convention, keyed on bit 3 of byte 1. The walk passes the value
	 * node reference, so the position depends on bit 0 of byte 0 being accurate.
	 */
	private void writePrimitiveTypeNameCode(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		if ((data[start + 1] & (1 << 3)) != 0) {
			data[start + 1] &= ~(1 << 3);
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & (1 << 5)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start + 1] & (1 << 4)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start] & (1 << 0)) == 0) {
				pos += packedLongLen(data, pos);
			}
			fieldOffset = pos;
			assert fieldOffset < end;
			oldLen = packedIntLen(data, fieldOffset);
		}
		// Example: replacing a 2-byte code with -1 sets bit 3 and passes oldLen 2 to shrinkObject
		// at the field's offset.
		if (value == -1) {
			data[start + 1] |= (1 << 3);
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
		} else {
			if (fieldOffset == 0) {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & (1 << 7)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 6)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 1)) == 0) {
					pos += packedLongLen(data, pos);
				}
				pos += packedIntLen(data, pos);
				if ((data[start + 1] & (1 << 5)) == 0) {
					pos += packedIntLen(data, pos);
				}
				if ((data[start + 1] & (1 << 4)) == 0) {
					pos += packedIntLen(data, pos);
				}
				if ((data[start] & (1 << 0)) == 0) {
					pos += packedLongLen(data, pos);
				}
				fieldOffset = pos;
			}
			int len = packedIntLen(value);
			if (len < oldLen) {
				shrinkObject(data, slot, fieldOffset, oldLen - len);
			} else if (len > oldLen) {
				if (enlarge(data, slot, fieldOffset, len - oldLen)) {
					int relative = fieldOffset - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					} else if (data[start] <= -127) {
						long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
						slotpage = getPageFromPS(refPageSlot);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refPageSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			packInt(data, fieldOffset, value);
		}
	}

	/**
	 * Write actual or default primitive type name code.
	 *
	 * @param value Primitive actual or default type name code, or -1 to remove it.
	 */
	@Override
	void setPrimitiveTypeNameCode(int value) {
		checkWriteAuthority();
		writePrimitiveTypeNameCode(value);
	}
		
	/**
	 * Unchecked write used by DeserializeRestorer.
	 */
	private void assignPrimitiveTypeNameCode(int value) {
		writePrimitiveTypeNameCode(value);
	}

	/**
	 * Returns -1 when bit 2 of byte 1 is set. The walk passes every field before this one,
	 * including the primitive type name code when bit 3 of byte 1 is clear.
	 */
	private int readTypeNameCode() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		if ((data[start + 1] & (1 << 2)) != 0) {
			return -1;
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & (1 << 5)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start + 1] & (1 << 4)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start] & (1 << 0)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 3)) == 0) {
				pos += packedIntLen(data, pos);
			}
			assert pos < end;
			return unpackInt(data, pos);
		}
	}

	/**
	 * Read actual type name code.
	 *
	 * @return Actual type name code, or -1 if missing.
	 */
	@Override
	int getTypeNameCode() {
		checkReadAuthority();
		return readTypeNameCode();
	}
	
	@Override
	int peekTypeNameCode() {
		return readTypeNameCode();
	}

	/**
	 * Follows the same -1 removal convention, keyed on bit 2 of byte 1. The field lies after the
	 * primitive type name code when that code is present.
	 */
	private void writeTypeNameCode(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		if ((data[start + 1] & (1 << 2)) != 0) {
			data[start + 1] &= ~(1 << 2);
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & (1 << 5)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start + 1] & (1 << 4)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start] & (1 << 0)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 3)) == 0) {
				pos += packedIntLen(data, pos);
			}
			fieldOffset = pos;
			assert fieldOffset < end;
			oldLen = packedIntLen(data, fieldOffset);
		}
		if (value == -1) {
			data[start + 1] |= (1 << 2);
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
		} else {
			if (fieldOffset == 0) {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & (1 << 7)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 6)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 3)) == 0 && (data[start]&(1 << 2)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 1)) == 0) {
					pos += packedLongLen(data, pos);
				}
				pos += packedIntLen(data, pos);
				if ((data[start + 1] & (1 << 5)) == 0) {
					pos += packedIntLen(data, pos);
				}
				if ((data[start + 1] & (1 << 4)) == 0) {
					pos += packedIntLen(data, pos);
				}
				if ((data[start] & (1 << 0)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 3)) == 0) {
					pos += packedIntLen(data, pos);
				}
				fieldOffset = pos;
			}
			int len = packedIntLen(value);
			if (len < oldLen) {
				shrinkObject(data, slot, fieldOffset, oldLen - len);
			} else if (len > oldLen) {
				if (enlarge(data, slot, fieldOffset, len - oldLen)) {
					int relative = fieldOffset - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					} else if (data[start] <= -127) {
						long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
						slotpage = getPageFromPS(refPageSlot);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refPageSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			packInt(data, fieldOffset, value);
		}
	}

	/**
	 * Write actual or default actual type name code.
	 *
	 * @param value Actual or default actual type name code, or -1 to remove it.
	 */
	@Override
	void setTypeNameCode(int value) {
		checkWriteAuthority();
		writeTypeNameCode(value);
	}
	
	@Override
	void assignTypeNameCode(int value) {
		writeTypeNameCode(value);
	}

	/**
	 * The last field in the layout. Unlike the other codes, a missing PSVI code reads as 0, not
	 * -1.
	 */
	private int readPSVIPropertiesCode() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		if ((data[start + 1] & (1 << 1)) != 0) {
			return 0;
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & (1 << 5)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start + 1] & (1 << 4)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start] & (1 << 0)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 3)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start + 1] & (1 << 2)) == 0) {
				pos += packedIntLen(data, pos);
			}
			assert pos < end;
			return unpackInt(data, pos);
		}
	}

	/**
	 * Read Post Schema Validation Infoset (PSVI) properties code.
	 *
	 * @return PSVI properties code, or 0 if missing.
	 */
	@Override
	int getPSVIPropertiesCode() {
		checkReadAuthority();
		return readPSVIPropertiesCode();
	}

	/**
	 * A value of 0 sets bit 1 of byte 1 and removes the bytes, and any other value, -1 included,
	 * is stored. Because this is the last field, no other field lies after it when it grows or
	 * shrinks.
	 */
	private void writePSVIPropertiesCode(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int oldLen = 0;
		int fieldOffset = 0;
		if ((data[start + 1] & (1 << 1)) != 0) {
			data[start + 1] &= ~(1 << 1);
		} else {
			int pos = start;
			pos += 2;
			pos += packedLongLen(data, pos);
			if ((data[start + 1] & (1 << 7)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start] & (1 << 1)) == 0) {
				pos += packedLongLen(data, pos);
			}
			pos += packedIntLen(data, pos);
			if ((data[start + 1] & (1 << 5)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start + 1] & (1 << 4)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start] & (1 << 0)) == 0) {
				pos += packedLongLen(data, pos);
			}
			if ((data[start + 1] & (1 << 3)) == 0) {
				pos += packedIntLen(data, pos);
			}
			if ((data[start + 1] & (1 << 2)) == 0) {
				pos += packedIntLen(data, pos);
			}
			fieldOffset = pos;
			assert fieldOffset < end;
			oldLen = packedIntLen(data, fieldOffset);
		}
		// Zero is the removal value, so a PSVI code of 0 is never stored as bytes and reads back
		// as missing.
		if (value == 0) {
			data[start + 1] |= (1 << 1);
			if (oldLen != 0) {
				shrinkObject(data, slot, fieldOffset, oldLen);
			}
		} else {
			if (fieldOffset == 0) {
				int pos = start;
				pos += 2;
				pos += packedLongLen(data, pos);
				if ((data[start + 1] & (1 << 7)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 6)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 3)) == 0 && (data[start] & (1 << 2)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start] & (1 << 1)) == 0) {
					pos += packedLongLen(data, pos);
				}
				pos += packedIntLen(data, pos);
				if ((data[start + 1] & (1 << 5)) == 0) {
					pos += packedIntLen(data, pos);
				}
				if ((data[start + 1] & (1 << 4)) == 0) {
					pos += packedIntLen(data, pos);
				}
				if ((data[start] & (1 << 0)) == 0) {
					pos += packedLongLen(data, pos);
				}
				if ((data[start + 1] & (1 << 3)) == 0) {
					pos += packedIntLen(data, pos);
				}
				if ((data[start + 1] & (1 << 2)) == 0) {
					pos += packedIntLen(data, pos);
				}
				fieldOffset = pos;
			}
			int len = packedIntLen(value);
			if (len < oldLen) {
				shrinkObject(data, slot, fieldOffset, oldLen - len);
			} else if (len > oldLen) {
				if (enlarge(data, slot, fieldOffset, len - oldLen)) {
					int relative = fieldOffset - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					} else if (data[start] <= -127) {
						long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
						slotpage = getPageFromPS(refPageSlot);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refPageSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			packInt(data, fieldOffset, value);
		}
	}

	/**
	 * Write Post Schema Validation Infoset (PSVI) properties code.
	 *
	 * @param value PSVI properties code, or 0 to remove it.
	 */
	@Override
	void setPSVIPropertiesCode(int value) {
		checkWriteAuthority();
		writePSVIPropertiesCode(value);
	}
	
	/**
	 * Unchecked write used by DeserializeRestorer.
	 */
	private void assignPSVIPropertiesCode(int value) {
		writePSVIPropertiesCode(value);
	}

	/**
	 * Flushes this node's page before the other session loads the page with the same id, then
	 * wraps the same slot number there. No new slot is allocated.
	 */
	public DomElement copyTo(Session session) {
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return new DomElement(clonePage, getSlot());
	}

	/**
	 * Streams the record in layout order with every sibling and child reference dropped: two
	 * adjusted flag bytes, then the raw packed bytes of the postfix, namespace URI and prefix
	 * codes. A present value node is pushed as its own step above a SerializeContinuation that
	 * copies the primitive type, type and PSVI codes, matching the order deserializeFields and
	 * DeserializeRestorer read them.
	 */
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
		} else if (data[start] <= -127) {
			long refPageSlot = (data[start] == -128) ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : (getForwardedOid());
			slotpage = getPageFromPS(refPageSlot);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refPageSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		
		int pos = start;
		
		// node references are not serialized, so they are flagged as missing
		int value = data[pos];
		// Setting bits 3 and 1 and clearing bit 2 tells the reader that no first or last child
		// follows, whatever this node actually has.
		value |= (1 << 3);
		value &= ~(1 << 2);
		value |= (1 << 1);
		serializer.writeByte((byte) value);
		
		pos++;
		int value1 = data[pos];
		// Bits 7 and 6 likewise drop both sibling references. The parent has no flag and is simply
		// not written.
		value1 |= (1 << 7);
		value1 |= (1 << 6);
		serializer.writeByte((byte) value1);
		
		pos++;
		// The stored reference fields are still stepped over using this node's real flags from
		// data, not the adjusted copies written above.
		long d = unpackLong(data, pos);
		pos += packedLongLen(d);
		
		if ((data[start + 1] & (1 << 7)) == 0) {
			long d1 = unpackLong(data, pos);
			pos += packedLongLen(d1);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			long d1 = unpackLong(data, pos);
			pos += packedLongLen(d1);
		}
		if ((data[start] & (1 << 3)) == 0 && (data[start]&(1 << 2)) == 0) {
			long d1 = unpackLong(data, pos);
			pos += packedLongLen(d1);
		}
		if ((data[start] & (1 << 1)) == 0) {
			long d1 = unpackLong(data, pos);
			pos += packedLongLen(d1);
		}
		assert pos < end;
		
		// Codes are copied as their packed bytes, not re-encoded, so the stream holds exactly the
		// record's bytes for each code.
		int len = packedIntLen(data, pos);
		serializer.writeRawBytes(data, pos, len);
		pos += len;
		
		if ((data[start + 1] & (1 << 5)) == 0) {
			assert pos < end;
			int len1 = packedIntLen(data, pos);
			serializer.writeRawBytes(data, pos, len1);
			pos += len1;
		}
		
		if ((data[start + 1] & (1 << 4)) == 0) {
			assert pos < end;
			int len1 = packedIntLen(data, pos);
			serializer.writeRawBytes(data, pos, len1);
			pos += len1;
		}
		// The value node reference is resolved to a handle so the attribute itself can be
		// serialized. pos now points past the reference, where the trailing codes begin.
		if ((data[start] & (1 << 0)) == 0) {
			long d1 = unpackLong(data, pos);
			pos += packedLongLen(d1);
			long diff = getRelDiff(d1);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			DomAttr valueNode = DomAttr.newDomAttr(idpage, idslot);
			// The continuation is pushed first and the attribute step on top of it, so the
			// attribute is written before the trailing codes.
			stack = new SerializeContinuation(slotpage, start, end, pos, stack);
			stack = new SerializeObjectStep(valueNode, stack);
		} else {
			// With no value node, the continuation is pushed alone and writes the trailing codes
			// directly.
			stack = new SerializeContinuation(slotpage, start, end, pos, stack);
			// Actual/Primitive Type Name code written at the end
		}
		return stack;
	}

	/**
	 * Rebuilds a node from the stream serializeFields writes. It reads the two flag bytes,
	 * allocates a slot with one placeholder byte per field the flags mark present, copies the
	 * flags in and rebinds this object to the new slot. The name codes are then written with the
	 * assign methods, which resize each placeholder. The value node and trailing codes are left to
	 * steps pushed on the stack.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		int numflags = 2;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		
		Session session = deserializer.getSession();
		// Example: flags with siblings and children missing, a namespace URI but no prefix, no
		// value node and only a type name code give len = 2 + 1 + 1 + 1 + 1 = 6.
		int len = 0;
		len += 2; // header
		len ++; // parent ref
		
		if ((flags[1] & (1 << 7)) == 0) len++;
		if ((flags[1] & (1 << 6)) == 0) len++;
		if ((flags[0] & (1 << 3)) == 0 && (flags[0]&(1 << 2)) == 0) len++;
		if ((flags[0] & (1 << 1)) == 0) len++;
		
		len++; // postfix code

		if ((flags[1] & (1 << 5)) == 0) len++;
		if ((flags[1] & (1 << 4)) == 0) len++;
		if ((flags[0] & (1 << 0)) == 0) len++;
		if ((flags[1] & (1 << 3)) == 0) len++;
		if ((flags[1] & (1 << 2)) == 0) len++;
		if ((flags[1] & (1 << 1)) == 0) len++;
		// The new slot is allocated in the page of the deserializer's current owner.
		StoredObject owner = deserializer.currentOwner();
		long pageSlot = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, pageSlot);
		int slot = getSlotFromPS(pageSlot);
		
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		
		for (int i = 0; i < numflags; i++) {
			data[start+i] = flags[i];
		}
		// setPageAndSlot must come before the assign calls, since each of them resolves the record
		// through this object's page and slot.
		setPageAndSlot(page, slot);

		// Restore name codes
		int value = deserializer.readInt();
		assignPostfixCode(value);

		if ((flags[1] & (1 << 5)) == 0) {
			int value1 = deserializer.readInt();
			assignNamespaceURICode(value1);
		}
		if ((flags[1] & (1 << 4)) == 0) {
			int value1 = deserializer.readInt();
			assignPrefixCode(value1);
		}
		if ((flags[0] & (1 << 0)) == 0) {
			// The type byte selects the attribute class through DomAttr.forType. A type byte
			// of -128 creates no attribute, and the restorer then restores only the trailing
			// codes.
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new DeserializeRestorer(null, flags, stack);
			} else {
				// The attribute is created without a page and pushed above the restorer, so it is
				// read before the restorer assigns it as the value node.
				DomAttr valueNode = DomAttr.forType(null, 0, type);
				stack = new DeserializeRestorer(valueNode, flags, stack);
				stack = new DeserializeObjectStep(valueNode, stack);
			}
		} else {
			// With no value node, the restorer is pushed alone and only reads the trailing codes.
			stack = new DeserializeRestorer(null, flags, stack);
			// Actual/Primitive Type Name code is restored after the value node
		}
		return stack;
	}

	/**
	 * Restores the value node and the remaining codes once the value node has been read.
	 */
	private class DeserializeRestorer extends DeserializeStep {

		/**
		 * The attribute read for the value node, or null when there is none or the type byte was
		 * -128.
		 */
		private final DomAttr value;
		/**
		 * The two flag bytes from the stream, which decide which trailing codes follow.
		 */
		private final byte[] flags;

		/**
		 * Keeps the flags read by deserializeFields, because the trailing codes are read only
		 * after the value node step has run.
		 */
		DeserializeRestorer(DomAttr value, byte[] flags, DeserializeStep stack) {
			super(stack);
			this.value = value;
			this.flags = flags;
		}

		/**
		 * Runs after any value node step. It binds the value node, then reads the primitive type,
		 * type and PSVI codes in that order when their missing bits are clear, and calls
		 * deserializePostProcess last.
		 */
		@Override
		protected DeserializeStep advance(Deserializer deserializer, DeserializeStep stack) throws IOException {
			// The attribute's page and slot come from its own step, which ran before this one, and
			// writeValueNode needs them to compute the relative difference.
			if (value != null) {
				PackedNode.this.assignValueNode(value);
			}

			// Restore Actual/Primitive Type Name code
			if ((flags[1] & (1 << 3)) == 0) {
				int value = deserializer.readInt();
				PackedNode.this.assignPrimitiveTypeNameCode(value);
			}
			if ((flags[1] & (1 << 2)) == 0) {
				int value = deserializer.readInt();
				PackedNode.this.assignTypeNameCode(value);
			}
			// Restore PSVI Properties code
			if ((flags[1] & (1 << 1)) == 0) {
				int value = deserializer.readInt();
				PackedNode.this.assignPSVIPropertiesCode(value);
			}
			PackedNode.this.deserializePostProcess(deserializer);
			return stack;
		}
	}

	/**
	 * Writes the codes that follow the value node.
	 */
	private class SerializeContinuation extends SlotPageStep {
		/**
		 * Carries the page, the record bounds and the read position just past the value node
		 * reference, so the trailing codes can be copied after the value node has been written.
		 */
		SerializeContinuation(Page slotPage, int start, int end, int pos, WriteTask next) {
			super(slotPage, start, end, pos, next);
		}

		/**
		 * Copies the primitive type, type and PSVI codes as raw packed bytes when their missing
		 * bits are clear, advancing freeSpace past each, then runs serializePostProcess.
		 */
		@Override
		protected WriteTask write(DataStreamWriter serializer, WriteTask stack) throws IOException {
			// The page data is fetched again when the step runs instead of being kept from
			// serializeFields.
			byte[] data = slotPage.getDataReadOnly();
			if ((data[start + 1] & (1 << 3)) == 0) {
				assert freeSpace < end;
				int len = packedIntLen(data, freeSpace);
				serializer.writeRawBytes(data, freeSpace, len);
				freeSpace += len;
			}
			if ((data[start + 1] & (1 << 2)) == 0) {
				assert freeSpace < end;
				int len = packedIntLen(data, freeSpace);
				serializer.writeRawBytes(data, freeSpace, len);
				freeSpace += len;
			}
			if ((data[start + 1] & (1 << 1)) == 0) {
				assert freeSpace < end;
				int len = packedIntLen(data, freeSpace);
				serializer.writeRawBytes(data, freeSpace, len);
				freeSpace += len;
			}
			PackedNode.this.serializePostProcess(serializer);
			return stack;
		}
	}

	/**
	 * Collects the parent, both siblings, both children and the value node through the peek
	 * readers, so no read authority check is made, then adds further references through
	 * addNonXodObjectReferences.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		DomNode parent = peekParent();
		addReference(seen, objectsToProcess, parent);
		DomNode nextSibling = peekNextSibling();
		addReference(seen, objectsToProcess, nextSibling);
		DomNode prevSibling = peekPrevSibling();
		addReference(seen, objectsToProcess, prevSibling);
		DomNode firstChild = peekFirstChild();
		addReference(seen, objectsToProcess, firstChild);
		DomNode lastChild = peekLastChild();
		addReference(seen, objectsToProcess, lastChild);
		DomAttr valueNode = peekValueNode();
		addReference(seen, objectsToProcess, valueNode);
		addNonXodObjectReferences(seen, objectsToProcess);
	}
	
	/**
	 * Delegates to copyTo, so cloning yields a DomElement on the same page id and slot in the
	 * given session.
	 */
	@Override
	public StoredObject cloneObjectTo(Session x0) {
		return copyTo(x0);
	}
}
