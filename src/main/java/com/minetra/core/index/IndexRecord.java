package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.ObjectDeserializeStep;
import com.minetra.core.ObjectSerializeStep;
import com.minetra.core.PageSlotBase;
import com.minetra.core.SerialFrame;
import com.minetra.core.StoredObject;
import com.minetra.dom.DomLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * dbindex record object type n.nl. object tot de index (maw IndexBase) inclusief de naam van de index,
 * de configuratie en de owner die de index met z'n dom tree gebruikt
 */
abstract class IndexRecord extends PathValueIndexBase {

	/**
	 * Record layout: three header bytes, then the fields in a fixed order. The header holds the
	 * type at start, the flags at start+1 and one more byte at start+2. Name and description each
	 * carry a packed length followed by their bytes. Then come the index reference, the owner
	 * reference, options as a packed int, and the path spec reference. The label comes last and
	 * has no length prefix: it runs to the end of the object. Each reader walks this order from
	 * the header, so adding, removing or reordering a field means changing every reader and writer
	 * below.
	 */
	IndexRecord(Page page_, int slot_) {
		super(page_, slot_);
	}

	public static PathValueIndex createFromPage(Page page_, int slot_) {
		return new PathValueIndex(page_, slot_);
	}

	public static PathValueIndex createTyped(Page page_, int slot_, int type) {
		return new PathValueIndex(page_, slot_);
	}

	/**
	 * Allocates a new record next to the owner and writes its initial data directly.
	 */
	public static PathValueIndex createRecord(
		DomLibraryChild owner,
		int Type,
		String NameInternal,
		int OptionsInternal,
		String SerializedConfiguration) {
		Session session = owner.getSession();
		int pos;

		// the size of the primary data
		pos = 3; // 3 header bytes

		int offsetNameInternal = 3;
		int lengthNameInternal = 0;
		boolean bigNameInternal = false;
		if (NameInternal != null) {
			// allocate data for string
			lengthNameInternal = Page.encodedLength(NameInternal);
			// big strings are stored separately, only their 8 byte id is kept here
			if (lengthNameInternal > session.getPageSize() / 4) {
				// Strings whose encoded length exceeds a quarter page are stored outside the
				// record. With a 4096-byte page the limit is 1024, so a 1025-byte name keeps only
				// its 8-byte id here and the length field holds 8.
				bigNameInternal = true;
				lengthNameInternal = 8;
			}
			// add length of length field
			pos = 3 + packedIntLen(lengthNameInternal);
			// The name's bytes start after its packed length field, which itself begins at byte 3,
			// right behind the header.
			offsetNameInternal = pos;
			// add length of actual string
			pos += lengthNameInternal;
		}
		// index reference
		pos++;
		// owner reference
		pos++;

		int offsetOptions = pos;
		// allocate data for packed int
		pos += packedIntLen(OptionsInternal);
		// path spec reference
		pos++;

		int offsetConfiguration = pos;
		boolean bigConfiguration = false;
		if (SerializedConfiguration != null) {
			// allocate data for string
			int lengthConfiguration = Page.encodedLength(SerializedConfiguration);
			// big strings are stored separately, only their 8 byte id is kept here
			if (lengthConfiguration > session.getPageSize() / 4) {
				bigConfiguration = true;
				lengthConfiguration = 8;
			}
			// add length of string (not null terminated)
			pos += lengthConfiguration;
		}

		// allocate data for primary data
		long ps = allocateObject(session, owner.getPageid(), pos);
		// pos is the exact byte count of all fields. The index, owner and path spec references get
		// one byte each. For example, with a 2-byte name, a 5-byte configuration and one-byte
		// packed widths, pos = 3+1+2+1+1+1+1+5 = 15.
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);

		//	Writing all data
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot entry gives the object's start. The unsigned short two bytes before it gives
		// the end, the first byte not belonging to the object. end <= start raises error 104 with
		// the class name, page and slot.
		int start = Page.readUnsignedShort(data, offset);
		int bitpos = 0;
		// set type
		data[start] = 0;
		// Masking the type to seven bits keeps the first byte in 0..127. It can then never be read
		// as one of the forwarding markers -128 or -127 that every accessor checks first.
		data[start] |= (Type & 0x7f) << bitpos;
		// set initial flags
		data[start + flagsOffset(data, start)] = (byte) 31;
		data[start + typeOffset(data, start)] = (byte) -1;
		// pos reserves no description bytes, so the description-absent bit must be set
		// unconditionally further down. Otherwise readers would parse the index reference byte as
		// a description length. The name-absent bit likewise keeps readers from skipping a name
		// that was never written.
		if (NameInternal == null) {
			data[start + flagsOffset(data, start)] |= (byte) (64);
		} else {
			// The length goes at start+3, the same offset dataOffset() yields for readers, because
			// name is the first variable field.
			packInt(data, start + 3, lengthNameInternal);
			offset = start + offsetNameInternal;
			if (bigNameInternal) {
				long ownerId = owner.getPageid();
				long stringId = packBigString(session, ownerId, NameInternal);
				// The array is fetched again after packBigString before the 8-byte id is written
				// into it.
				data = page.getDataReadWrite();
				setBigStringId(data, offset, stringId);
			} else {
				Page.writeString(data, offset, NameInternal);
			}
		}

		// no description yet
		data[start + flagsOffset(data, start)] |= (byte) (128);

		packInt(data, start + offsetOptions, OptionsInternal);

		// The configuration is stored in the label position, after the path spec reference and
		// without a length prefix. readLabel is what reads it back.
		offset = start + offsetConfiguration;

		// A null configuration leaves no bytes at the end and sets the label-absent bit, matching
		// the pos computation above.
		if (SerializedConfiguration == null) {
			data[start + flagsOffset(data, start)] |= (byte) (32);
		} else if (bigConfiguration) {
			long ownerId = owner.getPageid();
			long stringId = packBigString(session, ownerId, SerializedConfiguration);
			data = page.getDataReadWrite();
			setBigStringId(data, offset, stringId);
		} else {
			Page.writeString(data, offset, SerializedConfiguration);
		}
		return new PathValueIndex(page, slot);
	}

	@Override
	DomLibraryChild newDocumentNode() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		// The owner's document node is taken to be slot 0 of the owner's page.
		return DomLibraryChild.newDomLibraryChild(page, 0);
	}

	private final static int virtualOffset(byte[] data, final int start) {
		return 0;
	}

	private final static boolean virtualFlag(byte[] data, final int start) {
		return false;
	}

	private final boolean virtualLimit() {
		return false;
	}

	// flag bits: 0x20 label absent, 0x40 name absent, 0x80 description absent
	private final static int flagsOffset(byte[] data, final int start) {
		// virtualOffset() is 0, so flags sit at start+1, the type byte at start+2 and the first
		// field at start+3. The literal 3 in createRecord and deserializeFields must stay equal to
		// dataOffset().
		return virtualOffset(data, start) + 1;
	}

	private final static boolean packedFlag(byte[] data, final int start) {
		// packedFlag() is false for every record, so each `!packedFlag(...)` test reduces to the
		// flag-bit check that follows it.
		return false;
	}

	private final boolean packedLimit() {
		return false;
	}

	private final static int typeOffset(byte[] data, final int start) {
		return flagsOffset(data, start) + 1;
	}

	private final static boolean typeFlag(byte[] data, final int start) {
		return false;
	}

	private final boolean typeLimit() {
		return false;
	}

	// offset of the first variable field after the three header bytes
	private final static int dataOffset(byte[] data, final int start) {
		return typeOffset(data, start) + 1;
	}

	private String readName() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				// The relative forward target is taken from this record's own page-and-slot, the
				// same base used for field references.
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		// The name, when present, is the first variable field, so it needs no skipping beyond the
		// header.
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			// Name field
			cursor += dataOffset(data, start);
			assert cursor < end;
			int stringlength = unpackInt(data, cursor);
			cursor += packedIntLen(stringlength);
			int stringend = cursor + stringlength;
			assert cursor <= end;
			assert stringend <= end;
			// An empty name has stringend == cursor and is decoded inline as an empty string,
			// never treated as an id.
			if (data[cursor] == 0 && stringend > cursor) {
				assert (stringend - cursor) == 8;
				long stringId = getBigStringId(data, cursor);
				return unpackBigString(getSession(), stringId);
			} else {
				return Page.decodeString(data, cursor, stringend);
			}
		}
		return null;
	}

	@Override
	String fetchName() {
		checkReadAuthority();
		return readName();
	}

	private String readNameDirect() {
		return readName();
	}

	private void writeName(String value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldOffset = 0;
		int cursor;
		int stringlength;
		int stringlengthlength;
		// bigstring field
		long wasBigString = 0;
		// Field present: remember its start, its total size including the length prefix, and any
		// external string id, so a resize works on the exact old size.
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			cursor = start;
			// Name field
			fieldOffset = cursor + dataOffset(data, start);
			cursor = fieldOffset;
			assert fieldOffset < end;
			stringlength = unpackInt(data, fieldOffset);
			stringlengthlength = packedIntLen(stringlength);
			int stringstart = fieldOffset + stringlengthlength;
			// original length of string, including length field
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// A non-empty field whose first byte is 0 holds an 8-byte id of a separately stored
			// string, not the text. The stringlength > 0 test keeps an empty inline string from
			// being taken for an id.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		} else {
			// re-read the slot location
			if (packedLimit()) {
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				// End determines the position of the first field that does not belong to the object
				if (data[start] <= (byte) 0x81) {
					long ForwardPageAndSlot;
					if (data[start] == (byte) 0x80) {
						// get relative id byte as a long
						long diff = unpackLong(data, start + 1);
						ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
					} else {
						ForwardPageAndSlot = getForwardedOid();
					}
					// read the thing from there
					slotPage = getPageFromPS(ForwardPageAndSlot);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(ForwardPageAndSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
			}
			// The absent bit is cleared before the null check. A null value sets it again below. A
			// non-null value must leave it clear so later readers skip over the new name.
			data[start + flagsOffset(data, start)] &= ~(byte) (1 << 6);
		}

		// Setting null removes the whole field, prefix included. An already absent field has
		// oldlen 0 and nothing is shrunk.
		if (value == null) {
			// mark the field as absent
			data[start + flagsOffset(data, start)] |= (byte) (1 << 6);
			// remove original space
			if (oldlen != 0) {
				shrinkObject(data, slot, fieldOffset, oldlen);
			}
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		}
		// field is present
		else {
			// fieldOffset 0 means the field was absent. The new name is inserted directly after
			// the header, and with oldlen 0 enlarge opens the full len bytes there.
			if (fieldOffset == 0) {
				cursor = start;
				cursor += dataOffset(data, start);
				fieldOffset = cursor;
			}
			boolean bigString = false;
			int len = Page.encodedLength(value);
			if (len > getPageSize() / 4) {
				bigString = true;
				len = 8;
			}
			stringlength = len;
			stringlengthlength = packedIntLen(stringlength);
			// len now includes the packed length prefix, the same way oldlen does, so the two can
			// be compared directly.
			len += stringlengthlength;

			// The field is resized before anything is written. Writing first would overwrite the
			// bytes of the fields that follow.
			if (len < oldlen) {
				shrinkObject(data, slot, fieldOffset, oldlen - len);
			} else if (len > oldlen) {
				// Only a true result from enlarge makes the code look the record up again. It
				// re-resolves page, slot and start, including forwarding, and keeps the field's
				// distance from start. For example, a field at 112 with start 100 has relative 12;
				// if start becomes 40, the field is written at 52. On false, the existing offsets
				// are used unchanged.
				if (enlarge(data, slot, fieldOffset, len - oldlen)) {
					int relative = (fieldOffset - start);
					slotPage = getPage();
					data = slotPage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(
							MinetraException.OBJECT_DEAD,
							getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					// End determines the position of the first field that does not belong to the object
					if (data[start] <= (byte) 0x81) {
						long ForwardPageAndSlot;
						if (data[start] == (byte) 0x80) {
							// get relative id byte as a long
							long diff = unpackLong(data, start + 1);
							ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
						} else {
							ForwardPageAndSlot = getForwardedOid();
						}
						// read the thing from there
						slotPage = getPageFromPS(ForwardPageAndSlot);
						data = slotPage.getDataReadWrite();
						slot = getSlotFromPS(ForwardPageAndSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			// write length and string
			packInt(data, fieldOffset, stringlength);
			// The prefix has just been written at the field start; the string or id goes right
			// after it. For a big string the prefix is 8.
			fieldOffset += stringlengthlength;
			if (bigString) {
				// Both old and new values are external, so the existing id is reused. The 8 id
				// bytes in the record stay as they are.
				if (wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					// A new external string gets a fresh id. The array is fetched again after
					// packing before the id is written.
					data = slotPage.getDataReadWrite();
					setBigStringId(data, fieldOffset, stringId);
				}
			} else {
				// small field of new string in value
				if (wasBigString != 0) {
					// orig string is big, so we need to delete it
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					// The old external string is dropped because the new value fits inline. The
					// array is fetched again before the inline write.
					data = slotPage.getDataReadWrite();
				}
				Page.writeString(data, fieldOffset, value);
			}
		}
	}

	@Override
	void storeName(String value) {
		checkWriteAuthority();
		writeName(value);
	}

	private void writeNameDirect(String value) {
		writeName(value);
	}

	private String readDescription() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor += dataOffset(data, start);

			// Name field
			if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
				// Skipping the name takes the width of its packed length plus the length value
				// itself.
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			}

			// Description field
			assert cursor < end;
			int stringlength = unpackInt(data, cursor);
			cursor += packedIntLen(stringlength);
			int stringend = cursor + stringlength;
			assert cursor <= end;
			assert stringend <= end;
			if (data[cursor] == 0 && stringend > cursor) {
				assert (stringend - cursor) == 8;
				long stringId = getBigStringId(data, cursor);
				return unpackBigString(getSession(), stringId);
			} else {
				return Page.decodeString(data, cursor, stringend);
			}
		}
		return null;
	}

	@Override
	public String getDescription() {
		checkReadAuthority();
		return readDescription();
	}

	private String readDescriptionDirect() {
		return readDescription();
	}

	private void writeDescription(String value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldOffset = 0;
		int cursor;
		int stringlength;
		int stringlengthlength;
		// bigstring field
		long wasBigString = 0;
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor = start;
			cursor += dataOffset(data, start);
			// Name field
			if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			}
			// Description field
			fieldOffset = cursor;
			assert fieldOffset < end;
			stringlength = unpackInt(data, fieldOffset);
			stringlengthlength = packedIntLen(stringlength);
			int stringstart = fieldOffset + stringlengthlength;
			// original length of string, including length field
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		} else {
			// re-read the slot location
			if (packedLimit()) {
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				// End determines the position of the first field that does not belong to the object
				if (data[start] <= (byte) 0x81) {
					long ForwardPageAndSlot;
					if (data[start] == (byte) 0x80) {
						// get relative id byte as a long
						long diff = unpackLong(data, start + 1);
						ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
					} else {
						ForwardPageAndSlot = getForwardedOid();
					}
					// read the thing from there
					slotPage = getPageFromPS(ForwardPageAndSlot);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(ForwardPageAndSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
			}
			data[start + flagsOffset(data, start)] &= ~(byte) (1 << 7);
		}

		if (value == null) {
			// mark the field as absent
			data[start + flagsOffset(data, start)] |= (byte) (1 << 7);
			// remove original space
			if (oldlen != 0) {
				shrinkObject(data, slot, fieldOffset, oldlen);
			}
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		}
		// field is present
		else {
			if (fieldOffset == 0) {
				cursor = start;
				cursor += dataOffset(data, start);
				// Name field
				if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
					cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
				}
				fieldOffset = cursor;
			}
			boolean bigString = false;
			int len = Page.encodedLength(value);
			if (len > getPageSize() / 4) {
				bigString = true;
				len = 8;
			}
			stringlength = len;
			stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;

			if (len < oldlen) {
				shrinkObject(data, slot, fieldOffset, oldlen - len);
			} else if (len > oldlen) {
				if (enlarge(data, slot, fieldOffset, len - oldlen)) {
					int relative = (fieldOffset - start);
					slotPage = getPage();
					data = slotPage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(
							MinetraException.OBJECT_DEAD,
							getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					// End determines the position of the first field that does not belong to the object
					if (data[start] <= (byte) 0x81) {
						long ForwardPageAndSlot;
						if (data[start] == (byte) 0x80) {
							// get relative id byte as a long
							long diff = unpackLong(data, start + 1);
							ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
						} else {
							ForwardPageAndSlot = getForwardedOid();
						}
						// read the thing from there
						slotPage = getPageFromPS(ForwardPageAndSlot);
						data = slotPage.getDataReadWrite();
						slot = getSlotFromPS(ForwardPageAndSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			// write length and string
			packInt(data, fieldOffset, stringlength);
			fieldOffset += stringlengthlength;
			if (bigString) {
				if (wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					data = slotPage.getDataReadWrite();
					setBigStringId(data, fieldOffset, stringId);
				}
			} else {
				// small field of new string in value
				if (wasBigString != 0) {
					// orig string is big, so we need to delete it
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotPage.getDataReadWrite();
				}
				Page.writeString(data, fieldOffset, value);
			}
		}
	}

	@Override
	public void setDescription(String value) {
		checkWriteAuthority();
		writeDescription(value);
	}

	private void writeDescriptionDirect(String value) {
		writeDescription(value);
	}

	private IndexBase readIndex() {
		return readIndexLocked(0);
	}

	private IndexBase readIndexLocked(int lockType) {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		cursor += dataOffset(data, start);
		// Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Index field
		assert cursor < end;
		long ref = unpackLong(data, cursor);
		if (ref == 0)
			return null;

		long diff = getRelDiff(ref);
		// The base is this record's own getPageAndSlot(), not the slot that holds the bytes after
		// forwarding. writeIndex computes the difference from the same base, so a stored reference
		// stays valid when the record's bytes are moved elsewhere.
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// The index's page is fetched with the given lock type before the IndexBase is built: 0
		// through loadIndexBase, 2 through loadSerialIndexBase.
		idpage.getDataWithLock(lockType);
		return IndexBase.newIndexBase(idpage, idslot);
	}

	@Override
	public IndexBase loadIndexBase() {
		checkReadAuthority();
		return readIndex();
	}

	private IndexBase readIndexDirect() {
		return readIndex();
	}

	/**
	 * Reads the index while locking its page with lock type 2.
	 */
	@Override
	IndexBase loadSerialIndexBase() {
		return readIndexLocked(2);
	}

	private void writeIndex(IndexBase value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		cursor += dataOffset(data, start);
		// Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Index field
		int fieldOffset = cursor;
		assert fieldOffset < end;
		// The old packed width of the reference decides whether the object must shrink or grow
		// before the new value is written.
		int oldlen = packedLongLen(data, fieldOffset);
		long ref;
		if (value == null) {
			ref = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			// A stored value of 0 is read back as null by readIndexLocked. A real reference must
			// therefore never be a difference of zero, which is a reference to this record itself.
			assert diff != 0 : diff;
			// The field holds the encoded difference, not an absolute page-and-slot. Readers turn
			// it back with getRelDiff() plus this record's getPageAndSlot().
			ref = getAbsDiff(diff);
		}
		int len = packedLongLen(ref);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldOffset, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fieldOffset, len - oldlen)) {
				int relative = (fieldOffset - start);
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				// End determines the position of the first field that does not belong to the object
				if (data[start] <= (byte) 0x81) {
					long ForwardPageAndSlot;
					if (data[start] == (byte) 0x80) {
						// get relative id byte as a long
						long diff = unpackLong(data, start + 1);
						ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
					} else {
						ForwardPageAndSlot = getForwardedOid();
					}
					// read the thing from there
					slotPage = getPageFromPS(ForwardPageAndSlot);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(ForwardPageAndSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fieldOffset = start + relative;
			}
		}
		// Written only after resizing, so the packed value lands in exactly len bytes and does not
		// overrun the owner field.
		packLong(data, fieldOffset, ref);
	}

	@Override
	void assignIndexBase(IndexBase value) {
		checkWriteAuthority();
		writeIndex(value);
	}

	private void writeIndexDirect(IndexBase value) {
		writeIndex(value);
	}

	private DomLibraryChild readOwnerNode() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		cursor += dataOffset(data, start);
		// Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Index field
		cursor += packedLongLen(data, cursor);

		// Owner field
		assert cursor < end;
		// The owner reference follows the index reference, which is skipped by its packed width
		// only. A stored 0 means no owner.
		long ref = unpackLong(data, cursor);
		if (ref == 0)
			return null;

		long diff = getRelDiff(ref);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomLibraryChild.newDomLibraryChild(idpage, idslot);
	}

	@Override
	public DomLibraryChild getOwnerDocument() {
		checkReadAuthority();
		return readOwnerNode();
	}

	private DomLibraryChild readOwnerDirect() {
		return readOwnerNode();
	}

	private void writeOwner(DomLibraryChild value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		cursor += dataOffset(data, start);
		// Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Index field
		cursor += packedLongLen(data, cursor);

		// Owner field
		int fieldOffset = cursor;
		assert fieldOffset < end;
		int oldlen = packedLongLen(data, fieldOffset);
		long ref;
		if (value == null) {
			ref = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			ref = getAbsDiff(diff);
		}
		int len = packedLongLen(ref);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldOffset, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fieldOffset, len - oldlen)) {
				int relative = (fieldOffset - start);
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				// End determines the position of the first field that does not belong to the object
				if (data[start] <= (byte) 0x81) {
					long ForwardPageAndSlot;
					if (data[start] == (byte) 0x80) {
						// get relative id byte as a long
						long diff = unpackLong(data, start + 1);
						ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
					} else {
						ForwardPageAndSlot = getForwardedOid();
					}
					// read the thing from there
					slotPage = getPageFromPS(ForwardPageAndSlot);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(ForwardPageAndSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fieldOffset = start + relative;
			}
		}
		packLong(data, fieldOffset, ref);

	}

	@Override
	void attach(DomLibraryChild value) {
		checkWriteAuthority();
		writeOwner(value);
	}

	private void writeOwnerDirect(DomLibraryChild value) {
		writeOwner(value);
	}

	private int readOrdinal() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		cursor += dataOffset(data, start);
		// Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Index field
		cursor += packedLongLen(data, cursor);

		// Owner field
		cursor += packedLongLen(data, cursor);
		// Options/Type field
		assert cursor < end;
		// Options are a packed int directly after the two references.
		return unpackInt(data, cursor);
	}

	@Override
	int getRawOptions() {
		checkReadAuthority();
		return readOrdinal();
	}

	private int readOrdinalDirect() {
		return readOrdinal();
	}

	private void writeOrdinal(int value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		cursor += dataOffset(data, start);
		// Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Index field
		cursor += packedLongLen(data, cursor);

		// Owner field
		cursor += packedLongLen(data, cursor);

		// Options/Type field
		int fieldOffset = cursor;
		assert fieldOffset < end;
		int oldlen = packedIntLen(data, fieldOffset);

		// new value to write
		int len = packedIntLen(value);

		// shrink
		if (len < oldlen) {
			shrinkObject(data, slot, fieldOffset, oldlen - len);
		}
		// enlarge
		else if (len > oldlen) {
			if (enlarge(data, slot, fieldOffset, len - oldlen)) {
				int relative = (fieldOffset - start);
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				// End determines the position of the first field that does not belong to the object
				if (data[start] <= (byte) 0x81) {
					long ForwardPageAndSlot;
					if (data[start] == (byte) 0x80) {
						// get relative id byte as a long
						long diff = unpackLong(data, start + 1);
						ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
					} else {
						ForwardPageAndSlot = getForwardedOid();
					}
					// read the thing from there
					slotPage = getPageFromPS(ForwardPageAndSlot);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(ForwardPageAndSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				// track the space we need
				fieldOffset = start + relative;
			}
		}
		// The new packed value is written after resizing to its width, so a value with a different
		// packed width does not shift or overwrite the path spec reference.
		packInt(data, fieldOffset, value);
	}

	@Override
	void setRawOptions(int value) {
		checkWriteAuthority();
		writeOrdinal(value);
	}

	private void writeOrdinalDirect(int value) {
		writeOrdinal(value);
	}

	private PersistentPathSpec readReference() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		cursor += dataOffset(data, start);
		// Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Index field
		cursor += packedLongLen(data, cursor);

		// Owner field
		cursor += packedLongLen(data, cursor);

		// Options/Type field
		cursor += packedIntLen(data, cursor);

		// Reference of node field
		assert cursor < end;
		long ref = unpackLong(data, cursor);
		if (ref == 0)
			return null;

		long diff = getRelDiff(ref);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// The path spec reference is resolved with the same relative scheme as the index and owner
		// references.
		return PersistentPathSpec.forSlot(idpage, idslot);
	}

	@Override
	PersistentPathSpec getHead() {
		checkReadAuthority();
		return readReference();
	}

	private PersistentPathSpec readReferenceDirect() {
		return readReference();
	}

	private void writeReference(PersistentPathSpec value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		cursor += dataOffset(data, start);
		// Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Index field
		cursor += packedLongLen(data, cursor);

		// Owner field
		cursor += packedLongLen(data, cursor);

		// Options/Type field
		cursor += packedIntLen(data, cursor);

		// Reference field
		int fieldOffset = cursor;
		assert fieldOffset < end;
		int oldlen = packedLongLen(data, fieldOffset);
		long ref;
		if (value == null) {
			ref = 0;
		} else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			ref = getAbsDiff(diff);
		}
		int len = packedLongLen(ref);
		if (len < oldlen) {
			shrinkObject(data, slot, fieldOffset, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fieldOffset, len - oldlen)) {
				int relative = (fieldOffset - start);
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				// End determines the position of the first field that does not belong to the object
				if (data[start] <= (byte) 0x81) {
					long ForwardPageAndSlot;
					if (data[start] == (byte) 0x80) {
						// get relative id byte as a long
						long diff = unpackLong(data, start + 1);
						ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
					} else {
						ForwardPageAndSlot = getForwardedOid();
					}
					// read the thing from there
					slotPage = getPageFromPS(ForwardPageAndSlot);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(ForwardPageAndSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fieldOffset = start + relative;
			}
		}
		packLong(data, fieldOffset, ref);

	}

	void setReference(PersistentPathSpec value) {
		checkWriteAuthority();
		writeReference(value);
	}

	private void writeReferenceDirect(PersistentPathSpec value) {
		writeReference(value);
	}

	private String readLabel() {
		checkInterrupt();
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}

		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		// The label is present only when bit 5 is clear. Because it has no length prefix, its end
		// is simply the object's end. It must stay the last field: anything appended after it
		// would be read as part of the label.
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 5)) == 0) {
			cursor += dataOffset(data, start);
			// Name field
			if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			}
			// Description field
			if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			}
			// Index field
			cursor += packedLongLen(data, cursor);

			// Owner field
			cursor += packedLongLen(data, cursor);

			// Options/Type field
			cursor += packedIntLen(data, cursor);

			// Reference of node field
			cursor += packedLongLen(data, cursor);
			// Label field, runs to the end of the object
			int stringend = end;
			assert cursor <= end;
			assert stringend <= end;
			// A label exactly 8 bytes long with a leading 0 byte is read as an external string id.
			if (data[cursor] == 0 && stringend > cursor) {
				assert (stringend - cursor) == 8;
				long stringId = getBigStringId(data, cursor);
				return unpackBigString(getSession(), stringId);
			} else {
				return Page.decodeString(data, cursor, stringend);
			}
		}
		return null;
	}

	String getLabel() {
		checkReadAuthority();
		return readLabel();
	}

	private String readLabelDirect() {
		return readLabel();
	}

	private void writeLabel(String value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadWrite();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int oldlen = 0;
		int fieldOffset = 0;
		int cursor;
		int stringlength;
		// bigstring field
		long wasBigString = 0;
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 5)) == 0) {
			cursor = start;
			cursor += dataOffset(data, start);
			// Name field
			if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			}
			// Description field
			if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
				cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
			}
			// Index field
			cursor += packedLongLen(data, cursor);

			// Owner field
			cursor += packedLongLen(data, cursor);

			// Options/Type field
			cursor += packedIntLen(data, cursor);

			// Reference of node field
			cursor += packedLongLen(data, cursor);

			fieldOffset = cursor;
			// With no prefix, the old size is everything from the field to the object end. For
			// example, with end 140 and fieldOffset 130 the label takes 10 bytes.
			stringlength = end - fieldOffset;
			int stringstart = fieldOffset;
			// original length of string, no length field
			oldlen = stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// The old label's external id is kept so it can be reused or deleted below.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		} else {
			// re-read the slot location
			if (packedLimit()) {
				slotPage = getPage();
				data = slotPage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(
						MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				// End determines the position of the first field that does not belong to the object
				if (data[start] <= (byte) 0x81) {
					long ForwardPageAndSlot;
					if (data[start] == (byte) 0x80) {
						// get relative id byte as a long
						long diff = unpackLong(data, start + 1);
						ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
					} else {
						ForwardPageAndSlot = getForwardedOid();
					}
					// read the thing from there
					slotPage = getPageFromPS(ForwardPageAndSlot);
					data = slotPage.getDataReadWrite();
					slot = getSlotFromPS(ForwardPageAndSlot);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
			}
			data[start + flagsOffset(data, start)] &= ~(byte) (1 << 5);
		}

		// A null label sets bit 5 and removes every byte up to the object end.
		if (value == null) {
			// mark the field as absent
			data[start + flagsOffset(data, start)] |= (byte) (1 << 5);
			// remove original space
			if (oldlen != 0) {
				shrinkObject(data, slot, fieldOffset, oldlen);
			}
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		}
		// field is present
		else {
			// An absent label is inserted after the path spec reference, which is always the end
			// of the fixed fields.
			if (fieldOffset == 0) {
				cursor = start;
				cursor += dataOffset(data, start);
				// Name field
				if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
					cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
				}
				// Description field
				if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
					cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
				}
				// Index field
				cursor += packedLongLen(data, cursor);

				// Owner field
				cursor += packedLongLen(data, cursor);

				// Options/Type field
				cursor += packedIntLen(data, cursor);

				// Reference of node field
				cursor += packedLongLen(data, cursor);
				fieldOffset = cursor;
			}
			boolean bigString = false;
			int len = Page.encodedLength(value);
			if (len > getPageSize() / 4) {
				bigString = true;
				len = 8;
			}

			// No prefix is involved, so len is the full field size. A big label takes exactly 8
			// bytes for its id.
			if (len < oldlen) {
				shrinkObject(data, slot, fieldOffset, oldlen - len);
			} else if (len > oldlen) {
				if (enlarge(data, slot, fieldOffset, len - oldlen)) {
					int relative = (fieldOffset - start);
					slotPage = getPage();
					data = slotPage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(
							MinetraException.OBJECT_DEAD,
							getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					// End determines the position of the first field that does not belong to the object
					if (data[start] <= (byte) 0x81) {
						long ForwardPageAndSlot;
						if (data[start] == (byte) 0x80) {
							// get relative id byte as a long
							long diff = unpackLong(data, start + 1);
							ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
						} else {
							ForwardPageAndSlot = getForwardedOid();
						}
						// read the thing from there
						slotPage = getPageFromPS(ForwardPageAndSlot);
						data = slotPage.getDataReadWrite();
						slot = getSlotFromPS(ForwardPageAndSlot);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = getOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						assert end > start;
					}
					fieldOffset = start + relative;
				}
			}
			// Same rules as for the name: reuse the id when both old and new are external, delete
			// it when the new value fits inline.
			if (bigString) {
				if (wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					data = slotPage.getDataReadWrite();
					setBigStringId(data, fieldOffset, stringId);
				}
			} else {
				// small field of new string in value
				if (wasBigString != 0) {
					// orig string is big, so we need to delete it
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotPage.getDataReadWrite();
				}
				Page.writeString(data, fieldOffset, value);
			}
		}
	}

	private void setLabel(String value) {
		checkWriteAuthority();
		writeLabel(value);
	}

	private void writeLabelDirect(String value) {
		writeLabel(value);
	}

	@Override
	protected void deleteAnyBigStrings() {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// This only reads the record. It frees the external storage of name, description and
		// label, and leaves the record's own bytes unchanged.
		int cursor = start + dataOffset(data, start);
		int stringstart;
		// Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			// start of string
			stringstart = cursor;
			assert cursor < end;
			int stringlength = unpackInt(data, cursor);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			// The same id test as the readers use, so only real external strings are deleted.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
		// skip Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}
		// Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			// start of string
			stringstart = cursor;
			assert cursor < end;
			int stringlength = unpackInt(data, cursor);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
		// skip Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			cursor += packedIntLen(data, cursor) + unpackInt(data, cursor);
		}

		// Index field
		cursor += packedLongLen(data, cursor);

		// Owner field
		cursor += packedLongLen(data, cursor);

		// Options/Type field
		cursor += packedIntLen(data, cursor);

		// Reference of node field
		cursor += packedLongLen(data, cursor);

		// Label field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 5)) == 0) {
			stringstart = cursor;
			int stringlength = end - stringstart;
			assert stringstart <= end;
			// The label's size is the distance to the object end, since it has no prefix.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Returns this record as seen through the given session.
	 */
	public PathValueIndex copy(Session session) {
		Page origPage = getPage();
		// The page is flushed before it is looked up in the other session. The copy is built on
		// that session's page at the same slot.
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return IndexRecord.createFromPage(clonePage, getSlot());
	}

	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, final SerialFrame stack) throws IOException {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(
				MinetraException.OBJECT_DEAD,
				getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// End determines the position of the first field that does not belong to the object
		if (data[start] <= (byte) 0x81) {
			long ForwardPageAndSlot;
			if (data[start] == (byte) 0x80) {
				// get relative id byte as a long
				long diff = unpackLong(data, start + 1);
				ForwardPageAndSlot = getPageAndSlot() + getRelDiff(diff);
			} else {
				ForwardPageAndSlot = getForwardedOid();
			}
			// read the thing from there
			slotPage = getPageFromPS(ForwardPageAndSlot);
			data = slotPage.getDataReadOnly();
			slot = getSlotFromPS(ForwardPageAndSlot);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int cursor = start;
		int value;
		int len;
		// All three header bytes are written as stored, because the three flag functions return
		// false. The flags byte therefore travels with the data and tells the reader which strings
		// follow.
		if (!virtualFlag(data, start)) {
			value = data[cursor];
			serializer.writeByte((byte) value);
			cursor++;
		}
		if (!packedFlag(data, start)) {
			value = data[cursor];
			serializer.writeByte((byte) value);
			cursor++;
		}
		if (!typeFlag(data, start)) {
			value = data[cursor];
			serializer.writeByte((byte) value);
			cursor++;
		}
		// Name field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 6)) == 0) {
			assert cursor < end;
			len = unpackInt(data, cursor);
			cursor += packedIntLen(len);
			assert cursor <= end;
			if (data[cursor] == 0 && len > 0) {
				assert len == 8;
				long stringId = getBigStringId(data, cursor);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, cursor, len);
			}
			cursor += len;
		}
		// Description field
		if (!packedFlag(data, start) && (data[start + flagsOffset(data, start)] & (1 << 7)) == 0) {
			assert cursor < end;
			len = unpackInt(data, cursor);
			cursor += packedIntLen(len);
			assert cursor <= end;
			if (data[cursor] == 0 && len > 0) {
				assert len == 8;
				long stringId = getBigStringId(data, cursor);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, cursor, len);
			}
			cursor += len;
		}
		// name - description - index - owner - options
		// Index field
		long ref = unpackLong(data, cursor);
		// The index and owner references are read only to advance the cursor. They are not written
		// to the stream, and deserializeFields does not expect them.
		cursor += packedLongLen(ref);
		// Owner field
		long ref1 = unpackLong(data, cursor);
		cursor += packedLongLen(ref1);
		// Options/Type field
		assert cursor < end;
		len = packedIntLen(data, cursor);
		// Options are copied in their packed byte form.
		serializer.writeRawBytes(data, cursor, len);
		cursor += len;
		PersistentPathSpec value2;
		// Reference of node field
		long ref2 = unpackLong(data, cursor);
		// The path spec reference is skipped here and resolved so it can be serialized as its own
		// object step. A stored 0 gives null.
		cursor += packedLongLen(ref2);
		if (ref2 == 0) {
			value2 = null;
		} else {
			long diff = getRelDiff(ref2);
			long id = getPageAndSlot() + diff;
			Page idpage = getPageFromPS(id);
			int idslot = getSlotFromPS(id);
			value2 = PersistentPathSpec.forSlot(idpage, idslot);
		}
		// The frame gets the cursor past the path spec reference, which is where the label starts.
		// The path spec step is pushed on top of it.
		SerialFrame rtn = new FieldsSerializeFrame(slotPage, start, end, cursor, stack);
		rtn = new ObjectSerializeStep(value2, rtn);
		return rtn;
	}

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {
		// dPos maps each header byte to its index in flags, so index 1 is always the flags byte
		// read from the stream.
		byte[] flags = new byte[3];
		int[] dPos = new int[3];
		byte firstByte = deserializer.readByte();
		dPos[0] = 0;
		flags[0] = firstByte;
		byte secondByte = deserializer.readByte();
		dPos[1] = 1;
		flags[1] = secondByte;
		byte thirdByte = deserializer.readByte();
		dPos[2] = 2;
		flags[2] = thirdByte;

		Session session = deserializer.getSession();

		// make room for primary object data
		int pos = 3; // 3 header bytes
		// Each present string and each of the four fixed fields gets a single placeholder byte.
		// The write*Direct calls below grow the object to the real sizes through enlarge.
		if ((flags[dPos[1]] & (1 << 6)) == 0)
			pos++;
		if ((flags[dPos[1]] & (1 << 7)) == 0)
			pos++;
		pos++;  // index reference
		pos++;  // owner reference
		pos++;  // options/type
		pos++;  // path spec reference

		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), pos);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		// The flags are copied before any field is written, because every writer uses the absent
		// bits to locate its field.
		for (int i = 0; i < 3; i++) {
			data[start + i] = flags[i];
		}

		// This must run before the writers, which find the record through getPage() and getSlot().
		setPageAndSlot(page, slot);
		if ((flags[dPos[1]] & (1 << 6)) == 0) {
			String name = deserializer.readString();
			// The name goes before the description, since the description's position is computed
			// after any name.
			writeNameDirect(name);
		}
		if ((flags[dPos[1]] & (1 << 7)) == 0) {
			String description = deserializer.readString();
			writeDescriptionDirect(description);
		}
		// Options are read after the strings, matching the order serializeFields wrote them.
		int options = deserializer.readInt();
		writeOrdinalDirect(options);

		int type = deserializer.readByte();
		// A type byte of -128 means there is no path spec: only the flags frame is pushed and the
		// reference stays unset.
		if (type == -128) {
			stack = new FlagsDeserializeFrame(null, flags, dPos, stack);
		} else {
			PersistentPathSpec value1 = PersistentPathSpec.forTypedSlot(null, 0, type);
			stack = new FlagsDeserializeFrame(value1, flags, dPos, stack);
			// The object step is pushed after the flags frame, so it sits above it on the stack.
			stack = new ObjectDeserializeStep(value1, stack);
		}
		return stack;
	}

	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		// The direct readers are used here, so no read-authority check is made while references
		// are collected.
		IndexBase index = readIndexDirect();
		addReference(seen, objectsToProcess, index);
		DomLibraryChild ownerNode = readOwnerDirect();
		addReference(seen, objectsToProcess, ownerNode);
		PersistentPathSpec reference = readReferenceDirect();
		addReference(seen, objectsToProcess, reference);
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	@Override
	public StoredObject cloneObjectTo(Session session) {
		return copy(session);
	}

	private class FlagsDeserializeFrame extends DeserializeStep {
		private final PersistentPathSpec value;
		private final byte[] flags;
		private final int[] dPos;

		FlagsDeserializeFrame(PersistentPathSpec value_, byte[] flags_, int[] dPos_, DeserializeStep nextStack) {
			super(nextStack);
			value = value_;
			flags = flags_;
			dPos = dPos_;
		}

		@Override
		protected DeserializeStep execute(Deserializer in, DeserializeStep stack) throws IOException {
			// The path spec reference is written before the label. The label runs to the object
			// end and must stay behind it.
			if (value != null) {
				IndexRecord.this.writeReferenceDirect(value);
			}
			// label
			if ((flags[dPos[1]] & (1 << 5)) == 0) {
				String label = in.readString();
				IndexRecord.this.writeLabelDirect(label);
			}
			// Post-processing runs only after all fields, the label included, are in place.
			IndexRecord.this.deserializePostProcess(in);
			return stack;
		}
	}

	private class FieldsSerializeFrame extends PageSlotBase {
		FieldsSerializeFrame(Page slotPage_, int start_, int end_, int fs, SerialFrame next) {
			super(slotPage_, start_, end_, fs, next);
		}

		@Override
		protected SerialFrame serializeStep(DataStreamWriter serializer, SerialFrame stack) throws IOException {
			byte[] data = slotPage.getDataReadOnly();
			// Label field, runs to the end of the object
			if (!IndexRecord.packedFlag(data, start)
				&& (data[start + IndexRecord.flagsOffset(data, start)] & (1 << 5)) == 0) {
				// freeSlots holds the label start passed from serializeFields. The label is
				// everything from there to end.
				int len = end - freeSlots;
				assert freeSlots <= end;
				if (data[freeSlots] == 0 && len > 0) {
					assert len == 8;
					long stringId = IndexRecord.getBigStringId(data, freeSlots);
					IndexRecord.serializeBigString(serializer, IndexRecord.this.getSession(), stringId);
				} else {
					serializer.writeUtf8Bytes(data, freeSlots, len);
				}
				freeSlots += len;
			}
			// Post-processing follows the label, which is the last field written.
			IndexRecord.this.serializePostProcess(serializer);
			return stack;
		}
	}
}
