/*
 * Stores and edits a variable-length record in one page slot: a three-byte header, an optional
 * name string, an optional description string, two packed relative references (an index and an
 * owner node), and a trailing packed int of options. Each field reader and writer finds the record
 * through the slot table and follows a forward reference when the first header byte marks the
 * record as moved. It then walks the fields in this fixed order, skipping any string whose null
 * bit is set in the second header byte. Writers resize a field in place with shrinkObject or
 * enlarge; when enlarge returns true they locate the record again before writing, because offsets
 * computed earlier no longer hold. Strings longer than a third of the page size are kept out of
 * line as an 8-byte big-string id, recognised on read by a leading zero byte in a non-empty field.
 */
package com.minetra.core.index;

import com.minetra.core.Deserializer;
import com.minetra.core.DeserializeStep;
import com.minetra.core.StoredObject;
import com.minetra.core.DataStreamWriter;
import com.minetra.core.WriteTask;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Subclasses supply the concrete type; both create and cloneObjectTo build IdAttributeIndex
 * instances over the page slot.
 */
abstract class RecordCell extends AbstractElementIndex {
	/**
	 * Allocates a new record in the owner's page and writes the header, the name and the options;
	 * the description starts null. len accumulates the record size while the offset locals
	 * remember where each field begins relative to start, so the writes below need no second walk
	 * of the record.
	 */
	public static IdAttributeIndex create(
		final SegmentBackedNode owner,
		final int type,
		final String name,
		final int options)  {
		final Session session = owner.getSession();

		// Three header bytes: the type, the null-flag byte, and a third byte that is set to 0xFF
		// below.
		int len = 3;
		final int offsetName;
		int lengthName = 0;
		boolean bigName = false;
		final int offsetLengthName = len;
		if (name != null) {
			lengthName = Page.encodedLength(name);
			// Example: with a 4096-byte page the limit is 1365, so a name that encodes to 1366
			// bytes is stored out of line and only its 8-byte big-string id occupies the record.
			if (lengthName > session.getPageSize() / 3) {
				bigName = true;
				lengthName = 8;
			}
			len += packedIntLen(lengthName);
			offsetName = len;
			len += (lengthName);
		}
		else {
			// With no name the name field takes no bytes, so later fields start right after the
			// header.
			offsetName = len;
		}
		// No bytes are reserved here because the description is created null.
		final int offsetDescription = len;
		// One byte each is reserved for the index and owner references; the options value follows
		// them.
		final int offsetIndexImpl = len++;
		final int offsetDomContext = len++;
		final int offsetOptions = len;
		len += packedIntLen(options);

		// allocateObject returns a combined page-and-slot value, which the two helpers below split
		// apart.
		final long ps = allocateObject(session, owner.getPageid(), len);
		final Page page = getPageFromPS(session, ps);
		final int slot = getSlotFromPS(ps);
		byte[] bytes = page.getDataReadWrite();
		final int offset = getOffset(bytes, slot);
		final int start = Page.readUnsignedShort(bytes, offset);

		// Write fields:
		// 1st byte: type
		// 2nd byte: null fields
		
		// 1st
		bytes[start + 0] = 0;
		// Only the low seven bits of type are kept.
		bytes[start + 0] |= (byte) ((type & 0x7f) << 0);

		// 2nd: flags for null (skipped) fields
		bytes[start + 1] = 63;
		// The third header byte is skipped by every field reader here; only serializeFields copies
		// it, verbatim.
		bytes[start + 2] = (byte) 0xFF;
		// Bit 0x40 of the flag byte marks the name as absent; readers then skip the name field
		// entirely.
		if (name == null) {
			bytes[start + 1] |= 0x40; 
		}
		else {
			// For a big name the stored length is 8, and readers use this together with the
			// leading zero byte to expect an id rather than text.
			packInt(bytes, start + offsetLengthName, lengthName);
			if (bigName) {
				final long ownerId = owner.getPageid();
				long stringId = packBigString(session, ownerId, name);
				// The byte array is fetched again after packBigString so that the id is written
				// into the page's current data array.
				bytes = page.getDataReadWrite();
				setBigStringId(bytes, start + offsetName, stringId);
			}
			else {
				Page.writeString(bytes, start + offsetName, name);
			}
		}

		// Bit 0x80 marks the description as absent; it is always set here because create takes no
		// description.
		bytes[start + 1] |= 0x80;
		packInt(bytes, start + offsetOptions, options);

		return new IdAttributeIndex(page, slot);
	}

	RecordCell(Page page, int slot) {
		super(page, slot);
	}
	
	/**
	 * Resolves the owner as the node in slot 0 of the page named by getOwnerId, unlike
	 * getOwnerNode, which follows the stored owner reference.
	 */
	@Override
	SegmentBackedNode resolveOwner() {
		final long id = getOwnerId();
		final Page page = getSession().getPage(id);
		return SegmentBackedNode.wrap(page, 0);
	}
	
	/**
	 * Returns null when the name bit is set; otherwise it decodes the field after the three header
	 * bytes, fetching a big string by its id.
	 */
	private String readName() {
		checkInterrupt();
		Page page = getPage();
		byte[] bytes = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		// The slot table entry at offset gives the record start, and the entry two bytes before it
		// gives the end.
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		// A slot whose end is not past its start holds no record; error 104 reports the class,
		// page and slot.
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		// A first byte of -128 means a packed relative forward reference follows it; -127 defers
		// to getForwardedOid. Every later offset refers to the target record.
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadOnly();
			slot = getSlotFromPS(refPS);
			// The unsigned short at page offset 27 bounds the valid slot numbers.
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		if ((bytes[start + 1] & 0x40) != 0) {
			return null;
		}

		int pos = start;
		pos += 3;
		assert pos < end;

		// The field is a packed int length followed by that many bytes.
		int stringLength = unpackInt(bytes, pos);
		pos += packedIntLen(stringLength);
		int stringEnd = pos + stringLength;
		assert pos <= end;
		assert stringEnd <= end;

		// A non-empty field that starts with a zero byte holds an 8-byte big-string id rather than
		// inline text.
		if (bytes[pos] == 0 && stringEnd > pos) {
			assert stringEnd - pos == 8;
			long stringId = getBigStringId(bytes, pos);
			return unpackBigString(getSession(), stringId);
		}
		else {
			return Page.decodeString(bytes, pos, stringEnd);
		}
	}

	@Override
	String getStoredName() {
		checkReadAuthority();
		return readName();
	}

	@Override
	void _setName(final String name)  {
		checkWriteAuthority();
		setName(name);
	}

	/**
	 * Rewrites the name field in place: it measures the old field, resizes it to the new size,
	 * then writes the length and either inline text or a big-string id. A null name sets bit 0x40
	 * and removes the whole field.
	 */
	private void setName(final String name)  {
		Page page = getPage();
		byte[] bytes = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadWrite();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		int oldLength = 0;
		int oldPos = 0;
		long oldId = 0;
		// The old name was null, so the flag is cleared now and the field written below is read as
		// present; oldLength stays 0, so the whole field is inserted.
		if ((bytes[start + 1] & 0x40) != 0) {
			bytes[start + 1] &= ~0x40;
		}
		else {
			int pos = start;
			pos += 3;
			oldPos = pos;
			assert oldPos < end;

			int stringLength = unpackInt(bytes, oldPos);
			int stringLengthLength = packedIntLen(stringLength);
			int stringStart = oldPos+stringLengthLength;
			// oldLength covers the length prefix plus the payload, the full span that shrinkObject
			// or enlarge adjusts.
			oldLength = stringLengthLength + stringLength;
			assert stringLength >= 0;
			assert stringStart <= end;

			// An existing big-string id is remembered so that it can be repacked or deleted below.
			if (bytes[stringStart] == 0 && stringLength > 0) {
				assert stringLength == 8: stringLength;
				oldId = getBigStringId(bytes, stringStart);
			}
		}

		// new value is null
		if (name == null) {
			bytes[start + 1] |= 0x40; 
			// Removes both the length prefix and the payload at oldPos.
			if (oldLength != 0) {
				shrinkObject(bytes, slot, oldPos, oldLength);
			}
		}
		else {
			// set oldPos, if not set yet, in case old value was null
			if (oldPos == 0) {
				int pos = start;
				pos += 3;
				oldPos = pos;
			}

			int stringLength;
			int len = Page.encodedLength(name);
			boolean bigString = false;
			if (len > getPageSize() / 3) {
				bigString = true;
				len = 8;
			}
			stringLength = len;
			final int stringLengthLength = packedIntLen(stringLength);
			// len is now the full new field size, prefix included. Example: an inline 5-byte name
			// with a one-byte prefix gives oldLength 6; a 3-byte new name gives len 4, so the
			// field shrinks by 2 at oldPos.
			len += stringLengthLength; 

			if (len < oldLength) {
				shrinkObject(bytes, slot, oldPos, oldLength - len);
			}
			else if (len > oldLength) {
				// When enlarge returns true, the cached page, slot and offsets are stale, so the
				// record is found again (following any forward reference) and oldPos is rebased by
				// its distance from start.
				if (enlarge(bytes, slot, oldPos, len - oldLength)) {
					final int relative = oldPos - start;
					page = getPage();
					bytes = page.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					if (bytes[start] <= -127) {
						long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
								: getForwardedOid();
						page = getPageFromPS(refPS);
						bytes = page.getDataReadWrite();
						slot = getSlotFromPS(refPS);
						assert slot < Page.readUnsignedShort(bytes, 27) : slot;
						offset = getOffset(bytes, slot);
						start = Page.readUnsignedShort(bytes, offset);
						end = Page.readUnsignedShort(bytes, offset - 2);
						assert end > start;
					}
					oldPos = start + relative;
				}
			}

			// The length is written first, then oldPos moves past the prefix to where the payload
			// goes.
			packInt(bytes, oldPos, stringLength);
			oldPos += stringLengthLength;
			if (bigString) {
				// An old big string is rewritten under the same id, so the 8-byte id already in
				// the record stays valid.
				if (oldId != 0) {
					repackBigString(getSession(), getOwnerId(), oldId, name);
				}
				else {
					long stringId = packBigString(getSession(), getOwnerId(), name);
					setBigStringId(page.getDataReadWrite(), oldPos, stringId);
				}
			}
			else {
				// Switching from a big string to inline text frees the old big string first and
				// fetches the array again before writing.
				if (oldId != 0) {
					deleteBigString(getSession(), getOwnerId(), oldId);
					bytes = page.getDataReadWrite();
				}
				Page.writeString(bytes, oldPos, name);
			}
		}
	}

	/**
	 * Same lookup as readName, except that the description is reached by skipping the name field
	 * when its flag bit is clear.
	 */
	private String readDescription() {
		checkInterrupt();
		Page page = getPage();
		byte[] bytes = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadOnly();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		if ((bytes[start + 1] & 0x80) != 0) {
			return null;
		}

		int pos = start;
		pos += 3;
		if ((bytes[start + 1] & 0x40) == 0) {
			// packedIntLen(bytes, pos) is the size of the length prefix at pos and unpackInt is
			// its value, so their sum skips one whole string field.
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		assert pos < end;

		int stringLength = unpackInt(bytes, pos);
		pos += packedIntLen(stringLength);
		int stringEnd = pos + stringLength;
		assert pos <= end;
		assert stringEnd <= end;

		if (bytes[pos] == 0 && stringEnd > pos) {
			assert stringEnd - pos == 8;
			long stringId = getBigStringId(bytes, pos);
			return unpackBigString(getSession(), stringId);
		}
		else {
			return Page.decodeString(bytes, pos, stringEnd);
		}
	}

	@Override
	public String getDescription()  {
		checkReadAuthority();
		return readDescription();
	}

	@Override
	public void setDescription(final String description)  {
		checkWriteAuthority();
		writeDescription(description);
	}

	/**
	 * Mirrors setName for the description, using bit 0x80 and starting after the name field; the
	 * name is parsed first because the description's offset depends on its size.
	 */
	private void writeDescription(final String description)  {
		Page page = getPage();
		byte[] bytes = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadWrite();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		
		int oldLength = 0;
		int oldPos = 0;
		long oldId = 0;
		// The old description was null: bit 0x80 is cleared here, and because the field had no
		// bytes, the insertion point is computed further down.
		if ((bytes[start + 1] & 0x80) != 0) {
			bytes[start + 1] &= ~0x80;
		}
		else {
			int pos = start;
			pos += 3;
			if ((bytes[start + 1] & 0x40) == 0) {
				pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
			}
			oldPos = pos;
			assert oldPos < end;

			int stringLength = unpackInt(bytes, oldPos);
			int stringLengthLength = packedIntLen(stringLength);
			int stringStart = oldPos+stringLengthLength;
			oldLength = stringLengthLength + stringLength;
			assert stringLength >= 0;
			assert stringStart <= end;

			if (bytes[stringStart] == 0 && stringLength > 0) {
				assert stringLength == 8: stringLength;
				oldId = getBigStringId(bytes, stringStart);
			}
		}

		// new value is null
		if (description == null) {
			bytes[start + 1] |= 0x80; 
			if (oldLength != 0) {
				shrinkObject(bytes, slot, oldPos, oldLength);
			}
		}
		else {
			// set oldPos, if not set yet, in case old value was null
			if (oldPos == 0) {
				int pos = start;
				pos += 3;
				if ((bytes[start + 1] & 0x40) == 0) {
					pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
				}
				oldPos = pos;
			}

			int stringLength;
			int len = Page.encodedLength(description);
			boolean bigString = false;
			if (len > getPageSize() / 3) {
				bigString = true;
				len = 8;
			}
			stringLength = len;
			final int stringLengthLength = packedIntLen(stringLength);
			len += stringLengthLength; 

			if (len < oldLength) {
				shrinkObject(bytes, slot, oldPos, oldLength - len);
			}
			else if (len > oldLength) {
				// Same re-location and rebasing of oldPos after a growing enlarge as in setName.
				if (enlarge(bytes, slot, oldPos, len - oldLength)) {
					final int relative = oldPos - start;
					page = getPage();
					bytes = page.getDataReadWrite();
					slot = getSlot();
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					if (end <= start) {
						throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
					}
					if (bytes[start] <= -127) {
						long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
								: getForwardedOid();
						page = getPageFromPS(refPS);
						bytes = page.getDataReadWrite();
						slot = getSlotFromPS(refPS);
						assert slot < Page.readUnsignedShort(bytes, 27) : slot;
						offset = getOffset(bytes, slot);
						start = Page.readUnsignedShort(bytes, offset);
						end = Page.readUnsignedShort(bytes, offset - 2);
						assert end > start;
					}
					oldPos = start + relative;
				}
			}

			packInt(bytes, oldPos, stringLength);
			oldPos += stringLengthLength;
			if (bigString) {
				if (oldId != 0) {
					repackBigString(getSession(), getOwnerId(), oldId, description);
				}
				else {
					long stringId = packBigString(getSession(), getOwnerId(), description);
					setBigStringId(page.getDataReadWrite(), oldPos, stringId);
				}
			}
			else {
				if (oldId != 0) {
					deleteBigString(getSession(), getOwnerId(), oldId);
					bytes = page.getDataReadWrite();
				}
				Page.writeString(bytes, oldPos, description);
			}
		}
	}

	/**
	 * Reads the index reference with lock type 0 and performs no authority check itself.
	 */
	private IndexBase getIndexChecked() {
		return readIndex(0);
	}

	/**
	 * Walks past both string fields to the packed long index reference. Zero means no index;
	 * otherwise getRelDiff turns the stored value into a signed offset from this object's own
	 * page-and-slot. The target page is fetched with the given lock type before the IndexBase is
	 * built on it.
	 */
	private IndexBase readIndex(int lockType) {
		checkInterrupt();
		Page page = getPage();
		byte[] bytes = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadOnly();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		int pos = start;
		pos += 3;
		if ((bytes[start + 1] & 0x40) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		if ((bytes[start + 1] & 0x80) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		assert pos < end;

		final long ref = unpackLong(bytes, pos);
		if (ref == 0L) {
			return null;
		}
		final long diff = getRelDiff(ref);
		// The base is this object's page-and-slot, not the location of a forwarded record; for
		// example, a stored diff of +5 from base P resolves to P + 5.
		final long id = getPageAndSlot() + diff;
		final Page page2 = getPageFromPS(id);
		final int slot2 = getSlotFromPS(id);
		// Only the locking side effect is used here; the returned data is discarded.
		page2.getDataWithLock(lockType);
		return IndexBase.newIndexBase(page2, slot2);
	}

	@Override
	public IndexBase getIndexBase() {
		checkReadAuthority();
		return getIndexChecked();
	}
	
	private IndexBase getIndexNoCheck() {
		return getIndexChecked();
	}

	/**
	 * Skips the authority check and locks the index page with lock type 2 instead of 0.
	 */
	@Override
	IndexBase getIndexBaseForRebuild() {
		return readIndex(2);
	}

	@Override
	void setIndex(final IndexBase index)  {
		checkWriteAuthority();
		writeIndex(index);
	}

	/**
	 * Stores the index as the encoded difference between its page-and-slot and this object's, or 0
	 * for null, resizing the packed long field to fit the new encoding.
	 */
	private void writeIndex(final IndexBase index)  {
		Page page = getPage();
		byte[] bytes = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadWrite();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		int oldLength = 0;
		int oldPos = 0;
		int pos = start;
		pos += 3;
		if ((bytes[start + 1] & 0x40) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		if ((bytes[start + 1] & 0x80) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		oldPos = pos;
		assert oldPos < end;

		// The size of the current packed long is the span to shrink or grow.
		oldLength = packedLongLen(bytes, oldPos);

		final long ref;
		if (index == null) {
			ref = 0;
		}
		else {
			long diff = index.getPageAndSlot() - getPageAndSlot();
			// A zero diff would read back as no index, so the index must not share this object's
			// page-and-slot.
			assert diff != 0: diff;
			// getAbsDiff encodes the signed diff; readIndex reverses it with getRelDiff.
			ref = getAbsDiff(diff);
		}
		final int len = packedLongLen(ref);
		if (len < oldLength) {
			shrinkObject(bytes, slot, oldPos, oldLength - len);
		}
		else if (len > oldLength) {
			// Same re-location after a growing enlarge as in setName.
			if (enlarge(bytes, slot, oldPos, len - oldLength)) {
				final int relative = oldPos - start;
				page = getPage();
				bytes = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
							: getForwardedOid();
					page = getPageFromPS(refPS);
					bytes = page.getDataReadWrite();
					slot = getSlotFromPS(refPS);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
				oldPos = start + relative;
			}
		}

		packLong(bytes, oldPos, ref);
	}

	/**
	 * Like readIndex, but it also skips the index reference and wraps the target slot as a
	 * SegmentBackedNode without taking a page lock.
	 */
	private SegmentBackedNode readOwner() {
		checkInterrupt();
		Page page = getPage();
		byte[] bytes = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadOnly();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		int pos = start;
		pos += 3;
		if ((bytes[start + 1] & 0x40) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		if ((bytes[start + 1] & 0x80) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		pos += packedLongLen(bytes, pos);
		assert pos < end;

		final long ref = unpackLong(bytes, pos);
		if (ref == 0L) {
			return null;
		}
		final long diff = getRelDiff(ref);
		final long id = getPageAndSlot() + diff;
		final Page page2 = getPageFromPS(id);
		final int slot2 = getSlotFromPS(id);
		return SegmentBackedNode.wrap(page2, slot2);
	}

	@Override
	public SegmentBackedNode getOwnerNode() {
		checkReadAuthority();
		return readOwner();
	}
	
	private SegmentBackedNode getRefNoCheck() {
		return readOwner();
	}

	/**
	 * Stores node as the owner reference; passing null writes 0, which readOwner returns as null.
	 */
	@Override
	void detach(final SegmentBackedNode node)  {
		checkWriteAuthority();
		writeOwner(node);
	}

	/**
	 * Same encoding and resizing as writeIndex, applied to the packed long one field further
	 * along.
	 */
	private void writeOwner(final SegmentBackedNode node)  {
		Page page = getPage();
		byte[] bytes = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadWrite();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		int oldLength = 0;
		int oldPos = 0;
		int pos = start;
		pos += 3;
		if ((bytes[start + 1] & 0x40) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		if ((bytes[start + 1] & 0x80) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		pos += packedLongLen(bytes, pos);
		oldPos = pos;
		assert oldPos < end;

		oldLength = packedLongLen(bytes, oldPos);

		final long ref;
		if (node == null) {
			ref = 0;
		}
		else {
			long diff = node.getPageAndSlot() - getPageAndSlot();
			assert diff != 0: diff;
			ref = getAbsDiff(diff);
		}
		final int len = packedLongLen(ref);
		if (len < oldLength) {
			shrinkObject(bytes, slot, oldPos, oldLength - len);
		}
		else if (len > oldLength) {
			if (enlarge(bytes, slot, oldPos, len - oldLength)) {
				final int relative = oldPos - start;
				page = getPage();
				bytes = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
							: getForwardedOid();
					page = getPageFromPS(refPS);
					bytes = page.getDataReadWrite();
					slot = getSlotFromPS(refPS);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
				oldPos = start + relative;
			}
		}

		packLong(bytes, oldPos, ref);
	}

	/**
	 * Returns the packed int after both references, the options value that create writes.
	 */
	private int readCount() {
		checkInterrupt();
		Page page = getPage();
		byte[] bytes = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadOnly();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		int pos = start;
		pos += 3;
		if ((bytes[start + 1] & 0x40) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		if ((bytes[start + 1] & 0x80) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		pos += packedLongLen(bytes, pos);
		pos += packedLongLen(bytes, pos);
		assert pos < end;

		return unpackInt(bytes, pos);
	}

	@Override
	int getOptionsValue() {
		checkReadAuthority();
		return readCount();
	}

	/**
	 * Resizes and rewrites the trailing packed int; its only caller is storeCount during
	 * deserialization.
	 */
	private void writeCount(final int count)  {
		Page page = getPage();
		byte[] bytes = page.getDataReadWrite();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadWrite();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}

		int oldLength = 0;
		int oldPos = 0;
		int pos = start;
		pos += 3;
		if ((bytes[start + 1] & 0x40) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		if ((bytes[start + 1] & 0x80) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		pos += packedLongLen(bytes, pos);
		pos += packedLongLen(bytes, pos);
		oldPos = pos;
		assert oldPos < end;

		// packedIntLen(bytes, pos) measures the existing encoding, while packedIntLen(count) below
		// measures the new one.
		oldLength = packedIntLen(bytes, oldPos);

		final int len = packedIntLen(count);
		if (len < oldLength) {
			shrinkObject(bytes, slot, oldPos, oldLength - len);
		}
		else if (len > oldLength) {
			if (enlarge(bytes, slot, oldPos, len - oldLength)) {
				final int relative = oldPos - start;
				page = getPage();
				bytes = page.getDataReadWrite();
				slot = getSlot();
				offset = getOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
				}
				if (bytes[start] <= -127) {
					long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1))
							: getForwardedOid();
					page = getPageFromPS(refPS);
					bytes = page.getDataReadWrite();
					slot = getSlotFromPS(refPS);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = getOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					assert end > start;
				}
				oldPos = start + relative;
			}
		}

		packInt(bytes, oldPos, count);
	}

	/**
	 * Frees any out-of-line name and description strings, using the same zero-byte-and-length-8
	 * test as the readers; inline strings need nothing.
	 */
	@Override
	protected void deleteAnyBigStrings() {
		Page page = getPage();
		byte[] bytes = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadOnly();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		
		int pos = start + 3;

		if ((bytes[start + 1] & 0x40) == 0) {
			int stringStart = pos;
			assert pos < end;
			// The name field is checked in place; pos itself is advanced past it only further
			// down.
			int stringLength = unpackInt(bytes, pos);
			stringStart += packedIntLen(stringLength);
			assert stringStart <= end;
			if (bytes[stringStart] == 0 && stringLength > 0) {
				assert stringLength == 8: stringLength;
				long stringId = getBigStringId(bytes, stringStart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}

		// Skips the name field to reach the description.
		if ((bytes[start + 1] & 0x40) == 0) {
			pos += packedIntLen(bytes, pos) + unpackInt(bytes, pos);
		}
		if ((bytes[start + 1] & 0x80) == 0) {
			int stringStart = pos;
			assert pos < end;
			int stringLength = unpackInt(bytes, pos);
			stringStart += packedIntLen(stringLength);
			assert stringStart <= end;
			if (bytes[stringStart] == 0 && stringLength > 0) {
				assert stringLength == 8: stringLength;
				long stringId = getBigStringId(bytes, stringStart);
				deleteBigString(getSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Flushes this page first, then opens the page with the same id in targetSession and builds an
	 * IdAttributeIndex on the same slot; no record bytes are copied here.
	 */
	@Override
	public IdAttributeIndex cloneObjectTo(Session targetSession)  {
		final Page origPage = getPage();
		origPage.flush();
		final Page clonePage = targetSession.getPage(origPage.getPageId());
		return new IdAttributeIndex(clonePage, getSlot());
	}

	/**
	 * Writes the three header bytes verbatim, then each present string (big strings through
	 * serializeBigString, inline ones as raw UTF-8 bytes), then the raw bytes of the trailing
	 * packed int. The index and owner references are not written, so a record rebuilt by
	 * deserializeFields has only their reserved bytes.
	 */
	@Override
	protected WriteTask serializeFields(final DataStreamWriter serializer, WriteTask stack)  throws IOException {
		Page page = getPage();
		byte[] bytes = page.getDataReadOnly();
		int slot = getSlot();
		int offset = getOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -127) {
			// moved record: follow the forward reference
			long refPS = bytes[start] == -128 ? getPageAndSlot() + getRelDiff(unpackLong(bytes, start + 1)) : getForwardedOid();
			page = getPageFromPS(refPS);
			bytes = page.getDataReadOnly();
			slot = getSlotFromPS(refPS);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = getOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		
		int pos = start;

		int first = bytes[pos];
		serializer.writeByte((byte) first);
		pos++;

		int second = bytes[pos];
		serializer.writeByte((byte) second);
		pos++;

		int third = bytes[pos];
		serializer.writeByte((byte) third);
		pos++;

		if ((bytes[start + 1] & 0x40) == 0) {
			assert pos < end;
			int len = unpackInt(bytes, pos);
			pos += packedIntLen(len);
			assert pos <= end;
			// In both branches pos then advances by len, which is 8 for a big-string id.
			if (bytes[pos] == 0 && len > 0) {
				assert len == 8;
				long stringId = getBigStringId(bytes, pos);
				serializeBigString(serializer, getSession(), stringId);
			}
			else {
				serializer.writeUtf8Bytes(bytes, pos, len);
			}
			pos += len;
		}

		if ((bytes[start + 1] & 0x80) == 0) {
			assert pos < end;
			int len = unpackInt(bytes, pos);
			pos += packedIntLen(len);
			assert pos <= end;
			if (bytes[pos] == 0 && len > 0) {
				assert len == 8;
				long stringId = getBigStringId(bytes, pos);
				serializeBigString(serializer, getSession(), stringId);
			}
			else {
				serializer.writeUtf8Bytes(bytes, pos, len);
			}
			pos += len;
		}

		// The two references are stepped over but not emitted.
		long ref = unpackLong(bytes, pos);
		pos += packedLongLen(ref);

		long ref1 = unpackLong(bytes, pos);
		pos += packedLongLen(ref1);

		assert pos < end;
		// Copies the options packed int exactly as stored.
		int len = packedIntLen(bytes, pos);
		serializer.writeBytes(bytes, pos, len);
		pos += len;

		serializePostProcess(serializer);
		return stack;
	}

	/**
	 * Rebuilds a record from the stream in the current owner's page: it allocates a minimal
	 * record, copies the flag bytes, then lets setName, writeDescription and writeCount grow each
	 * field to its real size.
	 */
	@Override
	protected DeserializeStep deserializeFields(
		final Deserializer deserializer,
		final DeserializeStep step) throws IOException
	{
		final int offset;
		int len;
		final byte[] flags = new byte [3]; // three bytes of flags.
		for (int i = 0; i < flags.length; i++) {
			flags[i] = deserializer.readByte();
		}
		final Session session = deserializer.getSession();
		// Starting size is 3 header bytes, one byte per present string, and one byte each for the
		// two references and the options. Example: with both strings present, 3 + 2 + 3 gives 8
		// bytes.
		len = 3;
		if ((flags[1] & 0x40) == 0) {
			++len;
		}
		if ((flags[1] & 0x80) == 0) {
			++len;
		}
		++len; // index impl
		++len; // dom context
		++len; // options

		StoredObject owner = deserializer.currentOwner();
		final long ps = allocateObject(session, owner.getPageid(), len);
		Page page = getPageFromPS(session, ps);
		int slot = getSlotFromPS(ps);
		byte[] bytes = page.getDataReadWrite();
		offset = getOffset(bytes, slot);
		final int start = Page.readUnsignedShort(bytes, offset);
		for (int i = 0; i < flags.length; i++) {
			bytes[start + i] = flags[i];
		}
		// This must precede the field writers, because they locate the record through getPage and
		// getSlot.
		setPageAndSlot(page, slot);
		if ((flags[1] & 0x40) == 0) { // name
			String name = deserializer.readString();
			// The store helpers call the private writers directly, so no write-authority check
			// runs during deserialization.
			storeName2(name);
		}
		if ((flags[1] & 0x80) == 0) { // description
			String descr = deserializer.readString();
			storeDescription(descr);
		}
		// The options value is read as an int and stored through writeCount, which sizes its
		// packed encoding.
		final int value = deserializer.readInt();
		storeCount(value);
		deserializePostProcess(deserializer);
		return step;
	}

	private void storeName2(String name)  {
		setName(name);
	}

	private void storeDescription(String descr)  {
		writeDescription(descr);
	}

	private void storeCount(int count)  {
		writeCount(count);
	}

	/**
	 * Collects the index and owner targets through the unchecked readers, so no read-authority
	 * check runs, then adds whatever addNonXodObjectReferences contributes.
	 */
	@Override
	public void addAllReferences(final Set<Long> seen, final Collection<StoredObject> objectsToProcess) {
		IndexBase object = getIndexNoCheck();
		addReference(seen, objectsToProcess, object);
		SegmentBackedNode object1 = getRefNoCheck();
		addReference(seen, objectsToProcess, object1);
		addNonXodObjectReferences(seen, objectsToProcess);
	}
}
