/*
 * Reads and writes one stored index-cell record inside a slotted page, locating each field by
 * walking the record's variable-length layout from its start. The record holds three header bytes
 * (type, presence flags, length byte). Then comes an optional name and an optional description,
 * each stored as a packed length followed by inline bytes or an 8-byte big-string id. After those
 * come two packed relative references, one to an IndexBase and one to a DomLibraryChild, and
 * finally a packed int of options. Every accessor first resolves the slot, following a forward
 * stub if the record has moved. Every writer resizes its field in place and resolves the slot
 * again if enlarging moved the record. Public accessors check read or write authority and then
 * delegate to private workers, while the Direct variants skip that check and serve deserialization
 * and reference walking.
 */
package com.minetra.core.index;

import com.minetra.core.DataStreamWriter;
import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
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
 * Declares no fields of its own. Every value is read from and written to the page bytes at the
 * page and slot given to the constructor, so any wrapper over the same slot sees the same data.
 */
abstract class AbstractIndexCell extends LibraryIndex {
	AbstractIndexCell(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Wraps an existing record without reading it. An empty or freed slot is only detected on the
	 * first field access, which throws OBJECT_DEAD.
	 */
	public static LibraryIdIndex wrap(Page page, int slot) {
		return new LibraryIdIndex(page, slot);
	}

	/**
	 * Builds the wrapper exactly as wrap does, from page and slot alone.
	 */
	public static LibraryIdIndex wrapWithType(Page page, int slot, int type) {
		return new LibraryIdIndex(page, slot);
	}

	/**
	 * Allocates a new record under the owner's page and fills the header, name and options in one
	 * pass, so the full size is computed first. The size is 3 header bytes, plus the packed length
	 * and name bytes for a non-null name, plus one byte each for the index and node references,
	 * plus packedIntLen(OptionsInternal). With a null name that gives 3 + 1 + 1 = 5 bytes before
	 * the options, so the options start at offset 5.
	 */
	public static LibraryIdIndex create(DomLibraryChild owner, int Type, String NameInternal,

	int OptionsInternal) {
		Session session = owner.getSession();
		int len = 3;

		int offsetNameInternal = 3;
		int lengthNameInternal = 0;
		boolean bigNameInternal = false;
		if (NameInternal != null) {
			lengthNameInternal = Page.encodedLength(NameInternal);
			// A name longer than a third of the page is stored out of line, and the record keeps
			// only an 8-byte big-string id. For example, with a 4096-byte page, any name encoding
			// to more than 1365 bytes is moved out.
			if (lengthNameInternal > session.getPageSize() / 3) {
				bigNameInternal = true;
				lengthNameInternal = 8;
			}
			len += packedIntLen(lengthNameInternal);
			// The name bytes start right after their packed length prefix, which itself starts at
			// payload offset 3.
			offsetNameInternal = len;
			len += lengthNameInternal;
		}
		len += 1;
		len += 1;

		int offsetOptionsInternal = len;
		len += packedIntLen(OptionsInternal);
		// The returned value packs page and slot together, and the next two calls split it apart.
		long ps = allocateObject(session, owner.getPageid(), len);

		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		// The slot table entry at offset holds the record's start position in the page array.
		int start = Page.readUnsignedShort(data, offset);
		data[start + getTypeOffset(data, start)] = 0;
		// Only the low 7 bits of Type are kept; for example, Type 200 is stored as 72. This also
		// keeps the first byte non-negative, so readers never mistake a live record for a forward
		// stub, which starts with -128 or -127.
		data[start + getTypeOffset(data, start)] |= (Type & 127) << 0;
		// The flag byte starts with bits 64 and 128 clear, and the next steps set the bit for each
		// absent field.
		data[start + getFlagOffset(data, start)] = 63;
		// Within this class the length byte is only written here and copied verbatim by
		// serializeFields and deserializeFields.
		data[start + getLengthOffset(data, start)] = -1;
		// In the flag byte, 0x40 marks a missing name and 0x80 a missing description.
		if (NameInternal == null)
			data[start + getFlagOffset(data, start)] |= 64;
		else {
			// The length prefix is 8 for a big name. Readers treat a value whose first byte is 0
			// and whose length is non-zero as a big-string id rather than inline text.
			packInt(data, start + 3, lengthNameInternal);
			if (bigNameInternal) {
				long ownerId = owner.getPageid();
				long stringId = packBigString(session, ownerId, NameInternal);

				// The array is fetched again after packBigString has gone through the session, so
				// the id lands in the page's current buffer.
				data = page.getDataReadWrite();
				setBigStringId(data, start + offsetNameInternal, stringId);
			} else
				Page.writeString(data, start + offsetNameInternal, NameInternal);
		}
		// Records are always created without a description, since create takes none;
		// setDescription can add one later.
		data[start + getFlagOffset(data, start)] |= -128;
		packInt(data, start + offsetOptionsInternal, OptionsInternal);

		return new LibraryIdIndex(page, slot);
	}

	@Override
	DomLibraryChild newDocumentNode() {
		// Builds the node at slot 0 of the owner's page, not from the node reference stored in the
		// record (compare readNode).
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DomLibraryChild.newDomLibraryChild(page, 0);
	}

	/**
	 * Header layout: type byte at 0, flag byte at 1, length byte at 2. These offsets are the same
	 * for every record.
	 */
	private static int getTypeOffset(byte[] data, int start) {
		return 0;
	}

	private static boolean isSkipType(byte[] data, int start) {
		return false;
	}

	private boolean needsTypeReload() {
		return false;
	}

	private static int getFlagOffset(byte[] data, int start) {
		return 1;
	}

	private static boolean isSkipString(byte[] data, int start) {
		return false;
	}

	private boolean needsFlagReload() {
		return false;
	}

	private static int getLengthOffset(byte[] data, int start) {
		return 2;
	}

	private static boolean isSkipLength(byte[] data, int start) {
		return false;
	}

	private boolean needsLengthReload() {
		return false;
	}

	/**
	 * The payload starts after the three header bytes. Each field walk starts here and skips the
	 * present strings and then the references, in order.
	 */
	private static int getPayloadOffset(byte[] data, int start) {
		return 3;
	}

	/**
	 * Returns the name, or null when flag bit 64 marks it absent. A big name is fetched through
	 * unpackBigString using the 8-byte id kept inline.
	 */
	private String readString() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The slot entry two bytes before the start entry holds the record's end. If end <= start
		// the record is gone, and OBJECT_DEAD is thrown.
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		// A first byte of -128 or -127 marks a forward stub. For -128, the target is this object's
		// page-and-slot plus the packed relative offset stored after the marker. For -127, the
		// target comes from getForwardedOid. All reads then continue on the target page and slot.
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			// The target slot must be below the value stored at byte 27 of the target page.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if (isSkipString(data, start) || ((data[start + getFlagOffset(data, start)] & 64) != 0))
			return null;
		int pos = start;
		pos += getPayloadOffset(data, start);
		assert pos < end;
		int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		int stringend = pos + stringlength;
		assert pos <= end;
		assert stringend <= end;
		// A non-empty value whose first byte is 0 is decoded as a big-string id and must be
		// exactly 8 bytes long. A zero-length name skips this test and goes straight to
		// decodeString.
		if ((data[pos] == 0) && (stringend > pos)) {
			{
				assert ((stringend - pos) == 8);
				long stringId = getBigStringId(data, pos);
				return unpackBigString(getSession(), stringId);
			}
		} else
			return Page.decodeString(data, pos, stringend);
	}

	@Override
	String fetchName() {
		this.checkReadAuthority();
		return readString();
	}

	private String readStringDirect() {
		return readString();
	}

	/**
	 * Replaces the name in place. The old field size (packed length plus bytes) is measured first.
	 * The field is then shrunk or enlarged by the difference and rewritten. A null value removes
	 * the field entirely and sets flag bit 64.
	 */
	private void writeString(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
		long wasBigString = 0L;
		// When the name is absent, only the flag is cleared here. oldlen and valuePos stay 0, so
		// the whole new field is inserted at the payload start below.
		if (isSkipString(data, start) || ((data[start + getFlagOffset(data, start)] & 64) != 0)) {
			if (needsFlagReload()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
			data[start + getFlagOffset(data, start)] &= ~64;
		} else {
			int pos = start;
			pos += getPayloadOffset(data, start);
			valuePos = pos;
			assert valuePos < end;
			int stringlength = unpackInt(data, valuePos);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = valuePos + stringlengthlength;
			// oldlen counts the prefix and the stored bytes; for a big name that is the prefix
			// plus the 8 id bytes.
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// The old big-string id is remembered so that it can be freed, or reused when the new
			// value is also big.
			if ((data[stringstart] == 0) && (stringlength > 0)) {
				{
					assert stringlength == 8 : stringlength;
					wasBigString = getBigStringId(data, stringstart);
				}
			}
		}
		if (value == null) {
			// The out-of-line string is freed before the inline field is removed. The array is
			// fetched again after deleteBigString goes through the session.
			if (wasBigString != 0L) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			data[start + getFlagOffset(data, start)] |= 64;
			// If the name was already absent, oldlen is 0 and there is nothing to remove.
			if (oldlen != 0)
				shrinkObject(data, slot, valuePos, oldlen);
		} else {
			if (valuePos == 0) {
				int pos = start;
				pos += getPayloadOffset(data, start);
				valuePos = pos;
			}
			int len = Page.encodedLength(value);
			boolean bigString = false;
			if (len > getPageSize() / 3) {
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			// If packedIntLen gives 1 for both lengths, replacing "abcdef" (oldlen 7) with "ab"
			// (len 3) shrinks the field by 4 bytes at valuePos, and the reverse enlarges it by 4.
			// When the sizes are equal, the bytes are overwritten in place.
			if (len < oldlen)
				shrinkObject(data, slot, valuePos, oldlen - len);
			else if ((len > oldlen) && enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot()
							+ ')');
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
				valuePos = start + relative;
			}
			packInt(data, valuePos, stringlength);
			valuePos += stringlengthlength;
			if (bigString) {
				// When the name stays big, the id already in the record is kept and
				// repackBigString replaces its content, so the 8 id bytes are not rewritten.
				if (wasBigString != 0L) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					// The page array is fetched freshly because packBigString allocates through
					// the session.
					setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
				}
			} else {
				// When a big name is replaced by an inline one, the old out-of-line string is
				// freed.
				if (wasBigString != 0L) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, valuePos, value);
			}
		}
	}

	@Override
	void storeName(String value) {
		this.checkWriteAuthority();
		writeString(value);
	}

	private void writeStringDirect(String value) {
		writeString(value);
	}

	/**
	 * Works like readString, but for the description. It returns null when bit 128 is set;
	 * otherwise it skips the name, if present, to reach the description.
	 */
	private String readDescription() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if (isSkipString(data, start) || ((data[start + getFlagOffset(data, start)] & 128) != 0))
			return null;
		int pos = start;
		pos += getPayloadOffset(data, start);
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
			// The name is skipped as its packed length prefix plus that many bytes; for a big
			// name, those are the 8 id bytes.
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		assert pos < end;
		int stringlength = unpackInt(data, pos);
		pos += packedIntLen(stringlength);
		int stringend = pos + stringlength;
		assert pos <= end;
		assert stringend <= end;
		if ((data[pos] == 0) && (stringend > pos)) {
			{
				assert ((stringend - pos) == 8);
				long stringId = getBigStringId(data, pos);
				return unpackBigString(getSession(), stringId);
			}
		} else
			return Page.decodeString(data, pos, stringend);
	}

	@Override
	public String getDescription() {
		this.checkReadAuthority();
		return readDescription();
	}

	private String readDescriptionDirect() {
		return readDescription();
	}

	/**
	 * Mirrors writeString for the description, which sits after the name. Flag bit 64 decides
	 * whether the name is skipped, so the name must be settled before this runs on a new record.
	 */
	private void writeDescription(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
		long wasBigString = 0L;
		// Absent description: clear bit 128, and insert the whole field after the name below.
		if (isSkipString(data, start) || ((data[start + getFlagOffset(data, start)] & 128) != 0)) {
			if (needsFlagReload()) {
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
			data[start + getFlagOffset(data, start)] &= ~128;
		} else {
			int pos = start;
			pos += getPayloadOffset(data, start);
			if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
				pos += packedIntLen(data, pos) + unpackInt(data, pos);
			}
			valuePos = pos;
			assert valuePos < end;
			int stringlength = unpackInt(data, valuePos);
			int stringlengthlength = packedIntLen(stringlength);
			int stringstart = valuePos + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if ((data[stringstart] == 0) && (stringlength > 0)) {
				{
					assert stringlength == 8 : stringlength;
					wasBigString = getBigStringId(data, stringstart);
				}
			}
		}
		if (value == null) {
			if (wasBigString != 0L) {
				deleteBigString(getSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataReadWrite();
			}
			data[start + getFlagOffset(data, start)] |= 128;
			if (oldlen != 0)
				shrinkObject(data, slot, valuePos, oldlen);
		} else {
			// For a previously absent description, the insert position is computed after the name,
			// not at the payload start.
			if (valuePos == 0) {
				int pos = start;
				pos += getPayloadOffset(data, start);
				if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
					pos += packedIntLen(data, pos) + unpackInt(data, pos);
				}
				valuePos = pos;
			}
			int len = Page.encodedLength(value);
			boolean bigString = false;
			if (len > getPageSize() / 3) {
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = packedIntLen(stringlength);
			len += stringlengthlength;
			if (len < oldlen)
				shrinkObject(data, slot, valuePos, oldlen - len);
			else if ((len > oldlen) && enlarge(data, slot, valuePos, len - oldlen)) {
				int relative = valuePos - start;
				slotpage = getPage();
				data = slotpage.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot()
							+ ')');
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
				valuePos = start + relative;
			}
			packInt(data, valuePos, stringlength);
			valuePos += stringlengthlength;
			if (bigString) {
				if (wasBigString != 0L) {
					repackBigString(getSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = packBigString(getSession(), getOwnerId(), value);
					setBigStringId(slotpage.getDataReadWrite(), valuePos, stringId);
				}
			} else {
				if (wasBigString != 0L) {
					deleteBigString(getSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataReadWrite();
				}
				Page.writeString(data, valuePos, value);
			}
		}
	}

	@Override
	public void setDescription(String value) {
		this.checkWriteAuthority();
		writeDescription(value);
	}

	private void writeDescriptionDirect(String value) {
		writeDescription(value);
	}

	/**
	 * Reads the index reference with lock type 0.
	 */
	private IndexBase readIndex() {
		return loadIndex(0);
	}

	/**
	 * Walks past the name and description to the index reference, a packed long holding a relative
	 * offset, where 0 means no index. Otherwise the offset is added to this object's
	 * page-and-slot, the target page is taken with the given lock type, and an IndexBase is
	 * wrapped over the target slot.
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
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
		pos += getPayloadOffset(data, start);
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 128) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		assert pos < end;
		long d = unpackLong(data, pos);
		if (d == 0L)
			return null;
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		// The returned array is not kept; the call only takes the page under lockType before the
		// wrapper is built.
		idpage.getDataWithLock(lockType);
		return IndexBase.newIndexBase(idpage, idslot);
	}

	@Override
	public IndexBase loadIndexBase() {
		this.checkReadAuthority();
		return readIndex();
	}

	private IndexBase readIndexDirect() {
		return readIndex();
	}

	@Override
	IndexBase loadSerialIndexBase() {
		return loadIndex(2);
	}

	/**
	 * Stores value as its page-and-slot distance from this object, encoded by getAbsDiff, and
	 * stores 0 for null. The packed field is resized to the new encoding's length before packLong
	 * writes it.
	 */
	private void writeIndex(IndexBase value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += getPayloadOffset(data, start);
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 128) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		int valuePos = pos;
		assert valuePos < end;
		int oldlen = packedLongLen(data, valuePos);
		long d;
		if (value == null)
			d = 0L;
		else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			// A distance of zero would read back as null, so the index cannot be this object
			// itself.
			assert diff != 0L : diff;
			d = getAbsDiff(diff);
		}
		int len = packedLongLen(d);
		if (len < oldlen)
			shrinkObject(data, slot, valuePos, oldlen - len);
		else if ((len > oldlen) && enlarge(data, slot, valuePos, len - oldlen)) {
			int relative = valuePos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
			valuePos = start + relative;
		}
		packLong(data, valuePos, d);
	}

	@Override
	void assignIndexBase(IndexBase value) {
		this.checkWriteAuthority();
		writeIndex(value);
	}

	private void writeIndexDirect(IndexBase value) {
		writeIndex(value);
	}

	/**
	 * Works like loadIndex, but reads one packed long further: it steps over the index reference
	 * to the node reference. It takes no page lock, and 0 yields null.
	 */
	private DomLibraryChild readNode() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
		pos += getPayloadOffset(data, start);
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 128) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		assert pos < end;
		long d = unpackLong(data, pos);
		if (d == 0L)
			return null;
		long diff = getRelDiff(d);
		long id = getPageAndSlot() + diff;
		Page idpage = getPageFromPS(id);
		int idslot = getSlotFromPS(id);
		return DomLibraryChild.newDomLibraryChild(idpage, idslot);
	}

	@Override
	public DomLibraryChild getOwnerDocument() {
		this.checkReadAuthority();
		return readNode();
	}

	private DomLibraryChild readNodeDirect() {
		return readNode();
	}

	/**
	 * Mirrors writeIndex for the node reference, which sits after the index reference, so that
	 * reference's packed length is skipped first.
	 */
	private void writeNode(DomLibraryChild value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += getPayloadOffset(data, start);
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 128) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		int valuePos = pos;
		assert valuePos < end;
		int oldlen = packedLongLen(data, valuePos);
		long d;
		if (value == null)
			d = 0L;
		else {
			long diff = value.getPageAndSlot() - getPageAndSlot();
			// A distance of zero would read back as null, so the node cannot be this object
			// itself.
			assert diff != 0L : diff;
			d = getAbsDiff(diff);
		}
		int len = packedLongLen(d);
		if (len < oldlen)
			shrinkObject(data, slot, valuePos, oldlen - len);
		else if ((len > oldlen) && enlarge(data, slot, valuePos, len - oldlen)) {
			int relative = valuePos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
			valuePos = start + relative;
		}
		packLong(data, valuePos, d);
	}

	@Override
	void attach(DomLibraryChild value) {
		this.checkWriteAuthority();
		writeNode(value);
	}

	private void writeNodeDirect(DomLibraryChild value) {
		writeNode(value);
	}

	/**
	 * Options are the last field, so both strings and both packed references are skipped before
	 * the packed int is read.
	 */
	private int readInt() {
		checkInterrupt();
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
		pos += getPayloadOffset(data, start);
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 128) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		assert pos < end;
		return unpackInt(data, pos);
	}

	@Override
	int getRawOptions() {
		this.checkReadAuthority();
		return readInt();
	}

	private int readIntDirect() {
		return readInt();
	}

	/**
	 * Resizes the options field to packedIntLen(value) and packs the value. Because options come
	 * last, resizing shifts no later field.
	 */
	private void writeInt(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadWrite();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start;
		pos += getPayloadOffset(data, start);
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 128) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		pos += packedLongLen(data, pos);
		pos += packedLongLen(data, pos);
		int valuePos = pos;
		assert valuePos < end;
		int oldlen = packedIntLen(data, valuePos);
		int len = packedIntLen(value);
		if (len < oldlen)
			shrinkObject(data, slot, valuePos, oldlen - len);
		else if ((len > oldlen) && enlarge(data, slot, valuePos, len - oldlen)) {
			int relative = valuePos - start;
			slotpage = getPage();
			data = slotpage.getDataReadWrite();
			slot = getSlot();
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1)))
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
			valuePos = start + relative;
		}
		packInt(data, valuePos, value);
	}

	@Override
	protected void setRawOptions(int value) {
		this.checkWriteAuthority();
		writeInt(value);
	}

	private void writeIntDirect(int value) {
		writeInt(value);
	}

	/**
	 * Frees the out-of-line storage of the name and of the description, for whichever is big. The
	 * record bytes and flags themselves are not changed.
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
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
			slotpage = getPageFromPS(refps);
			data = slotpage.getDataReadOnly();
			slot = getSlotFromPS(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = getOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int pos = start + getPayloadOffset(data, start);
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
			int stringstart = pos;
			assert pos < end;
			int stringlength = unpackInt(data, pos);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if ((data[stringstart] == 0) && (stringlength > 0)) {
				{
					assert stringlength == 8 : stringlength;
					long stringId = getBigStringId(data, stringstart);
					deleteBigString(getSession(), getOwnerId(), stringId);
				}
			}
		}
		// Moves pos past the name so that the description check reads the description's own
		// prefix.
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
			pos += packedIntLen(data, pos) + unpackInt(data, pos);
		}
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 128) == 0)) {
			int stringstart = pos;
			assert pos < end;
			int stringlength = unpackInt(data, pos);
			stringstart += packedIntLen(stringlength);
			assert stringstart <= end;
			if ((data[stringstart] == 0) && (stringlength > 0)) {
				{
					assert stringlength == 8 : stringlength;
					long stringId = getBigStringId(data, stringstart);
					deleteBigString(getSession(), getOwnerId(), stringId);
				}
			}
		}
	}

	public com.minetra.core.index.LibraryIdIndex cloneTo(Session session) {
		// The page is flushed first so that the other session, opening the same page id, reads its
		// current bytes. The clone wraps the same slot number.
		Page origPage = getPage();
		origPage.flush();
		Page clonePage = session.getPage(origPage.getPageId());
		return AbstractIndexCell.wrap(clonePage, getSlot());
	}

	@Override
	protected SerialFrame serializeFields(DataStreamWriter serializer, SerialFrame stack) throws IOException {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + this.getPageid() + ", " + this.getSlot() + ')');
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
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
		int value;
		if (!isSkipType(data, start)) {
			value = data[pos];
			serializer.writeByte((byte) value);
			pos++;
		}
		if (!isSkipString(data, start)) {
			value = data[pos];
			serializer.writeByte((byte) value);
			pos++;
		}
		if (!isSkipLength(data, start)) {
			value = data[pos];
			serializer.writeByte((byte) value);
			pos++;
		}
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 64) == 0)) {
			int len;
			{
				assert pos < end;
				len = unpackInt(data, pos);
				pos += packedIntLen(len);
				assert pos <= end;
				if ((data[pos] == 0) && (len > 0)) {
					{
						assert len == 8;
						long stringId = getBigStringId(data, pos);
						serializeBigString(serializer, getSession(), stringId);
					}
				} else
					serializer.writeUtf8Bytes(data, pos, len);
			}
			pos += len;
		}
		if (!isSkipString(data, start) && ((data[start + getFlagOffset(data, start)] & 128) == 0)) {
			int len;
			{
				assert pos < end;
				len = unpackInt(data, pos);
				pos += packedIntLen(len);
				assert pos <= end;
				if ((data[pos] == 0) && (len > 0)) {
					{
						assert len == 8;
						long stringId = getBigStringId(data, pos);
						serializeBigString(serializer, getSession(), stringId);
					}
				} else
					serializer.writeUtf8Bytes(data, pos, len);
			}
			pos += len;
		}
		// The two references are only decoded to learn their packed lengths, so that pos reaches
		// the options.
		long packed = unpackLong(data, pos);
		pos += packedLongLen(packed);
		long packed1 = unpackLong(data, pos);
		pos += packedLongLen(packed1);
		assert pos < end;
		int optionsLen = packedIntLen(data, pos);
		serializer.writeRawBytes(data, pos, optionsLen);
		serializePostProcess(serializer);
		return stack;
	}

	@Override
	protected DeserializeStep deserializeFields(Deserializer deserializer, DeserializeStep stack) throws IOException {

		byte[] flags = new byte[3];
		int[] bytepos = new int[3];
		byte value;
		value = deserializer.readByte();
		bytepos[0] = 0;
		flags[0] = value;
		value = deserializer.readByte();
		bytepos[1] = 1;
		flags[1] = value;
		value = deserializer.readByte();
		bytepos[2] = 2;
		flags[2] = value;

		Session session = deserializer.getSession();
		// Minimal size: 3 header bytes, one byte per present string, and one byte each for the
		// index reference, node reference and options. For example, with both strings present that
		// is 3 + 2 + 3 = 8 bytes.
		int len = 3;

		if ((flags[bytepos[1]] & 64) == 0)
			len++;
		if ((flags[bytepos[1]] & 128) == 0)
			len++;

		len++;
		len++;
		len++;
		StoredObject owner = deserializer.currentOwner();
		long ps = allocateObject(session, owner.getPageid(), len);

		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] data = page.getDataReadWrite();
		int offset = getOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The header is copied first so that the writers see which strings are present and where
		// to find them.
		for (int i = 0; i < 3; i++)
			data[start + i] = flags[i];
		// Binds this wrapper to the new slot before any writer runs, since the writers locate the
		// record through getPage and getSlot.
		setPageAndSlot(page, slot);

		// The name is written before the description because the description's position is found
		// by skipping the stored name.
		if ((flags[bytepos[1]] & 64) == 0) {
			String stringValue = deserializer.readString();
			writeStringDirect(stringValue);
		}
		if ((flags[bytepos[1]] & 128) == 0) {
			String stringValue = deserializer.readString();
			writeDescriptionDirect(stringValue);
		}
		// Options are written last, after both strings have their final sizes. No reference fields
		// are read here.
		int intValue = deserializer.readInt();
		writeIntDirect(intValue);
		deserializePostProcess(deserializer);
		return stack;
	}

	@Override
	public void addAllReferences(Set<Long> seen, Collection<StoredObject> objectsToProcess) {
		IndexBase object = readIndexDirect();
		addReference(seen, objectsToProcess, object);

		DomLibraryChild node = readNodeDirect();
		addReference(seen, objectsToProcess, node);

		addNonXodObjectReferences(seen, objectsToProcess);
	}

	@Override
	public com.minetra.core.StoredObject cloneObjectTo(Session session) {
		return cloneTo(session);
	}
}
