/*
 * Reads and rewrites one variable-length record stored in a page slot. The record holds three
 * header bytes (the type, a flag byte and a third byte), then an optional name, an optional
 * description, a packed reference to an index, a packed reference to an owner node and a packed
 * options int. Every field accessor first finds the record's bytes through the slot table and
 * follows a single relocation redirect. It then walks the fields in order, skipping each string
 * whose flag bit is set: 0x40 for the name, 0x80 for the description. Writers resize a field in
 * place with shrinkObject or enlarge, and they locate the record again whenever enlarge returns
 * true. Strings longer than a third of the page size live outside the record and are stored inline
 * as an 8-byte big-string id; public accessors check read or write authority, while the private
 * unlocked variants skip that check for deserialization and reference walking.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.DeserializeStep;
import com.minetra.core.Deserializer;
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
 * Field order inside a record is fixed: header, name, description, index reference, owner
 * reference, options. Every offset below is found by walking that order from the data offset, so
 * adding or reordering a field means updating each walker, serializeFields and deserializeFields
 * together.
 */
abstract class IndexRecordBase extends LibraryIndex {
	IndexRecordBase(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Wraps the record at the given page and slot as a LibraryNameIndex; copyToSession uses it to
	 * rebind a record to another session's page.
	 */
	public static LibraryNameIndex forPageSlot(Page page, int slot) {
		return new LibraryNameIndex(page, slot);
	}

	public static LibraryNameIndex forPageSlotTyped(Page page, int slot,
			int type) {
		return new LibraryNameIndex(page, slot);
	}

	/**
	 * Sizes, allocates and fills a new record on the owner's page. Example with a 4096-byte page:
	 * a 20-byte encoded name stays inline as its length prefix plus 20 bytes. A 2000-byte name
	 * exceeds 4096 / 3 = 1365, so only an 8-byte id is stored inline. No description bytes are
	 * reserved, because its absent bit is set below.
	 */
	public static LibraryNameIndex allocate(DomLibraryChild owner, int Type,
			String NameInternal, int OptionsInternal) {
		Session session = owner.getSession();

		// The three header bytes come first, so a null name leaves len at 3 and the name field
		// takes no bytes at all.
		int len = 3;
		int offsetNameInternal = 3;
		int lengthNameInternal = 0;
		boolean bigNameInternal = false;

		if (NameInternal != null) {
			lengthNameInternal = Page.encodedLength(NameInternal);
			// Strings above a third of the page size go to big-string storage, and only the 8-byte
			// id is kept in the record.
			if (lengthNameInternal > session.getPageSize() / 3) {
				bigNameInternal = true;
				lengthNameInternal = 8;
			}
			// The length prefix records the inline size, so for a big string it holds 8 rather
			// than the text's real length; readers rely on that 8.
			len = 3 + packedIntLen(lengthNameInternal);
			offsetNameInternal = len;
			len += lengthNameInternal;
		}

		/* index and owner node references */
		len++;
		// One byte is counted for each of the two references, which are left without a target in a
		// fresh record.
		len++;

		// The options offset is fixed before allocation because the name length, and therefore
		// this position, is already known.
		int offsetOptionsInternal = len;
		len += packedIntLen(OptionsInternal);

		// The returned value packs page and slot together; the next lines split it and read the
		// record's start from the slot entry.
		long ps = allocateObject(session, owner.getPageid(), len);

		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		final int start = Page.readUnsignedShort(data, offset);

		data[start] = 0;
		// Masking with 0x7f keeps the header byte non-negative, so it can never equal the -128 or
		// -127 markers that every reader tests for relocated records.
		data[start] |= (Type & 0x7f) << 0;

		// The flag byte starts from a fixed value, and the absent bits for the name and
		// description are ORed in below.
		data[start + getFlagsOffset(data, start)] = 63;

		data[start + getLengthOffset(data, start)] = -1;

		if (NameInternal == null) {
			// A null name is marked only by the 0x40 bit, and no length prefix is written for it.
			data[start + getFlagsOffset(data, start)] |= 0x40;
		} else {
			// The prefix goes at start + 3, which matches getDataOffset, so readers find it where
			// they expect.
			packInt(data, start + 3, lengthNameInternal);
			if (bigNameInternal) {
				final long ownerId = owner.getPageid();
				final long stringId = packBigString(session, ownerId,
						NameInternal);
				// As after deleteBigString further down, the page's writable array is fetched
				// again after the big-string call, and the id is written through that array.
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetNameInternal, stringId);
			} else {
				Page.writeString(data, start + offsetNameInternal, NameInternal);
			}
		}

		// The description is not written at allocation, so its 0x80 bit is set here on every path.
		data[start + getFlagsOffset(data, start)] |= 0x80;

		// Options land after the name and the two reference bytes, at the offset computed before
		// allocation.
		packInt(data, start + offsetOptionsInternal, OptionsInternal);

		return new LibraryNameIndex(page, slot);
	}

	@Override
	DomLibraryChild newDocumentNode() {
		// The node is built from the page named by the owner id at slot 0, not from the owner
		// reference stored inside the record.
		final long id = getOwnerId();
		final Page page = getSession().getPage(id);
		return DomLibraryChild.newDomLibraryChild(page, 0);
	}

	private static int getHeaderOffset(byte[] data, final int start) {
		return 0;
	}

	private static boolean isFirstSkipped(byte[] data, final int start) {
		return false;
	}

	private boolean isSlotMoved() {
		return false;
	}

	/**
	 * The flag byte sits one byte after the record start and holds the 0x40 absent-name bit and
	 * the 0x80 absent-description bit.
	 */
	private static int getFlagsOffset(byte[] data, final int start) {
		return 1;
	}

	private static boolean isNameSlotAbsent(byte[] data, final int start) {
		return false;
	}

	private boolean isOwnerRefPresent() {
		return false;
	}

	/**
	 * Offset of the third header byte, which allocate sets to -1.
	 */
	private static int getLengthOffset(byte[] data, final int start) {
		return 2;
	}

	private static boolean isOptionsSlotAbsent(byte[] data, final int start) {
		return false;
	}

	private boolean isDeleted() {
		return false;
	}

	/**
	 * Variable fields begin right after the three header bytes.
	 */
	private static int getDataOffset(byte[] data, final int start) {
		return 3;
	}

	/**
	 * Returns null when the 0x40 bit is set; otherwise returns the inline text or, for a stored
	 * id, the text loaded from big-string storage.
	 */
	private String readNameRaw() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		// The slot entry holds the record's start at offset and its end two bytes earlier; an end
		// not past the start means the slot no longer holds a live record, and OBJECT_DEAD is
		// thrown.
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		// A first byte of -128 or -127 marks a relocated record. For -128, a packed relative
		// distance at start + 1 is added to this object's page-and-slot; for -127, getForwardedOid
		// supplies the target. The redirect is followed once, and the fields are then read from
		// the target record.
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if (isNameSlotAbsent(data, start)
				|| (data[start + getFlagsOffset(data, start)] & 0x40) != 0)
			return null;

		int fs = start;
		fs += getDataOffset(data, start);
		assert fs < end;
		// The prefix is read first, and the body starts right after the prefix's own encoded
		// width.
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// A zero first byte with a non-zero length is read as an 8-byte big-string id, not as
		// text.
		if (data[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		} else {
			return Page.decodeString(data, fs, stringend);
		}
	}

	@Override
	String fetchName() {
		// The authority check runs before any page access; readNameUnlocked performs the same read
		// without it.
		checkReadAuthority();
		return readNameRaw();
	}

	private String readNameUnlocked() {
		return readNameRaw();
	}

	/**
	 * Replaces, inserts or removes the name in place. oldlen and fo stay 0 when no name was
	 * stored, and later code takes that as an insert at the data offset. Otherwise oldlen covers
	 * the prefix plus the body, and wasBigString keeps any old id so it can be reused or freed.
	 */
	private void storeNameRaw(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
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

		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		// This branch is taken when the name is currently absent, so there are no old bytes to
		// measure.
		if (isNameSlotAbsent(data, start)
				|| (data[start + getFlagsOffset(data, start)] & 0x40) != 0) {
			if (isOwnerRefPresent()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					final long refps;
					if (data[start] == -128) {
						refps = getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1));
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
			}
			// Clearing 0x40 first makes the later walkers treat the name as present; if the new
			// value is null, the branch below sets the bit again.
			data[start + getFlagsOffset(data, start)] &= ~0x40;
		} else {
			// oldlen counts the prefix plus the body; for example, a one-byte prefix with 5 stored
			// bytes gives oldlen 6 at fo = start + 3.
			fo = start;
			fo += getDataOffset(data, start);

			assert fo < end;
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// An old big-string id is remembered so it can be rewritten under the same id or
			// deleted, depending on the new value.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}

		// Removal drops the whole field, prefix included, and frees any big string only after the
		// record bytes are gone.
		if (value == null) {
			data[start + getFlagsOffset(data, start)] |= 0x40;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		} else {
			// fo is 0 only when no name existed, so the insert point becomes the start of the data
			// area.
			if (fo == 0) {
				fo = start;
				fo += getDataOffset(data, start);

			}
			int len = Page.encodedLength(value);
			boolean bigString;
			// This is the same third-of-a-page threshold allocate uses, so a value is stored the
			// same way whichever path writes it.
			if (len > getPageSize() / 3) {
				bigString = true;
				len = 8;
			} else {
				bigString = false;
			}

			final int stringlength = len;
			final int stringlengthlength = packedIntLen(stringlength);

			len += stringlengthlength;
			// Only the difference is moved. For example, replacing a 6-byte field with a 4-byte
			// one shrinks by 2 at fo, and inserting 4 bytes where none existed enlarges by 4.
			if (len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				// A true result from enlarge means the record's bytes must be located afresh, so
				// page, slot, start and end are reloaded, any redirect is followed again, and fo
				// is rebuilt from its distance to start.
				if (enlarge(data, slot, fo, len - oldlen)) {
					int relative = fo - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");
					if (data[start] <= -127) {
						final long refps;
						if (data[start] == -128) {
							refps = getPageAndSlot()
									+ getRelDiff(unpackLong(data, start + 1));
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
					fo = start + relative;
				}
			}

			// The prefix is written before the body; for a big string it is 8, which readers use
			// to recognise an id.
			packInt(data, fo, stringlength);
			fo += stringlengthlength;

			if (bigString) {
				// An existing id is reused: repackBigString rewrites the content under that id.
				// The field size is unchanged, so the id bytes already in the record stay valid.
				if (wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString,
							value);
				} else {
					final long stringId = packBigString(getSession(),
							getOwnerId(), value);
					// The new id is written through an array fetched from slotpage after
					// packBigString has run.
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				// Going from a big string to inline text frees the old id before the text is
				// written over its bytes.
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					/* re-read the page data after deleting the big string */
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}
	}

	@Override
	void storeName(String value) {
		// The authority check comes first; storeNameQuiet performs the same write without it for
		// deserialization.
		checkWriteAuthority();
		storeNameRaw(value);
	}

	private void storeNameQuiet(String value) {
		storeNameRaw(value);
	}

	/**
	 * Works like readNameRaw but is guarded by 0x80, and a present name is skipped first by its
	 * prefix width plus stored length.
	 */
	private String readDescriptionRaw() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if (isNameSlotAbsent(data, start)
				|| (data[start + getFlagsOffset(data, start)] & 0x80) != 0)
			return null;

		int fs = start;
		fs += getDataOffset(data, start);
		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
			// packedIntLen(data, fs) measures the prefix as stored, and unpackInt gives the body
			// length; for a big name the body is the 8-byte id, so the skip still lands on the
			// description.
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		assert fs < end;
		int stringlength = unpackInt(data, fs);
		fs += packedIntLen(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// The same zero-first-byte test as for the name separates an 8-byte id from inline text.
		if (data[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = getBigStringId(data, fs);
			return unpackBigString(getSession(), stringId);
		} else {
			return Page.decodeString(data, fs, stringend);
		}
	}

	@Override
	public String getDescription() {
		// Checks read authority, then reads; readDescriptionUnlocked skips the check.
		checkReadAuthority();
		return readDescriptionRaw();
	}

	private String readDescriptionUnlocked() {
		return readDescriptionRaw();
	}

	/**
	 * Same scheme as storeNameRaw, but guarded by 0x80. The field's position always depends on
	 * whether a name is present.
	 */
	private void writeDescriptionRaw(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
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

		// oldlen and fo stay 0 when no description is stored, which marks the write below as an
		// insert.
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		if (isNameSlotAbsent(data, start)
				|| (data[start + getFlagsOffset(data, start)] & 0x80) != 0) {
			if (isOwnerRefPresent()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					final long refps;
					if (data[start] == -128) {
						refps = getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1));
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
			}
			// Clearing 0x80 marks the description as present; if the value is null, the branch
			// below sets the bit again.
			data[start + getFlagsOffset(data, start)] &= ~0x80;
		} else {
			fo = start;
			fo += getDataOffset(data, start);
			// The description starts after the name, so a present name is skipped by its stored
			// size first.
			if (!isNameSlotAbsent(data, start)
					&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
				fo += packedIntLen(data, fo) + unpackInt(data, fo);
			}

			assert fo < end;
			int stringlength = unpackInt(data, fo);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = getBigStringId(data, stringstart);
			}
		}

		if (value == null) {
			// Removal deletes the prefix and the body together, then frees any old big string.
			data[start + getFlagsOffset(data, start)] |= 0x80;
			if (oldlen != 0) {
				shrinkObject(data, slot, fo, oldlen);
			}
			if (wasBigString != 0) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
			}
		} else {
			// The insert point follows the name, so the name is skipped exactly as readers skip
			// it; without this the new bytes would land inside the name field.
			if (fo == 0) {
				fo = start;
				fo += getDataOffset(data, start);
				if (!isNameSlotAbsent(data, start)
						&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
					fo += packedIntLen(data, fo) + unpackInt(data, fo);
				}
			}
			int len = Page.encodedLength(value);
			boolean bigString;
			if (len > getPageSize() / 3) {
				bigString = true;
				len = 8;
			} else {
				bigString = false;
			}

			final int stringlength = len;
			final int stringlengthlength = packedIntLen(stringlength);

			len += stringlengthlength;
			if (len < oldlen) {
				shrinkObject(data, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				// After a true result from enlarge, the record is located again and fo is rebuilt
				// from its saved distance to start, as in storeNameRaw.
				if (enlarge(data, slot, fo, len - oldlen)) {
					int relative = fo - start;
					slotpage = getPage();
					data = slotpage.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
								+ "(" + getPageid() + ", " + getSlot() + ")");
					if (data[start] <= -127) {
						final long refps;
						if (data[start] == -128) {
							refps = getPageAndSlot()
									+ getRelDiff(unpackLong(data, start + 1));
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
					fo = start + relative;
				}
			}

			packInt(data, fo, stringlength);
			fo += stringlengthlength;

			// A stored id is reused when both the old and new values are big; otherwise a new id
			// is created, or the old one is freed before inline text is written.
			if (bigString) {
				if (wasBigString != 0) {
					repackBigString(getSession(), getOwnerId(), wasBigString,
							value);
				} else {
					final long stringId = packBigString(getSession(),
							getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), fo, stringId);
				}
			} else {
				if (wasBigString != 0) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					/* re-read the page data after deleting the big string */
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, fo, value);
			}
		}
	}

	@Override
	public void setDescription(String value) {
		checkWriteAuthority();
		writeDescriptionRaw(value);
	}

	private void writeDescriptionUnlocked(String value) {
		writeDescriptionRaw(value);
	}

	private IndexBase readIndexUnlocked() {
		// Uses lock type 0, as loadIndexBase does, without the authority check.
		return loadIndex(0);
	}

	/**
	 * Reads the index reference, which follows the two string fields; a packed 0 means no index.
	 * The target page is fetched with the given lock type before the object is built:
	 * loadIndexBase passes 0 and loadSerialIndexBase passes 2.
	 */
	private IndexBase loadIndex(int lockType) {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fs = start;
		fs += getDataOffset(data, start);

		// Both strings are skipped by their stored sizes to reach the index reference.
		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		assert fs < end;
		long packed = unpackLong(data, fs);
		if (packed == 0)
			return null;
		// getRelDiff turns the stored value back into a signed distance, which is added to this
		// object's page-and-slot; for example, a distance of +3 from page-and-slot 1000 gives
		// 1003.
		long diff = getRelDiff(packed);
		long id = getPageAndSlot() + diff;
		final Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		idpage.getDataWithLock(lockType);
		return IndexBase.newIndexBase(idpage, idslot);
	}

	@Override
	public IndexBase loadIndexBase() {
		checkReadAuthority();
		return readIndexUnlocked();
	}

	private IndexBase getIndexUnlocked() {
		return readIndexUnlocked();
	}

	@Override
	IndexBase loadSerialIndexBase() {
		// Reads with lock type 2 and makes no authority check.
		return loadIndex(2);
	}

	/**
	 * Rewrites the index reference as a distance from this record, resizing the packed field to
	 * the encoded width of the new value.
	 */
	private void storeIndex(IndexBase value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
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

		int fs = start;
		fs += getDataOffset(data, start);

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		int fo = fs;

		assert fo < end;

		// The old width is measured from the stored bytes, so only the difference in width is
		// moved.
		int oldlen = packedLongLen(data, fo);

		long d;
		if (value == null) {
			d = 0;
		} else {
			// A zero distance would collide with the 0 that means no reference, hence the
			// assertion; getAbsDiff produces the stored form that getRelDiff reverses when
			// reading.
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			d = getAbsDiff(diff);
		}
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			// When enlarge returns true, the record is located again and fo is restored from its
			// distance to start before packing.
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					final long refps;
					if (data[start] == -128) {
						refps = getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1));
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
				fo = start + relative;
			}
		}
		packLong(data, fo, d);
	}

	@Override
	void assignIndexBase(IndexBase value) {
		checkWriteAuthority();
		storeIndex(value);
	}

	private void setIndexUnlocked(IndexBase value) {
		storeIndex(value);
	}

	/**
	 * The owner reference follows the index reference, so after both strings the index field is
	 * skipped by its packed width.
	 */
	private DomLibraryChild readNodeRaw() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fs = start;
		fs += getDataOffset(data, start);

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		fs += packedLongLen(data, fs);

		assert fs < end;
		long packed = unpackLong(data, fs);
		// A stored 0 means no owner node is set.
		if (packed == 0)
			return null;
		long diff = getRelDiff(packed);
		long id = getPageAndSlot() + diff;
		final Page idpage = getPageFromPS(id);
		final int idslot = getSlotFromPS(id);
		return DomLibraryChild.newDomLibraryChild(idpage, idslot);
	}

	@Override
	public DomLibraryChild getOwnerDocument() {
		checkReadAuthority();
		return readNodeRaw();
	}

	private DomLibraryChild getNodeUnlocked() {
		return readNodeRaw();
	}

	/**
	 * Works like storeIndex but for the owner reference, which sits one packed long further along.
	 */
	private void storeNode(DomLibraryChild value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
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

		int fs = start;
		fs += getDataOffset(data, start);

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		fs += packedLongLen(data, fs);

		int fo = fs;
		assert fo < end;
		int oldlen = packedLongLen(data, fo);

		long d;
		if (value == null) {
			d = 0;
		} else {
			// As with the index, a zero distance is ruled out because 0 encodes no reference.
			long diff = value.getPageAndSlot() - getPageAndSlot();
			assert diff != 0 : diff;
			d = getAbsDiff(diff);
		}
		int len = packedLongLen(d);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					final long refps;
					if (data[start] == -128) {
						refps = getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1));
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
				fo = start + relative;
			}
		}
		packLong(data, fo, d);
	}

	@Override
	void attach(DomLibraryChild value) {
		checkWriteAuthority();
		storeNode(value);
	}

	private void setNodeUnlocked(DomLibraryChild value) {
		storeNode(value);
	}

	/**
	 * Options are the last field: both strings and both packed references are skipped to reach
	 * them.
	 */
	private int readCounterRaw() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fs = start;
		fs += getDataOffset(data, start);

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		fs += packedLongLen(data, fs);
		fs += packedLongLen(data, fs);

		assert fs < end;
		return unpackInt(data, fs);
	}

	@Override
	int getRawOptions() {
		// Checks read authority before reading the options field.
		checkReadAuthority();
		return readCounterRaw();
	}

	private int getCounterUnlocked() {
		return readCounterRaw();
	}

	/**
	 * Resizes the packed int to the width of the new value. If the new value needs more bytes than
	 * the old encoding, enlarge opens the difference at fo and the record may have to be located
	 * again.
	 */
	private void storeCounter(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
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

		int fs = start;
		fs += getDataOffset(data, start);

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x80) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		fs += packedLongLen(data, fs);

		fs += packedLongLen(data, fs);

		int fo = fs;
		assert fo < end;
		// The old width is taken from the stored bytes, not from the old value.
		int oldlen = packedIntLen(data, fo);

		int len = packedIntLen(value);
		if (len < oldlen) {
			shrinkObject(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (enlarge(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageid() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					final long refps;
					if (data[start] == -128) {
						refps = getPageAndSlot()
								+ getRelDiff(unpackLong(data, start + 1));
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
				fo = start + relative;
			}
		}
		packInt(data, fo, value);
	}

	@Override
	void setRawOptions(int value) {
		checkWriteAuthority();
		storeCounter(value);
	}

	private void setCounterUnlocked(int value) {
		storeCounter(value);
	}

	/**
	 * Frees externally stored name and description content; the record bytes and flags are left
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
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		// The walk starts at the data offset and checks the name, then the description.
		int fs = start + getDataOffset(data, start);

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
			int stringstart = fs;
			assert fs < end;
			int stringlength = unpackInt(data, fs);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			// Only a zero first byte with a non-zero length marks an id; inline strings are left
			// alone.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}

		// The name is skipped only after its id has been checked, so fs then points at the
		// description's prefix.
		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
			fs += packedIntLen(data, fs) + unpackInt(data, fs);
		}

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x80) == 0) {
			int stringstart = fs;
			assert fs < end;
			int stringlength = unpackInt(data, fs);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				long stringId = getBigStringId(data, stringstart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Flushes this object's page, then opens the page with the same id through the given session
	 * and wraps the same slot there. This method copies no bytes itself.
	 */
	public LibraryNameIndex copyToSession(Session session) {
		Page origPage = getPage();
		origPage.flush();
		final Page clonePage = session.getPage(origPage.getPageId());

		return forPageSlot(clonePage, getSlot());
	}

	/**
	 * Writes the three header bytes verbatim so the reader learns which strings follow. It then
	 * writes each present string as UTF-8 or as its big-string content, steps over both
	 * references, and ends with the options in their packed form.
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
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageid() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			final long refps;
			if (data[start] == -128) {
				refps = getPageAndSlot()
						+ getRelDiff(unpackLong(data, start + 1));
			} else {
				refps = getForwardedOid();
			}
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}

		int fs = start;
		// The three header bytes are written one by one, advancing fs past each.
		if (!isFirstSkipped(data, start)) {
			final int value = data[fs];
			serializer.writeByte((byte) value);
			fs++;
		}

		if (!isNameSlotAbsent(data, start)) {
			final int value = data[fs];
			serializer.writeByte((byte) value);
			fs++;
		}

		if (!isOptionsSlotAbsent(data, start)) {
			final int value = data[fs];
			serializer.writeByte((byte) value);
			fs++;
		}

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x40) == 0) {
			assert fs < end;
			int len = unpackInt(data, fs);
			fs += packedIntLen(len);

			assert fs <= end;
			// A stored id is replaced in the stream by the string it names, so the stream holds
			// text rather than an id.
			if (data[fs] == 0 && len > 0) {
				assert len == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, fs, len);
			}
			// fs advances by the stored length, which is 8 for a big string, whatever amount was
			// written to the stream.
			fs += len;
		}

		if (!isNameSlotAbsent(data, start)
				&& (data[start + getFlagsOffset(data, start)] & 0x80) == 0) {
			assert fs < end;
			int len = unpackInt(data, fs);
			fs += packedIntLen(len);

			assert fs <= end;
			if (data[fs] == 0 && len > 0) {
				assert len == 8;
				long stringId = getBigStringId(data, fs);
				serializeBigString(serializer, getSession(), stringId);
			} else {
				serializer.writeUtf8Bytes(data, fs, len);
			}
			fs += len;
		}

		// The index and owner references are stepped over and not written to the stream.
		final long d = unpackLong(data, fs);
		fs += packedLongLen(d);

		final long d1 = unpackLong(data, fs);
		fs += packedLongLen(d1);

		assert fs < end;

		// The options are copied as their packed bytes, measured from the stored encoding.
		final int len = packedIntLen(data, fs);
		serializer.writeRawBytes(data, fs, len);
		serializePostProcess(serializer);
		return stack;
	}

	/**
	 * Rebuilds a record from the stream. The three header bytes decide which strings follow, a
	 * minimal record is allocated under the current owner, and the strings and options are then
	 * written through the unlocked setters, which grow each field to fit.
	 */
	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer,
			DeserializeStep stack) throws IOException {
		final byte[] flags = new byte[3];
		final int bytepos[] = new int[3];

		final int flag0 = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = (byte) flag0;

		final int flag1 = deserializer.readByte();
		bytepos[1] = 1;
		flags[1] = (byte) flag1;

		final int flag2 = deserializer.readByte();
		bytepos[2] = 2;
		flags[2] = (byte) flag2;

		final Session session = deserializer.getSession();

		/* Header (size=3) */
		int len = 3;

		// Each present string gets one byte here, and the setters below enlarge it to the real
		// size.
		if ((flags[bytepos[1]] & 0x40) == 0) {
			/* Name (size=1) (null=false) */
			len++;
		}
		if ((flags[bytepos[1]] & 0x80) == 0) {
			/* Description (size=1) (null=false) */
			len++;
		}
		/* Index (size=1) */
		len++;

		/* Owner node (size=1) */
		len++;

		/* Options (size=1) */
		len++;

		StoredObject owner = deserializer.currentOwner();
		// The new record is placed under the deserializer's current owner, not under any owner
		// recorded in the stream.
		long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		final int slot = getSlotFromPS(ps);
		final byte[] data = page.getDataReadWrite();
		final int offset = getOffset(data, slot);
		final int start = Page.readUnsignedShort(data, offset);

		// The flags must be in place before the setters run, because they locate each field by
		// testing 0x40 and 0x80.
		for (int i = 0; i < 3; i++) {
			data[start + i] = flags[i];
		}

		// This instance must be bound to the new slot before the setters run, since they resolve
		// the record through getPage and getSlot.
		setPageAndSlot(page, slot);

		String value;
		int intValue;

		// Fields are read in the order serializeFields wrote them: name, then description, then
		// options.
		if ((flags[bytepos[1]] & 0x40) == 0) {
			/* Name */
			value = deserializer.readString();
			storeNameQuiet(value);
		}

		if ((flags[bytepos[1]] & 0x80) == 0) {
			/* Description */
			value = deserializer.readString();
			writeDescriptionUnlocked(value);
		}

		/* Options */
		intValue = deserializer.readInt();
		// The reference fields keep the bytes they received at allocation, because nothing is read
		// into them here.
		setCounterUnlocked(intValue);

		deserializePostProcess(deserializer);
		return stack;
	}

	/**
	 * Queues the objects that this record references: the index, then the owner node, then non-Xod
	 * references. It reads them through the unlocked accessors, so no authority check is made.
	 */
	@Override
	public void addAllReferences(Set<Long> seen,
			Collection<StoredObject> objectsToProcess) {
		{
			final IndexBase object = getIndexUnlocked();
			addReference(seen, objectsToProcess, object);
		}

		{
			final DomLibraryChild object = getNodeUnlocked();
			addReference(seen, objectsToProcess, object);
		}
		addNonXodObjectReferences(seen, objectsToProcess);
	}

	@Override
	public StoredObject cloneObjectTo(Session session) {
		// Cloning delegates to copyToSession, so the clone is a wrapper over the same page id and
		// slot in the other session.
		return this.copyToSession(session);
	}
}
