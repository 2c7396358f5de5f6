/*
 * Keeps an object's fields as bytes inside a page slot and provides checked and unchecked
 * accessors that read and rewrite them in place. Every accessor first resolves the slot through
 * the page's offset table and follows a forwarding entry if the object has moved. It then walks
 * the variable-length fields in order until it reaches the one it needs. Writers resize the slot
 * with shrinkObject or enlarge; when enlarge moves the object, they resolve it again and restore
 * the field position relative to the new start. Strings longer than a third of a page are stored
 * separately and referenced inline by an 8-byte id. serializeFields and deserializeFields write
 * and rebuild the same field sequence through chained steps, and each referenced object gets its
 * own step between the fields.
 */
package com.minetra.kernel;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Slot layout, as the read paths walk it: two flag bytes, then a packed length plus the required
 * string, then a packed relative reference to a DomLibrary, then the optional string only while
 * bit 0x40 of the first flag byte is clear, and last a packed relative reference to a DomDocument.
 * Each field has a variable length, so reaching a later field means skipping every earlier one.
 */
abstract class PageSlotObject extends StoredObject {
	private boolean isPending() {
		return false;
	}

	PageSlotObject(Page page, int slot) {
		super(page, slot);
	}

	private static int fixedPrefixLen(byte data[], int start) {
		return 0;
	}

	/**
	 * Wraps an existing slot without touching the page contents.
	 */
	public static DatabaseImpl createAt(Page page, int slot) {
		return new DatabaseImpl(page, slot);
	}

	/**
	 * The type argument is ignored, so this behaves exactly like createAt.
	 */
	public static DatabaseImpl createTyped(Page page, int slot, @SuppressWarnings("unused") int type) {
		return new DatabaseImpl(page, slot);
	}

	/**
	 * Creates a new object in slot 0 of a free page of the segment's session, using page type 1
	 * when temporary and 3 otherwise.
	 */
	public static DatabaseImpl allocate(SegmentBase segmentImpl, boolean temporary) {
		Session session = segmentImpl.getSession();
		int pageType = temporary ? 1 : 3;
		Page page = session.getFreePage(segmentImpl, pageType);
		// Five bytes match the size deserializeFields computes when bit 0x40 is set: two flag
		// bytes plus one byte each for the string length, the library reference and the document
		// reference.
		byte data[] = initializeOwnerPage(page, 5, 1);
		int offset = getOffset(data, 0);
		int start = Page.readUnsignedShort(data, offset);
		// flag bytes of the new object; 0x40 marks the optional string as absent
		data[start] = 31;
		// flagLength is 1, so this stores the second flag byte right after the first.
		data[start + flagLength(data, start)] = -1;
		// The bit is ORed in after the first store, so the first flag byte keeps its other bits.
		// readOptionalString then returns null, and the slot holds no bytes for the optional
		// field.
		data[start] = (byte) (data[start] | 0x40);
		// Slot 0 is the slot whose offset was read above.
		return new DatabaseImpl(page, 0);
	}

	/**
	 * Always false, so every presence test in this class reduces to checking bit 0x40 of the first
	 * flag byte.
	 */
	private static boolean hasNoFirstByte(@SuppressWarnings("unused") byte data[], @SuppressWarnings("unused") int start) {
		return false;
	}

	/**
	 * Always false, so writeOptionalString never re-resolves the slot before clearing bit 0x40.
	 */
	private boolean needsRelocation() {
		return false;
	}

	private static int flagLength(@SuppressWarnings("unused") byte data[], @SuppressWarnings("unused") int start) {
		return 1;
	}

	/**
	 * Always false, so serializeFields writes the second flag byte for every object.
	 */
	private static boolean hasNoSecondByte(@SuppressWarnings("unused") byte data[], @SuppressWarnings("unused") int start) {
		return false;
	}

	/**
	 * Fixed at 2: the two flag bytes that precede the first field.
	 */
	private static int headerLength(@SuppressWarnings("unused") byte data[], @SuppressWarnings("unused") int start) {
		return 2;
	}

	/**
	 * Reads the required string, the first field after the flag bytes. getStringValue and
	 * readStringUnchecked differ only in whether checkReadAuthority runs first.
	 */
	private String readStringValue() {
		checkInterrupt();
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		// The offset-table entry holds the object's start at offset and its end at offset - 2. A
		// start that is not below the end means the slot no longer holds a live object, which is
		// reported as OBJECT_DEAD.
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end;
		if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// a leading byte of -128 or -127 means the object was moved; follow the forward reference
		if (data[start] <= -127) {
			long refps;
			// With marker -128, the target is a packed difference stored right after the marker
			// and added to this object's page-and-slot id; any other marker takes the id from
			// getForwardedOid.
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// Asserts that the forwarded slot lies below the unsigned short stored at byte 27 of
			// the target page.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			// The target of a forward is not expected to be dead, so this case is only asserted,
			// not thrown.
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				assert false;
		}
		int pos = start;
		pos += headerLength(data, start);
		assert pos < end;
		int length = unpackInt(data, pos);
		pos += packedIntLen(length);
		int stringEnd = pos + length;
		assert pos <= end;
		assert stringEnd <= end;
		// A first data byte of 0 with a nonzero length marks a big string: its 8 bytes hold an id
		// that unpackBigString resolves. An empty string has length 0 and always takes the inline
		// path.
		if (data[pos] == 0 && stringEnd > pos) {
			assert stringEnd - pos == 8;
			long stringId = getBigStringId(data, pos);
			Session session = getSession();
			return unpackBigString(session, stringId);
		} else {
			return Page.decodeString(data, pos, stringEnd);
		}
	}

	/**
	 * Checked read: the authority check runs before any page access.
	 */
	private String getStringValue() {
		checkReadAuthority();
		return readStringValue();
	}

	private String readStringUnchecked() {
		return readStringValue();
	}

	/**
	 * Replaces the required string in place, resizing the field and moving the value between
	 * inline and separate big-string storage as its size demands.
	 */
	private void writeStringValue(String s) {
		Page page = getPage();
		byte data[] = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end;
		if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				assert false;
		}
		long wasBigString = 0L;
		int pos = start;
		pos += headerLength(data, start);
		// fieldOffset marks the start of the length prefix, so the whole field spans
		// oldLengthLength + oldStringLength bytes. For example, a 10-byte inline string whose
		// length packs into 1 byte occupies 11.
		int fieldOffset = pos;
		assert fieldOffset < end;
		int oldStringLength = unpackInt(data, fieldOffset);
		int oldLengthLength = packedIntLen(oldStringLength);
		int stringStart = fieldOffset + oldLengthLength;
		int oldLength = oldLengthLength + oldStringLength;
		assert oldStringLength >= 0;
		assert stringStart <= end;
		// Remembers an existing big string id so that it can be reused or deleted once the new
		// value is written.
		if (data[stringStart] == 0 && oldStringLength > 0) {
			assert oldStringLength == 8 : oldStringLength;
			wasBigString = getBigStringId(data, stringStart);
		}
		int length = Page.encodedLength(s);
		boolean bigString = false;
		// long strings are stored separately and referenced by an 8-byte id
		if (length > getPageSize() / 3) {
			bigString = true;
			// Only the 8-byte id stays inline. With a page size of 4096, for example, any string
			// encoding to more than 1365 bytes goes out of line.
			length = 8;
		}
		int stringLength = length;
		int lengthLength = packedIntLen(length);
		length += lengthLength;
		// Both shrinkObject and enlarge start at fieldOffset, so the bytes after this field shift
		// and the field ends up exactly length bytes long.
		if (length < oldLength) {
			shrinkObject(data, slot, fieldOffset, oldLength - length);
		} else if (length > oldLength && enlarge(data, slot, fieldOffset, length - oldLength)) {
			int relative = fieldOffset - start;
			page = getPage();
			data = page.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				} else {
					refps = getForwardedOid();
				}
				page = getPageFromPS(refps);
				data = page.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
					assert false;
			}
			// The field keeps its position relative to the object's start; only the start itself
			// changed.
			fieldOffset = start + relative;
		}
		// For a big string, stringLength is 8, which matches the 8 bytes reserved above for the
		// id.
		packInt(data, fieldOffset, stringLength);
		fieldOffset += lengthLength;
		if (bigString) {
			// An existing big string is updated under the same id by repackBigString, so the
			// inline 8 bytes need no rewrite.
			if (wasBigString != 0L) {
				Session session = getSession();
				long ownerId = getOwnerId();
				long stringId = wasBigString;
				repackBigString(session, ownerId, stringId, s);
			} else {
				Session session = getSession();
				long ownerId = getOwnerId();
				long stringId = packBigString(session, ownerId, s);
				// A newly packed big string's id is written into the reserved 8 bytes.
				setBigStringId(page.getDataReadWrite(), fieldOffset, stringId);
			}
		} else {
			if (wasBigString != 0L) {
				Session session = getSession();
				long ownerId = getOwnerId();
				long stringId = wasBigString;
				// The old separately stored string is deleted before the inline bytes are written,
				// and data is fetched from the page again afterwards.
				deleteBigString(session, ownerId, stringId);
				data = page.getDataReadWrite();
			}
			Page.writeString(data, fieldOffset, s);
		}
	}

	/**
	 * Checked write: checkWriteAuthority runs before the slot is touched.
	 */
	private void setStringValue(String s) {
		checkWriteAuthority();
		writeStringValue(s);
	}

	private void writeStringUnchecked(String s) {
		writeStringValue(s);
	}

	/**
	 * Reads the library reference that follows the required string. A stored 0 means no reference,
	 * and null is returned.
	 */
	private DomLibrary readNodeRef() {
		checkInterrupt();
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end;
		if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				assert false;
		}
		int pos = start;
		pos += headerLength(data, start);
		// Skips the required string: the width of its length prefix plus the length that prefix
		// holds.
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		assert pos < end;
		long packedDiff = unpackLong(data, pos);
		if (packedDiff == 0L) {
			return null;
		} else {
			// References are stored relative to this object. getRelDiff turns the packed value
			// into a difference that is added to this object's own page-and-slot id.
			long diff = getRelDiff(packedDiff);
			long id = getPageAndSlot() + diff;
			Page idPage = getPageFromPS(id);
			int idSlot = getSlotFromPS(id);
			return DomLibrary.newDomLibrary(idPage, idSlot);
		}
	}

	/**
	 * Checked read of the library reference. addAllReferences uses the unchecked variant instead.
	 */
	DomLibrary getNodeRef() {
		checkReadAuthority();
		return readNodeRef();
	}

	private DomLibrary readNodeRefUnchecked() {
		return readNodeRef();
	}

	/**
	 * Stores documentTypeImpl as the difference between its page-and-slot id and this object's, or
	 * stores 0 for null.
	 */
	private void writeNodeRef(DomLibrary documentTypeImpl) {
		Page page = getPage();
		byte data[] = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end;
		if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				assert false;
		}
		int pos = start;
		pos += headerLength(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		int fieldOffset = pos;
		assert fieldOffset < end;
		int oldLength = packedLongLen(data, fieldOffset);
		long packedDiff;
		if (documentTypeImpl == null) {
			packedDiff = 0L;
		} else {
			long diff = documentTypeImpl.getPageAndSlot() - getPageAndSlot();
			// A difference of 0 would read back as null, so an object referring to itself is ruled
			// out by assertion.
			assert diff != 0L : diff;
			packedDiff = getAbsDiff(diff);
		}
		int length = packedLongLen(packedDiff);
		// The packed width depends on the value, so a new reference may need fewer or more bytes
		// than the old one. The field is resized before packLong writes it.
		if (length < oldLength) {
			shrinkObject(data, slot, fieldOffset, oldLength - length);
		} else if (length > oldLength && enlarge(data, slot, fieldOffset, length - oldLength)) {
			int relative = fieldOffset - start;
			page = getPage();
			data = page.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				} else {
					refps = getForwardedOid();
				}
				page = getPageFromPS(refps);
				data = page.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
					assert false;
			}
			fieldOffset = start + relative;
		}
		packLong(data, fieldOffset, packedDiff);
	}

	void setNodeRef(DomLibrary documentTypeImpl) {
		checkWriteAuthority();
		writeNodeRef(documentTypeImpl);
	}

	private void writeNodeRefUnchecked(DomLibrary documentTypeImpl) {
		writeNodeRef(documentTypeImpl);
	}

	/**
	 * Returns null while bit 0x40 of the first flag byte is set. Otherwise it skips the required
	 * string and the library reference, then reads the optional string, inline or big, the same
	 * way readStringValue does.
	 */
	private String readOptionalString() {
		checkInterrupt();
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end;
		if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				assert false;
		}
		if (hasNoFirstByte(data, start) || (data[start] & 0x40) != 0)
			return null;
		int pos = start;
		pos += headerLength(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		// packedLongLen(data, pos) measures the library reference's packed width in place.
		pos += packedLongLen(data, pos);
		assert pos < end;
		int length = unpackInt(data, pos);
		pos += packedIntLen(length);
		int stringEnd = pos + length;
		assert pos <= end;
		assert stringEnd <= end;
		if (data[pos] == 0 && stringEnd > pos) {
			assert stringEnd - pos == 8;
			long stringId = getBigStringId(data, pos);
			Session session = getSession();
			return unpackBigString(session, stringId);
		} else {
			return Page.decodeString(data, pos, stringEnd);
		}
	}

	/**
	 * Public checked read of the optional string; it returns null when the string is absent.
	 */
	public String getTemporaryDataSegment() {
		checkReadAuthority();
		return readOptionalString();
	}

	private String readOptionalStringUnchecked() {
		return readOptionalString();
	}

	/**
	 * Writes or clears the optional string by adding or removing the whole field, so an absent
	 * string occupies no bytes in the slot.
	 */
	private void writeOptionalString(String s) {
		Page page = getPage();
		byte data[] = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end;
		if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				assert false;
		}
		// oldLength and fieldOffset stay 0 while the field is absent; a fieldOffset of 0 later
		// signals that the field position still has to be computed.
		int oldLength = 0;
		int fieldOffset = 0;
		long wasBigString = 0L;
		// An absent field has its 0x40 bit cleared here and is then treated as an existing field
		// of length 0, so the code below grows it from nothing.
		if (hasNoFirstByte(data, start) || (data[start] & 0x40) != 0) {
			if (needsRelocation()) {
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128) {
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					} else {
						refps = getForwardedOid();
					}
					page = getPageFromPS(refps);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
						assert false;
				}
			}
			data[start] = (byte) (data[start] & ~0x40);
		} else {
			// A present field is measured the same way as the required string, including whether
			// it currently holds a big string id.
			int pos = start;
			pos += headerLength(data, start);
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
			pos += packedLongLen(data, pos);
			fieldOffset = pos;
			assert fieldOffset < end;
			int oldStringLength = unpackInt(data, fieldOffset);
			int oldLengthLength = packedIntLen(oldStringLength);
			int stringStart = fieldOffset + oldLengthLength;
			oldLength = oldLengthLength + oldStringLength;
			assert oldStringLength >= 0;
			assert stringStart <= end;
			if (data[stringStart] == 0 && oldStringLength > 0) {
				assert oldStringLength == 8 : oldStringLength;
				wasBigString = getBigStringId(data, stringStart);
			}
		}
		// Clearing sets 0x40 again and removes the full field, length prefix included. If the
		// field was already absent, oldLength is 0 and nothing is shrunk.
		if (s == null) {
			data[start] = (byte) (data[start] | 0x40);
			if (oldLength != 0)
				shrinkObject(data, slot, fieldOffset, oldLength);
		} else {
			// Computes the position for a previously absent string: right after the library
			// reference, which the flag change above does not move.
			if (fieldOffset == 0) {
				int pos = start;
				pos += headerLength(data, start);
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
				pos += packedLongLen(data, pos);
				fieldOffset = pos;
			}
			int length = Page.encodedLength(s);
			boolean bigString = false;
			if (length > getPageSize() / 3) {
				bigString = true;
				length = 8;
			}
			int stringLength = length;
			int lengthLength = packedIntLen(length);
			length += lengthLength;
			// For a previously absent field oldLength is 0, so this always enlarges by the full
			// new length. For example, a five-byte string whose length packs into one byte adds 6
			// bytes.
			if (length < oldLength) {
				shrinkObject(data, slot, fieldOffset, oldLength - length);
			} else if (length > oldLength && enlarge(data, slot, fieldOffset, length - oldLength)) {
				int relative = fieldOffset - start;
				page = getPage();
				data = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					long refps;
					if (data[start] == -128) {
						refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
					} else {
						refps = getForwardedOid();
					}
					page = getPageFromPS(refps);
					data = page.getDataReadWrite();
					slot = getSlotFromPS(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
						assert false;
				}
				fieldOffset = start + relative;
			}
			packInt(data, fieldOffset, stringLength);
			fieldOffset += lengthLength;
			if (bigString) {
				if (wasBigString != 0L) {
					Session session = getSession();
					long ownerId = getOwnerId();
					long stringId = wasBigString;
					repackBigString(session, ownerId, stringId, s);
				} else {
					Session session = getSession();
					long ownerId = getOwnerId();
					long stringId = packBigString(session, ownerId, s);
					setBigStringId(page.getDataReadWrite(), fieldOffset, stringId);
				}
			} else {
				if (wasBigString != 0L) {
					Session session = getSession();
					long ownerId = getOwnerId();
					long stringId = wasBigString;
					deleteBigString(session, ownerId, stringId);
					data = page.getDataReadWrite();
				}
				Page.writeString(data, fieldOffset, s);
			}
		}
	}

	/**
	 * Public checked write; passing null removes the optional string.
	 */
	public void setTemporaryDataSegment(String s) {
		checkWriteAuthority();
		writeOptionalString(s);
	}

	private void writeOptionalStringUnchecked(String s) {
		writeOptionalString(s);
	}

	/**
	 * Reads the last field, the document reference, skipping the optional string only when bit
	 * 0x40 says it is present.
	 */
	private DomDocument readDocumentRef() {
		checkInterrupt();
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end;
		if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				assert false;
		}
		int pos = start;
		pos += headerLength(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		// This test must match the flag handling in writeOptionalString; otherwise the offset
		// would land inside or before the optional string.
		if (!hasNoFirstByte(data, start) && (data[start] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		assert pos < end;
		long packedDiff = unpackLong(data, pos);
		if (packedDiff == 0L) {
			return null;
		} else {
			long diff = getRelDiff(packedDiff);
			long id = getPageAndSlot() + diff;
			Page idPage = getPageFromPS(id);
			int idSlot = getSlotFromPS(id);
			return DomDocument.newDomDocument(idPage, idSlot);
		}
	}

	/**
	 * Checked read of the document reference.
	 */
	DomDocument getDocumentRef() {
		checkReadAuthority();
		return readDocumentRef();
	}

	/**
	 * Unchecked read, which addAllReferences also uses.
	 */
	DomDocument readDocumentRefUnchecked() {
		return readDocumentRef();
	}

	/**
	 * Uses the same difference encoding and resizing as writeNodeRef, applied to the final field
	 * of the slot.
	 */
	private void writeDocumentRef(DomDocument document) {
		Page page = getPage();
		byte data[] = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end;
		if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				assert false;
		}
		int pos = start;
		pos += headerLength(data, start);
		pos += packedIntLen(data, pos) + unpackInt(data, pos);
		pos += packedLongLen(data, pos);
		if (!hasNoFirstByte(data, start) && (data[start] & 0x40) == 0)
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		int fieldOffset = pos;
		assert fieldOffset < end;
		int oldLength = packedLongLen(data, fieldOffset);
		long packedDiff;
		if (document == null) {
			packedDiff = 0L;
		} else {
			long diff = document.getPageAndSlot() - getPageAndSlot();
			assert diff != 0L : diff;
			packedDiff = getAbsDiff(diff);
		}
		int length = packedLongLen(packedDiff);
		if (length < oldLength) {
			shrinkObject(data, slot, fieldOffset, oldLength - length);
		} else if (length > oldLength && enlarge(data, slot, fieldOffset, length - oldLength)) {
			int relative = fieldOffset - start;
			page = getPage();
			data = page.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
			if (data[start] <= -127) {
				long refps;
				if (data[start] == -128) {
					refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
				} else {
					refps = getForwardedOid();
				}
				page = getPageFromPS(refps);
				data = page.getDataReadWrite();
				slot = getSlotFromPS(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
					assert false;
			}
			fieldOffset = start + relative;
		}
		packLong(data, fieldOffset, packedDiff);
	}

	/**
	 * Checked write of the document reference; null stores 0.
	 */
	void setDocumentRef(DomDocument document) {
		checkWriteAuthority();
		writeDocumentRef(document);
	}

	/**
	 * Skips the authority check; DeserializePostStack uses it while rebuilding the object.
	 */
	void writeDocumentRefUnchecked(DomDocument document) {
		writeDocumentRef(document);
	}

	/**
	 * Flushes this page first, then opens the page with the same id through the given session and
	 * wraps the same slot; no slot bytes are copied here.
	 */
	public DatabaseImpl copyToSession(Session segment) {
		Page page = getPage();
		page.flush();
		Page clonePage = segment.getPage(page.getPageId());
		return createAt(clonePage, getSlot());
	}

	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
		serializer.writeString(getSegmentRef().getId());
		Page page = getPage();
		byte data[] = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end;
		if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			page = getPageFromPS(refps);
			data = page.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			if (start >= (end = Page.readUnsignedShort(data, offset - 2)))
				assert false;
		}
		int pos = start;
		// hasNoFirstByte and hasNoSecondByte both return false, so both flag bytes are written,
		// which deserializeFields reads back unconditionally.
		if (!hasNoFirstByte(data, start)) {
			int flags = data[pos];
			serializer.writeByte((byte) flags);
			pos++;
		}
		if (!hasNoSecondByte(data, start)) {
			int flags = data[pos];
			serializer.writeByte((byte) flags);
			pos++;
		}
		assert pos < end;
		int length = unpackInt(data, pos);
		pos += packedIntLen(length);
		assert pos <= end;
		// Big strings are written through serializeBigString; inline bytes are copied as UTF-8
		// directly from the page.
		if (data[pos] == 0 && length > 0) {
			assert length == 8;
			long stringId = getBigStringId(data, pos);
			serializeBigString(serializer, getSession(), stringId);
		} else {
			serializer.writeUtf8Bytes(data, pos, length);
		}
		// pos now points at the library reference in both cases, because a big string's inline
		// length is the 8 id bytes.
		pos += length;
		long packedDiff = unpackLong(data, pos);
		pos += packedLongLen(packedDiff);
		DomLibrary documentTypeImpl;
		if (packedDiff == 0L) {
			documentTypeImpl = null;
		} else {
			long diff = getRelDiff(packedDiff);
			long id = getPageAndSlot() + diff;
			Page idPage = getPageFromPS(id);
			int idSlot = getSlotFromPS(id);
			documentTypeImpl = DomLibrary.newDomLibrary(idPage, idSlot);
		}
		// The cursor pos is passed to the step, so it continues after the library reference
		// without walking the slot again.
		stack = new SerializeFieldsStack(page, start, end, pos, stack);
		stack = new ObjectSerializeStep(documentTypeImpl, stack);
		return stack;
	}

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		String segmentId = deserializer.readString();
		SegmentBase segmentImpl = deserializer.getNodeById(segmentId);
		// bytePositions maps a flag number to an array index. Both entries are identity mappings,
		// so flags[bytePositions[0]] is simply the first flag byte.
		byte flags[] = new byte[2];
		int bytePositions[] = new int[2];
		byte flag = deserializer.readByte();
		bytePositions[0] = 0;
		flags[0] = flag;
		flag = deserializer.readByte();
		bytePositions[1] = 1;
		flags[1] = flag;
		Session session = deserializer.getSession();
		// Placeholder size: two flag bytes plus one byte for each later field, with the optional
		// string counted only when bit 0x40 is clear. That gives 6 when the string is present and
		// 5 when it is absent; the writers enlarge each field afterwards.
		int length = 2;
		length++;
		length++;
		if ((flags[bytePositions[0]] & 0x40) == 0)
			length++;
		length++;
		Page page = session.getFreePage(segmentImpl, Session.PAGETYPE_OBJECTOWNER);
		byte data[] = initializeOwnerPage(page, length, 1);
		int offset = getOffset(data, 0);
		int start = Page.readUnsignedShort(data, offset);
		// The flags are copied before any field write because the optional-string readers and
		// writers take bit 0x40 from the page.
		for (int i = 0; i < 2; i++)
			data[start + i] = flags[i];

		// Binding the page and slot must come first, since writeStringUnchecked locates the slot
		// through getPage and getSlot.
		setPageAndSlot(page, 0);
		// Balanced by popOwner in DeserializePostStack, which runs after the last field has been
		// read.
		deserializer.pushOwner(this);
		String value = deserializer.readString();
		writeStringUnchecked(value);
		int type = deserializer.readByte();
		// A value of -128 where the type byte stands means no library reference. Otherwise a
		// page-less DomLibrary placeholder is created; ObjectDeserializeStep fills it, and
		// DeserializeFieldsStack writes it into the slot.
		if (type == -128) {
			stack = new DeserializeFieldsStack(null, flags, bytePositions, stack);
		} else {
			DomLibrary documentTypeImpl = DomLibrary.newDomLibrary(null, 0, type);
			stack = new DeserializeFieldsStack(documentTypeImpl, flags, bytePositions, stack);
			stack = new ObjectDeserializeStep(documentTypeImpl, stack);
		}
		return stack;
	}

	@Override
	public void addAllReferences(Set<Long> set, Collection<StoredObject> collection) {
		addSpecialOwnerObjects(set);
		DomLibrary documentTypeImpl = readNodeRefUnchecked();
		addReference(set, collection, documentTypeImpl);
		DomDocument documentImpl = readDocumentRefUnchecked();
		addReference(set, collection, documentImpl);
		addNonXodObjectReferences(set, collection);
	}

	@Override
	public StoredObject cloneObjectTo(Session segment) {
		return copyToSession(segment);
	}

	/**
	 * Second serialization step: writes the optional string when present, then hands off the
	 * document reference, continuing from the cursor kept in freeSlots.
	 */
	private class SerializeFieldsStack extends PageSlotBase {
		SerializeFieldsStack(Page page, int start, int end, int pos, SerialFrame stack) {
			super(page, start, end, pos, stack);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte data[] = slotPage.getDataReadOnly();
			// Uses the same presence test as readOptionalString. An absent string writes nothing,
			// which matches DeserializeFieldsStack reading a string only when bit 0x40 is clear.
			if (!hasNoFirstByte(data, start) && (data[start] & 0x40) == 0) {
				assert freeSlots < end;
				int length = unpackInt(data, freeSlots);
				freeSlots += packedIntLen(length);
				assert freeSlots <= end;
				if (data[freeSlots] == 0 && length > 0) {
					assert length == 8;
					long stringId = getBigStringId(data, freeSlots);
					serializeBigString(serializer, PageSlotObject.this.getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSlots, length);
				}
				freeSlots += length;
			}
			long packedDiff = unpackLong(data, freeSlots);
			freeSlots += packedLongLen(packedDiff);
			DomDocument documentImpl;
			if (packedDiff == 0L) {
				documentImpl = null;
			} else {
				long diff = getRelDiff(packedDiff);
				long id = PageSlotObject.this.getPageAndSlot() + diff;
				Page idPage = PageSlotObject.this.getPageFromPS(id);
				int idSlot = getSlotFromPS(id);
				documentImpl = DomDocument.newDomDocument(idPage, idSlot);
			}
			// The document reference's step is layered over SerializePostStack, which receives the
			// cursor past the last field.
			stack = new SerializePostStack(slotPage, start, end, freeSlots, stack);
			stack = new ObjectSerializeStep(documentImpl, stack);
			return stack;
		}
	}

	/**
	 * Final serialization step: writes post-processing output and owner fields after every slot
	 * field and both references.
	 */
	private class SerializePostStack extends PageSlotBase {
		SerializePostStack(Page page, int start, int end, int pos, SerialFrame stack) {
			super(page, start, end, pos, stack);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			slotPage.getDataReadOnly();
			PageSlotObject.this.serializePostProcess(serializer);
			PageSlotObject.this.serializeOwnerFields(serializer);
			return stack;
		}
	}

	/**
	 * Runs after the library reference object has been read. It stores the reference, reads the
	 * optional string if the flags announced one, then reads the document reference's type byte.
	 */
	private class DeserializeFieldsStack extends DeserializeStep {
		DeserializeFieldsStack(DomLibrary documentTypeImpl, byte flags[], int positions[], DeserializeStep stack) {
			super(stack);
			nodeValue = documentTypeImpl;
			flagBytes = flags;
			bytePositions = positions;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			// A null nodeValue leaves the placeholder byte in place.
			if (nodeValue != null)
				PageSlotObject.this.writeNodeRefUnchecked(nodeValue);
			// The flags copied when the object was created decide whether a string follows in the
			// stream, which keeps this step in line with SerializeFieldsStack.
			if ((flagBytes[bytePositions[0]] & 0x40) == 0) {
				String s = deserializer.readString();
				PageSlotObject.this.writeOptionalStringUnchecked(s);
			}
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new DeserializePostStack(null, flagBytes, bytePositions, stack);
			} else {
				DomDocument documentImpl = DomDocument.newDomDocument(null, 0, type);
				stack = new DeserializePostStack(documentImpl, flagBytes, bytePositions, stack);
				stack = new ObjectDeserializeStep(documentImpl, stack);
			}
			return stack;
		}

		/**
		 * Placeholder library object to store, or null when the stream carried none.
		 */
		private final DomLibrary nodeValue;
		private final byte flagBytes[];
		private final int bytePositions[];
	}

	/**
	 * Last deserialization step: stores the document reference, runs post-processing and owner
	 * fields, and pops the owner pushed in deserializeFields.
	 */
	private class DeserializePostStack extends DeserializeStep {
		DeserializePostStack(DomDocument documentImpl, byte flags[], int positions[], DeserializeStep stack) {
			super(stack);
			documentValue = documentImpl;
			flagBytes = flags;
			bytePositions = positions;
		}

		@Override
		protected DeserializeStep execute(Deserializer deserializer, DeserializeStep stack) throws IOException {
			if (documentValue != null)
				PageSlotObject.this.writeDocumentRefUnchecked(documentValue);
			PageSlotObject.this.deserializePostProcess(deserializer);
			PageSlotObject.this.deserializeOwnerFields(deserializer);
			deserializer.popOwner();
			return stack;
		}

		/**
		 * Placeholder document object to store, or null when the stream carried none.
		 */
		private final DomDocument documentValue;
		private final byte flagBytes[];
		private final int bytePositions[];
	}
}
