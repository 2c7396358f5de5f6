package com.minetra.dom;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.VersionContext;
import com.minetra.dom.storage.DtdDocument;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Holds no instance fields: each accessor rereads the slot's bytes through getPage and getSlot, so
 * no cached offset can go stale between calls. Reads go through getDataReadOnly and writes through
 * getDataReadWrite. Most fields come as three methods: a private raw reader or writer, a wrapper
 * that first calls checkReadAuthority or checkWriteAuthority, and an Unchecked variant that skips
 * the check for internal walks and for deserialization.
 */
abstract class StoredNode extends DomNode {

	/**
	 * Binds the node to an existing slot with no version context, so the nodes it loads go through
	 * the plain newDomNode and loadHandle paths.
	 */
	StoredNode(Page pg, int slot) {
		super(pg, slot);
	}

	/**
	 * With a version context, the parent, sibling and array readers pass this context to the
	 * nodes, handles and notations they load, and getOwnerDomDocument opens the document under it
	 * too.
	 */
	StoredNode(Page pg, int slot, VersionContext vc) {
		super(pg, slot, vc);
	}

	/**
	 * These factories always return a DomDocumentType for the given slot.
	 */
	public static DomDocumentType wrapSlot(Page pg, int slot) {
		return new DomDocumentType(pg, slot);
	}

	/**
	 * Ignores its type argument and builds the same wrapper as wrapSlot.
	 */
	public static DomDocumentType wrapSlotTyped(Page pg, int slot, @SuppressWarnings("unused") int type) {
		return new DomDocumentType(pg, slot);
	}

	/**
	 * cloneNode uses this when the source carries a version context, so the clone keeps that
	 * context.
	 */
	public static DomDocumentType wrapSlotVersioned(Page pg, int slot, VersionContext vc) {
		return new DomDocumentType(pg, slot, vc);
	}

	/**
	 * Allocates and fills a new record on the owner's page. The size is computed first from the
	 * string lengths, so the record is allocated once. The name is always stored, while a null
	 * system or public id takes no bytes and is marked absent in the flags instead. The version
	 * keeps only its low 2 bits and the type only its low 6 bits. Both sibling links start absent;
	 * the parent, referenced DTD, ordinal, position and both arrays get the minimal space reserved
	 * below.
	 */
	public static DomDocumentType createDocumentTypeNode(DomDocument owner,
	                                        int version, int type,
	                                        String NameInternal,
	                                        String SystemIdInternal,
	                                        String PublicIdInternal) {
		// The session supplies the page size for the big-string limit and performs the allocation.
		Session session = owner.getSession();

		boolean bigNameInternal = false;
		// A string longer than a quarter page is stored outside the record and replaced by an
		// 8-byte id, so its length prefix records 8. With a 4096-byte page the limit is 1024
		// bytes: a 1500-byte name reserves 8 bytes here, while a 900-byte name is stored inline.
		int lengthNameInternal = Page.encodedLength(NameInternal);
		if (lengthNameInternal > session.getPageSize() / 4) {
			bigNameInternal = true;
			lengthNameInternal = 8;
		}

		// Three header bytes plus one byte for the parent link, which starts empty. Previous and
		// next take no space because they are created absent. The name's length prefix comes next,
		// sized for the value it will hold.
		int len =
			4 + packedIntLen(lengthNameInternal);
		// The name's bytes begin right after its prefix, so offsetNameInternal is 4 plus the
		// prefix width.
		int offsetNameInternal = len;
		len += lengthNameInternal;

		int offsetSystemIdInternal = len;
		int lengthSystemIdInternal = 0;
		boolean bigSystemIdInternal = false;
		// For each id, the offsetlength variable marks where its length prefix goes and the offset
		// variable marks where its bytes go, just after the prefix. When the id is null both stay
		// at the running end and len grows by nothing, so only the flag bit set later records the
		// field.
		int offsetlengthSystemIdInternal = len;
		if (SystemIdInternal != null) {
			lengthSystemIdInternal = Page.encodedLength(SystemIdInternal);
			if (lengthSystemIdInternal > session.getPageSize() / 4) {
				bigSystemIdInternal = true;
				lengthSystemIdInternal = 8;
			}
			len +=
			 packedIntLen(lengthSystemIdInternal);
			offsetSystemIdInternal = len;
			len += lengthSystemIdInternal;
		}

		// The public id follows the system id's bytes, or takes the place the system id would have
		// had when that is null.
		int offsetPublicIdInternal = len;
		int lengthPublicIdInternal = 0;
		boolean bigPublicIdInternal = false;
		int offsetlengthPublicIdInternal = len;
		if (PublicIdInternal != null) {
			lengthPublicIdInternal = Page.encodedLength(PublicIdInternal);
			if (lengthPublicIdInternal > session.getPageSize() / 4) {
				bigPublicIdInternal = true;
				lengthPublicIdInternal = 8;
			}
			len +=
			 packedIntLen(lengthPublicIdInternal);
			offsetPublicIdInternal = len;
			len += lengthPublicIdInternal;
		}
		// Space for the trailing fixed fields: one byte each for the referenced DTD link, the
		// ordinal and the position, then two bytes each for the node array and the attribute
		// array, one for the capacity and one for the root link. The readers find these fields by
		// walking, so the order here must match theirs.
		len += 1;
		len += 1;
		len += 1;
		len += 2;
		len += 2;
		// allocateObject returns page and slot packed into one long, which getPageFromPS and
		// getSlotFromPS split apart; the record's start inside the page is then read from the
		// slot's directory entry.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();

		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		// Byte 0 packs the version into bits 6 and 7 and the type into bits 0 to 5: version 1 with
		// type 10 gives 0x40 | 0x0A, which is 0x4A. Out-of-range inputs are masked rather than
		// rejected, so version 5 is stored as 1.
		data[start] = 0;
		data[start] |= (version & 3) << 6;
		data[start] |= (type & 0x3f) << 0;
		// The flags byte starts at 7, which leaves bit 3, the forwarded flag, clear. Bits 5 and 4
		// are then set to mark the previous and next links absent, matching the space left out of
		// len above; bits 7 and 6 are added below only for null ids.
		data[start + getFlagsOffset(data, start)] = 7;
		// The third header byte is set to -1; none of the field accessors in this class read it,
		// and serializeFields copies it unchanged.
		data[start + getSentinelOffset(data, start)] = -1;
		data[start + getFlagsOffset(data, start)] |= 0x20;
		data[start + getFlagsOffset(data, start)] |= 0x10;
		// The name's length prefix goes at start + 4, after the three header bytes and the
		// one-byte parent link; for a big string it holds 8, the width of the id.
		packInt(data, start + 4, lengthNameInternal);

		// For a big string the text goes through packBigString and only its id is kept in the
		// record. The page's array is fetched again before the id is written, so the write lands
		// in the array the page holds after that call.
		if (bigNameInternal) {
			long ownerId = owner.getPageid();
			long stringId = packBigString(session, ownerId, NameInternal);
			data = page.getDataReadWrite();
			setBigStringId(data, start + offsetNameInternal, stringId);
		}
		else
			Page.writeString(data, start + offsetNameInternal, NameInternal);

		// A null system id is recorded only by setting bit 7; no prefix is written, so readers
		// step over the field without touching any of its bytes.
		if (SystemIdInternal == null) {
			data[start + getFlagsOffset(data, start)] |= 0x80;
		}
		else {
			// The prefix goes at its own offset and the bytes or id after it, under the same
			// inline-or-big rule as the name.
			packInt(data, start + offsetlengthSystemIdInternal, lengthSystemIdInternal);

			if (bigSystemIdInternal) {
				long ownerId = owner.getPageid();
				long stringId = packBigString(session, ownerId, SystemIdInternal);
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetSystemIdInternal, stringId);
			}
			else
				Page.writeString(data, start + offsetSystemIdInternal, SystemIdInternal);

		}

		// Bit 6 plays the same role for the public id.
		if (PublicIdInternal == null) {
			data[start + getFlagsOffset(data, start)] |= 0x40;
		}
		else {
			packInt(data, start + offsetlengthPublicIdInternal, lengthPublicIdInternal);

			if (bigPublicIdInternal) {
				long ownerId = owner.getPageid();
				long stringId = packBigString(session, ownerId, PublicIdInternal);
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetPublicIdInternal, stringId);
			}
			else
				Page.writeString(data, start + offsetPublicIdInternal, PublicIdInternal);

		}

		// The new node takes on the owner document's version context when it has one.
		if (owner.getVersionContext() != null) return new DomDocumentType(page, slot, owner.getVersionContext());
		return new DomDocumentType(page, slot);

	}

	/**
	 * Loads the owning document, which this code takes to sit at slot 0 of the page named by
	 * getOwnerId; the version context is passed on when set.
	 */
	DomDocument getOwnerDomDocument() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		if (getVersionContext() != null) return DomDocument.loadDocumentVersioned(page, 0, getVersionContext());
		return DomDocument.newDomDocument(page, 0);

	}

	// Layout helpers: fixed byte positions inside the slot header.

	private static int getKindOffset(@SuppressWarnings("unused") byte[] data, @SuppressWarnings("unused") int start) {
		return 0;
	}

	/**
	 * Returns false, so serializeFields writes byte 0 to the stream.
	 */
	private static boolean hasTypeByte(@SuppressWarnings("unused") byte[] data, @SuppressWarnings("unused") int start) {
		return false;
	}

	/**
	 * The flags byte at offset 1 carries bit 3 as the forwarded flag, bit 4 for next absent, bit 5
	 * for previous absent, bit 6 for public id absent and bit 7 for system id absent. Because the
	 * position is fixed, the data and start parameters go unused.
	 */
	private static int getFlagsOffset(@SuppressWarnings("unused") byte[] data, @SuppressWarnings("unused") int start) {
		return 1;
	}

	/**
	 * Returns false, so every optional-field test in this class comes down to checking the
	 * matching flag bit.
	 */
	private static boolean isCompactLayout(@SuppressWarnings("unused") byte[] data, @SuppressWarnings("unused") int start) {
		return false;
	}

	/**
	 * Position of the third header byte, which createDocumentTypeNode sets to -1.
	 */
	private static int getSentinelOffset(@SuppressWarnings("unused") byte[] data, @SuppressWarnings("unused") int start) {
		return 2;
	}

	/**
	 * Returns false, so serializeFields writes the third header byte as well.
	 */
	private static boolean hasExtraByte(@SuppressWarnings("unused") byte[] data, @SuppressWarnings("unused") int start) {
		return false;
	}

	// offset of the first variable-length field
	private static int getDataOffset(@SuppressWarnings("unused") byte[] data, @SuppressWarnings("unused") int start) {
		return 3;
	}

	private boolean isShared() {
		return false;
	}

	private boolean isRelocated() {
		return false;
	}

	private boolean isDetached() {
		return false;
	}

	/**
	 * Reads bit 3 of the flags byte of the resolved record. The resolution steps below are
	 * repeated by each field accessor in this class, so what is said here applies to all of them.
	 */
	boolean isForwardedFlag() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		// getOffset gives the position of the slot's directory entry; the record's start is stored
		// there and its end in the two bytes before it.
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		// An end at or before the start means the slot holds no record, and MinetraException code
		// 104 is thrown naming the class, the page id and the slot.
		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A first byte of -128 or -127 marks a forwarding stub rather than a record. For -128 the
		// target is this object's page-and-slot plus the packed difference stored right after the
		// stub byte: 5000 plus a decoded difference of 12 gives 5012. For -127, getForwardedOid
		// supplies the target. The target's start and end are then read the same way, and all
		// later field offsets are taken from there.
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getFlagsOffset(data, start);
		// Only bit 3 is tested; the other flag bits are ignored here.
		return(data[fs] & (1 << 3)) != 0;

	}

	/**
	 * Sets or clears bit 3 on the resolved record. Only one bit changes, so the record never needs
	 * resizing. The page arrays are taken with getDataReadWrite, including at a forwarding target.
	 */
	void setForwardedFlag(boolean v) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		if (isRelocated()) {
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
				long refps;
				if (data[start] == -128)
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				else
					refps = getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27):slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);

				assert end > start;
			}
		}
		int fs = start;

		fs += getFlagsOffset(data, start);
		if (v)
			data[fs] |= 1 << 3;
		else
			data[fs] &= ~(1 << 3);

	}

	/**
	 * Reads the parent link, the first packed field after the header. A stored 0 means no parent
	 * and returns null. Otherwise getRelDiff turns the stored value into a signed offset from this
	 * object's page-and-slot: with this at 1000 and a decoded offset of -3, the parent is at 997,
	 * which is split into page and slot for loading. checkInterrupt runs first, as in each raw
	 * reader.
	 */
	private DomNode readParentRaw() {
		checkInterrupt();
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		assert fs < end;
		long packed = unpackLong(data, fs);
		if (packed == 0) return null;
		long diff = getRelDiff(packed);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// The loaded parent shares this node's version context when one is set.
		if (getVersionContext() != null) return DomNode.loadNodeVersioned(idpage, idslot, getVersionContext());
		return DomNode.newDomNode(idpage, idslot);
	}

	/**
	 * Checked access: checkReadAuthority runs before the raw read.
	 */
	DomNode getParent() {
		checkReadAuthority();
		return readParentRaw();
	}

	/**
	 * Skips the authority check; addAllReferences uses it while gathering references.
	 */
	private DomNode getParentUnchecked() {
		return readParentRaw();
	}

	/**
	 * Overwrites the parent link. A null target stores 0; otherwise the stored value is getAbsDiff
	 * of the target's page-and-slot minus this one's. The assert rejects a zero difference because
	 * 0 already means no parent. When the new packing is narrower, shrinkObject removes the
	 * surplus bytes at the field; when it is wider, enlarge inserts room there.
	 */
	private void writeParentRaw(DomNode r) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		int fo = fs;
		assert fo < end;

		// The old width is measured before any change, so shrinkObject or enlarge can be given the
		// exact difference in bytes.
		int oldlen = packedLongLen(data, fo);

		long packed;
		if (r == null)
			packed = 0;
		else {
			long diff = r.getPageAndSlot() - getPageAndSlot();
			assert diff != 0:diff;
			packed = getAbsDiff(diff);
		}

		int len = StoredObject.packedLongLen(packed);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen) {
			// enlarge returning true means the record was moved to make room, so the cached array,
			// slot and start are stale. The field's distance from start is saved first and added
			// to the start found after resolving the slot again, through a forwarding stub if
			// there now is one.
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fo = start + relative;
			}
		}
		// The value is written only after resizing, so its bytes exactly fill the field.
		StoredObject.packLong(data, fo, packed);

	}

	/**
	 * checkWriteAuthority guards the change before the raw write.
	 */
	void setParent(DomNode r) {
		checkWriteAuthority();
		writeParentRaw(r);

	}

	private void setParentUnchecked(DomNode r) {
		writeParentRaw(r);
	}

	/**
	 * The previous link is optional: bit 5 set means there is none, and null is returned without
	 * reading any bytes. When present it sits right after the parent field, which is stepped over
	 * by its packed width. Unlike the parent, a stored 0 is not tested here, because absence is
	 * shown by the flag.
	 */
	private DomNode readPreviousRaw() {
		checkInterrupt();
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		if (isCompactLayout(data, start) || (data[start + getFlagsOffset(data, start)] & (1 << 5)) != 0) return null;
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		assert fs < end;
		long packed = unpackLong(data, fs);
		long diff = getRelDiff(packed);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		if (getVersionContext() != null) return DomNode.loadNodeVersioned(idpage, idslot, getVersionContext());
		return DomNode.newDomNode(idpage, idslot);
	}

	/**
	 * Checked read; a null result means bit 5 is set.
	 */
	DomNode getPrevious() {
		checkReadAuthority();
		return readPreviousRaw();
	}

	private DomNode getPreviousUnchecked() {
		return readPreviousRaw();
	}

	/**
	 * Adds, replaces or removes the optional previous link. If the link is absent, bit 5 is
	 * cleared at once and fo and oldlen stay 0; if it is present, fo and oldlen locate its current
	 * bytes. A null target then sets bit 5 again and removes any old bytes, so an absent link
	 * costs no space. A non-null target is written after the parent, and enlarge inserts its full
	 * width when the field was absent.
	 */
	private void writePreviousRaw(DomNode r) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs;
		int oldlen = 0;
		int fo = 0;
		if (isCompactLayout(data, start) || (data[start + getFlagsOffset(data, start)] & (1 << 5)) != 0) {
			if (isRelocated()) {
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
			}
			// Clearing bit 5 here makes the later offset walk treat the field as present; the null
			// branch below sets it again when the link is being removed.
			data[start + getFlagsOffset(data, start)] &= ~(1 << 5);
		}
		else {
			fs = start;

			fs += getDataOffset(data, start);
			fs += packedLongLen(data, fs);
			fo = fs;
			assert fo < end;
			oldlen = packedLongLen(data, fo);
		}
		// Removal: bit 5 marks the link absent, and shrinkObject cuts its bytes only when the link
		// existed, which a nonzero oldlen shows.
		if (r == null) {
			fs = start;

			fs += getFlagsOffset(data, start);
			data[fs] |= (1 << 5);
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
			return;
		}
		long diff = r.getPageAndSlot() - getPageAndSlot();
		assert diff != 0:diff;
		long packed = getAbsDiff(diff);
		// fo is 0 only on the absent path, since a real field lies past the header. The offset is
		// found now that bit 5 is clear, which places the field straight after the parent, and an
		// oldlen of 0 makes enlarge insert the whole width.
		if (fo == 0) {
			fs = start;

			fs += getDataOffset(data, start);
			fs += packedLongLen(data, fs);
			fo = fs;
		}
		int len = StoredObject.packedLongLen(packed);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fo = start + relative;
			}
		}
		StoredObject.packLong(data, fo, packed);

	}

	/**
	 * Checked write; null removes the previous link and its bytes rather than storing 0.
	 */
	void setPrevious(DomNode r) {
		checkWriteAuthority();
		writePreviousRaw(r);

	}

	private void setPreviousUnchecked(DomNode r) {
		writePreviousRaw(r);
	}

	/**
	 * The next link exists only when bit 4 is clear. It follows the parent and, when bit 5 is
	 * clear, the previous link, so its offset depends on both flags: with a 1-byte parent and a
	 * 2-byte previous it starts at start + 3 + 1 + 2, which is start + 6; with previous absent it
	 * starts at start + 4.
	 */
	private DomNode readNextRaw() {
		checkInterrupt();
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		if (isCompactLayout(data, start) || (data[start + getFlagsOffset(data, start)] & (1 << 4)) != 0) return null;
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		assert fs < end;
		long packed = unpackLong(data, fs);
		long diff = getRelDiff(packed);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		if (getVersionContext() != null) return DomNode.loadNodeVersioned(idpage, idslot, getVersionContext());
		return DomNode.newDomNode(idpage, idslot);
	}

	DomNode getNext() {
		checkReadAuthority();
		return readNextRaw();
	}

	private DomNode getNextUnchecked() {
		return readNextRaw();
	}

	/**
	 * Same add, replace or remove scheme as writePreviousRaw, keyed on bit 4. Its offset also
	 * skips the previous link when bit 5 is clear, so any change to the previous link shifts where
	 * this field is found.
	 */
	private void writeNextRaw(DomNode r) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs;
		int oldlen = 0;
		int fo = 0;
		if (isCompactLayout(data, start) || (data[start + getFlagsOffset(data, start)] & (1 << 4)) != 0) {
			if (isRelocated()) {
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
			}
			data[start + getFlagsOffset(data, start)] &= ~(1 << 4);
		}
		else {
			fs = start;

			fs += getDataOffset(data, start);
			fs += packedLongLen(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
			fo = fs;
			assert fo < end;
			oldlen = packedLongLen(data, fo);
		}
		if (r == null) {
			fs = start;

			fs += getFlagsOffset(data, start);
			data[fs] |= (1 << 4);
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
			return;
		}
		long diff = r.getPageAndSlot() - getPageAndSlot();
		assert diff != 0:diff;
		long packed = getAbsDiff(diff);
		if (fo == 0) {
			fs = start;

			fs += getDataOffset(data, start);
			fs += packedLongLen(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
			fo = fs;
		}
		int len = StoredObject.packedLongLen(packed);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fo = start + relative;
			}
		}
		StoredObject.packLong(data, fo, packed);

	}

	/**
	 * Checked write; null removes the next link and sets bit 4.
	 */
	void setNext(DomNode r) {
		checkWriteAuthority();
		writeNextRaw(r);

	}

	private void setNextUnchecked(DomNode r) {
		writeNextRaw(r);
	}

	/**
	 * The name is always present and follows the three link fields, stepping over previous and
	 * next only when their flags say they exist. It is a packed length followed by that many
	 * bytes. A first content byte of 0 with a nonzero length marks a big-string id, which
	 * unpackBigString resolves through the session. A length of 0 gives an empty range to decode.
	 */
	private String readNameRaw() {
		checkInterrupt();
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		assert fs < end;

		int stringlength = StoredObject.unpackInt(data, fs);
		fs += StoredObject.packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		if (data[fs] == 0 && stringend > fs) {
			// A big-string marker must be paired with a length of exactly 8, the size of the id.
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		return Page.decodeString(data, fs, stringend);
	}

	String getName2() {
		checkReadAuthority();
		return readNameRaw();
	}

	private String getNameUnchecked() {
		return readNameRaw();
	}

	/**
	 * Replaces the name and resizes its prefix-plus-content region. The old region's size is the
	 * old prefix width plus the old length, and an old big-string id is remembered in
	 * wasBigString. The new text is stored inline or, when longer than a quarter page, as an
	 * 8-byte id. With a 4096-byte page, replacing a 2000-byte name by a 10-byte one changes the
	 * content size from 8 to 10, deletes the old out-of-line string and writes the 10 bytes
	 * inline.
	 */
	private void writeNameRaw(String s) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		long wasBigString = 0;
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		int fo = fs;
		assert fo < end;
		int stringlength = StoredObject.unpackInt(data, fo);
		int stringlengthlength = StoredObject.packedIntLen(stringlength);
		int stringstart = fo + stringlengthlength;
		int oldlen = stringlengthlength + stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		// The 0 marker in the first content byte counts only when the length is nonzero, since an
		// empty name has no content byte of its own.
		if (data[stringstart] == 0 && stringlength > 0) {
			assert stringlength == 8:stringlength;
			wasBigString = getBigStringId(data, stringstart);
		}

		int len = Page.encodedLength(s);
		boolean bigString = false;
		// Same quarter-page limit as at creation; the prefix then records 8.
		if (len > getPageSize() / 4) {
			bigString = true;
			len = 8;
		}
		int stringlength1 = len;
		int stringlengthlength1 = StoredObject.packedIntLen(stringlength1);
		len += stringlengthlength1;
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fo = start + relative;
			}
		}
		// The new prefix is written first, then fo moves past it to the content.
		StoredObject.packInt(data, fo, stringlength1);
		fo += stringlengthlength1;
		// If the old value was also big, repackBigString replaces the text behind the existing id,
		// so the id bytes already in the record stay valid and are not rewritten. Otherwise a
		// fresh big string is created and its id written, with the array fetched again first
		// because packBigString works through the session.
		if (bigString) {
			if (wasBigString != 0)
				repackBigString(getSession(), getOwnerId(), wasBigString, s);
			else {
				long stringId = packBigString(getSession(), getOwnerId(), s);
				data = slotpage.getDataReadWrite();
				setBigStringId(data, fo, stringId);
			}
		}
		else {
			// Going from big to inline deletes the out-of-line copy first, then fetches the array
			// again before the inline bytes are written.
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			Page.writeString(data, fo, s);
		}

	}

	/**
	 * Checked write of the name; unlike the ids the name has no absent state, so it always
	 * occupies a field.
	 */
	void setName(String s) {
		checkWriteAuthority();
		writeNameRaw(s);

	}

	private void setNameUnchecked(String s) {
		writeNameRaw(s);
	}

	/**
	 * The system id exists only when bit 7 is clear. To reach it, the walk steps over the name as
	 * its prefix width plus its stored length; a big name is stored with length 8, so the same
	 * step skips its id. The content is then read as for the name, including the big-string
	 * marker.
	 */
	private String readSystemIdRaw() {
		checkInterrupt();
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		if (isCompactLayout(data, start) || (data[start + getFlagsOffset(data, start)] & (1 << 7)) != 0) return null;
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		// The name is skipped as its prefix width plus its stored length.
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		assert fs < end;

		int stringlength = StoredObject.unpackInt(data, fs);
		fs += StoredObject.packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		if (data[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		return Page.decodeString(data, fs, stringend);
	}

	String getSystemIdInternal() {
		checkReadAuthority();
		return readSystemIdRaw();
	}

	private String getSystemIdUnchecked() {
		return readSystemIdRaw();
	}

	/**
	 * Combines the optional-field handling of writePreviousRaw, keyed on bit 7, with the string
	 * handling of writeNameRaw. Absent becomes present by clearing bit 7 and inserting the prefix
	 * and content; present becomes absent by setting bit 7 and shrinking away the old prefix and
	 * content. For a present value, the old region size and any big-string id are captured before
	 * anything changes.
	 */
	private void writeSystemIdRaw(String s) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs;
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		// Absent case as in writePreviousRaw: bit 7 is cleared now, and fo and oldlen stay 0.
		if (isCompactLayout(data, start) || (data[start + getFlagsOffset(data, start)] & (1 << 7)) != 0) {
			if (isRelocated()) {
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
			}
			data[start + getFlagsOffset(data, start)] &= ~(1 << 7);
		}
		else {
			fs = start;

			fs += getDataOffset(data, start);
			fs += packedLongLen(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
			fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
			fo = fs;
			assert fo < end;
			int stringlength = StoredObject.unpackInt(data, fo);
			int stringlengthlength = StoredObject.packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// An old big-string id is remembered so it can be reused or deleted once the new value
			// is known.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8:stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// A null value sets bit 7 and removes the old prefix and content only if the field
		// existed; the fields after it shift by the bytes removed.
		if (s == null) {
			data[start + getFlagsOffset(data, start)] |= (1 << 7);
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
			return;
		}
		// On the absent path the offset is computed after the name, now that bit 7 is clear; an
		// oldlen of 0 makes enlarge insert the whole new region.
		if (fo == 0) {
			fs = start;

			fs += getDataOffset(data, start);
			fs += packedLongLen(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
			fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
			fo = fs;
		}
		// Length and the big-string choice follow the same rule as for the name; the region size
		// is the prefix width plus the content size.
		int len = Page.encodedLength(s);
		boolean bigString = false;
		if (len > getPageSize() / 4) {
			bigString = true;
			len = 8;
		}
		int stringlength = len;
		int stringlengthlength = StoredObject.packedIntLen(stringlength);
		len += stringlengthlength;
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fo = start + relative;
			}
		}
		StoredObject.packInt(data, fo, stringlength);
		fo += stringlengthlength;
		// Big-string handling matches writeNameRaw: reuse the old id, create a new one, or delete
		// the old one when the value becomes inline.
		if (bigString) {
			if (wasBigString != 0)
				repackBigString(getSession(), getOwnerId(), wasBigString, s);
			else {
				long stringId = packBigString(getSession(), getOwnerId(), s);
				data = slotpage.getDataReadWrite();
				setBigStringId(data, fo, stringId);
			}
		}
		else {
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			Page.writeString(data, fo, s);
		}

	}

	/**
	 * Checked write of the system id; null removes the field and sets bit 7.
	 */
	void setSystemId(String s) {
		checkWriteAuthority();
		writeSystemIdRaw(s);

	}

	private void setSystemIdUnchecked(String s) {
		writeSystemIdRaw(s);
	}

	/**
	 * The public id exists only when bit 6 is clear and follows the system id, which is stepped
	 * over only when bit 7 is clear. Its content is read like the other strings.
	 */
	private String readPublicIdRaw() {
		checkInterrupt();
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		if (isCompactLayout(data, start) || (data[start + getFlagsOffset(data, start)] & (1 << 6)) != 0) return null;
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		// When bit 7 is clear the system id is skipped the same way; otherwise nothing is stepped
		// over.
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		assert fs < end;

		int stringlength = StoredObject.unpackInt(data, fs);
		fs += StoredObject.packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		if (data[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		}
		return Page.decodeString(data, fs, stringend);
	}

	/**
	 * Public entry point, unlike the package-visible system id reader; checkReadAuthority runs
	 * first.
	 */
	public String getPublicIdInternal() {
		checkReadAuthority();
		return readPublicIdRaw();
	}

	private String getPublicIdUnchecked() {
		return readPublicIdRaw();
	}

	/**
	 * Same scheme as writeSystemIdRaw, keyed on bit 6. Its position depends on whether the system
	 * id is present and how long it is, so any change to the system id moves this field.
	 */
	private void writePublicIdRaw(String s) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs;
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		// Absent public id: bit 6 is cleared now, and fo and oldlen stay 0.
		if (isCompactLayout(data, start) || (data[start + getFlagsOffset(data, start)] & (1 << 6)) != 0) {
			if (isRelocated()) {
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
			}
			data[start + getFlagsOffset(data, start)] &= ~(1 << 6);
		}
		else {
			fs = start;

			fs += getDataOffset(data, start);
			fs += packedLongLen(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
			fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
			fo = fs;
			assert fo < end;
			int stringlength = StoredObject.unpackInt(data, fo);
			int stringlengthlength = StoredObject.packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8:stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}
		// A null value sets bit 6 and removes any old prefix and content.
		if (s == null) {
			data[start + getFlagsOffset(data, start)] |= (1 << 6);
			if (oldlen != 0) shrinkObject(data, slot, fo, oldlen);
			return;
		}
		// The absent path computes the offset after the system id, which is skipped only when bit
		// 7 is clear.
		if (fo == 0) {
			fs = start;

			fs += getDataOffset(data, start);
			fs += packedLongLen(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
			fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
			if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
			fo = fs;
		}
		int len = Page.encodedLength(s);
		boolean bigString = false;
		if (len > getPageSize() / 4) {
			bigString = true;
			len = 8;
		}
		int stringlength = len;
		int stringlengthlength = StoredObject.packedIntLen(stringlength);
		len += stringlengthlength;
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fo = start + relative;
			}
		}
		StoredObject.packInt(data, fo, stringlength);
		fo += stringlengthlength;
		// Same three-way big-string handling as writeNameRaw.
		if (bigString) {
			if (wasBigString != 0)
				repackBigString(getSession(), getOwnerId(), wasBigString, s);
			else {
				long stringId = packBigString(getSession(), getOwnerId(), s);
				data = slotpage.getDataReadWrite();
				setBigStringId(data, fo, stringId);
			}
		}
		else {
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			Page.writeString(data, fo, s);
		}

	}

	/**
	 * Public checked write; passing null removes the field.
	 */
	public void setPublicId(String s) {
		checkWriteAuthority();
		writePublicIdRaw(s);

	}

	private void setPublicIdUnchecked(String s) {
		writePublicIdRaw(s);
	}

	/**
	 * Reads the referenced DTD link, which follows the three strings. A stored 0 means none. Other
	 * values are relative offsets as for the parent; the target is loaded with
	 * DtdDocument.loadDtd, and no version context is passed.
	 */
	private DtdDocument readReferencedNodeRaw() {
		checkInterrupt();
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		// The public id is skipped only when bit 6 is clear, leaving fs at the referenced link.
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		assert fs < end;
		long packed = unpackLong(data, fs);
		if (packed == 0) return null;
		long diff = getRelDiff(packed);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DtdDocument.loadDtd(idpage, idslot);
	}

	DtdDocument getReferencedNode() {
		checkReadAuthority();
		return readReferencedNodeRaw();
	}

	/**
	 * Package-visible unchecked read, used by addAllReferences.
	 */
	DtdDocument getReferencedNodeUnchecked() {
		return readReferencedNodeRaw();
	}

	/**
	 * Rewrites the referenced DTD link with the same encoding, zero rule and resize steps as
	 * writeParentRaw; the field starts after whichever of the optional strings are present.
	 */
	private void writeReferencedNodeRaw(DtdDocument r) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		int fo = fs;
		assert fo < end;

		int oldlen = packedLongLen(data, fo);

		long packed;
		if (r == null)
			packed = 0;
		else {
			// A zero difference is ruled out because 0 stores no referenced DTD.
			long diff = r.getPageAndSlot() - getPageAndSlot();
			assert diff != 0:diff;
			packed = getAbsDiff(diff);
		}

		int len = StoredObject.packedLongLen(packed);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fo = start + relative;
			}
		}
		StoredObject.packLong(data, fo, packed);

	}

	/**
	 * Checked write; null stores 0, which the reader returns as no DTD.
	 */
	void setReferencedNode(DtdDocument r) {
		checkWriteAuthority();
		writeReferencedNodeRaw(r);

	}

	private void setReferencedNodeUnchecked(DtdDocument r) {
		writeReferencedNodeRaw(r);
	}

	/**
	 * The ordinal is a packed int after the referenced link, which is stepped over by its packed
	 * width.
	 */
	private int readOrdinalRaw() {
		checkInterrupt();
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		// Steps over the referenced link by its packed width to land on the ordinal.
		fs += packedLongLen(data, fs);
		assert fs < end;
		return StoredObject.unpackInt(data, fs);
	}

	int getOrdinal() {
		checkReadAuthority();
		return readOrdinalRaw();
	}

	private int getOrdinalUnchecked() {
		return readOrdinalRaw();
	}

	/**
	 * If x needs a different packed width than the old ordinal, the record is shrunk or enlarged
	 * by the difference at the field before packInt writes it; the position field and both arrays
	 * after it shift by that amount.
	 */
	private void writeOrdinalRaw(int x) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		int fo = fs;
		assert fo < end;

		// oldlen is the width of the ordinal now stored, measured from its bytes.
		int oldlen = packedIntLen(data, fo);

		int len = StoredObject.packedIntLen(x);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fo = start + relative;
			}
		}
		StoredObject.packInt(data, fo, x);

	}

	void setOrdinal(int x) {
		checkWriteAuthority();
		writeOrdinalRaw(x);

	}

	private void setOrdinalUnchecked(int x) {
		writeOrdinalRaw(x);
	}

	/**
	 * The position follows the ordinal, which is stepped over by its packed width.
	 */
	private int readPositionRaw() {
		checkInterrupt();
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		// One more packed int, the ordinal, is stepped over to reach the position.
		fs += StoredObject.packedIntLen(data, fs);
		assert fs < end;
		return StoredObject.unpackInt(data, fs);
	}

	int getPosition() {
		checkReadAuthority();
		return readPositionRaw();
	}

	private int getPositionUnchecked() {
		return readPositionRaw();
	}

	/**
	 * Same resize-then-write steps as writeOrdinalRaw, one field further on.
	 */
	private void writePositionRaw(int x) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		// Steps over the ordinal to reach the position.
		fs += packedIntLen(data, fs);
		int fo = fs;
		assert fo < end;

		int oldlen = packedIntLen(data, fo);

		int len = StoredObject.packedIntLen(x);
		if (len < oldlen)
			shrinkObject(data, slot, fo, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fo = start + relative;
			}
		}
		StoredObject.packInt(data, fo, x);

	}

	void setPosition(int x) {
		checkWriteAuthority();
		writePositionRaw(x);

	}

	private void setPositionUnchecked(int x) {
		writePositionRaw(x);
	}

	/**
	 * Reads the node array's capacity, stored after the position and followed by the array's root
	 * link. Unlike the raw field readers, it calls neither checkInterrupt nor an authority check.
	 */
	int getNodeCapacity() {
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		// Steps over the referenced link, the ordinal and the position to land on the node
		// capacity.
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		return StoredObject.unpackInt(data, fs);
	}

	/**
	 * Grows the node array by 32 entries. extendArrayCapacity is given the old capacity and the
	 * absolute root and returns the new root. Because that call can allocate, the slot is resolved
	 * again afterwards and the capacity field found from its saved distance from start. The
	 * capacity and root pair is then rewritten as one region, resized by the difference between
	 * the old and new encodings.
	 */
	private void growNodeCapacity() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = StoredObject.unpackInt(data, fs);

		// The capacity's width locates the root link that follows it; the two are rewritten
		// together below.
		int capacitylen = StoredObject.packedIntLen(data, fs);
		long rootdiff = unpackLong(data, fs + capacitylen);
		// A stored root of 0 means the array has no storage yet; any other value is relative to
		// this object, like the links.
		long root = rootdiff == 0 ? 0 : getPageAndSlot() + getRelDiff(rootdiff);
		int newcapacity = capacity + 32;

		// Kept as a distance from start so it still points at the capacity field if the record
		// moves.
		int rel = fs - start;
		long newroot = extendArrayCapacity(capacity, root);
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		fs = start + rel;

		// The new root is encoded relative to this object's page-and-slot again before being
		// stored.
		long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
		// oldlen covers the old capacity and root, and len covers the new pair, so a change in
		// either width resizes the record once.
		int oldlen = capacitylen + packedLongLen(rootdiff);
		int newcapacitylen = StoredObject.packedLongLen(newcapacity);
		int len = newcapacitylen + StoredObject.packedLongLen(newrootdiff);
		if (len < oldlen)
			shrinkObject(data, slot, fs, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(data, slot, fs, len - oldlen)) {
				int relative = fs - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fs = start + relative;
			}
		}
		// Capacity is written first and the root right after it, at the offset given by the new
		// capacity's packed width.
		packInt(data, fs, newcapacity);
		StoredObject.packLong(data, fs + newcapacitylen, newrootdiff);

	}

	/**
	 * Grows in steps of 32 until the capacity reaches x: from 0, x = 70 takes three steps and
	 * leaves 96. An x at or below the current capacity changes nothing.
	 */
	void ensureNodeCapacity(int x) {
		while (getNodeCapacity() < x) {
			growNodeCapacity();
		}
	}

	/**
	 * Returns entry x of the node array. The capacity and the root, turned back into an absolute
	 * id, are passed to getPackedArrayEntry; a result of 0 marks an empty entry and gives null.
	 * Any other id is loaded as a DomNodeHandle, under this node's version context when it has
	 * one. Entries are passed and returned as absolute ids, unlike the links.
	 */
	DomNodeHandle getNodeEntry(int x) {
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = StoredObject.unpackInt(data, fs);

		fs += StoredObject.packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		// The root is stored relative to this node; turning it back into an absolute id lets
		// getPackedArrayEntry find the array's storage. A 0 stays 0, meaning no storage yet.
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		long id = getPackedArrayEntry(capacity, root, x);
		if (id == 0) return null;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		if (getVersionContext() != null) return DomNodeHandle.loadHandleVersioned(idpage, idslot, getVersionContext());
		return DomNodeHandle.loadHandle(idpage, idslot);
	}

	/**
	 * Stores the target's absolute page-and-slot, or 0 for null, at index x through
	 * setPackedArrayEntry. The record's own bytes are not changed, so a read-only view of them is
	 * enough. DeserializeFrame calls ensureNodeCapacity before setting entries.
	 */
	void setNodeEntry(int x, DomNodeHandle s) {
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = StoredObject.unpackInt(data, fs);

		fs += StoredObject.packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		long id = s == null ? 0 : s.getPageAndSlot();
		setPackedArrayEntry(capacity, root, x, id);

	}

	/**
	 * Passes the node array's capacity and absolute root to deleteArrayNodes; the capacity and
	 * root fields in the record are left as they are.
	 */
	private void deleteNodeEntries() {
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = StoredObject.unpackInt(data, fs);

		fs += StoredObject.packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		deleteArrayNodes(capacity, root);
	}

	/**
	 * Reads the attribute array's capacity, which comes after the node array's pair.
	 */
	int getAttributeCapacity() {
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		// From the referenced link on, the walk steps over the referenced link, the ordinal, the
		// position, the node capacity and the node root, in that order.
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		int capacity = StoredObject.unpackInt(data, fs);

		return capacity;
	}

	/**
	 * Same 32-entry growth as growNodeCapacity, applied to the attribute pair. Its offset depends
	 * on the width of the node pair before it, so it is walked afresh on each call.
	 */
	private void growAttributeCapacity() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);

		if (end <= start) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		int capacity = StoredObject.unpackInt(data, fs);

		int capacitylen = StoredObject.packedIntLen(data, fs);
		long rootdiff = unpackLong(data, fs + capacitylen);
		long root = rootdiff == 0 ? 0 : getPageAndSlot() + getRelDiff(rootdiff);
		// The attribute array grows by the same 32 entries as the node array.
		int newcapacity = capacity + 32;

		int rel = fs - start;
		// extendArrayCapacity can allocate, so rel saves the field's distance from start and the
		// slot is resolved again afterwards.
		long newroot = extendArrayCapacity(capacity, root);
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		fs = start + rel;

		long newrootdiff = getAbsDiff(newroot - getPageAndSlot());
		int oldlen = capacitylen + packedLongLen(rootdiff);
		int newcapacitylen = StoredObject.packedLongLen(newcapacity);
		int len = newcapacitylen + StoredObject.packedLongLen(newrootdiff);
		if (len < oldlen)
			shrinkObject(data, slot, fs, oldlen - len);
		else if (len > oldlen) {
			if (enlarge(data, slot, fs, len - oldlen)) {
				int relative = fs - start;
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
					long refps;
					if (data[start] == -128)
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					else
						refps = getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27):slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);

					assert end > start;
				}
				fs = start + relative;
			}
		}
		// The new capacity and root are written as a pair at the resolved field.
		packInt(data, fs, newcapacity);
		StoredObject.packLong(data, fs + newcapacitylen, newrootdiff);

	}

	/**
	 * Loops until the attribute capacity reaches x, 32 entries at a time.
	 */
	void ensureAttributeCapacity(int x) {
		while (getAttributeCapacity() < x) {
			growAttributeCapacity();
		}
	}

	/**
	 * Attribute entries work like node entries: capacity and absolute root feed
	 * getPackedArrayEntry, 0 gives null, and other ids load as DomNotation, versioned when a
	 * context is set.
	 */
	DomNotation getAttributeEntry(int x) {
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		int capacity = StoredObject.unpackInt(data, fs);

		fs += StoredObject.packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		long id = getPackedArrayEntry(capacity, root, x);
		if (id == 0) return null;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		if (getVersionContext() != null) return DomNotation.loadNotationVersioned(idpage, idslot, getVersionContext());
		return DomNotation.newDomNotation(idpage, idslot);
	}

	/**
	 * Stores an absolute id, or 0 for null, at index x of the attribute array without resizing the
	 * record.
	 */
	void setAttributeEntry(int x, DomNotation s) {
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		int capacity = StoredObject.unpackInt(data, fs);

		fs += StoredObject.packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		long id = s == null ? 0 : s.getPageAndSlot();
		setPackedArrayEntry(capacity, root, x, id);

	}

	/**
	 * Frees the attribute array's storage through deleteArrayNodes, leaving the record's fields
	 * unchanged.
	 */
	private void deleteAttributeEntries() {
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedLongLen(data, fs);
		int capacity = StoredObject.unpackInt(data, fs);

		fs += StoredObject.packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		deleteArrayNodes(capacity, root);
	}

	/**
	 * Frees the out-of-line storage behind whichever of the name, system id and public id hold
	 * big-string ids; inline strings need nothing. The walk follows the same field order as the
	 * readers and tests each string's first content byte for the 0 marker, only when its length is
	 * nonzero.
	 */
	@Override
	protected void deleteAnyBigStrings() {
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start + getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0)
			fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0)
			fs += packedLongLen(data, fs);
		int stringstart = fs;
		assert fs < end;
		int stringlength = StoredObject.unpackInt(data, fs);

		stringstart += StoredObject.packedIntLen(stringlength);
		assert stringstart <= end;
		// A big name's id is freed through deleteBigString; the record's own bytes are read but
		// not changed.
		if (data[stringstart] == 0 && stringlength > 0) {
			assert stringlength == 8:stringlength;
			long stringId = getBigStringId(data, stringstart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		}
		// Steps over the whole name, prefix plus stored length, to reach the system id.
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) {
			stringstart = fs;
			assert fs < end;
			stringlength = StoredObject.unpackInt(data, fs);

			stringstart += StoredObject.packedIntLen(stringlength);
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8:stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
		// The system id is stepped over in its own test after its check, so the public id is
		// looked for at the right offset.
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0)
			fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) {
			stringstart = fs;
			assert fs < end;
			stringlength = StoredObject.unpackInt(data, fs);

			stringstart += StoredObject.packedIntLen(stringlength);
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8:stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Releases the storage of both packed arrays, node entries first, then attributes.
	 */
	@Override
	protected void deleteAnyArrayNodes() {
		deleteNodeEntries();
		deleteAttributeEntries();
	}

	/**
	 * Builds a wrapper for the same page and slot as seen through another session. The original
	 * page is flushed first, then fetched again by id through the given session; the slot number
	 * and any version context are carried over.
	 */
	public DomDocumentType cloneNode(Session session) {
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());

		if (getVersionContext() != null) return wrapSlotVersioned(clonePage, getSlot(), getVersionContext());
		return wrapSlot(clonePage, getSlot());
	}

	/**
	 * Writes the first part of the record to the stream and leaves the rest to a SerializeFrame.
	 * The three header bytes go out first, and the stored previous and next links are skipped
	 * rather than written. The name and any present ids follow as UTF-8 bytes or, for big strings,
	 * through serializeBigString. The referenced DTD is loaded and queued as an
	 * ObjectSerializeStep, pushed above the frame, which holds the cursor at the ordinal.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter writer, SerialFrame stack) throws IOException {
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		// hasTypeByte returns false, so byte 0 is always written.
		if (! hasTypeByte(data, start)) {
			// write type byte
			int byte_temp = data[fs];
			writer.writeByte((byte) byte_temp);
			fs += 1;
		}
		if (! isCompactLayout(data, start)) {
			// write flags byte
			int byte_temp = data[fs];
			// Bits 5 and 4 are forced on in the copy written out, matching the sibling links being
			// skipped below; the stream carries no sibling links, and the rebuilt record starts
			// with both absent.
			byte_temp |= 1 << 5;
			byte_temp |= 1 << 4;
			writer.writeByte((byte) byte_temp);
			fs += 1;
		}
		if (! hasExtraByte(data, start)) {
			int byte_temp = data[fs];
			writer.writeByte((byte) byte_temp);
			fs += 1;
		}
		// The parent link is read only to step over it and is not written; neither are previous
		// and next when present.
		long packed_temp = unpackLong(data, fs);
		fs += packedLongLen(packed_temp);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) {
			long packed_temp1 = unpackLong(data, fs);
			fs += packedLongLen(packed_temp1);
		}
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) {
			long packed_temp1 = unpackLong(data, fs);
			fs += packedLongLen(packed_temp1);
		}
		assert fs < end;

		int len = StoredObject.unpackInt(data, fs);
		fs += StoredObject.packedIntLen(len);
		assert fs <= end;
		// A big string is written through serializeBigString using its id, and inline content as
		// its UTF-8 bytes; fs then moves by the stored length, which is 8 for a big string.
		if (data[fs] == 0 && len > 0) {
			assert len == 8;
			long stringId = getBigStringId(data, fs);
			serializeBigString(writer, getSession(), stringId);
		}
		else
			writer.writeUtf8Bytes(data, fs, len);
		fs += len;
		// The system id is written only when bit 7 is clear, in the same inline-or-big form; the
		// public id follows under bit 6.
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) {
			assert fs < end;

			int len1 = StoredObject.unpackInt(data, fs);
			fs += StoredObject.packedIntLen(len1);
			assert fs <= end;
			if (data[fs] == 0 && len1 > 0) {
				assert len1 == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(writer, getSession(), stringId);
			}
			else
				writer.writeUtf8Bytes(data, fs, len1);
			fs += len1;
		}
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) {
			assert fs < end;

			int len1 = StoredObject.unpackInt(data, fs);
			fs += StoredObject.packedIntLen(len1);
			assert fs <= end;
			if (data[fs] == 0 && len1 > 0) {
				assert len1 == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(writer, getSession(), stringId);
			}
			else
				writer.writeUtf8Bytes(data, fs, len1);
			fs += len1;
		}
		// The referenced DTD link is decoded here so its object can be queued; a stored 0 gives
		// null.
		long packed = unpackLong(data, fs);
		fs += packedLongLen(packed);
		DtdDocument r;

		if (packed == 0)
			r = null;
		else {
			long diff = getRelDiff(packed);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			r = DtdDocument.loadDtd(idpage, idslot);
		}

		// The frame keeps fs, now at the ordinal, for the remaining fields; the
		// ObjectSerializeStep for the DTD is pushed after it, on top of the frame.
		stack = new SerializeFrame(slotpage, start, end, fs, stack);
		stack = new ObjectSerializeStep(r, stack);

		return stack;
	}

	/**
	 * Rebuilds a record from the stream. The three header bytes are read first, and the flags byte
	 * decides which optional fields get space. The new slot is allocated on the current owner's
	 * page and bound to this object before any setter runs, because the setters find fields
	 * through getPage and getSlot. The string fields are filled here; the referenced DTD, ordinal,
	 * position and arrays are completed by the steps pushed at the end.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		// bytePositions maps each header index to its byte position; here it is the identity 0, 1,
		// 2, so flags[bytePositions[1]] is the flags byte.
		byte[] flags = new byte[3];
		int[] bytePositions = new int[3];
		byte flag = deserializer.readByte();
		bytePositions[0] = 0;
		flags[0] = flag;
		byte flag1 = deserializer.readByte();
		bytePositions[1] = 1;
		flags[1] = flag1;
		byte flag2 = deserializer.readByte();
		bytePositions[2] = 2;
		flags[2] = flag2;
		Session session = deserializer.getSession();
		// Each field is first given its smallest size, one byte, or two for each capacity/root
		// pair, and the setters below enlarge as needed. With both ids present and both sibling
		// links flagged absent, len = 3 + 1 parent + 1 name + 1 + 1 ids + 1 referenced + 1 ordinal
		// + 1 position + 2 + 2 = 14.
		int len = 3;

		len += 1;
		if ((flags[bytePositions[1]] & (1 << 5)) == 0) len += 1;
		if ((flags[bytePositions[1]] & (1 << 4)) == 0) len += 1;
		len += 1;
		if ((flags[bytePositions[1]] & (1 << 7)) == 0) len += 1;
		if ((flags[bytePositions[1]] & (1 << 6)) == 0) len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 2;
		len += 2;
		// The record is allocated on the page of the object currently being deserialized into, as
		// given by currentOwner.
		StoredObject owner = deserializer.currentOwner();

		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The three header bytes, flags included, are copied in before any setter runs, because
		// the setters read the flags to find each field.
		for (int i = 0; i < 3; i++)
			data[start + i] = flags[i];
		// Binds this object to the new slot, since the unchecked setters find the record through
		// getPage and getSlot.
		setPageAndSlot(page, slot);
		String name = deserializer.readString();
		// The name is always in the stream; each id is read only when the flags mark it present,
		// matching what serializeFields wrote.
		setNameUnchecked(name);
		if ((flags[bytePositions[1]] & (1 << 7)) == 0) {
			String systemId = deserializer.readString();
			setSystemIdUnchecked(systemId);
		}
		if ((flags[bytePositions[1]] & (1 << 6)) == 0) {
			String publicId = deserializer.readString();
			setPublicIdUnchecked(publicId);
		}

		// A type byte of -128 marks a null referenced DTD; any other value selects the subtype
		// passed to DtdDocument.createDtdOfType.
		int type = deserializer.readByte();
		if (type == -128) stack = new DeserializeFrame(null, flags, bytePositions, stack);
		else {
			DtdDocument referenced = DtdDocument.createDtdOfType(null, 0, type);
			stack = new DeserializeFrame(referenced, flags, bytePositions, stack);
			// The ObjectDeserializeStep is pushed after the frame, so it sits above it; the frame
			// later links the DTD that step fills.
			stack = new ObjectDeserializeStep(referenced, stack);
		}
		return stack;
	}

	/**
	 * Reports each object this node points to: the four links, the storage behind both packed
	 * arrays through addPackedArrayNodes, each array entry, and finally addNonXodObjectReferences.
	 * The unchecked getters are used, so no authority check is made during the walk. Both arrays
	 * are located by the same field walk as their readers, from a freshly resolved slot.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		DomNode parent = getParentUnchecked();
		addReference(seen, objectsToProcess, parent);
		DomNode previous = getPreviousUnchecked();
		addReference(seen, objectsToProcess, previous);
		DomNode next = getNextUnchecked();
		addReference(seen, objectsToProcess, next);
		DtdDocument referenced = getReferencedNodeUnchecked();
		addReference(seen, objectsToProcess, referenced);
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
			long refps;
			if (data[start] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			else
				refps = getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27):slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;

		fs += getDataOffset(data, start);
		fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 5)) == 0) fs += packedLongLen(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 4)) == 0) fs += packedLongLen(data, fs);
		fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 7)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		if (! isCompactLayout(data, start) && (data[start + getFlagsOffset(data, start)] & (1 << 6)) == 0) fs += StoredObject.packedIntLen(data, fs) + StoredObject.unpackInt(data, fs);
		fs += packedLongLen(data, fs);
		fs += packedIntLen(data, fs);
		fs += packedIntLen(data, fs);
		int capacity = StoredObject.unpackInt(data, fs);

		fs += StoredObject.packedIntLen(data, fs);
		assert fs < end;
		long root = unpackLong(data, fs);
		if (root != 0)
			root = getPageAndSlot() + getRelDiff(root);
		// addPackedArrayNodes records the array's own storage objects; the loop then adds each
		// entry, visiting every index below the capacity, including empty ones, which getNodeEntry
		// returns as null.
		addPackedArrayNodes(seen, capacity, root);
		for (int i = 0; i < capacity; i++) {
			DomNodeHandle handle = getNodeEntry(i);
			addReference(seen, objectsToProcess, handle);
		}
		// The slot is resolved again from getPage for the attribute pair, with its own start and
		// offset walk.
		Page attrSlotpage = getPage();
		byte[] attrData = attrSlotpage.getDataReadOnly();
		int attrSlot = getSlot();
		int attrOffset = getOffset(attrData, attrSlot);
		int attrStart = Page.readUnsignedShort(attrData, attrOffset);
		int attrEnd = Page.readUnsignedShort(attrData, attrOffset - 2);

		if (attrEnd <= attrStart) {
			 throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (attrData[attrStart] <= -127) {
			long refps;
			if (attrData[attrStart] == -128)
				refps = getPageAndSlot() + getRelDiff(unpackLong(attrData, attrStart + 1));
			else
				refps = getForwardedOid();
			attrSlotpage = getPageFromPS(refps);
			attrData = attrSlotpage.getDataReadOnly();
			attrSlot = getSlotFromPS(refps);
			assert attrSlot < Page.readUnsignedShort(attrData, 27):attrSlot;
			attrOffset = getOffset(attrData, attrSlot);
			attrStart = Page.readUnsignedShort(attrData, attrOffset);
			attrEnd = Page.readUnsignedShort(attrData, attrOffset - 2);

			assert attrEnd > attrStart;
		}
		int attrFs = attrStart;

		attrFs += getDataOffset(attrData, attrStart);
		attrFs += packedLongLen(attrData, attrFs);
		if (! isCompactLayout(attrData, attrStart) && (attrData[attrStart + getFlagsOffset(attrData, attrStart)] & (1 << 5)) == 0) attrFs += packedLongLen(attrData, attrFs);
		if (! isCompactLayout(attrData, attrStart) && (attrData[attrStart + getFlagsOffset(attrData, attrStart)] & (1 << 4)) == 0) attrFs += packedLongLen(attrData, attrFs);
		attrFs += StoredObject.packedIntLen(attrData, attrFs) + StoredObject.unpackInt(attrData, attrFs);
		if (! isCompactLayout(attrData, attrStart) && (attrData[attrStart + getFlagsOffset(attrData, attrStart)] & (1 << 7)) == 0) attrFs += StoredObject.packedIntLen(attrData, attrFs) + StoredObject.unpackInt(attrData, attrFs);
		if (! isCompactLayout(attrData, attrStart) && (attrData[attrStart + getFlagsOffset(attrData, attrStart)] & (1 << 6)) == 0) attrFs += StoredObject.packedIntLen(attrData, attrFs) + StoredObject.unpackInt(attrData, attrFs);
		attrFs += packedLongLen(attrData, attrFs);
		attrFs += packedIntLen(attrData, attrFs);
		attrFs += packedIntLen(attrData, attrFs);
		attrFs += packedIntLen(attrData, attrFs);
		attrFs += packedLongLen(attrData, attrFs);
		int attrCapacity = StoredObject.unpackInt(attrData, attrFs);

		attrFs += StoredObject.packedIntLen(attrData, attrFs);
		assert attrFs < attrEnd;
		long attrRoot = unpackLong(attrData, attrFs);
		if (attrRoot != 0)
			attrRoot = getPageAndSlot() + getRelDiff(attrRoot);
		addPackedArrayNodes(seen, attrCapacity, attrRoot);
		for (int i = 0; i < attrCapacity; i++) {
			DomNotation handle = getAttributeEntry(i);
			addReference(seen, objectsToProcess, handle);
		}
		// References held outside these fields are added through addNonXodObjectReferences.
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	/**
	 * Cloning as a StoredObject goes through cloneNode.
	 */
	@Override
	public StoredObject cloneObjectTo(Session session) {
		return cloneNode(session);
	}

	/**
	 * Writes the fields that follow the referenced DTD, continuing from the cursor saved by
	 * serializeFields. The inherited field freeSlots serves as that cursor and slotPage as the
	 * page, and the cursor advances as each field is written.
	 */
	private class SerializeFrame extends PageSlotBase {
		SerializeFrame(Page slotpage, int start, int end, int fs, SerialFrame next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter writer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();

			// read/write ordinal
			assert freeSlots < end;

			// Ordinal and position are copied as their raw packed bytes rather than decoded and
			// re-encoded.
			int len = StoredNode.packedIntLen(data, freeSlots);
			writer.writeRawBytes(data, freeSlots, len);
			freeSlots += len;

			// read/write position
			assert freeSlots < end;

			int len1 = StoredNode.packedIntLen(data, freeSlots);
			writer.writeRawBytes(data, freeSlots, len1);
			freeSlots += len1;

			// read/write nodes
			int capacity = StoredObject.unpackInt(data, freeSlots);
			// The node array goes out as its capacity, a plain int, then one object per index; an
			// empty entry, id 0, is written as a null object. The root is relative to the outer
			// node, which is why StoredNode.this supplies the base.
			freeSlots += StoredObject.packedIntLen(capacity);
			long rootdiff = StoredObject.unpackLong(data, freeSlots);
			freeSlots += StoredObject.packedLongLen(rootdiff);
			long root = rootdiff == 0 ? 0 : StoredNode.this.getPageAndSlot() + StoredNode.getRelDiff(rootdiff);
			writer.writeInt(capacity);
			for (int i = 0; i < capacity; i++) {
				long id = StoredNode.this.getPackedArrayEntry(capacity, root, i);
				DomNodeHandle object;
				if (id == 0) object = null;
				else {
					Page idpage = StoredNode.this.getPageFromPS(id);
					int idslot = StoredObject.getSlotFromPS(id);
					// Handles are loaded here without the version context.
					object = DomNodeHandle.loadHandle(idpage, idslot);
				}
				writer.writeObject(object);
			}
			// read/write attributes
			int capacity1 = StoredObject.unpackInt(data, freeSlots);
			freeSlots += StoredObject.packedIntLen(capacity1);
			long rootdiff1 = StoredObject.unpackLong(data, freeSlots);
			freeSlots += StoredObject.packedLongLen(rootdiff1);
			long root1 = rootdiff1 == 0 ? 0 : StoredNode.this.getPageAndSlot() + StoredNode.getRelDiff(rootdiff1);
			// Attribute entries follow the same capacity-then-objects form, loaded as DomNotation.
			writer.writeInt(capacity1);
			for (int i = 0; i < capacity1; i++) {
				long id = StoredNode.this.getPackedArrayEntry(capacity1, root1, i);
				DomNotation object;
				if (id == 0) object = null;
				else {
					Page idpage = StoredNode.this.getPageFromPS(id);
					int idslot = StoredObject.getSlotFromPS(id);
					object = DomNotation.newDomNotation(idpage, idslot);
				}
				writer.writeObject(object);
			}
			// serializePostProcess runs after both arrays are written.
			StoredNode.this.serializePostProcess(writer);

			return stack;
		}
	}

	/**
	 * Completes deserialization once the referenced DTD's own step has run. It links that DTD,
	 * then reads the ordinal, the position and both arrays in the order SerializeFrame writes
	 * them. Each array is grown to the streamed capacity before its entries are set.
	 */
	private class DeserializeFrame extends DeserializeStep {
		private final DtdDocument value;
		private final byte[] flags;
		private final int[] bytePositions;

		DeserializeFrame(DtdDocument value, byte[] flags, int[] bytePositions, DeserializeStep stack) {
			super(stack);
			this.value = value;
			this.flags = flags;
			this.bytePositions = bytePositions;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			// A null value means the stream marked no referenced DTD, and the link is left as
			// allocated.
			if (value != null) StoredNode.this.setReferencedNodeUnchecked(value);
			// The ordinal and position arrive as ints and go through the unchecked setters, which
			// resize their fields as needed.
			int value = deserializer.readInt();
			StoredNode.this.setOrdinalUnchecked(value);
			int value1 = deserializer.readInt();
			StoredNode.this.setPositionUnchecked(value1);
			// read/write node list
			int capacity = deserializer.readInt();
			// ensureNodeCapacity grows in steps of 32, so the result can exceed the streamed
			// capacity: from a capacity of 0, a streamed 40 leaves 64.
			StoredNode.this.ensureNodeCapacity(capacity);
			for (int i = 0; i < capacity; i++) {
				// A type byte of -128 marks an empty entry; it is skipped, and nothing is stored
				// at that index.
				int type = deserializer.readByte();
				if (type == -128)
				continue;
				// Any other entry is created by type, filled from the stream and then stored at
				// index i.
				DomNodeHandle object = DomNodeHandle.createHandleOfType(null, 0, type);
				deserializer.deserializeObject(object);
				StoredNode.this.setNodeEntry(i, object);
			}
			// read/write attribute list
			int attrCapacity = deserializer.readInt();
			// The attribute array is grown to its streamed capacity before its entries are set,
			// also in steps of 32.
			StoredNode.this.ensureAttributeCapacity(attrCapacity);
			for (int i = 0; i < attrCapacity; i++) {
				int type = deserializer.readByte();
				if (type == -128)
				continue;
				// Attribute entries are created as DomNotation and filled through readObject.
				DomNotation object = DomNotation.createNotationOfType(null, 0, type);
				deserializer.readObject(object);
				StoredNode.this.setAttributeEntry(i, object);
			}
			// deserializePostProcess runs after both arrays are filled.
			StoredNode.this.deserializePostProcess(deserializer);

			return stack;
		}

	}
}
