/*
 * Stores one node version as a packed record in a page slot and gives it typed getters, setters,
 * serialization and restore. Every accessor first resolves the slot's start and end offsets, then
 * follows a forwarding marker in the first byte to wherever the record now lives. It then walks
 * the packed fields in their fixed order to reach the one it needs. Flag bits in the first byte
 * record delta versioning (0x01), visibility (0x02), bit 0x10, modification (0x40), and the
 * absence of the optional value (0x04), comment (0x08) and encoding (0x20) fields, which changes
 * where later fields start. Writers resize a field in place with shrinkObject or enlarge, and
 * re-resolve the slot when enlarge relocates the record. Serialization and deserialization run as
 * linked stage objects, so each referenced object is handled between groups of this record's own
 * fields.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.core.util.Blob;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout after the two header bytes: the id string with its packed length prefix, the date
 * as a packed long and the creator as a packed int. Then come the element, attribute and text
 * references, the ordinal, the node and namespace references, the optional encoding string, the
 * sequence long, and the optional comment and value references. References hold a packed
 * difference from this record's own page-and-slot, and a raw 0 reads back as null for the element,
 * attribute, text, node and namespace fields.
 */
abstract class StoredNode extends Version2 {
	StoredNode(Page thePage, int slot) {
		super(thePage, slot);
	}

	/**
	 * Wraps a slot that already holds a record; no bytes are read or changed, so the slot must
	 * already hold a record of this layout.
	 */
	public static ItemVersion createRecord(Page page, int slot) {
		return new ItemVersion(page, slot);
	}

	public static ItemVersion createTypedRecord(Page page, int slot, int xfieldid) {
		return new ItemVersion(page, slot);
	}

	/**
	 * Builds a new record in two passes. The first sums the byte size and remembers where the id,
	 * date, creator and encoding will sit; the second allocates that many bytes on the parent's
	 * page and writes the values at the remembered offsets. Each reference and the ordinal get a
	 * single byte. The comment and value fields get no bytes, because their absent flags are set
	 * before returning.
	 */
	public static ItemVersion create(DomBasicLibraryChild parent, boolean Visible, String Id, long DateInternal, int CreatorUserId,
			String Encoding, boolean DeltaVersioning) {
		Session s = parent.getSession();
		boolean bigId = false;
		// An id whose encoding exceeds a third of the page is kept out of line, and only an 8-byte
		// string id goes into the record; with a 4096-byte page the limit is 1365, so a 2000-byte
		// id takes 8 bytes here.
		int lengthId = Page.encodedLength(Id);
		if (lengthId > s.getPageSize() / 3) {
			bigId = true;
			lengthId = 8;
		}
		// Starts with the two header bytes plus the id's length prefix, so offsetId points at the
		// first string byte, not at the prefix. If the prefix takes one byte, a 3-byte id lies at
		// offset 3 and the date starts at 6.
		int len = 2 + packedIntLen(lengthId);
		int offsetId = len;
		len += lengthId;
		// These offsets are relative to the record start and are applied once the slot's start is
		// known after allocation.
		int offsetDateInternal = len;
		len += packedLongLen(DateInternal);
		int offsetCreatorUserId = len;
		len += packedIntLen(CreatorUserId);
		/*
		 * One byte each for the six fields after the creator id.
		 */
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		// Both encoding offsets default to the position after the six single-byte fields and are
		// only used when Encoding is non-null. In that case offsetEncoding moves past the length
		// prefix while offsetLengthEncoding stays on it.
		int offsetEncoding = len;
		int lengthEncoding = 0;
		boolean bigEncoding = false;
		int offsetLengthEncoding = len;
		// A null encoding reserves no bytes at all; readers learn of that through flag 0x20, set
		// below, and skip straight to the sequence number.
		if (Encoding != null) {
			lengthEncoding = Page.encodedLength(Encoding);
			if (lengthEncoding > s.getPageSize() / 3) {
				bigEncoding = true;
				lengthEncoding = 8;
			}
			len += packedIntLen(lengthEncoding);
			offsetEncoding = len;
			len += lengthEncoding;
		}
		// This byte holds the sequence number; no space is added for the comment and value
		// references because flags 0x08 and 0x04 mark them absent.
		len += 1;
		// allocateObject returns page and slot packed into one long, which the next two calls
		// split apart.
		long ps = allocateObject(s, parent.getPageid(), len);
		Page page = getPageFromPS(s, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot directory entry gives the record's start; every later write in this method is
		// relative to it.
		int start = Page.readUnsignedShort(data, offset);
		// Clearing the byte first drops whatever the allocation left there before the visible bit
		// (0x02) and the delta-versioning bit (0x01) are ORed in.
		data[start] = 0;
		data[start] |= (Visible ? 1 : 0) << 1;
		data[start] |= (DeltaVersioning ? 1 : 0) << 0;
		// skipOne gives 1, so this writes 0xff into the second header byte; readers step over both
		// header bytes with skipTwo.
		data[start + skipOne(data, start)] = (byte) 0xff;
		// For an out-of-line id this length is 8, the size of the string id that setBigStringId
		// stores; readers assert that length whenever they find an out-of-line string.
		packInt(data, start + 2, lengthId);
		if (bigId) {
			long ownerId = parent.getPageid();
			long stringId = packBigString(s, ownerId, Id);
			// The page buffer is fetched again after packBigString, which allocates storage, so
			// the string id is written into the array the page currently holds.
			data = page.getDataReadWrite();
			setBigStringId(data, start + offsetId, stringId);
		} else {
			Page.writeString(data, start + offsetId, Id);
		}
		// The date and creator widths were measured from these same values, so they fill exactly
		// the bytes reserved for them.
		packLong(data, start + offsetDateInternal, DateInternal);
		packInt(data, start + offsetCreatorUserId, CreatorUserId);
		if (Encoding == null) {
			// Flag 0x20 tells every reader that no encoding bytes exist, so readSeqLong and the
			// later readers do not skip over a length prefix.
			data[start] |= 0x20;
		} else {
			packInt(data, start + offsetLengthEncoding, lengthEncoding);
			if (bigEncoding) {
				long ownerId = parent.getPageid();
				long stringId = packBigString(s, ownerId, Encoding);
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetEncoding, stringId);
			} else {
				Page.writeString(data, start + offsetEncoding, Encoding);
			}
		}
		// Flags 0x08 and 0x04 mark the comment and value references absent, matching the zero
		// bytes reserved for them; writeCommentRef and writeValueRef clear these bits and insert
		// the bytes when a reference is stored later.
		data[start] |= 8;
		data[start] |= 4;
		ItemVersion created = new ItemVersion(page, slot);
		return created;
	}

	@Override
	DomBasicLibraryChild getNode() {
		// The owner id is used directly as a page id, and the node is taken from slot 0 of that
		// page.
		long id = getOwnerId();
		Page p = getSession().getPage(id);
		return DomBasicLibraryChild.newDomBasicLibraryChild(p, 0);
	}

	private static int skipZero(byte[] data, int start) {
		return 0;
	}

	private static boolean isOptionalA(byte[] data, int start) {
		return false;
	}

	private boolean isLegacyLayout() {
		return false;
	}

	/**
	 * Width of the first header byte; the second header byte sits at start plus this value.
	 */
	private static int skipOne(byte[] data, int start) {
		return 1;
	}

	private static boolean isOptionalB(byte[] data, int start) {
		return false;
	}

	private boolean isTransient() {
		return false;
	}

	/**
	 * Width of both header bytes; every field walk begins at start plus this value.
	 */
	private static int skipTwo(byte[] data, int start) {
		return 2;
	}

	/**
	 * Reads flag bit 0x40 from the first byte of the resolved record. A first byte of 0x43, for
	 * example, reads as modified and also carries the visible and delta-versioning bits.
	 */
	@Override
	public boolean isModified() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		// The slot directory keeps the record start at offset and its end two bytes earlier. An
		// end not above start means the slot holds no record, which is reported as error 104 with
		// the class name, page id and slot.
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			// A first byte of -128 (0x80) marks a forward stored as a packed relative difference
			// right after the marker, added to this record's page-and-slot; -127 (0x81) takes the
			// target from getForwardedOid. The flag bits in use stay within 0x7f, so a record's
			// own first byte is never mistaken for a marker.
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// The unsigned short at page offset 27 bounds the slot numbers on the target page, so
			// a forward to a slot past it fails here when assertions are enabled.
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			// At the forwarded location an empty slot is caught only by this assertion, not by the
			// error 104 check used for the home slot.
			assert (end > start);
		}

		/*
		 * Reading the bit.
		 */
		int pos = start;
		return (data[pos] & 0x40) != 0;
	}

	/**
	 * Changes only bit 0x40 of the resolved first byte; the record is never resized. Both the home
	 * and the forwarded page are opened read-write, so the bit lands in the writable copy of
	 * whichever page holds the record.
	 */
	@Override
	public void setModified(boolean value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Forwarding the layout of legacy objects.
		 */
		if (isLegacyLayout()) {
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}

			/*
			 * Following forwarding.
			 */
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : slot;

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert (end > start);
			}
		}

		/*
		 * Writing the bit.
		 */
		int pos = start;
		// Only bit 0x40 changes; the other flag bits in the same byte, including the
		// optional-field markers, keep their values.
		if (value) {
			data[pos] |= 0x40;
		} else {
			data[pos] &= ~0x40;
		}
	}

	/**
	 * Reads bit 0x10, the same bit that setHidden writes.
	 */
	@Override
	boolean isCheckedOut() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the bit.
		 */
		int pos = start;
		return (data[pos] & 0x10) != 0;
	}

	/**
	 * Writes bit 0x10, which isCheckedOut reads back, leaving the remaining flag bits untouched.
	 */
	@Override
	void setHidden(boolean value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Forwarding the layout of legacy objects.
		 */
		if (isLegacyLayout()) {
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}

			/*
			 * Following forwarding.
			 */
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : slot;

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert (end > start);
			}
		}

		/*
		 * Writing the bit.
		 */
		int pos = start;
		if (value) {
			data[pos] |= 0x10;
		} else {
			data[pos] &= ~0x10;
		}
	}

	/**
	 * Reads bit 0x02, which create sets from its Visible argument and setVisible changes later.
	 */
	@Override
	public boolean isVisible() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the bit.
		 */
		int pos = start;
		return (data[pos] & 0x02) != 0;
	}

	/**
	 * Toggles bit 0x02 in the resolved first byte; no authority check is made here, unlike setId
	 * and the other checked setters.
	 */
	void setVisible(boolean value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Forwarding the layout of legacy objects.
		 */
		if (isLegacyLayout()) {
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}

			/*
			 * Following forwarding.
			 */
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : slot;

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert (end > start);
			}
		}

		/*
		 * Writing the bit.
		 */
		int pos = start;
		if (value) {
			data[pos] |= 0x02;
		} else {
			data[pos] &= ~0x02;
		}
	}

	/**
	 * Reads bit 0x01, set at creation from the DeltaVersioning argument.
	 */
	@Override
	boolean isDeltaVersioning() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the bit.
		 */
		int pos = start;
		return (data[pos] & 0x01) != 0;
	}

	/**
	 * Toggles bit 0x01; like setVisible, it performs no write-authority check.
	 */
	void setDeltaVersioning(boolean value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Forwarding the layout of legacy objects.
		 */
		if (isLegacyLayout()) {
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			}

			/*
			 * Following forwarding.
			 */
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
				slotpage = getPageFromPS(refps);
				data = slotpage.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : slot;

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert (end > start);
			}
		}

		/*
		 * Writing the bit.
		 */
		int pos = start;
		if (value) {
			data[pos] |= 0x01;
		} else {
			data[pos] &= ~0x01;
		}
	}

	/**
	 * Reads the id, which always begins right after the two header bytes, so no other field has to
	 * be skipped; checkInterrupt runs first, as in every field reader here.
	 */
	private String readIdString() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		assert (pos < end);
		// The length prefix is read first and its own width is derived from the value, so pos
		// lands on the first string byte; for an empty id stringend equals pos.
		int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		int stringend = pos + stringlength;
		assert (pos <= end);
		assert (stringend <= end);
		// A zero first byte with a nonzero length marks an out-of-line string whose 8-byte id is
		// stored here; an empty id fails the length test and decodes as an empty range below.
		if (data[pos] == 0 && stringend > pos) {
			assert (stringend - pos == 8);
			long stringId = getBigStringId(data, pos);
			return unpackBigString(getSession(), stringId);
		}
		return Page.decodeString(data, pos, stringend);
	}

	/**
	 * Checks read authority before reading; readIdDelegate reaches the same data without that
	 * check.
	 */
	@Override
	public String getId() {
		checkReadAuthority();
		return readIdString();
	}

	private String readIdDelegate() {
		return readIdString();
	}

	/**
	 * Replaces the id in place: it measures the stored prefix plus content, computes the new size,
	 * shrinks or enlarges the record at the field, then writes the new prefix and content.
	 * Example: an inline 5-byte id with a 1-byte prefix occupies 6 bytes; a 3-byte replacement
	 * needs 4, so 2 bytes are removed at valuePos.
	 */
	private void writeId(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the old field.
		 */
		long wasBigString = 0;
		int pos = start;
		pos += skipTwo(data, start);
		int valuePos = pos;
		assert (valuePos < end);
		int stringlength = unpackInt(data, valuePos);
		int stringlengthlength = packedIntLen(stringlength);
		int stringstart = valuePos + stringlengthlength;
		// oldlen covers the prefix and the stored bytes, which for an out-of-line string is the
		// 8-byte id, not the string's real length.
		int oldlen = stringlengthlength + stringlength;
		assert (stringlength >= 0);
		assert (stringstart <= end);
		// Keeps the old out-of-line string id so it can be refilled or deleted once the new
		// value's size is known.
		if (data[stringstart] == 0 && stringlength > 0) {
			assert (stringlength == 8) : stringlength;
			wasBigString = getBigStringId(data, stringstart);
		}
		int len = 0;
		boolean bigString = false;
		len = Page.encodedLength(value);
		// The same one-third-of-page limit as create, so a value that was inline at creation can
		// move out of line on a later write and back again.
		if (len > getPageSize() / 3) {
			bigString = true;
			len = 8;
		}
		int stringlength1 = len;
		int stringlengthlength1 = packedIntLen(stringlength1);
		len += stringlengthlength1;
		// shrinkObject removes the surplus bytes at valuePos, so the fields after the id need no
		// position update here.
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			// enlarge returns true when the record had to be moved to make room. The field's
			// offset from start is kept, and the slot is resolved again, forwarding included,
			// because start and the page may have changed.
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				// Restores the field position against the new start; for example, a field 2 bytes
				// into a record that moved to start 400 is now at 402.
				valuePos = start + relative;
			}
		}
		// The new prefix is written before the content so valuePos can then step past it by its
		// precomputed width.
		packInt(data, valuePos, stringlength1);
		valuePos += stringlengthlength1;
		if (bigString) {
			if (wasBigString != 0) {
				// Refilling keeps the same string id, so the 8 bytes already in the record stay
				// valid and are not rewritten.
				repackBigString(getSession(), getOwnerId(), wasBigString, value);
			} else {
				long stringId = packBigString(getSession(), getOwnerId(), value);
				// The buffer is fetched again after packBigString so the new id is written into
				// the page's current array.
				setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
			}
		} else {
			if (wasBigString != 0) {
				// The old out-of-line string is freed before the inline bytes overwrite its id,
				// and the buffer is fetched again after that call.
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			Page.writeString(data, valuePos, value);
		}
	}

	/**
	 * Checks write authority before replacing the id; writeIdDelegate skips the check and is used
	 * while restoring a record.
	 */
	void setId(String _value_) {
		checkWriteAuthority();
		writeId(_value_);
	}

	private void writeIdDelegate(String _value_) {
		writeId(_value_);
	}

	private long readDateInternal() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		// Skips the id by its prefix width plus stored length; with a 3-byte inline id and a
		// 1-byte prefix, pos moves from start+2 to start+6. An out-of-line id skips only its
		// 8-byte string id.
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		assert (pos < end);
		return unpackLong(data, pos);
	}

	/**
	 * Returns the date field stored right after the id.
	 */
	@Override
	long getTimestamp() {
		checkReadAuthority();
		return readDateInternal();
	}

	private long readDateInternalDelegate() {
		return readDateInternal();
	}

	/**
	 * Locates the date after the id and rewrites it as a packed long, resizing the record if the
	 * new value needs a different width than the old one.
	 */
	private void writeDateInternal(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Locating the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		int valuePos = pos;
		assert (valuePos < end);
		// The stored width is measured from the existing bytes while the new width comes from the
		// value, so a small date replaced by a large one triggers enlarge.
		int oldlen = packedLongLen(data, valuePos);
		int len = packedLongLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		// The value is packed only after resizing, so it always has exactly the width that
		// packedLongLen reported.
		packLong(data, valuePos, value);
	}

	/**
	 * Checks write authority; writeDateInternalDelegate writes the same field without it during
	 * restore.
	 */
	void setDateInternal(long _value_) {
		checkWriteAuthority();
		writeDateInternal(_value_);
	}

	private void writeDateInternalDelegate(long _value_) {
		writeDateInternal(_value_);
	}

	/**
	 * Reads the creator id, the third field, by skipping the id and the packed date.
	 */
	private int readCreatorUserId() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		// The date is skipped by the width of its packed bytes, measured from the data rather than
		// taken as a fixed size.
		pos += packedLongLen(data, pos);
		assert (pos < end);
		return unpackInt(data, pos);
	}

	/**
	 * Returns the creator field after a read-authority check.
	 */
	@Override
	int getCreatorId() {
		checkReadAuthority();
		return readCreatorUserId();
	}

	private int readCreatorUserIdDelegate() {
		return readCreatorUserId();
	}

	/**
	 * Rewrites the creator field as a packed int, resizing when its width changes and re-resolving
	 * the slot if enlarge moves the record.
	 */
	private void writeCreatorUserId(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Locating the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		int valuePos = pos;
		assert (valuePos < end);
		int oldlen = packedIntLen(data, valuePos);
		int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		// Written after any resize so the packed int fills exactly the bytes the record now holds
		// for it.
		packInt(data, valuePos, value);
	}

	void setCreatorUserId(int _value_) {
		checkWriteAuthority();
		writeCreatorUserId(_value_);
	}

	private void writeCreatorUserIdDelegate(int _value_) {
		writeCreatorUserId(_value_);
	}

	/**
	 * Reads the element reference, the first reference field, located after the id, date and
	 * creator.
	 */
	private UpdateQuery readElementRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		// The creator is skipped by its packed width; the reference is read from the next
		// position.
		pos += packedIntLen(data, pos);
		assert (pos < end);
		long raw = unpackLong(data, pos);
		// A raw value of 0 stores a null reference.
		if (raw == 0) {
			return null;
		}
		// The stored value encodes a difference; adding it to this record's own page-and-slot
		// gives the target, so a record at P holding difference d points at P + d.
		long diff = getRelDiff(raw);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return UpdateQuery.ofSlot(idpage, idslot);
	}

	/**
	 * Read-authority-checked access to the element reference; addAllReferences goes through the
	 * unchecked delegate instead.
	 */
	UpdateQuery getElementRef() {
		checkReadAuthority();
		return readElementRef();
	}

	private UpdateQuery readElementRefDelegate() {
		return readElementRef();
	}

	/**
	 * Stores the element reference as a packed difference from this record, or raw 0 for null,
	 * resizing the field to the new width.
	 */
	private void writeElementRef(UpdateQuery value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Locating the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		int valuePos = pos;
		assert (valuePos < end);
		int oldlen = packedLongLen(data, valuePos);
		long raw;
		if (value == null) {
			raw = 0;
		} else {
			// The difference is taken from this record's home page-and-slot, the same base the
			// readers add it back to.
			long diff = value.getPageAndSlot() - getPageAndSlot();
			// A reference to this record itself is rejected by the assertion; raw 0 is reserved
			// for null in the readers.
			assert (diff != 0) : diff;
			raw = getAbsDiff(diff);
		}
		// The packed width depends on the distance, so moving a reference to a farther target can
		// enlarge the record.
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		packLong(data, valuePos, raw);
	}

	/**
	 * Checks write authority before storing; ElementRestoreStage writes through
	 * writeElementRefDelegate without it.
	 */
	void setElementRef(UpdateQuery _value_) {
		checkWriteAuthority();
		writeElementRef(_value_);
	}

	private void writeElementRefDelegate(UpdateQuery _value_) {
		writeElementRef(_value_);
	}

	/**
	 * Reads the attribute reference, which follows the element reference, and decodes it to a
	 * VersionSpace, or null for raw 0.
	 */
	private VersionSpace readAttributeRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		// The element reference is skipped by its packed width without being resolved.
		pos += packedLongLen(data, pos);
		assert (pos < end);
		long raw = unpackLong(data, pos);
		if (raw == 0) {
			return null;
		}
		long diff = getRelDiff(raw);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return VersionSpace.ofSlot(idpage, idslot);
	}

	/**
	 * Returns the attribute reference after a read-authority check.
	 */
	@Override
	VersionSpace getAttributeRef() {
		checkReadAuthority();
		return readAttributeRef();
	}

	private VersionSpace readAttributeRefDelegate() {
		return readAttributeRef();
	}

	/**
	 * Writes the attribute reference at the position after the element reference, using the same
	 * null and difference encoding as the other reference writers.
	 */
	private void writeAttributeRef(VersionSpace value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Locating the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		int valuePos = pos;
		assert (valuePos < end);
		int oldlen = packedLongLen(data, valuePos);
		long raw;
		if (value == null) {
			raw = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert (diff != 0) : diff;
			raw = getAbsDiff(diff);
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		packLong(data, valuePos, raw);
	}

	@Override
	void setAttributeRef(VersionSpace _value_) {
		checkWriteAuthority();
		writeAttributeRef(_value_);
	}

	/**
	 * Writes the attribute reference without checking write authority, unlike setAttributeRef.
	 */
	@Override
	void setVersionSpaceOf(VersionSpace _value_) {
		writeAttributeRef(_value_);
	}

	/**
	 * Reads the text reference, third among the reference fields, decoded to a Branch or null.
	 */
	private Branch readTextRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		// Two packed longs, the element and attribute references, sit between the creator and this
		// field.
		pos += packedLongLen(data, pos);
		assert (pos < end);
		long raw = unpackLong(data, pos);
		if (raw == 0) {
			return null;
		}
		long diff = getRelDiff(raw);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return Branch.ofSlot(idpage, idslot);
	}

	@Override
	Branch getTextRef() {
		checkReadAuthority();
		return readTextRef();
	}

	private Branch readTextRefDelegate() {
		return readTextRef();
	}

	/**
	 * Writes the text reference after the element and attribute references, resizing to the new
	 * packed width.
	 */
	private void writeTextRef(Branch value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Locating the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		int valuePos = pos;
		assert (valuePos < end);
		int oldlen = packedLongLen(data, valuePos);
		long raw;
		if (value == null) {
			raw = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert (diff != 0) : diff;
			raw = getAbsDiff(diff);
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		packLong(data, valuePos, raw);
	}

	@Override
	void setTextRef(Branch _value_) {
		checkWriteAuthority();
		writeTextRef(_value_);
	}

	/**
	 * Same write as setTextRef without the authority check.
	 */
	@Override
	void setTextRefUnchecked(Branch _value_) {
		writeTextRef(_value_);
	}

	/**
	 * Reads the ordinal, a packed int stored after the three leading references.
	 */
	private int readOrdinal() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert (pos < end);
		// The ordinal is read as an int, so every later field walk measures its width with
		// packedIntLen.
		return unpackInt(data, pos);
	}

	@Override
	int getOrdinal() {
		checkReadAuthority();
		return readOrdinal();
	}

	private int readOrdinalDelegate() {
		return readOrdinal();
	}

	/**
	 * Rewrites the ordinal in place; a change in packed width shifts every later field.
	 */
	private void writeOrdinal(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Locating the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		int valuePos = pos;
		assert (valuePos < end);
		int oldlen = packedIntLen(data, valuePos);
		int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		packInt(data, valuePos, value);
	}

	@Override
	void setOrdinal(int _value_) {
		checkWriteAuthority();
		writeOrdinal(_value_);
	}

	private void writeOrdinalDelegate(int _value_) {
		writeOrdinal(_value_);
	}

	/**
	 * Reads the node reference that follows the ordinal, decoded to a Version2 or null.
	 */
	private Version2 readNodeRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// The ordinal is a packed int, so it is skipped with packedIntLen, unlike the references
		// around it.
		pos += packedIntLen(data, pos);
		assert (pos < end);
		long raw = unpackLong(data, pos);
		if (raw == 0) {
			return null;
		}
		long diff = getRelDiff(raw);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return Version2.ofSlot(idpage, idslot);
	}

	/**
	 * Returns the node reference after a read-authority check.
	 */
	@Override
	Version2 getNodeRef() {
		checkReadAuthority();
		return readNodeRef();
	}

	private Version2 readNodeRefDelegate() {
		return readNodeRef();
	}

	/**
	 * Writes the node reference after the ordinal using the shared difference encoding.
	 */
	private void writeNodeRef(Version2 value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Locating the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		int valuePos = pos;
		assert (valuePos < end);
		int oldlen = packedLongLen(data, valuePos);
		long raw;
		if (value == null) {
			raw = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert (diff != 0) : diff;
			raw = getAbsDiff(diff);
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		packLong(data, valuePos, raw);
	}

	@Override
	void setNodeRef(Version2 _value_) {
		checkWriteAuthority();
		writeNodeRef(_value_);
	}

	/**
	 * Writes the node reference without the write-authority check.
	 */
	@Override
	void setNodeRefUnchecked(Version2 _value_) {
		writeNodeRef(_value_);
	}

	/**
	 * Reads the namespace reference, the last field before the optional encoding; every position
	 * after it depends on the flag bits.
	 */
	private BranchAttachment readNamespaceRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		assert (pos < end);
		long raw = unpackLong(data, pos);
		if (raw == 0) {
			return null;
		}
		long diff = getRelDiff(raw);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return BranchAttachment.ofSlot(idpage, idslot);
	}

	/**
	 * Returns the namespace reference after a read-authority check.
	 */
	@Override
	public BranchAttachment getNamespaceRef() {
		checkReadAuthority();
		return readNamespaceRef();
	}

	private BranchAttachment readNamespaceRefDelegate() {
		return readNamespaceRef();
	}

	/**
	 * Writes the namespace reference, the last field whose position never depends on the flag
	 * bits, resizing at that position.
	 */
	private void writeNamespaceRef(BranchAttachment value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Locating the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		int valuePos = pos;
		assert (valuePos < end);
		int oldlen = packedLongLen(data, valuePos);
		long raw;
		if (value == null) {
			raw = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert (diff != 0) : diff;
			raw = getAbsDiff(diff);
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		packLong(data, valuePos, raw);
	}

	@Override
	public void setNamespaceRef(BranchAttachment _value_) {
		checkWriteAuthority();
		writeNamespaceRef(_value_);
	}

	private void writeNamespaceRefDelegate(BranchAttachment _value_) {
		writeNamespaceRef(_value_);
	}

	/**
	 * Reads the encoding, which exists only while flag 0x20 is clear; its position follows the
	 * namespace reference.
	 */
	private String readEncodingString() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		if (isOptionalA(data, start) || (data[start] & 0x20) != 0) {
			// With the absent flag set no bytes exist here, so null is returned without walking
			// the fields.
			return null;
		}
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert (pos < end);
		// Decoded the same way as the id: length prefix, then either inline bytes or an 8-byte
		// out-of-line string id.
		int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		int stringend = pos + stringlength;
		assert (pos <= end);
		assert (stringend <= end);
		if (data[pos] == 0 && stringend > pos) {
			assert (stringend - pos == 8);
			long stringId = getBigStringId(data, pos);
			return unpackBigString(getSession(), stringId);
		}
		return Page.decodeString(data, pos, stringend);
	}

	@Override
	String getEncoding() {
		checkReadAuthority();
		return readEncodingString();
	}

	private String readEncodingDelegate() {
		return readEncodingString();
	}

	/**
	 * Handles three transitions. Absent to present clears flag 0x20 and inserts the field after
	 * the namespace reference. Present to null sets the flag and removes the stored prefix and
	 * content. Present to present resizes as writeId does. oldlen 0 and valuePos 0 mark the case
	 * where no bytes exist yet.
	 */
	private void writeEncoding(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int oldlen = 0;
		int valuePos = 0;
		long wasBigString = 0;
		// The current flag decides whether there are stored bytes to measure.
		if (isOptionalA(data, start) || (data[start] & 0x20) != 0) {

			/*
			 * Forwarding the layout of legacy objects.
			 */
			if (isLegacyLayout()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
			}
			// The flag is cleared before the new value is inspected; a null value sets it again
			// below, leaving the field absent.
			data[start] &= ~0x20;
		} else {
			int pos = start;
			pos += skipTwo(data, start);
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			valuePos = pos;
			assert (valuePos < end);
			int stringlength = unpackInt(data, valuePos);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = valuePos + stringlengthlength;
			// oldlen includes the prefix, so the null branch can remove the whole field with one
			// shrink.
			oldlen = stringlengthlength + stringlength;
			assert (stringlength >= 0);
			assert (stringstart <= end);
			if (data[stringstart] == 0 && stringlength > 0) {
				assert (stringlength == 8) : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}

		/*
		 * Writing the field.
		 */
		boolean bigString = false;
		// Setting the flag and dropping oldlen bytes leaves the record laid out the way create
		// lays it out for a null encoding.
		if (value == null) {
			data[start] |= 0x20;
			if (oldlen != 0) {
				shrinkObject(data, slot, valuePos, oldlen);
			}
		} else {
			// valuePos stays 0 only when the field was absent; a real field position is always at
			// least start plus 2, so 0 cannot clash with one.
			if (valuePos == 0) {

				/*
				 * position of the string
				 */
				int pos = start;
				pos += skipTwo(data, start);
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedIntLen(data, pos);
				pos += packedLongLen(data, pos);
				pos += packedLongLen(data, pos);
				valuePos = pos;
			}

			int len = 0;
			len = Page.encodedLength(value);
			if (len > getPageSize() / 3) {
				bigString = true;
				len = 8;
			}

			/*
			 * Storing a String.
			 */
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);

			/*
			 * total length of the new string with string length.
			 */
			len += stringlengthlength;
			// For a newly inserted field oldlen is 0, so enlarge adds the full prefix and content.
			if (len < oldlen) {
				shrinkObject(data, slot, valuePos, oldlen - len);
			} else if (len > oldlen) {
				if (enlarge(data, slot, valuePos, len - oldlen)) {
					int relative = valuePos - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot()
								+ ")");
					}

					/*
					 * Following forwarding.
					 */
					if (data[start] <= -127) {
						long refps = data[start] == -128 ? getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
						slotpage = getPageFromPS(refps);
						data = slotpage.getDataReadWrite();
						slot = getSlotFromPS(refps);
						assert (slot < Page.readUnsignedShort(data, 27)) : slot;

						/*
						 * Checks on the slot.
						 */
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert (end > start);
					}
					valuePos = start + relative;
				}
			}
			// The prefix goes in first, then valuePos steps past it to where the content or the
			// out-of-line id belongs.
			packInt(data, valuePos, stringlength);

			/*
			 * position of the string.
			 */
			valuePos += stringlengthlength;
			if (bigString) {
				if (wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
				}
			} else {
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				// Inline content is written last, into the space the resize prepared.
				Page.writeString(data, valuePos, value);
			}
		}
	}

	@Override
	void setEncoding(String _value_) {
		checkWriteAuthority();
		writeEncoding(_value_);
	}

	private void writeEncodingDelegate(String _value_) {
		writeEncoding(_value_);
	}

	/**
	 * Reads the sequence number, stored after the namespace reference and, when present, the
	 * encoding.
	 */
	private long readSeqLong() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// The encoding is skipped only while flag 0x20 is clear; with it set, the sequence number
		// follows the namespace reference directly.
		if (!isOptionalA(data, start) && (data[start] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		assert (pos < end);
		return unpackLong(data, pos);
	}

	/**
	 * Returns the sequence field after a read-authority check.
	 */
	@Override
	long getSequenceNumber() {
		checkReadAuthority();
		return readSeqLong();
	}

	private long readSequenceNumberDelegate() {
		return readSeqLong();
	}

	/**
	 * Rewrites the sequence field, whose position depends on whether the encoding is present.
	 */
	private void writeSeqLong(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Locating the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if (!isOptionalA(data, start) && (data[start] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		int valuePos = pos;
		assert (valuePos < end);
		int oldlen = packedLongLen(data, valuePos);
		int len = packedLongLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		packLong(data, valuePos, value);
	}

	/**
	 * Writes the sequence field that getSequenceNumber reads, after a write-authority check.
	 */
	@Override
	void setCheckoutDate(long _value_) {
		checkWriteAuthority();
		writeSeqLong(_value_);
	}

	private void writeSeqLongDelegate(long _value_) {
		writeSeqLong(_value_);
	}

	/**
	 * Reads the comment reference, present only while flag 0x08 is clear, located after the
	 * sequence number.
	 */
	private CommentRef readCommentRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		if (isOptionalA(data, start) || (data[start] & 0x08) != 0) {
			// A record built by create has this flag set, so the comment reads as null until
			// setCommentRef stores one.
			return null;
		}
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if (!isOptionalA(data, start) && (data[start] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		// The sequence number, always present, is skipped before the comment position.
		pos += packedLongLen(data, pos);
		assert (pos < end);
		long raw = unpackLong(data, pos);
		long diff = getRelDiff(raw);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return CommentRef.ofSlot(idpage, idslot);
	}

	/**
	 * Returns the comment reference after a read-authority check.
	 */
	CommentRef getCommentRef() {
		checkReadAuthority();
		return readCommentRef();
	}

	private CommentRef readCommentRefDelegate() {
		return readCommentRef();
	}

	/**
	 * Follows the same three transitions as writeEncoding, using flag 0x08: it inserts the
	 * reference when absent, removes it and sets the flag for null, or resizes it in place.
	 */
	private void writeCommentRef(CommentRef value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int oldlen = 0;
		int valuePos = 0;
		if (isOptionalA(data, start) || (data[start] & 0x08) != 0) {

			/*
			 * Forwarding the layout of legacy objects.
			 */
			if (isLegacyLayout()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
			}
			// The flag is cleared before the value is checked; for a null value the branch below
			// sets it again.
			data[start] &= ~0x08;
		} else {
			int pos = start;
			pos += skipTwo(data, start);
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if (!isOptionalA(data, start) && (data[start] & 0x20) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos += packedLongLen(data, pos);
			valuePos = pos;
			assert (valuePos < end);
			oldlen = packedLongLen(data, valuePos);
		}

		/*
		 * Writing the field.
		 */
		if (value == null) {
			int pos = start;
			// Setting 0x08 and removing the stored bytes leaves no space for the comment, so a
			// present value reference now starts where the comment did.
			data[pos] |= 0x08;
			if (oldlen != 0) {
				shrinkObject(data, slot, valuePos, oldlen);
			}
			return;
		}
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert (diff != 0) : diff;
		long raw = getAbsDiff(diff);
		// valuePos 0 means no comment bytes existed, so the position after the sequence number is
		// computed now.
		if (valuePos == 0) {

			/*
			 * position of the reference
			 */
			int pos = start;
			pos += skipTwo(data, start);
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if (!isOptionalA(data, start) && (data[start] & 0x20) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos += packedLongLen(data, pos);
			valuePos = pos;
		}
		// When inserting, oldlen is 0 and enlarge adds the full packed width.
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		packLong(data, valuePos, raw);
	}

	/**
	 * Checks write authority; CommentRestoreStage writes through the unchecked delegate.
	 */
	void setCommentRef(CommentRef _value_) {
		checkWriteAuthority();
		writeCommentRef(_value_);
	}

	private void writeCommentRefDelegate(CommentRef _value_) {
		writeCommentRef(_value_);
	}

	/**
	 * Reads the value reference, the last field, present only while flag 0x04 is clear.
	 */
	private Blob readValueRef() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		if (isOptionalA(data, start) || (data[start] & 0x04) != 0) {
			// With 0x04 set no value bytes exist, which is the state create leaves.
			return null;
		}
		int pos = start;
		pos += skipTwo(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		if (!isOptionalA(data, start) && (data[start] & 0x20) == 0) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		// The comment reference is skipped only while it is present; otherwise the value follows
		// the sequence number.
		if (!isOptionalA(data, start) && (data[start] & 0x08) == 0) {
			pos += packedLongLen(data, pos);
		}
		assert (pos < end);
		long raw = unpackLong(data, pos);
		long diff = getRelDiff(raw);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return Blob.ofSlot(idpage, idslot);
	}

	/**
	 * Returns the value reference after a read-authority check.
	 */
	@Override
	Blob getBlobVersion() {
		checkReadAuthority();
		return readValueRef();
	}

	private Blob readValueRefDelegate() {
		return readValueRef();
	}

	/**
	 * Same transitions as writeCommentRef, controlled by flag 0x04 and positioned after the
	 * comment when that exists.
	 */
	private void writeValueRef(Blob value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		int oldlen = 0;
		int valuePos = 0;
		if (isOptionalA(data, start) || (data[start] & 0x04) != 0) {

			/*
			 * Forwarding the layout of legacy objects.
			 */
			if (isLegacyLayout()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
			}
			// 0x04 is cleared first; a null value sets it again below.
			data[start] &= ~0x04;
		} else {
			int pos = start;
			pos += skipTwo(data, start);
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if (!isOptionalA(data, start) && (data[start] & 0x20) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos += packedLongLen(data, pos);
			if (!isOptionalA(data, start) && (data[start] & 0x08) == 0) {
				pos += packedLongLen(data, pos);
			}
			valuePos = pos;
			assert (valuePos < end);
			oldlen = packedLongLen(data, valuePos);
		}

		/*
		 * Writing the field.
		 */
		if (value == null) {
			// Setting 0x04 and removing oldlen bytes makes the value absent; since it is the final
			// field, no later field has to move.
			int pos = start;
			data[pos] |= 0x04;
			if (oldlen != 0) {
				shrinkObject(data, slot, valuePos, oldlen);
			}
			return;
		}
		long diff = value.getPageAndSlot() - getPageAndSlot();
		assert (diff != 0) : diff;
		long raw = getAbsDiff(diff);
		// No value bytes existed, so the insertion point is found after the sequence number and
		// any comment.
		if (valuePos == 0) {

			/*
			 * position of the reference
			 */
			int pos = start;
			pos += skipTwo(data, start);
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedIntLen(data, pos);
			pos += packedLongLen(data, pos);
			pos += packedLongLen(data, pos);
			if (!isOptionalA(data, start) && (data[start] & 0x20) == 0) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			pos += packedLongLen(data, pos);
			if (!isOptionalA(data, start) && (data[start] & 0x08) == 0) {
				pos += packedLongLen(data, pos);
			}
			valuePos = pos;
		}
		int len = packedLongLen(raw);
		if (len < oldlen) {
			shrinkObject(data, slot, valuePos, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();

				/*
				 * Checks on the slot.
				 */
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}

				/*
				 * Following forwarding.
				 */
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? getPageAndSlot()
							+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
					slotpage = getPageFromPS(refps);
					data = slotpage.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert (slot < Page.readUnsignedShort(data, 27)) : slot;

					/*
					 * Checks on the slot.
					 */
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert (end > start);
				}
				valuePos = start + relative;
			}
		}
		packLong(data, valuePos, raw);
	}

	/**
	 * Checks write authority; ValueRestoreStage writes through the unchecked delegate.
	 */
	@Override
	void setBlobVersion(Blob _value_) {
		checkWriteAuthority();
		writeValueRef(_value_);
	}

	private void writeValueRefDelegate(Blob _value_) {
		writeValueRef(_value_);
	}

	/**
	 * Frees the out-of-line storage of the id and, when present, of the encoding. The record bytes
	 * themselves are only read, which is why a read-only buffer is used.
	 */
	@Override
	protected void deleteAnyBigStrings() {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Reading the field.
		 */
		int pos = start;
		pos += skipTwo(data, start);
		int stringstart = pos;
		assert (pos < end);
		int stringlength = unpackInt(data, pos);
		stringstart += packedIntLen(stringlength);
		assert (stringstart <= end);

		/*
		 * Deleting any bigstring.
		 */
		if (data[stringstart] == 0 && stringlength > 0) {
			// Same marker as the readers use: a zero first byte with a nonzero length, with the
			// length asserted to be 8.
			assert (stringlength == 8) : stringlength;
			long stringId = getBigStringId(data, stringstart);
			deleteBigString(getSession(), getOwnerId(), stringId);
		}
		// The walk continues from the id's prefix at pos, stepping over the id and the eight
		// fields from the date through the namespace reference to reach the encoding.
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedIntLen(data, pos);
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		// The encoding is examined only while flag 0x20 is clear; a null encoding has no bytes and
		// no out-of-line storage.
		if (!isOptionalA(data, start) && (data[start] & 0x20) == 0) {

			/*
			 * Deleting any bigstring.
			 */
			int stringstart1 = pos;
			assert (pos < end);
			int stringlength1 = unpackInt(data, pos);
			stringstart1 += packedIntLen(stringlength1);
			assert (stringstart1 <= end);
			if (data[stringstart1] == 0 && stringlength1 > 0) {
				assert (stringlength1 == 8) : stringlength1;
				long stringId = getBigStringId(data, stringstart1);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Flushes this page before the other session fetches the same page id, then wraps the same
	 * slot there.
	 */
	public ItemVersion cloneRecordForSession(Session session) {
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return createRecord(clonePage, getSlot());
	}

	/**
	 * Writes the header bytes, the id and the packed date and creator bytes, then decodes the
	 * element reference and hands off. The element's ObjectSerializeStep is pushed on top of
	 * FieldsSerializeStage, which resumes at pos with the remaining fields. The chain continues
	 * through StringSerializeStage, ReferenceSerializeStage and SerializeFinishStage.
	 */
	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();

		/*
		 * Checks on the slot.
		 */
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		/*
		 * Following forwarding.
		 */
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getPageAndSlot()
					+ getRelDiff(unpackLong(data, start + 1)) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : slot;

			/*
			 * Checks on the slot.
			 */
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert (end > start);
		}

		/*
		 * Writing the fields.
		 */
		int pos = start;
		// isOptionalA and isOptionalB return false, so both header bytes are written, matching the
		// two bytes deserializeFields reads.
		if (!isOptionalA(data, start)) {
			int value = data[pos];
			serializer.writeByte((byte) value);
			pos += 1;
		}
		if (!isOptionalB(data, start)) {
			int value = data[pos];
			serializer.writeByte((byte) value);
			pos += 1;
		}
		assert (pos < end);
		int len = unpackInt(data, pos);
		pos += packedIntLen(len);
		assert (pos <= end);
		// An out-of-line id is streamed from its separate storage; an inline id is written
		// straight from the page bytes.
		if (data[pos] == 0 && len > 0) {
			assert (len == 8);
			long stringId = getBigStringId(data, pos);
			serializeBigString(serializer, getSession(), stringId);
		} else {
			serializer.writeUtf8Bytes(data, pos, len);
		}
		// pos advances by the stored length, which is 8 for an out-of-line id.
		pos += len;
		assert (pos < end);
		int len1 = packedLongLen(data, pos);
		// The date and creator are copied as their packed bytes, without decoding.
		serializer.writeRawBytes(data, pos, len1);
		pos += len1;
		assert (pos < end);
		int len2 = packedIntLen(data, pos);
		serializer.writeRawBytes(data, pos, len2);
		pos += len2;
		// The element reference is decoded to an object, and pos advances by the width of its
		// packed raw value.
		long raw = unpackLong(data, pos);
		pos += packedLongLen(raw);
		UpdateQuery value;
		if (raw == 0) {
			value = null;
		} else {
			long diff = getRelDiff(raw);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			value = UpdateQuery.ofSlot(idpage, idslot);
		}
		// The fields stage is created first and the object step is pushed on it, so the object
		// step is at the head of the returned chain.
		stack = new FieldsSerializeStage(slotpage, start, end, pos, stack);
		stack = new ObjectSerializeStep(value, stack);
		return stack;
	}

	/**
	 * Restores a record from the stream into a fresh slot. It reads the two flag bytes, sizes and
	 * allocates a minimal record, copies the flags, rebinds this object to the new slot, writes
	 * the id, date and creator, and reads the element's type byte. ElementRestoreStage,
	 * NamespaceRestoreStage, CommentRestoreStage and ValueRestoreStage then restore the rest in
	 * that order. Each is pushed under the ObjectDeserializeStep of its object when that object is
	 * not null.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		// These arrays are shared by every restore stage; bytepos maps a flag index to its byte,
		// and bytepos[0] is 0, so the optional-field bits are read from flags[0].
		byte[] flags = new byte[2];
		int[] bytepos = new int[2];
		byte flag0 = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = flag0;
		byte flag1 = deserializer.readByte();
		bytepos[1] = 1;
		flags[1] = flag1;
		Session session = deserializer.getSession();

		/*
		 * Calculate the length.
		 */
		int len = 2;
		// One placeholder byte each for the nine mandatory fields (id prefix, date, creator,
		// element, attribute, text, ordinal, node, namespace) on top of the two header bytes;
		// writers later resize each to its real width. Example: flags with 0x08 and 0x04 set and
		// 0x20 clear give 2 + 9 + 1 for the encoding + 1 for the sequence = 13.
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		len += 1;
		// The encoding, comment and value fields get a byte only when their absent flag is clear,
		// the same rule the readers use to skip them.
		if ((flags[bytepos[0]] & 0x20) == 0) {
			len += 1;
		}
		len += 1;
		if ((flags[bytepos[0]] & 8) == 0) {
			len += 1;
		}
		if ((flags[bytepos[0]] & 4) == 0) {
			len += 1;
		}

		// The new record is placed on the page of the object the deserializer is currently
		// restoring.
		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		// Both flag bytes are copied verbatim, so the optional-field bits now on the page decide
		// which fields the restore writers place and which they skip.
		for (int i = 0; i < 2; i += 1) {
			data[start + i] = flags[i];
		}
		// Rebinding must come before the write delegates, because they resolve the record through
		// getPage and getSlot.
		setPageAndSlot(page, slot);
		String value = deserializer.readString();
		// The id writer grows or shrinks the one-byte placeholder to the real length, and moves
		// the string to out-of-line storage past a third of the page.
		writeIdDelegate(value);
		long value1 = deserializer.readLong();
		writeDateInternalDelegate(value1);
		int value2 = deserializer.readInt();
		writeCreatorUserIdDelegate(value2);
		int type = deserializer.readByte();
		// A type byte of -128 means the element reference is null and no object data follows.
		// Otherwise a placeholder object without a page is built from the type and restored by the
		// ObjectDeserializeStep pushed on top. ElementRestoreStage writes the reference
		// afterwards, once the object has a page-and-slot to measure the difference from.
		if (type == -128) { /* element == null */
			stack = new ElementRestoreStage(null, flags, bytepos, stack);
		} else {
			UpdateQuery value3 = UpdateQuery.ofSlotTyped(null, 0, type);
			stack = new ElementRestoreStage(value3, flags, bytepos, stack);
			stack = new ObjectDeserializeStep(value3, stack);
		}
		return stack;
	}

	/**
	 * Reads all seven references without authority checks and offers each to addReference, then
	 * calls addNonXodObjectReferences; comment and value read as null while their absent flags are
	 * set.
	 */
	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		UpdateQuery elementRef = readElementRefDelegate();
		addReference(seen, objectsToProcess, elementRef);
		VersionSpace attributeRef = readAttributeRefDelegate();
		addReference(seen, objectsToProcess, attributeRef);
		Branch textRef = readTextRefDelegate();
		addReference(seen, objectsToProcess, textRef);
		Version2 nodeRef = readNodeRefDelegate();
		addReference(seen, objectsToProcess, nodeRef);
		BranchAttachment namespaceRef = readNamespaceRefDelegate();
		addReference(seen, objectsToProcess, namespaceRef);
		CommentRef commentRef = readCommentRefDelegate();
		addReference(seen, objectsToProcess, commentRef);
		Blob valueRef = readValueRefDelegate();
		addReference(seen, objectsToProcess, valueRef);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	/**
	 * Delegates to cloneRecordForSession, which flushes this page and wraps the same slot through
	 * the target session.
	 */
	@Override
	public StoredObject cloneObjectTo(Session session) {
		return cloneRecordForSession(session);
	}

	/**
	 * Third restore stage. It runs after the namespace object has been restored and writes its
	 * reference, then restores the encoding when flag 0x20 is clear, followed by the sequence
	 * number. Finally it reads the comment's type byte when flag 0x08 is clear. The stream order
	 * here mirrors StringSerializeStage.
	 */
	private class NamespaceRestoreStage extends DeserializeStep {

		private final byte[] flagBytes;
		private final int[] bytePos;
		private final BranchAttachment namespaceValue;

		NamespaceRestoreStage(BranchAttachment value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			namespaceValue = value;
			flagBytes = flags;
			bytePos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (namespaceValue != null) {
				writeNamespaceRefDelegate(namespaceValue);
			}
			// The stream holds an encoding string only while 0x20 is clear, matching the bytes
			// reserved for it in deserializeFields.
			if ((flagBytes[bytePos[0]] & 0x20) == 0) {
				String value = deserializer.readString();
				writeEncodingDelegate(value);
			}
			long value = deserializer.readLong();
			writeSeqLongDelegate(value);
			if ((flagBytes[bytePos[0]] & 8) == 0) {
				int type = deserializer.readByte();
				if (type == -128) { /* comment == null */
					stack = new CommentRestoreStage(null, flagBytes, bytePos, stack);
				} else {
					CommentRef value1 = CommentRef.ofSlotTyped(null, 0, type);
					stack = new CommentRestoreStage(value1, flagBytes, bytePos, stack);
					stack = new ObjectDeserializeStep(value1, stack);
				}
			} else {
				// With no comment in the stream, a CommentRestoreStage with null is still pushed
				// so the value stage and the final post-processing follow.
				stack = new CommentRestoreStage(null, flagBytes, bytePos, stack);
			}
			return stack;
		}
	}

	/**
	 * Third serialize stage. It writes the encoding when flag 0x20 is clear and copies the packed
	 * sequence bytes. When flag 0x08 is clear, it decodes the comment reference and pushes its
	 * object step above ReferenceSerializeStage. freeSlots is the running position within the
	 * record, handed on from the previous stage.
	 */
	private class StringSerializeStage extends PageSlotBase {

		StringSerializeStage(Page slotpage, int start, int end, int pos, SerialFrame next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			// Decoded the same way as the id: inline bytes are streamed as UTF-8, an out-of-line
			// string through serializeBigString.
			if (!isOptionalA(data, start) && (data[start] & 0x20) == 0) {
				assert (freeSlots < end);
				int len = StoredObject.unpackInt(data, freeSlots);
				freeSlots += StoredObject.packedIntLen(len);
				assert (freeSlots <= end);
				if (data[freeSlots] == 0 && len > 0) {
					assert (len == 8);
					long stringId = StoredNode.getBigStringId(data, freeSlots);
					StoredNode.serializeBigString(serializer, StoredNode.this.getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSlots, len);
				}
				freeSlots += len;
			}
			assert (freeSlots < end);
			int len = StoredNode.packedLongLen(data, freeSlots);
			serializer.writeRawBytes(data, freeSlots, len);
			freeSlots += len;
			CommentRef value;
			// The comment is decoded only while its absent flag is clear; otherwise
			// ReferenceSerializeStage continues from the same position.
			if (!isOptionalA(data, start) && (data[start] & 8) == 0) {
				long raw = StoredObject.unpackLong(data, freeSlots);
				freeSlots += StoredObject.packedLongLen(raw);
				long diff = StoredNode.getRelDiff(raw);
				long id = StoredNode.this.getPageAndSlot() + diff;
				Page idpage = StoredNode.this.getPageFromPS(id);
				int idslot = StoredObject.getSlotFromPS(id);
				value = CommentRef.ofSlot(idpage, idslot);
				stack = new ReferenceSerializeStage(slotPage, start, end, freeSlots, stack);
				stack = new ObjectSerializeStep(value, stack);
			} else {
				stack = new ReferenceSerializeStage(slotPage, start, end, freeSlots, stack);
			}
			return stack;
		}
	}

	/**
	 * Fourth restore stage: it writes the comment reference once the comment object has been
	 * restored. Then, when flag 0x04 is clear, it reads the value's type byte and builds a
	 * placeholder Blob that is restored before ValueRestoreStage runs.
	 */
	private class CommentRestoreStage extends DeserializeStep {

		private final byte[] flagBytes;
		private final int[] bytePos;
		private final CommentRef commentValue;

		CommentRestoreStage(CommentRef value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			commentValue = value;
			flagBytes = flags;
			bytePos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (commentValue != null) {
				writeCommentRefDelegate(commentValue);
			}
			// The value type byte is present in the stream only while 0x04 is clear; otherwise
			// ValueRestoreStage is pushed with null and nothing more is read.
			if ((flagBytes[bytePos[0]] & 4) == 0) {
				int type = deserializer.readByte();
				if (type == -128) { /* value == null */
					stack = new ValueRestoreStage(null, flagBytes, bytePos, stack);
				} else {
					Blob value = Blob.ofSlotTyped(null, 0, type);
					stack = new ValueRestoreStage(value, flagBytes, bytePos, stack);
					stack = new ObjectDeserializeStep(value, stack);
				}
			} else {
				stack = new ValueRestoreStage(null, flagBytes, bytePos, stack);
			}
			return stack;
		}
	}

	/**
	 * Second restore stage: it writes the element reference once the element has a place, restores
	 * the ordinal, then reads the namespace's type byte and queues NamespaceRestoreStage. Nothing
	 * is read for the attribute, text or node references, since FieldsSerializeStage steps over
	 * them without writing.
	 */
	private class ElementRestoreStage extends DeserializeStep {

		private final byte[] flagBytes;
		private final int[] bytePos;
		private final UpdateQuery elementRefValue;

		ElementRestoreStage(UpdateQuery value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			elementRefValue = value;
			flagBytes = flags;
			bytePos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (elementRefValue != null) {
				writeElementRefDelegate(elementRefValue);
			}
			// The ordinal follows the element in the stream, in the order FieldsSerializeStage
			// writes it.
			int value = deserializer.readInt();
			writeOrdinalDelegate(value);
			int type = deserializer.readByte();
			if (type == -128) { /* namespace == null */
				stack = new NamespaceRestoreStage(null, flagBytes, bytePos, stack);
			} else {
				BranchAttachment value1 = BranchAttachment.ofSlotTyped(null, 0, type);
				stack = new NamespaceRestoreStage(value1, flagBytes, bytePos, stack);
				stack = new ObjectDeserializeStep(value1, stack);
			}
			return stack;
		}
	}

	/**
	 * Fourth serialize stage: when flag 0x04 is clear it decodes the value reference and pushes
	 * its object step above SerializeFinishStage; otherwise only the finish stage is queued.
	 */
	private class ReferenceSerializeStage extends PageSlotBase {

		ReferenceSerializeStage(Page slotpage, int start, int end, int pos, SerialFrame next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			Blob value;
			if (!isOptionalA(data, start) && (data[start] & 4) == 0) {
				long raw = StoredObject.unpackLong(data, freeSlots);
				freeSlots += StoredObject.packedLongLen(raw);
				long diff = StoredNode.getRelDiff(raw);
				long id = StoredNode.this.getPageAndSlot() + diff;
				Page idpage = StoredNode.this.getPageFromPS(id);
				int idslot = StoredObject.getSlotFromPS(id);
				value = Blob.ofSlot(idpage, idslot);
				stack = new SerializeFinishStage(slotPage, start, end, freeSlots, stack);
				stack = new ObjectSerializeStep(value, stack);
			} else {
				stack = new SerializeFinishStage(slotPage, start, end, freeSlots, stack);
			}
			return stack;
		}
	}

	/**
	 * Last serialize stage: it hands control to serializePostProcess after every field of the
	 * record has been written.
	 */
	private class SerializeFinishStage extends PageSlotBase {

		SerializeFinishStage(Page slotpage, int start, int end, int pos, SerialFrame next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			slotPage.getDataReadOnly();
			StoredNode.this.serializePostProcess(serializer);
			return stack;
		}
	}

	/**
	 * Last restore stage: it writes the value reference once its object has been placed, or
	 * nothing for null, then runs deserializePostProcess.
	 */
	private class ValueRestoreStage extends DeserializeStep {

		private final byte[] flagBytes;
		private final int[] bytePos;
		private final Blob elementValue;

		ValueRestoreStage(Blob value, byte[] flags, int[] bytepos, DeserializeStep stack) {
			super(stack);
			elementValue = value;
			flagBytes = flags;
			bytePos = bytepos;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (elementValue != null) {
				writeValueRefDelegate(elementValue);
			}
			StoredNode.this.deserializePostProcess(deserializer);
			return stack;
		}
	}

	/**
	 * Second serialize stage, continuing after the element object. It steps over the attribute and
	 * text references without writing them, copies the packed ordinal and steps over the node
	 * reference. It then decodes the namespace reference, whose object step is pushed above
	 * StringSerializeStage.
	 */
	private class FieldsSerializeStage extends PageSlotBase {

		FieldsSerializeStage(Page slotpage, int start, int end, int pos, SerialFrame next) {
			super(slotpage, start, end, pos, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			long raw = StoredObject.unpackLong(data, freeSlots);
			freeSlots += StoredObject.packedLongLen(raw);
			long raw1 = StoredObject.unpackLong(data, freeSlots);
			freeSlots += StoredObject.packedLongLen(raw1);
			assert (freeSlots < end);
			int len = StoredNode.packedIntLen(data, freeSlots);
			serializer.writeRawBytes(data, freeSlots, len);
			freeSlots += len;
			long raw2 = StoredObject.unpackLong(data, freeSlots);
			freeSlots += StoredObject.packedLongLen(raw2);
			long raw3 = StoredObject.unpackLong(data, freeSlots);
			freeSlots += StoredObject.packedLongLen(raw3);
			BranchAttachment value;
			// A raw 0 namespace is passed on as a null object, the same rule readNamespaceRef
			// applies.
			if (raw3 == 0) {
				value = null;
			} else {
				long diff = StoredNode.getRelDiff(raw3);
				long id = StoredNode.this.getPageAndSlot() + diff;
				Page idpage = StoredNode.this.getPageFromPS(id);
				int idslot = StoredObject.getSlotFromPS(id);
				value = BranchAttachment.ofSlot(idpage, idslot);
			}
			stack = new StringSerializeStage(slotPage, start, end, freeSlots, stack);
			stack = new ObjectSerializeStep(value, stack);
			return stack;
		}
	}
}
